/*
 * Background job for HomeCollageModel, chosen by action code: start a new collage while keeping
 * the draft, save the draft, load the last draft, write captured bytes into the draft and place
 * the photo, or otherwise list drafts. Cases 2 and 3 clear model.busy before every postStatus
 * call. Cases 0 and 1 instead hand a HomeCollageTask and a message to failOperation.
 */
package com.dorrato.dgncamera.home;

import java.io.File;
import java.io.FileOutputStream;
import java.util.UUID;

public final class CollageModelTask implements Runnable {
    public final int action;
    public final HomeCollageModel model;

    public CollageModelTask(HomeCollageModel model, int action) {
        this.action = action;
        this.model = model;
    }

    @Override
    public void run() {
        switch (this.action) {
            case 0: { // 开始新拼拍，原草稿保留
                HomeCollageModel model = this.model;
                // failOperation is only invoked when hasPendingData is false; otherwise the case
                // returns without doing anything.
                if (!model.hasPendingData()) {
                    model.failOperation(new HomeCollageTask(model, 2), "已开始新拼拍，原草稿保留");
                    return;
                }
                return;
            }
            case 1: { // 保存草稿
                HomeCollageModel model = this.model;
                model.getClass();
                model.failOperation(new HomeCollageTask(model, 0), "草稿已保存到本机");
                return;
            }
            case 2: { // 开始加载草稿
                HomeCollageModel model = this.model;
                String lastDraft = model.prefs().getString("current", null);
                try {
                    // Only a 36-character name of lowercase hex digits and dashes, the textual
                    // UUID form, is opened as a draft folder. Null or anything else creates a new
                    // draft. The pattern allows no slash or dot, so the name cannot leave
                    // draftsDir.
                    if (lastDraft != null && lastDraft.matches("[a-f0-9-]{36}")) {
                        model.loadDraft(new File(model.draftsDir(), lastDraft));
                    } else {
                        model.createDraft();
                    }
                } catch (Exception ex) {
                    model.busy = false;
                    model.postStatus("草稿读取失败，可选择其他草稿或新建拼拍");
                    return;
                }
                // Export recovery runs only after a successful load; if it fails, the restored
                // draft is kept and the status only says the last export can be redone.
                try {
                    model.recoverPendingExport();
                } catch (Exception ex) {
                    model.busy = false;
                    model.postStatus("草稿已恢复，上次导出未完成，可重新导出");
                    return;
                }
                // Every exit path clears busy before posting status. An empty message means the
                // load finished without problems.
                model.busy = false;
                model.postStatus("");
                return;
            }
            case 3: { // 保存照片并加入拼图
                HomeCollageModel model = this.model;
                model.getClass();
                // A random UUID name keeps repeated captures from overwriting each other in the
                // draft folder.
                File path = new File(model.draftDir, UUID.randomUUID() + ".jpg");
                try {
                    try (FileOutputStream fileOutputStream = new FileOutputStream(path)) {
                        fileOutputStream.write(model.pendingBytes);
                        // sync flushes the bytes to the device before the file is cropped and
                        // referenced by a collage photo.
                        fileOutputStream.getFD().sync();
                    }
                    WatermarkImageUtils.cropImageFile(path, model.scale, model.timestamp, model.listener, false, 95, false);
                    model.setPhoto(new CollagePhoto(path, model.timestamp, "", 0.5f, 0.5f), model.selectedIndex);
                    // Pending bytes, listener and selectedIndex are cleared only after setPhoto
                    // succeeds, so on failure they stay set for the retry the message offers.
                    model.pendingBytes = null;
                    model.listener = null;
                    model.selectedIndex = -1;
                    model.busy = false;
                    model.postStatus("照片已加入拼图");
                } catch (Exception | OutOfMemoryError ex) {
                    // The catch also covers OutOfMemoryError, so a huge capture ends here too;
                    // only the written file is deleted, and pendingBytes stays.
                    path.delete();
                    model.busy = false;
                    model.postStatus("加入拼图失败，照片仍保留，点击提示重试");
                }
                return;
            }
            default:
                this.model.loadDrafts();
                return;
        }
    }
}
