package com.dorrato.dgncamera.home;

import android.view.View;
import android.widget.Toast;

import com.dorrato.dgncamera.R;

import java.io.IOException;

public final class HomeCameraCallbacks implements j0.c_2, CameraStateListener {
    public final HomeActivity activity;

    public HomeCameraCallbacks(HomeActivity activity) {
        this.activity = activity;
    }

    /**
     * Does nothing while a capture is running. The slot is saved before the picker launches so the
     * result handler can read which collage slot to replace.
     */
    public void launchImagePicker(int replaceSlot) {
        if (!HomeActivity.isCaptureBusy(activity)) {
            HomeActivity.cancelCountdownTimer(activity);
            HomeActivity.readCameraSettings(activity).edit()
                    .putInt("collage_import_replace", replaceSlot)
                    .apply();
            HomeActivity.getCollagePicker(activity).launch(new String[]{"image/*"});
        }
    }

    /**
     * Returns null when the watermark is disabled or not ready. Layout uses the longer side of the
     * dual model; for example, 1080x1920 lays out against 1920.
     */
    public Watermark showWatermarkTip(View panel) throws IOException {
        HomeActivity.refreshWatermarkNow(activity);
        HomeActivity.getWatermark(activity).layoutIn(
                HomeActivity.getHomePage(activity).findViewById(R.id.home_watermark_card),
                Math.max(HomeActivity.getDualModel(activity).width, HomeActivity.getDualModel(activity).height)
        );
        if (HomeActivity.getWatermark(activity).enabled && HomeActivity.getWatermark(activity).isReady()) {
            Watermark watermark = Watermark.createFromViews(
                    HomeActivity.getHomePage(activity).findViewById(R.id.home_watermark_card),
                    panel);
            return watermark;
        }
        return null;
    }

    @Override
    public boolean d(Object request, Object result) {
        return false;
    }

    @Override
    public void onDone() {
        HomeActivity.showCameraStatus(
                activity,
                activity.getString(R.string.home_camera_starting),
                null
        );
    }

    @Override
    public void f(Object photo) {
        Toast.makeText(activity, "照片无法读取或已被删除", Toast.LENGTH_SHORT).show();
    }

    /**
     * Marks the camera as failed and stops any countdown before it shows the message with a retry
     * label.
     */
    @Override
    public void onResult(String message) {
        HomeActivity.markCameraFailed(activity);
        HomeActivity.cancelCountdownTimer(activity);
        HomeActivity.showCameraStatus(activity, message, activity.getString(R.string.home_camera_retry));
    }

    @Override
    public void onCancel() {
        HomeActivity.getHomePage(activity).findViewById(R.id.home_camera_access)
                .setVisibility(View.GONE);
        HomeActivity.applyCameraSettingsNow(activity);
    }
}
