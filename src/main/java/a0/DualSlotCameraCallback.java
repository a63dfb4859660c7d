package a0;

import com.dorrato.dgncamera.home.ActionCallback;
import com.dorrato.dgncamera.home.DualCameraController;
import com.dorrato.dgncamera.home.HomeDualModel;

/**
 * The app's camera callback of a dual-camera preview slot (R8 moved it under this package name;
 * kind 2). onDone: the camera is opening; onResult: it failed to open, so capture stops until the
 * shutter asks for a retry; onCancel: the preview is running and the shutter can be enabled.
 */
public final class DualSlotCameraCallback implements ActionCallback {
    public final DualCameraController controller;
    public final HomeDualModel model;
    public final int kind;
    public final boolean flag;

    public DualSlotCameraCallback(DualCameraController controller, HomeDualModel model, int kind, boolean flag) {
        this.controller = controller;
        this.model = model;
        this.kind = kind;
        this.flag = flag;
    }

    @Override
    public void onDone() {
        controller.refreshControls();
    }

    @Override
    public void onResult(String message) {
        model.status = message;
        controller.cancelCapture();
        controller.needsFallbackRetry = true;
        controller.refreshControls();
    }

    @Override
    public void onCancel() {
        controller.refreshControls();
    }
}
