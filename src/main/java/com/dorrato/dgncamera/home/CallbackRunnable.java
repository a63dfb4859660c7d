/*
 * Runs a deferred callback chosen by kind: kind 0 is a capture-timeout check on a
 * HomeCameraController, while other kinds cast target to a sigmob mraid2 class and pass it, with
 * first and second, to that class's static method a.
 */
package com.dorrato.dgncamera.home;

public final class CallbackRunnable implements Runnable {
    public final int kind;
    public final Object target;
    public final int first;
    public final int second;

    /**
     * Arguments arrive as first, second, kind, target, an order that differs from the field order,
     * so callers must match it.
     */
    public CallbackRunnable(int first, int second, int kind, Object target) {
        this.kind = kind;
        this.target = target;
        this.first = first;
        this.second = second;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                HomeCameraController controller = (HomeCameraController) this.target;
                // 会话与拍摄序号仍一致且回调迟迟未到：按失败兜底清理，并重新打开相机。
                if (this.first == controller.sessionId
                        && this.second == controller.captureCount
                        && controller.pendingCallback != null) {
                    controller.failCapture("拍摄超时，请重试");
                    // Camera recovery runs only while the controller is still active, and errored
                    // is cleared before the close-then-open cycle.
                    if (controller.active) {
                        controller.errored = false;
                        controller.closeCamera();
                        controller.openCamera();
                    }
                }
                break;
            }
            case 1: {
                com.sigmob.sdk.mraid2.l_2.a((com.sigmob.sdk.mraid2.l_2) this.target, first, second);
                break;
            }
            default: {
                com.sigmob.sdk.mraid2.r_2.a((com.sigmob.sdk.mraid2.r_2) this.target, first, second);
                break;
            }
        }
    }
}
