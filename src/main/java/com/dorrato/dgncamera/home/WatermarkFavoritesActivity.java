/*
 * Shows watermark templates on a tool page in two modes: favorites, which lists only the marked
 * templates, and catalog, which lists all twenty. build() clears and refills the page body each
 * time it runs: from onResume, after a favorite toggle, and when the mode changes. As a result,
 * the rows and star labels reflect the stored favorites. Choosing a template first loads its
 * configuration, and only if that succeeds is the id returned under TEMPLATE. In catalog mode,
 * Back returns to favorites instead of closing the page, and the mode is kept across recreation.
 */
package com.dorrato.dgncamera.home;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.dorrato.dgncamera.R;

import java.util.ArrayList;

public final class WatermarkFavoritesActivity extends ToolPageActivity {
    /**
     * Result extra key that carries the chosen template id back to the caller.
     */
    static final String TEMPLATE = "watermark_template";
    /**
     * True shows every template; false shows only the favorites.
     */
    private boolean catalog;

    private void build() {
        title(catalog ? "全部水印模板" : "收藏水印");
        body.removeAllViews();
        // Clears any earlier message before the page is rebuilt.
        status("");
        findViewById(R.id.tool_page_status).setVisibility(View.GONE);
        body.addView(text("常用模板，随手切换。", 14));
        try {
            ArrayList<Integer> ids = new ArrayList<Integer>();
            // Template ids are 0..19. Favorites mode keeps only the marked ones, and catalog mode
            // lists all 20. row() indexes WatermarkConfig.TEMPLATES directly, so it must hold at
            // least 20 entries.
            if (!catalog) for (int i = 0; i < 20; i++) {
                if (WatermarkImageUtils.isTemplateFavorite(this, i)) ids.add(i);
            }
            if (catalog) for (int i = 0; i < 20; i++) ids.add(i);
            // Only favorites mode can reach this message, because catalog mode always adds twenty
            // ids.
            if (ids.isEmpty()) body.addView(text("暂无收藏水印\n浏览全部模板，点击收藏即可在这里找到。", 18));
            for (int id : ids) row(id);
        } catch (Exception e) {
            body.removeAllViews();
            body.addView(text("收藏读取失败，请重试。", 18));
            button("重新读取", new WatermarkFavoritesRunnable(this, 0));
            return;
        }
        button(catalog ? "返回收藏水印" : "浏览全部模板", new WatermarkFavoritesRunnable(this, 1)).setTextColor(-15039);
        body.addView(text("取消收藏不会删除模板或修改已经保存的作品。\n首页拍摄目前支持工程记录，其余模板用于图片工具。", 13));
    }

    private void goBack() {
        if (catalog) {
            catalog = false;
            build();
        } else finish();
    }

    private void onCatalogToggle() {
        catalog = !catalog;
        build();
    }

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        // Restores the mode after recreation; a fresh start opens in favorites mode.
        catalog = state != null && state.getBoolean("catalog");
        findViewById(R.id.tool_page_back).setOnClickListener(new ClickDispatchListener(this, 4));
    }

    @Override
    public void onResume() {
        super.onResume();
        build();
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        state.putBoolean("catalog", catalog);
        super.onSaveInstanceState(state);
    }

    @Override
    public void onBackPressed() {
        goBack();
    }

    private void onToggle(int id, View row) {
        try {
            // Flips the stored favorite flag and rebuilds, so the star label updates; in favorites
            // mode a template that is no longer a favorite disappears from the list.
            WatermarkImageUtils.setTemplateFavorite(this, id, !WatermarkImageUtils.isTemplateFavorite(this, id));
            build();
        } catch (Exception e) {
            Toast.makeText(this, "收藏保存失败，请重试", Toast.LENGTH_LONG).show();
        }
    }

    private void onSelect(int id, View row) {
        try {
            // Loads the configuration before returning the id, so a template that cannot be read
            // leaves the page open with a toast.
            WatermarkImageUtils.loadTemplate(this, id);
            setResult(RESULT_OK, new Intent().putExtra(TEMPLATE, id));
            finish();
        } catch (Exception e) {
            Toast.makeText(this, "该模板配置无法读取，未切换模板", Toast.LENGTH_LONG).show();
        }
    }

    private void onBackClick(View view) {
        goBack();
    }

    private void row(final int id) {
        // Both id and preset.category index fixed arrays directly, so they must be in range, or
        // build() falls into its error page.
        final RecordTemplate preset = WatermarkConfig.TEMPLATES[id];
        View row = getLayoutInflater().inflate(R.layout.favorite_watermark_row, body, false);
        body.addView(row);
        ((TextView) row.findViewById(R.id.favorite_name)).setText(preset.title);
        ((TextView) row.findViewById(R.id.favorite_category)).setText(WatermarkConfig.CATEGORIES[preset.category]);
        TextView preview = row.findViewById(R.id.favorite_preview);
        try {
            WatermarkConfig config = WatermarkImageUtils.loadTemplate(this, id);
            String time = config.buildText("");
            // The preview puts the title on its own line only when it is visible and not blank,
            // followed by buildText(""). When that text is empty, it shows the preset's fields
            // joined with "、", such as fields {"A","B"} giving "字段：A、B", or a fixed note when the
            // preset has no fields.
            preview.setText((config.titleVisible && !config.title.trim().isEmpty() ? config.title + "\n" : "") + (time.isEmpty() ? (((String[]) preset.fields).length == 0 ? "使用图片拍摄时间，无记录时不显示" : "字段：" + TextUtils.join("、", (String[]) preset.fields)) : time));
        } catch (Exception e) {
            preview.setText("该模板配置无法读取，使用前请修复配置");
        }
        Button fav = row.findViewById(R.id.favorite_toggle);
        // The label reflects the current stored state; after each toggle, build() redraws it.
        fav.setText(WatermarkImageUtils.isTemplateFavorite(this, id) ? "★ 取消收藏" : "☆ 收藏");
        fav.setOnClickListener(new WatermarkFavoritesClickListener(this, id, 0));
        row.findViewById(R.id.favorite_use).setOnClickListener(new WatermarkFavoritesClickListener(this, id, 1));
    }

    // Entry points for the listener classes in this package.
    public static void rebuild(WatermarkFavoritesActivity activity) {
        activity.build();
    }

    public static void dispatchSelect(WatermarkFavoritesActivity activity, int id, View view) {
        activity.onSelect(id, view);
    }

    public static void dispatchToggle(WatermarkFavoritesActivity activity, int id, View view) {
        activity.onToggle(id, view);
    }

    public static void toggleCatalog(WatermarkFavoritesActivity activity) {
        activity.onCatalogToggle();
    }

    public static void dispatchBack(WatermarkFavoritesActivity activity, View view) {
        activity.onBackClick(view);
    }
}
