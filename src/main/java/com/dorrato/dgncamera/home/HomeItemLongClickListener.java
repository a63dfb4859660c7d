/*
 * Toggles a work item's membership in the works panel's selection on a long press, then redraws
 * the panel.
 */
package com.dorrato.dgncamera.home;

import android.view.View;

import java.util.AbstractCollection;

public final class HomeItemLongClickListener implements View.OnLongClickListener {
    public final HomeGridAdapter adapter;
    public final WorkItem item;

    public HomeItemLongClickListener(HomeGridAdapter homeGridAdapter, WorkItem workItem) {
        this.adapter = homeGridAdapter;
        this.item = workItem;
    }

    @Override // android.view.View.OnLongClickListener
    public final boolean onLongClick(View view) {
        // The adapter's source must be a WorksPanel, or this cast throws.
        WorksPanel workLibraryPage = (WorksPanel) this.adapter.source;
        // The selection is keyed by the uri string, so two items with the same uri are selected
        // and cleared together.
        String uri = this.item.uri.toString();
        AbstractCollection selected = workLibraryPage.selected;
        // Toggle the item's selection
        if (!selected.remove(uri)) {
            selected.add(uri);
        }
        workLibraryPage.refreshUi();
        // Returning true consumes the long press, so no ordinary click is delivered after it.
        return true;
    }
}
