/*
 * Works the favorites, history, speech and settings panels end to end. It dwells on keys found by
 * their spoken descriptions and reads results from the favorites store, the speech shadow, the
 * field's text and stored preferences. Tests that speak go through startWithVoice, which offers a
 * voice and reports the engine's success; tests that only manage favorites start without it.
 * Several tests depend on the five default pinned phrases, in the order
 * favoriteIsInsertedAtTheCursorAndSpoken asserts.
 */
package com.talvitra.communicate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Rect;
import android.os.Vibrator;
import android.text.InputType;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Speech, favorites, history and settings, worked from the keyboard's own keys. */
@RunWith(RobolectricTestRunner.class)
public class KeyboardPanelsTest extends KeyboardHarness {
    private static final int TEXT = InputType.TYPE_CLASS_TEXT;

    /**
     * The success is reported after start, because the listener belongs to the speech engine the
     * keyboard created while starting.
     */
    private void startWithVoice(String text) {
        welcomeSeen();
        supplyVoice();
        start(TEXT, 0, text);
        speechReady();
        assertTrue(ime.speechReady);
    }

    /**
     * Copies the pinned entries' text in their order, so assertions compare plain lists.
     */
    private List<String> pinned() {
        List<String> out = new ArrayList<>();
        for (FavoritesModel.Entry entry : ime.favoriteStore.snapshot().pinned()) out.add(entry.text);
        return out;
    }

    /**
     * With no selection the whole field is spoken and kept as history. The text is shared as a
     * favorite first, so the spoken match can be seen raising its score.
     */
    @Test public void speakReadsTheSelectionOrTheFieldAndRemembersIt() {
        startWithVoice("hello there");
        ime.favoriteStore.share("hello there", false, System.currentTimeMillis());
        dwell("Speak selection or current field");
        assertEquals("hello there", speech().getLastSpokenText());
        idle(50);
        assertEquals(List.of("hello there"), ime.favoriteStore.history());
        // A spoken message that matches a favorite counts as a use of it.
        assertTrue(ime.favoriteStore.snapshot().find("hello there").score >= 1);

        field.setSelection(0, 5);
        // The selection 0..5 is reported as the framework would report it, with the old cursor at
        // 11, the end of "hello there"; speaking then reads only "hello".
        ime.onUpdateSelection(11, 11, 0, 5, -1, -1);
        dwell("Speak selection or current field");
        assertEquals("hello", speech().getLastSpokenText());
    }

    /**
     * With word echo on, a letter is spoken as typed, and SPACE speaks the finished word as "hi"
     * after H and i. Backspace is spoken by name.
     */
    @Test public void echoOfLettersWordsSpaceAndBackspace() {
        prefs().edit().putBoolean("words", true).commit();
        startWithVoice("");
        dwell("H");
        assertEquals("H", speech().getLastSpokenText());
        dwell("i");
        dwell("SPACE");
        assertEquals("hi", speech().getLastSpokenText());
        dwell("⌫");
        assertEquals("Backspace", speech().getLastSpokenText());
        // The preference changes under the running keyboard; with word echo off, the next SPACE is
        // spoken as "Space".
        prefs().edit().putBoolean("words", false).commit();
        idle(50);
        dwell("SPACE");
        assertEquals("Space", speech().getLastSpokenText());
        // Echo is never part of the history.
        assertTrue(ime.favoriteStore.history().isEmpty());
    }

    /**
     * Pins are listed top down in stored order. The speak control speaks a phrase without typing
     * it, while dwelling on the phrase inserts it after "Say: " with a trailing space and raises
     * its score. The letter keys are shown again afterwards.
     */
    @Test public void favoriteIsInsertedAtTheCursorAndSpoken() {
        startWithVoice("Say: ");
        dwell("FAVORITES");
        Rect help = key("I NEED HELP"), pain = key("I AM IN PAIN");
        assertTrue(help.top < pain.top);
        assertEquals(List.of("I NEED HELP", "I AM IN PAIN", "I NEED TO USE THE BATHROOM",
                "I NEED A DRINK", "I DO NOT UNDERSTAND"), pinned());
        dwell("Speak phrase: I AM IN PAIN");
        assertEquals("I AM IN PAIN", speech().getLastSpokenText());
        double before = ime.favoriteStore.snapshot().find("I NEED HELP").score;
        dwell("I NEED HELP");
        assertEquals("Say: I NEED HELP ", text());
        assertTrue(ime.favoriteStore.snapshot().find("I NEED HELP").score > before);
        assertTrue(hasKey("Q") || hasKey("q"));
    }

