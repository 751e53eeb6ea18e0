/*
 * Unit tests of FavoritesModel's ranking, matching and pin rules, and of FavoritesStore's
 * migration, undo, section actions, speech history and transfer import. Model tests use plain
 * millisecond timestamps. Store tests run under Robolectric, and each passes its own string as the
 * store's second argument. The migration test writes the old "favorites" string into the shared
 * "communicate" preferences.
 */
package com.talvitra.communicate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The favorites model's rules and the store that keeps it. */
@RunWith(RobolectricTestRunner.class)
public class FavoritesTest {
    private static final long DAY = 24L * 60 * 60 * 1000;

    private static List<String> texts(List<FavoritesModel.Entry> entries) {
        List<String> out = new ArrayList<>();
        for (FavoritesModel.Entry entry : entries) out.add(entry.text);
        return out;
    }

    private static Context context() { return RuntimeEnvironment.getApplication(); }

    @Test public void rankingDecaysWithAThirtyDayHalfLife() {
        FavoritesModel model = new FavoritesModel();
        long now = 100 * DAY;
        model.share("old", false, now - 60 * DAY);
        model.share("new", false, now);
        model.share("tie", false, now);
        model.get(1).score = 4;
        model.get(2).score = 1.5;
        // Entry 1 was scored 4 sixty days ago, which is two thirty-day half-lives, so now it reads
        // 4 / 2 / 2 = 1.
        assertEquals(1, model.get(1).score(now), 1e-9);
        assertEquals(List.of("new", "old", "tie"), texts(model.unpinned(now)));
        // A use folds the decay in before adding one.
        model.use(1, now);
        // 1 after decay plus 1 for the use gives 2, which now ranks above new's 1.5.
        assertEquals(2, model.get(1).score, 1e-9);
        assertEquals(List.of("old", "new", "tie"), texts(model.unpinned(now)));
        // Equal scores fall back to the latest use, then the newest and highest id.
        model.get(1).score = 0;
        model.get(2).score = 0;
        assertEquals(List.of("old", "tie", "new"), texts(model.unpinned(now)));
        // A clock behind the score's time counts as no time passed.
        assertEquals(0, model.get(3).score(now - DAY), 1e-9);
    }

    @Test public void shareMatchesCaseInsensitivelyAndPinsOnlyNewEntries() {
        FavoritesModel model = new FavoritesModel();
        // Surrounding spaces and the trailing U+FEFF are stripped, as the quoted status shows.
        FavoritesModel.Result added = model.share("  Hello there\ufeff ", false, 10);
        assertEquals("Added \u201cHello there\u201d. Favorite 1 of 1; 0 pinned.", added.status);
        FavoritesModel.Result updated = model.share("HELLO THERE", true, 20);
        assertEquals(added.id, updated.id);
        assertTrue(updated.status.startsWith("Updated \u201cHELLO THERE\u201d."));
        // Sharing an existing entry again, even with pin requested, leaves its score at 1 and does
        // not pin it.
        assertEquals(1, model.get(added.id).score, 1e-9);
        assertTrue(model.pins.isEmpty());
        FavoritesModel.Result pinned = model.share("Water", true, 30);
        assertEquals(List.of(pinned.id), model.pins);
        assertTrue(pinned.status.startsWith("Pinned"));
        // A no-break space counts as blank, so the cleaned text is empty and share throws.
        assertThrows(IllegalArgumentException.class, () -> model.share(" \u00a0 ", false, 40));
        // Matching folds case so that Greek final sigma and sigma compare equal.
        assertEquals(FavoritesModel.match("\u03c3"), FavoritesModel.match("\u03c2"));
        assertEquals("", FavoritesModel.clean(null));
    }

    @Test public void togglePinAndMoveKeepThePinOrder() {
        // starters gives 15 entries with ids 1 to 5 pinned in order, and toggling entry 7 pins it
        // at the front.
        FavoritesModel model = FavoritesModel.starters(0, null);
        assertEquals(15, model.entries.size());
        assertEquals(List.of(1L, 2L, 3L, 4L, 5L), model.pins);
        assertTrue(model.togglePin(7, 0).status.startsWith("Pinned \u201cNO\u201d. Favorite 1 of 15;"));
        assertEquals(7L, (long) model.pins.get(0));
        assertTrue(model.togglePin(7, 0).status.startsWith("Unpinned"));
        assertThrows(IllegalArgumentException.class, () -> model.togglePin(99, 0));
        model.move(1, 1);
        assertEquals(List.of(2L, 1L, 3L, 4L, 5L), model.pins);
        // These moves change nothing: 2 is already first, 5 is already last, and 8 is not pinned.
        model.move(2, -1);
        model.move(5, 1);
        model.move(8, -1);
        assertEquals(List.of(2L, 1L, 3L, 4L, 5L), model.pins);
        // Removing pinned entry 3 also drops it from the pins: 14 favorites, 4 pinned.
        model.remove(3);
        assertNull(model.get(3));
        assertEquals("14 favorites, 4 pinned.", model.summary());
        // The set holds match keys, and only starters whose key is in it are kept, here 2.
        assertEquals(2, FavoritesModel.starters(0, Set.of("yes", FavoritesModel.match("I need help"))).entries.size());
    }

