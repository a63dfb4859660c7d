package com.dorrato.dgncamera.home;

import android.widget.SeekBar;
import android.widget.TextView;

import com.dorrato.dgncamera.activity.AdPageActivity;

import java.util.function.IntConsumer;

/**
 * Shared percent slider listener. Kind 0 drives BatchWatermarkActivity, any other kind
 * ImageCompressionActivity. The activity must be that subclass or the cast throws.
 */
public final class PercentSeekBarListener
implements SeekBar.OnSeekBarChangeListener {
    public final int kind;
    public final AdPageActivity activity;
    public final IntConsumer consumer;
    /**
     * Added to the raw progress, so the bar can start at 0 while the value starts higher. For
     * example, offset 10 and progress 65 give 75, labelled as prefix plus " 75%".
     */
    public final int baseOffset;
    public final TextView label;
    public final String prefix;

    public PercentSeekBarListener(AdPageActivity adPageActivity, IntConsumer intConsumer, int n10, TextView textView, String string2, int n11) {
        this.kind = n11;
        this.activity = adPageActivity;
        this.consumer = intConsumer;
        this.baseOffset = n10;
        this.label = textView;
        this.prefix = string2;
    }

    @Override
    public final void onProgressChanged(SeekBar seekBar, int n10, boolean bl2) {
        switch (this.kind) {
            default: {
                // Changes with fromUser false are ignored, so a programmatic setProgress fires
                // neither the consumer nor the activity hook.
                if (bl2) {
                    n10 += this.baseOffset;
                    // The consumer gets the new value before the label and the activity hook are
                    // updated.
                    this.consumer.accept(n10);
                    String string2 = this.prefix;
                    StringBuilder stringBuilder = new StringBuilder();
                    stringBuilder.append(string2);
                    stringBuilder.append(" ");
                    stringBuilder.append(n10);
                    stringBuilder.append("%");
                    this.label.setText(stringBuilder.toString());
                    ImageCompressionActivity.onPercentChanged((ImageCompressionActivity)this.activity);
                    return;
                }
                return;
            }
            case 0: 
        }
        if (bl2) {
            n10 += this.baseOffset;
            this.consumer.accept(n10);
            String string3 = this.prefix;
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append(string3);
            stringBuilder.append(" ");
            stringBuilder.append(n10);
            stringBuilder.append("%");
            this.label.setText(stringBuilder.toString());
            ((BatchWatermarkActivity) this.activity).schedulePreview();
        }
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekBar) {
        switch (this.kind) {
            default: {
                return;
            }
            case 0: 
        }
    }

    @Override
    public final void onStopTrackingTouch(SeekBar seekBar) {
        // Commit is signalled once per drag, on release, apart from the per-step change calls.
        switch (this.kind) {
            default: {
                ImageCompressionActivity.onPercentCommitted((ImageCompressionActivity)this.activity);
                return;
            }
            case 0: 
        }
        ((BatchWatermarkActivity) this.activity).changed();
    }
}
