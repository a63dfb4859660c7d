/*
 * Lets the user set up a watermark configuration for a list of photo URIs, preview it on one
 * selected photo, and hand the batch to an executor owned by the ViewModel. When launched with the
 * preset-editing extra, it instead edits one stored custom preset. buildForm rebuilds the whole
 * form from the shared WatermarkConfig whenever a discrete choice changes, while text fields and
 * sliders write straight into that config. Background work reports back through LiveData observers
 * on the model: logo import, preview bitmap, task state and a history list. The model's busy flag
 * gates every background start so only one job runs at a time, and stopRequested asks a running
 * batch to stop after its current photo.
 */
package com.dorrato.dgncamera.home;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputFilter;
import android.text.format.DateFormat;
import android.text.format.Formatter;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.lifecycle.ViewModelProvider;

import com.dorrato.dgncamera.R;
import com.dorrato.dgncamera.activity.AdPageActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.IntConsumer;

import welvevan.AdStrategyParser;
import com.bumptech.glide.Glide;
import textutil.TextUtils2;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 编辑水印配置并批量导出到相册。
 *
 * 参数模型：{@link WatermarkConfig}。
 *
 * 约束：不改写用户照片；逐项失败隔离；用户离开时完成当前照片后停止剩余项。
 */
public final class BatchWatermarkActivity extends AdPageActivity
{
    /**
     * Obtained through ViewModelProvider, so the executor, the busy and stopRequested flags and
     * the last LiveData values outlive a rotation while the activity itself is recreated.
     */
    private BatchWatermarkModel model;
    /**
     * form holds the editable configuration and results holds the task rows; buildForm shows form
     * and hides results, and renderTask does the reverse, so exactly one is visible.
     */
    private LinearLayout form;
    private LinearLayout results;
    /**
     * Recreated on every buildForm call, so the preview observer null-checks it and always writes
     * to the newest view.
     */
    private ImageView image;
    private TextView previewNotice;
    private Button favoriteButton;
    /**
     * The one live config that every control edits; background renders and batch starts receive
     * config.copy() rather than this object.
     */
    private WatermarkConfig config;
    /**
     * binding is true while buildForm creates controls, so changed() ignores callbacks fired
     * during setup. showingTask means the result list is shown instead of the form.
     * historyRequested makes onHistoryLoaded act only on a list that history() asked for.
     */
    private boolean binding, showingTask, historyRequested;
    /**
     * usingPreset marks a config loaded from a custom preset, whose edits are compared with
     * usedPresetBaseline before leaving or switching; presetEditing means the screen saves back
     * into one stored preset and runs no batch.
     */
    private boolean usingPreset, presetEditing;
    /**
     * JSON of the preset config as last loaded or saved; when it differs from config.toJson(),
     * there are unsaved changes to a used preset.
     */
    private String usedPresetBaseline = "";
    /**
     * Index and JSON snapshot handed to BitmapUtils.savePreset when an edited preset is saved;
     * they default to -1 and "[]" when the intent lacks them.
     */
    private int presetIndex = -1;
    private String presetSnapshot = "[]";
    /**
     * presetName pre-fills the save prompt; presetBaseline is the config JSON at entry, which
     * presetDirty compares against.
     */
    private String presetName = "", presetBaseline = "";
    /**
     * Photo URIs as strings, in the order that sets thumbnail numbers and the preview index; saved
     * state replaces the intent list on recreation.
     */
    private ArrayList<String> uris = new ArrayList<>();
    // 0：开始新任务；1：继续处理；2：仅重试失败项
    private int storageAction, selected, replaceIndex = -1;
    /**
     * taskId is the task being shown; rowsTaskId is the task whose row views are cached in rows,
     * so a task switch can be detected.
     */
    private String taskId = "", rowsTaskId = "";
    /**
     * Row views keyed by item id and reused across renderTask calls for the same task, so progress
     * updates do not recreate rows or reload their thumbnails.
     */
    private final HashMap<String, LinearLayout> rows = new HashMap<>();
    /**
     * Main-looper handler used only to debounce preview renders; onDestroy clears it.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * A single fixed instance, so schedulePreview can cancel a pending post with removeCallbacks
     * before posting again.
     */
    private final Runnable preview = new BatchWatermarkTask2(this,5);

