/*
 * Drives a two-camera capture screen. It picks a rear and a front camera id, binds a preview slot
 * to each of two TextureViews, lays them out on a canvas, gates the shutter and asks the dual
 * model to combine the two photos with a watermark. If the device reports a rear and front pair
 * that can be opened together, both slots run at once. Otherwise it shoots step by step, rear
 * first and then front, once the fallback dialog has been accepted. startCapture does nothing
 * until slotsAssigned is true, and scheduleRestart clears that flag. cancelCapture bumps
 * sessionId, which startCapture stamps on the retries it posts.
 */
package com.dorrato.dgncamera.home;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.TextureView;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.dorrato.dgncamera.R;

import java.io.IOException;
import java.util.Set;

public final class DualCameraController {
    public boolean visible;
    public boolean capturing;
    public boolean savingPhoto;
    public boolean needsFallbackRetry;
    public boolean destroyed;
    public boolean slotsAssigned;
    public boolean switchPending;
    /**
     * Incremented by cancelCapture. startCapture reads it before posting a retry, so each retry
     * carries the session it was started in.
     */
    public int sessionId;
    public int layoutCount;
    /**
     * Incremented on each scheduleRestart and passed with sessionId to the posted CameraStartTask.
     */
    public int restartCounter;
    public Dialog fallbackDialog;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Index 0 is the rear slot and index 1 the front slot, the same order as textures and
     * cameraIds.
     */
    public final HomeCameraController[] slots = new HomeCameraController[2];
    public final TextureView[] textures = new TextureView[2];
    /**
     * Filled by detectCameras. If either entry stays null, startCapture sets a fixed status
     * instead of starting.
     */
    public final String[] cameraIds = new String[2];
    /**
     * Text for the fallback dialog. detectCameras replaces it with another fixed text when a
     * camera query throws.
     */
    public String reasonMessage = "\u6b64\u8bbe\u5907\u4e0d\u652f\u6301\u540c\u65f6\u53cc\u6444";
    public final HomeActivity activity;
    public final View rootView;
    public final HomeDualModel dualModel;
    public final HomePhotoModel photoModel;
    public final HomeCameraCallbacks homeState;
    public final View dualRoot;
    public final FrameLayout canvas;
    /**
     * Read from the home_dual preferences. While it is false on a device without a concurrent
     * pair, startCapture shows the fallback dialog instead of starting.
     */
    public boolean fallbackAccepted;
    /**
     * True when the step-by-step flow is on its front-camera shot. It makes slot 1 the active,
     * visible slot.
     */
    public boolean frontFirst;
    public boolean concurrentSupported;

    public DualCameraController(HomeActivity homeActivity, View view, HomeDualModel homeDualModel, HomePhotoModel homePhotoModel, HomeCameraCallbacks homeCameraCallbacks) {
        this.activity = homeActivity;
        this.rootView = view;
        this.dualModel = homeDualModel;
        this.photoModel = homePhotoModel;
        this.homeState = homeCameraCallbacks;
        this.dualRoot = view.findViewById(R.id.home_dual_root);
        this.canvas = (FrameLayout) view.findViewById(R.id.home_dual_canvas);
        this.textures[0] = (TextureView) view.findViewById(R.id.home_dual_rear);
        this.textures[1] = (TextureView) view.findViewById(R.id.home_dual_front);
        this.detectCameras();
        this.fallbackAccepted = homeActivity.getSharedPreferences("home_dual", 0).getBoolean("fallback_accepted", false);
        // Only the rear shot exists yet: continue step by step with the front camera
        this.frontFirst = homeDualModel.photoExists(false) && !homeDualModel.photoExists(true);
        // This runs after detectCameras, so it can force step-by-step mode even when a concurrent
        // pair was found. It also skips the fallback dialog, because the rear shot is already
        // taken.
        if (this.frontFirst) {
            this.concurrentSupported = false;
            this.fallbackAccepted = true;
        }
        for (int i = 0; i < 2; ++i) {
            this.slots[i] = new HomeCameraController(homeActivity, this.textures[i], new a0.DualSlotCameraCallback(this, homeDualModel, 2, false));
        }
        // The first start attempt is posted to the main looper, so it runs after the constructor
        // has finished wiring everything below.
        this.scheduleRestart();
        // layoutPreviews returns early while the canvas is 0 by 0, so the previews can only be
        // sized once the canvas has been laid out.
        this.canvas.addOnLayoutChangeListener(new LayoutChangeListener(this, 1));
        view.findViewById(R.id.home_dual_pip).setOnClickListener(new HomeDualClickListener(this, homeCameraCallbacks, homeDualModel, 0));
        view.findViewById(R.id.home_dual_stack).setOnClickListener(new HomeDualClickListener(this, homeCameraCallbacks, homeDualModel, 1));
        view.findViewById(R.id.home_dual_first).setOnClickListener(new ClickDispatchListener(this, 2));
        homeDualModel.revision.observe(homeActivity, new CollageStateObserver(1, this, homeCameraCallbacks));
    }

