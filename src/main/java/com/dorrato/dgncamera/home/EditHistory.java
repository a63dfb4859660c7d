/*
 * Keeps an undo list of EditState snapshots, the position of the current one, and the JSON of the
 * last saved state. fromJson and toJson round-trip the draft's history object, and pushState drops
 * redo entries and the oldest states to keep the stored draft bounded.
 */
package com.dorrato.dgncamera.home;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class EditHistory {
    public final ArrayList<EditState> states;
    public int index; public String saved;
    /**
     * saved starts as a default state's JSON, matching the single initial state.
     */
    public EditHistory() { states = new ArrayList<>(); states.add(new EditState()); saved = new EditState().toJsonString(); }
    public static EditHistory fromJson(JSONObject json) throws JSONException {
        EditHistory h = new EditHistory();
        h.states.clear(); JSONArray arr = json.getJSONArray("states");
        // A history must hold between 1 and 100 states, the same cap pushState keeps.
        if (arr.length() < 1 || arr.length() > 100) throw new JSONException("编辑记录无效");
        for (int i = 0; i < arr.length(); i++) h.states.add(EditState.fromJson(arr.getJSONObject(i)));
        h.index = json.getInt("index");
        if (h.index < 0 || h.index >= h.states.size()) throw new JSONException("编辑记录位置无效");
        h.saved = json.optString("saved", new EditState().toJsonString());
        return h;
    }
    public EditState current() { return states.get(index).copy(); }
    public void pushState(EditState next) {
        // Pushing a state equal to the current one does nothing, so repeated identical edits add
        // no undo steps.
        if (current().toJsonString().equals(next.toJsonString())) return;
        if (next.toJsonString().getBytes(StandardCharsets.UTF_8).length > 400000)
            throw new IllegalArgumentException("编辑内容较多，请先导出当前图片，或删除不需要的图层");
        // Keeps states up to index and drops the redo branch: with 5 states at index 2, states 3
        // and 4 are discarded before the new one is appended.
        List<EditState> next_states = new ArrayList<>(states.subList(0, index + 1));
        next_states.add(next.copy());
        // Oldest states are dropped until the history fits the count and size limits
        while (next_states.size() > 100 || draftJson(next_states).toString()
                .getBytes(StandardCharsets.UTF_8).length > 1500000) {
            // Fails when even the new state alone is over the limits.
            if (next_states.size() <= 1) throw new IllegalArgumentException("编辑内容过多，请先导出当前图片再继续");
            next_states.remove(0);
        }
        states.clear(); states.addAll(next_states); index = states.size() - 1;
    }
    private JSONObject draftJson(List<EditState> values) {
        try {
            JSONArray arr = new JSONArray();
            for (EditState p : values) arr.put(p.toJson());
            return new JSONObject().put("states", arr).put("saved", saved);
        } catch (JSONException e) {
            throw new IllegalArgumentException("编辑参数无效", e);
        }
    }
    public JSONObject toJson() throws JSONException {
        JSONArray arr = new JSONArray(); for (EditState p : states) arr.put(p.toJson());
        return new JSONObject().put("states", arr).put("index", index).put("saved", saved);
    }
    public EditHistory(ArrayList<EditState> states, int index, String saved) {
        this.states = states;
        this.index = index;
        this.saved = saved;
    }
}
