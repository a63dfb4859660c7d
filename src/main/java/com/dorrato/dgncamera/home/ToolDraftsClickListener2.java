/*
 * Click listener for a draft row: action 0 opens the item and any other value deletes it, both
 * through static ToolDraftsActivity methods that take the adapter's activity.
 */
package com.dorrato.dgncamera.home;

import android.view.View;

public final class ToolDraftsClickListener2 implements android.view.View.OnClickListener {
    // 0 opens the draft, anything else deletes it.
    public final int action;
    public final DraftListAdapter adapter;
    public final DraftItem item;

    public ToolDraftsClickListener2(DraftListAdapter draftListAdapter, DraftItem draftItem, int action) {
        this.action = action;
        adapter = draftListAdapter;
        item = draftItem;
    }

    @Override
    public final void onClick(View view) {
        switch (action) {
            case 0:
                // adapter.activity is read at click time, not at construction.
                ToolDraftsActivity.openDraft(adapter.activity, item);
                return;
            default:
                ToolDraftsActivity.deleteDraft(adapter.activity, item);
                return;
        }
    }
}
