/*
 * Seek-bar listener whose target's type depends on kind. Kind 1 runs a DispatchRunnable and kind 2
 * or any other non-zero kind runs a MultiTaskRunnable on every progress change. Kind 0 ignores
 * progress changes; when a drag ends, it passes a ResultConsumer built from the seek bar to an
 * AlbumCollageActivity's change method.
 */
package com.dorrato.dgncamera.home;

import android.widget.SeekBar;

public final class ProgressSeekListener
implements SeekBar.OnSeekBarChangeListener {
    public final int kind;
    public final Object target;

    public ProgressSeekListener(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        switch (this.kind) {
            default: {
                ((MultiTaskRunnable)this.target).run();
                return;
            }
            case 2: {
                ((MultiTaskRunnable)this.target).run();
                return;
            }
            case 1: {
                ((DispatchRunnable)this.target).run();
                return;
            }
            // Kind 0 takes no action while the bar moves.
            case 0: 
        }
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekBar) {
        switch (this.kind) {
            default: {
                return;
            }
            case 2: {
                return;
            }
            case 1: {
                return;
            }
            case 0: 
        }
    }

    @Override
    public final void onStopTrackingTouch(SeekBar seekBar) {
        switch (this.kind) {
            default: {
                return;
            }
            // Only kind 0 reaches the call below, so the collage is changed once per drag rather
            // than once per step.
            case 0: 
        }
        ((AlbumCollageActivity)this.target).change(new ResultConsumer(seekBar, 2));
    }
}
