package com.dorrato.dgncamera.home;

import android.content.Context;
import android.content.Intent;
import android.view.View;

/**
 * Click listener for an indexed item.
 * mode 0: collage photo cell, shows the action sheet for that photo.
 * mode 1: editor panel, adds a layer bound to the index when the panel is enabled.
 * other modes: tool card, opens ToolPhotoPickerActivity for the tool index.
 */
public final class ItemClickListener implements View.OnClickListener {

    public final int mode;
    public final Object payload;
    public final int index;

    public ItemClickListener(int index, int mode, Object payload) {
        this.mode = mode;
        this.payload = payload;
        this.index = index;
    }

    @Override
    public void onClick(View view) {
        int index = this.index;
        Object target = this.payload;
        switch (this.mode) {
        case 0:
            HomeCollageDialogs dialog = (HomeCollageDialogs) target;
            CollageParams params = (CollageParams) dialog.model.messages.getValue();
            // The index is fixed when the listener is built. It is checked against the current
            // image list, so a null params or an index past the end shows nothing.
            if (params != null && index < params.images.size()) {
                // Labels and actions are paired by position, seven each. PhotoActionRunnable codes
                // 0 to 5 follow the label order, and photos are numbered from 1.
                dialog.showActionSheet("照片 " + (index + 1) + " · 水印保留拍摄时信息",
                    new String[]{"重拍此格", "从相册替换", "向前移动", "向后移动", "编号与说明／取景调整", "删除此格", "取消"},
                    new Runnable[]{new PhotoActionRunnable(dialog, index, 0), new PhotoActionRunnable(dialog, index, 1),
                        new PhotoActionRunnable(dialog, index, 2), new PhotoActionRunnable(dialog, index, 3),
                        new PhotoActionRunnable(dialog, index, 4), new PhotoActionRunnable(dialog, index, 5),
                        () -> {
                        }});
            }
            break;
        case 1:
            EditorToolPanel panel = (EditorToolPanel) target;
            // Taps are ignored while the panel is disabled.
            if (panel.interactive) {
                AnnotationLayer layer = panel.createLayer(1);
                // The image index is set before updateDocument, so the applied layer already
                // carries it. Selection is reported only after the update.
                layer.sticker = index;
                panel.updateDocument(new ResultConsumer(layer, 4));
                panel.preview.selectItem(layer.id);
            }
            break;
        default:
            Context ctx = ((ImageToolsPage) target).context;
            // The tool index reaches the picker as the "tool" extra.
            ctx.startActivity(new Intent(ctx, ToolPhotoPickerActivity.class).putExtra("tool", index));
            break;
        }
    }
}
