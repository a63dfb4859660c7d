/*
 * Turns pinch gestures into camera zoom: each scale step multiplies the preview's current zoom by
 * the detector's factor, so zoom 2.0 with factor 1.1 requests 2.2.
 */
package com.dorrato.dgncamera.home;

import android.view.ScaleGestureDetector;

public final class PinchZoomListener extends
        ScaleGestureDetector.SimpleOnScaleGestureListener {

    public final HomeActivity activity;

    public PinchZoomListener(HomeActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        // A busy capture, a running countdown or an unready preview blocks zooming.
        if (!activity.captureBusy() && activity.countdown == null && activity.cameraPreview.isReadyForCapture()) {
            activity.setCameraZoom((activity.cameraPreview
                    .zoom) * (detector.getScaleFactor()));
        }
        return true;
    }

}
