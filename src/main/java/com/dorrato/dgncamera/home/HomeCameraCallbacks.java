/*
 * Gathers HomeActivity callbacks: Glide drawable load events, camera ActionCallback results,
 * launching the collage image picker, and rendering the watermark snapshot. Each callback works
 * through the activity's fields, views and methods.
 */
package com.dorrato.dgncamera.home;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.Toast;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import com.dorrato.dgncamera.R;

import java.io.IOException;

public final class HomeCameraCallbacks implements RequestListener<Drawable>, ActionCallback {
    public final HomeActivity activity;

    public HomeCameraCallbacks(HomeActivity activity) {
        this.activity = activity;
    }

    public void launchImagePicker(int replaceSlot) {
        // The picker is ignored while a capture is busy. Otherwise the countdown is cancelled, and
        // the slot to replace is saved under collage_import_replace before the picker opens.
        if (!activity.captureBusy()) {
            activity.cancelCountdown();
            activity.cameraSettings().edit()
                    .putInt("collage_import_replace", replaceSlot)
                    .apply();
            activity.collagePicker.launch(new String[]{"image/*"});
        }
    }

    /**
     * Returns null when the watermark is disabled or not ready. The card is laid out over the
     * whole dual canvas before the snapshot.
     */
    public Watermark renderWatermark(View panel) throws IOException {
        activity.refreshWatermark();
        BitmapUtils.layoutWatermarkView(
                activity.homePage.findViewById(R.id.home_watermark_card), activity.watermark,
                panel.getWidth(), panel.getHeight(), 0, 0, 1f
        );
        // Layout above runs even when the watermark is off. Only this check decides whether a
        // snapshot is built.
        if (activity.watermark.enabled && activity.watermark.hasContent()) {
            Watermark watermark = Watermark.createFromViews(
                    activity.homePage.findViewById(R.id.home_watermark_card),
                    panel);
            return watermark;
        }
        return null;
    }

    @Override
    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target,
            DataSource dataSource, boolean isFirstResource) {
        // Returning false lets Glide set the resource on the target as usual.
        return false;
    }

    @Override
    public void onDone() {
        activity.showCameraMessage(
                activity.getString(R.string.home_camera_starting),
                null
        );
    }

    @Override
    public boolean onLoadFailed(GlideException e, Object photo, Target<Drawable> target,
            boolean isFirstResource) {
        // Returning false after the toast lets Glide go on to notify the target of the failure.
        Toast.makeText(activity, "照片无法读取或已被删除", Toast.LENGTH_SHORT).show();
        return false;
    }

    @Override
    public void onResult(String message) {
        // A failure marks the camera as failed, stops any countdown and shows the message with a
        // retry label.
        activity.cameraFailed = true;
        activity.cancelCountdown();
        activity.showCameraMessage(message, activity.getString(R.string.home_camera_retry));
    }

    @Override
    public void onCancel() {
        // Cancel hides the camera access panel and reapplies the camera settings.
        activity.homePage.findViewById(R.id.home_camera_access)
                .setVisibility(View.GONE);
        activity.applyCameraSettings();
    }
}
