/*
 * Handles the collage export dialog buttons, keyed by action and isView. Action 0 either opens the
 * saved image in WorkDetailActivity or retries the album export once write permission is
 * available. Any other action either shares the image or dismisses the dialog and hands the model
 * a draft-kept task. The ExportResult is used only on the isView paths.
 */
package com.dorrato.dgncamera.home;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.view.View;

/** 拼图弹窗按钮点击监听器，按动作编号分发。 */
public final class ExportClickListener implements View.OnClickListener {
    public final int action;
    public final HomeCollageDialogs dialogs;
    public final boolean isView;
    public final ExportResult result;
    public ExportClickListener(HomeCollageDialogs dialogs, boolean isView, ExportResult result, int action) {
        this.action = action;
        this.dialogs = dialogs;
        this.isView = isView;
        this.result = result;
    }

    @Override
    public final void onClick(View view) {
        switch (this.action) {
            case 0:
                HomeCollageDialogs dialogs = this.dialogs;
                boolean isView = this.isView;
                ExportResult result = this.result;
                Context context = dialogs.activity;
                if (isView) {
                    // A false result stops here, so no activity is started for a missing file.
                    if (!dialogs.checkFileExists(result)) {
                        break;
                    }
                    try {
                        // The viewer gets the URI as a string extra named uri, and a missing
                        // handler is reported by toast instead of crashing.
                        context.startActivity(new Intent(context, WorkDetailActivity.class).putExtra("uri", result.uri.toString()));
                    } catch (ActivityNotFoundException ignored) {
                        dialogs.showToast("未找到可查看图片的应用");
                    }
                } else {
                    // 先标记待导出，权限已具备时清除标记并立即导出
                    HomeActivity activity = dialogs.activity;
                    activity.collageExportPermission = true;
                    boolean granted = activity.canWriteAlbum();
                    if (granted) {
                        activity.collageExportPermission = false;
                    }
                    // Without permission nothing more happens here, and collageExportPermission
                    // stays true, marking the export as still pending.
                    if (granted) {
                        dialogs.dismissDialog();
                        HomeCollageModel model = dialogs.model;
                        // The retry exports with the current export settings. Task code 6 runs the
                        // export.
                        ExportSettings settings = model.exportSettings;
                        model.runTask(new BackgroundTaskRunner(model, settings, 6),
                                "拼图已保存到系统相册", "导出失败，草稿仍保留，可重试");
                    }
                }
                break;
            // Every action other than 0, not just 1, takes this branch.
            default:
                HomeCollageDialogs dialogs2 = this.dialogs;
                boolean isView2 = this.isView;
                ExportResult result2 = this.result;
                if (isView2) {
                    dialogs2.shareImage(result2);
                } else {
                    dialogs2.dismissDialog();
                    HomeCollageModel model2 = dialogs2.model;
                    // Declining the export closes the dialog and passes a HomeCollageTask with
                    // code 0 to failOperation, along with the draft-saved message.
                    model2.failOperation(new HomeCollageTask(model2, 0), "草稿已保存到本机");
                }
                break;
        }
    }
}
