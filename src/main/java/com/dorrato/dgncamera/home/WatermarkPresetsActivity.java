/*
 * Lists the saved custom watermark presets as cards and lets the user create, edit, copy, delete
 * or use each one. build reloads a snapshot on every resume and after each change, and each card
 * reads its preset from that snapshot by index. Copy and delete pass the snapshot's JSON text
 * along with the index, and edit passes it as an extra. Use either returns the config to the
 * caller when started with pick, or opens the photo picker with it.
 */
package com.dorrato.dgncamera.home;

import android.content.Intent;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.dorrato.dgncamera.R;

import org.json.JSONException;
import org.json.JSONObject;

public final class WatermarkPresetsActivity extends ToolPageActivity {
  /**
   * Presets as last loaded by build; the indexes used by cards, edit, copy, delete and use all
   * refer to this array.
   */
  private JsonArrayWrapper snapshot;

  @Override public void onResume() {
    super.onResume(); build();
  }

  void build() {
    title("自定义水印"); body.removeAllViews();
    findViewById(R.id.tool_page_status).setVisibility(View.GONE);
    body.addView(text("保存在本机，各模板独立记忆内容。", 14));
    Button create = button("＋ 新建自定义模板", this::newPreset); create.setTextColor(0xFFFFC541);
    // If loading fails, the create button is disabled, a retry button is added and no cards are
    // built.
    try { snapshot = BitmapUtils.loadPresets(this); }
    catch (Exception error) {
      body.addView(text("模板读取失败，请重试；原始数据已保留。", 16));
      create.setEnabled(false); button("重新读取", this::build); return;
    }
    if (snapshot.array.length() == 0)
      body.addView(text("暂无自定义水印\n新建一个模板，保存常用字段和样式。", 18));
    for (int index = 0; index < snapshot.array.length(); index++) card(index);
  }

  private void card(int index) {
    // An entry that is not a JSON object still gets a card, with a placeholder name and no update
    // time.
    JSONObject object = snapshot.array.optJSONObject(index);
    String name = object == null ? "无法读取的模板" : object.optString("name", "未命名模板");
    View row = getLayoutInflater().inflate(R.layout.custom_watermark_row, body, false);
    body.addView(row);
    ((TextView) row.findViewById(R.id.custom_name)).setText(name);
    // config stays null when the preset cannot be parsed. That disables edit, copy and use, while
    // delete stays enabled.
    WatermarkConfig config = null;
    try {
      config = BitmapUtils.loadPresetConfig(snapshot, index);
      ((TextView) row.findViewById(R.id.custom_preview)).setText(
          BitmapUtils.buildWatermarkText(config) + "\n基于" + WatermarkConfig.TEMPLATES[config.template].title);
    } catch (Exception error) {
      ((TextView) row.findViewById(R.id.custom_preview)).setText("配置损坏，无法使用或编辑；可删除此条记录。");
    }
    // A missing or zero update time shows the not-recorded label instead of a date.
    long updated = object == null ? 0 : object.optLong("updated");
    ((TextView) row.findViewById(R.id.custom_updated)).setText(updated > 0
        ? "最近修改 " + DateFormat.format("yyyy-MM-dd HH:mm", updated) : "最近修改时间未记录");
    row.findViewById(R.id.custom_edit).setEnabled(config != null);
    row.findViewById(R.id.custom_copy).setEnabled(config != null);
    row.findViewById(R.id.custom_use).setEnabled(config != null);
    row.findViewById(R.id.custom_edit).setOnClickListener(v -> editPreset(index, v));
    row.findViewById(R.id.custom_copy).setOnClickListener(v -> copyPreset(index, name, v));
    row.findViewById(R.id.custom_delete).setOnClickListener(v -> confirmDelete(name, index, v));
    row.findViewById(R.id.custom_use).setOnClickListener(v -> usePreset(index, v));
  }

