/*
 * Packs several small state updates into one Consumer. Each instance is bound at construction to a
 * target object and a string key, and is applied to whatever state object accept receives. Mode 0
 * copies an EditText's text into matching collage items, mode 1 forwards a custom field value to
 * the batch watermark screen, and mode 2 applies a seek bar to a GIF config. Any other mode looks
 * up an annotation layer by key and hands it to a nested consumer.
 */
package com.dorrato.dgncamera.home;

import android.widget.EditText;
import android.widget.SeekBar;

import java.util.function.Consumer;

public final class ConsumerAction implements Consumer {
    public final int mode;
    public final String key;
    public final Object target;

    /**
     * The argument order differs from the field order: the target comes second and the key third.
     */
    public ConsumerAction(int i, Object obj, String str) {
        this.mode = i;
        this.key = str;
        this.target = obj;
    }

    @Override // java.util.function.Consumer
    public final void accept(Object obj) {
        switch (this.mode) {
            case 0:
                {
                    EditText editText = (EditText) this.target;
                    CollageConfig collageConfig = (CollageConfig) obj;
                    // The caption goes to the photo with this uuid, if it is still there.
                    for (CollageItem item : collageConfig.items) {
                        // The text is read at accept time rather than at construction, so the
                        // latest typed value is stored. The loop does not stop at the first match,
                        // so every item with that uuid gets the text.
                        if (item.uuid.equals(this.key)) item.text = editText.getText().toString();
                    }
                    return;
                }
            case 1:
                ((BatchWatermarkActivity) this.target).onCustomFieldChanged(this.key, (String) obj);
                return;
            case 2:
                {
                    SeekBar seekBar = (SeekBar) this.target;
                    GifConfig gifWorkState = (GifConfig) obj;
                    GifMakerActivity.applySeekValue(this.key, seekBar, gifWorkState);
                    return;
                }
            default:
                {
                    Consumer consumer = (Consumer) this.target;
                    AnnotationLayer editorLayer = ((EditState) obj).findLayer(this.key);
                    // A key that names no layer is skipped without calling the nested consumer.
                    if (editorLayer != null) {
                        consumer.accept(editorLayer);
                    }
                    return;
                }
        }
    }

    /**
     * This shortcut fixes mode 1, so callers do not pass the code.
     */
    public ConsumerAction(BatchWatermarkActivity batchWatermarkActivity, String str) {
        this.mode = 1;
        this.target = batchWatermarkActivity;
        this.key = str;
    }
}
