/*
 * Reacts to observed values for the collage dialogs, with kind picking the job. Kind 0 puts a
 * preview bitmap into the open preview. Kind 1 rebuilds the draft library list and its summary.
 * Other kinds show a result dialog once per entry. Each branch checks for its view or entry first,
 * so values that arrive while the matching view is absent are dropped.
 */
package com.dorrato.dgncamera.home;

import android.graphics.Bitmap;
import android.text.format.Formatter;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.lifecycle.Observer;

import com.dorrato.dgncamera.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public final class CollageDraftObserver implements Observer {
    public final HomeCollageDialogs model;

    public CollageDraftObserver(HomeCollageDialogs model, int kind) {
        this.kind = kind;
        this.model = model;
    }

    public final int kind;

    @Override
    public final void onChanged(Object obj) {
        switch (this.kind) {
            case 0:
                HomeCollageDialogs model = this.model;
                Bitmap bitmap = (Bitmap) obj;
                View view = model.previewView;
                // Without an open preview view the bitmap is ignored.
                if (view != null) {
                    ((ImageView) view.findViewById(R.id.collage_preview_image)).setImageBitmap(bitmap);
                    return;
                }
                return;
            case 1:
                HomeCollageDialogs homeCollageDialogs = this.model;
                List<DraftSnapshot> drafts = (List) obj;
                View libraryView = homeCollageDialogs.libraryView;
                // A null list or missing library view skips the whole rebuild, leaving the old
                // rows and summary as they were.
                if (libraryView != null && drafts != null) {
                    LinearLayout listView = (LinearLayout) libraryView.findViewById(R.id.collage_library_rows);
                    // Old rows are removed first, so each delivered list replaces the display
                    // instead of adding to it.
                    listView.removeAllViews();
                    // Total bytes across all drafts, summed while building rows and shown in the
                    // summary.
                    long bytes = 0;
                    for (DraftSnapshot draft : drafts) {
                        bytes += draft.sizeBytes;
                        // Inflated with attachToRoot false so the row gets the list's layout
                        // params, then added explicitly.
                        View row = homeCollageDialogs.activity.getLayoutInflater().inflate(R.layout.home_collage_draft_row, listView, false);
                        listView.addView(row);
                        ((TextView) row.findViewById(R.id.collage_draft_name)).setText(draft.title);
                        TextView detailView = (TextView) row.findViewById(R.id.collage_draft_detail);
                        // Detail text: an optional prefix for the shared draft, photo count over
                        // target, columns, short file size, the date as MM-dd HH:mm in the China
                        // locale, and a warning line when photos are missing.
                        detailView.setText(
                                (draft.shared ? "当前 · " : "") + draft.photoCount + " / " + draft.target + " 张 · " + draft.columns + "列\n" +
                                        Formatter.formatShortFileSize(homeCollageDialogs.activity, draft.sizeBytes) + " · " +
                                        new SimpleDateFormat("MM-dd HH:mm", Locale.CHINA).format(new Date(draft.modifiedAt)) + (draft.hasAllPhotos ? "" : "\n照片缺失或草稿损坏")
                        );
                        ImageView coverView = (ImageView) row.findViewById(R.id.collage_draft_thumbnail);
                        // Drafts without a cover show the template icon with FIT_CENTER; covers
                        // load through Glide center-cropped.
                        if (draft.cover != null) {
                            com.bumptech.glide.Glide.with(homeCollageDialogs.activity).load(draft.cover).centerCrop().into(coverView);
                        } else {
                            coverView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                            coverView.setImageResource(R.drawable.home_icon_template);
                        }
                        View restoreBtn = row.findViewById(R.id.collage_draft_restore);
                        // Restore is disabled and dimmed to 40% opacity when the draft lacks
                        // photos, so only complete drafts can be restored.
                        restoreBtn.setEnabled(draft.hasAllPhotos);
                        restoreBtn.setAlpha(draft.hasAllPhotos ? 1f : 0.4f);
                        restoreBtn.setContentDescription("恢复草稿 " + draft.title);
                        // The restore and manage buttons share one listener class, with kinds 0
                        // and 1 and the draft attached.
                        restoreBtn.setOnClickListener(new CollageActionListener2(homeCollageDialogs, draft, 0));

                        row.findViewById(R.id.collage_draft_manage).setContentDescription("管理草稿 " + draft.title);
                        row.findViewById(R.id.collage_draft_manage).setOnClickListener(new CollageActionListener2(homeCollageDialogs, draft, 1));
                    }
                    ((TextView) homeCollageDialogs.libraryView.findViewById(R.id.collage_library_summary)).setText(
                            drafts.size() + " 份草稿 · 占用 " + Formatter.formatShortFileSize(homeCollageDialogs.activity, bytes) + (drafts.isEmpty() ? "\n暂无草稿" : "")
                    );
                    // Clear is enabled only when there are drafts and the model is not busy.
                    homeCollageDialogs.libraryView.findViewById(R.id.collage_library_clear).setEnabled(!drafts.isEmpty() && !homeCollageDialogs.model.busy);
                    return;
                }
                return;
            default:
                HomeCollageDialogs dialogs = this.model;
                HomeEntry homeEntry = (HomeEntry) obj;
                if (dialogs.collageActive && homeEntry != null && !homeEntry.selected) {
                    // The entry is marked before the dialog is shown, so a later delivery of the
                    // same entry object does not open a second dialog.
                    homeEntry.selected = true;
                    dialogs.showResultDialog(homeEntry);
                    return;
                }
                return;
        }
    }
}
