/*
 * A Glide ImageViewTarget that shows a loaded drawable and runs it when it is animated. The
 * constructor fixes kind. With a loop count, it expects GifDrawable resources and sets the loop
 * count, using -1 for unlimited when the count is 0. Without one, it takes any Drawable, squares
 * near-square stills to the view width, and starts any Animatable. currentAnimation keeps the
 * running drawable, so Glide's onStart and onStop lifecycle calls can resume and pause it.
 */
package com.dorrato.dgncamera.home;

import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.request.target.FixedSizeDrawable;
import com.bumptech.glide.request.target.ImageViewTarget;
import com.bumptech.glide.request.transition.Transition;

public final class DrawableImageTarget extends ImageViewTarget<Drawable> {

    /**
     * Set by onResourceReady. It stays null for still images and is reset to null when a kind 0
     * load is cleared.
     */
    public Animatable currentAnimation;
    public final int kind;
    /**
     * For kind 0, a value of 0 means loop forever. Kind 1 leaves it at 0.
     */
    public int loopCount;

    public DrawableImageTarget(ImageView imageView) {
        super(imageView);
        this.kind = 1;
    }

    @Override
    public void onLoadCleared(Drawable drawable) {
        // Only kind 0 stops its animation and drops the reference before the drawable is detached.
        if (kind == 0) {
            onStop();
            currentAnimation = null;
        }
        super.onLoadCleared(drawable);
    }

    @Override
    public final void onResourceReady(Drawable obj, Transition<? super Drawable> transition) {
        Drawable drawable;
        switch (this.kind) {
            case 0:
                // Kind 0 needs the request to deliver a GifDrawable; any other drawable throws
                // ClassCastException here.
                GifDrawable animation = (GifDrawable) obj;
                super.onResourceReady(animation, transition);
                this.currentAnimation = animation;
                animation.setLoopCount(this.loopCount == 0 ? -1 : this.loopCount);
                animation.start();
                return;

            default:
                drawable = obj;
                if (!(drawable instanceof Animatable)) {
                    View view = (ImageView) this.view;
                    // Both ratios are width over height. A view that has not been laid out has
                    // height 0, which gives NaN or infinity; that fails the 0.05 test, so the
                    // drawable is left unchanged.
                    float viewRatio = view.getWidth() / (float) view.getHeight();
                    float drawableRatio = drawable.getIntrinsicWidth() / (float) drawable.getIntrinsicHeight();
                    // Nearly square drawables shown in nearly square views are squared to the view width.
                    if (Math.abs(viewRatio - 1.0f) <= 0.05f && Math.abs(drawableRatio - 1.0f) <= 0.05f) {
                        int width = view.getWidth();
                        // A 480-pixel-wide view wraps a 100x102 drawable (ratio about 0.98) so
                        // that it reports 480 by 480.
                        drawable = new FixedSizeDrawable(drawable, width, width);
                    }
                }
                super.onResourceReady(drawable, transition);
                // Kept so onStart and onStop can restart and pause the running drawable; a still
                // image has none.
                this.currentAnimation = drawable instanceof Animatable ? (Animatable) drawable : null;
                if (drawable instanceof GifDrawable) ((GifDrawable) drawable).setLoopCount(this.loopCount);
                if (currentAnimation != null) currentAnimation.start();
                return;
        }
    }

    @Override
    public final void setResource(Drawable obj) {
        switch (kind) {
            case 0:
                ((ImageView) this.view).setImageDrawable((GifDrawable) obj);
                return;
            default:
                ((ImageView) this.view).setImageDrawable(obj);
                return;
        }
    }

    @Override
    public final void onStart() {
        switch (kind) {
            case 0:
                GifDrawable animation = (GifDrawable) currentAnimation;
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
                GifDrawable animation = (GifDrawable) currentAnimation;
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

    /**
     * Used for GIF loads that ask for a set number of loops.
     */
    public DrawableImageTarget(ImageView imageView, int loopCount) {
        super(imageView);
        this.kind = 0;
        this.loopCount = loopCount;
    }
}