    /**
     * All launchers are registered as field initializers, because registerForActivityResult must
     * run before the activity reaches STARTED. Each callback gets a distinct index from 0 to 5
     * that selects which handler receives its result.
     */
    private final ActivityResultLauncher<Intent> assetPicker =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                    new BatchWatermarkResultCallback(this,0));
    private final ActivityResultLauncher<String[]> imagePicker =
            registerForActivityResult(new ActivityResultContracts.OpenDocument(),
                    new BatchWatermarkResultCallback(this,1));
    private final ActivityResultLauncher<String[]> replacementPicker =
            registerForActivityResult(new ActivityResultContracts.OpenDocument(),
                    new BatchWatermarkResultCallback(this,2));
    /**
     * Permission request used by ensureStorage; the grant handler reads storageAction to decide
     * what to resume.
     */
    private final ActivityResultLauncher<String> storage =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(),
                    new BatchWatermarkResultCallback(this,3));
    private final ActivityResultLauncher<Intent> favoritePicker =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                    new BatchWatermarkResultCallback(this,4));
    private final ActivityResultLauncher<Intent> presetPicker =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                    new BatchWatermarkResultCallback(this,5));

    @Override
    public String adPageKey()
    {
        // The ad page key is derived from this class's fully qualified name.
        return AdStrategyParser.toPageKey(BatchWatermarkActivity.class.getName());
    }

    /**
     * Order matters: URIs and saved fields are restored first, then the config, then preset state,
     * then the model and form, and finally the observers and the initial task, history or preview.
     */
    @Override public void onCreate(Bundle saved)
    {
        super.onCreate(saved);
        setContentView(R.layout.activity_batch_watermark);
        form = findViewById(R.id.batch_config);
        results = findViewById(R.id.batch_result);
        // Draws edge to edge. The listener pads the root by the system-bar and cutout insets so
        // controls stay clear of them, and it returns the insets unconsumed.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        View root = findViewById(R.id.batch_root);
        ViewCompat.setOnApplyWindowInsetsListener(root, (v, i) -> {
            Insets b = i.getInsets(WindowInsetsCompat.Type.systemBars()
                    | WindowInsetsCompat.Type.displayCutout());
            v.setPadding(b.left, b.top, b.right, b.bottom);
            return i;
        });
        WindowCompat.getInsetsController(getWindow(), root)
                .setAppearanceLightStatusBars(false);
        WindowCompat.getInsetsController(getWindow(), root)
                .setAppearanceLightNavigationBars(false);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // The intent's URI list is used first; when saved state exists, its list replaces this one
        // entirely.
        ArrayList<String> passed =
                getIntent().getStringArrayListExtra("uris");
        if(passed != null)
            uris.addAll(passed);
        if(saved != null)
        {
            replaceIndex = saved.getInt("replace_index", -1);
            storageAction = saved.getInt("storage_action");
            selected = saved.getInt("selected");
            taskId = saved.getString("task", "");
            showingTask = saved.getBoolean("showing");
            uris = saved.getStringArrayList("uris");
            // getStringArrayList can return null if the key is absent, so an empty list keeps
            // later size() calls safe.
            if(uris == null) uris = new ArrayList<>();
        }
        // Clamps selected into the range 0 to size−1, with an empty list giving 0. For example,
        // selected 7 with 3 URIs becomes min(7, 2) = 2; with 0 URIs the bound is max(0, −1) = 0,
        // so the result is 0.
        selected = java.lang.Math.max(0, java.lang.Math.min(selected,
                java.lang.Math.max(0, uris.size() - 1)));
        try
        {
            // On a fresh start, the config comes from the per-template prefs entry of the last
            // template (default 3); after recreation, it comes from the saved JSON. An empty
            // string or any parse error yields a default WatermarkConfig.
            String text = saved == null
                    ? prefs().getString("template_" + prefs().getInt("last_template", 3), "")
                    : saved.getString("config", "");
            config = text.isEmpty() ? new WatermarkConfig()
                    : WatermarkConfig.fromJson(new JSONObject(text));
        }
        catch(Exception e)
        {
            config = new WatermarkConfig();
        }
        presetEditing = getIntent().getBooleanExtra("edit_watermark_preset", false);
        presetIndex = getIntent().getIntExtra("watermark_preset_index", -1);
        presetSnapshot = getIntent().getStringExtra("watermark_presets_snapshot");
        if(presetSnapshot == null) presetSnapshot = "[]";
        presetName = getIntent().getStringExtra("watermark_preset_name");
        if(presetName == null) presetName = "";
        // On a fresh start, a preset config passed in the intent overrides the prefs config. If it
        // cannot be parsed, the activity toasts and finishes instead of editing a half-loaded
        // preset.
        if(saved == null && (presetEditing
                || getIntent().getStringExtra("watermark_preset_config")
                != null))
            try
            {
                String text = getIntent().getStringExtra(
                        "watermark_preset_config");
                config = text == null ? new WatermarkConfig()
                        : WatermarkConfig.fromJson(new JSONObject(text));
            }
            catch(Exception e)
            {
                toast("\u81ea\u5b9a\u4e49\u6a21\u677f\u65e0\u6cd5\u8bfb\u53d6\uff0c\u539f\u6570\u636e\u5df2\u4fdd\u7559");
                finish();
                return;
            }
        try
        {
            // A restored activity keeps its original baseline, falling back to the current config
            // JSON, so presetDirty still measures changes from entry and not from the rotation.
            presetBaseline = saved == null ? config.toJson().toString()
                    : saved.getString("preset_baseline", config.toJson().toString());
        }
        catch(JSONException e)
        {
            toast("\u914d\u7f6e\u65e0\u6cd5\u8bfb\u53d6");
            finish();
            return;
        }
        if(saved == null && !presetEditing)
        {
            // Only on a fresh non-preset start, the last used output format and quality from
            // DraftFiles replace whatever the stored template carried, before buildForm marks the format.
            config.png = DraftFiles.readOutputPng(this);
            config.quality = DraftFiles.readQuality(this);
        }
        // The model must exist before buildForm, because buildForm reads model.busy and
        // model.previewResult.
        model = new ViewModelProvider(this).get(BatchWatermarkModel.class);
        // buildForm always clears showingTask, so the restored value is held here and put back
        // afterwards.
        boolean restoredTask = showingTask;
        buildForm();
        showingTask = restoredTask;
        int selectedTemplate = getIntent().getIntExtra("watermark_template", -1);
        // A template index passed in the intent (0 to 19) is applied only on a fresh start that is
        // not opening a task or the history list.
        if(saved == null && selectedTemplate >= 0 && selectedTemplate < 20
                && !getIntent().hasExtra("task")
                && !getIntent().getBooleanExtra("history", false))
            selectTemplate(selectedTemplate);
        if(saved != null)
        {
            // After recreation, the preset flags come from the bundle; on a fresh start with a
            // preset config, the current config JSON becomes the unchanged-baseline.
            usingPreset = saved.getBoolean("using_preset");
            usedPresetBaseline = saved.getString("used_preset_baseline", "");
        }
        else if(!presetEditing && getIntent().getStringExtra(
                "watermark_preset_config") != null)
        {
            usingPreset = true;
            try { usedPresetBaseline = config.toJson().toString(); }
            catch(JSONException ignored) { }
        }
        if(presetEditing) findViewById(R.id.batch_history).setVisibility(View.GONE);
        findViewById(R.id.batch_back).setOnClickListener(new BatchWatermarkClickListener2(this,0));
        findViewById(R.id.batch_history).setOnClickListener(new BatchWatermarkClickListener2(this,1));
        findViewById(R.id.batch_start).setOnClickListener(new BatchWatermarkClickListener2(this,2));
        // Back presses go through a dispatcher callback instead of an onBackPressed override.
        getOnBackPressedDispatcher().addCallback(this, new AdBackPressedCallback(this, 1));

        // Observers are added only after the form exists, because the last stored values are
        // redelivered immediately and their handlers touch form views.
        model.logoResult.observe(this, new BatchWatermarkObserver(this,0));
        model.previewResult.observe(this, new BatchWatermarkObserver(this,1));
        model.taskState.observe(this, new BatchWatermarkObserver(this,2));
        model.stateChanged.observe(this, new BatchWatermarkObserver(this,3));
        // An intent naming a task opens its result view on first launch.
        if(saved == null && getIntent().hasExtra("task"))
        {
            taskId = getIntent().getStringExtra("task");
            showingTask = true;
        }
        // When a task should be shown but the model holds no task state (a fresh ViewModel), job
        // 10 loads it by id, guarded by busy. After a rotation the model already has the state,
        // and the observer redelivers it.
        if(showingTask && !taskId.isEmpty() && model.taskState.getValue() == null)
        {
            if(!model.busy)
            {
                model.busy = true;
                model.executor.execute(new AlbumCollageResultAction(10, model, taskId));
            }
        }
        else if(saved == null && getIntent().getBooleanExtra("history", false))
            history();
        else
            schedulePreview();
    }

    @Override public void onDestroy()
    {
        // Drops any pending preview post, so the preview runnable never runs against a destroyed
        // activity.
        main.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override public void onResume()
    {
        super.onResume();
        // The favorite flag can change in other screens, so the button label is refreshed on every
        // resume.
        if(favoriteButton != null)
            favoriteButton.setText(favorite() ? "\u53d6\u6d88\u6536\u85cf" : "\u6536\u85cf");
    }

    @Override public void onSaveInstanceState(Bundle bundle)
    {
        super.onSaveInstanceState(bundle);
        bundle.putBoolean("using_preset", usingPreset);
        bundle.putString("used_preset_baseline", usedPresetBaseline);
        bundle.putString("preset_baseline", presetBaseline);
        bundle.putInt("replace_index", replaceIndex);
        bundle.putInt("storage_action", storageAction);
        bundle.putInt("selected", selected);
        bundle.putStringArrayList("uris", uris);
        bundle.putString("task", taskId);
        bundle.putBoolean("showing", showingTask);
        // If serialization fails, the "config" key is simply absent, and onCreate then reads ""
        // and falls back to a default config.
        try { bundle.putString("config", config.toJson().toString()); }
        catch(JSONException ignored) { }
    }

    @Override public void onStop()
    {
        // Only a real exit, not a rotation, asks a running batch to stop; the batch finishes its
        // current photo first.
        if(model != null && !isChangingConfigurations() && model.busy)
            model.stopRequested = true;
        super.onStop();
    }

    private void buildForm()
    {
        RecordTemplate[] templates = WatermarkConfig.TEMPLATES;
        binding = true;
        showingTask = false;
        form.setVisibility(View.VISIBLE);
        results.setVisibility(View.GONE);
        form.removeAllViews();
        ((TextView) findViewById(R.id.batch_title)).setText(presetEditing ? "编辑水印" : "\u6279\u91cf\u52a0\u6c34\u5370");
        if(!presetEditing) section("\u5df2\u9009\u62e9 " + uris.size() + " \u5f20\u7167\u7247");
        HorizontalScrollView thumbs = new HorizontalScrollView(this);
        LinearLayout strip = row();
        thumbs.addView(strip);
        for(int i = 0; i < uris.size(); i++)
        {
            LinearLayout item = new LinearLayout(this);
            item.setOrientation(LinearLayout.VERTICAL);
            item.setPadding(dp(3), dp(3), dp(3), dp(3));
            // The selected thumbnail gets a different background and number color;
            // onPreviewSelected rebuilds the form to move this highlight.
            item.setBackgroundColor(i == selected ? -15039 : -14406865);
            ImageView photo = new ImageView(this);
            photo.setScaleType(ImageView.ScaleType.CENTER_CROP);
            item.addView(photo, new LinearLayout.LayoutParams(dp(68), dp(68)));
            // Thumbnails are requested at 68dp and cropped, so the loader decodes small bitmaps
            // instead of full photos.
            Glide.with(this).load(Uri.parse(uris.get(i))).override(dp(68), dp(68)).centerCrop().into(photo);
            TextView number = text(String.valueOf(i + 1), 12);
            number.setTextColor(i == selected ? -15394532 : -1);
            item.addView(number);
            item.setContentDescription("\u9884\u89c8\u7b2c " + (i + 1) + " \u5f20\u7167\u7247");
            item.setOnClickListener(new BatchWatermarkClickListener(this,i,1));
            strip.addView(item);
        }
        // The strip is built even while editing a preset, but it is attached only for a batch.
        if(!presetEditing) form.addView(thumbs);

        // config.template indexes WatermarkConfig.TEMPLATES directly, so it must be a valid
        // template index here.
        section("\u5f53\u524d\u6a21\u677f\uff1a" + templates[config.template].title);
        LinearLayout actions = row();
        equal(actions, button("\u66f4\u6362\u6a21\u677f", new BatchWatermarkTask2(this,12)));
        if(!presetEditing)
        {
            equal(actions, favoriteButton =
                    button(favorite() ? "\u53d6\u6d88\u6536\u85cf" : "\u6536\u85cf", new BatchWatermarkTask2(this,13)));
            equal(actions, button("\u53e6\u5b58\u9884\u8bbe", new BatchWatermarkTask2(this,2)));
        }
        form.addView(actions);

        if(!presetEditing) section("\u6c34\u5370\u9884\u89c8 \u00b7 \u7b2c " + (selected + 1) + " \u5f20");
        else section("\u6a21\u677f\u5185\u5bb9\u9884\u89c8");
        image = new ImageView(this);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        image.setBackgroundColor(-14406865);
        image.setContentDescription("\u5c06\u5bfc\u51fa\u7684\u6c34\u5370\u6548\u679c");
        // The preview is 180dp tall in landscape and 240dp otherwise, leaving room for the
        // controls below it.
        form.addView(image, new LinearLayout.LayoutParams(-1,
                dp(getResources().getConfiguration().orientation
                == android.content.res.Configuration.ORIENTATION_LANDSCAPE ? 180 : 240)));
        previewNotice = text("\u6b63\u5728\u8bfb\u53d6\u9884\u89c8\u2026", 12);
        previewNotice.setTextColor(-5392451);
        form.addView(previewNotice);
        // Preset editing has no photo to render, so the watermark text itself is shown and the
        // image is hidden.
        if(presetEditing)
        {
            image.setVisibility(View.GONE);
            previewNotice.setText(BitmapUtils.buildWatermarkText(config));
        }

        section("\u6c34\u5370\u5185\u5bb9\u8bbe\u7f6e");
        LinearLayout mode = row();
        String[] modes = {"EXIF", "\u624b\u586b", "\u9690\u85cf"};
        // Button i sets timeMode i, so the modes array order must match the timeMode values.
        for(int i = 0; i < 3; i++)
        {
            Button button = button(modes[i], new BatchWatermarkTask(this,i,4));
            if(config.timeMode == i)
            {
                button.setTextColor(-15394532);
                button.setBackgroundTintList(ColorStateList.valueOf(-15039));
            }
            equal(mode, button);
        }
        form.addView(mode);
        TextView timeHint = text(
                "\u4f7f\u7528\u7167\u7247\u539f\u59cb\u62cd\u6444\u65f6\u95f4\uff1bEXIF \u7f3a\u5931\u6216\u65e0\u6548\u65f6\u9690\u85cf\u3002\u5730\u70b9\u548c\u8f66\u724c\u5747\u624b\u586b\u3002",
                12);
        timeHint.setTextColor(-5392451);
        form.addView(timeHint);
        // The manual time field exists only in timeMode 1; onTimeModeSelected rebuilds the form so
        // the field appears or disappears.
        if(config.timeMode == 1)
            input("\u62cd\u6444\u65f6\u95f4\uff08yyyy-MM-dd HH:mm\uff09", config.manual, 30, this::onDateChanged);
        CheckBox showTitle = check(
                "\u663e\u793a\u6807\u9898", config.titleVisible,
                new BatchWatermarkTask2(this,15));
        form.addView(showTitle);
        input("\u6807\u9898", config.title, 200, this::onTitleChanged);
        // Each custom field gets a visibility checkbox, checked when the field is not in
        // hiddenFields, plus a text input.
        for(String field : (Set<String>) config.fieldValues.keySet())
        {
            form.addView(check(TextUtils2.concat("\u663e\u793a", field),
                    !config.hiddenFields.contains(field), new BatchWatermarkRunnable(this,field,1)));
            // The lambda captures this loop's field, so each input writes to its own key in
            // fieldValues.
            input(field, (String) config.fieldValues.get(field), 200, value -> onCustomFieldChanged(field, value));
        }

        LinearLayout logo = row();
        // The remove button exists only while config.image is non-empty.
        equal(logo, button(config.image.isEmpty() ? "\u9009\u62e9Logo\u6216\u7b7e\u540d"
                : "\u66f4\u6362Logo\u6216\u7b7e\u540d", new BatchWatermarkTask2(this,7)));
        if(!config.image.isEmpty()) equal(logo, button("\u79fb\u9664\u56fe\u7247\u6c34\u5370", new BatchWatermarkTask2(this,8)));
        form.addView(logo);
        section("\u6c34\u5370\u6837\u5f0f");
        LinearLayout color = row();
        // Each color button passes the color value itself to its task, and the active color gets a
        // check-mark prefix when config.color equals it exactly.
        int[] colors = {-15039, -12349697, -10431050, -1092784};
        String[] colorNames = {"琥珀", "蓝色", "绿色", "红色"};
        for(int i = 0; i < colors.length; i++)
            equal(color, button((config.color == colors[i] ? "✓ " : "") + colorNames[i],
                    new BatchWatermarkTask(this,colors[i],2)));
        form.addView(color);
        LinearLayout corners = row();
        String[] names = {"左下", "右下", "左上", "右上"};
        // The corner index 0 to 3 is stored as config.position in the order of names.
        for(int i = 0; i < names.length; i++)
            equal(corners, button((config.position == i ? "✓ " : "") + names[i],
                    new BatchWatermarkTask(this,i,3)));
        form.addView(corners);
        // Sliders work in percent: size spans 50 to 150 and maps to config.size via /100. For
        // example, size 1.2 rounds to 120, which puts the SeekBar at progress 120 − 50 = 70.
        slider("水印大小", 50, 150, java.lang.Math.round(config.size * 100), new SliderListener(this,0));
        slider("背景不透明度", 20, 100, java.lang.Math.round(config.opacity * 100), new SliderListener(this,1));
        LinearLayout format = row();
        // The check mark marks the active format; png false means JPG.
        equal(format, button(config.png ? "JPG" : "✓ JPG", new BatchWatermarkTask2(this,10)));
        equal(format, button(config.png ? "✓ PNG" : "PNG", new BatchWatermarkTask2(this,11)));
        form.addView(format);
        form.addView(text(
                "\u539f\u59cb\u5206\u8fa8\u7387\u53e6\u5b58\u3002JPG \u8d28\u91cf 95\uff1bPNG \u4fdd\u7559\u900f\u660e\u50cf\u7d20\u3002\u5904\u7406\u671f\u95f4\u8bf7\u4fdd\u6301\u5e94\u7528\u5728\u524d\u53f0\u3002",
                12));
        // Templates in category 3 get an extra note below the format text.
        if(templates[config.template].category == 3)
            form.addView(text("\u4ec5\u4f9b\u4e2a\u4eba\u8bb0\u5f55\uff0c\u4e0d\u4f5c\u4e3a\u8003\u52e4\u8bc1\u660e\u3002", 12));
        binding = false;
        Button start = findViewById(R.id.batch_start);
        start.setText(presetEditing ? "\u5b8c\u6210" : "\u5f00\u59cb\u5904\u7406 " + uris.size() + " \u5f20");
        // Precedence makes this presetEditing || (has URIs && nothing running): preset editing can
        // always finish, while a batch needs photos and an idle model.
        start.setEnabled(presetEditing || !uris.isEmpty() && !model.busy);
        ((TextView) findViewById(R.id.batch_hint)).setText(presetEditing
                ? "完成后保存，返回时可选择保留或放弃修改。" : "\u8f93\u51fa\u53e6\u5b58\uff0c\u539f\u7167\u7247\u4fdd\u7559\u3002");
        // Reapplies the model's last preview, so a rebuild or rotation shows it without waiting
        // for a new render.
        LoadedBitmap value = (LoadedBitmap) model.previewResult.getValue();
        if(value != null)
        {
            image.setImageBitmap(value.bitmap);
            previewNotice.setText(value.label);
        }
    }

    private Button button(String label, Runnable action)
    {
        AppCompatButton button = new AppCompatButton(this);
        button.setText(label);
        button.setAllCaps(false);
        button.setTextColor(-1);
        button.setTextSize(14F);
        button.setMinHeight(dp(48));
        button.setBackgroundResource(R.drawable.tools_card);
        button.setBackgroundTintList(ColorStateList.valueOf(-13617091));
        // The Runnable is wrapped in a click listener; mode 0 marks a button here, and check()
        // uses mode 1.
        button.setOnClickListener(new ButtonClickListener(action, 0));
        return button;
    }

    private CheckBox check(String label, boolean checked, Runnable action)
    {
        CheckBox box = new CheckBox(this);
        box.setText(label);
        box.setTextColor(-1);
        box.setMinHeight(dp(48));
        box.setButtonTintList(ColorStateList.valueOf(-15039));
        box.setChecked(checked);
        // Clicks, not checked-state changes, trigger the action, so setChecked above does not run
        // it.
        box.setOnClickListener(new ButtonClickListener(action, 1));
        return box;
    }

    private void input(String label, String value, int maxLength, Consumer<String> consumer)
    {
        form.addView(text(label, 14));
        // The themed wrapper gives the field the EditorInputTheme style; the length filter caps
        // input at maxLength characters.
        AppCompatEditText edit = new AppCompatEditText(new ContextThemeWrapper(this, R.style.EditorInputTheme));
        edit.setTextColor(-1);
        edit.setHintTextColor(-5392451);
        edit.setTextSize(15F);
        edit.setMinHeight(dp(48));
        edit.setMaxLines(4);
        edit.setInputType(131073);
        edit.setBackgroundTintList(ColorStateList.valueOf(-15039));
        edit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
        edit.setText(value);
        edit.setContentDescription(label);
        form.addView(edit);
        // The watcher is attached after setText, so filling in the stored value is not reported as
        // an edit.
        edit.addTextChangedListener(new FieldTextWatcher(this, consumer, 0));
    }

    private void slider(String label, int min, int max, int value, IntConsumer consumer)
    {
        TextView title = text(label + " " + value + "%", 14);
        form.addView(title);
        SeekBar bar = new SeekBar(this);
        // SeekBar progress starts at 0, so the range is shifted by min. The listener receives min,
        // title and label to convert back and relabel the title.
        bar.setMax(max - min);
        bar.setProgress(value - min);
        bar.setProgressTintList(ColorStateList.valueOf(-15039));
        bar.setThumbTintList(ColorStateList.valueOf(-15039));
        bar.setContentDescription(label);
        form.addView(bar, new LinearLayout.LayoutParams(-1, dp(48)));
        bar.setOnSeekBarChangeListener(new PercentSeekBarListener(this, consumer, min, title, label, 0));
    }

    private TextView text(String value, int size)
    {
        TextView view = new TextView(this);
        view.setText(value);
        view.setTextColor(-1);
        view.setTextSize(size);
        view.setPadding(0, dp(8), 0, dp(8));
        return view;
    }

    private void section(String title)
    {
        form.addView(text(title, 18));
    }

    private LinearLayout row()
    {
        LinearLayout layout = new LinearLayout(this);
        layout.setGravity(16);
        return layout;
    }

    private void equal(LinearLayout layout, View view)
    {
        // A zero width with weight 1 gives every view in the row an equal share of the width.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, dp(50), 1F);
        params.setMargins(dp(2), dp(2), dp(2), dp(2));
        layout.addView(view, params);
    }

    private int dp(int value)
    {
        // Rounds to the nearest pixel; for example, 68dp at density 2.75 is 187px.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private void toast(String message)
    {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    private SharedPreferences prefs()
    {
        // Mode 0 is the private mode; this file holds last_template, the per-template JSON and the
        // favorite flags read by templateList.
        return getSharedPreferences("batch_watermark", 0);
    }

    /**
     * These input callbacks only assign fields; they do not call changed() themselves.
     */
    private void onDateChanged(String value) { config.manual = value; }
    private void onTitleChanged(String value) { config.title = value; }
    void onCustomFieldChanged(String key, String value)
    {
        config.fieldValues.put(key, value);
    }

    void back()
    {
        if(usingPreset && !presetEditing && !showingTask && !model.busy)
            try
            {
                if(!usedPresetBaseline.equals(config.toJson().toString()))
                {
                    WatermarkImageUtils.showEditorDialog(this, "\u4fdd\u5b58\u5f53\u524d\u6a21\u677f\u4fee\u6539\uff1f",
                            "\u5f53\u524d\u4fee\u6539\u5c1a\u672a\u4fdd\u5b58\u5230\u81ea\u5b9a\u4e49\u6a21\u677f\u3002", null,
                            new String[]{"\u53e6\u5b58\u6a21\u677f", "\u653e\u5f03\u4fee\u6539", "\u7ee7\u7eed\u7f16\u8f91"},
                            new Runnable[]{new BatchWatermarkTask2(this,6), new BatchWatermarkTask2(this,9), null});
                    return;
                }
            }
            catch(JSONException ignored) { toast("配置读取失败，当前内容已保留"); return; }
        if(presetEditing)
        {
            if(!presetDirty())
            {
                finish();
                return;
            }
            WatermarkImageUtils.showEditorDialog(this, "\u4fdd\u5b58\u6c34\u5370\u4fee\u6539\uff1f",
                    "\u6a21\u677f\u4fee\u6539\u5c1a\u672a\u4fdd\u5b58\u3002", null,
                    new String[]{"\u4fdd\u5b58\u4fee\u6539", "\u653e\u5f03\u4fee\u6539", "\u7ee7\u7eed\u7f16\u8f91"},
                    new Runnable[]{new BatchWatermarkTask2(this,14), new BatchWatermarkTask2(this,9), null});
            return;
        }
        if(model.busy)
        {
            WatermarkImageUtils.showEditorDialog(this, "暂停批量处理？",
                    "完成当前照片后暂停，成功项保留。之后可从处理记录继续。",
                    null, new String[]{"暂停并返回", "\u7ee7\u7eed\u5904\u7406"},
                    new Runnable[]{new BatchWatermarkTask2(this,17), null});
            return;
        }
        finish();
    }

    void browseFavorites()
    {
        // changed() runs first, so the current template's edits are stored before another screen
        // opens.
        if(!model.busy && !showingTask)
        {
            changed();
            favoritePicker.launch(new Intent(this, WatermarkFavoritesActivity.class));
        }
    }

    void browsePresets()
    {
        if(!model.busy && !showingTask)
        {
            changed();
            presetPicker.launch(new Intent(this, WatermarkPresetsActivity.class).putExtra("pick", true));
        }
    }

    void changed()
    {
        // Calls made while buildForm is filling controls are ignored.
        if(binding) return;
        // Preset configs are not written to the per-template prefs, so preset edits never
        // overwrite a template's remembered contents. Otherwise the config is stored under
        // template_N and last_template is set to N.
        if(presetEditing || usingPreset) schedulePreview();
        else
        {
            try { prefs().edit().putInt("last_template", config.template)
                    .putString("template_" + config.template, config.toJson().toString()).apply(); }
            catch(JSONException e) { toast("\u6c34\u5370\u914d\u7f6e\u4fdd\u5b58\u5931\u8d25"); }
            schedulePreview();
        }
    }

    private void confirmPresetReplacement(Runnable action)
    {
        if(usingPreset && !presetEditing)
            try
            {
                if(!usedPresetBaseline.equals(config.toJson().toString()))
                {
                    WatermarkImageUtils.showEditorDialog(this, "\u4fdd\u5b58\u5f53\u524d\u6a21\u677f\u4fee\u6539\uff1f",
                            "\u66f4\u6362\u6a21\u677f\u5c06\u66ff\u6362\u5c1a\u672a\u53e6\u5b58\u7684\u4fee\u6539\u3002", null,
                            new String[]{"\u53e6\u5b58\u9884\u8bbe", "\u653e\u5f03\u5e76\u66f4\u6362", "\u7ee7\u7eed\u7f16\u8f91"},
                            new Runnable[]{new BatchWatermarkTask2(this,2), action, null});
                    return;
                }
            }
            catch(JSONException e)
            {
                toast("\u914d\u7f6e\u65e0\u6cd5\u8bfb\u53d6\uff0c\u5f53\u524d\u8f93\u5165\u5df2\u4fdd\u7559");
                return;
            }
        action.run();
    }

    // Android 9 及以下写入相册需要存储权限；授权结果按 storageAction 继续
    private boolean ensureStorage(int action)
    {
        // Only API 28 and below need WRITE_EXTERNAL_STORAGE; a non-zero check means not granted.
        // The action is stored first so the grant handler can resume it, and false tells the
        // caller to stop for now.
        if(Build.VERSION.SDK_INT <= 28
                && ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0)
        {
            storageAction = action;
            storage.launch("android.permission.WRITE_EXTERNAL_STORAGE");
            return false;
        }
        return true;
    }

    private boolean favorite()
    {
        try
        {
            return WatermarkImageUtils.isTemplateFavorite(this, config.template);
        }
        catch(Exception e)
        {
            toast("\u6536\u85cf\u8bfb\u53d6\u5931\u8d25\uff0c\u8bf7\u91cd\u8bd5");
            return false;
        }
    }

    private void history()
    {
        // History is refused while a job runs, because busy guards the shared executor state.
        if(model.busy)
        {
            toast("\u8bf7\u5148\u6682\u505c\u5f53\u524d\u4efb\u52a1");
            return;
        }
        // The flag is set before queuing, so onHistoryLoaded accepts exactly the reply to this
        // request.
        historyRequested = true;
        model.executor.execute(new BatchWatermarkWorker(model, 0));
    }

    void openFavorites()
    {
        confirmPresetReplacement(new BatchWatermarkTask2(this,16));
    }

    void presets()
    {
        confirmPresetReplacement(new BatchWatermarkTask2(this,20));
    }

    void templates()
    {
        confirmPresetReplacement(new BatchWatermarkTask2(this,18));
    }

    private boolean presetDirty()
    {
        // Starts as true, so a serialization failure counts as dirty and still shows the save
        // dialog.
        boolean dirty = true;
        try { dirty = !presetBaseline.equals(config.toJson().toString()); }
        catch(JSONException ignored) { }
        return dirty;
    }

    private void process(boolean retryFailed)
    {
        // Records 2 for retry-failed and 1 for continue, so a later permission grant resumes the
        // same mode.
        if(ensureStorage(retryFailed ? 2 : 1))
        {
            if(!model.busy)
            {
                model.busy = true;
                // Clears any earlier stop request, so the new run is not stopped immediately.
                model.stopRequested = false;
                model.executor.execute(new com.google.android.material.internal.BackgroundJob(retryFailed, model, 1));
            }
        }
    }

    void schedulePreview()
    {
        // Debounces by 300ms: three changes 100ms apart produce one render, 300ms after the last
        // change.
        main.removeCallbacks(preview);
        main.postDelayed(preview, 300L);
    }

    void runPreview()
    {
        if(presetEditing)
        {
            if(previewNotice != null)
                previewNotice.setText(BitmapUtils.buildWatermarkText(config));
        }
        else if(!showingTask && selected < uris.size())
        {
            String uri = uris.get(selected);
            if(!model.busy && uri != null)
            {
                // Each request gets a new generation number together with a config copy; start()
                // also increments this counter, so any preview queued earlier carries an older
                // number.
                int generation = model.previewGeneration.incrementAndGet();
                WatermarkConfig copy = config.copy();
                model.executor.execute(new WatermarkTask(model, generation, uri, copy));
            }
        }
    }

    void onPreviewSelected(int index, View view)
    {
        // A rebuild is needed to move the thumbnail highlight and update the section title to the
        // new index.
        selected = index;
        buildForm();
        schedulePreview();
    }

    void toggleFavorite()
    {
        try
        {
            // Writes the inverse of the stored flag, then reads it back to label the button with
            // the stored value.
            WatermarkImageUtils.setTemplateFavorite(this, config.template, !favorite());
            favoriteButton.setText(favorite() ? "\u53d6\u6d88\u6536\u85cf" : "\u6536\u85cf");
        }
        catch(Exception e)
        {
            toast("\u6536\u85cf\u4fdd\u5b58\u5931\u8d25\uff0c\u8bf7\u91cd\u8bd5");
        }
    }

    void onTimeModeSelected(int mode)
    {
        config.timeMode = mode;
        // changed() saves the new mode, and buildForm shows or hides the manual time field.
        changed();
        buildForm();
        schedulePreview();
    }

    static void runCheckClick(Runnable action, View view) { action.run(); }
    static void runButtonClick(Runnable action, View view) { action.run(); }

    void onToggleTitleVisible()
    {
        config.titleVisible = !config.titleVisible;
        changed();
    }

    void toggleFieldVisibility(String field)
    {
        // Set.add returns false when the field is already hidden, so a second call removes it;
        // each call flips membership.
        if(!config.hiddenFields.add(field)) config.hiddenFields.remove(field);
        changed();
    }

    void onPickAssetClick()
    {
        Intent intent = new Intent(this, WatermarkAssetsActivity.class)
                .putExtra("pick", true);
        // The current image id is passed as protected, so the asset screen can keep it from being
        // removed; it may be the empty string.
        ArrayList<String> locked = new ArrayList<String>();
        locked.add(config.image);
        intent.putStringArrayListExtra("protected_ids", locked);
        assetPicker.launch(intent);
    }

    void onAssetResult(ActivityResult result)
    {
        // Cancel, missing data and a missing id all leave the config unchanged.
        if(result.getResultCode() != RESULT_OK || result.getData() == null) return;
        String selected = result.getData().getStringExtra("watermark_asset_id");
        if(selected == null) return;
        config.image = selected;
        changed();
        buildForm();
        schedulePreview();
    }

    void clearLogo()
    {
        config.image = "";
        changed();
        buildForm();
        schedulePreview();
    }

    void onStyleSelected(int color)
    {
        config.color = color;
        changed();
        buildForm();
        schedulePreview();
    }

    void onCornerSelected(int position)
    {
        config.position = position;
        changed();
        buildForm();
        schedulePreview();
    }

    /**
     * Slider values are percent, so 120 becomes a size of 1.2; neither method calls changed().
     */
    void onSizeChangedInternal(int value) { config.size = value / 100F; }
    void onOpacityChanged(int value) { config.opacity = value / 100F; }

    void onJpgSelected()
    {
        config.png = false;
        changed();
        buildForm();
        schedulePreview();
    }

    void onPngSelected()
    {
        config.png = true;
        changed();
        buildForm();
        schedulePreview();
    }

    void onImagePicked(Uri uri)
    {
        if(uri != null)
        {
            // Job 11 imports the chosen image under the busy guard; start stays disabled until
            // onLogoPicked re-enables it on failure.
            if(!model.busy)
            {
                model.busy = true;
                model.executor.execute(new AlbumCollageResultAction(11, model, uri));
            }
            findViewById(R.id.batch_start).setEnabled(false);
        }
    }

    void onReplacementPicked(Uri uri)
    {
        if(uri != null && replaceIndex >= 0)
        {
            // Persistable read permission lets the task reopen this URI later. A
            // SecurityException, thrown when the provider does not offer persistable grants, is
            // ignored, and the pick is still used.
            try { getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION); }
            catch(SecurityException ignored) { }
            // The index is copied before replaceIndex is reset, which happens even on a cancelled
            // pick.
            int index = replaceIndex;
            if(!model.busy)
            {
                model.busy = true;
                // This job receives the model, the row index and the new URI.
                model.executor.execute(new androidx.profileinstaller.DeferredAction(model, index, uri, 3));
            }
        }
        replaceIndex = -1;
    }

    void onOpenSettingsClick()
    {
        try
        {
            // Opens this app's system details page; if no activity handles it, a toast points the
            // user to system settings.
            startActivity(new Intent("android.settings.APPLICATION_DETAILS_SETTINGS",
                    Uri.parse("package:" + getPackageName())));
        }
        catch(ActivityNotFoundException ignored)
        {
            toast("\u8bf7\u5728\u7cfb\u7edf\u8bbe\u7f6e\u4e2d\u5141\u8bb8\u5b58\u50a8\u6743\u9650");
        }
    }

    void onStoragePermissionResult(Boolean granted)
    {
        if(granted)
        {
            // Action 0 calls start() again, and ensureStorage now passes. Actions 1 and 2 queue
            // the batch directly, with 2 meaning retry failed only.
            if(storageAction == 0)
            {
                start();
                return;
            }
            boolean retryFailed = storageAction == 2;
            if(model.busy) return;
            model.busy = true;
            model.stopRequested = false;
            model.executor.execute(new com.google.android.material.internal.BackgroundJob(retryFailed, model, 1));
            return;
        }
        WatermarkImageUtils.showEditorDialog(this, "\u4fdd\u5b58\u56fe\u7247\u9700\u8981\u5b58\u50a8\u6388\u6743",
                "Android 9 \u53ca\u4ee5\u4e0b\u9700\u8981\u5b58\u50a8\u6388\u6743\u624d\u80fd\u53e6\u5b58\u5230\u76f8\u518c\u3002\u914d\u7f6e\u5df2\u4fdd\u7559\uff0c\u53ef\u6388\u6743\u540e\u518d\u8bd5\u3002",
                null, new String[]{"\u524d\u5f80\u7cfb\u7edf\u8bbe\u7f6e", "\u7ee7\u7eed\u914d\u7f6e"},
                new Runnable[]{new BatchWatermarkTask2(this,19), null});
    }

    void onFavoriteResult(ActivityResult result)
    {
        if(result.getResultCode() != RESULT_OK || result.getData() == null) return;
        int template = result.getData().getIntExtra("watermark_template", -1);
        // Only template indexes 0 to 19 are accepted, and only while the form is idle; otherwise a
        // toast explains why.
        if(template >= 0 && template < 20)
        {
            if(!model.busy && !showingTask)
            {
                selectTemplate(template);
                return;
            }
            toast("\u8bf7\u5148\u8fd4\u56de\u6c34\u5370\u914d\u7f6e\u540e\u518d\u5207\u6362\u6a21\u677f");
        }
    }

    void onPresetResult(ActivityResult result)
    {
        if(result.getResultCode() == RESULT_OK && result.getData() != null && !model.busy && !showingTask)
        {
            try
            {
                WatermarkConfig loaded = WatermarkConfig.fromJson(
                        new JSONObject(result.getData().getStringExtra("watermark_preset_config")));
                // changed() runs before the swap so the outgoing template's edits are stored. The
                // loaded preset keeps the current output format and quality, its JSON becomes the
                // baseline, and the second changed() only schedules a preview because usingPreset
                // is now set.
                int quality = config.quality;
                boolean png = config.png;
                changed();
                config = loaded;
                loaded.quality = quality;
                loaded.png = png;
                usingPreset = true;
                usedPresetBaseline = loaded.toJson().toString();
                changed();
                buildForm();
                schedulePreview();
            }
            catch(Exception e)
            {
                toast("\u9884\u8bbe\u65e0\u6cd5\u8bfb\u53d6\uff0c\u539f\u914d\u7f6e\u5df2\u4fdd\u7559");
            }
        }
    }

    void onBackClick(View view){ back(); }

    void onHistoryClick(View view){ history(); }

    /**
     * The same bottom button saves in preset editing and starts or controls the batch otherwise.
     */
    void onStartClickInternal(View view){ if(presetEditing) saveEditedPreset(); else start(); }

    void onLogoPicked(String[] result)
    {
        if(result == null) return;
        // Clearing logoResult keeps the same result from being redelivered after recreation.
        model.logoResult.setValue(null);
        // result[0] is the new image id; when it is empty, result[1] is the message toasted
        // instead.
        if(!result[0].isEmpty())
        {
            config.image = result[0];
            changed();
            buildForm();
            schedulePreview();
            return;
        }
        toast(result[1]);
        findViewById(R.id.batch_start).setEnabled(presetEditing || !uris.isEmpty());
    }

    void onPreviewLoaded(LoadedBitmap loaded)
    {
        if(image != null) image.setImageBitmap(loaded.bitmap);
        if(previewNotice != null) previewNotice.setText(loaded.label);
    }

    void onTaskState(DraftInfo state)
    {
        // DraftInfo carries the task JSON in json, a message in path and the task id in title.
        JSONObject detail = state.json;
        String message = state.path;
        // Task JSON is rendered only while the result view is wanted. A null JSON with a message
        // is treated as a failure that returns to the form.
        if(detail != null && showingTask)
        {
            taskId = state.title;
            renderTask(state);
        }
        else if(detail == null && !message.isEmpty())
        {
            showingTask = false;
            findViewById(R.id.batch_start).setEnabled(!uris.isEmpty());
            toast(message);
        }
        // Any non-empty message also replaces the hint text.
        if(!message.isEmpty()) ((TextView) findViewById(R.id.batch_hint)).setText(message);
    }

    void startTaskById(String taskId)
    {
        // showingTask is set even when busy, so the state delivered next is rendered.
        showingTask = true;
        if(model.busy) return;
        model.busy = true;
        model.executor.execute(new AlbumCollageResultAction(10, model, taskId));
    }

    void onHistoryLoaded(ArrayList<String[]> tasks)
    {
        // Lists that history() did not request are dropped, and the flag resets after one
        // delivery.
        if(!historyRequested) return;
        historyRequested = false;
        if(tasks.isEmpty())
        {
            toast("\u6682\u65e0\u6279\u91cf\u6c34\u5370\u5904\u7406\u8bb0\u5f55");
            return;
        }
        // One extra slot holds the closing entry; its action stays null from array creation.
        String[] names = new String[tasks.size() + 1];
        Runnable[] actions = new Runnable[tasks.size() + 1];
        for(int i = 0; i < tasks.size(); i++)
        {
            // Each entry is {id, name}; choosing one opens that task by id.
            String id = tasks.get(i)[0];
            names[i] = tasks.get(i)[1];
            actions[i] = new BatchWatermarkRunnable(this, id, 2);
        }
        names[tasks.size()] = "\u53d6\u6d88";
        WatermarkImageUtils.showEditorDialog(this, "\u6279\u91cf\u6c34\u5370\u4efb\u52a1",
                "\u53ef\u7ee7\u7eed\u4e2d\u65ad\u4efb\u52a1\u3001\u91cd\u8bd5\u5931\u8d25\u9879\u6216\u67e5\u770b\u6210\u529f\u56fe\u7247\u3002",
                null, names, actions);
    }

    private void renderTask(DraftInfo state)
    {
        String id = state.title;
        String message = state.path;
        JSONObject detail = state.json;
        boolean running = state.hasHistory;
        // When the task changes, the old rows' image requests are cleared and the cache emptied,
        // so rows are never reused across tasks.
        if(!id.equals(rowsTaskId))
        {
            for(LinearLayout row : rows.values())
                Glide.with(this).clear((ImageView) row.getChildAt(0));
            rows.clear();
            rowsTaskId = state.title;
        }
        form.setVisibility(View.GONE);
        results.setVisibility(View.VISIBLE);
        results.removeAllViews();
        ((TextView) findViewById(R.id.batch_title)).setText(running
                ? "\u5904\u7406\u8fdb\u5ea6" : "\u6279\u91cf\u5904\u7406\u7ed3\u679c");
        JSONArray items = detail.optJSONArray("items");
        int succeeded = 0, failed = 0, waiting = 0, processing = 0;
        // Status 2 counts as succeeded, 3 as failed, 1 as processing, and every other value as
        // waiting.
        for(int i = 0; i < items.length(); i++)
        {
            int status = items.optJSONObject(i).optInt("status");
            if(status == 2) succeeded++;
            else if(status == 3) failed++;
            else if(status == 1) processing++;
            else waiting++;
        }
        // Percent uses integer division: 3 succeeded and 1 failed out of 8 gives done 4 and 4 ×
        // 100 / 8 = 50%.
        int done = succeeded + failed;
        results.addView(text(TextUtils2.numberBuilder(done, "\u5df2\u5904\u7406 ", " / ").append(items.length())
                .append(" \u5f20 \u00b7 ").append(done * 100 / items.length()).append("%").toString(), 22));
        ProgressBar overall = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        overall.setMax(items.length());
        overall.setProgress(done);
        overall.setProgressTintList(ColorStateList.valueOf(-15039));
        results.addView(overall, new LinearLayout.LayoutParams(-1, dp(12)));
        results.addView(text(TextUtils2.pairBuilder(succeeded, failed, "\u6210\u529f ", " \u00b7 \u5931\u8d25 ",
                " \u00b7 \u5f85\u5904\u7406 ").append(waiting)
                .append(processing > 0 ? TextUtils2.labeled(processing, " \u00b7 \u6b63\u5728\u5904\u7406 ") : "")
                .toString(), 16));
        JSONObject taskConfig = detail.optJSONObject("config");
        // timeMode indexes a three-entry label array, matching the three time modes.
        results.addView(text("\u6a21\u677f\uff1a" + taskConfig.optString("title") + "\n\u62cd\u6444\u65f6\u95f4\uff1a"
                + (new String[]{"EXIF\uff0c\u7f3a\u5931\u65f6\u9690\u85cf", "\u624b\u586b", "\u9690\u85cf"})[taskConfig.optInt("timeMode")],
                14));
        long finished = detail.optLong("finished");
        // A finished time of 0 or less means no completion time is shown.
        if(finished > 0L)
            results.addView(text("\u4efb\u52a1\u5b8c\u6210\u4e8e " + DateFormat.format("yyyy-MM-dd HH:mm", finished), 12));
        for(int i = 0; i < items.length(); i++)
        {
            JSONObject item = items.optJSONObject(i);
            int status = item.optInt("status");
            String itemId = item.optString("id");
            LinearLayout row = rows.get(itemId);
            TextView label;
            ImageView thumbnail;
            if(row == null)
            {
                row = row();
                row.setPadding(0, dp(10), 0, dp(10));
                thumbnail = new ImageView(this);
                thumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP);
                row.addView(thumbnail, new LinearLayout.LayoutParams(dp(64), dp(64)));
                label = text("", 14);
                label.setPadding(dp(12), 0, 0, 0);
                row.addView(label, new LinearLayout.LayoutParams(0, -2, 1F));
                rows.put(itemId, row);
            }
            else
            {
                thumbnail = (ImageView) row.getChildAt(0);
                label = (TextView) row.getChildAt(1);
            }
            JSONObject output = item.optJSONObject("output");
            String outputUri = output == null ? "" : output.optString("uri");
            // The saved output is shown when present; otherwise the source photo is shown.
            String shown = outputUri.isEmpty() ? item.optString("uri") : outputUri;
            // 同一张图不重复加载缩略图
            if(!shown.equals(thumbnail.getTag(R.id.batch_result)))
            {
                thumbnail.setTag(R.id.batch_result, shown);
                Glide.with(this).load(Uri.parse(shown)).override(dp(64), dp(64)).centerCrop().into(thumbnail);
            }
            int number = i + 1;
            // status also indexes a four-entry label array, so only values 0 to 3 are expected
            // here.
            String description = number + " \u00b7 " + item.optString("name") + "\n"
                    + (new String[]{"\u7b49\u5f85\u4e2d", "\u6b63\u5728\u6dfb\u52a0\u6c34\u5370\u2026",
                    "\u5904\u7406\u6210\u529f", "\u5931\u8d25\uff1a" + item.optString("error")})[status];
            // Successful items add their output size and formatted byte count.
            if(output != null && status == 2)
                description = TextUtils2.suffixBuilder(description, " \u00b7 ").append(output.optInt("width"))
                        .append("\u00d7").append(output.optInt("height")).append(" \u00b7 ")
                        .append(Formatter.formatShortFileSize(this, output.optLong("bytes"))).toString();
            if(!item.optString("note").isEmpty())
                description = TextUtils2.suffixBuilder(description, "\n").append(item.optString("note")).toString();
            label.setText(description);
            label.setTextColor(status == 3 ? -34953 : status == 2 ? -7946672 : -5392451);
            // Cached rows are reused, so every branch sets both the description and the listener,
            // including clearing them for rows that are neither succeeded nor failed.
            if(status == 2)
            {
                row.setContentDescription("\u67e5\u770b\u6210\u529f\u56fe\u7247 " + number);
                row.setOnClickListener(new ClickDispatcher(3, this, outputUri));
            }
            else if(status == 3)
            {
                row.setContentDescription("\u91cd\u65b0\u9009\u62e9\u5931\u8d25\u56fe\u7247 " + number);
                row.setOnClickListener(new BatchWatermarkClickListener(this, i, 0));
            }
            else
            {
                row.setContentDescription(null);
                row.setOnClickListener(null);
            }
            // results.removeAllViews detached the cached rows earlier, so they can be re-added
            // here without a parent conflict.
            results.addView(row);
            View divider = new View(this);
            divider.setBackgroundColor(-13024438);
            results.addView(divider, new LinearLayout.LayoutParams(-1, dp(1)));
        }
        if(!running)
        {
            results.addView(button("\u67e5\u770b\u6210\u529f\u56fe\u7247", new AlbumCollageResultAction(6, this, items)));
            // The extra retry button appears only when there are both waiting and failed items.
            if(waiting > 0 && failed > 0)
                results.addView(button("\u4ec5\u91cd\u8bd5\u5931\u8d25\u9879", new BatchWatermarkTask2(this,3)));
            if(!uris.isEmpty())
                results.addView(button("\u8fd4\u56de\u6c34\u5370\u914d\u7f6e", new BatchWatermarkTask2(this,4)));
        }
        Button start = findViewById(R.id.batch_start);
        start.setEnabled(true);
        // Label priority: running, then a message, then waiting, then failed, then return to the
        // form. For example, 2 waiting and 1 failed gives the continue label with a count of 2.
        String action = "\u8fd4\u56de\u6c34\u5370\u914d\u7f6e";
        if(running) action = "\u6682\u505c\uff08\u5b8c\u6210\u5f53\u524d\u7167\u7247\u540e\uff09";
        else if(!message.isEmpty()) action = "\u91cd\u8bd5\u4fdd\u5b58\u5904\u7406\u8bb0\u5f55";
        else if(waiting > 0) action = TextUtils2.wrapCount(waiting, "\u7ee7\u7eed\u5904\u7406 ", " \u5f20");
        else if(failed > 0) action = TextUtils2.wrapCount(failed, "\u4ec5\u91cd\u8bd5\u5931\u8d25 ", " \u9879");
        start.setText(action);
        ((TextView) findViewById(R.id.batch_hint)).setText(message.isEmpty()
                ? running
                ? "\u8bf7\u4fdd\u6301\u5e94\u7528\u5728\u524d\u53f0\u3002\u5df2\u6210\u529f\u56fe\u7247\u4fdd\u7559\uff0c\u4e0d\u4f1a\u91cd\u590d\u5904\u7406\u3002"
                : failed > 0
                ? "\u539f\u56fe\u4fdd\u7559\u3002\u6587\u4ef6\u5931\u6548\u65f6\u53ef\u70b9\u51fb\u5931\u8d25\u9879\u91cd\u65b0\u9009\u56fe\uff0c\u518d\u91cd\u8bd5\u3002"
                : "\u539f\u56fe\u4fdd\u7559\uff0c\u70b9\u51fb\u6210\u529f\u9879\u67e5\u770b\u8f93\u51fa\uff1b\u4e2d\u65ad\u4efb\u52a1\u53ef\u4ece\u5904\u7406\u8bb0\u5f55\u6062\u590d\u3002"
                : message);
    }

    void onOutputClick(String uri, View view){ viewOutput(uri); }

    void launchReplacementPickerInternal(int index)
    {
        // The index is stored before launching, so onReplacementPicked knows which row to update.
        replaceIndex = index;
        try { replacementPicker.launch(new String[]{"image/*"}); }
        catch(ActivityNotFoundException e)
        { toast("\u8bbe\u5907\u6ca1\u6709\u53ef\u7528\u7684\u7cfb\u7edf\u9009\u56fe\u5668"); }
    }

    void onReplaceRowClick(int index, View view)
    {
        // Replacing is refused while a job runs, because it also needs the busy guard.
        if(model.busy)
        {
            toast("请等待当前处理完成");
            return;
        }
        WatermarkImageUtils.showEditorDialog(this, "\u91cd\u65b0\u9009\u62e9\u5931\u8d25\u9879\u7684\u7167\u7247",
                "\u53ea\u66f4\u6362\u8fd9\u4e00\u9879\uff0c\u6210\u529f\u56fe\u7247\u548c\u4efb\u52a1\u6c34\u5370\u914d\u7f6e\u4fdd\u7559\u3002", null,
                new String[]{"\u91cd\u65b0\u9009\u62e9\u7167\u7247", "\u53d6\u6d88"},
                new Runnable[]{new BatchWatermarkTask(this,index,5), null});
    }

    void onShowSuccessfulClick(JSONArray items){ successful(items); }

    void onRetryFailedClick(){ process(true); }

    void saveEditedWith(String name) throws JSONException
    {
        // Stores config at presetIndex within the snapshot given at launch, then leaves.
        BitmapUtils.savePreset(this, presetSnapshot, presetIndex, name, config);
        finish();
    }

    private void persistPreset(JsonArrayWrapper presets, WatermarkConfig copy, boolean finish, String name)
            throws JSONException
    {
        // Passes -1 as the index. Updating usedPresetBaseline means back() no longer sees these
        // edits as unsaved.
        BitmapUtils.savePreset(this, presets.json, -1, name, copy);
        if(usingPreset) usedPresetBaseline = copy.toJson().toString();
        toast("\u81ea\u5b9a\u4e49\u6a21\u677f\u5df2\u4fdd\u5b58");
        if(finish) finish();
    }

    void applyTemplate(int index)
    {
        int quality = config.quality;
        boolean png = config.png;
        config = new WatermarkConfig();
        config.template = index;
        config.title = WatermarkConfig.TEMPLATES[index].title;
        config.fieldValues.clear();
        String[] fields = (String[]) WatermarkConfig.TEMPLATES[index].fields;
        for(String field : fields) config.fieldValues.put(field, "");
        config.quality = quality;
        config.png = png;
        changed();
        buildForm();
    }

    void confirmTemplateChange(int index)
    {
        // Choosing the current template does nothing; any other choice asks before replacing
        // fields.
        if(index == config.template) return;
        WatermarkImageUtils.showEditorDialog(this, "更换基础模板？",
                "将替换当前模板字段，未保存的字段修改会被替换。", null,
                new String[]{"更换", "继续编辑"}, new Runnable[]{
                new BatchWatermarkTask(this,index,0), null});
    }

    void onCategorySelected(int category){ templateList(category, false); }

    void onViewSuccessOutput(String uri){ viewOutput(uri); }

    void onTemplatePicked(int index){ selectTemplate(index); }

    void savePresetAndBack() { savePreset(true); }

    void finishStopping()
    {
        // The flag is set before finishing, so the batch finishes its current photo and stops.
        model.stopRequested = true;
        finish();
    }

    void returnToForm()
    {
        // Has no effect while busy. With no photos there is no form to return to, so the activity
        // finishes.
        if(model.busy) return;
        if(uris.isEmpty())
        {
            finish();
            return;
        }
        taskId = "";
        showingTask = false;
        buildForm();
        schedulePreview();
    }

    void saveEditedPreset()
    {
        DraftFiles.promptSave(
                this,
                "\u4fdd\u5b58\u81ea\u5b9a\u4e49\u6c34\u5370",
                presetName,
                WatermarkConfig.TEMPLATES[config.template].title,
                new BatchWatermarkResultCallback(this,6));
    }

    void savePreset()
    {
        savePreset(false);
    }

    void savePreset(boolean finish)
    {
        try
        {
            // Presets and the config copy are captured before the prompt, so edits made while the
            // dialog is open are not saved.
            JsonArrayWrapper presets = BitmapUtils.loadPresets(this);
            WatermarkConfig copy = config.copy();
            DraftFiles.promptSave(
                    this,
                    "\u4fdd\u5b58\u4e3a\u81ea\u5b9a\u4e49\u6a21\u677f",
                    "",
                    WatermarkConfig.TEMPLATES[config.template].title,
                    s -> persistPreset(presets, copy, finish, s));
        }
        catch(Exception e) { toast("\u9884\u8bbe\u8bfb\u53d6\u5931\u8d25\uff0c\u672a\u4fdd\u5b58"); }
    }

    private void selectTemplate(int index)
    {
        int quality = config.quality;
        boolean png = config.png;
        // The first changed() stores the outgoing template's edits under its own key before the
        // new template is loaded.
        changed();
        WatermarkConfig loaded;
        try
        {
            loaded = WatermarkImageUtils.loadTemplate(this, index);
            config = loaded;
            usingPreset = false;
        }
        catch(Exception e)
        {
            toast("\u8be5\u6a21\u677f\u914d\u7f6e\u65e0\u6cd5\u8bfb\u53d6\uff0c\u539f\u5185\u5bb9\u5df2\u4fdd\u7559");
            return;
        }
        // Output format and quality carry over, and the second changed() stores the new template
        // as last_template.
        loaded.quality = quality;
        loaded.png = png;
        changed();
        buildForm();
        schedulePreview();
    }

    void showTemplates()
    {
        // Preset editing lists all 20 templates directly, with a 21st closing entry whose action
        // is null.
        if(presetEditing)
        {
            String[] names = new String[21];
            Runnable[] actions = new Runnable[21];
            for(int i = 0; i < 20; i++)
            {
                names[i] = WatermarkConfig.TEMPLATES[i].title;
                actions[i] = new BatchWatermarkTask(this, i, 7);
            }
            names[20] = "\u53d6\u6d88";
            WatermarkImageUtils.showEditorDialog(this, "\u9009\u62e9\u57fa\u7840\u6a21\u677f",
                    "\u5730\u70b9\u548c\u8f66\u724c\u624b\u586b\u3002", null, names, actions);
            return;
        }
        ArrayList<String> names = new ArrayList<>(Arrays.asList(WatermarkConfig.CATEGORIES));
        names.add("\u6211\u7684\u6536\u85cf");
        names.add("\u81ea\u5b9a\u4e49\u9884\u8bbe");
        names.add("\u53d6\u6d88");
        Runnable[] actions = new Runnable[names.size()];
        // Entries 0 to 5 are the categories, 6 opens favorites, 7 opens presets, and the closing
        // entry at 8 has a null action; this indexing relies on six categories.
        for(int i = 0; i < 6; i++)
            actions[i] = new BatchWatermarkTask(this, i, 1);
        actions[6] = new BatchWatermarkTask2(this, 0);
        actions[7] = new BatchWatermarkTask2(this, 1);
        WatermarkImageUtils.showEditorDialog(this, "\u6c34\u5370\u6a21\u677f",
                "\u516d\u7c7b 20 \u6b3e\uff0c\u6bcf\u6b3e\u72ec\u7acb\u8bb0\u5fc6\u586b\u5199\u5185\u5bb9\u3002", null,
                names.toArray(new String[0]), actions);
    }

    private void templateList(int category, boolean favorites)
    {
        ArrayList<String> names = new ArrayList<>();
        ArrayList<Runnable> actions = new ArrayList<>();
        for(int i = 0; i < 20; i++)
        {
            RecordTemplate template = WatermarkConfig.TEMPLATES[i];
            // The favorites list reads the favorite_i flags from prefs; otherwise templates are
            // filtered by category.
            if(favorites ? prefs().getBoolean("favorite_" + i, false) : template.category == category)
            {
                names.add(template.title);
                actions.add(new BatchWatermarkTask(this, i, 6));
            }
        }
        // An empty result shows a toast instead of an empty dialog.
        if(names.isEmpty())
        {
            toast("\u8fd8\u6ca1\u6709\u6536\u85cf\u7684\u6a21\u677f");
            return;
        }
        names.add("\u53d6\u6d88");
        actions.add(null);
        WatermarkImageUtils.showEditorDialog(this, favorites ? "\u6211\u7684\u6536\u85cf" : WatermarkConfig.CATEGORIES[category],
                "", null, names.toArray(new String[0]), actions.toArray(new Runnable[0]));
    }

    private void start()
    {
        // While showing a task, the button requests a stop if a job is running. Otherwise it
        // retries when there is a message, continues when items are waiting, retries failures when
        // items failed, or returns to the form.
        if(showingTask)
        {
            if(model.busy)
            {
                model.stopRequested = true;
                ((TextView) findViewById(R.id.batch_hint))
                        .setText("\u6b63\u5728\u5b8c\u6210\u5f53\u524d\u7167\u7247\uff0c\u968f\u540e\u6682\u505c\u2026");
                return;
            }
            DraftInfo value = (DraftInfo) model.taskState.getValue();
            if(value != null && value.json != null)
            {
                if(!value.path.isEmpty())
                {
                    process(false);
                    return;
                }
                JSONArray items = value.json.optJSONArray("items");
                boolean hasWaiting = false, hasFailed = false;
                for(int i = 0; i < items.length(); i++)
                {
                    int status = items.optJSONObject(i).optInt("status");
                    hasWaiting |= status == 0;
                    hasFailed |= status == 3;
                }
                if(hasWaiting)
                {
                    process(false);
                    return;
                }
                if(hasFailed)
                {
                    process(true);
                    return;
                }
            }
            returnToForm();
            return;
        }
        try
        {
            // validate() throws on bad input; the catch shows BatchTask.watermarkErrorMessage(e)
            // and undoes showingTask.
            config.validate();
            if(ensureStorage(0))
            {
                // Saves the config and hides the keyboard before the form is replaced by the
                // result view.
                changed();
                ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
                        .hideSoftInputFromWindow(form.getWindowToken(), 0);
                findViewById(R.id.batch_start).setEnabled(false);
                showingTask = true;
                if(!model.busy)
                {
                    WatermarkConfig copy = config.copy();
                    // The batch gets copies of the config and URI list, so later edits on this
                    // screen do not change the running task.
                    ArrayList<String> pending = new ArrayList<>(uris);
                    model.busy = true;
                    model.stopRequested = false;
                    // Bumping the generation puts any preview queued before the batch on an older
                    // number.
                    model.previewGeneration.incrementAndGet();
                    model.executor.execute(new DispatchRunnable(3, model, copy, pending));
                }
            }
        }
        catch(Exception e)
        {
            showingTask = false;
            toast(BatchTask.watermarkErrorMessage(e));
        }
    }

    private void successful(JSONArray items)
    {
        ArrayList<String> names = new ArrayList<>();
        ArrayList<Runnable> actions = new ArrayList<>();
        for(int i = 0; i < items.length(); i++)
        {
            JSONObject item = items.optJSONObject(i);
            JSONObject output = item.optJSONObject("output");
            // Only items with status 2 and an output object are listed, each opening its output
            // URI.
            if(item.optInt("status") == 2 && output != null)
            {
                String uri = output.optString("uri");
                names.add(item.optString("name"));
                actions.add(new BatchWatermarkRunnable(this, uri, 0));
            }
        }
        if(names.isEmpty())
        {
            toast("\u6682\u65e0\u6210\u529f\u56fe\u7247");
            return;
        }
        names.add("\u53d6\u6d88");
        actions.add(null);
        WatermarkImageUtils.showEditorDialog(this, "\u6210\u529f\u56fe\u7247",
                "\u5df2\u4fdd\u5b58\u5728\u672c\u5730\u76f8\u518c\u3002", null,
                names.toArray(new String[0]), actions.toArray(new Runnable[0]));
    }

    private void viewOutput(String uri)
    {
        // A missing viewer or a lost URI permission shows a toast instead of crashing.
        try { startActivity(new Intent(this, WorkDetailActivity.class)
                .putExtra("uri", uri)); }
        catch(ActivityNotFoundException | SecurityException e)
        { toast("\u56fe\u7247\u5df2\u5220\u9664\u3001\u65e0\u6cd5\u8bbf\u95ee\u6216\u6ca1\u6709\u53ef\u7528\u67e5\u770b\u5668"); }
    }

}
