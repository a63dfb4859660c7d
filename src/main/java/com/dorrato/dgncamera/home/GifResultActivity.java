package com.dorrato.dgncamera.home;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import com.bumptech.glide.Glide;
import com.dorrato.dgncamera.R;
import com.dorrato.dgncamera.activity.AdPageActivity;

import welvevan.AdStrategyParser;

/**
 * Result page of the GIF maker: shows the exported GIF ("export" uri) and the draft warning, with
 * preview (replay), share, view in the works detail page and close.
 */
public final class GifResultActivity extends AdPageActivity {
    private Uri export;

    @Override public String adPageKey() { return AdStrategyParser.toPageKey(GifResultActivity.class.getName()); }

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        setContentView(R.layout.activity_gif_result);
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.gif_result_root), new AdPageResultListener(this, 0));
        String value = getIntent().getStringExtra("export");
        if (value == null || value.isEmpty()) { finish(); return; }
        export = Uri.parse(value);
        String warning = getIntent().getStringExtra("draft_warning");
        TextView warningView = findViewById(R.id.gif_result_warning);
        warningView.setText(warning == null ? "" : warning);
        warningView.setVisibility(warning == null || warning.isEmpty() ? View.GONE : View.VISIBLE);
        findViewById(R.id.gif_result_preview).setOnClickListener(new GifResultClickListener(this, 0));
        findViewById(R.id.gif_result_share).setOnClickListener(new GifResultClickListener(this, 1));
        findViewById(R.id.gif_result_view).setOnClickListener(new GifResultClickListener(this, 2));
        findViewById(R.id.gif_result_close).setOnClickListener(new GifResultClickListener(this, 3));
        show();
    }

    private void show() {
        ImageView image = findViewById(R.id.gif_result_image);
        Glide.with(this).clear(image);
        Glide.with(this).asGif().load(export).fitCenter().into(image);
    }

    public static WindowInsetsCompat applyWindowInsets(GifResultActivity activity, View view, WindowInsetsCompat insets) {
        Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
        view.setPadding(bars.left, bars.top, bars.right, bars.bottom);
        return insets;
    }

    public static void onPreviewClick(GifResultActivity activity, View view) { activity.show(); }

    public static void onShareClick(GifResultActivity activity, View view) {
        Intent send = new Intent(Intent.ACTION_SEND).setType("image/gif").putExtra(Intent.EXTRA_STREAM, activity.export)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            activity.startActivity(Intent.createChooser(send, "分享 GIF"));
        } catch (Exception e) {
            Toast.makeText(activity, "没有可用的分享应用", Toast.LENGTH_SHORT).show();
        }
    }

    public static void onViewClick(GifResultActivity activity, View view) {
        activity.startActivity(new Intent(activity, WorkDetailActivity.class).putExtra("uri", activity.export.toString()));
    }

    public static void onCloseClick(GifResultActivity activity, View view) { activity.finish(); }
}
