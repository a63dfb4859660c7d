/*
 * Keeps one line of watermark text in sync with an input field. Each edit writes the whole current
 * text into the settings' texts array at the watcher's index, then has HomeActivity rebind the
 * watermark preview view from those settings. The index must be inside the bounds of the texts
 * array.
 */
package com.dorrato.dgncamera.home;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

public final class IndexedTextWatcher implements TextWatcher {
    public final HomeActivity activity;
    public final WatermarkSettings settings;
    public final int index;
    public final View view;

    public IndexedTextWatcher(int index, View view, HomeActivity activity, WatermarkSettings settings) {
        this.activity = activity;
        this.settings = settings;
        this.index = index;
        this.view = view;
    }

    @Override
    public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public final void onTextChanged(CharSequence s, int start, int before, int count) {
        WatermarkSettings settings = this.settings;
        // The array slot is replaced on every keystroke, so the settings always hold the field's
        // full current text, not a diff.
        settings.texts[index] = s.toString();
        HomeActivity activity = this.activity;
        activity.bindWatermark(view, settings);
    }

    @Override
    public final void afterTextChanged(Editable s) {
    }
}
