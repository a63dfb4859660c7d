/*
 * Outline provider that clips a view to a rounded rectangle covering its full width and height
 * with the given corner radius. Every mode produces the same outline.
 */
package welvevan;

import android.graphics.Outline;
import android.view.View;
import android.view.ViewOutlineProvider;

public final class RoundOutline extends ViewOutlineProvider {

    public final int mode;
    public final float radius;

    public RoundOutline(float radius, int mode) {
        this.mode = mode;
        this.radius = radius;
    }

    @Override
    public void getOutline(View view, Outline outline) {
        switch (mode) {
            case 0:
                // The size is read on each call, so the outline follows the view's current bounds
                // whenever it is recomputed.
                outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), radius);
                break;
            default:
                outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), radius);
                break;
        }
    }
}
