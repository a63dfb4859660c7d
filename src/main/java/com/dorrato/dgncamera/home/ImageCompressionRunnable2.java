package com.dorrato.dgncamera.home;

/**
 * Holds no state: the click action of the compare button, which does nothing.
 */
public final class ImageCompressionRunnable2 implements Runnable {
    @Override
    public final void run() {
        // The compare button's click does nothing; its touch listener shows the original.
    }
}
