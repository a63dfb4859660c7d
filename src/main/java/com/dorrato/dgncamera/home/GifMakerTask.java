/*
 * Wraps a position and a kind in a Runnable. Kind 0 calls GifMakerActivity.setLoopCount and any
 * other kind calls selectDuration, each with the stored position.
 */
package com.dorrato.dgncamera.home;

public final class GifMakerTask implements Runnable {
        public final int kind;
        public final GifMakerActivity activity;
        public final int position;
        /**
         * The arguments come in the order position then kind.
         */
        public GifMakerTask(GifMakerActivity target, int position, int kind) { this.kind = kind; activity = target; this.position = position; }
        @Override
        public final void run() {
            switch (kind) {
                case 0: GifMakerActivity.setLoopCount(activity, position); break;
                default: GifMakerActivity.selectDuration(activity, position); break;
            }
        }
    }
