/*
 * Serves as both a background task and a text-input callback. kind selects the work, and owner and
 * payload are cast to match it. Kinds 0 and 1 open a collage or GIF WorkDraft: a non-empty name
 * loads that saved draft, otherwise a new one is made from the selected items. Other kinds rename
 * a collage draft. onText forwards the entered text to the presets activity, with name as the
 * snapshot JSON and payload as the config.
 */
package com.dorrato.dgncamera.home;

import android.util.AtomicFile;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

// Opens collage and GIF sessions or renames a saved draft, selected by kind; also receives the name for a copied preset.
public final class DraftWorker implements JsonIoAction, ThrowingTask, JsonIoCallback, TextInputCallback {
  /**
   * owner and payload have no fixed type, so a kind that does not match the objects passed fails
   * with ClassCastException.
   */
  public final int kind; public final Object owner; public final String name; public final Object payload;
  public DraftWorker(int kind, String name, Object owner, Object payload) {
    this.kind = kind; this.owner = owner; this.name = name; this.payload = payload;
  }
  @Override public void onText(String value) throws JSONException {
    WatermarkPresetsActivity self = (WatermarkPresetsActivity) owner;
    WatermarkConfig config = (WatermarkConfig) payload;
    WatermarkPresetsActivity.invokeCopyConfirm(self, name, config, value);
  }
  @Override public void run() throws IOException, JSONException {
    switch (kind) {
      case 0: {
            AlbumCollageModel model = (AlbumCollageModel) owner;
            ArrayList selected = (ArrayList) payload;
            WorkDraft newSession;
            if (name != null && !name.isEmpty()) {
              newSession = new WorkDraft(model.getApplication(), name, 0);
              newSession.load();
            } else newSession = WorkDraft.newCollage(model.getApplication(), selected);
            // The session is assigned before validateItems, so it stays on the model even if
            // validation throws.
            model.session = newSession;
            model.session.validateItems();
            break;
          }
      case 1: {
            GifMakerModel model = (GifMakerModel) owner;
            ArrayList selected = (ArrayList) payload;
            WorkDraft newSession;
            if (name != null && !name.isEmpty()) {
              newSession = new WorkDraft(model.getApplication(), name, 1);
              newSession.load();
            } else newSession = WorkDraft.newGif(model.getApplication(), selected);
            model.session = newSession;
            model.session.validateItems();
            break;
          }
      default: {
          HomeCollageModel model = (HomeCollageModel) owner;
          String title = (String) payload;
          File dir = DraftFiles.draftDir(model.draftsDir(), name);
          // If the renamed draft is the one open in the model, the name is changed in memory and
          // saved. If saving fails, the old name is restored before the error is rethrown. Any
          // other draft is renamed by rewriting draft_name in its state.json.
          if (dir.equals(model.draftDir)) { String previous = model.draftName; model.draftName = title; try { model.saveDraft(); } catch (Exception error) { model.draftName = previous; throw error; } }
          else { AtomicFile file = new AtomicFile(new File(dir, "state.json")); JSONObject raw = new JSONObject(new String(file.readFully(), StandardCharsets.UTF_8)); raw.put("draft_name", title); HomeCollageModel.writeJson(new File(dir, "state.json"), raw); }
        break;
      }
    }
  }
}
