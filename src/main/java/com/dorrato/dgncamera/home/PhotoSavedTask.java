/*
 * Records that the front or rear photo was saved at a timestamp, then refreshes the HomeDualModel.
 * It deletes any existing combined image, saves state, clears busy, picks a status text by whether
 * both photos exist, and notifies observers before running callback.
 */
package com.dorrato.dgncamera.home;

public final class PhotoSavedTask implements Runnable {
    public final boolean isFront; public final Runnable callback;
    public final long time; public final HomeDualModel model;

   public PhotoSavedTask(HomeDualModel m, boolean front, long timestamp, Runnable r) {model = m; isFront = front; time = timestamp; callback = r;}
    @Override public void run() {
        HomeDualModel m = model; boolean front = isFront; long timestamp = time;
        if (front) m.frontTime = timestamp;
        else m.rearTime = timestamp;

        if (m.combinedFile().exists())   m.combinedFile().delete();

        m.saveState(); m.busy = false; m.status = m.bothPhotosExist()
                    ? "两张照片已保留，点击查看合成" : "后置已拍，请拍摄前置画面";
        m.notifyChanged(); callback.run();
    }
}
