/*
 * Runs the app's main screen: four bottom tabs (capture, image tools, works, my page) and, on the
 * capture tab, three shooting modes: single photo (0), collage (1) and dual camera (2). onCreate
 * builds the page, loads the persisted camera settings, gets the photo, collage, dual and
 * watermark-image ViewModels and connects their LiveData to UI callbacks. It then calls showTab
 * and selectMode, which both end in updateCamera; updateCamera uses cameraResumed, selectedTab,
 * selectedMode and the permissions to decide whether the single preview or the dual controller
 * runs. A shutter press goes through shootPhoto and performShot into
 * HomeCameraController.takePicture, and captureBusy blocks most user actions while any capture or
 * save is running. Watermark edits are made on drafts in bottom-sheet dialogs that share
 * settingsDialog, and one AdDispatcher per tab receives page-enter, return and touch events.
 */
package com.dorrato.dgncamera.home;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.hardware.camera2.CameraAccessException;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.ViewModelProvider;

import com.dorrato.dgncamera.R;
import com.dorrato.dgncamera.activity.AdNavigationActivity;
import com.dorrato.dgncamera.activity.WelcomeActivity;

import app.util.AdUtil;
import welvevan.AdDispatcher;
import welvevan.AdStrategyParser;
import welvevan.FeedAdController;
import welvevan.FeedAdTask;
import welvevan.SlotState;
import welvevan.ValueSlots;
import app.ads.AdSdkHolder;
import app.editor.draft.DraftStore;
import common.CommonUtils;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import ad.task.PlaybackRunnable;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

import org.json.JSONObject;

public final class HomeActivity extends AdNavigationActivity {
    /**
     * Bundle key for the selected tab; onCreate reads it back and clamps it to 0..3 before calling
     * showTab.
     */
    private static final String STATE_TAB = "selected_tab";
    private static final int TAB_HOME = 0;
    /**
     * ARGB colour used for the selected nav label and the selected mode label; unselected labels
     * use white or a grey.
     */
    private static final int AMBER = 0xFFFFC541;
    /**
     * Root of the inflated activity_home layout inside pages; nearly every view lookup in this
     * class goes through it, so it must be set before any UI method runs.
     */
    View homePage;
    /**
     * Content root of the activity; it receives the system-bar padding from applyWindowInsets, and
     * its width and height size every bottom-sheet dialog.
     */
    private FrameLayout pages;
    private ImageToolsPage imageTools;
    WorksPanel workLibrary;
    /**
     * Draft folder name taken from the "restore_collage" intent extra; restoreRequestedCollage
     * clears it before acting, so each request is attempted once.
     */
    private String pendingCollageRestore;
    /**
     * The exit dialog currently open, or null; its show and dismiss listeners compare against this
     * field so that a replaced dialog does not touch the ad.
     */
    public Dialog exitDialog;
    /**
     * Feed ad made by prepareExitAd for the next exit dialog; it is attached when that dialog
     * shows and destroyed when the dialog closes.
     */
    private FeedAdController exitFeedAd;
    /**
     * Feed ad for the tools tab, created the first time that tab is active while resumed and after
     * that only enabled or disabled.
     */
    private FeedAdController toolsFeedAd;
    /**
     * Index 0..3 used with the nav buttons, the tab titles, adEngines, AdStrategyParser.PAGE_KEYS
     * and adEvents.flags, so it must stay inside that range.
     */
    int selectedTab = TAB_HOME;
    HomeCameraController cameraPreview;
    /**
     * True only between onResume and onPause; it gates the single preview, the shutter and switch
     * buttons, the tab feed ads and the replay of a storage grant.
     */
    private boolean cameraResumed;
    HomePhotoModel photoModel;
    HomeCollageModel collageModel;
    private HomeCollageDialogs collageUi;
    HomeDualModel dualModel;
    DualCameraController dualUi;
    /**
     * Shooting mode: 0 single photo, 1 collage, 2 dual camera; onCreate restores it clamped to
     * 0..2.
     */
    private int selectedMode = 0;
    /**
     * Non-null only while the self-timer runs; a second shutter press while it is set cancels the
     * countdown instead of shooting.
     */
    CountDownTimer countdown;
    /**
     * Last photo picked from the album, written to the saved state so a recreated activity keeps
     * it.
     */
    private Uri selectedPhoto;

    /**
     * Flash index 0..2 (off, auto, on) into the flash radio buttons and labels; clamped when
     * loaded in onCreate.
     */
    private int flashSetting;
    /**
     * Self-timer length in seconds; after onCreate it is always 0, 3, 5 or 10, which the settings
     * sheet maps back to its four radio buttons.
     */
    private int timerSeconds;
    /**
     * Preview ratio index: 0 is 4:3, 1 is 1:1, 2 is 16:9 and 3 fills the preview frame, as chosen
     * in fitPreview.
     */
    private int ratioSetting;
    private boolean gridSetting;
    /**
     * One slot shared by the camera settings, zoom, watermark editor, style and image dialogs; the
     * close handlers dismiss whichever dialog was stored last.
     */
    private Dialog settingsDialog;
    /**
     * Non-null only while the watermark image panel is open; onWatermarkImagesDismissed clears it
     * together with watermarkImageDraft.
     */
    private View watermarkImagePanel;
    /**
     * Draft that the open image panel edits; while it is set, finished imports and asset picks go
     * into it rather than into the saved watermark.
     */
    private WatermarkSettings watermarkImageDraft;
    /**
     * Set while updateWatermarkImagesPanel changes switch states in code, so that
     * onWatermarkImageVisibleChanged ignores those changes.
     */
    private boolean bindingWatermarkImages;
    private HomeWatermarkImages watermarkImages;