    @Test public void migrationKeepsChosenStartersAndMovesTheRestToEarlier() {
        // Old favorites are stored as a JSON array of strings. "thank you " matches a starter and
        // is kept trimmed, while "Open the window" moves to earlier(). A value that is not JSON
        // makes the constructor throw.
        context().getSharedPreferences("communicate", Context.MODE_PRIVATE).edit()
                .putString("favorites", "[\"thank you \",\"Open the window\"]").commit();
        FavoritesStore store = new FavoritesStore(context(), "migrated");
        assertEquals(List.of("thank you"), texts(store.snapshot().entries));
        assertEquals(List.of("Open the window"), store.earlier());
        context().getSharedPreferences("communicate", Context.MODE_PRIVATE).edit()
                .putString("favorites", "not json").commit();
        assertThrows(IllegalStateException.class, () -> new FavoritesStore(context(), "broken"));
    }

    @Test public void undoRestoresOneStepWhileNothingElseChanged() {
        // Undo covers one step. A second undo returns false. A use after a share leaves nothing to
        // undo, removing an id that is not present still counts as an undoable step, and a move
        // clears the undo again.
        FavoritesStore store = new FavoritesStore(context(), "undo");
        assertFalse(store.canUndo());
        FavoritesModel.Result result = store.share("Coffee please", true, 10);
        assertTrue(store.canUndo());
        assertTrue(store.undo());
        assertNull(store.snapshot().find("coffee please"));
        assertTrue(store.status().startsWith("Undone. 15 favorites"));
        assertFalse(store.undo());
        store.share("Coffee please", false, 10);
        store.use(store.snapshot().find("coffee please").id, 20);
        assertFalse(store.canUndo());
        store.remove(result.id + 100);
        assertTrue(store.canUndo());
        store.move(1, 1);
        assertFalse(store.canUndo());
    }

    @Test public void sectionActionsAreRefusedUnlessEverythingStillMatches() {
        FavoritesStore store = new FavoritesStore(context(), "sections");
        // applyEntries is given the encoded state it expects, and any difference, even a trailing
        // space, makes it refuse. The boolean picks the pinned section, so PIN there throws.
        String start = FavoritesStore.encode(store.snapshot());
        assertFalse(store.applyEntries("UNPIN", true, start + " ", null, 0));
        assertThrows(IllegalArgumentException.class,
                () -> store.applyEntries("PIN", true, start, null, 0));
        String state = start;
        // Id 6 is not pinned, so the whole request is refused: the later check shows entry 1 still
        // pinned. An empty set is also refused, while null below means the whole section.
        assertFalse(store.applyEntries("UNPIN", true, state, Set.of(1L, 6L), 0));
        assertFalse(store.applyEntries("DELETE", true, state, Set.of(), 0));
        assertTrue(store.applyEntries("UNPIN", true, state, Set.of(1L, 2L), 0));
        assertEquals(List.of(3L, 4L, 5L), store.snapshot().pins);
        assertTrue(store.status().startsWith("Unpinned 2 entries from Pinned."));
        state = FavoritesStore.encode(store.snapshot());
        // YES and NO tie, so the higher id ranks first, and pinning keeps that order.
        assertTrue(store.applyEntries("PIN", false, state, Set.of(6L, 7L), 0));
        assertEquals(List.of(7L, 6L, 3L, 4L, 5L), store.snapshot().pins);
        state = FavoritesStore.encode(store.snapshot());
        // Deleting the whole pinned section removes all 5 pinned entries: 15 - 5 = 10.
        assertTrue(store.applyEntries("DELETE", true, state, null, 0));
        assertTrue(store.snapshot().pins.isEmpty());
        assertEquals(10, store.snapshot().entries.size());
    }

    @Test public void historyIsNewestFirstWithoutDuplicatesAndAtMost25() {
        FavoritesStore store = new FavoritesStore(context(), "history");
        // Of 30 messages only the newest 25 remain. Speaking "MESSAGE 29" again moves it to the
        // front with the new casing, and a blank is ignored.
        for (int i = 0; i < 30; i++) store.rememberSpeech("message " + i, i);
        store.rememberSpeech("MESSAGE 29", 31);
        store.rememberSpeech("   ", 32);
        List<String> history = store.history();
        assertEquals(25, history.size());
        assertEquals("MESSAGE 29", history.get(0));
        assertEquals("message 28", history.get(1));
        store.removeHistory("message 28");
        assertEquals(24, store.history().size());
        assertTrue(store.canUndoHistory());
        store.rememberSpeech("later", 40);
        // A new speech discards the pending history undo, so the undoHistory below leaves "later"
        // first.
        assertFalse(store.canUndoHistory());
        store.undoHistory();
        assertEquals("later", store.history().get(0));
        store.clearHistory();
        // Clearing is undoable and brings all 25 back.
        store.undoHistory();
        assertEquals(25, store.history().size());
    }

    @Test public void transferMergesFavoritesAndLeavesANullPartAlone() {
        FavoritesStore store = new FavoritesStore(context(), "transfer");
        store.rememberSpeech("Good night", 1);
        store.share("Tea", false, 1);
        TransferData data = new TransferData();
        // "tea" matches the existing "Tea" and is skipped, keeping the stored casing, and the
        // blank is skipped too. 15 starters, plus Tea, plus the new story entry gives 17. With no
        // history part, the history is not touched and no undo is offered.
        data.favorites = List.of("tea", "Read me a story", " ");
        store.importTransfer(data);
        assertEquals(17, store.snapshot().entries.size());
        assertEquals("Tea", store.snapshot().find("TEA").text);
        assertEquals(List.of("Good night"), store.history());
        assertFalse(store.canUndo());

        data = new TransferData();
        // "good NIGHT" duplicates the device's own entry and is dropped; Hello follows after the
        // existing history.
        data.history = List.of("good NIGHT", "Hello");
        store.importTransfer(data);
        assertEquals(List.of("Good night", "Hello"), store.history());
        assertEquals(17, store.snapshot().entries.size());
    }
}
