package com.dorrato.dgncamera.home;

/** 中文：向双拍模型报告合成失败或照片读取失败。 * English: Reports dual-photo composition or photo-loading failures to the dual model. */
public final class DualErrorRunnable implements Runnable {
    public final int errorKind;
    public final HomeDualModel model;

    public DualErrorRunnable(HomeDualModel model, int errorKind) {
        this.errorKind = errorKind; this.model = model;
    }

    @Override public final void run() {
        switch (errorKind) {
            // Kind 0 reports a composition failure. Any other value reports an unreadable or
            // oversized photo.
            case 0 -> model.finishCombine("合成失败，两张原图已保留，点击重试");
            default -> model.finishCombine("照片无法读取或超过32MB，请换一张重试");
        }
    }
}
