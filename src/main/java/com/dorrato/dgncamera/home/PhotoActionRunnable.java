/*
 * Carries out one action picked from a collage cell's sheet, working on the dialogs' shared
 * HomeCollageModel. Moves and deletes change model.photos, then save the draft through update,
 * which restores both the list and the last export if the save throws. The caption action instead
 * builds its own dialog and hands saving to SaveCaptionClickListener.
 */
package com.dorrato.dgncamera.home;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.dorrato.dgncamera.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

/**
 * The actions of a home collage cell, by the labels of its sheet: 0 retake, 1 replace from the
 * album, 2 move forward, 3 move back, 4 caption and framing, 5 delete.
 */
public final class PhotoActionRunnable implements Runnable {
    /**
     * Supplies the model, the host activity, the navigation and the dialog controls that each
     * action uses.
     */
    public final HomeCollageDialogs dialogs;
    /**
     * Zero-based position of the cell in model.photos.
     */
    public final int index;
    public final int action;

    public PhotoActionRunnable(HomeCollageDialogs dialogs, int index, int action) {
        this.dialogs = dialogs;
        this.index = index;
        this.action = action;
    }

    @Override
    public void run() {
        HomeCollageModel model = dialogs.model;
        switch (action) {
            case 0:
                // The next collage shot replaces this cell.
                dialogs.dismissDialog();
                // The user sees the position one-based, so index 2 shows as cell 3.
                dialogs.activity.collageReplace = index;
                dialogs.showToast("下一张将替换第 " + (index + 1) + " 格");
                return;
            case 1:
                dialogs.dismissDialog();
                dialogs.navigation.launchImagePicker(index);
                return;
            case 2:
            case 3: {
                // Forward means towards the start of the list: index 3 with action 2 pairs with 2,
                // and with action 3 it pairs with 4.
                int other = action == 2 ? index - 1 : index + 1;
                // Moving the first cell forward or the last cell back gives an index outside the
                // list, so nothing changes.
                if (other < 0 || other >= model.photos.size()) return;
                model.failOperation(() -> {
                    Collections.swap(model.photos, index, other);
                    // A swap undoes itself, so running the same swap again restores the old order
                    // if the save fails.
                    update(model, () -> Collections.swap(model.photos, index, other));
                }, "照片顺序已调整");
                return;
            }
            case 4:
                showCaption();
                return;
            // Handles action 5 and also any value not matched above.
            default: {
                // A stale index, such as one left over after an earlier delete, is ignored.
                if (index >= model.photos.size()) return;
                model.failOperation(() -> {
                    CollagePhoto removed = model.photos.remove(index);
                    // The undo puts the removed photo back at the same position. Because update
                    // throws on failure, the file delete below is skipped in that case.
                    update(model, () -> model.photos.add(index, removed));
                    // The file is deleted only after state.json no longer refers to it.
                    removed.file.delete();
                }, "已删除此格");
                return;
            }
        }
    }

    /** Saves the changed photo list; on failure undo puts it back along with the old export. */
    private static void update(HomeCollageModel model, Runnable undo) throws IOException, org.json.JSONException {
        // The previous export is held here so a failed save can put it back, together with its
        // uri.
        ExportResult previous = model.export;
        model.clearExport();
        try {
            model.saveDraft();
        } catch (IOException | org.json.JSONException | RuntimeException e) {
            // The undo runs before the export is restored, so the model returns to its state from
            // before the action.
            undo.run();
            model.export = previous;
            model.exportUri = previous == null ? null : previous.uri;
            // The error is rethrown so that the caller's failOperation receives it.
            throw e;
        }
    }

    /**
     * The caption dialog. The framing bars (focus x and y, 0..100) only apply when cells are
     * filled; they move a preview of the photo as they change.
     */
    private void showCaption() {
        // Reads the current params from the model's messages holder. If nothing is loaded yet, or
        // the cell is gone, no dialog opens.
        CollageParams params = dialogs.model.messages.getValue();
        if (params == null || index >= params.images.size()) return;
        CollagePhoto photo = (CollagePhoto) params.images.get(index);
        View view = dialogs.activity.getLayoutInflater().inflate(R.layout.dialog_home_collage_caption, null);
        EditText input = view.findViewById(R.id.collage_caption_input);
        input.setText(photo.caption);
        ImageView preview = view.findViewById(R.id.collage_caption_preview);
        SeekBar xBar = view.findViewById(R.id.collage_caption_x);
        SeekBar yBar = view.findViewById(R.id.collage_caption_y);
        // Focus is stored as a fraction, so x = 0.25 sets the bar to 25.
        xBar.setProgress(Math.round(photo.x * 100));
        yBar.setProgress(Math.round(photo.y * 100));
        // One-slot array shared with the framing runnable, so the bitmap decoded further down is
        // visible to it.
        Bitmap[] holder = new Bitmap[1];
        MultiTaskRunnable framing = new MultiTaskRunnable(holder, preview, xBar, yBar, 0);
        xBar.setOnSeekBarChangeListener(new ProgressSeekListener(framing, 2));
        yBar.setOnSeekBarChangeListener(new ProgressSeekListener(framing, 2));
        int framingVisibility = params.fill ? View.VISIBLE : View.GONE;
        preview.setVisibility(framingVisibility);
        xBar.setVisibility(framingVisibility);
        yBar.setVisibility(framingVisibility);
        // Framing controls are shown only for filled cells, so the preview is decoded only in that
        // case.
        if (params.fill) {
            try {
                holder[0] = BitmapUtils.decodeScaledBitmap(photo.file, 400);
                preview.setImageBitmap(holder[0]);
                // Posted to the preview so the framing runs after the view has been laid out.
                preview.post(framing);
            } catch (IOException e) {
                // If decoding fails, only the preview is hidden and both bars stay in view.
                preview.setVisibility(View.GONE);
            }
        }
        view.findViewById(R.id.collage_caption_save).setOnClickListener(
                new SaveCaptionClickListener(dialogs, index, input, params, xBar, photo, yBar));
        dialogs.showDialog(view, false);
    }
}
