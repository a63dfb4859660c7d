/*
 * Builds and refreshes the tool controls of an image editor screen and turns taps into edits. As
 * each tool is laid out, rows, buttons, seek bars, swatches and sticker icons are added to
 * container, and the created views are kept in per-kind lists. refreshControls then takes the
 * latest EditState, re-highlights those views, syncs the seek bar and, for drawing tools, pushes a
 * template layer to the preview. Edits go through updateDocument, which changes a copy and hands
 * it to the model, so document itself is replaced only by the next refreshControls. toolMode
 * selects what the shared controls read: 3 text layers, 5 the canvas, 6 and 7 drawing templates.
 */
package com.dorrato.dgncamera.home;

import android.content.res.ColorStateList;
import android.graphics.drawable.GradientDrawable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.view.ContextThemeWrapper;
import androidx.appcompat.widget.AppCompatEditText;

import com.dorrato.dgncamera.R;

import java.util.ArrayList;
import java.util.function.Consumer;

import org.json.JSONException;

public final class EditorToolPanel {
    public final ImageEditorActivity activity;
    public final ImageEditorModel model;
    public final ImageEditorPreview preview;
    public final ArrayList fontViews = new ArrayList();
    public final ArrayList alignViews = new ArrayList();
    public final ArrayList filterViews = new ArrayList();
    public final ArrayList ratioViews = new ArrayList();
    public final ArrayList strokeViews = new ArrayList();
    public final ArrayList colorViews = new ArrayList();
    public LinearLayout container;
    public TextView titleView;
    public SeekBar seekBar;
    public TextView valueView;
    public boolean updatingSeekBar;
    /**
     * Set by refreshControls; while it is false, updateDocument drops every edit.
     */
    public boolean interactive;
    /**
     * Starts as a new EditState, so currentLayer and createLayer have a state to read before the
     * first refresh.
     */
    public EditState document = new EditState();
    public int mode;
    public int toolMode;
    /**
     * Shape chosen in tool mode 6; refreshControls matches it against stroke view indices.
     */
    public int alignIndex;
    /**
     * Indexed in parallel with colorNames. The first entry is also the initial defaultColor and
     * the highlight color for selected controls.
     */
    public final int[] colorPalette = new int[] {
            0xFFFFC541, 0xFFFFFFFF, 0xFF000000, 0xFFFF3535,
            0xFF367AFF, 0xFF909090, 0xFF86BE50
    };
    public final String[] colorNames = new String[] { "琥珀色", "白色", "黑色", "红色", "蓝色", "灰色", "绿色" };
    public int defaultColor = 0xFFFFC541;
    public int selectedFilter;
    public int outlineColor = 0xFF000000;
    /**
     * Shape chosen in tool mode 7; stroke view 0 stands for 2 and every other stroke view for 0.
     */
    public int shadowStyle = 2;
    /**
     * Stroke width in mode 6. The seek bar shows it multiplied by 1000, so 0.008 reads as 8.
     */
    public float spacingStep = 0.008f;
    /**
     * Stroke width in mode 7; 0.040 shows as 40 on the seek bar.
     */
    public float offsetStep = 0.040f;

    public EditorToolPanel(ImageEditorActivity activity, ImageEditorModel model, ImageEditorPreview preview) {
        this.activity = activity;
        this.model = model;
        this.preview = preview;
    }

    public final void addWeightedView(LinearLayout parent, TextView v) {
        // A zero width with weight 1 splits the row equally among weighted children, each 48 dp
        // tall.
        parent.addView(v, new LinearLayout.LayoutParams(0, dp(48), 1));
    }

    public final TextView createButton(String t, Runnable r) {
        TextView c = createLabel(13, t);
        // 17 is Gravity.CENTER.
        c.setGravity(17);
        c.setPadding(dp(6), dp(6), dp(6), dp(6));
        c.setBackgroundResource(R.drawable.tools_card);
        c.setMinHeight(dp(48));
        c.setFocusable(true);
        c.setOnClickListener(new ClickDispatcher(12, this, r));
        return c;
    }

    public final void updateDocument(Consumer mutator) {
        // Edits are dropped until refreshControls enables them. The mutator changes a copy, and
        // the copy goes to the model.
        if (!interactive) return;
        EditState next = document.copy();
        mutator.accept(next);
        model.applyOperation(next);
    }

