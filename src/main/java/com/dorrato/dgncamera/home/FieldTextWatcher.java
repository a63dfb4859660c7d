/*
 * Reacts to text edits in one of three ways fixed at construction. Kind 0 passes the text to a
 * consumer and marks the batch-watermark page changed. Kind 1 validates the compression size
 * field, keeps the settings, error display, preview scheduling and Start button in step with it,
 * and stops any pending preview while the value is invalid. Kind 2 shows a character counter out
 * of 30 for an input field. Only onTextChanged does any work.
 */
package com.dorrato.dgncamera.home;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatEditText;

import com.dorrato.dgncamera.R;
import com.dorrato.dgncamera.activity.AdPageActivity;

import java.util.function.Consumer;

/**
 * Text watcher whose reaction to edits is selected by {@code kind}.
 */
public final class FieldTextWatcher implements TextWatcher {
    public final int kind;
    public final Object target;
    /**
     * Holds an activity for kinds 0 and 1 and an EditText for kind 2. Both types implement
     * KeyEvent.Callback, which lets one field hold either.
     */
    public final KeyEvent.Callback host;

    public FieldTextWatcher(AdPageActivity activity, Object target, int kind) {
        this.kind = kind;
        this.host = activity;
        this.target = target;
    }

    @Override
    public final void afterTextChanged(Editable editable) {
        int kind = this.kind;
    }

    @Override
    public final void beforeTextChanged(CharSequence sequence, int start, int count, int after) {
        int kind = this.kind;
    }

    @Override
    public final void onTextChanged(CharSequence sequence, int start, int before, int count) {
        switch (this.kind) {
            case 0:
                ((Consumer) this.target).accept(sequence.toString());
                ((BatchWatermarkActivity) this.host).changed();
                return;
            case 1: {
                ImageCompressionActivity activity = (ImageCompressionActivity) this.host;
                // The raw text is stored before parsing, so the activity keeps what was typed even
                // when it is not a valid number.
                ImageCompressionActivity.setSizeText(activity, sequence.toString());
                try {
                    int size = Integer.parseInt(ImageCompressionActivity.getSizeText(activity));
                    if (size < 1 || size > 20000) {
                        // Out-of-range numbers go through the same catch as unparseable text. For
                        // example "0", "25000" and "abc" all mark the size invalid.
                        throw new NumberFormatException();
                    }
                    ImageCompressionActivity.getSettings(activity).target = size;
                    ImageCompressionActivity.setSizeValid(activity, true);
                    ((AppCompatEditText) this.target).setError(null);
                    ImageCompressionActivity.schedulePreview(activity);
                } catch (NumberFormatException e) {
                    ImageCompressionActivity.setSizeValid(activity, false);
                    // While the size is invalid, the generation counter is bumped and the queued
                    // preview runnable is removed, so no preview runs for it.
                    ImageCompressionActivity.getBatchState(activity).generation.incrementAndGet();
                    ImageCompressionActivity.getHandler(activity).removeCallbacks(ImageCompressionActivity.getPreviewRunnable(activity));
                    ((AppCompatEditText) this.target).setError("\u8bf7\u8f93\u5165 1\u201320000");
                    if (ImageCompressionActivity.getStatusView(activity) != null) {
                        ImageCompressionActivity.getStatusView(activity).setText("\u8bf7\u5148\u586b\u5199\u6709\u6548\u5c3a\u5bf8");
                    }
                }
                // Start is allowed only with a valid size (when resizing), a selection and no running batch.
                activity.findViewById(R.id.batch_start).setEnabled((!ImageCompressionActivity.getSettings(activity).resize || ImageCompressionActivity.isSizeValid(activity)) && !ImageCompressionActivity.getSelectedImages(activity).isEmpty() && !ImageCompressionActivity.getBatchState(activity).busy);
                return;
            }
            default:
                ((TextView) this.target).setText(sequence.length() + "/30");
                ((EditText) this.host).setError(null);
                return;
        }
    }

    public FieldTextWatcher(TextView counter, EditText input) {
        // This constructor always builds a kind 2 watcher, with the counter as target and the
        // input as host.
        this.kind = 2;
        this.target = counter;
        this.host = input;
    }
}