    /**
     * Renders the watermark over the canvas and asks the model to combine the photos at the canvas
     * aspect ratio. Math.max(1, ...) keeps an unmeasured canvas from dividing by zero; for
     * example, 1080 by 0 gives a ratio of 1080.0. An IOException or OutOfMemoryError while
     * rendering ends the combine with a fixed message instead of crashing.
     */
    public final void composeWatermark() {
        HomeDualModel homeDualModel = this.dualModel;
        View view = this.canvas;
        try {
            Watermark snapshot = this.homeState.renderWatermark(view);
            homeDualModel.combine((float) Math.max(1, view.getWidth()) / Math.max(1, view.getHeight()), snapshot, new DualResultRunnable(this, 1));
        } catch (IOException | OutOfMemoryError error) {
            homeDualModel.finishCombine("\u6c34\u5370\u5c1a\u672a\u51c6\u5907\u597d\uff0c\u8bf7\u70b9\u51fb\u63d0\u793a\u91cd\u8bd5\u5408\u6210");
        }
    }

    /**
     * Blocks startCapture by clearing slotsAssigned, then posts a start task tagged with the
     * current session and a new counter value.
     */
    public final void scheduleRestart() {
        this.slotsAssigned = false;
        this.restartCounter++;
        this.mainHandler.post(new CameraStartTask(this, this.sessionId, this.restartCounter));
    }

    /**
     * The first pass takes the first back-facing and the first front-facing id in list order. On
     * API 30 and later, the first concurrent combination that holds both facings overrides them
     * and sets concurrentSupported. An exception keeps whatever ids were already found.
     */
    public final void detectCameras() {
        String[] ids = this.cameraIds;
        // Reset first, so a failed or pre-30 detection reports no concurrent support.
        this.concurrentSupported = false;
        CameraManager manager = (CameraManager) this.activity.getSystemService(Context.CAMERA_SERVICE);
        try {
            // LENS_FACING 1 is the back camera (slot 0), 0 the front camera (slot 1)
            for (String id : manager.getCameraIdList()) {
                Integer facing = manager.getCameraCharacteristics(id).get(CameraCharacteristics.LENS_FACING);
                // The null check keeps the first match, so later cameras with the same facing are
                // ignored.
                if (facing != null && facing.intValue() == 1 && ids[0] == null) {
                    ids[0] = id;
                }
                if (facing != null && facing.intValue() == 0 && ids[1] == null) {
                    ids[1] = id;
                }
            }
            if (Build.VERSION.SDK_INT >= 30) {
                // Prefer a pair the device can open at the same time
                for (Set<String> combination : manager.getConcurrentCameraIds()) {
                    String rear = null;
                    String front = null;
                    // Within one combination, the last id of each facing wins.
                    for (String id : combination) {
                        Integer facing = manager.getCameraCharacteristics(id).get(CameraCharacteristics.LENS_FACING);
                        if (facing != null && facing.intValue() == 1) {
                            rear = id;
                        }
                        if (facing != null && facing.intValue() == 0) {
                            front = id;
                        }
                    }
                    if (rear != null && front != null) {
                        ids[0] = rear;
                        ids[1] = front;
                        this.concurrentSupported = true;
                        break;
                    }
                }
            }
        } catch (CameraAccessException | RuntimeException exception) {
            this.reasonMessage = "\u6682\u65f6\u65e0\u6cd5\u542f\u52a8\u540c\u65f6\u53cc\u6444\uff0c\u53ef\u4f7f\u7528\u5206\u6b65\u62cd\u6444";
        }
        Log.i("HomeDual", "concurrent=" + this.concurrentSupported + ", rear=" + ids[0] + ", front=" + ids[1]);
    }

