package com.dorrato.dgncamera.home;

import android.view.View;

import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;

/**
 * Routes window-insets handling by kind, one screen's static handler per kind. run() is empty for
 * every kind.
 */
public final class WindowInsetsDispatcher implements OnApplyWindowInsetsListener, JsonIoAction2 {
    public final int kind;

    public WindowInsetsDispatcher(int kind) {
        this.kind = kind;
    }

    @Override
    public WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat windowInsetsCompat) {
        switch (this.kind) {
            // Any unlisted kind (11, above 12, negative) pads the view by system bars plus display
            // cutout. It returns the insets unconsumed. The tool page (0), settings/about (1 and 8),
            // editor (7), drafts (9) and batch watermark (3) pages pad the same way.
            case 0:
            case 1:
            case 3:
            case 7:
            case 8:
            case 9:
            default: {
                Insets insets = windowInsetsCompat.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
                view.setPadding(insets.left, insets.top, insets.right, insets.bottom);
                return windowInsetsCompat;
            }
            case 12: {
                return WorkDetailActivity.applyInsetsPadding(view, windowInsetsCompat);
            }
            case 10: {
                return WatermarkAssetsActivity.dispatchInsets(view, windowInsetsCompat);
            }
            case 6: {
                // The compression form also pads for the keyboard, so it rises above it.
                Insets bars = windowInsetsCompat.getInsets(WindowInsetsCompat.Type.systemBars()
                        | WindowInsetsCompat.Type.displayCutout() | WindowInsetsCompat.Type.ime());
                view.setPadding(bars.left, bars.top, bars.right, bars.bottom);
                return windowInsetsCompat;
            }
            case 5: {
                return HomeActivity.applyWindowInsets(view, windowInsetsCompat);
            }
            case 4: {
                return GifMakerActivity.applyInsets(view, windowInsetsCompat);
            }
            case 2: {
                return AlbumCollageActivity.applySystemInsets(view, windowInsetsCompat);
            }
        }
    }

    @Override
    public void run() {
    }
}
