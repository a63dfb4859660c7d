/*
 * Base for tool screens built in code: onCreate inflates a shared layout with a back button,
 * title, status line and a body container, and subclasses add text and buttons to that body.
 * perform() runs one BlockingTask at a time on a single worker thread. While the task runs, the
 * busy flag makes further perform() calls and button clicks do nothing, until the result is posted
 * back to the UI thread. The worker is shut down in onDestroy.
 */
package com.dorrato.dgncamera.home;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import com.dorrato.dgncamera.R;
import com.dorrato.dgncamera.activity.AdPageActivity;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import welvevan.AdStrategyParser;

abstract class ToolPageActivity extends AdPageActivity {
    protected final ExecutorService worker = Executors.newSingleThreadExecutor();
    protected LinearLayout body;
    /**
     * Set by perform() and cleared on the UI thread once the task's result is handled.
     */
    protected boolean busy;

    public ToolPageActivity() {}

    /**
     * Uses the runtime class name, so each subclass gets its own page key.
     */
    @Override public String adPageKey() {
        return AdStrategyParser.toPageKey(getClass().getName());
    }

    @Override public void onCreate(Bundle b) {
        // body is assigned here, so button() works only after this onCreate has run.
        super.onCreate(b); setContentView(R.layout.activity_tool_page); body = findViewById(R.id.tool_page_body);
        findViewById(R.id.tool_page_back).setOnClickListener(v -> finish());
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false); View root = findViewById(R.id.tool_page_root);
        ViewCompat.setOnApplyWindowInsetsListener(root, (v, insets) -> { Insets s = insets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout()); v.setPadding(s.left, s.top, s.right, s.bottom); return insets; });
        WindowCompat.getInsetsController(getWindow(), root).setAppearanceLightStatusBars(false); WindowCompat.getInsetsController(getWindow(), root).setAppearanceLightNavigationBars(false);
    }
    @Override public void onDestroy() { worker.shutdown(); super.onDestroy(); }
    /**
     * Rounds dp to pixels by the screen density: at density 2.75, 48 dp becomes 132 px.
     */
    public int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }
    public void title(String text) { ((TextView) findViewById(R.id.tool_page_title)).setText(text); }
    public void status(String text) { ((TextView) findViewById(R.id.tool_page_status)).setText(text); }
    /**
     * setTextSize(float) takes sp units; the text is white with 8 dp of vertical padding.
     */
    public TextView text(String value, int size) { TextView t = new TextView(this); t.setText(value); t.setTextColor(Color.WHITE); t.setTextSize(size); t.setPadding(0, dp(8), 0, dp(8)); return t; }
    public Button button(String text, Runnable action) {
        Button b = new AppCompatButton(this); b.setText(text); b.setAllCaps(false); b.setTextColor(Color.WHITE); b.setBackgroundResource(R.drawable.tools_card); b.setBackgroundTintList(ColorStateList.valueOf(0xFF30383D)); b.setMinHeight(dp(48));
        // Clicks are ignored while a task runs.
        b.setOnClickListener(v -> { if (!busy) action.run(); });
        // Each button is appended at the end of the body at full width.
        body.addView(b, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return b;
    }
    /**
     * Ignored while busy. Both exceptions and OutOfMemoryError are turned into a message, and an
     * empty message counts as success.
     */
    public void perform(BlockingTask task, Runnable success) {
        if (busy) return; busy = true; status("正在处理…");
        worker.execute(() -> {
            String error = "";
            try { task.run(); } catch (Exception | OutOfMemoryError e) { error = BatchTask.compressionErrorMessage(e); }
            // Effectively final copy of the message for the posted lambda.
            String message = error;
            // On failure the data produced so far is kept and the user may retry.
            post(() -> { busy = false; if (message.isEmpty()) { success.run(); return; } status(message.concat("；已有数据保留，可重试")); });
        });
    }
    /**
     * Runs on the UI thread and drops the action once the activity is finishing or destroyed.
     */
    public void post(Runnable runnable) {
        runOnUiThread(() -> { if (!isFinishing() && !isDestroyed()) runnable.run(); });
    }
}
