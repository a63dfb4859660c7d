/*
 * Listens for display changes and asks the owning HomeCameraController to recompute its preview
 * transform only when the changed display is the one showing its textureView; a detached view,
 * whose display is null, or any other display id is skipped, and additions or removals do nothing.
 */
package com.dorrato.dgncamera.home;

import android.hardware.display.DisplayManager;

public final class DisplayChangeListener implements DisplayManager.DisplayListener {
    public final HomeCameraController owner;
    public DisplayChangeListener(HomeCameraController ui) {owner = ui;}

    @Override public void onDisplayChanged(int view) {
        HomeCameraController c = owner;
        if (c.textureView.getDisplay() != null && view == c.textureView.getDisplay().getDisplayId())
           c.updateTransform();
    }

    @Override public void onDisplayAdded(int display) {
    }

    @Override public void onDisplayRemoved(int display) {
    }
}
