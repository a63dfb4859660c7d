package com.dorrato.dgncamera.home;

/**
 * Runs ImageCompressionActivity's static pending-work step when posted.
 */
public final class ImageCompressionRunnable2 implements Runnable {
    @Override
    public final void run() {
        ImageCompressionActivity.runPendingWork();
    }
}