    /**
     * Unpinning and deleting can each be undone, and the entry returns to its former place, index
     * 1 and index 0. Once both are undone, UNDO is disabled.
     */
    @Test public void pinUnpinDeleteAndUndo() {
        welcomeSeen();
        start(TEXT);
        dwell("FAVORITES");
        dwell("Unpin I AM IN PAIN");
        assertFalse(ime.favoriteStore.snapshot().pinned(
                ime.favoriteStore.snapshot().find("I AM IN PAIN").id));
        dwell("UNDO");
        assertEquals("I AM IN PAIN", pinned().get(1));
        dwell("Delete I NEED HELP");
        assertNull(ime.favoriteStore.snapshot().find("I NEED HELP"));
        dwell("UNDO");
        assertEquals("I NEED HELP", pinned().get(0));
        assertFalse(enabled("UNDO"));
    }

    /**
     * Moving I NEED HELP down swaps it with the phrase below it. Moving BATHROOM, now third, up
     * puts it second.
     */
    @Test public void reorderPinsWithUpAndDown() {
        welcomeSeen();
        start(TEXT);
        dwell("FAVORITES");
        dwell("REORDER PINS");
        dwell("Move down I NEED HELP");
        assertEquals(List.of("I AM IN PAIN", "I NEED HELP"), pinned().subList(0, 2));
        dwell("Move up I NEED TO USE THE BATHROOM");
        assertEquals(List.of("I AM IN PAIN", "I NEED TO USE THE BATHROOM", "I NEED HELP"),
                pinned().subList(0, 3));
        dwell("DONE REORDERING");
        assertTrue(hasKey("Unpin I NEED HELP"));
    }

    /**
     * Favorites stored as a plain JSON array of phrases load with only "i need help" pinned, and
     * the other two appear under EARLIER FAVORITES. find ignores case, since "call my daughter"
     * finds the added entry.
     */
    @Test public void earlierFavoritesCanBeAddedOrPinned() {
        welcomeSeen();
        prefs().edit().putString("favorites",
                new JSONArray(List.of("i need help", "Call my daughter", "Turn off the light"))
                        .toString()).commit();
        start(TEXT);
        assertEquals(List.of("i need help"), pinned());
        dwell("FAVORITES");
        dwell("EARLIER FAVORITES");
        dwell("ADD", 0);
        dwell("PIN", 1);
        assertEquals(List.of("Turn off the light", "i need help"), pinned());
        assertFalse(ime.favoriteStore.snapshot().pinned(
                ime.favoriteStore.snapshot().find("call my daughter").id));
        dwell("BACK TO FAVORITES");
        assertTrue(hasKey("Unpin Turn off the light"));
    }

    /**
     * With dwell stored at 300, the harness still holds each key for max(1000, 300) + 100 = 1100
     * ms. The bulk offer appears only after the third unpin in a row, not the second.
     */
    private void unpinThreeInARow() {
        welcomeSeen();
        prefs().edit().putInt("dwell", 300).commit();
        start(TEXT);
        dwell("FAVORITES");
        dwell("Unpin I NEED HELP");
        dwell("Unpin I AM IN PAIN");
        assertFalse(hasKey("NO THANKS"));
        dwell("Unpin I NEED TO USE THE BATHROOM");
        assertTrue(hasKey("NO THANKS"));
    }

    /**
     * Accepting the offer unpins the remaining pins and removes the offer.
     */
    @Test public void bulkOfferAppliesToTheWholeSection() {
        unpinThreeInARow();
        dwell("UNPIN ALL PINNED");
        assertTrue(pinned().isEmpty());
        assertFalse(hasKey("NO THANKS"));
    }

    /**
     * In selection mode, the unpin key is disabled at zero selected. Choosing one phrase leaves
     * only the other of the two remaining pins.
     */
    @Test public void bulkOfferAppliesToASelection() {
        unpinThreeInARow();
        dwell("SELECT…");
        assertFalse(enabled("UNPIN 0 SELECTED"));
        dwell("I DO NOT UNDERSTAND");
        dwell("UNPIN 1 SELECTED");
        assertEquals(List.of("I NEED A DRINK"), pinned());
    }

    /**
     * Declining keeps both remaining pins and leaves the last unpin undoable.
     */
    @Test public void bulkOfferCanBeDeclined() {
        unpinThreeInARow();
        dwell("NO THANKS");
        assertEquals(2, pinned().size());
        assertTrue(hasKey("UNDO"));
    }