    public final void showFallbackDialog() {
        // Only one dialog at a time: the field is set before show, so any further call returns
        // here while it is non-null.
        if (this.visible && !this.destroyed && !this.fallbackAccepted && this.fallbackDialog == null) {
            Activity host = this.activity;
            if (!host.isFinishing()) {
                View view = host.getLayoutInflater().inflate(R.layout.home_dual_fallback, null);
                ((TextView) view.findViewById(R.id.home_dual_reason)).setText(this.reasonMessage);
                Dialog dialog = new Dialog(host);
                this.fallbackDialog = dialog;
                dialog.setContentView(view);
                view.findViewById(R.id.home_dual_accept).setOnClickListener(new DialogActionListener(this, dialog, 2));
                view.findViewById(R.id.home_dual_return).setOnClickListener(new DialogActionListener(this, dialog, 3));
                dialog.setOnCancelListener(new DualCancelListener(this));
                dialog.setOnDismissListener(new DialogDismissListener(1, this, dialog));
                dialog.show();
                Window window = dialog.getWindow();
                if (window != null) {
                    window.setBackgroundDrawableResource(android.R.color.transparent);
                    // -1 is MATCH_PARENT width and -2 is WRAP_CONTENT height; gravity 80 is
                    // Gravity.BOTTOM. Together they make a full-width sheet docked at the bottom.
                    window.setLayout(-1, -2);
                    window.setGravity(80);
                    window.setDimAmount(0.45f);
                }
            }
        }
    }

    /**
     * startCapture combines this with the main preview's isIdle before it activates any slot.
     */
    public final boolean bothSlotsReady() {
        HomeCameraController[] cameraPreviewArray = this.slots;
        return cameraPreviewArray[0].isIdle() && cameraPreviewArray[1].isIdle();
    }

    public final void layoutPreviews() {
        View view = this.canvas;
        int width = view.getWidth();
        int height = view.getHeight();
        if (width != 0 && height != 0) {
            HomeDualModel homeDualModel = this.dualModel;
            TextureView[] textureViews = this.textures;
            for (int i = 0; i < 2; i++) {
                // Bounds as fractions of the canvas: left, top, right, bottom
                float[] bounds;
                if (this.concurrentSupported) {
                    // The swapped flag decides which slot takes the primary bounds: rear (0) when
                    // unswapped, front (1) when swapped.
                    int primary = homeDualModel.swapped ? 1 : 0;
                    boolean stacked = homeDualModel.stacked;
                    if (i == primary) {
                        bounds = DraftFiles.primaryBounds(stacked);
                    } else {
                        bounds = DraftFiles.secondaryBounds(stacked);
                    }
                } else {
                    bounds = new float[]{0.0f, 0.0f, 1.0f, 1.0f};
                }
                // Sizes are fractions of the canvas with a 1-pixel floor. For example, {0.5, 0.0,
                // 1.0, 0.5} on a 1000 by 2000 canvas gives a 500 by 1000 view at left 500, top 0.
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(Math.max(1,
                        Math.round((bounds[2] - bounds[0]) * width)), Math.max(1, Math.round((bounds[3] - bounds[1]) * height)));
                params.leftMargin = Math.round(width * bounds[0]);
                params.topMargin = Math.round(height * bounds[1]);
                textureViews[i].setLayoutParams(params);
                // 0 is VISIBLE and 4 is INVISIBLE. In step-by-step mode only the active slot's
                // texture shows: slot 1 when frontFirst is true, otherwise slot 0.
                textureViews[i].setVisibility(this.concurrentSupported || i == (this.frontFirst ? 1 : 0) ? 0 : 4);
            }
            if (this.concurrentSupported) {
                // The non-primary texture is raised so the secondary preview draws above the
                // primary one.
                textureViews[!homeDualModel.swapped ? 1 : 0].bringToFront();
            }
            View root = this.rootView;
            // The thumbnail and the lens label are raised after the textures, so the previews
            // don't cover them.
            root.findViewById(R.id.home_dual_first).bringToFront();
            root.findViewById(R.id.home_dual_lens).bringToFront();
            this.refreshControls();
        }
    }

