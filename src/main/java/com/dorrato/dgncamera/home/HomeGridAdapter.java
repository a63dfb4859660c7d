/*
 * List adapter that serves one of two sources, selected by mode. In mode 0 it backs an
 * ImagePreviewDialog's list with horizontal strips of the image, sampleSize source rows each,
 * every strip decoded on the dialog's executor by a TileDecoder. In other modes it backs a
 * WorksPanel: visible works are shown two per row, and one extra non-item row, inserted after at
 * most two work rows, hosts the panel's own view. rowToIndex, getItemViewType, getItem, getItemId
 * and getView each compute that extra row's position with the same formula from visibleItems, so
 * they must stay in agreement.
 */
package com.dorrato.dgncamera.home;

import android.content.ContentUris;
import android.graphics.Color;
import android.net.Uri;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.List;

import com.bumptech.glide.Glide;

public final class HomeGridAdapter extends BaseAdapter {
    public final int mode;
    public final Object source;

    public HomeGridAdapter(Object source, int mode) {
        this.mode = mode;
        this.source = source;
    }

    /**
     * Maps a list row to the index of its first work. The extra row sits at min(2, work rows), and
     * rows after it shift back by one. With 7 works there are 4 work rows and the extra row is 2,
     * so row 1 gives index 2 and row 3 gives (3 - 1) * 2 = 4. The result is not meaningful for the
     * extra row itself.
     */
    public int rowToIndex(int position) {
        int reportRowCount = Math.min(2, (((WorksPanel) source).visibleItems.size() + 1) / 2);
        return (position > reportRowCount ? position - 1 : position) * 2;
    }

    @Override
    public int getViewTypeCount() {
        switch (mode) {
            case 1:
                return 2;
            default:
                return super.getViewTypeCount();

        }
    }

    @Override
    public int getItemViewType(int position) {
        switch (mode) {
            case 1:
                WorksPanel panel = (WorksPanel) source;
                int reportRowCount = Math.min(2, (panel.visibleItems.size() + 1) / 2);
                // Type 1 marks the extra row, placed by the same formula as in rowToIndex.
                return position == reportRowCount ? 1 : 0;
            default:
                return super.getItemViewType(position);
        }
    }

    @Override
    public final int getCount() {
        switch (mode) {
            case 0:
                ImagePreviewDialog _this = (ImagePreviewDialog) source;
                // Ceiling of imageHeight / sampleSize: height 1000 with sampleSize 300 gives 999 /
                // 300 + 1 = 4 strips, the last one 100 rows tall.
                return (_this.imageHeight - 1) / _this.sampleSize + 1;
            default:
                WorksPanel panel = (WorksPanel) source;
                // Work rows round up for an odd count, plus the extra row; with no works the list
                // is empty and the extra row is not shown either. For example 3 works give 2 work
                // rows plus 1, so 3 rows.
                return panel.visibleItems.isEmpty() ? 0
                        : ((panel.visibleItems.size() + 1) / 2) + 1;
        }
    }

    @Override
    public final Object getItem(int position) {
        switch (mode) {
            case 0:
                return position;
            default:
                WorksPanel panel = (WorksPanel) source;
                List<WorkItem> items = panel.visibleItems;
                int reportRowCount = Math.min(2, (panel.visibleItems.size() + 1) / 2);
                // The extra row has no item; a work row yields a sublist view of its works,
                // holding only one when it is the last row of an odd count.
                return position == reportRowCount ? null
                        : items.subList(rowToIndex(position),
                        Math.min(rowToIndex(position) + 2, items.size()));
        }
    }

    @Override
    public final long getItemId(int position) {
        switch (mode) {
            case 0:
                return position;
            default:
                WorksPanel panel = (WorksPanel) source;
                int reportRowCount = Math.min(2, (panel.visibleItems.size() + 1) / 2);
                // A work row's id is the numeric id at the end of its first work's content URI,
                // and the extra row uses the fixed id Long.MAX_VALUE.
                return position == reportRowCount ? Long.MAX_VALUE
                        : ContentUris.parseId(panel.visibleItems.get(rowToIndex(position)).uri);
        }
    }

