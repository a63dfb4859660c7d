/*
 * Binds draft rows from ToolDraftsActivity into a list. Count and items are read from the
 * activity's rows on every call. getView fills in the title, count, size, date, warning text and a
 * Glide thumbnail. The restore and clean buttons are enabled from the activity's busy and loading
 * state and the draft's flags, and their clicks go to the activity's static restore and clean
 * methods.
 */
package com.dorrato.dgncamera.home;

import android.text.format.DateFormat;
import android.text.format.Formatter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.signature.ObjectKey;
import com.dorrato.dgncamera.R;

public final class DraftListAdapter extends BaseAdapter {
    public final ToolDraftsActivity activity;

    public DraftListAdapter(ToolDraftsActivity activity) {
        this.activity = activity;
    }

    @Override
    public int getCount() {
        return ToolDraftsActivity.getRows(activity).size();
    }

    @Override
    public Object getItem(int position) {
        return ToolDraftsActivity.getRows(activity).get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they are not stable when the rows change.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ToolDraftsActivity activity = this.activity;
        // Recycled rows are reused as they are. Every view below is set again on each bind, so
        // values from another draft do not carry over.
        final View view = convertView == null
                ? activity.getLayoutInflater().inflate(R.layout.tool_draft_row, parent, false)
                : convertView;
        DraftItem draft = (DraftItem) ToolDraftsActivity.getRows(activity).get(position);
        TextView title = view.findViewById(R.id.draft_name);
        title.setText(draft.title + (draft.inUse ? " · 使用中" : ""));
        String size = draft.measured ? Formatter.formatFileSize(activity, draft.sizeBytes) : "占用未知";
        TextView info = view.findViewById(R.id.draft_info);
        // A negative count, a size that was not measured, and a modifiedTime of zero or less each
        // show their own "unknown" text.
        String count = draft.count < 0 ? "数量未知" : draft.count + " 张／帧";
        info.setText(count + " · " + size + "\n" + (draft.modifiedTime > 0
                ? DateFormat.format("yyyy-MM-dd HH:mm", draft.modifiedTime)
                : "更新时间未知"));
        TextView warning = view.findViewById(R.id.draft_warning);
        // An in-use draft gets the protection notice, and a non-empty note follows it. A newline
        // is added only when both are present. An empty result hides the warning view.
        String note = (draft.inUse ? "当前首页拼拍草稿受保护，清理时跳过" : "")
                + (draft.note.isEmpty() ? "" : ((draft.inUse ? "\n" : "") + draft.note));
        warning.setText(note);
        warning.setVisibility(note.isEmpty() ? View.GONE : View.VISIBLE);
        view.findViewById(R.id.draft_no_preview).setVisibility(
                draft.preview == null ? View.VISIBLE : View.GONE);
        ImageView image = view.findViewById(R.id.draft_preview);
        // Clearing the pending Glide request and the drawable first keeps a recycled row from
        // showing another draft's thumbnail.
        Glide.with(activity).clear(image);
        image.setImageDrawable(null);
        if (draft.preview != null) {
            Glide.with(activity).load(draft.preview)
                    .signature(new ObjectKey(String.valueOf(draft.preview.lastModified())))
                    .skipMemoryCache(true)
                    .override(192, 264)
                    .error(android.R.drawable.ic_dialog_alert)
                    .centerCrop()
                    .into(image);
        }
        Button restore = view.findViewById(R.id.draft_restore);
        Button clean = view.findViewById(R.id.draft_clean);
        restore.setEnabled(!ToolDraftsActivity.isBusy(activity)
                && !ToolDraftsActivity.isLoading(activity)
                && draft.restorable);
        // Clean also needs the draft to be out of use and measured, while restore needs it to be
        // restorable.
        clean.setEnabled(!ToolDraftsActivity.isBusy(activity)
                && !ToolDraftsActivity.isLoading(activity)
                && !draft.inUse
                && draft.measured);
        restore.setOnClickListener(attached -> ToolDraftsActivity.restore(activity, draft));
        clean.setOnClickListener(attached -> ToolDraftsActivity.clean(activity, draft));
        return view;
    }
}