    /**
     * Checks one case per tap, in order. Nothing happens while the activity is capture-busy. A
     * pending photo is saved again if the album is writable. A pending fallback retry restarts
     * capture. With both photos present, they are combined. With only the rear photo, capture
     * switches to the front camera. With no photos yet, nothing further happens here.
     */
    public final void handleShutterTap() {
        HomeCameraCallbacks homeCameraCallbacks = this.homeState;
        if (homeCameraCallbacks.activity.captureBusy()) {
            return;
        }
        HomePhotoModel homePhotoModel = this.photoModel;
        if (homePhotoModel.hasPending()) {
            HomeActivity homeActivity = homeCameraCallbacks.activity;
            homeActivity.collageExportPermission = false;
            if (homeActivity.canWriteAlbum()) {
                homePhotoModel.retrySave();
            }
            return;
        }
        if (this.needsFallbackRetry) {
            this.needsFallbackRetry = false;
            this.cancelCapture();
            this.startCapture();
            return;
        }
        HomeDualModel homeDualModel = this.dualModel;
        if (homeDualModel.bothPhotosExist()) {
            this.composeWatermark();
            return;
        }
        if (homeDualModel.photoExists(false)) {
            // frontFirst is set before the restart; startCapture recomputes it from
            // photoExists(false), which gives true here as well.
            this.frontFirst = true;
            this.cancelCapture();
            this.startCapture();
            this.layoutPreviews();
        }
    }