    @Override
    public boolean hasStableIds() {
        // Ids can be stable in mode 1 because getItemId derives them from content URIs rather than
        // positions.
        switch (mode) {
            case 1:
                return true;
            default:
                return super.hasStableIds();

        }
    }

    @Override
    public boolean areAllItemsEnabled() {
        // In mode 1 no row is selectable as a list item; taps are handled instead by the listeners
        // getView sets on each cell.
        switch (mode) {
            case 1:
                return false;
            default:
                return super.areAllItemsEnabled();
        }
    }

    @Override
    public boolean isEnabled(int position) {
        switch (mode) {
            case 1:
                return false;
            default:
                return super.isEnabled(position);
        }
    }

    @Override
    public final View getView(int position, View view, ViewGroup parent) {
        switch (mode) {
            case 0: {
                ImagePreviewDialog _this = (ImagePreviewDialog) source;
                android.widget.LinearLayout frame;
                // A new strip is a LinearLayout holding one ImageView that stretches to fill it; a
                // recycled strip is reused with its existing child.
                if (view == null) {
                    frame = new LinearLayout(_this.getContext());
                    frame.setGravity(17);
                    android.widget.ImageView image = new ImageView(_this.getContext());
                    image.setScaleType(ImageView.ScaleType.FIT_XY);
                    frame.addView(image, new android.widget.LinearLayout.LayoutParams(-1, -1));
                } else frame = (android.widget.LinearLayout) view;
                android.widget.ImageView image = (android.widget.ImageView) frame.getChildAt(0);
                // The strip covers source rows top to bottom, and the last strip is cut off at
                // imageHeight.
                int top = position * _this.sampleSize;
                int bottom = Math.min(_this.imageHeight, top + _this.sampleSize);
                // Width is displayRange times rotation, at least 1 pixel, and the height keeps the
                // strip's aspect ratio at that width. Example: a 300-row strip of a 1200-wide
                // image shown 600 wide is 300 * 600 / 1200 = 150 tall.
                int width = Math.max(1, _this.displayRange * _this.rotation);
                int height = Math.max(1, Math.round((float) (bottom - top) * width / _this.imageWidth));
                frame.setLayoutParams(new AbsListView.LayoutParams(width, height));
                // The tag pairs position with rotation, so a recycled view already showing this
                // strip at this rotation skips decoding. Otherwise the old bitmap is cleared
                // first, so a stale strip does not show while the new one decodes.
                String tag = position + ":" + _this.rotation;
                if (!tag.equals(image.getTag())) {
                    image.setImageDrawable(null);
                    image.setTag(tag);
                    image.setContentDescription("图片第 " + (position + 1) + " 段，共 " + getCount() + " 段");
                    // The dialog's executor has a single thread, so strips decode one at a time in
                    // the order they were requested.
                    _this.executor.execute(new TileDecoder(this, top, bottom, width, image, tag, position));
                }
                return frame;
            }
            default: {
                WorksPanel panel = (WorksPanel) source;
                List<WorkItem> items = panel.visibleItems;
                HomeActivity host = panel.activity;
                int reportRowCount = Math.min(2, (panel.visibleItems.size() + 1) / 2);
                ViewGroup result;
                // The extra row is a bare FrameLayout whose content is supplied by
                // WorksPanel.attachPanel.
                if (position == reportRowCount) {
                    FrameLayout frame;
                    if (view == null) {
                        frame = new FrameLayout(host);
                        view = frame;
                    } else {
                        frame = (FrameLayout) view;
                        view = frame;
                    }
                    panel.attachPanel(frame);
                    result = frame;
                    return result;
                }
                LinearLayout row;
                if (view == null) {
                    row = new LinearLayout(host);
                    view = row;
                } else row = (LinearLayout) view;
                row.setPadding(0, 0, 0, panel.dp(12));
                // Each row holds two cells. They are built on first use and reused when the row
                // view is recycled, and they are added to the row only when newly built.
                for (int column = 0; column < 2; column++) {
                    int index = rowToIndex(position) + column;
                    View child = column < row.getChildCount() ? row.getChildAt(column) : null;
                    LinearLayout cell;
                    if (child == null) {
                        cell = new LinearLayout(host);
                        cell.setOrientation(LinearLayout.VERTICAL);
                        cell.setPadding(panel.dp(4), panel.dp(4), panel.dp(4), panel.dp(4));
                        ImageView cover = new ImageView(host);
                        cover.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        cell.addView(cover, new LinearLayout.LayoutParams(-1, panel.dp(145)));
                        TextView meta = new TextView(host);
                        meta.setTextColor(Color.WHITE);
                        meta.setTextSize(14);
                        meta.setMaxLines(3);
                        meta.setEllipsize(TextUtils.TruncateAt.END);
                        cell.addView(meta, new LinearLayout.LayoutParams(-1, panel.dp(76)));
                    } else cell = (LinearLayout) child;
                    AbstractCollection<String> selected = panel.selected;
                    // Past the end of the list, as in the second cell of the last row of an odd
                    // count, the cell is cleared and made INVISIBLE rather than GONE, so the first
                    // cell still takes only half the row.
                    if (index >= items.size()) {
                        // Clearing the cover cancels any Glide load still aimed at this recycled
                        // ImageView from an earlier item.
                        Glide.with(host).clear((ImageView) cell.getChildAt(0));
                        cell.setVisibility(View.INVISIBLE);
                        cell.setOnClickListener(null);
                        cell.setOnLongClickListener(null);
                    } else {
                        cell.setVisibility(View.VISIBLE);
                        WorkItem item = items.get(index);
                        cell.setOnClickListener(new ClickDispatcher(14, this, item));
                        cell.setOnLongClickListener(new HomeItemLongClickListener(this, item));
                        Uri uri = item.uri;
                        String name = item.name;
                        // Selection is tracked by URI string in panel.selected, and a selected
                        // cell gets the highlight background.
                        boolean contain = selected.contains(uri.toString());
                        cell.setBackgroundColor(contain ? 0xFF655127 : 0xFF242B2F);
                        Glide.with(host).load(uri).error(android.R.drawable.ic_dialog_alert)
                                .override(panel.dp(180), panel.dp(145)).centerCrop().into((ImageView) cell.getChildAt(0));
                        // The shown selection number is the URI's position in the iteration order
                        // of selected plus one; it is -1 when the work is not selected, but it is
                        // then left out of the text.
                        int selectionIndex = new ArrayList<>(selected).indexOf(uri.toString());
                        TextView meta = (TextView) cell.getChildAt(1);
                        // mediaType() indexes the label array, so only values 0 to 3 are valid,
                        // and 0 gives an empty label. dateAdded is in epoch milliseconds.
                        meta.setText((contain ? "✓ " + (selectionIndex + 1) + " · " : "") + name
                                + "\n"
                                + new String[]{"", "照片", "拼图", "GIF"}[item.mediaType()] + " · 保存于 "
                                + DateFormat.format("yyyy-MM-dd HH:mm", item.dateAdded));
                        cell.setContentDescription("作品 " + name
                                + (contain ? "，已选第" + (selectionIndex + 1) + "项" : ""));
                    }
                    if (child == null) {
                        // Both cells get width 0 and weight 1 so they split the row equally, and
                        // the second gets a 10 dp left margin as the gap.
                        final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0,
                                ViewGroup.LayoutParams.WRAP_CONTENT, 1);
                        if (column == 1) params.leftMargin = panel.dp(10);
                        row.addView(cell, params);
                    }
                }
                result = (ViewGroup) view;
                return result;
            }
        }
    }
}
