/*
 * Stateless click listener that passes every clicked view to
 * ImageEditorActivity.onStandaloneClick.
 */
package com.dorrato.dgncamera.home;

import android.view.View;

public final class ImageEditorClickListener implements View.OnClickListener {
    public ImageEditorClickListener() {
    }

    @Override
    public final void onClick(View view) {
        ImageEditorActivity.onStandaloneClick(view);
    }
}
