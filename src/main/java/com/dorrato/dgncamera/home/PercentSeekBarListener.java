/*
 * Seek-bar listener shared by two screens, chosen by kind: kind 0 serves a BatchWatermarkActivity
 * and any other kind an ImageCompressionActivity. Both are held as AdPageActivity and cast when
 * used. On a user drag it adds baseOffset to the progress, passes the sum to the consumer and
 * writes prefix, a space, the value and a percent sign into the label, then notifies the screen.
 * When the drag ends, it tells the screen so the change can be committed.
 */
package com.dorrato.dgncamera.home;

import android.widget.SeekBar;
import android.widget.TextView;

import com.dorrato.dgncamera.activity.AdPageActivity;

import java.util.function.IntConsumer;

public final class PercentSeekBarListener
implements SeekBar.OnSeekBarChangeListener {
    public final int kind;
    public final AdPageActivity activity;
    public final IntConsumer consumer;
    public final int baseOffset;
    public final TextView label;
    public final String prefix;

    public PercentSeekBarListener(AdPageActivity adPageActivity, IntConsumer intConsumer, int baseOffset, TextView textView, String prefix, int kind) {
        this.kind = kind;
        this.activity = adPageActivity;
        this.consumer = intConsumer;
        this.baseOffset = baseOffset;
        this.label = textView;
        this.prefix = prefix;
    }

    @Override
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        switch (this.kind) {
            default: {
                // Changes that don't come from the user, such as setProgress calls, are ignored,
                // so restoring a value doesn't trigger the consumer again.
                if (fromUser) {
                    // Example: with baseOffset 10 and progress 45, the consumer gets 55 and the
                    // label reads prefix plus " 55%".
                    progress += this.baseOffset;
                    this.consumer.accept(progress);
                    StringBuilder stringBuilder = new StringBuilder();
                    stringBuilder.append(this.prefix);
                    stringBuilder.append(" ");
                    stringBuilder.append(progress);
                    stringBuilder.append("%");
                    this.label.setText(stringBuilder.toString());
                    ImageCompressionActivity.onPercentChanged((ImageCompressionActivity)this.activity);
                    return;
                }
                return;
            }
            // Kind 0 falls out of the switch into the batch-watermark branch below.
            case 0: 
        }
        if (fromUser) {
            progress += this.baseOffset;
            this.consumer.accept(progress);
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append(this.prefix);
            stringBuilder.append(" ");
            stringBuilder.append(progress);
            stringBuilder.append("%");
            this.label.setText(stringBuilder.toString());
            ((BatchWatermarkActivity) this.activity).schedulePreview();
        }
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekBar) {
        // Starting a drag does nothing for either kind.
        switch (this.kind) {
            default: {
                return;
            }
            case 0: 
        }
    }

    @Override
    public final void onStopTrackingTouch(SeekBar seekBar) {
        switch (this.kind) {
            default: {
                ImageCompressionActivity.onPercentCommitted((ImageCompressionActivity)this.activity);
                return;
            }
            // Kind 0 falls out of the switch and marks the batch-watermark screen changed.
            case 0: 
        }
        ((BatchWatermarkActivity) this.activity).changed();
    }
}