    /**
     * History lists the newest first. Saving turns its key into "Already saved", and undo restores
     * a deleted message in its place or a whole cleared history. Dwelling a message types it with
     * a trailing space.
     */
    @Test public void historyTab() {
        startWithVoice("");
        long now = System.currentTimeMillis();
        ime.favoriteStore.rememberSpeech("Good morning", now);
        ime.favoriteStore.rememberSpeech("See you soon", now);
        dwell("FAVORITES");
        dwell("HISTORY");
        assertTrue(key("See you soon").top < key("Good morning").top);
        dwell("Speak phrase: See you soon");
        assertEquals("See you soon", speech().getLastSpokenText());
        dwell("Save favorite: Good morning");
        assertTrue(ime.favoriteStore.snapshot().find("good morning") != null);
        assertTrue(hasKey("Already saved: Good morning"));
        dwell("Delete spoken message: See you soon");
        assertEquals(List.of("Good morning"), ime.favoriteStore.history());
        dwell("UNDO");
        assertEquals(List.of("See you soon", "Good morning"), ime.favoriteStore.history());
        dwell("CLEAR HISTORY");
        assertTrue(ime.favoriteStore.history().isEmpty());
        dwell("UNDO");
        assertEquals(2, ime.favoriteStore.history().size());
        dwell("See you soon");
        assertEquals("See you soon ", text());
    }

    @Test public void settingsAreSavedAndTakeEffect() {
        welcomeSeen();
        start(TEXT);
        // A 700 ms hold is below the one second this key needs, so the letters stay.
        hold("Keyboard settings: hold at least one second", 700);
        assertTrue(hasKey("Q"));
        dwell("Keyboard settings: hold at least one second");
        assertTrue(hasKey("ECHO WORDS"));

        dwell("ECHO LETTERS");
        dwell("ECHO WORDS");
        dwell("VIBRATE");
        // Word groups are a bit mask: Everyday words sets 14, and Medical terms then clears bit 4
        // to give 10 with no category selected.
        dwell("Everyday words");
        assertFalse(prefs().getBoolean("letters", true));
        assertTrue(prefs().getBoolean("words", false));
        assertTrue(prefs().getBoolean("vibrate", false));
        assertEquals(14, prefs().getInt("wordGroups", 0));
        dwell("Medical terms");
        assertEquals(0, prefs().getInt("medicalGroups", -1));
        assertEquals(10, prefs().getInt("wordGroups", 0));

        drag(ime.board.getHeight() - 40, 140);
        // Selecting one category, Symptoms as 2, also turns word group bit 4 back on, giving 14.
        dwell("Symptoms");
        assertEquals(2, prefs().getInt("medicalGroups", -1));
        assertEquals(14, prefs().getInt("wordGroups", 0));
        // With some categories selected, this key selects all six (63); Symptoms then clears bit
        // 2, giving 61.
        dwell("Medical terms, some selected");
        assertEquals(63, prefs().getInt("medicalGroups", -1));
        dwell("Symptoms");
        assertEquals(61, prefs().getInt("medicalGroups", -1));
        drag(ime.board.getHeight() - 40, 140);
        dwell("Enable mixed-case typing");
        assertFalse(prefs().getBoolean("mixedCase", true));
        dwell("Gradual acceleration");
        assertEquals(2, prefs().getInt("backspaceMode", 0));
        dwell("Steady repeat");
        assertEquals(1, prefs().getInt("backspaceMode", 0));
        dwell("No repeat");
        assertEquals(0, prefs().getInt("backspaceMode", 1));

        // The slider's left end is tap mode.
        drag(140, ime.board.getHeight() - 40);
        drag(140, ime.board.getHeight() - 40);
        Rect slider = key("1.5 sec");
        // The rect from left + 2 to left + 6 puts the touch at its center, left + 4, the slider's
        // left end. A 1600 ms hold outlasts the 1.5 s dwell.
        hold(new Rect(slider.left + 2, slider.top, slider.left + 6, slider.bottom), 1600);
        assertTrue(prefs().getBoolean("tap", false));
        assertTrue(ime.tap);
        dwell("CLOSE");
        idle(100);
        // Mixed case is off, so letters are capitals and tap mode types on release.
        hold("W", 50);
        // In tap mode a 50 ms hold is enough, and vibration lasts 25 ms.
        assertEquals("W", text());
        Vibrator vibrator = (Vibrator) context().getSystemService(Context.VIBRATOR_SERVICE);
        assertEquals(25, shadowOf(vibrator).getMilliseconds());
    }
}
