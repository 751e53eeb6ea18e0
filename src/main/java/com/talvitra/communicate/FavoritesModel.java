/*
 * Holds the in-memory favorites list: entries with a decaying usage score, plus a separate ordered
 * list of pinned ids. Text is compared after trimming and case folding, so sharing an existing
 * phrase bumps that entry instead of adding a duplicate. The display order is all pinned entries
 * in pin order followed by unpinned entries by decayed score, and position reports where an entry
 * lands in that order. The model does no persistence or locking; FavoritesStore decodes it,
 * applies one operation, and encodes it back.
 */
package com.talvitra.communicate;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

final class FavoritesModel {
    // Scores halve every thirty days (in milliseconds)
    static final double HALF_LIFE = 30.0 * 24 * 60 * 60 * 1000;
    final List<Entry> entries = new ArrayList<>();
    final List<Long> pins = new ArrayList<>();
    /**
     * Ids come from this counter and are not reused after removal.
     */
    long nextId = 1;

    static final class Entry {
        long id, created, scoreAt, lastUse;
        String text;
        double score;
        /**
         * Score decayed from scoreAt to now, e.g. 8 stored thirty days earlier yields 4; a now
         * before scoreAt gives no growth.
         */
        double score(long now) {
            return score * Math.pow(2, -Math.max(0, now - scoreAt) / HALF_LIFE);
        }
        Entry copy() {
            Entry e = new Entry(); e.id = id; e.created = created; e.scoreAt = scoreAt;
            e.lastUse = lastUse; e.text = text; e.score = score; return e;
        }
    }

    static final class Result { long id; String status; }
    /**
     * Trims whitespace, Unicode space characters and U+FEFF from both ends only; null yields an
     * empty string.
     */
    static String clean(String value) {
        if (value == null) return "";
        int a = 0, b = value.length();
        while (a < b && (Character.isWhitespace(value.charAt(a))
                || Character.isSpaceChar(value.charAt(a)) || value.charAt(a) == 0xfeff)) a++;
        while (b > a && (Character.isWhitespace(value.charAt(b - 1))
                || Character.isSpaceChar(value.charAt(b - 1)) || value.charAt(b - 1) == 0xfeff)) b--;
        return value.substring(a, b);
    }

    static String match(String value) {
        StringBuilder b = new StringBuilder();
        // Folding through upper then lower case makes text that differs only in letter case
        // compare equal, e.g. Yes and YES.
        clean(value).codePoints().forEach(c -> b.appendCodePoint(
                Character.toLowerCase(Character.toUpperCase(c))));
        return b.toString();
    }

    static FavoritesModel starters(long now, Set<String> allowed) {
        FavoritesModel m = new FavoritesModel();
        String[] starters = {
            "I NEED HELP", "I AM IN PAIN", "I NEED TO USE THE BATHROOM", "I NEED A DRINK",
            "I DO NOT UNDERSTAND", "YES", "NO", "PLEASE", "THANK YOU", "HELLO", "GOODBYE",
            "I AM HUNGRY", "I AM TIRED", "PLEASE WAIT", "PLEASE SAY THAT AGAIN"
        };
        double[] scores = {8, 8, 6, 5, 4, 4, 4, 2, 2, 2, 1, 2, 1, 3, 3};
        for (int i = 0; i < starters.length; i++)
            if (allowed == null || allowed.contains(match(starters[i]))) {
                Entry e = new Entry(); e.id = m.nextId++; e.text = starters[i];
                e.scoreAt = e.created = now; e.score = scores[i];
                m.entries.add(e); if (i < 5) m.pins.add(e.id);
            }
        return m;
    }

    Entry find(String text) {
        String value = match(text);
        for (Entry e : entries) if (match(e.text).equals(value)) return e;
        return null;
    }

    Entry get(long id) {
        for (Entry e : entries) if (e.id == id) return e;
        return null;
    }

    boolean pinned(long id) { return pins.contains(id); }

    List<Entry> pinned() {
        List<Entry> out = new ArrayList<>();
        for (long id : pins) { Entry e = get(id); if (e != null) out.add(e); }
        return out;
    }

    List<Entry> unpinned(long now) {
        List<Entry> out = new ArrayList<>();
        for (Entry e : entries) if (!pinned(e.id)) out.add(e);
        // Highest decayed score first, then most recently used, newest created, and highest id, so
        // ties resolve the same way every time.
        out.sort((a, b) -> {
            int first = Double.compare(b.score(now), a.score(now));
            if (first == 0) first = Long.compare(b.lastUse, a.lastUse);
            if (first == 0) first = Long.compare(b.created, a.created);
            if (first == 0) first = Long.compare(b.id, a.id);
            return first;
        });
        return out;
    }

    void use(long id, long now) {
        Entry e = get(id);
        if (e == null) return;
        e.score = e.score(now) + 1; e.scoreAt = now; e.lastUse = now;
    }

    Result share(String value, boolean pin, long now) {
        String text = clean(value);
        if (text.isEmpty()) throw new IllegalArgumentException("No text to save");
        Entry e = find(text);
        boolean exists = e != null;
        if (!exists) { e = new Entry(); e.id = nextId++; e.text = text;
            // A new entry starts at score zero; an existing one takes the newly shared spelling
            // and gains one use.
            e.scoreAt = e.created = now; entries.add(e); } else { e.text = text; use(e.id, now); }
        // Pinning applies only to newly added entries; sharing an existing phrase never changes
        // its pin state.
        if (!exists && pin) pins.add(0, e.id);
        Result r = new Result(); r.id = e.id;
        r.status = (exists ? "Updated " : pin ? "Pinned " : "Added ") + quote(text) + ".";
        r.status += " " + position(e.id, now); return r;
    }

    String summary() { return entries.size() + " favorites, " + pins.size() + " pinned."; }

    String position(long id, long now) {
        List<Entry> visible = pinned();
        visible.addAll(unpinned(now));
        int spoken = 0;
        // One-based index; stays 0 if the id is not shown.
        for (int i = 0; i < visible.size(); i++) if (visible.get(i).id == id) spoken = i + 1;
        return "Favorite " + spoken + " of " + visible.size() + "; " + pins.size() + " pinned.";
    }

    Result togglePin(long id, long now) {
        Entry e = get(id); if (e == null) throw new IllegalArgumentException("Favorite no longer available");
        boolean unpin = pins.remove(Long.valueOf(id)); if (!unpin) pins.add(0, id);
        Result r = new Result(); r.id = id;
        r.status = (unpin ? "Unpinned " : "Pinned ") + quote(e.text) + ". "
                + position(id, now); return r;
    }

    void move(long id, int direction) {
        // Reorders pins only; an unpinned id or a move past either end does nothing.
        int i = pins.indexOf(id), j = i + direction;
        if (i >= 0 && j >= 0 && j < pins.size()) Collections.swap(pins, i, j);
    }

    void remove(long id) {
        entries.removeIf(e -> e.id == id); pins.remove(Long.valueOf(id));
    }

    static String quote(String text) { return "\u201c" + text + "\u201d"; }
}
