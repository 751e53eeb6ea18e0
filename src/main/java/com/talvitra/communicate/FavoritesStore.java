/*
 * Persists the favorites model and the spoken-message history as JSON strings in
 * SharedPreferences, and wraps each model operation in a read, modify and commit cycle under one
 * process-wide lock. Operations that can be undone store the prior state under undo and the
 * resulting state under undoAfter. Undo is allowed only while the current state still equals
 * undoAfter, so any later write invalidates it. History has its own parallel undo keys. Each write
 * uses commit, a failed commit becomes an IllegalStateException, and a status string records the
 * latest outcome for display.
 */
package com.talvitra.communicate;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class FavoritesStore {
    /**
     * Static so that every instance in the process, whatever preference file it uses, serializes
     * its read and write cycles.
     */
    private static final Object LOCK = new Object();
    private final SharedPreferences prefs;

    FavoritesStore(Context context) { this(context, "keyboard_favorites"); }

    FavoritesStore(Context context, String name) {
        prefs = context.getSharedPreferences(name, Context.MODE_PRIVATE);
        synchronized (LOCK) {
            // Runs only while this file has no state key: seeds starter favorites, migrating any
            // favorites array kept in the communicate preferences.
            if (!prefs.contains("state")) {
                SharedPreferences old = context.getSharedPreferences("communicate", Context.MODE_PRIVATE);
                Set<String> allowed = null; JSONArray earlier = new JSONArray();
                // With no old array, allowed stays null and all starters are kept.
                if (old.contains("favorites")) {
                    allowed = new HashSet<>();
                    try { JSONArray array = new JSONArray(old.getString("favorites", "[]"));
                        for (int i = 0; i < array.length(); i++) allowed.add(FavoritesModel.match(array.getString(i)));
                    } catch (JSONException e) { throw new IllegalStateException("Existing favorites could not be read", e); }
                }
                FavoritesModel starter = FavoritesModel.starters(System.currentTimeMillis(), allowed);
                // Old phrases matching a kept starter replace its text with the old spelling; the
                // rest are kept aside under earlier, e.g. an old list of yes and call home keeps
                // only the YES starter, renamed yes, and stores call home under earlier.
                if (allowed != null) try { JSONArray array = new JSONArray(old.getString("favorites", "[]"));
                    for (int i = 0; i < array.length(); i++) {
                        FavoritesModel.Entry existing = starter.find(array.getString(i));
                        if (existing == null) earlier.put(array.getString(i));
                        else existing.text = FavoritesModel.clean(array.getString(i));
                    }
                } catch (JSONException e) { throw new IllegalStateException(e); }
                // Both keys are written in one commit, so the state key only exists once migration
                // has finished.
                if (!prefs.edit().putString("state", encode(starter)).putString("earlier", earlier.toString()).commit())
                    throw new IllegalStateException("Favorites could not be saved");
            }
        }
    }

    /**
     * Phrases from the old list that matched no starter, in their original order; empty if none
     * were migrated.
     */
    List<String> earlier() { List<String> out = new ArrayList<>();
        try { JSONArray a = new JSONArray(prefs.getString("earlier", "[]"));
            for (int i = 0; i < a.length(); i++) out.add(a.getString(i));
        } catch (JSONException e) { throw new IllegalStateException(e); } return out; }
    private FavoritesModel read() { return decode(prefs.getString("state", "{}")); }

    /**
     * Missing nextId defaults to 1 and missing arrays to empty; an entry without id or text, or
     * malformed JSON, aborts with IllegalStateException.
     */
    private static FavoritesModel decode(String raw) {
        FavoritesModel m = new FavoritesModel();
        try {
            JSONObject root = new JSONObject(raw); m.nextId = root.optLong("nextId", 1);
            JSONArray entries = root.optJSONArray("entries");
            if (entries != null) for (int i = 0; i < entries.length(); i++) {
                JSONObject object = entries.getJSONObject(i); FavoritesModel.Entry e = new FavoritesModel.Entry();
                e.id = object.getLong("id"); e.text = object.getString("text");
                e.created = object.optLong("created"); e.score = object.optDouble("score");
                e.scoreAt = object.optLong("scoreAt"); e.lastUse = object.optLong("lastUse");
                m.entries.add(e);
            }
            JSONArray pins = root.optJSONArray("pins");
            if (pins != null) for (int i = 0; i < pins.length(); i++) m.pins.add(pins.getLong(i));
            return m;
        } catch (JSONException e) { throw new IllegalStateException("Favorites could not be read", e); }
    }

    /**
     * Also serves as a state fingerprint: callers compare encoded strings to detect any change.
     */
    static String encode(FavoritesModel model) {
        try { JSONObject root = new JSONObject(); root.put("nextId", model.nextId);
            JSONArray entries = new JSONArray();
            for (FavoritesModel.Entry e : model.entries) entries.put(new JSONObject()
                    .put("id", e.id).put("text", e.text)
                    .put("created", e.created).put("score", e.score).put("scoreAt", e.scoreAt)
                    .put("lastUse", e.lastUse));
            root.put("entries", entries).put("pins", new JSONArray(model.pins)); return root.toString();
        } catch (JSONException e) { throw new IllegalStateException(e); }
    }

    /**
     * Each call decodes a fresh model, so later writes do not alter what the caller holds.
     */
    FavoritesModel snapshot() { synchronized (LOCK) { return read(); } }

    /**
     * A null previous marks an action that cannot be undone and drops any pending undo, since the
     * state it followed is gone.
     */
    private void save(FavoritesModel model, String previous, String status) {
        SharedPreferences.Editor edit = prefs.edit().putString("state", encode(model));
        if (previous != null) edit.putString("undo", previous)
                .putString("undoAfter", encode(model)).putString("status", status);
        else edit.remove("undo").remove("undoAfter");
        if (!edit.commit()) throw new IllegalStateException("Favorites could not be saved");
    }

    FavoritesModel.Result share(String text, boolean pin, long now) {
        synchronized (LOCK) {
            // Capturing the raw stored string before decoding means undo restores exactly what was
            // stored.
            String previous = prefs.getString("state", "{}"); FavoritesModel model = read();
            FavoritesModel.Result result = model.share(text, pin, now);
            save(model, previous, result.status); return result;
        }
    }

    /**
     * Throws IllegalArgumentException, saving nothing, when the id no longer exists.
     */
    FavoritesModel.Result togglePin(long id, long now) {
        synchronized (LOCK) {
            String previous = prefs.getString("state", "{}"); FavoritesModel model = read();
            FavoritesModel.Result result = model.togglePin(id, now);
            save(model, previous, result.status); return result;
        }
    }

    /**
     * Applies a bulk action to one section only if expected still equals the current encoded
     * state; returns false on a stale view, an id missing or in the other section, or nothing to
     * act on. A null ids set means the whole section. DELETE works on either section, while PIN is
     * only valid for unpinned entries and UNPIN for pinned ones.
     */
    boolean applyEntries(String action, boolean fromPinned, String expected, Set<Long> ids, long now) {
        synchronized (LOCK) {
            FavoritesModel model = read();
            String current = encode(model);
            if (!current.equals(expected)) return false;
            if (!action.equals("DELETE") && !action.equals(fromPinned ? "UNPIN" : "PIN"))
                throw new IllegalArgumentException("Invalid section action");
            List<FavoritesModel.Entry> visible = fromPinned ? model.pinned() : model.unpinned(now);
            if (ids != null) {
                for (long id : ids) if (model.get(id) == null || model.pinned(id) != fromPinned) return false;
                visible.removeIf(entry -> !ids.contains(entry.id));
            }
            if (visible.isEmpty()) return false;
            // Pinning inserts at the front, so reverse to keep the section's order
            if (action.equals("PIN")) Collections.reverse(visible);
            for (FavoritesModel.Entry entry : visible)
                if (action.equals("DELETE")) model.remove(entry.id); else model.togglePin(entry.id, now);
            save(model, current, (action.equals("DELETE") ? "Deleted "
                    : action.equals("PIN") ? "Pinned " : "Unpinned ") + visible.size()
                    + " entries from " + (fromPinned ? "Pinned" : "Favorites")
                    + ". " + model.summary());
            return true;
        }
    }
    /**
     * Usage bumps and reorders are saved without an undo point and clear any pending undo.
     */
    void use(long id, long now) { synchronized (LOCK) { FavoritesModel model = read();
        if (model.get(id) != null) { model.use(id, now); save(model, null, null); } } }
    void move(long id, int direction) { synchronized (LOCK) { FavoritesModel model = read();
        model.move(id, direction); save(model, null, null); } }
    /**
     * Deletion stores the prior state so the entry can be restored with undo.
     */
    void remove(long id) { synchronized (LOCK) { String previous = prefs.getString("state", "{}");
        FavoritesModel model = read(); model.remove(id);
        save(model, previous, "Deleted favorite. Undo available."); } }
    // Undo is only valid while the state is still the one saved alongside it
    boolean canUndo() { synchronized (LOCK) { return prefs.contains("undo")
        && prefs.getString("state", "").equals(prefs.getString("undoAfter", "!")); } }
    /**
     * Restores the saved prior state and drops both undo keys, so a second undo returns false.
     */
    boolean undo() { synchronized (LOCK) { if (!canUndo()) return false;
        String previous = prefs.getString("undo", "{}");
        return prefs.edit().putString("state", previous).remove("undo").remove("undoAfter")
            .putString("status", "Undone. " + decode(previous).summary()).commit(); } }

    List<String> history() { synchronized (LOCK) { List<String> out = new ArrayList<>();
        try { JSONArray a = new JSONArray(prefs.getString("spokenHistory", "[]"));
            for (int i = 0; i < a.length(); i++) out.add(a.getString(i));
        } catch (JSONException e) { throw new IllegalStateException(e); } return out; } }

    /**
     * Keeps up to 25 distinct spoken phrases, newest first; repeating a phrase moves it to the
     * front with the new spelling. If it matches a favorite, that entry gains a use and the
     * favorites undo is dropped.
     */
    void rememberSpeech(String value, long now) { synchronized (LOCK) {
        String text = FavoritesModel.clean(value); if (text.isEmpty()) return;
        List<String> history = history();
        history.removeIf(item -> FavoritesModel.match(item).equals(FavoritesModel.match(text)));
        history.add(0, text); if (history.size() > 25) history = history.subList(0, 25);
        FavoritesModel model = read(); FavoritesModel.Entry entry = model.find(text);
        if (entry != null) model.use(entry.id, now);
        SharedPreferences.Editor edit = prefs.edit()
            .putString("spokenHistory", new JSONArray(history).toString()).putString("state", encode(model));
        if (entry != null) edit.remove("undo").remove("undoAfter");
        if (!edit.commit()) throw new IllegalStateException("Spoken message could not be saved");
    } }

    void removeHistory(String text) { synchronized (LOCK) { List<String> history = history();
        String previous = new JSONArray(history).toString();
        history.removeIf(item -> FavoritesModel.match(item).equals(FavoritesModel.match(text)));
        saveHistory(history, previous); } }

    void clearHistory() { synchronized (LOCK) {
        saveHistory(Collections.emptyList(), new JSONArray(history()).toString()); } }
    /**
     * Removing from or clearing history always records an undo point, so a cleared history can be
     * restored once.
     */
    private void saveHistory(List<String> history, String previous) {
        String next = new JSONArray(history).toString();
        if (!prefs.edit().putString("spokenHistory", next).putString("historyUndo", previous)
                .putString("historyUndoAfter", next).putString("status", "History updated. Favorites kept. Undo available.").commit())
            throw new IllegalStateException("History could not be saved");
    }

    /**
     * Same rule as canUndo, applied to the history keys; the default ! never equals a stored JSON
     * array.
     */
    boolean canUndoHistory() {
        return prefs.contains("historyUndo") && prefs.getString("spokenHistory", "[]")
                .equals(prefs.getString("historyUndoAfter", "!"));
    }

    /**
     * Does nothing if history changed since the last removal or clear.
     */
    void undoHistory() { synchronized (LOCK) { if (!canUndoHistory()) return;
        if (!prefs.edit().putString("spokenHistory", prefs.getString("historyUndo", "[]"))
                .remove("historyUndo").remove("historyUndoAfter").putString("status", "History restored.").commit())
            throw new IllegalStateException("History could not be restored"); } }

    /**
     * Favorites and history are each written, with their undo cleared, only when the transfer
     * carries that part.
     */
    void importTransfer(TransferData data) { synchronized (LOCK) {
        FavoritesModel model = read();
        data.merge(model, System.currentTimeMillis());
        List<String> history = data.mergeHistory(history());
        SharedPreferences.Editor edit = prefs.edit();
        if (data.favorites != null) edit.putString("state", encode(model)).remove("undo").remove("undoAfter");
        if (data.history != null) edit.putString("spokenHistory", new JSONArray(history).toString()).remove("historyUndo").remove("historyUndoAfter");
        if (!edit.commit()) throw new IllegalStateException("Transfer could not be saved.");
    } }

    /**
     * Empty until some operation has written a status.
     */
    String status() { return prefs.getString("status", ""); }
}