  void newPreset() { edit(-1); }
  void editPreset(int index, View v) { edit(index); }
  void copyPreset(int index, String name, View v) { copy(index, name); }

  private void copy(int index, String name) {
    try {
      String base = snapshot.json;
      WatermarkConfig config = BitmapUtils.loadPresetConfig(snapshot, index).copy();
      // Names longer than 27 characters are cut to 27 before the copy suffix is added, so a
      // 30-character name keeps its first 27. Shorter names keep their full text.
      String copyName = name.length() > 27 ? name.substring(0, 27) + "副本" : name + "副本";
      // The entered name comes back through DraftWorker.onText, which calls invokeCopyConfirm with
      // the base JSON and the copied config.
      DraftFiles.promptSave(this, "复制自定义模板", copyName, WatermarkConfig.TEMPLATES[config.template].title,
          new DraftWorker(3, base, this, config));
    } catch (Exception error) { Toast.makeText(this, "模板无法复制，请刷新后重试", Toast.LENGTH_LONG).show(); }
  }

  /**
   * Index -1 opens the editor for a new preset; otherwise the preset's config and name are added.
   * A read failure shows a toast and starts nothing.
   */
  private void edit(int index) {
    try {
      Intent intent = new Intent(this, BatchWatermarkActivity.class)
          .putExtra("edit_watermark_preset", true).putExtra("watermark_preset_index", index)
          .putExtra("watermark_presets_snapshot", snapshot.json);
      if (index >= 0) intent.putExtra("watermark_preset_config", BitmapUtils.loadPresetConfig(snapshot, index).toJson().toString())
          .putExtra("watermark_preset_name", snapshot.array.getJSONObject(index).getString("name"));
      startActivity(intent);
    } catch (Exception error) { Toast.makeText(this, "模板无法读取，请刷新后重试", Toast.LENGTH_LONG).show(); }
  }

  // Called once the user has entered a name for the copied preset.
  public static void invokeCopyConfirm(WatermarkPresetsActivity activity, String base, WatermarkConfig config,
                                       String name) throws JSONException {
    activity.saveCopy(base, config, name);
  }

  private void saveCopy(String base, WatermarkConfig config, String name) throws JSONException {
    // build runs after the save so the list shows the copy. If savePreset throws, the rebuild is
    // skipped and the exception reaches the caller.
    BitmapUtils.savePreset(this, base, -1, name, config); build();
  }

  void confirmDelete(String name, int index, View v) {
    // The snapshot JSON is captured when the dialog opens, not when delete is confirmed.
    String base = snapshot.json;
    WatermarkImageUtils.showEditorDialog(this, "删除自定义模板？",
        "删除“" + name + "”仅移除这条模板记录，原素材、现有任务和已保存作品保留。",
        null, new String[] {"删除", "取消"},
        new Runnable[] {() -> remove(base, index), null});
  }

  public void remove(String base, int index) {
    // The list is rebuilt whether the delete succeeds or fails; on failure the exception's message
    // is shown.
    try { BitmapUtils.deletePreset(this, index, base); build(); }
    catch (Exception error) { Toast.makeText(this, error.getMessage(), Toast.LENGTH_LONG).show(); build(); }
  }

  void usePreset(int index, View v) {
    try {
      WatermarkConfig config = BitmapUtils.loadPresetConfig(snapshot, index);
      // With the pick extra, the config is returned as JSON and the screen closes. Otherwise the
      // photo picker opens with tool 1 and the config.
      if (getIntent().getBooleanExtra("pick", false)) {
        setResult(RESULT_OK, new Intent().putExtra("watermark_preset_config", config.toJson().toString()));
        finish();
      } else startActivity(new Intent(this, ToolPhotoPickerActivity.class).putExtra("tool", 1)
          .putExtra("watermark_preset_config", config.toJson().toString()));
    } catch (Exception error) { Toast.makeText(this, "模板无法读取，未切换", Toast.LENGTH_LONG).show(); }
  }
}
