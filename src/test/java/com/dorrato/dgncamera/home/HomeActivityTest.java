/*
 * Exercises HomeActivity under Robolectric with a shadow camera: tabs and back handling, the
 * permission overlay, shutter capture with a failed and then retried gallery save, the settings
 * sheet with timer, ratio, grid, zoom and lens switch, and the watermark editor with its style
 * sheet, favourites and clock. setUp stores privacy acceptance, grants the camera permission and
 * registers one back lens built by lens. The tests play the device's part by hand. startPreview
 * supplies the surface and a finished first frame, and deliver hands a JPEG to the pending
 * capture. idle drains the main looper after each step, so posted work has run before anything is
 * asserted.
 */
package com.dorrato.dgncamera.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.params.StreamConfiguration;
import android.hardware.camera2.params.StreamConfigurationDuration;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProvider;

import com.dorrato.dgncamera.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** Home: tab shell, camera preview, single photo, camera settings and the watermark editor. */
@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {
    /**
     * Set afresh in setUp before each test.
     */
    private Application app;

    /** A camera as the device reports it: facing, sizes, zoom and flash. */
    private static CameraCharacteristics lens(int facing) throws Exception {
        // The controller reads these values back: a 4000×3000 active array, a 4× maximum digital
        // zoom, flash present and sensor orientation 90.
        CameraCharacteristics c = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics s = Shadow.extract(c);
        s.set(CameraCharacteristics.LENS_FACING, facing);
        s.set(CameraCharacteristics.SENSOR_ORIENTATION, 90);
        s.set(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM, 4f);
        s.set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, new Rect(0, 0, 4000, 3000));
        s.set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
        s.set(CameraCharacteristics.CONTROL_AE_AVAILABLE_MODES, new int[] {1, 2, 3});
        // Two output sizes of the same 4:3 shape, since 1440 / 1080 = 3264 / 2448 ≈ 1.333.
        StreamConfiguration[] sizes = {new StreamConfiguration(0x22, 1440, 1080, false),
                new StreamConfiguration(0x21, 3264, 2448, false)};
        StreamConfigurationDuration[] none = {};
        // The map is built by reflection from a public constructor chosen by its parameter count
        // of 18. Sizes go first, empty durations into the next two slots and false into the last;
        // every other argument stays null. If no constructor has 18 parameters, no map is set.
        for (Constructor<?> k : StreamConfigurationMap.class.getConstructors()) {
            if (k.getParameterCount() != 18) continue;
            Object[] args = new Object[18];
            args[0] = sizes;
            args[1] = none;
            args[2] = none;
            args[17] = false;
            s.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, (StreamConfigurationMap) k.newInstance(args));
        }
        return c;
    }

    @Before public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The view-model factory keeps the first test's application in a static field.
        ReflectionHelpers.setStaticField(ViewModelProvider.AndroidViewModelFactory.class, "sInstance", null);
        // commit writes synchronously, so the flag is already stored when the activity first reads
        // it.
        app.getSharedPreferences("app_prefs", 0).edit().putBoolean("privacy_accepted", true).commit();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // Camera 0 is the only lens until a test adds another one.
        shadowOf(app.getSystemService(CameraManager.class)).addCamera("0", lens(CameraCharacteristics.LENS_FACING_BACK));
    }

    /**
     * Runs every task posted to the main looper up to now, including callbacks that camera and
     * save code posted back.
     */
    private static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    private HomeActivity launch() {
        // setup() takes the activity through create, start and resume, and idle then runs whatever
        // those steps posted.
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        idle();
        return activity;
    }

    /**
     * Idles after the click, so handlers that post their work have finished before the caller
     * asserts.
     */
    private static void click(View root, int id) { root.findViewById(id).performClick(); idle(); }

    /** Plays the device: the texture's surface arrives and the first preview frame completes. */
    private static void startPreview(HomeActivity activity) {
        // No real surface arrives under Robolectric, so the listener is called by hand. The null
        // request and result are enough for the first-frame callback, after which the controller
        // reports it is ready for capture.
        TextureView texture = activity.homePage.findViewById(R.id.home_camera_texture);
        SurfaceTexture surface = new SurfaceTexture(false);
        texture.setSurfaceTexture(surface);
        activity.cameraPreview.onSurfaceTextureAvailable(surface, texture.getWidth(), texture.getHeight());
        idle();
        HomeCameraController camera = activity.cameraPreview;
        camera.captureCallback.onCaptureCompleted(camera.captureSession, null, null);
        idle();
    }

    @Test public void tabsKeepStateAndBackEndsInExitDialog() {
        // The controller is kept so that the activity can be recreated from its saved state.
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        HomeActivity activity = controller.get();
        // Tab 2 shows the works page and hides the capture page.
        click(activity.homePage, R.id.home_nav_2);
        assertEquals(View.VISIBLE, activity.homePage.findViewById(R.id.works_page).getVisibility());
        assertEquals(View.GONE, activity.homePage.findViewById(R.id.home_capture_page).getVisibility());
        // After recreation, the selected tab must come back as 2.
        activity = controller.recreate().get();
        idle();
        assertEquals(2, activity.selectedTab);
        // Back from another tab first returns to tab 0 rather than offering to exit.
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(0, activity.selectedTab);
        // A running save holds the capture tab.
        activity.photoModel.state.setValue(new PhotoResult(3, "正在保存…", null));
        // With a state of kind 3 set, tapping tab 1 leaves the selection at 0.
        click(activity.homePage, R.id.home_nav_1);
        assertEquals(0, activity.selectedTab);
        // Back on tab 0 shows the exit dialog, and its confirm button finishes the activity.
        activity.getOnBackPressedDispatcher().onBackPressed();
        idle();
        Dialog exit = ShadowDialog.getLatestDialog();
        assertTrue(exit.isShowing());
        exit.findViewById(R.id.home_exit_confirm).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test public void previewOpensBackLensAndOverlayAsksForPermission() {
        // Denied at first, so the launch shows the overlay with its introduction text.
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        HomeActivity activity = launch();
        View page = activity.homePage;
        assertEquals(View.VISIBLE, page.findViewById(R.id.home_camera_access).getVisibility());
        assertEquals(app.getString(R.string.home_camera_permission_intro),
                ((TextView) page.findViewById(R.id.home_camera_message)).getText().toString());
        // Allow requests the camera permission and records in app_prefs that the request was made.
        click(page, R.id.home_camera_allow);
        assertEquals(Manifest.permission.CAMERA,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertTrue(app.getSharedPreferences("app_prefs", 0).getBoolean("home_camera_requested", false));

        // A second launch after granting opens camera 0, reaches readiness and hides the overlay.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        activity = launch();
        startPreview(activity);
        assertEquals("0", activity.cameraPreview.cameraDevice.getId());
        assertTrue(activity.cameraPreview.isReadyForCapture());
        assertEquals(View.GONE, activity.homePage.findViewById(R.id.home_camera_access).getVisibility());
    }

    /**
     * Native graphics mode makes JPEG encoding and decoding yield real pixels, which
     * assertWatermarked inspects.
     */
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test public void shutterSavesWatermarkedPhotoToGalleryAndRetries() throws Exception {
        HomeActivity activity = launch();
        startPreview(activity);
        View page = activity.homePage;
        // A square frame: the saved photo is cropped to the preview's aspect.
        byte[] jpeg = HomeCollageTest.jpeg(400, 400, FRAME);

        // Robolectric's MediaStore: the first row cannot be written (a full disk), the second can.
        shadowOf(app.getContentResolver()).registerOutputStream(
                Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1"), new OutputStream() {
                    // Every byte written to row 1 throws, so the first save fails partway through
                    // its write.
                    @Override public void write(int b) throws IOException { throw new IOException("full"); }
                });
        // The shutter leaves a pending capture callback, and deliver then plays the camera's JPEG
        // into it.
        click(page, R.id.home_shutter);
        deliver(activity.cameraPreview, jpeg);
        // Kind 4 follows the failed write, and the photo stays pending so it can be retried.
        PhotoResult result = await(activity, 4);
        assertTrue(result.name.startsWith("保存失败"));
        assertTrue(activity.photoModel.hasPending());

        ByteArrayOutputStream gallery = new ByteArrayOutputStream();
        shadowOf(app.getContentResolver()).registerOutputStream(
                Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "2"), gallery);
        // With a photo pending, tapping the status line retries the save. The retry goes to row 2
        // and ends in kind 5.
        click(page, R.id.home_photo_status);
        result = await(activity, 5);
        assertEquals("已保存到相册 · 含水印", result.name);
        assertWatermarked(BitmapFactory.decodeByteArray(gallery.toByteArray(), 0, gallery.size()),
                page.findViewById(R.id.home_camera_texture));
        // Insert 1, counted from 0, is the retry, and it must be filed under this relative path.
        assertEquals("Pictures/OmniCamera", shadowOf(app.getContentResolver()).getInsertStatements()
                .get(1).getContentValues().getAsString(MediaStore.Images.Media.RELATIVE_PATH));
        // A successful save also stores the last_saved preference.
        assertNotNull(app.getSharedPreferences("home_photo", 0).getString("last_saved", null));
        assertEquals(result.name, ((TextView) page.findViewById(R.id.home_photo_status)).getText().toString());

        // With nothing pending the status line previews the last photo.
        click(page, R.id.home_photo_status);
        // With nothing pending, the same tap opens an AlertDialog preview instead of retrying.
        assertTrue(ShadowDialog.getLatestDialog() instanceof androidx.appcompat.app.AlertDialog);
    }

    /**
     * The single colour of the delivered frame. Every pixel that near finds close to it counts as
     * untouched.
     */
    private static final int FRAME = 0xFF3366CC;

    /** The preview's aspect, the watermark in the bottom-left corner and the frame elsewhere. */
    private static void assertWatermarked(Bitmap saved, View preview) {
        // Samples every second pixel in each direction. A pixel away from FRAME must lie left of
        // 7/10 of the width and below half the height; at 300×400 that means x < 210 and y > 200.
        // More than 100 such pixels prove that a watermark was drawn, and the aspect must match
        // the preview's within 0.01.
        int w = saved.getWidth(), h = saved.getHeight(), marked = 0;
        assertEquals((float) preview.getWidth() / preview.getHeight(), (float) w / h, 0.01f);
        for (int y = 0; y < h; y += 2) {
            for (int x = 0; x < w; x += 2) {
                if (near(saved.getPixel(x, y), FRAME)) continue;
                assertTrue("changed at " + x + "," + y, x < w * 7 / 10 && y > h / 2);
                marked++;
            }
        }
        assertTrue(marked > 100);
    }

    /** The same colour, give or take JPEG's rounding. */
    static boolean near(int pixel, int color) {
        // Sums the red, green and blue distances and ignores alpha. 0x3366CC against 0x3868C9
        // differs by 5 + 2 + 3 = 10 and passes, while any total of 24 or more fails.
        return Math.abs(Color.red(pixel) - Color.red(color)) + Math.abs(Color.green(pixel) - Color.green(color))
                + Math.abs(Color.blue(pixel) - Color.blue(color)) < 24;
    }

    /** What JpegImageListener does with the JPEG the camera delivers for the pending capture. */
    private static void deliver(HomeCameraController camera, byte[] jpeg) {
        // The field is cleared before onData runs, and the callback receives lastCaptureTime as
        // the shot's time.
        EncodeCallback callback = camera.pendingCallback;
        camera.pendingCallback = null;
        callback.onData(jpeg, camera.lastCaptureTime);
        idle();
    }

    /** Two fingers, the first at (10, 10) and the second at (60, 60). */
    private static MotionEvent pinch(int action) {
        // Pointer 0 keeps the default id 0 and pointer 1 gets id 1. The event time is 20, with two
        // pointers and x and y precision of 1.
        MotionEvent.PointerProperties[] ids = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        MotionEvent.PointerCoords[] at = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        ids[1].id = 1;
        at[0].x = at[0].y = 10;
        at[1].x = at[1].y = 60;
        return MotionEvent.obtain(0, 20, action, 2, ids, at, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    private static PhotoResult await(HomeActivity activity, int kind) throws InterruptedException {
        // Polls up to 200 times, 20 ms apart, for about four seconds in all. Each round drains the
        // main looper and also sleeps, so that real background threads can move on.
        for (int i = 0; i < 200; i++) {
            idle();
            PhotoResult state = activity.photoModel.state.getValue();
            if (state != null && state.kind == kind) return state;
            Thread.sleep(20);
        }
        throw new AssertionError("photo state " + activity.photoModel.state.getValue().name);
    }

    @Test public void settingsSheetZoomAndLensSwitch() throws Exception {
        HomeActivity activity = launch();
        startPreview(activity);
        View page = activity.homePage;
        // Tapping home_flash shows the settings sheet, whose root is found through its timer row.
        click(page, R.id.home_flash);
        View sheet = ShadowDialog.getLatestDialog().findViewById(R.id.camera_setting_timer).getRootView();
        click(sheet, R.id.camera_timer_5);
        // Ratio 11 is stored as ratio 1, and the preview's layout becomes square.
        click(sheet, R.id.camera_ratio_11);
        click(sheet, R.id.camera_setting_grid);
        assertEquals(5, activity.cameraSettings().getInt("timer", 0));
        assertEquals(1, activity.cameraSettings().getInt("ratio", 0));
        View texture = page.findViewById(R.id.home_camera_texture);
        assertEquals(texture.getLayoutParams().width, texture.getLayoutParams().height);
        assertEquals(View.VISIBLE, page.findViewById(R.id.home_camera_grid).getVisibility());
        click(sheet, R.id.camera_setting_done);

        // The timer counts down before the shot.
        click(page, R.id.home_shutter);
        assertEquals("5", ((TextView) page.findViewById(R.id.home_camera_countdown)).getText().toString());
        // Six seconds covers the five-second countdown, after which a capture is pending.
        // failCapture then ends that capture before the zoom checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertNotNull(activity.cameraPreview.pendingCallback);
        activity.cameraPreview.failCapture("x");
        idle();

        click(page, R.id.home_zoom);
        // As a drag of the zoom bar to progress 100.
        ReflectionHelpers.callInstanceMethod(ProgressBar.class,
                ShadowDialog.getLatestDialog().findViewById(R.id.camera_setting_zoom), "setProgressInternal",
                ClassParameter.from(int.class, 100), ClassParameter.from(boolean.class, true),
                ClassParameter.from(boolean.class, false));
        // Progress 100 must give zoom 2, both on the live controller and in the stored zoom_1
        // setting.
        assertEquals(2f, activity.cameraPreview.zoom, 0.01f);
        assertEquals(2f, activity.cameraSettings().getFloat("zoom_1", 1f), 0.01f);
        ShadowDialog.getLatestDialog().dismiss();

        click(page, R.id.home_switch);
        // With only a back lens, switching shows the missing-lens toast. Once camera 1 is added,
        // switching sets the preferred facing to front.
        assertEquals(app.getString(R.string.home_camera_missing_lens), ShadowToast.getTextOfLatestToast());
        shadowOf(app.getSystemService(CameraManager.class)).addCamera("1", lens(CameraCharacteristics.LENS_FACING_FRONT));
        click(page, R.id.home_switch);
        assertEquals(CameraCharacteristics.LENS_FACING_FRONT, activity.cameraPreview.preferredFacing);
    }

    @Test public void watermarkEditorStyleTemplatesAndClock() {
        HomeActivity activity = launch();
        View page = activity.homePage;
        click(page, R.id.home_edit);
        View sheet = ShadowDialog.getLatestDialog().findViewById(R.id.watermark_save).getRootView();
        ((EditText) sheet.findViewById(R.id.watermark_input_1)).setText("浇筑");
        // After this toggle, the fields line shows only the content entered above.
        click(sheet, R.id.watermark_visible_4);
        assertEquals("施工内容：浇筑",
                ((TextView) sheet.findViewById(R.id.home_watermark_fields)).getText().toString());
        click(sheet, R.id.watermark_open_style);
        View style = ShadowDialog.getLatestDialog().findViewById(R.id.watermark_style_apply).getRootView();
        click(style, R.id.watermark_color_2);
        // A pinch whose first finger lifts leaves the card where it is when the other finger moves on.
        View card = style.findViewById(R.id.home_watermark_card);
        // Down at (10, 10), a second finger at (60, 60), then the first finger lifts and a move
        // arrives at (60, 60). The remaining finger is already there, so the card must not jump,
        // and its stored x stays 0.
        card.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        card.dispatchTouchEvent(pinch(MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT));
        card.dispatchTouchEvent(pinch(MotionEvent.ACTION_POINTER_UP));
        card.dispatchTouchEvent(MotionEvent.obtain(0, 30, MotionEvent.ACTION_MOVE, 60, 60, 0));
        click(style, R.id.watermark_style_apply);
        // Nothing is stored until apply, so these values come from the style sheet's apply click.
        android.content.SharedPreferences prefs = app.getSharedPreferences("home_watermark", 0);
        assertEquals("浇筑", prefs.getString("content", ""));
        assertFalse(prefs.getBoolean("time_visible", true));
        assertEquals(2, prefs.getInt("color", 0));
        // The default of -1 would mean x was never saved, while 0 shows the card kept its place.
        assertEquals(0f, prefs.getFloat("x", -1f), 0f);
        assertEquals("施工内容：浇筑",
                ((TextView) page.findViewById(R.id.home_watermark_fields)).getText().toString());

        // A chosen template other than 3 goes on to the photo picker of the image tools.
        activity.openWatermarkFavorites();
        // The favourites screen is started for a result, which the test answers with template 5.
        Intent favorites = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(favorites, Activity.RESULT_OK, new Intent().putExtra("watermark_template", 5));
        Intent picker = shadowOf(activity).getNextStartedActivity();
        assertEquals(ToolPhotoPickerActivity.class.getName(), picker.getComponent().getClassName());
        assertEquals(5, picker.getIntExtra("watermark_template", -1));

        // The clock refreshes the card time while resumed.
        TextView time = page.findViewById(R.id.home_watermark_time);
        // Blanked so that a refresh shows up as non-empty text after two seconds of looper time.
        time.setText("");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(time.getText().toString().isEmpty());
    }
}
