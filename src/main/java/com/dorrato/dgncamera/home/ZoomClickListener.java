/*
 * Click handler for the preview dialog: mode 0 dismisses it, and any other mode toggles rotation
 * between 1 and 2 and uses it as a width multiplier.
 */
package com.dorrato.dgncamera.home;

import android.view.View;
import android.widget.BaseAdapter;

public final class ZoomClickListener implements View.OnClickListener {
    public final int mode; public final ImagePreviewDialog popup;
    public ZoomClickListener(ImagePreviewDialog dialog, int slot) {mode = slot; popup = dialog;}

    @Override public void onClick(View v) {
        switch (mode) {
            case 0: popup.dismiss();
                break;

            default:
                // The first visible position is captured before resizing and restored afterwards,
                // so the list keeps its place when its width doubles or halves.
                ImagePreviewDialog p = popup; int top = p.listView.getFirstVisiblePosition();
                p.rotation = p.rotation == 1 ? 2 : 1;
                // The width is displayRange × rotation; for example, 1080 becomes 2160 at factor
                // 2. The button label then offers the opposite action.
                p.listView.getLayoutParams().width = p.displayRange * p.rotation;
                p.listView.requestLayout();
                ((BaseAdapter) p.listView.getAdapter()).notifyDataSetChanged();
                p.listView.setSelection(top);
                p.confirmButton.setText(p.rotation != 1 ? "适应宽度" : "放大 2×");
        }
    }
}
