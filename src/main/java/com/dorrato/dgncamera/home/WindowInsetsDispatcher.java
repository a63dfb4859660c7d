package com.dorrato.dgncamera.home;

import android.view.View;

import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;

/**
 * Routes window-insets handling by kind, one screen's static handler per kind. run() is empty for
 * every kind.
 */
public final class WindowInsetsDispatcher implements OnApplyWindowInsetsListener, DeferredAction {
    public final int kind;

    public WindowInsetsDispatcher(int n2) {
        this.kind = n2;
    }

    @Override
    public WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat windowInsetsCompat) {
        switch (this.kind) {
            // Any unlisted kind (11, above 12, negative) pads the view by system bars plus display
            // cutout. It returns the insets unconsumed.
            default: {
                Insets insets = windowInsetsCompat.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
                view.setPadding(insets.left, insets.top, insets.right, insets.bottom);
                return windowInsetsCompat;
            }
            case 12: {
                return WorkDetailActivity.applyInsets(view, windowInsetsCompat);
            }
            case 10: {
                return WatermarkAssetsActivity.applyWindowInsets(view, windowInsetsCompat);
            }
            case 9: {
                return ToolDraftsActivity.applyWindowInsets(view, windowInsetsCompat);
            }
            case 8: {
                return SettingsActivity.applyInsets(view, windowInsetsCompat);
            }
            case 7: {
                return ImageEditorActivity.applyInsetsPadding(view, windowInsetsCompat);
            }
            case 6: {
                return ImageCompressionActivity.applyInsets(view, windowInsetsCompat);
            }
            case 5: {
                return HomeActivity.applyWindowInsets(view, windowInsetsCompat);
            }
            case 4: {
                return GifMakerActivity.applyInsets(view, windowInsetsCompat);
            }
            case 3: {
                return BatchWatermarkActivity.applyInsets(view, windowInsetsCompat);
            }
            case 2: {
                return AlbumCollageActivity.applySystemInsets(view, windowInsetsCompat);
            }
            case 1: {
                return AboutActivity.applyInsets(view, windowInsetsCompat);
            }
            // Kind 0 leaves the switch and uses the tool page handler below.
            case 0: 
        }
        return ToolPageActivity.applyInsets(view, windowInsetsCompat);
    }

    @Override
    public void run() {
    }
}
