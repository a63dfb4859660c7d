/*
 * Reacts to observed changes in two ways, chosen by kind. Kind 0 takes a CollageParams snapshot.
 * It refreshes the collage dialogs, tracks which folder the home collage uses, enables or disables
 * dialog buttons by the busy flag, and decides which dialog to open next. Any other kind refreshes
 * controls and restarts capture on a visible DualCameraController. Both kinds call the home
 * activity's updateCamera.
 */
package com.dorrato.dgncamera.home;

import android.view.View;
import android.widget.TextView;

import androidx.lifecycle.Observer;

import com.dorrato.dgncamera.R;

import java.io.File;

public final class CollageStateObserver implements Observer {

    public final int kind;

    public final Object target;

    public final Object host;

    public CollageStateObserver(int kind, Object target, Object host) {
        this.kind = kind;
        this.target = target;
        this.host = host;
    }

    @Override
    public void onChanged(Object value) {

        switch (kind) {
            case 0:
            {
                    HomeCollageDialogs dialogs = (HomeCollageDialogs)target;
                    HomeCameraCallbacks host2 = (HomeCameraCallbacks)host;
                    CollageParams snapshot = (CollageParams)value;
                    boolean addedImage = false;
                    dialogs.refreshUi();
                    CollageParams current = host2.activity.collageModel.messages.getValue();
                    if (current != null) {
                        File folder = current.file;
                        if (folder != null) {
                            // The first folder seen, or the same folder again, only updates
                            // lastCollageFolder. A different folder also resets collageReplace to
                            // -1 before it is stored.
                            if (host2.activity.lastCollageFolder == null ||
                                    host2.activity.lastCollageFolder.equals(folder)) {
                                host2.activity.lastCollageFolder = folder;
                            } else {
                                host2.activity.collageReplace = -1;
                                host2.activity.lastCollageFolder = folder;
                            }
                        }
                    }
                    host2.activity.updateCamera();
                    // The status shows the busy text while busy, otherwise a non-empty note,
                    // otherwise a summary built from columns, image count and the fill-mode label.
                    // For example, 3 columns and 5 images start with "3列 · 5张 · ".
                    if (dialogs.previewView != null) {
                        ((TextView)dialogs.previewView.findViewById(R.id.collage_preview_status)).setText(
                                snapshot.busy ? "正在处理…" : (!snapshot.note.isEmpty() ? snapshot.note :
                                snapshot.columns + "列 · " + snapshot.images.size() + "张 · "
                                        + (snapshot.fill ? "填满格子" : "完整显示") + "，末行同尺寸靠左"));
                        // Save, settings and continue depend only on busy. Share also needs a uri,
                        // and the result button needs an export.
                        View[] previewButtons = new View[]{
                                dialogs.previewView.findViewById(R.id.collage_preview_save),
                                dialogs.previewView.findViewById(R.id.collage_preview_settings),
                                dialogs.previewView.findViewById(R.id.collage_preview_continue)
                        };
                        int previewIndex = 0;
                        while (previewIndex < previewButtons.length) {
                            previewButtons[previewIndex].setEnabled(!snapshot.busy);
                            previewIndex++;
                        }
                        dialogs.previewView.findViewById(R.id.collage_preview_share)
                                .setEnabled(!snapshot.busy && snapshot.uri != null);
                        dialogs.previewView.findViewById(R.id.collage_preview_result)
                                .setEnabled(!snapshot.busy && snapshot.export != null);
                    }
                    if (dialogs.resultView != null) {
                        View[] resultButtons = new View[]{
                                dialogs.resultView.findViewById(R.id.collage_result_primary),
                                dialogs.resultView.findViewById(R.id.collage_result_share),
                                dialogs.resultView.findViewById(R.id.collage_result_edit),
                                dialogs.resultView.findViewById(R.id.collage_result_continue)
                        };
                        int resultIndex = 0;
                        while (resultIndex < resultButtons.length) {
                            resultButtons[resultIndex].setEnabled(!snapshot.busy);
                            resultIndex++;
                        }
                    }
                    if (dialogs.libraryView != null) {
                        dialogs.libraryView.findViewById(R.id.collage_library_clear).setEnabled(!snapshot.busy);
                        dialogs.libraryView.findViewById(R.id.collage_library_rows).setEnabled(!snapshot.busy);
                    }
                    // An image counts as added only when the count has grown since the last change
                    // and has reached snapshot.target. dialogs.mode holds the previous count; for
                    // example, going from 3 to 4 images with height 4 opens the preview.
                    if (snapshot.images.size() > dialogs.mode && snapshot.images.size() >= snapshot.target) {
                        addedImage = true;
                    }
                    // The count is stored after the test, so the next change compares against this
                    // one. A second update that stays at the same count does not reopen the
                    // preview.
                    dialogs.mode = snapshot.images.size();
                    if (dialogs.collageActive && addedImage && !snapshot.busy) {
                        dialogs.showPreviewDialog();
                    }
                    // This runs only while no dialog is open and resumePending is clear. An empty
                    // collage just sets resumePending, which blocks this branch on later changes.
                    // A non-empty one shows the resume dialog instead.
                    if (dialogs.collageActive && !dialogs.resumePending && !snapshot.busy && dialogs.dialog == null) {
                        if (snapshot.images.isEmpty()) {
                            dialogs.resumePending = true;
                        } else {
                            dialogs.showResumeDialog();
                        }
                    }
                    // Once neither the snapshot nor the model is busy, a set busy flag reopens the
                    // library dialog; otherwise a set closed flag reopens the preview. Each flag
                    // is cleared first, so it acts once.
                    if (!snapshot.busy && !dialogs.model.running) {
                        if (dialogs.busy) {
                            dialogs.busy = false;
                            dialogs.showLibraryDialog();
                        } else if (dialogs.closed) {
                            dialogs.closed = false;
                            dialogs.showPreviewDialog();
                        }
                    }
                    return;
            }

        default:
            {
                    DualCameraController ui = (DualCameraController)target;
                    HomeCameraCallbacks host2 = (HomeCameraCallbacks)host;
                    // Controls are refreshed and capture restarted only while the dual view is
                    // visible. updateCamera runs either way.
                    if (ui.visible) {
                        ui.refreshControls();
                        ui.startCapture();
                    }
                    host2.activity.updateCamera();
                    return;
            }
        }
    }

}