    public final int dp(int value) {
        // At a density of 2.75, for example, 48 dp rounds to 132 px.
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }

    public final void showTextDialog(boolean newLayer) {
        AnnotationLayer layer = currentLayer();
        // Editing needs a selected text layer. currentLayer returns null outside tool mode 3 as
        // well, so this toast also appears in other modes.
        if (!newLayer && layer == null) { Toast.makeText(activity, "请先选择一层文字", Toast.LENGTH_SHORT).show(); return; }
        AppCompatEditText text = new AppCompatEditText(new ContextThemeWrapper(activity, R.style.EditorInputTheme));
        text.setTextColor(0xFFFFFFFF);
        text.setHintTextColor(0xFFADB5BA);
        text.setTextSize(16);
        text.setMinLines(2);
        text.setMaxLines(5);
        text.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        text.setFilters(new InputFilter[] { new InputFilter.LengthFilter(2000) });
        text.setHint("输入文字");
        text.setBackgroundTintList(ColorStateList.valueOf(0xFFFFC541));
        if (!newLayer) text.setText(layer.text);
        AnnotationLayer scratch;
        if (newLayer) {
            // The dialog works on a scratch layer: either a new text layer centred in the crop, or
            // one rebuilt from the selected layer's JSON.
            scratch = createLayer(0);
        } else {
            try {
                scratch = AnnotationLayer.fromJson(layer.toJson());
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        // The Runnables pair with the button labels by index. Only the first button gets an
        // action, a BackgroundTask holding the text field and the scratch layer.
        WatermarkImageUtils.showEditorDialog(activity, newLayer ? "添加文字" : "编辑文字",
                "使用系统字体，支持换行。", text,
                new String[] { "完成", "取消" },
                new Runnable[] { new BackgroundTask(this, text, scratch, newLayer, 2), null });
    }

    public final TextView createLabel(int sp, String t) {
        TextView v = new TextView(activity);
        v.setText(t);
        v.setTextSize(sp);
        v.setTextColor(0xFFFFFFFF);
        v.setGravity(16);
        return v;
    }

    public final void addLayerRow(String addText, Runnable add) {
        LinearLayout r = createRow();
        r.addView(createLabel(17, addText), new LinearLayout.LayoutParams(0, dp(48), 1));
        r.addView(createButton("新增", add));
        r.addView(createButton("图层", new LayerChoiceRunnable(this, 1)));
        r.addView(createButton("删除", new LayerChoiceRunnable(this, 2)));
        // titleView is replaced each time a layer row is built, so refreshControls updates only
        // the newest one.
        titleView = createLabel(12, "");
        titleView.setSingleLine(true);
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        container.addView(titleView, new LinearLayout.LayoutParams(-1, dp(24)));
    }

    public final AnnotationLayer createLayer(int kind) {
        AnnotationLayer layer = new AnnotationLayer();
        layer.kind = kind;
        float[] center = document.inverseTransformPoint(
                (document.cropLeft + document.cropRight) / 2f,
                (document.cropTop + document.cropBottom) / 2f);
        layer.x = center[0];
        layer.y = center[1];
        layer.color = defaultColor;
        float visible = Math.min(document.cropRight - document.cropLeft,
                document.cropBottom - document.cropTop);
        // Size scales with the shorter crop side: 5.5% for text and 18% for other kinds, never
        // below 0.005. A 0.8 by 0.6 crop gives 0.033 for text, 0.108 for a sticker, and a boxWidth
        // of 0.42.
        layer.size = Math.max(0.005f,
                visible * (kind == 0 ? 0.055f : 0.18f));
        layer.boxWidth = Math.max(0.05f, visible * 0.7f);
        return layer;
    }

    public final void addColorPicker() {
        HorizontalScrollView s = new HorizontalScrollView(activity);
        LinearLayout row = new LinearLayout(activity);
        row.setGravity(Gravity.CENTER_VERTICAL);
        for (int i = 0; i < colorPalette.length; ++i) {
            int c = colorPalette[i];
            TextView b = createButton("", new EditorActionTask(this, c, 3));
            b.setContentDescription(colorNames[i]);
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(dp(44), dp(44));
            p.setMargins(dp(3), dp(2), dp(3), dp(2));
            row.addView(b, p);
            // Swatches are added in palette order, so colorViews index i matches colorPalette[i];
            // refreshControls relies on this.
            colorViews.add(b);
        }
        s.addView(row);
        container.addView(s, new LinearLayout.LayoutParams(-1, dp(48)));
    }

    public final void refreshControls(EditState edit, boolean enabled) {
        // Stored before the container check, so edits and layer lookups use the new state even
        // when no tool UI is built yet.
        document = edit;
        interactive = enabled;
        if (container == null) return;
        AnnotationLayer layer = currentLayer();
        if (titleView != null)
            titleView.setText(layer == null ? "选择图层后拖动、缩放和旋转"
                    : layer.kind == 0 ? layer.text : DraftFiles.stickerLabels[layer.sticker]);
        for (int i = 0; i < fontViews.size(); ++i)((TextView) fontViews.get(i))
                .setTextColor(layer != null && layer.font == i ? 0xFFFFC541 : 0xFFFFFFFF);
        for (int i = 0; i < alignViews.size(); ++i)((TextView) alignViews.get(i))
                .setTextColor(layer != null && layer.align == i ? 0xFFFFC541 : 0xFFFFFFFF);
        for (int i = 0; i < filterViews.size(); ++i) {
            // In canvas mode the highlighted filter button follows document.canvasMode; otherwise
            // it follows selectedFilter.
            int active = toolMode == 5 ? document.canvasMode : selectedFilter;
            ((TextView) filterViews.get(i)).setTextColor(active == i ? 0xFFFFC541 : 0xFFFFFFFF);
        }
        // Aspect values by ratio button index: free (0), 1:1, 4:3 and 9:16. A button lights only
        // when canvasMode is at least 0 and the aspect is within 0.001.
        float[] ratios = new float[] { 0f, 1f, 4f / 3f, 9f / 16f };
        for (int i = 0; i < ratioViews.size(); ++i) ((TextView) ratioViews.get(i))
                .setTextColor(document.canvasMode >= 0
                        && Math.abs(document.canvasAspect - ratios[i]) < 0.001f
                        ? 0xFFFFC541 : 0xFFFFFFFF);
        for (int i = 0; i < strokeViews.size(); ++i) {
            // In mode 7, stroke view 0 maps to shape 2 and the other views to 0, compared with
            // shadowStyle. Otherwise each view index is compared with alignIndex.
            int id = toolMode == 7 ? (i == 0 ? 2 : 0) : i;
            int active = toolMode == 7 ? shadowStyle : alignIndex;
            ((TextView) strokeViews.get(i)).setTextColor(id == active ? 0xFFFFC541 : 0xFFFFFFFF);
        }
        // The highlighted swatch follows the value the tool edits: canvasColor in mode 5,
        // outlineColor in 7, defaultColor in 6 or when no layer is selected, otherwise the layer's
        // color.
        int currentColor = toolMode == 5 ? document.canvasColor
                : (toolMode == 7 ? outlineColor :
                (toolMode == 6 || layer == null ? defaultColor : layer.color));
        for (int i = 0; i < colorViews.size(); ++i) {
            GradientDrawable bg = new GradientDrawable();
            // 1 is GradientDrawable.OVAL; the matching swatch gets a 3 dp highlight ring and the
            // others a 1 dp grey one.
            bg.setShape(1);
            bg.setColor(colorPalette[i]);
            bg.setStroke(dp(currentColor == colorPalette[i] ? 3 : 1),
                    currentColor == colorPalette[i] ? 0xFFFFC541 : 0xFF70787C);
            ((View) colorViews.get(i)).setBackground(bg);
        }
        if (seekBar != null) {
            updatingSeekBar = true;
            // The tag holds the min set by addSeekRow, and progress is value minus min. For
            // example, photoScale 1.25 gives 125, which with min 50 becomes progress 75.
            int min = (Integer) seekBar.getTag(), value;
            if (toolMode == 5) value = Math.round(document.photoScale * 100);
            else if (toolMode == 7) value = Math.round(offsetStep * 1000);
            else if (toolMode == 6) value = Math.round(spacingStep * 1000);
            else if (layer == null) value = min;
            else value = Math.round(layer.size * (toolMode == 3 ? 1000 : 100));
            // Left alone while the user is pressing the bar, so the thumb is not pulled out from
            // under the finger.
            if (!seekBar.isPressed()) seekBar.setProgress(value - min);
            // Disabled when edits are off, or when a layer tool (modes below 5) has no matching
            // layer selected.
            seekBar.setEnabled(enabled && (toolMode >= 5 || layer != null));
            updatingSeekBar = false;
        }
        if (toolMode >= 6) pushDrawingTemplate();
    }

    public final LinearLayout createRow() {
        LinearLayout r = new LinearLayout(activity);
        r.setGravity(16);
        container.addView(r);
        return r;
    }

    public final AnnotationLayer currentLayer() {
        AnnotationLayer layer = document.findLayer(preview.selectedId);
        // Tool mode 3 works on text layers, the other tools on sticker layers.
        int want = toolMode == 3 ? 0 : 1;
        return layer == null || layer.kind != want ? null : layer;
    }

    public final void addSeekRow(String label, int min, int max) {
        LinearLayout r = createRow();
        r.addView(createLabel(12, label), new LinearLayout.LayoutParams(dp(66), dp(44)));
        seekBar = new SeekBar(activity);
        // The bar runs from 0 to max minus min; the min offset is kept in the tag for
        // refreshControls.
        seekBar.setMax(max - min);
        seekBar.setContentDescription(label);
        seekBar.setProgressTintList(ColorStateList.valueOf(0xFFFFC541));
        seekBar.setThumbTintList(ColorStateList.valueOf(0xFFFFFFFF));
        r.addView(seekBar, new LinearLayout.LayoutParams(0, dp(44), 1));
        valueView = createLabel(12, "");
        r.addView(valueView, new LinearLayout.LayoutParams(dp(40), dp(44)));
        seekBar.setOnSeekBarChangeListener(new ToolSeekBarListener(this, min));
        seekBar.setTag(min);
    }

    public final void populateStickers(LinearLayout target) {
        target.removeAllViews();
        // mode selects a sticker group by index, so it must be 0 to 2 or the lookup throws
        // ArrayIndexOutOfBoundsException.
        int[][] groups = { { 0, 3 }, { 2, 4 }, { 1 } };
        for (int i : groups[mode]) {
            ImageView v = new ImageView(activity);
            v.setImageResource(DraftFiles.stickerIcons[i]);
            // Icons take the current defaultColor, so the row must be rebuilt to show a new color.
            v.setImageTintList(ColorStateList.valueOf(defaultColor));
            v.setPadding(dp(12), dp(12), dp(12), dp(12));
            v.setContentDescription("添加" + DraftFiles.stickerLabels[i] + "贴纸");
            v.setFocusable(true);
            v.setBackgroundResource(R.drawable.tools_card);
            v.setOnClickListener(new ItemClickListener(i, 1, this));
            target.addView(v, new LinearLayout.LayoutParams(dp(64), dp(64)));
        }
    }

    public final void pushDrawingTemplate() {
        AnnotationLayer template = new AnnotationLayer();
        // Mode 7 builds a kind 3 template from shadowStyle, outlineColor and offsetStep; other
        // modes build kind 2 from alignIndex, defaultColor and spacingStep. Both take
        // selectedFilter as the effect.
        template.kind = toolMode == 7 ? 3 : 2;
        template.shape = toolMode == 7 ? shadowStyle : alignIndex;
        template.color = toolMode == 7 ? outlineColor : defaultColor;
        template.effect = selectedFilter;
        template.strokeWidth = toolMode == 7 ? offsetStep : spacingStep;
        preview.setDrawingTemplate(template);
    }

    // The screen builds the tool rows under these names.
    public final TextView button(String t, Runnable r) { return createButton(t, r); }
    public final TextView label(int sp, String t) { return createLabel(sp, t); }
    public final void addToRow(LinearLayout parent, TextView v) { addWeightedView(parent, v); }
    public final void addColorRow() { addColorPicker(); }
    public final void addSizeSlider(String label, int min, int max) { addSeekRow(label, min, max); }
    public final void showStickers(LinearLayout target) { populateStickers(target); }
}