    /**
     * Rebuilds the badge, lens label, layout buttons, status text, thumbnail and shutter state
     * from this controller and both models. It returns early while hidden.
     */
    public final void refreshControls() {
        if (!this.visible) {
            return;
        }
        View root = this.rootView;
        ((TextView) root.findViewById(R.id.home_dual_badge))
                .setText(this.concurrentSupported ? "\u672c\u8bbe\u5907\u652f\u6301\u524d\u540e\u540c\u65f6\u62cd\u6444"
                : this.frontFirst ? "\u2460 \u540e\u7f6e\u5df2\u62cd    \u2500\u2500\u2500    \u2461 \u524d\u7f6e\u62cd\u6444"
                : "\u2460 \u540e\u7f6e\u62cd\u6444    \u2500\u2500\u2500    \u2461 \u524d\u7f6e\u5f85\u62cd");
        TextView lensView = (TextView) root.findViewById(R.id.home_dual_lens);
        HomeDualModel homeDualModel = this.dualModel;
        lensView.setText(this.concurrentSupported ? homeDualModel.swapped ? "\u524d\u7f6e" : "\u540e\u7f6e"
                : this.frontFirst ? "\u524d\u7f6e \u00b7 \u5bf9\u51c6\u753b\u9762\u62cd\u6444"
                : "\u540e\u7f6e \u00b7 \u5bf9\u51c6\u753b\u9762\u62cd\u6444");
        View lens = root.findViewById(R.id.home_dual_lens);
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) lens.getLayoutParams();
        // Top-right while the front camera is shot alone, top-left otherwise
        int gravity = (!this.concurrentSupported && this.frontFirst ? 5 : 3) | 0x30;
        // The params are reassigned only when the gravity differs, so refreshes that change
        // nothing don't relayout the label.
        if (layoutParams.gravity != gravity) {
            layoutParams.gravity = gravity;
            lens.setLayoutParams(layoutParams);
        }
        ((TextView) root.findViewById(R.id.home_dual_pip)).setTextColor(homeDualModel.stacked ? -1 : -15039);
        ((TextView) root.findViewById(R.id.home_dual_stack)).setTextColor(!homeDualModel.stacked ? -1 : -15039);
        TextView statusView = (TextView) root.findViewById(R.id.home_photo_status);
        String status;
        // A busy model or a photo being saved shows the model's status. Otherwise, both photos
        // present shows a fixed text, a pending fallback retry shows the model's status, and
        // anything else shows a prompt for the current mode.
        if (!homeDualModel.busy && !this.savingPhoto) {
            if (homeDualModel.bothPhotosExist()) {
                status = "\u4e24\u5f20\u539f\u56fe\u5df2\u4fdd\u7559 \u00b7 \u70b9\u51fb\u9884\u89c8 / \u91cd\u65b0\u5408\u6210";
            } else if (!this.needsFallbackRetry) {
                status = this.concurrentSupported ? "\u70b9\u51fb\u5feb\u95e8\uff0c\u8bb0\u5f55\u524d\u540e\u753b\u9762"
                        : this.frontFirst
                        ? "\u70b9\u51fb\u5feb\u95e8\u62cd\u524d\u7f6e\u5e76\u5408\u6210 \u00b7 \u70b9\u51fb\u540e\u7f6e\u7f29\u7565\u56fe\u91cd\u62cd"
                        : "\u70b9\u51fb\u5feb\u95e8\u5148\u62cd\u540e\u7f6e\u753b\u9762";
            } else {
                status = homeDualModel.status;
            }
        } else {
            status = homeDualModel.status;
        }
        statusView.setText(status);
        HomePhotoModel homePhotoModel = this.photoModel;
        PhotoResult value = homePhotoModel.state.getValue();
        if (value != null) {
            int kind = value.kind;
            // The photo result's name overrides the status while a save is pending or busy, or
            // when a kind 5 result is shown and the dual model reports saved. Kind 5 also appends
            // a fixed suffix.
            if (homePhotoModel.hasPending() || homePhotoModel.isBusy() || kind == 5 && homeDualModel.isSaved()) {
                statusView.setText(new StringBuilder().append(value.name)
                        .append(kind == 5 ? " \u00b7 \u70b9\u51fb\u67e5\u770b\u5408\u6210" : "").toString());
            }
        }
        ImageView firstView = (ImageView) root.findViewById(R.id.home_dual_first);
        boolean enabled = false;
        firstView.setVisibility(!this.concurrentSupported && homeDualModel.photoExists(false) ? 0 : 8);
        if (firstView.getVisibility() == 0) {
            // The rearTime signature makes Glide reload the thumbnail when that value changes,
            // instead of reusing its cache for the same file.
            com.bumptech.glide.Glide.with(this.activity).load(homeDualModel.photoFile(false))
                    .signature(new com.bumptech.glide.signature.ObjectKey("" + homeDualModel.rearTime)).centerCrop().into(firstView);
        }
        View shutter = root.findViewById(R.id.home_shutter);
        // The shutter is enabled only while capturing, with no retry pending and the activity not
        // busy. The active slot must be ready, and in concurrent mode slot 1 must be ready too.
        if (!this.homeState.activity.captureBusy() && this.capturing && !this.needsFallbackRetry) {
            int index = this.frontFirst ? 1 : 0;
            HomeCameraController[] cameraPreviewArray = this.slots;
            if (cameraPreviewArray[index].isReadyForCapture() && (!this.concurrentSupported || cameraPreviewArray[1].isReadyForCapture())) {
                enabled = true;
            }
        }
        shutter.setEnabled(enabled);
    }

    /**
     * Asks for confirmation before retaking. The positive button hands the choice to
     * DialogChoiceListener kind 0, and the negative button's null listener just closes the dialog.
     */
    public final void confirmRetake() {
        if (this.homeState.activity.captureBusy()) {
            return;
        }
        new AlertDialog.Builder(this.activity, R.style.HomeDualDialogTheme)
                .setTitle("\u91cd\u65b0\u62cd\u6444\u540e\u7f6e\u548c\u524d\u7f6e\u753b\u9762\uff1f")
                .setMessage("\u5df2\u4fdd\u5b58\u5230\u76f8\u518c\u7684\u7167\u7247\u4f1a\u4fdd\u7559\u3002")
                .setPositiveButton("\u91cd\u65b0\u62cd\u6444", new DialogChoiceListener(this, 0))
                .setNegativeButton("\u53d6\u6d88", null).show();
    }

    /**
     * Bumps sessionId, so retries already posted by startCapture carry an older session, and
     * deactivates both slots. If a photo was being saved, it ends the combine with a fixed
     * message.
     */
    public final void cancelCapture() {
        this.sessionId += 1;
        this.capturing = false;
        HomeCameraController[] cameraPreviewArray = this.slots;
        cameraPreviewArray[0].setActive(false);
        cameraPreviewArray[1].setActive(false);
        if (this.savingPhoto) {
            this.savingPhoto = false;
            this.dualModel.finishCombine("\u62cd\u6444\u5df2\u4e2d\u65ad\uff0c\u5df2\u62cd\u539f\u56fe\u4ecd\u4fdd\u7559\uff0c\u53ef\u7ee7\u7eed\u62cd\u6444");
        }
    }

    public final void startCapture() {
        // Starts only while visible, not destroyed, with no retry pending and both slots assigned.
        if (!this.visible || this.destroyed || this.needsFallbackRetry || !this.slotsAssigned) {
            return;
        }
        String[] ids = this.cameraIds;
        HomeDualModel homeDualModel = this.dualModel;
        // Both a rear and a front id are required. Without either one, a fixed status is set and
        // the controls are refreshed.
        if (ids[0] != null && ids[1] != null) {
            boolean concurrent = this.concurrentSupported;
            if (!concurrent && !this.fallbackAccepted) {
                this.showFallbackDialog();
                return;
            }
            // A repeated call while already capturing does nothing.
            if (this.capturing) {
                return;
            }
            // In step-by-step mode the active camera follows what is saved: front once the rear
            // photo exists, rear otherwise. With both saved, the current choice is kept.
            if (!concurrent && !homeDualModel.bothPhotosExist()) {
                this.frontFirst = homeDualModel.photoExists(false);
            }
            int session = this.sessionId;
            // layoutPreviews runs before activation, so the visible texture already matches the
            // slot being activated.
            if (this.homeState.activity.cameraPreview.isIdle() && this.bothSlotsReady()) {
                this.capturing = true;
                this.layoutPreviews();
                HomeCameraController[] cameraPreviewArray = this.slots;
                if (this.concurrentSupported) {
                    cameraPreviewArray[0].setActive(true);
                    cameraPreviewArray[1].setActive(true);
                    return;
                }
                cameraPreviewArray[this.frontFirst ? 1 : 0].setActive(true);
                return;
            }
            // Cameras are still busy: retry shortly
            // Retries every 60 ms with the session id read before the check.
            this.mainHandler.postDelayed(new androidx.core.content.res.SessionStep(session, 3, this), 60L);
            return;
        }
        homeDualModel.status = "\u6b64\u8bbe\u5907\u7f3a\u5c11\u524d\u7f6e\u6216\u540e\u7f6e\u6444\u50cf\u5934";
        this.refreshControls();
    }
}