    /**
     * Stops handleCameraAccess from launching a second camera permission request before the first
     * result arrives; the result callback clears it.
     */
    private boolean permissionRequestPending;
    /**
     * Holds a storage grant that arrived while paused, so onResume can finish the interrupted save
     * once the page is visible.
     */
    private boolean savePermissionResumePending;
    File lastCollageFolder;
    /**
     * Checked by handleCameraAccess, which clears it and reopens an active camera; a lens switch
     * also clears it.
     */
    boolean cameraFailed;
    /**
     * Marks a collage export waiting for storage permission; onSavePermissionResult runs the
     * export when the grant comes and collage mode is still selected.
     */
    boolean collageExportPermission;
    WatermarkSettings watermark;
    /**
     * Collage photo index the next shot replaces, or -1 to add a new photo; a mode change resets
     * it and it is kept in the saved state.
     */
    int collageReplace = -1;
    /**
     * All result launchers are registered as field initializers so they exist before the activity
     * starts, which the Activity Result API requires.
     */
    private final ActivityResultLauncher<String[]> dualPicker =
            registerForActivityResult(new ActivityResultContracts.OpenDocument(), this::onDualPicked);
    final ActivityResultLauncher<String[]> collagePicker =
            registerForActivityResult(new ActivityResultContracts.OpenDocument(), this::onCollageImported);
    private final ActivityResultLauncher<Intent> watermarkFavorites =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), this::onWatermarkTemplateResult);
    private final ActivityResultLauncher<String[]> watermarkImagePicker =
            registerForActivityResult(new ActivityResultContracts.OpenDocument(), this::onWatermarkImageImported);
    private final ActivityResultLauncher<Intent> watermarkAssetPicker =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), this::onWatermarkAssetPicked);
    /**
     * Main-thread handler for watermarkTick; onPause removes the tick and onResume removes and
     * runs it again, so it only runs while resumed.
     */
    public final Handler watermarkClock = new Handler(Looper.getMainLooper());
    private final Runnable watermarkTick = new PlaybackRunnable(this, 1);
    private final ActivityResultLauncher<String[]> albumPicker =
            registerForActivityResult(new ActivityResultContracts.OpenDocument(), this::onPhotoPicked);
    private final ActivityResultLauncher<String> storagePermission =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(), this::onSavePermissionResult);
    private final ActivityResultLauncher<String> cameraPermission =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(), this::onCameraPermissionResult);
    /**
     * Shared event state: loaded is true only while resumed, flags records which tabs already
     * reported a page enter, values holds a pending return event.
     */
    private final SlotState adEvents = new SlotState();
    /**
     * One dispatcher per tab, indexed like selectedTab and built in onCreate from
     * AdStrategyParser.PAGE_KEYS.
     */
    private final AdDispatcher[] adEngines = new AdDispatcher[4];

    /**
     * Connects the four nav buttons to showTab and the three mode labels to selectMode; each loop
     * copies i into its own local so each lambda keeps its own index.
     */
    private void bindHomeUi() {
        int[] nav = {R.id.home_nav_0, R.id.home_nav_1, R.id.home_nav_2, R.id.home_nav_3};
        for (int i = 0; i < nav.length; i++) {
            int tab = i;
            homePage.findViewById(nav[i]).setOnClickListener(v -> showTab(tab));
        }
        int[] mode = {R.id.home_mode_0, R.id.home_mode_1, R.id.home_mode_2};
        for (int i = 0; i < mode.length; i++) {
            int shootMode = i;
            homePage.findViewById(mode[i]).setOnClickListener(v -> selectMode(shootMode));
        }
        homePage.findViewById(R.id.home_edit).setOnClickListener(v -> showWatermarkEditor());
        homePage.findViewById(R.id.home_template).setOnClickListener(v -> showWatermarkTemplates());
    }

    /**
     * Below API 29 a save to the shared album needs WRITE_EXTERNAL_STORAGE; without it this shows
     * an explanation whose continue button calls requestStoragePermission and returns false so the
     * caller stops. From API 29 on it always returns true.
     */
    boolean canWriteAlbum() {
        if (Build.VERSION.SDK_INT < 29
                && ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {
            new AlertDialog.Builder(this)
                    .setMessage("保存照片到系统相册需要存储权限。")
                    .setPositiveButton("继续", this::requestStoragePermission)
                    .setNegativeButton("取消", null)
                    .show();
            return false;
        }
        return true;
    }

    /** Asks again, or opens the app's system settings once the request can no longer be shown. */
    void requestStoragePermission(DialogInterface dialog, int which) {
        // No rationale together with an earlier recorded request means the system will no longer
        // show its dialog, so the user is sent to the app's settings page. On a first request the
        // rationale is also false, and only the stored flag tells the two cases apart.
        if (!shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                && getSharedPreferences("home_photo", MODE_PRIVATE).getBoolean("storage_requested", false)) {
            startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:" + getPackageName())));
            return;
        }
        // The flag is written before launching, so the next call can tell that a request was
        // already made.
        getSharedPreferences("home_photo", MODE_PRIVATE).edit().putBoolean("storage_requested", true).apply();
        storagePermission.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * Can be called at any time: it stops and drops the timer if one runs and hides the countdown
     * label once the page exists.
     */
    void cancelCountdown() {
        if (countdown != null) {
            countdown.cancel();
            countdown = null;
        }
        if (homePage != null) {
            homePage.findViewById(R.id.home_camera_countdown).setVisibility(View.GONE);
        }
    }

    /**
     * collageModel.busy is set true by performShot while a collage shot runs and cleared by
     * captureError. It counts here together with a single photo being saved and any dual capture
     * work.
     */
    boolean captureBusy() {
        // && binds tighter than ||, so each null check only guards its own busy flag.
        return photoModel != null && photoModel.isBusy()
                || collageModel != null && collageModel.busy
                || dualUi != null && (dualUi.savingPhoto
                        || dualUi.dualModel.busy);
    }

    /**
     * Sends at most one "return_from_page" report: nothing is sent while paused, and the pending
     * event is taken and cleared first so it can't be reported twice. event.flags selects the
     * tab's dispatcher and event.values is the page key stored by onAdPageReturned.
     */
    private void consumeReturn() {
        if (!adEvents.loaded) return;
        ValueSlots event = adEvents.values;
        adEvents.values = null;
        if (event != null) {
            AdDispatcher engine = adEngines[event.flags];
            String page = (String) event.values;
            if (page != null && !page.isEmpty()) engine.reportPlanTrigger("return_from_page", "", page);
        }
    }

    /**
     * Converts dp to pixels with rounding; at density 2.75, 40 dp becomes 110 px.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * Fits the camera texture, grid and collage alignment views to the largest crop of the chosen
     * ratio inside the preview frame, centred, then places the grid lines and the watermark.
     */
    private void fitPreview() {
        FrameLayout preview = homePage.findViewById(R.id.home_preview);
        int width = preview.getWidth(), height = preview.getHeight();
        // Before the first layout the frame measures 0; onPreviewLayoutChanged calls this again
        // once it has a size.
        if (width == 0 || height == 0) return;
        // Ratios are width over height for landscape; when the frame is portrait they are
        // inverted, so 4:3 in a 1080×1920 frame becomes 0.75. Ratio 3 takes the frame's own ratio,
        // which fills the frame.
        float ratio = ratioSetting == 0 ? 4f / 3f
                : ratioSetting == 1 ? 1f : 16f / 9f;
        if (ratioSetting == 3) ratio = (float) width / height;
        else if (width <= height) ratio = 1f / ratio;
        int[] size = WatermarkImageUtils.computeCropSize(width, height, ratio);
        int[] previews = {R.id.home_camera_texture, R.id.home_camera_grid, R.id.home_collage_alignment};
        for (int id : previews) {
            View view = homePage.findViewById(id);
            FrameLayout.LayoutParams layout = (FrameLayout.LayoutParams) view.getLayoutParams();
            // Layout params are only replaced when the size changed, which avoids a needless
            // relayout on each call.
            if (layout.width != size[0] || layout.height != size[1]) {
                layout.width = size[0];
                layout.height = size[1];
                layout.gravity = Gravity.CENTER;
                view.setLayoutParams(layout);
            }
        }
        // Posted so the watermark is placed after the new sizes have been laid out.
        homePage.post(this::refreshWatermark);
        FrameLayout grid = homePage.findViewById(R.id.home_camera_grid);
        // The grid is hidden in dual mode and without camera permission, whatever the grid setting
        // is.
        grid.setVisibility(gridSetting && hasCameraPermission()
                && selectedMode != 2 ? View.VISIBLE : View.GONE);
        // Children 0 and 1 are vertical lines at 1/3 and 2/3 of the width, children 2 and 3
        // horizontal lines at 1/3 and 2/3 of the height; for a 900 px wide crop the vertical lines
        // sit at 300 and 600 px.
        for (int i = 0; i < 4; i++) {
            View line = grid.getChildAt(i);
            if (i < 2) line.setTranslationX(size[0] * (i + 1) / 3f);
            else line.setTranslationY(size[1] * (i - 1) / 3f);
        }
    }

    /**
     * Handles the camera access button in order: privacy not accepted opens the welcome screen and
     * finishes; no permission either opens settings or makes one request; a failed camera is
     * reopened.
     */
    private void handleCameraAccess() {
        if (!privacyAccepted()) {
            startActivity(new Intent(this, WelcomeActivity.class));
            finish();
        } else if (!hasCameraPermission()) {
            if (needsCameraSettings()) {
                startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.parse("package:" + getPackageName())));
            } else if (!permissionRequestPending) {
                permissionRequestPending = true;
                // The request is recorded before launching, so needsCameraSettings can later tell
                // a blocked permission from a first request.
                getSharedPreferences("app_prefs", MODE_PRIVATE).edit()
                        .putBoolean("home_camera_requested", true).apply();
                cameraPermission.launch(Manifest.permission.CAMERA);
            }
        } else if (cameraFailed) {
            cameraFailed = false;
            HomeCameraController camera = cameraPreview;
            // Only an active camera is reopened; an inactive one stays closed.
            if (camera.active) {
                camera.errored = false;
                camera.closeCamera();
                camera.openCamera();
            }
        }
    }

    private boolean hasCameraPermission() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED;
    }

    private boolean privacyAccepted() {
        return getSharedPreferences("app_prefs", MODE_PRIVATE).getBoolean("privacy_accepted", false);
    }

    /**
     * The granted value isn't read here; updateCamera checks the permission again itself.
     */
    void onCameraPermissionResult(boolean granted) {
        permissionRequestPending = false;
        updateCamera();
    }

    /**
     * The replacement index comes from preferences, where onAlbumClicked sets -1 before the picker
     * opens; a null uri means the picker was cancelled.
     */
    void onCollageImported(Uri uri) {
        int replace = cameraSettings().getInt("collage_import_replace", -1);
        if (uri != null) {
            HomeCollageModel model = collageModel;
            model.failOperation(new ImportTask(model, uri, replace, 2), "相册照片已加入拼图");
        }
    }

    /**
     * Ignores a cancelled pick and any pick while a capture runs; hasRear tells the background
     * task whether a rear photo already exists.
     */
    void onDualPicked(Uri uri) {
        if (uri == null || dualUi == null) return;
        DualCameraController controller = dualUi;
        HomeDualModel model = controller.dualModel;
        if (controller.homeState.activity.captureBusy()) return;
        boolean hasRear = model.photoExists(false);
        DualResultRunnable callback = new DualResultRunnable(controller, 0);
        // busy is set before the task is queued, so a second pick that arrives meanwhile is
        // dropped.
        if (!model.busy) {
            model.busy = true;
            model.status = "正在读取相册照片…";
            model.notifyChanged();
            model.executor.execute(new BackgroundTask(model, uri, hasRear, callback, 0));
        }
    }

    /**
     * Observer for watermark image messages. A non-empty importedId marks a finished import, which
     * is written into slot importKind of the open draft or, with no draft, the saved watermark,
     * then cleared so a later message doesn't apply it again.
     */
    private void onWatermarkImagesChanged(String message) {
        if (!watermarkImages.importedId.isEmpty()) {
            WatermarkSettings target = watermarkImageDraft;
            if (target == null) target = watermark;
            target.assetPaths[watermarkImages.importKind] = watermarkImages.importedId;
            target.logoSignatureVisible[watermarkImages.importKind] = true;
            watermarkImages.importedId = "";
            // Without an open image panel the import goes straight into the saved watermark.
            if (watermarkImageDraft == null) target.save(watermarkPrefs());
        }
        refreshWatermark();
        if (watermarkImagePanel != null && watermarkImageDraft != null) updateWatermarkImagesPanel();
        if (message != null && !message.isEmpty()) {
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Observer for the single-photo state. The status text is only changed in single and dual
     * mode, so a collage status stays visible; the shutter and switch are enabled again once
     * nothing is busy.
     */
    private void onPhotoStatusChanged(PhotoResult entry) {
        TextView status = homePage.findViewById(R.id.home_photo_status);
        if (selectedMode == 0 || selectedMode == 2) status.setText(entry.name);
        homePage.findViewById(R.id.home_shutter).setEnabled(
                !captureBusy() && selectedMode != 2
                        && cameraResumed && hasCameraPermission());
        homePage.findViewById(R.id.home_switch).setEnabled(
                !captureBusy() && cameraResumed && hasCameraPermission()
                        && selectedMode != 2);
        // A state of kind 5 that carries a uri loads that uri, centre-cropped, into the first
        // child of the album button.
        if (entry.kind == 5 && entry.uri != null) {
            ImageView album = (ImageView) ((LinearLayout) homePage.findViewById(R.id.home_album))
                    .getChildAt(0);
            RequestBuilder<Drawable> request = Glide.with(this).load(entry.uri);
            request.centerCrop();
            request.into(album);
        }
        // In dual mode, a composite state of kind 5 stores the rear and front times in the
        // "home_dual" preferences before the dual controls refresh.
        if (dualUi != null && selectedMode == 2) {
            PhotoResult state = dualUi.photoModel.state.getValue();
            if (state != null && state.kind == 5 && dualUi.photoModel.composite) {
                HomeDualModel model = dualUi.dualModel;
                model.getApplication().getSharedPreferences("home_dual", MODE_PRIVATE).edit()
                        .putLong("saved_rear", model.rearTime)
                        .putLong("saved_front", model.frontTime).apply();
            }
            dualUi.refreshControls();
        }
    }

    /**
     * A cancelled pick returns null and does nothing.
     */
    void onPhotoPicked(Uri uri) {
        if (uri == null) return;
        try {
            // The uri is kept in the saved state, so a lasting read grant is asked for; providers
            // that don't offer one throw SecurityException, which is ignored, and the preview
            // still opens with the current grant.
            getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } catch (SecurityException ignored) {
        }
        selectedPhoto = uri;
        showSelectedPhoto(uri);
    }

    /**
     * This resumes whatever asked for the permission, in a fixed order: a pending collage export
     * first, then a single photo whose save is still pending, otherwise a new shot. A grant that
     * arrives while paused is kept and handled from onResume. Nothing resumes once the user has
     * left the capture page.
     */
    void onSavePermissionResult(boolean granted) {
        if (granted && !cameraResumed) {
            savePermissionResumePending = true;
            return;
        }
        if (!granted || selectedTab != TAB_HOME) {
            if (!granted) Toast.makeText(this, "保存到相册需要存储权限", Toast.LENGTH_SHORT).show();
            return;
        }
        if (collageExportPermission && selectedMode == 1) {
            collageExportPermission = false;
            HomeCollageModel model = collageModel;
            // Export options are rebuilt at grant time from the draft-file settings and the
            // model's current export size.
            ExportSettings options = new ExportSettings(
                    DraftFiles.readOutputPng(model.getApplication()), model.exportSettings.size,
                    DraftFiles.collageQuality(model.getApplication()));
            model.runTask(new BackgroundTaskRunner(model, options, 6),
                    "拼图已保存到系统相册", "导出失败，草稿仍保留，可重试");
        } else if (photoModel.hasPending()) {
            photoModel.retrySave();
        } else shootPhoto();
    }

    /**
     * A requested collage restore waits until the collage state exists and is not busy, then
     * restoreRequestedCollage runs it.
     */
    private void onCollageStateChanged(CollageParams state) {
        if (state != null && !state.busy) restoreRequestedCollage();
    }

    /**
     * Click on the status text: dual mode acts as a shutter tap, collage retries pending data or
     * shows the preview, single mode retries a pending save after the storage check, otherwise the
     * last saved photo opens.
     */
    void onCaptureButtonClicked(View view) {
        if (captureBusy()) return;
        if (selectedMode == 2) {
            dualUi.handleShutterTap();
        } else if (selectedMode == 1) {
            if (collageModel.hasPendingData()) collageModel.retryPending();
            else collageUi.showPreviewDialog();
        } else if (photoModel.hasPending() && !captureBusy()) {
            if (canWriteAlbum()) photoModel.retrySave();
        } else {
            String saved = getSharedPreferences("home_photo", MODE_PRIVATE)
                    .getString("last_saved", null);
            if (saved != null) showSelectedPhoto(Uri.parse(saved));
        }
    }

    void onShutterClicked(View view) {
        shootPhoto();
    }

    /**
     * In dual mode the plain album picker is used when concurrent capture is supported or both
     * photos exist; otherwise the dual picker imports a photo into the pair.
     */
    void onAlbumClicked(View view) {
        if (captureBusy()) return;
        cancelCountdown();
        if (selectedMode == 2) {
            if (dualUi.concurrentSupported || dualUi.dualModel.bothPhotosExist()) {
                albumPicker.launch(new String[] {"image/*"});
            } else dualPicker.launch(new String[] {"image/*"});
        } else if (selectedMode == 1) {
            // The replacement index is reset to -1 before the picker opens, so an album import
            // adds a photo instead of replacing one.
            cameraSettings().edit().putInt("collage_import_replace", -1).apply();
            collagePicker.launch(new String[] {"image/*"});
        } else albumPicker.launch(new String[] {"image/*"});
    }

    /**
     * The more button opens a different menu in each mode: the dual choice list, the collage
     * settings or the camera settings sheet.
     */
    void onSettingsClicked(View view) {
        cancelCountdown();
        if (selectedMode == 2) {
            DualCameraController controller = dualUi;
            if (controller.homeState.activity.captureBusy()) return;
            new AlertDialog.Builder(controller.activity, R.style.HomeDualDialogTheme).setTitle("双摄拍摄")
                    .setItems(new String[] {"查看合成 / 重试保存", "重新拍摄", "使用前后分步拍摄"},
                            new DialogChoiceListener(controller, 1)).show();
        }
        else if (selectedMode == 1) collageUi.showSettingsDialog(false);
        else showCameraSettings();
    }

    void openCameraSettings(View view) {
        showCameraSettings();
    }

    void onZoomClicked(View view) {
        showZoomSettings();
    }

    /**
     * Refits the preview only when the frame's size changed, not when it only moved.
     */
    void onPreviewLayoutChanged(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        if (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop) fitPreview();
    }

    /**
     * Always returns true so the scale detector receives the whole touch stream of a pinch.
     */
    private static boolean onPreviewTouch(ScaleGestureDetector scale, View v, MotionEvent event) {
        scale.onTouchEvent(event);
        return true;
    }

    void onCameraAccessClicked(View view) {
        handleCameraAccess();
    }

    void onToolsClicked(View view) {
        showTab(1);
    }

    /**
     * In dual mode this swaps the two preview positions. Otherwise it flips the lens, for example
     * preferred facing 1 becomes 0, but only when a camera with that facing exists.
     */
    void onSwitchCameraClicked(View view) {
        if (hasCameraPermission() && !captureBusy()) {
            if (selectedMode == 2) {
                DualCameraController controller = dualUi;
                if (!controller.homeState.activity.captureBusy()) {
                    HomeDualModel model = controller.dualModel;
                    model.setLayout(model.stacked, !model.swapped);
                    controller.layoutPreviews();
                }
            } else {
                cancelCountdown();
                cameraFailed = false;
                HomeCameraController camera = cameraPreview;
                int facing = camera.preferredFacing == 1 ? 0 : 1;
                try {
                    if (camera.findCameraIdByFacing(facing) != null) {
                        camera.preferredFacing = facing;
                        camera.errored = false;
                        camera.closeCamera();
                        // The camera is closed in any case; it is only reopened when active, and
                        // an inactive camera keeps the new facing for its next open.
                        if (camera.active) camera.openCamera();
                        return;
                    }
                } catch (CameraAccessException | RuntimeException e) {
                    Log.w("HomeCamera", "Cannot switch lens", e);
                }
                Toast.makeText(this, R.string.home_camera_missing_lens, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Pads the root by the union of system bars and display cutout and returns the insets
     * unconsumed, so child views still receive them.
     */
    static WindowInsetsCompat applyWindowInsets(View view, WindowInsetsCompat insets) {
        androidx.core.graphics.Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars()
                | WindowInsetsCompat.Type.displayCutout());
        view.setPadding(bars.left, bars.top, bars.right, bars.bottom);
        return insets;
    }

    /**
     * This switch edits the saved watermark directly, without a draft, and persists it at once.
     */
    void onWatermarkSwitchToggled(CompoundButton button, boolean isChecked) {
        watermark.enabled = isChecked;
        watermark.save(watermarkPrefs());
        refreshWatermark();
    }

    /**
     * Maps the checked radio id to its index in the button array, persists it and pushes the flash
     * mode to the camera through applyCameraSettings.
     */
    void onFlashChecked(int[] flashButtons, RadioGroup group, int checkedId) {
        for (int i = 0; i < flashButtons.length; i++) {
            if (flashButtons[i] == checkedId) flashSetting = i;
        }
        cameraSettings().edit().putInt("flash", flashSetting).apply();
        applyCameraSettings();
    }

    /**
     * The times array is parallel to the buttons, so the third button stores 5 seconds.
     */
    void onTimerChecked(int[] timerButtons, int[] times, RadioGroup group, int checkedId) {
        for (int i = 0; i < timerButtons.length; i++) {
            if (timerButtons[i] == checkedId) timerSeconds = times[i];
        }
        cameraSettings().edit().putInt("timer", timerSeconds).apply();
    }

    /**
     * The ratio index is the button's position in the array; fitPreview resizes the preview at
     * once.
     */
    void onRatioChecked(int[] ratioButtons, RadioGroup group, int checkedId) {
        for (int i = 0; i < ratioButtons.length; i++) {
            if (ratioButtons[i] == checkedId) ratioSetting = i;
        }
        cameraSettings().edit().putInt("ratio", ratioSetting).apply();
        fitPreview();
    }

    void onGridToggled(CompoundButton button, boolean isChecked) {
        gridSetting = isChecked;
        cameraSettings().edit().putBoolean("grid", isChecked).apply();
        fitPreview();
    }

    void closeCameraSettings(View view) {
        settingsDialog.dismiss();
    }

    void closeSettingsDialog(View view) {
        settingsDialog.dismiss();
    }

    static void dismissExitDialogClick(Dialog dialog, View view) {
        dialog.dismiss();
    }

    /**
     * Finishes the activity, then closes the dialog.
     */
    void confirmExit(Dialog dialog, View view) {
        finish();
        dialog.dismiss();
    }

    /**
     * Clearing the Glide request releases the preview image when the dialog is left.
     */
    static void onReturnCaptureClicked(ImageView preview, DialogInterface dialog, int which) {
        Glide.with(preview).clear(preview);
    }

    static void releasePreviewOnDismiss(ImageView preview, DialogInterface dialog) {
        Glide.with(preview).clear(preview);
    }

    /**
     * Changes only the editor draft and rebinds its preview card; nothing is saved until the
     * editor's save button is pressed.
     */
    void onWatermarkVisibleToggled(WatermarkSettings draft, int index, View card, CompoundButton button, boolean isChecked) {
        draft.fieldVisible[index] = isChecked;
        bindWatermark(card, draft);
    }

    /**
     * The saved draft object becomes the live watermark, so later edits to that draft also change
     * the live watermark.
     */
    void onWatermarkEditorApplied(WatermarkSettings draft) {
        draft.save(watermarkPrefs());
        watermark = draft;
        refreshWatermark();
    }

    /**
     * Opens the watermark style sheet: color, size, opacity and position, shown over a
     * snapshot of the current camera preview.
     */
    void openWatermarkStyle(WatermarkSettings source, View watermarkDialog) {
        // The editor sheet is closed first; the draft it edits stays in memory and is edited
        // further here.
        settingsDialog.dismiss();
        FrameLayout root = pages;
        TextureView texture = homePage.findViewById(R.id.home_camera_texture);
        final HomeWatermarkImages loadedImages = watermarkImages;
        final Runnable onApply = () -> onWatermarkEditorApplied(source);
        Bitmap backdrop = null;
        final View dialogView = getLayoutInflater().inflate(R.layout.dialog_home_watermark_style, null);
        FrameLayout bounds = dialogView.findViewById(R.id.watermark_style_photo_bounds);
        View card = bounds.findViewById(R.id.home_watermark_card);
        // Both sizes are at least 1, so the ratio can't divide by zero before the texture is
        // measured.
        int cropWidth = Math.max(1, texture.getWidth());
        int cropHeight = Math.max(1, texture.getHeight());
        float previewRatio = (float) cropWidth / cropHeight;
        if (texture.isAvailable()) {
            try {
                // The snapshot is at most 720 px wide and keeps the preview ratio: a 1080×1440
                // texture (ratio 0.75) gives a 720×960 bitmap.
                int width = Math.min(720, cropWidth);
                backdrop = texture.getBitmap(width, Math.max(1, Math.round(width / previewRatio)));
            } catch (OutOfMemoryError ignored) {
                // The editor still works without a preview snapshot.
            }
        }
        ((ImageView) dialogView.findViewById(R.id.watermark_style_photo)).setImageBitmap(backdrop);
        final WatermarkPreviewUpdater refreshPreview = new WatermarkPreviewUpdater(source, card,
                loadedImages, bounds, cropWidth, dialogView);
        ((FrameLayout) dialogView.findViewById(R.id.watermark_style_preview)).addOnLayoutChangeListener(
                new AspectLayoutListener(previewRatio, bounds, refreshPreview));

        RadioGroup colors = dialogView.findViewById(R.id.watermark_color);
        int[] colorButtons = {R.id.watermark_color_0, R.id.watermark_color_1,
                R.id.watermark_color_2, R.id.watermark_color_3};
        // colorIndex must be 0..3 to index the four colour buttons.
        colors.check(colorButtons[source.colorIndex]);
        colors.setOnCheckedChangeListener(new HomeRadioListener(colorButtons, source, refreshPreview));
        SeekBar size = dialogView.findViewById(R.id.watermark_size);
        SeekBar opacity = dialogView.findViewById(R.id.watermark_opacity);
        // Size progress is (size − 0.5) × 100, so size 1.0 gives 50; opacity progress is opacity ×
        // 100, so 0.8 gives 80.
        size.setProgress(Math.round((source.size - 0.5f) * 100f));
        opacity.setProgress(Math.round(source.opacity * 100f));
        size.setOnSeekBarChangeListener(new SpacingSeekListener(source, refreshPreview, 0));
        opacity.setOnSeekBarChangeListener(new SpacingSeekListener(source, refreshPreview, 1));

        final ScaleGestureDetector zoomGesture = new ScaleGestureDetector(this,
                new ZoomScaleListener(source, size, refreshPreview));
        // Dragging the card and pinching it share the preview bounds and crop width so positions
        // are computed against the same area as the camera preview.
        card.setOnTouchListener(new DragTouchListener(zoomGesture, this, bounds, cropWidth, source, card, refreshPreview));
        dialogView.findViewById(R.id.watermark_position_reset).setOnClickListener(
                new ClickDispatcher(9, source, refreshPreview));

        final Dialog dialog = new Dialog(this);
        dialog.setContentView(dialogView);
        dialogView.findViewById(R.id.watermark_style_close).setOnClickListener(new DialogButtonListener(dialog, 3));
        dialogView.findViewById(R.id.watermark_style_apply).setOnClickListener(
                new ClickDispatcher(10, onApply, dialog));
        dialog.setOnDismissListener(new DialogDismissListener(2, dialogView, backdrop));
        dialog.show();
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawableResource(android.R.color.transparent);
            // The sheet takes the root's full width and 92% of its height, anchored to the bottom.
            window.setLayout(root.getWidth(), Math.round(root.getHeight() * 0.92f));
            window.setGravity(Gravity.BOTTOM);
            window.setDimAmount(0.12f);
        }
        // The style dialog takes the shared slot so the close handlers dismiss it rather than the
        // editor that was already closed.
        settingsDialog = dialog;
    }

    /**
     * Closes the editor sheet and opens the image panel on the same draft.
     */
    void openWatermarkImages(View watermarkDialog, WatermarkSettings draft) {
        settingsDialog.dismiss();
        showWatermarkImages(draft);
    }

    void closeWatermarkDialog(View view) {
        settingsDialog.dismiss();
    }

    /**
     * Persists the draft, makes it the live watermark and redraws before closing the sheet.
     */
    void saveWatermarkSettings(WatermarkSettings draft, View watermarkDialog) {
        draft.save(watermarkPrefs());
        watermark = draft;
        refreshWatermark();
        settingsDialog.dismiss();
    }

    /**
     * The slot index is persisted because the picker result carries no index; both import
     * callbacks read "import_kind" back. The draft's current asset ids go along as
     * "protected_ids".
     */
    void pickWatermarkImage(int index, View watermarkImagesDialog, WatermarkSettings draft) {
        if (watermarkImages.importing) return;
        watermarkPrefs().edit().putInt("import_kind", index).apply();
        watermarkAssetPicker.launch(new Intent(this, WatermarkAssetsActivity.class)
                .putExtra("pick", true).putExtra("watermark_asset_kind", index)
                .putStringArrayListExtra("protected_ids", new ArrayList<>(Arrays.asList(draft.assetPaths))));
    }

    void clearWatermarkImageSlot(WatermarkSettings draft, int index, View watermarkImagesDialog) {
        if (watermarkImages.importing) return;
        // The slot gets the placeholder path "-" and is hidden; the panel then shows it as not
        // imported.
        draft.assetPaths[index] = "-";
        draft.logoSignatureVisible[index] = false;
        updateWatermarkImagesPanel();
    }

    void onWatermarkImageVisibleChanged(WatermarkSettings draft, int index, View watermarkImagesDialog, CompoundButton button, boolean isChecked) {
        // Ignores switch changes made by updateWatermarkImagesPanel itself.
        if (bindingWatermarkImages) return;
        draft.logoSignatureVisible[index] = isChecked;
        bindWatermark(watermarkImagesDialog.findViewById(R.id.home_watermark_card), draft);
    }

    static void dismissDialogClick(Dialog dialog, View ignored) {
        dialog.dismiss();
    }

    void onWatermarkImagesDone(WatermarkSettings draft, Dialog dialog, View view) {
        // Closing is refused during an import so the imported image still lands in this draft and
        // not in the saved watermark.
        if (watermarkImages.importing) {
            Toast.makeText(this, "图片正在处理，请稍候", Toast.LENGTH_SHORT).show();
            return;
        }
        draft.save(watermarkPrefs());
        watermark = draft;
        refreshWatermark();
        dialog.dismiss();
    }

    /**
     * With both cleared, later imports go to the saved watermark and updateWatermarkImagesPanel is
     * no longer called for the closed panel.
     */
    void onWatermarkImagesDismissed(DialogInterface dialog) {
        watermarkImagePanel = null;
        watermarkImageDraft = null;
    }

    /**
     * Template 3 keeps using the home watermark; every other template opens the photo
     * picker of the image tools.
     */
    void onWatermarkTemplateResult(androidx.activity.result.ActivityResult result) {
        if (result.getResultCode() != RESULT_OK || result.getData() == null) return;
        int type = result.getData().getIntExtra("watermark_template", -1);
        // Only template types 0..19 are accepted; anything else or a missing extra is ignored.
        if (type < 0 || type >= 20) return;
        if (captureBusy()) {
            Toast.makeText(this, "当前任务处理中，请稍后选择模板", Toast.LENGTH_LONG).show();
            return;
        }
        if (type == 3) {
            watermark.enabled = true;
            watermark.save(watermarkPrefs());
            refreshWatermark();
            showTab(0);
            Toast.makeText(this, "继续使用工程记录，当前填写内容已保留", Toast.LENGTH_SHORT).show();
            return;
        }
        startActivity(new Intent(this, ToolPhotoPickerActivity.class)
                .putExtra("tool", 1).putExtra("watermark_template", type));
    }

    /**
     * Reads the slot stored by pickWatermarkImage; importing is set before the task is queued so a
     * second result during the import is dropped.
     */
    void onWatermarkImageImported(Uri uri) {
        if (uri == null) return;
        HomeWatermarkImages imageModel = watermarkImages;
        int index = watermarkPrefs().getInt("import_kind", 0);
        if (imageModel.importing) return;
        imageModel.importing = true;
        imageModel.executor.execute(new androidx.profileinstaller.DeferredAction(imageModel, uri, index, 4));
    }

    void onWatermarkAssetPicked(androidx.activity.result.ActivityResult result) {
        // An asset picked after the image panel was closed is dropped.
        if (result.getResultCode() != RESULT_OK || result.getData() == null
                || watermarkImageDraft == null) return;
        int index = watermarkPrefs().getInt("import_kind", 0);
        String assetId = result.getData().getStringExtra("watermark_asset_id");
        if (assetId != null) {
            watermarkImageDraft.assetPaths[index] = assetId;
            watermarkImageDraft.logoSignatureVisible[index] = true;
            updateWatermarkImagesPanel();
        }
    }

    /**
     * Switching to another tab is blocked while a capture runs; re-selecting the same tab still
     * refreshes the page.
     */
    void showTab(int tab) {
        if (photoModel != null && captureBusy() && tab != selectedTab) return;
        // A running self-timer is cancelled only when the tab actually changes.
        if (tab != selectedTab) cancelCountdown();
        selectedTab = tab;
        pages.setBackgroundColor(0xFF101416);
        getWindow().setStatusBarColor(0xFF101416);
        getWindow().setNavigationBarColor(0xFF101416);
        homePage.findViewById(R.id.home_capture_page).setVisibility(
                tab == TAB_HOME ? View.VISIBLE : View.GONE);
        homePage.findViewById(R.id.home_pending_page).setVisibility(View.GONE);
        homePage.findViewById(R.id.works_page).setVisibility(tab == 2 ? View.VISIBLE : View.GONE);
        homePage.findViewById(R.id.my_tools_page).setVisibility(tab == 3 ? View.VISIBLE : View.GONE);
        // The works list reloads each time its tab is shown, and the tools tab refreshes its
        // recent tools.
        if (tab == 2) workLibrary.reload();
        homePage.findViewById(R.id.tools_page).setVisibility(
                tab == 1 ? View.VISIBLE : View.GONE);
        updateTabFeedAds();
        if (tab == 1) imageTools.refreshRecentTools();
        String[] titles = {"拍摄", "图片工具", "作品", "我的"};
        ((TextView) homePage.findViewById(R.id.home_pending_title)).setText(titles[tab]);
        int[] nav = {R.id.home_nav_0, R.id.home_nav_1, R.id.home_nav_2, R.id.home_nav_3};
        for (int i = 0; i < nav.length; i++) {
            LinearLayout item = (LinearLayout) homePage.findViewById(nav[i]);
            // Unselected nav icons are drawn at 65% alpha with white labels; the selected one is
            // opaque with an amber label.
            item.getChildAt(0).setAlpha(i == tab ? 1f : 0.65f);
            ((TextView) item.getChildAt(1)).setTextColor(i == tab ? AMBER : 0xFFFFFFFF);
            item.setSelected(i == tab);
        }
        // Report the first visit of each tab while the activity is resumed.
        if (adEngines[tab] != null && adEvents.loaded && !adEvents.flags[tab]) {
            adEvents.flags[tab] = true;
            adEngines[tab].onPageEnter();
        }
        // updateCamera starts or stops the previews to match the new tab.
        updateCamera();
    }

    /**
     * Reading the favourite state can throw; the menu is then not shown, so the toggle never works
     * from an unknown state.
     */
    void showWatermarkTemplates() {
        if (captureBusy()) return;
        final boolean favorite;
        final String favoriteLabel;
        try {
            favorite = WatermarkImageUtils.isTemplateFavorite(this, 3);
            favoriteLabel = favorite ? "取消收藏工程记录" : "收藏工程记录";
        } catch (Exception e) {
            Toast.makeText(this, "收藏读取失败，请重试", Toast.LENGTH_LONG).show();
            return;
        }
        WatermarkImageUtils.showEditorDialog(this, "工程记录模板",
                "拍摄保留当前填写内容；更多模板可用于图片工具。", null,
                new String[] {favoriteLabel, "收藏与全部模板", "取消"}, new Runnable[] {
                        () -> toggleTemplateFavorite(favorite),
                        this::openWatermarkFavorites, null});
    }

    /**
     * Writes the opposite of the state the menu was built with.
     */
    private void toggleTemplateFavorite(boolean favorite) {
        try {
            WatermarkImageUtils.setTemplateFavorite(this, 3, !favorite);
        } catch (Exception e) {
            Toast.makeText(this, "收藏保存失败，请重试", Toast.LENGTH_LONG).show();
        }
    }

    /** Opens the watermark template favorites; a picked template comes back as a result. */
    public void openWatermarkFavorites() {
        if (!captureBusy()) watermarkFavorites.launch(new Intent(this, WatermarkFavoritesActivity.class));
    }

    /**
     * Works selection mode and the tools feed ad are only active while resumed on their own tab;
     * the tools ad is created once and only enabled or disabled after that.
     */
    private void updateTabFeedAds() {
        if (workLibrary != null) workLibrary.setSelectionMode(cameraResumed && selectedTab == 2);
        boolean active = cameraResumed && selectedTab == 1;
        if (active && toolsFeedAd == null) {
            toolsFeedAd = new FeedAdController(this, false);
            toolsFeedAd.attach(homePage.findViewById(R.id.tools_feed_ad));
        }
        if (toolsFeedAd != null) toolsFeedAd.setEnabled(active);
    }

    /**
     * Builds the two-slot image panel for a draft; the panel and draft fields are set first so
     * import callbacks can find them while it is open.
     */
    private void showWatermarkImages(WatermarkSettings draft) {
        watermarkImageDraft = draft;
        View panel = getLayoutInflater().inflate(R.layout.dialog_home_watermark_images, null);
        watermarkImagePanel = panel;
        int[] importButtons = {R.id.watermark_image_import_0, R.id.watermark_image_import_1};
        int[] deleteButtons = {R.id.watermark_image_delete_0, R.id.watermark_image_delete_1};
        int[] switches = {R.id.watermark_image_visible_0, R.id.watermark_image_visible_1};
        for (int i = 0; i < importButtons.length; i++) {
            int index = i;
            panel.findViewById(importButtons[i]).setOnClickListener(v -> pickWatermarkImage(index, v, draft));
            panel.findViewById(deleteButtons[i]).setOnClickListener(v -> clearWatermarkImageSlot(draft, index, v));
            ((SwitchCompat) panel.findViewById(switches[i])).setOnCheckedChangeListener(
                    (button, isChecked) -> onWatermarkImageVisibleChanged(draft, index, panel, button, isChecked));
        }
        updateWatermarkImagesPanel();
        final Dialog dialog = new Dialog(this);
        settingsDialog = dialog;
        dialog.setContentView(panel);
        panel.findViewById(R.id.watermark_images_close).setOnClickListener(v -> dismissDialogClick(dialog, v));
        panel.findViewById(R.id.watermark_images_done).setOnClickListener(v -> onWatermarkImagesDone(draft, dialog, v));
        dialog.setOnDismissListener(this::onWatermarkImagesDismissed);
        dialog.show();
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawableResource(android.R.color.transparent);
            // The panel takes the root's width and 83% of its height, at the bottom.
            window.setLayout(pages.getWidth(), Math.round(pages.getHeight() * 0.83f));
            window.setGravity(Gravity.BOTTOM);
            window.setDimAmount(0.12f);
        }
    }

    /**
     * Each slot first asks for its bitmap to be loaded and counts as loaded only when the bitmap
     * cache already holds that asset's key; the switch and delete button stay disabled until then,
     * and the switch is only on when loaded and visible.
     */
    private void updateWatermarkImagesPanel() {
        bindingWatermarkImages = true;
        int[] switches = {R.id.watermark_image_visible_0, R.id.watermark_image_visible_1};
        int[] statuses = {R.id.watermark_image_status_0, R.id.watermark_image_status_1};
        int[] deletes = {R.id.watermark_image_delete_0, R.id.watermark_image_delete_1};
        for (int i = 0; i < switches.length; i++) {
            watermarkImages.requestLoad(i, watermarkImageDraft.assetPaths[i]);
            boolean loaded = watermarkImages.bitmaps.containsKey(HomeWatermarkImages.assetName(
                    i, watermarkImageDraft.assetPaths[i]));
            SwitchCompat visibleSwitch = watermarkImagePanel.findViewById(switches[i]);
            visibleSwitch.setEnabled(loaded);
            visibleSwitch.setChecked(loaded && watermarkImageDraft.logoSignatureVisible[i]);
            watermarkImagePanel.findViewById(deletes[i]).setEnabled(loaded);
            ((TextView) watermarkImagePanel.findViewById(statuses[i]))
                    .setText(loaded ? "已导入 · 保存到本机" : "尚未导入图片");
        }
        bindWatermark(watermarkImagePanel.findViewById(R.id.home_watermark_card), watermarkImageDraft);
        bindingWatermarkImages = false;
    }

    /**
     * Only opens when no other sheet in settingsDialog is showing; a running capture blocks it.
     */
    private void showCameraSettings() {
        if (captureBusy()) return;
        if (settingsDialog == null || !settingsDialog.isShowing()) {
        cancelCountdown();
        View sheet = getLayoutInflater().inflate(R.layout.dialog_home_camera_settings, null);
        // Layout scale factor clamped to 0.82..1: a root 360 dp wide gives 360 / 390 ≈ 0.923.
        float density = Math.max(0.82f, Math.min(1f,
                pages.getWidth() / (float) dp(390)));
        scaleSettingsSpacing(sheet, density);
        int[] flashButtons = {R.id.camera_flash_off, R.id.camera_flash_auto, R.id.camera_flash_on};
        int[] timerButtons = {R.id.camera_timer_off, R.id.camera_timer_3, R.id.camera_timer_5,
                R.id.camera_timer_10};
        int[] ratioButtons = {R.id.camera_ratio_43, R.id.camera_ratio_11,
                R.id.camera_ratio_169, R.id.camera_ratio_full};
        RadioGroup flash = sheet.findViewById(R.id.camera_setting_flash);
        // A saved flash mode the camera doesn't support is shown as off.
        flash.check(flashButtons[cameraPreview.supportsFlashMode(flashSetting) ? flashSetting : 0]);
        for (int i = 0; i < flashButtons.length; i++) {
            // Each flash button is only enabled when the camera is ready, has a flash and supports
            // that mode.
            sheet.findViewById(flashButtons[i]).setEnabled(cameraPreview.isReadyForCapture()
                    && cameraPreview.hasFlash() && cameraPreview.supportsFlashMode(i));
        }
        sheet.findViewById(R.id.camera_setting_flash_hint).setVisibility(
                cameraPreview.hasFlash() ? View.GONE : View.VISIBLE);
        RadioGroup timer = sheet.findViewById(R.id.camera_setting_timer);
        int[] times = {0, 3, 5, 10};
        // Maps 3, 5 and 10 seconds to buttons 1..3; any other value selects off.
        timer.check(timerButtons[timerSeconds == 3 ? 1 : timerSeconds == 5 ? 2
                : timerSeconds == 10 ? 3 : 0]);
        RadioGroup ratio = sheet.findViewById(R.id.camera_setting_ratio);
        ratio.check(ratioButtons[ratioSetting]);
        SwitchCompat grid = sheet.findViewById(R.id.camera_setting_grid);
        grid.setChecked(gridSetting);
        SwitchCompat watermarkSwitch = sheet.findViewById(R.id.camera_setting_watermark);
        watermarkSwitch.setChecked(watermark.enabled);
        // Listeners are attached after the initial checks, so setting up the sheet doesn't write
        // any setting back.
        watermarkSwitch.setOnCheckedChangeListener(this::onWatermarkSwitchToggled);

        flash.setOnCheckedChangeListener((group, checkedId) -> onFlashChecked(flashButtons, group, checkedId));
        timer.setOnCheckedChangeListener((group, checkedId) -> onTimerChecked(timerButtons, times, group, checkedId));
        ratio.setOnCheckedChangeListener((group, checkedId) -> onRatioChecked(ratioButtons, group, checkedId));
        grid.setOnCheckedChangeListener(this::onGridToggled);
        settingsDialog = new Dialog(this);
        settingsDialog.setContentView(sheet);
        sheet.findViewById(R.id.camera_setting_done).setOnClickListener(this::closeCameraSettings);
        sheet.findViewById(R.id.camera_setting_close).setOnClickListener(this::closeSettingsDialog);
        settingsDialog.show();
        Window window = settingsDialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawableResource(android.R.color.transparent);
            // Height is the larger of 490 dp × factor and 57% of the root, capped at 90%; at
            // density 3 with factor 0.923 and a 2000 px root: 1357 vs 1140 gives 1357, below the
            // 1800 cap.
            int contentHeight = Math.max(Math.round(dp(490) * density),
                    Math.round(pages.getHeight() * 0.57f));
            int maxHeight = Math.round(pages.getHeight() * 0.90f);
            window.setLayout(pages.getWidth(), Math.min(maxHeight, contentHeight));
            window.setGravity(Gravity.BOTTOM);
            window.setDimAmount(0.12f);
        }
        }
    }

    SharedPreferences cameraSettings() {
        return getSharedPreferences("home_camera_settings", MODE_PRIVATE);
    }

    /** Scales fixed sizes, vertical margins and padding of the settings sheet and its children. */
    private void scaleSettingsSpacing(View target, float density) {
        ViewGroup.LayoutParams params = target.getLayoutParams();
        if (params != null) {
            // Only positive fixed sizes are scaled; MATCH_PARENT and WRAP_CONTENT are negative and
            // stay as they are.
            if (params.width > 0) params.width = Math.round(params.width * density);
            if (params.height > 0) params.height = Math.round(params.height * density);
            if (params instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams margins = (ViewGroup.MarginLayoutParams) params;
                // Only vertical margins are scaled; left and right margins keep their size.
                margins.topMargin = Math.round(margins.topMargin * density);
                margins.bottomMargin = Math.round(margins.bottomMargin * density);
            }
            target.setLayoutParams(params);
        }
        target.setPadding(Math.round(target.getPaddingLeft() * density),
                Math.round(target.getPaddingTop() * density),
                Math.round(target.getPaddingRight() * density),
                Math.round(target.getPaddingBottom() * density));
        if (target instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) target;
            for (int i = 0; i < group.getChildCount(); i++) {
                scaleSettingsSpacing(group.getChildAt(i), density);
            }
        }
    }

    /**
     * The zoom slider counts hundredths above 1×: a maximum zoom of 8 gives a slider max of 700,
     * and a zoom of 2.5 gives progress 150.
     */
    private void showZoomSettings() {
        if (captureBusy()) return;
        if (settingsDialog == null || !settingsDialog.isShowing()) {
        cancelCountdown();
        View sheet = getLayoutInflater().inflate(R.layout.dialog_home_camera_zoom, null);
        TextView value = sheet.findViewById(R.id.camera_zoom_value);
        value.setText(String.format(Locale.CHINA, "缩放 %.1f×", cameraPreview.zoom));
        SeekBar zoom = sheet.findViewById(R.id.camera_setting_zoom);
        // The max is at least 1 so the slider keeps a valid range on a camera with no zoom, where
        // it is disabled anyway.
        zoom.setMax(Math.max(1, Math.round((cameraPreview.getMaxZoom() - 1f) * 100)));
        zoom.setProgress(Math.round((cameraPreview.zoom - 1f) * 100));
        zoom.setEnabled(cameraPreview.isReadyForCapture() && cameraPreview.getMaxZoom() > 1f);
        zoom.setOnSeekBarChangeListener(new ProgressLabelListener(this, value, 1));
        settingsDialog = new Dialog(this);
        settingsDialog.setContentView(sheet);
        sheet.findViewById(R.id.camera_zoom_done).setOnClickListener(this::closeZoomSettings);
        settingsDialog.show();
        Window window = settingsDialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawableResource(android.R.color.transparent);
            window.setLayout(Math.min(getResources().getDisplayMetrics().widthPixels,
                    dp(480)), ViewGroup.LayoutParams.WRAP_CONTENT);
            window.setGravity(Gravity.BOTTOM);
        }
        }
    }

    void closeZoomSettings(View view) {
        settingsDialog.dismiss();
    }

    /**
     * Stores the zoom the controller holds after the update, under a key per facing ("zoom_0" or
     * "zoom_1"), so each lens keeps its own zoom.
     */
    void setCameraZoom(float zoom) {
        cameraPreview.updateCaptureSettings(zoom, flashSetting);
        cameraSettings().edit().putFloat("zoom_" + cameraPreview.preferredFacing, cameraPreview.zoom).apply();
        updateZoomLabel();
    }

    /**
     * True when the permission was asked before and no rationale is offered, meaning the system
     * will not show its dialog again.
     */
    private boolean needsCameraSettings() {
        return getSharedPreferences("app_prefs", MODE_PRIVATE).getBoolean("home_camera_requested", false)
                && !shouldShowRequestPermissionRationale(Manifest.permission.CAMERA);
    }

    void performShot() {
        // Only shoot while the capture page is visible and no other capture is running.
        if (!cameraResumed || selectedTab != TAB_HOME || selectedMode == 2 || captureBusy()) return;
        if (selectedMode == 0 && photoModel.hasPending()) {
            Toast.makeText(this, "请先点击提示重试保存上一张照片", Toast.LENGTH_SHORT).show();
            return;
        }
        if (cameraPreview == null || !cameraPreview.isReadyForCapture()) {
            Toast.makeText(this, "请先开启相机并等待预览", Toast.LENGTH_SHORT).show();
            return;
        }
        // Collage and single shots share the rest of this method; only the preparation differs.
        final boolean collageCapture = selectedMode == 1;
        if (collageCapture) {
            if (collageModel.hasPendingData()) { collageModel.retryPending(); return; }
            HomeCollageModel model = collageModel;
            CollageParams state = model.messages.getValue();
            // Gives up if the collage isn't ready or if 16 photos already exist and no replacement
            // is chosen; with collageReplace 3 a seventeenth shot replaces photo 3 instead.
            if (model.busy || model.hasPendingData() || model.draftDir == null || state == null
                    || collageReplace < 0 && model.photos.size() >= 16) return;
            model.selectedIndex = collageReplace;
            // busy is set before the capture starts, so captureBusy blocks other actions until
            // captureError or the result clears it.
            model.busy = true;
            model.postStatus("正在拍摄拼图照片…");
        }
        else {
            collageExportPermission = false;
            // A single shot needs the storage check; startCapture returning false also aborts.
            if (!canWriteAlbum()) return;
            if (!photoModel.startCapture()) return;
        }
        final View texture = homePage.findViewById(R.id.home_camera_texture);
        // Aspect ratio of the on-screen preview, with the height at least 1, passed to the result
        // callback with the shot.
        final float ratio = (float) texture.getWidth() / Math.max(1, texture.getHeight());
        final Watermark onceWatermark;
        // The watermark is rendered once from the on-screen card at shutter time, or left null
        // when it is off or empty; a render failure calls captureError to release the busy state.
        try {
            refreshWatermark();
            View card = homePage.findViewById(R.id.home_watermark_card);
            if (!watermark.enabled || !watermark.hasContent()) {
                onceWatermark = null;
            } else onceWatermark = Watermark.createFromViews(card, texture);
        } catch (IOException | OutOfMemoryError e) {
            captureError("水印尚未准备好，请重试");
            return;
        }

        if (!cameraPreview.takePicture(new HomeResultCallback(this, collageCapture, ratio, onceWatermark))) {
            captureError("相机尚未准备好，请重试");
        }
    }

    /**
     * In collage mode the collage busy flag is cleared and the message posted; otherwise a state
     * of kind 4 with the message is set on the photo model.
     */
    private void captureError(String message) {
        if (selectedMode == 1) {
            HomeCollageModel model = collageModel;
            model.busy = false;
            model.postStatus(message);
            return;
        }
        photoModel.state.setValue(new PhotoResult(4, message, null));
    }

    /**
     * Reapplies the zoom saved for the current facing (default 1×) and the flash mode, then
     * refreshes the flash label, zoom label and preview size.
     */
    void applyCameraSettings() {
        cameraPreview.updateCaptureSettings(cameraSettings().getFloat(
                "zoom_" + cameraPreview.preferredFacing, 1f), flashSetting);
        TextView flashText = (TextView) ((LinearLayout) homePage.findViewById(R.id.home_flash)).getChildAt(1);
        boolean flashAvailable = cameraPreview.hasFlash();
        homePage.findViewById(R.id.home_flash).setEnabled(flashAvailable
                && cameraPreview.isReadyForCapture());
        String[] labels = {"闪光关闭", "自动闪光", "闪光开启"};
        // Without a flash the label reads the no-flash text; an unsupported mode falls back to the
        // first label.
        flashText.setText(!flashAvailable ? "无闪光灯"
                : labels[cameraPreview.supportsFlashMode(flashSetting) ? flashSetting : 0]);
        updateZoomLabel();
        fitPreview();
    }

    /**
     * Takes a dual photo, or a single/collage photo either at once or after the
     * configured self-timer countdown.
     */
    private void shootPhoto() {
        if (selectedMode == 2) {
            if (!cameraResumed || selectedTab != TAB_HOME) return;
            DualCameraController controller = dualUi;
            HomeCameraController[] slot = controller.slots;
            HomeDualModel model = controller.dualModel;
            HomePhotoModel saving = controller.photoModel;
            if (!controller.visible || controller.homeState.activity.captureBusy()
                    || !controller.capturing) return;
            // A dual photo whose save failed is retried before any new shot.
            if (saving.hasPending()) { saving.retrySave(); return; }
            // A finished pair that isn't saved yet goes to the shutter tap handler; a saved pair
            // is reset, and without concurrent support capture restarts from the first step.
            if (model.bothPhotosExist()) {
                if (!model.isSaved()) { controller.handleShutterTap(); return; }
                model.reset();
                controller.frontFirst = false;
                if (!controller.concurrentSupported) {
                    controller.cancelCapture();
                    controller.startCapture();
                    controller.layoutPreviews();
                    return;
                }
            }
            // Step-by-step shooting starts with the rear slot (0) unless frontFirst; concurrent
            // shooting needs both slots ready.
            int first = controller.frontFirst ? 1 : 0;
            if (slot[first].isReadyForCapture() && (!controller.concurrentSupported
                    || slot[1].isReadyForCapture())) {
                controller.savingPhoto = true;
                controller.layoutCount = 0;
                model.busy = true;
                model.status = "正在拍摄…";
                model.notifyChanged();
                // The session id goes into each callback along with the slot index.
                int session = controller.sessionId;
                // Concurrent mode shoots slot 0 here and slot 1 below; step mode shoots only the
                // first slot.
                int singleSlot = controller.concurrentSupported ? 0 : first;
                if (!slot[singleSlot].takePicture(new LruCache(controller, session,
                        singleSlot))) {
                    controller.savingPhoto = false;
                    model.finishCombine("相机尚未就绪，请重试");
                }
                if (controller.concurrentSupported
                        && !slot[1].takePicture(new LruCache(controller, session, 1))) {
                    controller.savingPhoto = false;
                    model.finishCombine("相机尚未就绪，请重试");
                }
            }
            return;
        }
        // A second press during the self-timer cancels it.
        if (countdown != null) { cancelCountdown(); return; }
        if (timerSeconds == 0) { performShot(); return; }
        // When a timer is set but the shot couldn't start now, performShot is called directly so
        // its own checks show the reason.
        if (!cameraResumed || selectedTab != TAB_HOME || selectedMode == 2
                || captureBusy() || photoModel.hasPending()
                || !cameraPreview.isReadyForCapture()) {
            performShot();
            return;
        }
        TextView count = homePage.findViewById(R.id.home_camera_countdown);
        count.setVisibility(View.VISIBLE);
        count.setText(String.valueOf(timerSeconds));
        // The timer runs timerSeconds × 1000 ms, so 5 seconds gives 5000 ms.
        countdown = new HomeCountdownTimer(this, timerSeconds * 1000L, count).start();
    }

    /**
     * A null action hides the button and keeps its old text.
     */
    void showCameraMessage(String text, String action) {
        homePage.findViewById(R.id.home_camera_access).setVisibility(View.VISIBLE);
        ((TextView) homePage.findViewById(R.id.home_camera_message)).setText(text);
        TextView allow = homePage.findViewById(R.id.home_camera_allow);
        allow.setVisibility(action == null ? View.GONE : View.VISIBLE);
        if (action != null) allow.setText(action);
    }

    void showExitDialog() {
        cancelCountdown();
        if (exitDialog != null && exitDialog.isShowing()) return;
        final Dialog dialog = new Dialog(this);
        View root = getLayoutInflater().inflate(R.layout.dialog_home_exit, null);
        FrameLayout adSpace = root.findViewById(R.id.home_exit_ad_space);
        // The ad space is only kept when the prepared feed ad is loaded for the current slot.
        boolean feedAvailable;
        // The ad must be showing with a holder, neither closed nor destroyed, ads enabled for its
        // activity, the same app id, and the slot id of the current config, where a missing slot
        // counts as an empty id.
        if (AdUtil.isAdEnabled(this) && exitFeedAd != null) {
            Activity adActivity = exitFeedAd.activity;
            if (exitFeedAd.showing && exitFeedAd.adHolder != null && !exitFeedAd.closed
                    && !exitFeedAd.destroyed && AdUtil.isAdEnabled(adActivity)
                    && AdSdkHolder.isSameAppId(adActivity, exitFeedAd.adUnitId)) {
                JSONObject slot = CommonUtils.getSlotObject(AdUtil.loadAdConfig(adActivity));
                feedAvailable = exitFeedAd.slotId.equals(slot == null ? "" : slot.optString("slotId"));
            } else {
                feedAvailable = false;
            }
        } else {
            feedAvailable = false;
        }
        if (!feedAvailable) adSpace.setVisibility(View.GONE);
        root.findViewById(R.id.home_exit_cancel).setOnClickListener(v -> dismissExitDialogClick(dialog, v));
        root.findViewById(R.id.home_exit_confirm).setOnClickListener(v -> confirmExit(dialog, v));
        dialog.setContentView(root);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        // The ad attaches only if this dialog is still the current exit dialog when it appears.
        dialog.setOnShowListener(dialogInterface -> {
            if (feedAvailable && exitDialog == dialog) {
                exitFeedAd.dialogHolder = new DraftStore(this, dialog, adSpace);
                exitFeedAd.attach(root.findViewById(R.id.home_exit_feed_ad));
                exitFeedAd.setEnabled(true);
            }
        });
        dialog.setOnDismissListener(dialogInterface -> {
            // A used or closed ad is destroyed on dismiss; a new one is prepared only while the
            // activity is resumed and not finishing.
            if (exitFeedAd != null && (feedAvailable || exitFeedAd.closed)) {
                exitFeedAd.dialogHolder = null;
                exitFeedAd.onDestroy();
                exitFeedAd = null;
            }
            if (exitDialog == dialog) exitDialog = null;
            if (!isFinishing() && getLifecycle().getCurrentState()
                    .isAtLeast(Lifecycle.State.RESUMED)) prepareExitAd();
        });
        exitDialog = dialog;
        dialog.show();
        Window window = dialog.getWindow();
        if (window != null) {
            // Dialog width is the screen minus 40 dp, at most 420 dp: a 1080 px screen at density
            // 3 gives min(960, 1260) = 960 px.
            int width = Math.min(getResources().getDisplayMetrics().widthPixels - dp(40), dp(420));
            window.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
            window.setGravity(Gravity.CENTER);
            window.setDimAmount(0.5f);
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            window.setBackgroundDrawableResource(android.R.color.transparent);
        }
    }

    /** Prepares the feed ad for the next exit dialog. */
    private void prepareExitAd() {
        if (exitFeedAd != null) {
            // An existing ad that isn't closed is kept as it is; a closed one is destroyed and
            // replaced.
            if (!exitFeedAd.closed) return;
            exitFeedAd.dialogHolder = null;
            exitFeedAd.onDestroy();
            exitFeedAd = null;
        }
        // No ad is prepared when ads are off or the config has no slot.
        if (!AdUtil.isAdEnabled(this) || CommonUtils.getSlotObject(
                AdUtil.loadAdConfig(this)) == null) return;
        int adWidth = Math.min(getResources().getDisplayMetrics().widthPixels - dp(40),
                dp(420));
        FeedAdController ad = new FeedAdController(this, false);
        exitFeedAd = ad;
        // Ad width in dp is the dialog width minus 40 dp: 960 px at density 3 gives (960 − 120) /
        // 3 = 280 dp.
        float width = (adWidth - dp(40))
                / getResources().getDisplayMetrics().density;
        // !(width <= 0f) also rejects NaN, so loading is only posted for a positive width.
        if (!ad.destroyed && !(width <= 0f)) {
            ad.fixedWidth = true;
            ad.width = width;
            ad.handler.post(new FeedAdTask(ad, 0));
        }
    }

    /** Shows a picked or last saved photo in a preview dialog. */
    private void showSelectedPhoto(Uri uri) {
        final ImageView preview = new ImageView(this);
        preview.setBackgroundColor(0xFF101416);
        preview.setAdjustViewBounds(true);
        RequestBuilder<Drawable> request = Glide.with(this).load(uri);
        request.centerInside();
        // The image is decoded to fit within 1024×1024 so a large photo doesn't load at full size.
        request.override(1024, 1024);
        request.listener(new HomeCameraCallbacks(this));
        request.into(preview);
        new AlertDialog.Builder(this).setTitle("照片预览").setView(preview)
                .setPositiveButton("返回拍摄", (dialog, which) -> onReturnCaptureClicked(preview, dialog, which))
                .show().setOnDismissListener(dialog -> releasePreviewOnDismiss(preview, dialog));
    }

    /**
     * The draft is read fresh from preferences, so closing without saving drops all edits made in
     * the sheet.
     */
    void showWatermarkEditor() {
        if (captureBusy()) return;
        cancelCountdown();
        if (settingsDialog != null) settingsDialog.dismiss();
        View sheet = getLayoutInflater().inflate(R.layout.dialog_home_watermark, null);
        final WatermarkSettings draft = WatermarkSettings.load(watermarkPrefs());
        // Four text inputs but five visibility switches; the fifth switch has no text field here.
        int[] inputs = {R.id.watermark_input_0, R.id.watermark_input_1,
                R.id.watermark_input_2, R.id.watermark_input_3};
        int[] switches = {R.id.watermark_visible_0, R.id.watermark_visible_1,
                R.id.watermark_visible_2, R.id.watermark_visible_3, R.id.watermark_visible_4};
        View card = sheet.findViewById(R.id.home_watermark_card);
        for (int i = 0; i < inputs.length; i++) {
            EditText input = sheet.findViewById(inputs[i]);
            input.setText(draft.texts[i]);
            input.addTextChangedListener(new IndexedTextWatcher(i, card, this, draft));
        }
        for (int i = 0; i < switches.length; i++) {
            int index = i;
            SwitchCompat visible = sheet.findViewById(switches[i]);
            visible.setChecked(draft.fieldVisible[i]);
            visible.setOnCheckedChangeListener(
                    (button, isChecked) -> onWatermarkVisibleToggled(draft, index, card, button, isChecked));
        }
        bindWatermark(card, draft);
        sheet.findViewById(R.id.watermark_open_style).setOnClickListener(v -> openWatermarkStyle(draft, v));
        sheet.findViewById(R.id.watermark_open_images).setOnClickListener(v -> openWatermarkImages(v, draft));
        settingsDialog = new Dialog(this);
        settingsDialog.setContentView(sheet);
        sheet.findViewById(R.id.watermark_close).setOnClickListener(this::closeWatermarkDialog);
        sheet.findViewById(R.id.watermark_save).setOnClickListener(v -> saveWatermarkSettings(draft, v));
        settingsDialog.show();
        Window window = settingsDialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawableResource(android.R.color.transparent);
            window.setLayout(pages.getWidth(), Math.round(pages.getHeight() * 0.87f));
            window.setGravity(Gravity.BOTTOM);
            window.setDimAmount(0.12f);
            // The window resizes for the keyboard so the text inputs stay visible.
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
    }

    /**
     * A mode change drops any pending collage replacement. An export result not yet shown opens
     * its result dialog once.
     * An unsaved draft offers a resume prompt, but an empty one is marked as asked without a
     * prompt.
     */
    void selectMode(int mode) {
        if (photoModel != null && captureBusy()) return;
        cancelCountdown();
        // A pending collage replacement is only dropped when the mode really changes.
        if (selectedMode != mode) collageReplace = -1;
        selectedMode = mode;
        HomeCollageDialogs collage = collageUi;
        if (collage != null) {
            boolean active = mode == 1;
            collage.collageActive = active;
            collage.refreshUi();
            HomeCollageModel model = collage.model;
            HomeEntry notice = model.exportLive.getValue();
            // The result dialog opens once: the notice is marked selected before it is shown.
            if (active && notice != null && !notice.selected) {
                notice.selected = true;
                collage.showResultDialog(notice);
            }
            CollageParams state = model.messages.getValue();
            if (active && !collage.resumePending && state != null && !state.busy) {
                // An empty draft only sets resumePending, so no prompt appears for it.
                if (state.images.isEmpty()) collage.resumePending = true;
                else collage.showResumeDialog();
            }
        }
        // Coming back to single mode shows the last photo state text again, which collage mode may
        // have replaced.
        if (mode == 0 && photoModel != null && photoModel.state.getValue() != null) {
            ((TextView) homePage.findViewById(R.id.home_photo_status))
                    .setText(photoModel.state.getValue().name);
        }
        int[] modes = {R.id.home_mode_0, R.id.home_mode_1, R.id.home_mode_2};
        for (int i = 0; i < modes.length; i++) {
            TextView label = homePage.findViewById(modes[i]);
            label.setTextColor(i == mode ? AMBER : 0xFFADB3B6);
            label.setTypeface(null, i == mode ? Typeface.BOLD : Typeface.NORMAL);
            label.setSelected(i == mode);
        }
        refreshWatermark();
        updateCamera();
    }

    /**
     * Restores a requested collage draft once: the request and the intent extra are cleared first,
     * so a recreated activity won't restore it again.
     */
    private void restoreRequestedCollage() {
        if (pendingCollageRestore == null || collageModel == null || collageModel.busy) return;
        String draftName = pendingCollageRestore;
        pendingCollageRestore = null;
        getIntent().removeExtra("restore_collage");
        try {
            File folder = DraftFiles.childDir(new File(getFilesDir(), "collage-drafts"), draftName);
            // A missing folder is turned into an exception so it ends in the same toast as an
            // unreadable draft.
            if (!folder.isDirectory()) throw new IOException();
            showTab(0);
            selectMode(1);
            // Runs after the capture tab and collage mode are shown, so an unsaved collage shot
            // blocks loading another draft.
            if (collageModel.hasPendingData()) {
                Toast.makeText(this, "当前拼拍照片尚未写入，请先在拍摄页重试，再恢复其他草稿",
                        Toast.LENGTH_LONG).show();
                return;
            }
            HomeCollageModel model = collageModel;
            if (!model.hasPendingData()) {
                model.failOperation(new BackgroundTaskRunner(model, folder, 9), "草稿已恢复");
            }
        } catch (Exception e) {
            Toast.makeText(this, "拼拍草稿已清理或无法读取", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Decides which camera runs. The single preview needs a resumed activity, the capture tab, a
     * mode other than dual, accepted privacy and camera permission; dual needs the same with mode
     * 2.
     */
    void updateCamera() {
        if (cameraPreview == null) return;
        boolean permitted = privacyAccepted() && hasCameraPermission();
        boolean preview = cameraResumed && selectedTab == TAB_HOME && selectedMode != 2
                && permitted;
        refreshWatermark();
        homePage.findViewById(R.id.home_switch).setEnabled(
                cameraResumed && selectedTab == TAB_HOME && permitted
                        && !captureBusy());
        homePage.findViewById(R.id.home_shutter).setEnabled(preview && selectedMode != 2 && !captureBusy());
        if (dualUi != null) {
            boolean dual = cameraResumed && selectedTab == TAB_HOME
                    && selectedMode == 2 && permitted;
            // With unchanged visibility, dual capture is only restarted and refreshed; a change
            // swaps the switch label, hides zoom and template, and starts or stops the dual
            // controller.
            if (dualUi.visible == dual) {
                if (dual) {
                    dualUi.startCapture();
                    dualUi.refreshControls();
                }
            } else {
                dualUi.visible = dual;
                dualUi.dualRoot.setVisibility(dual ? View.VISIBLE : View.GONE);
                TextView switchLabel = (TextView) ((LinearLayout) dualUi.rootView.findViewById(R.id.home_switch))
                        .getChildAt(1);
                switchLabel.setText(dual ? "交换位置" : "切换摄像头");
                dualUi.rootView.findViewById(R.id.home_zoom)
                        .setVisibility(dual ? View.GONE : View.VISIBLE);
                ((View) dualUi.rootView.findViewById(R.id.home_template).getParent())
                        .setVisibility(dual ? View.GONE : View.VISIBLE);
                if (dual) {
                    dualUi.rootView.findViewById(R.id.home_flash).setEnabled(false);
                    TextView flash = (TextView) ((LinearLayout) dualUi.rootView
                            .findViewById(R.id.home_flash)).getChildAt(1);
                    flash.setText("闪光关闭");
                }
                if (!dual) {
                    dualUi.cancelCapture();
                    Dialog menu = dualUi.fallbackDialog;
                    if (menu != null) {
                        dualUi.fallbackDialog = null;
                        menu.dismiss();
                    }
                } else {
                    dualUi.needsFallbackRetry = false;
                    // Camera detection and the restart are scheduled once per dual visit; later
                    // calls only reschedule while the slots aren't assigned.
                    if (!dualUi.switchPending) {
                        dualUi.switchPending = true;
                        dualUi.detectCameras();
                        // Only the rear photo exists: finish the pair with step-by-step shooting.
                        if (dualUi.dualModel.photoExists(false) && !dualUi.dualModel.photoExists(true)) {
                            dualUi.concurrentSupported = false;
                            dualUi.fallbackAccepted = true;
                        }
                        dualUi.scheduleRestart();
                    } else if (!dualUi.slotsAssigned) dualUi.scheduleRestart();
                    dualUi.refreshControls();
                    dualUi.startCapture();
                }
            }
        }
        // The single camera stays inactive until the dual controller reports both slots ready;
        // while the single preview should run but they aren't, this call repeats every 80 ms.
        cameraPreview.setActive(preview && (dualUi == null || dualUi.bothSlotsReady()));
        if (preview && dualUi != null && !dualUi.bothSlotsReady()) homePage.postDelayed(
                this::updateCamera, 80);
        // The capture tab shows the privacy or permission message with the matching button; in
        // dual mode with access granted the message is hidden here.
        if (selectedTab == TAB_HOME) {
            if (!privacyAccepted()) {
                showCameraMessage(getString(R.string.home_camera_privacy),
                        getString(R.string.home_camera_welcome));
            } else if (!hasCameraPermission()) {
                boolean asked = getSharedPreferences("app_prefs", MODE_PRIVATE)
                        .getBoolean("home_camera_requested", false);
                showCameraMessage(getString(needsCameraSettings() ? R.string.home_camera_settings_message
                                : asked ? R.string.home_camera_denied : R.string.home_camera_permission_intro),
                        getString(needsCameraSettings() ? R.string.home_camera_settings
                                : R.string.home_camera_allow));
            } else if (selectedMode == 2) {
                homePage.findViewById(R.id.home_camera_access).setVisibility(View.GONE);
            }
        }
    }

    /**
     * The current time is passed so time fields show the moment of binding; the image model then
     * binds the logo views.
     */
    void bindWatermark(View card, WatermarkSettings settings) {
        settings.bindTo(card, System.currentTimeMillis());
        watermarkImages.bindViews(card, settings);
    }

    public void refreshWatermark() {
        // Returns while onCreate has not loaded the watermark yet.
        if (watermark == null) return;
        View card = homePage.findViewById(R.id.home_watermark_card);
        bindWatermark(card, watermark);
        card.setVisibility(watermark.enabled && watermark.hasContent() ? View.VISIBLE : View.GONE);
        // In dual mode the watermark is placed over the dual canvas instead of the camera texture.
        final View preview = selectedMode == 2 && dualUi != null ? dualUi.canvas
                : homePage.findViewById(R.id.home_camera_texture);
        // Skip until the preview has been measured.
        if (preview.getWidth() <= 0 || preview.getHeight() <= 0) return;
        // The card is placed in the overlay's coordinates: a preview at window y 300 under an
        // overlay at y 200 gets offset 100.
        int[] previewPosition = new int[2];
        int[] overlayPosition = new int[2];
        preview.getLocationInWindow(previewPosition);
        homePage.findViewById(R.id.home_preview).getLocationInWindow(overlayPosition);
        BitmapUtils.layoutWatermarkView(card, watermark,
                preview.getWidth(), preview.getHeight(),
                previewPosition[0] - overlayPosition[0],
                previewPosition[1] - overlayPosition[1], 1f);

        View header = homePage.findViewById(R.id.home_camera_header);
        boolean overlaps = card.getVisibility() == View.VISIBLE && Rect.intersects(
                new Rect(card.getLeft(), card.getTop(), card.getRight(), card.getBottom()),
                new Rect(header.getLeft(), header.getTop(), header.getRight(), header.getBottom()));
        // Give the top bar a dark background while the watermark lies under it.
        header.setBackgroundColor(overlaps ? 0xE6101416 : 0x00000000);
    }

    /**
     * One decimal with Locale.US, so zoom 1.5 reads "1.5×" with a dot in every locale.
     */
    private void updateZoomLabel() {
        ((TextView) homePage.findViewById(R.id.home_zoom)).setText(
                String.format(Locale.US, "%.1f×", cameraPreview.zoom));
    }

    private SharedPreferences watermarkPrefs() {
        return getSharedPreferences("home_watermark", MODE_PRIVATE);
    }

    /**
     * The navigation page key follows the selected tab.
     */
    @Override public String navigationPageKey() { return AdStrategyParser.PAGE_KEYS[selectedTab]; }
    /**
     * Every touch goes to the selected tab's dispatcher before normal dispatch; the result of
     * dispatch is not changed.
     */
    @Override public boolean dispatchTouchEvent(MotionEvent event) {
        if (adEngines[selectedTab] != null) adEngines[selectedTab].trackTouch(event);
        return super.dispatchTouchEvent(event);
    }
    /**
     * Finds the tab whose page key equals from. Only a return to one of the listed activities
     * stores an event, and consumeReturn reports it at once while resumed; otherwise onResume
     * reports it.
     */
    @Override public void onAdPageReturned(String from, String to) {
        for (int i = 0; i < 4; i++) {
            if (AdStrategyParser.PAGE_KEYS[i].equals(from)) {
                if (i >= 0 && i < adEvents.flags.length) {
                    String[] names = {"Settings", "About", "ToolPhotoPicker", "ImageEditor", "BatchWatermark",
                            "ImageCompression", "AlbumCollage", "GifMaker", "GifResult", "WorkDetail",
                            "ToolDrafts", "ToolSaveSettings", "WatermarkAssets", "WatermarkPresets",
                            "WatermarkFavorites", "Help"};
                    for (String name : names) {
                        if (AdStrategyParser.toPageKey("com.dorrato.dgncamera.home." + name + "Activity").equals(to)) {
                            adEvents.values = new ValueSlots(i, to);
                            break;
                        }
                    }
                }
                consumeReturn();
                return;
            }
        }
    }

    @Override
    public void onCreate(@Nullable Bundle bundle) {
        super.onCreate(bundle);
        // Content is drawn edge to edge; applyWindowInsets then pads pages so the UI stays clear
        // of the bars.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        pages = new FrameLayout(this);
        homePage = getLayoutInflater().inflate(R.layout.activity_home, pages, false);
        pages.addView(homePage);
        setContentView(pages);
        imageTools = new ImageToolsPage(this, homePage);
        workLibrary = new WorksPanel(this, homePage, bundle);
        // A restore request in the starting intent is held until the collage state is ready, when
        // onCollageStateChanged runs it.
        pendingCollageRestore = getIntent().getStringExtra("restore_collage");
        ViewCompat.setOnApplyWindowInsetsListener(pages, HomeActivity::applyWindowInsets);
        getWindow().setStatusBarColor(0);
        getWindow().setNavigationBarColor(0);
        WindowInsetsControllerCompat insetsController = WindowCompat.getInsetsController(getWindow(), pages);
        insetsController.setAppearanceLightStatusBars(false);
        insetsController.setAppearanceLightNavigationBars(false);
        ViewCompat.requestApplyInsets(pages);
        watermark = WatermarkSettings.load(watermarkPrefs());
        watermarkImages = new ViewModelProvider(this).get(HomeWatermarkImages.class);
        watermarkImages.messages.observe(this, this::onWatermarkImagesChanged);
        bindHomeUi();
        // Saved settings are normalised: flash to 0..2, timer to 0/3/5/10, ratio to 0..3.
        flashSetting = Math.max(0, Math.min(2, cameraSettings().getInt("flash", 0)));
        timerSeconds = cameraSettings().getInt("timer", 0);
        if (timerSeconds != 3 && timerSeconds != 5 && timerSeconds != 10) timerSeconds = 0;
        ratioSetting = Math.max(0, Math.min(3, cameraSettings().getInt("ratio", 0)));
        gridSetting = cameraSettings().getBoolean("grid", false);
        photoModel = new ViewModelProvider(this).get(HomePhotoModel.class);
        collageModel = new ViewModelProvider(this).get(HomeCollageModel.class);
        collageModel.messages.observe(this, this::onCollageStateChanged);
        collageUi = new HomeCollageDialogs(this, homePage, pages, collageModel, new HomeCameraCallbacks(this),
                bundle != null && bundle.getBoolean("collage_asked"));
        if (bundle != null) {
            collageReplace = bundle.getInt("collage_replace", -1);
            collageExportPermission = bundle.getBoolean("collage_export_permission");
            String photo = bundle.getString("selected_photo");
            if (photo != null) selectedPhoto = Uri.parse(photo);
        }
        photoModel.state.observe(this, this::onPhotoStatusChanged);
        homePage.findViewById(R.id.home_photo_status).setOnClickListener(this::onCaptureButtonClicked);
        homePage.findViewById(R.id.home_shutter).setOnClickListener(this::onShutterClicked);
        homePage.findViewById(R.id.home_album).setOnClickListener(this::onAlbumClicked);
        cameraPreview = new HomeCameraController(this,
                (TextureView) homePage.findViewById(R.id.home_camera_texture), new HomeCameraCallbacks(this));
        if (bundle != null) {
            int facing = bundle.getInt("camera_facing", 1);
            // Only facing 0 is kept as is; any other saved value becomes 1.
            cameraPreview.preferredFacing = facing == 0 ? facing : 1;
        }
        dualModel = new ViewModelProvider(this).get(HomeDualModel.class);
        dualUi = new DualCameraController(this, homePage, dualModel, photoModel, new HomeCameraCallbacks(this));
        homePage.findViewById(R.id.home_more).setOnClickListener(this::onSettingsClicked);
        homePage.findViewById(R.id.home_flash).setOnClickListener(this::openCameraSettings);
        homePage.findViewById(R.id.home_zoom).setOnClickListener(this::onZoomClicked);
        homePage.findViewById(R.id.home_preview).addOnLayoutChangeListener(this::onPreviewLayoutChanged);
        ScaleGestureDetector detector = new ScaleGestureDetector(this, new PinchZoomListener(this));
        homePage.findViewById(R.id.home_camera_texture).setOnTouchListener(
                (v, event) -> onPreviewTouch(detector, v, event));
        homePage.findViewById(R.id.home_camera_allow).setOnClickListener(this::onCameraAccessClicked);
        homePage.findViewById(R.id.home_camera_tools).setOnClickListener(this::onToolsClicked);
        homePage.findViewById(R.id.home_switch).setOnClickListener(this::onSwitchCameraClicked);
        if (bundle != null) {
            selectedTab = Math.max(0, Math.min(3, bundle.getInt(STATE_TAB, 0)));
        }
        // The dispatchers must exist before showTab, which reads adEngines for the selected tab.
        for (int i = 0; i < adEngines.length; i++) {
            adEngines[i] = new AdDispatcher(this, AdStrategyParser.PAGE_KEYS[i]);
        }
        // Both run while cameraResumed is still false, so no preview opens until onResume.
        showTab(selectedTab);
        selectMode(bundle != null ? Math.max(0, Math.min(2, bundle.getInt("shoot_mode", 0))) : 0);
        getOnBackPressedDispatcher().addCallback(this, new AdBackPressedCallback(this, 3));
    }

    /**
     * Cameras are marked inactive and paused before closing, and their display and surface
     * listeners are removed; pending dual callbacks are removed and the ad dispatchers reset
     * before super.onDestroy.
     */
    @Override
    public void onDestroy() {
        WorksPanel works = workLibrary;
        if (works != null) {
            works.destroyed = true;
            // The works panel is marked destroyed, its request id is increased and its executor is
            // stopped before its feed ads are destroyed.
            works.requestId++;
            works.executor.shutdownNow();
            for (FeedAdController ad : works.panels) {
                if (ad != null) ad.onDestroy();
            }
        }
        DualCameraController controller = dualUi;
        if (controller != null) {
            controller.destroyed = true;
            controller.cancelCapture();
            Dialog menu = controller.fallbackDialog;
            if (menu != null) {
                controller.fallbackDialog = null;
                menu.dismiss();
            }
            for (HomeCameraController camera : controller.slots) {
                camera.active = false;
                camera.paused = true;
                camera.closeCamera();
                camera.displayManager.unregisterDisplayListener(camera.displayListener);
                camera.textureView.setSurfaceTextureListener(null);
            }
            controller.mainHandler.removeCallbacksAndMessages(null);
        }
        if (settingsDialog != null) settingsDialog.dismiss();
        if (collageUi != null) collageUi.dismissDialog();
        HomeCameraController camera = cameraPreview;
        if (camera != null) {
            camera.active = false;
            camera.paused = true;
            camera.closeCamera();
            camera.displayManager.unregisterDisplayListener(camera.displayListener);
            camera.textureView.setSurfaceTextureListener(null);
        }
        if (exitDialog != null) exitDialog.dismiss();
        if (exitFeedAd != null) exitFeedAd.onDestroy();
        if (toolsFeedAd != null) toolsFeedAd.onDestroy();
        for (AdDispatcher engine : adEngines) {
            if (engine != null) engine.reset();
        }
        super.onDestroy();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes restoreRequestedCollage remove the extra from this new intent rather
        // than from the old one.
        setIntent(intent);
        pendingCollageRestore = intent.getStringExtra("restore_collage");
        restoreRequestedCollage();
    }

    @Override
    public void onPause() {
        cancelCountdown();
        // cameraResumed goes false before updateCamera, so this updateCamera call stops the
        // previews.
        cameraResumed = false;
        updateTabFeedAds();
        watermarkClock.removeCallbacks(watermarkTick);
        updateCamera();
        // With loaded false, return events are only stored and page enters wait for onResume.
        adEvents.loaded = false;
        if (exitFeedAd != null) exitFeedAd.setEnabled(false);
        for (AdDispatcher engine : adEngines) {
            if (engine != null) engine.pageEnterReported = false;
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        // cameraResumed goes true before the camera and ad work below, which all check it.
        super.onResume();
        cameraResumed = true;
        updateTabFeedAds();
        if (watermarkImages != null) {
            // The watermark is reread from preferences on each resume, then its images are
            // reloaded.
            watermark = WatermarkSettings.load(watermarkPrefs());
            watermarkImages.reload();
        }
        if (imageTools != null && selectedTab == 1) imageTools.refreshRecentTools();
        if (workLibrary != null && selectedTab == 2) workLibrary.reload();
        // The pending tick is removed before the tick runs now, so two pending ticks don't pile
        // up.
        watermarkClock.removeCallbacks(watermarkTick);
        watermarkTick.run();
        updateCamera();
        // Replays a grant that came while paused; cameraResumed is already true, so
        // onSavePermissionResult passes its resume check.
        if (savePermissionResumePending) {
            savePermissionResumePending = false;
            onSavePermissionResult(true);
        }
        for (AdDispatcher engine : adEngines) {
            if (engine != null) {
                engine.pageEnterReported = true;
                if (engine.pendingEnter) {
                    engine.pendingEnter = false;
                    engine.reportPlanTrigger("page_enter", "", "");
                }
            }
        }
        // An exit dialog still open keeps its ad and re-enables it; otherwise an ad is prepared
        // for the next dialog.
        if (exitFeedAd != null && exitDialog != null && exitDialog.isShowing()) {
            exitFeedAd.setEnabled(true);
        } else {
            prepareExitAd();
        }
        // loaded is set before the first-visit report and consumeReturn, so the tab entry and any
        // stored return event are sent now.
        adEvents.loaded = true;
        if (!adEvents.flags[selectedTab]) {
            adEvents.flags[selectedTab] = true;
            adEngines[selectedTab].onPageEnter();
        }
        consumeReturn();
    }

    /**
     * The keys mirror those read in onCreate; the bundle is also given to WorksPanel there,
     * together with its scroll rows, filter and selection written here.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        WorksPanel works = workLibrary;
        if (works != null) {
            works.saveScrollState();
            for (int i = 0; i < 4; i++) {
                bundle.putParcelable("works_row_position_" + i, works.savedScroll[i]);
            }
            bundle.putInt("works_filter", works.selectedFilter);
            bundle.putStringArrayList("works_selected", new ArrayList<>(works.selected));
        }
        bundle.putInt(STATE_TAB, selectedTab);
        bundle.putInt("shoot_mode", selectedMode);
        bundle.putInt("collage_replace", collageReplace);
        bundle.putBoolean("collage_asked", collageUi != null && collageUi.resumePending);
        bundle.putBoolean("collage_export_permission", collageExportPermission);
        if (selectedPhoto != null) bundle.putString("selected_photo", selectedPhoto.toString());
        if (cameraPreview != null) bundle.putInt("camera_facing", cameraPreview.preferredFacing);
        super.onSaveInstanceState(bundle);
    }
}
