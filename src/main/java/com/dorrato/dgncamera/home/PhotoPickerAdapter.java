/*
 * Feeds the photo picker grid from the activity's photo list, loading each URI as a square
 * center-cropped thumbnail with Glide and marking whether it is in the current selection.
 */
package com.dorrato.dgncamera.home;

import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.dorrato.dgncamera.R;

public final class PhotoPickerAdapter extends BaseAdapter {
    public final ToolPhotoPickerActivity activity;
    public PhotoPickerAdapter(ToolPhotoPickerActivity activity) { this.activity = activity; }
    @Override public int getCount() { return ToolPhotoPickerActivity.photosOf(activity).size(); }
    @Override public Object getItem(int position) { return ToolPhotoPickerActivity.photosOf(activity).get(position); }
    @Override public long getItemId(int position) { return position; }
    @Override public View getView(int index, View view, ViewGroup parent) { ToolPhotoPickerActivity a = activity;
        if (view == null) view = a.getLayoutInflater().inflate(R.layout.tool_photo_cell, parent, false);
        // order is the photo's position in the selection, or -1 when it is not selected.
        String uri = (String) ToolPhotoPickerActivity.photosOf(a).get(index); int order = ToolPhotoPickerActivity.selectionOf(a).items.indexOf(uri);
        Glide.with(a).load(Uri.parse(uri))
                .override(ToolPhotoPickerActivity.thumbnailSize(a), ToolPhotoPickerActivity.thumbnailSize(a))
                .centerCrop()
                .into((ImageView) view.findViewById(R.id.tool_thumb));
        TextView badge = view.findViewById(R.id.tool_order);
        // Selected cells show their 1-based order, so the third pick shows 3; unselected cells
        // show a faded circle.
        badge.setText(order < 0 ? "○" : String.valueOf(order + 1)); badge.setAlpha(order < 0 ? 0.6f : 1f);
        view.setBackgroundColor(order < 0 ? 0xff30383d : 0xffffc541);
        // The content description uses the photo's label or a default, followed by its selection
        // state and number.
        view.setContentDescription(ToolPhotoPickerActivity.labelsOf(a).getOrDefault(uri, "导入照片") + (order < 0 ? "，未选" : "，已选第" + (order + 1) + "张"));
        return view; }
}
