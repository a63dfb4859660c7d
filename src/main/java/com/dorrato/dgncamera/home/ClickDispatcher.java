/*
 * Serves many unrelated click handlers from one View.OnClickListener, chosen by kind, with target
 * and argument cast to the types that kind expects. Kinds 0 to 13 have explicit cases and any
 * other kind opens or selects an item in the works grid. Several cases check a busy or interactive
 * flag first, so clicks arriving during work are dropped rather than queued.
 */
package com.dorrato.dgncamera.home;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import java.util.AbstractCollection;
import java.util.ArrayList;

public final class ClickDispatcher implements View.OnClickListener {

    public ClickDispatcher(int kind, Object target, Object argument) {
        this.kind = kind;
        this.target = target;
        this.argument = argument;
    }

    public final int kind;
    public final Object target;
    public final Object argument;

    @Override
    public final void onClick(View view) {
        switch (this.kind) {
            case 0:
                // The runnable runs only while the tool page is not busy; a click during work does
                // nothing.
                if (!((ToolPageActivity) this.target).busy) ((Runnable) this.argument).run();
                return;
            case 1:
                ((AlbumCollageActivity) this.target).onPhotoSelected((CollageItem) this.argument, view);
                return;
            case 2:
                ((AlbumCollageActivity) this.target).onButtonClicked((Runnable) this.argument, view);
                return;
            case 3:
                ((BatchWatermarkActivity) this.target).onOutputClick((String) this.argument, view);
                return;
            case 4:
                if (!((GifMakerActivity) this.target).busy) ((Runnable) this.argument).run();
                return;
            case 5:
            {
                GifMakerActivity gif = (GifMakerActivity) this.target;
                if (!gif.busy) {
                    // Selection is stored by the frame's uuid, and the panel rebuilds right away.
                    gif.selected = ((GifFrame) this.argument).uuid;
                    // Clearing the cache key makes the next state update rebuild the panel too.
                    gif.built = "";
                    gif.build();
                }
                return;
            }
            case 6:
                ((HomeActivity) this.target).confirmExit((Dialog) this.argument, view);
                return;
            case 7:
                HomeCollageDialogs homeCollageDialogs = (HomeCollageDialogs) this.target;
                Runnable runnable = (Runnable) this.argument;
                // The dialog is dismissed before the runnable runs, so the runnable starts with
                // the dialog already closed.
                homeCollageDialogs.dismissDialog();
                runnable.run();
                return;
            case 8:
                HomeCollageDialogs clearDialogs = (HomeCollageDialogs) this.target;
                ArrayList cancel = (ArrayList) this.argument;
                // busy is set before the clear task is queued, so other busy checks see it for the
                // whole run.
                clearDialogs.busy = true;
                HomeCollageModel collageModel = clearDialogs.model;
                collageModel.getClass();
                // The task gets its own copy of the list, so later changes to the caller's list do
                // not change what is cleared.
                ArrayList delete = new ArrayList(cancel);
                collageModel.runTask(new BackgroundTaskRunner(collageModel, delete, 8), "草稿已清理，系统相册中的图片保留", "部分草稿未能清理，请刷新后重试。已保存图片不受影响。");
                clearDialogs.dismissDialog();
                return;
            case 9:
                WatermarkSettings settings = (WatermarkSettings) this.target;
                Runnable refresh = (Runnable) this.argument;
                // Resets the watermark position to (0, 1), then calls refresh so the redraw reads
                // the new values.
                settings.posX = 0.0f;
                settings.posY = 1.0f;
                refresh.run();
                return;
            case 10:
                Runnable action = (Runnable) this.target;
                Dialog dialog = (Dialog) this.argument;
                // The action runs before the dialog is dismissed.
                action.run();
                dialog.dismiss();
                return;
            case 11:
                ImageCompressionActivity.onOptionClick((ImageCompressionActivity) this.target, (String) this.argument, view);
                return;
            case 12:
                EditorToolPanel editorToolPanel = (EditorToolPanel) this.target;
                Runnable task = (Runnable) this.argument;
                // Clicks are ignored while the editor panel is not interactive.
                if (editorToolPanel.interactive) {
                    task.run();
                    return;
                }
                return;
            case 13:
                ToolPhotoPickerActivity.handleSelectedClick((ToolPhotoPickerActivity) this.target, (String) this.argument, view);
                return;
            default:
                HomeGridAdapter adapter = (HomeGridAdapter) this.target;
                WorkItem mediaItem = (WorkItem) this.argument;
                WorksPanel works = (WorksPanel) adapter.source;
                Context context = works.activity;
                // The scroll position is saved before the selection change or navigation.
                works.saveScrollState();
                AbstractCollection<String> abstractCollection = works.selected;
                // A non-empty selection means selection mode: the tap toggles the item's uri. With
                // {a} selected, tapping b gives {a, b} and tapping a again gives {b}. An empty
                // selection never starts selection mode here; the tap opens the detail screen.
                if (!abstractCollection.isEmpty()) {
                    String uri = mediaItem.uri.toString();
                    if (!abstractCollection.remove(uri)) {
                        abstractCollection.add(uri);
                    }
                    works.refreshUi();
                    return;
                }
                // The detail screen receives the item's uri as a string plus its folder and tag
                // under the keys root and draft.
                context.startActivity(new Intent(context, WorkDetailActivity.class)
                        .putExtra("uri", mediaItem.uri.toString()).putExtra("root", mediaItem.folder).putExtra("draft", mediaItem.tag));
                return;
        }
    }
}
