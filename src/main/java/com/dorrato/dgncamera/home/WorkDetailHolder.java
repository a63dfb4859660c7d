package com.dorrato.dgncamera.home;

import android.graphics.drawable.Animatable;

import androidx.annotation.Nullable;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import java.nio.ByteBuffer;

import anim.FrameAnimator;

/**
 * Load listener of the work detail preview for one load generation. Kind 0 (GIF): once decoded, the
 * drawable gets a FrameAnimator and its frames are extracted in the background for the frame strip.
 * Kind 1 (still image) needs nothing more.
 */
@SuppressWarnings("rawtypes")
public final class WorkDetailHolder implements RequestListener {
    public final WorkDetailActivity activity;
    public final int generation;
    public final int kind;

    public WorkDetailHolder(WorkDetailActivity activity, int generation, int kind) {
        this.activity = activity;
        this.generation = generation;
        this.kind = kind;
    }

    @Override
    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target target, boolean isFirstResource) {
        return false;
    }

    @Override
    public boolean onResourceReady(Object resource, Object model, Target target, DataSource dataSource, boolean isFirstResource) {
        if (kind != 0 || generation != activity.generation || !activity.active) return false;
        GifDrawable gif = (GifDrawable) resource;
        FrameAnimator animator = new FrameAnimator((Animatable) gif);
        activity.animation = animator;
        activity.post(new androidx.profileinstaller.DeferredAction(this, generation, animator, 13));
        ByteBuffer buffer = gif.getBuffer().duplicate();
        buffer.rewind();
        byte[] bytes = new byte[buffer.remaining()];
        buffer.get(bytes);
        activity.framesTask = activity.worker.submit(new androidx.profileinstaller.DeferredAction(this, generation, bytes, 14));
        return false;
    }
}
