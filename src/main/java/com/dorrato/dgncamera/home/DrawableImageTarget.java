package com.dorrato.dgncamera.home;

import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

/**
 * `kind` is fixed by the constructor: 1 for the one-argument form, 0 when a loop count is given.
 */
public final class DrawableImageTarget extends l0.c_2 {

    public b0.b_2 currentAnimation;
    public final int kind;
    public int loopCount;

    public DrawableImageTarget(ImageView imageView) {
        super(imageView);
        this.kind = 1;
    }

    @Override
    public void c(Drawable drawable) {
        // Only kind 0 stops and forgets its animation when the drawable is cleared.
        if (kind == 0) {
            onStop();
            currentAnimation = null;
        }
        super.c(drawable);
    }

    @Override
    public final void f(Object obj, k0.b_2 transition) {
        b0.b_2 drawable;
        switch (this.kind) {
            case 0:
                d0.b_2 animation = (d0.b_2) obj;
                super.f(animation, transition);
                this.currentAnimation = animation;
                // A loop count of 0 is passed as -1 for kind 0; kind 1 passes its count unchanged.
                animation.b(this.loopCount == 0 ? -1 : this.loopCount);
                animation.start();
                return;

            default:
                drawable = (b0.b_2) obj;
                if (!drawable.a()) {
                    View view = (ImageView) this.b;
                    // A view with zero height gives an infinite or NaN ratio, which fails the 5%
                    // test, so no resizing happens. A 100 × 104 view (ratio 0.96) passes.
                    float viewRatio = view.getWidth() / (float) view.getHeight();
                    float drawableRatio = drawable.getIntrinsicWidth() / (float) drawable.getIntrinsicHeight();
                    // Nearly square drawables shown in nearly square views are squared to the view width.
                    if (Math.abs(viewRatio - 1.0f) <= 0.05f && Math.abs(drawableRatio - 1.0f) <= 0.05f) {
                        int width = view.getWidth();
                        Drawable.ConstantState constantState = drawable.getConstantState();
                        drawable = new l0.g_2(new l0.f_2(constantState, width), drawable, null);
                    }
                }
                super.f(drawable, transition);
                // Kept so onStart and onStop can restart and pause the running drawable.
                this.currentAnimation = drawable;
                drawable.b(this.loopCount);
                drawable.start();
                return;
        }
    }

    @Override
    public final void h(Object obj) {
        switch (kind) {
            case 0:
                ((ImageView) this.b).setImageDrawable((d0.b_2) obj);
                return;
            default:
                ((ImageView) this.b).setImageDrawable((b0.b_2) obj);
                return;
        }
    }

    @Override
    public final void onStart() {
        switch (kind) {
            case 0:
                d0.b_2 animation = (d0.b_2) currentAnimation;
                if (animation != null) {
                    animation.start();
                }
                return;
            default:
                Animatable animatable = currentAnimation;
                if (animatable != null) {
                    animatable.start();
                }
        }
    }

    @Override
    public final void onStop() {
        switch (kind) {
            case 0:
                d0.b_2 animation = (d0.b_2) currentAnimation;
                if (animation != null) {
                    animation.stop();
                }
                return;
            default:
                Animatable animatable = currentAnimation;
                if (animatable != null) {
                    animatable.stop();
                }
        }
    }

    public DrawableImageTarget(ImageView imageView, int loopCount) {
        super(imageView);
        this.kind = 0;
        this.loopCount = loopCount;
    }
}
