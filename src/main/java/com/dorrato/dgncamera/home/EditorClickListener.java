package com.dorrato.dgncamera.home;

import android.view.View;

/**
 * Routes one of eight editor toolbar buttons by action: 0 back, 1 save, 2 export, 3 undo, 4 redo,
 * 5 text tab, 6 sticker tab, and any other value the "more" dialog.
 */
public final class EditorClickListener implements View.OnClickListener {
  public final int action;
  public final ImageEditorActivity activity;
  public EditorClickListener(ImageEditorActivity activity, int id) {
    this.action = id;
    this.activity = activity;
  }

  @Override
  public final void onClick(View view) {
    switch (this.action) {
        case 0:
            activity.back();
            return;
        case 1:
            activity.saveOptions();
            return;
        case 2:
            activity.saveOptions();
            return;
        case 3:
            if (activity.model.exiting) return;
            if (activity.model.history.index > 0) {
                activity.model.history.index--;
                activity.model.publishState(); activity.model.persistHistory(); activity.model.renderPreview(activity.model.history.current());
            }
            return;
        case 4:
            if (activity.model.exiting) return;
            if (activity.model.history.index < activity.model.history.states.size() - 1) {
                activity.model.history.index++;
                activity.model.publishState(); activity.model.persistHistory(); activity.model.renderPreview(activity.model.history.current());
            }
            return;
        case 5:
            activity.switchTab(3);
            return;
        case 6:
            activity.switchTab(4);
            return;
        default:
            WatermarkImageUtils.showEditorDialog(activity, "更多工具", "", null,
                new String[]{"画布背景", "涂鸦与标注", "隐私打码", "保存可编辑草稿", "取消"},
                new Runnable[]{new ImageEditorAction(activity, 1), new ImageEditorAction(activity, 2),
                    new ImageEditorAction(activity, 3), new ImageEditorAction(activity, 4), null});
    }
  }
}
