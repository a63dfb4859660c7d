/*
 * Handles the buttons on the works and library panel, with the action code choosing what happens.
 * The choices are switching home tabs, opening settings, help, legal, draft and watermark screens,
 * clearing the selection, reloading, or sending the selected works to an image tool. Each screen
 * is started with the panel's activity as its context. The reuse action (2) refuses the whole
 * selection if any selected work is a GIF; otherwise it offers the five tools in a dialog, each
 * bound to a copy of the selected uris.
 */
package com.dorrato.dgncamera.home;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Toast;

import com.dorrato.dgncamera.R;
import com.dorrato.dgncamera.activity.PrivacyActivity;
import com.dorrato.dgncamera.activity.UserAgreementActivity;

import java.util.AbstractCollection;
import java.util.ArrayList;

public final class WorksClickListener implements View.OnClickListener {
    public final int action;
    public final WorksPanel page;

    public WorksClickListener(WorksPanel workLibraryPage, int i) {
        this.action = i;
        this.page = workLibraryPage;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        switch (this.action) {
            case 0:
                {
                    // The tab is switched by clicking the bottom navigation item, so the same
                    // tab-change handling runs as for a user tap; code 12 does the same with the
                    // second item.
                    this.page.activity.findViewById(R.id.home_nav_0).performClick();
                    return;
                }
            case 1:
                {
                    Context context = this.page.activity;
                    // Codes 1 and 7 open the same drafts screen.
                    context.startActivity(new Intent(context, ToolDraftsActivity.class));
                    return;
                }
            case 2:
                {
                    WorksPanel page;
                    AbstractCollection selected;
                    // The selection is copied before the dialog opens, so later selection changes
                    // do not alter what the chosen tool receives; the copy keeps the selection
                    // collection's own iteration order.
                    ArrayList list = new ArrayList<>(selected = (page = this.page).selected);
                    ArrayList items = page.allItems;
                    int size = items.size();
                    int i = 0;
                    int index = 0;
                    // This walks allItems rather than the selection, because only a WorkItem knows
                    // its media type. The first selected GIF shows a long toast and cancels the
                    // whole action.
                    while (index < size) {
                        Object element = items.get(index);
                        index++;
                        WorkItem item = (WorkItem) element;
                        // GIF works (kind 3) cannot be reprocessed from their source frames
                        if (selected.contains(item.uri.toString()) && item.mediaType() == 3) {
                            Toast.makeText(page.activity,
                                    "GIF\u6210\u54c1\u65e0\u6cd5\u8fd8\u539f\u6e90\u5e27\uff0c\u8bf7\u5728\u8be6\u60c5\u7ee7\u7eed\u539f\u8349\u7a3f\uff1b\u518d\u6b21\u5904\u7406\u8bf7\u9009\u62e9\u9759\u6001\u4f5c\u54c1",
                                    1).show();
                            return;
                        }
                    }
                    // There are six slots, five for the tools and a sixth whose label is set below
                    // and whose runnable is left null.
                    String[] labels = new String[6];
                    Runnable[] runnables = new Runnable[6];
                    for (; i < 5; i++) {
                        labels[i] = ImageToolsPage.TOOL_NAMES[i];
                        // Each tool index from 0 to 4 gets its own task, which holds the page,
                        // that index and the shared copied list.
                        runnables[i] = new androidx.profileinstaller.DeferredAction(page, i, list, 17);
                    }
                    labels[5] = "";
                    WatermarkImageUtils.showEditorDialog(page.activity, "\u4f7f\u7528\u6240\u9009\u4f5c\u54c1",
                            "\u5c06\u6309\u5f53\u524d\u9009\u62e9\u987a\u5e8f\u8fdb\u5165\u9009\u56fe\u9875\uff0c\u53ef\u7ee7\u7eed\u8c03\u6574\u3002",
                            null, labels, runnables);
                    return;
                }
            case 3:
                {
                    Context context = this.page.activity;
                    context.startActivity(new Intent(context, WatermarkAssetsActivity.class));
                    return;
                }
            case 4:
                {
                    Context context = this.page.activity;
                    context.startActivity(new Intent(context, WatermarkPresetsActivity.class));
                    return;
                }
            case 5:
                this.page.activity.openWatermarkFavorites();
                return;
            case 6:
                {
                    Context context = this.page.activity;
                    context.startActivity(new Intent(context, ToolSaveSettingsActivity.class));
                    return;
                }
            case 7:
                {
                    Context context = this.page.activity;
                    context.startActivity(new Intent(context, ToolDraftsActivity.class));
                    return;
                }
            case 8:
                {
                    Context context = this.page.activity;
                    context.startActivity(new Intent(context, HelpActivity.class));
                    return;
                }
            case 9:
                {
                    Context context = this.page.activity;
                    context.startActivity(new Intent(context, UserAgreementActivity.class));
                    return;
                }
            case 10:
                {
                    Context context = this.page.activity;
                    context.startActivity(new Intent(context, PrivacyActivity.class));
                    return;
                }
            case 11:
                {
                    Context context = this.page.activity;
                    context.startActivity(new Intent(context, SettingsActivity.class));
                    return;
                }
            case 12:
                {
                    this.page.activity.findViewById(R.id.home_nav_1).performClick();
                    return;
                }
            case 13:
                {
                    WorksPanel page = this.page;
                    // Clearing and then refreshing removes every selection mark in a single
                    // redraw.
                    page.selected.clear();
                    page.refreshUi();
                    return;
                }
            default:
                // Any code outside 0 to 13 reloads the panel.
                this.page.reload();
                return;
        }
    }
}
