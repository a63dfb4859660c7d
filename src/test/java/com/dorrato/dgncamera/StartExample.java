/*
 * Drives the launch like a screenshot run: builds the launcher activity from a MAIN/LAUNCHER
 * intent, captures the consent dialog, clicks agree, waits for the welcome ad or for the page to
 * close, captures that, then waits for the page to finish and builds whatever activity it started.
 * show idles the main looper, prints each visible text of the page and the dialog, and draws the
 * decor view into an ARGB bitmap saved as PNG; collect is the recursive text walk it uses.
 */
package com.dorrato.dgncamera;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dorrato.dgncamera.activity.WelcomeActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start: with the stand-in server running, launches the manifest's launcher activity as a
 * phone would, prints what the screen shows and writes PNGs of it under target/ (the consent
 * dialog; after "agree", the welcome ad; then the activity it opens). Run by the README's start
 * command: mvn -B test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample {

    @Test
    public void start() throws Exception {
        StandInServer.ensureRunning();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("com.dorrato.dgncamera", WelcomeActivity.class.getName());
        // setup runs the activity up to resumed, so the consent dialog is already showing when
        // fetched next.
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class, launch).setup().get();
        Dialog consent = ShadowDialog.getLatestDialog();
        show("1-consent", welcome, consent);

        consent.findViewById(R.id.consent_agree).performClick();
        // Stops when the splash overlay gets a child or when the page finishes without ads; either
        // way the screen is captured.
        StandInServer.waitFor(() -> welcome.splashOverlay.getChildCount() > 0 || welcome.isFinishing());
        show("2-welcome-ad", welcome, null);

        StandInServer.waitFor(welcome::isFinishing);
        Intent next = shadowOf(welcome).getNextStartedActivity();
        // Null when the page started nothing, in which case no third image is written.
        if (next != null) {
            Activity opened = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
            // Gives the opened activity one second of main-looper time to run what it posted
            // before capture.
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            show("3-" + opened.getClass().getSimpleName(), opened, null);
        }
    }

    static void show(String name, Activity activity, Dialog dialog) throws Exception {
        ShadowLooper.idleMainLooper();
        View root = activity.getWindow().getDecorView();
        List<String> texts = new ArrayList<>();
        collect(root, texts);
        if (dialog != null) collect(dialog.getWindow().getDecorView(), texts);
        System.out.println("[screen " + name + "] " + activity.getClass().getSimpleName() + ": " + String.join(" | ", texts));

        // Views never laid out have width or height 0; clamping to 1 keeps createBitmap from
        // throwing.
        int width = Math.max(1, root.getWidth());
        int height = Math.max(1, root.getHeight());
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        if (dialog != null) {
            View panel = dialog.getWindow().getDecorView();
            // Dims the page with a 60% black wash, then draws the dialog centred: with a 1080-wide
            // screen and a 900-wide panel the offset is 90.
            canvas.drawColor(0x99000000);
            canvas.save();
            canvas.translate((width - panel.getWidth()) / 2f, (height - panel.getHeight()) / 2f);
            panel.draw(canvas);
            canvas.restore();
        }
        File file = new File("target", "start-" + name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("[screen " + name + "] written " + file.getPath());
    }

    static void collect(View view, List<String> texts) {
        // Hidden or gone views are skipped along with their whole subtree, and newlines are
        // flattened so each text stays on one printed line.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString().replace('\n', ' '));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), texts);
        }
    }
}
