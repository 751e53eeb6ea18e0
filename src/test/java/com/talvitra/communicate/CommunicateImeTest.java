/*
 * Robolectric tests that drive the keyboard view with synthetic touches, hover and accessibility
 * actions, letting the clock run between them. They then read the field's text, the keys on offer,
 * or pixels drawn by the board's parent. Each test calls welcomeSeen, may write preferences such
 * as dwell time, tap mode, backspace mode or word groups, and then calls start with an input type,
 * sometimes also an editor action and starting text. Native graphics mode gives real drawn pixels,
 * which countColor needs.
 */
package com.talvitra.communicate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.SystemClock;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.inputmethod.EditorInfo;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Typing from the keyboard's own keys, as a user touches, holds, lifts or hovers them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CommunicateImeTest extends KeyboardHarness {
    private static final int TEXT = InputType.TYPE_CLASS_TEXT;

    @Test public void dwellOnALetterTypesItIntoTheField() {
        welcomeSeen();
        start(TEXT);
        assertEquals(View.VISIBLE, ime.board.getVisibility());
        dwell("Q");
        assertEquals("Q", text());
    }

    @Test public void liftingEarlyTypesNothingAndSlidingFindsAnotherKey() {
        welcomeSeen();
        start(TEXT);
        hold("Q", 700);
        assertEquals("", text());
        // Q is held 700 ms and then the touch slides to W without lifting. Only W is typed, so the
        // dwell restarts on the new key and 1600 ms on W is enough by itself.
        Rect q = key("Q"), w = key("W");
        touch(ime.board, MotionEvent.ACTION_DOWN, q.exactCenterX(), q.exactCenterY());
        idle(700);
        touch(ime.board, MotionEvent.ACTION_MOVE, w.exactCenterX(), w.exactCenterY());
        idle(1600);
        touch(ime.board, MotionEvent.ACTION_UP, w.exactCenterX(), w.exactCenterY());
        assertEquals("W", text());
    }

    @Test public void hoverDwellsToo() {
        welcomeSeen();
        start(TEXT);
        Rect q = key("Q");
        long now = SystemClock.uptimeMillis();
        // A hover move with no touch at all, handed straight to onHoverEvent. The 1600 ms idle
        // then lets the dwell complete.
        MotionEvent hover = MotionEvent.obtain(now, now, MotionEvent.ACTION_HOVER_MOVE,
                q.exactCenterX(), q.exactCenterY(), 0);
        ime.board.onHoverEvent(hover);
        idle(1600);
        assertEquals("Q", text());
    }

    @Test public void balloonFillsThenAGreenCheckConfirms() {
        welcomeSeen();
        start(TEXT);
        // Pixels are counted over the whole parent of the board, so drawing anywhere inside it
        // counts.
        View window = (View) ime.board.getParent();
        Rect q = key("Q");
        touch(ime.board, MotionEvent.ACTION_DOWN, q.exactCenterX(), q.exactCenterY());
        // Partway through the fill, the balloon's blue fill colour must cover more than 100 pixels
        // and the check's green none yet.
        idle(750);
        assertTrue(countColor(window, 0xFF2878C8) > 100);
        assertEquals(0, countColor(window, 0xFF2E9E5B));
        // The two idles bring the total to 1700 ms, past the dwell and into the check's growth.
        idle(800);
        idle(150);
        assertEquals("Q", text());
        assertTrue(countColor(window, 0xFF2E9E5B) > 50);
    }

    /**
     * Only exact ARGB matches count; anti-aliased edges blend into other values, so the thresholds
     * are kept loose.
     */
    private static int countColor(View view, int color) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        int count = 0;
        for (int y = 0; y < bitmap.getHeight(); y++)
            for (int x = 0; x < bitmap.getWidth(); x++) if (bitmap.getPixel(x, y) == color) count++;
        return count;
    }

    @Test public void tapModeTypesOnPressAndRelease() {
        welcomeSeen();
        prefs().edit().putBoolean("tap", true).commit();
        start(TEXT);
        // A 50 ms hold is far shorter than a dwell, so in tap mode the press and release alone
        // must type Q.
        hold("Q", 50);
        assertEquals("Q", text());
        // The gear keeps its one-second minimum even in tap mode.
        hold("Keyboard settings: hold at least one second", 50);
        // A lowercase w is still offered after the capital Q and after the short hold on the gear.
        assertTrue(hasKey("w"));
    }

    @Test public void shiftCapsLockAndMixedCaseOff() {
        welcomeSeen();
        // Cap sentences starts with the shift key labelled on, which is why the first H is a
        // capital and i is not.
        start(TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        dwell("H");
        dwell("i");
        // Labels show the current state. Dwelling on "Shift off" capitalises one letter, dwelling
        // again on "Shift on" locks capitals for A and B, and "Caps Lock on" releases the lock.
        dwell("Shift off");
        dwell("T");
        dwell("o");
        assertEquals("HiTo", text());
        dwell("Shift off");
        dwell("Shift on");
        dwell("A");
        dwell("B");
        assertEquals("HiToAB", text());
        assertTrue(hasKey("Caps Lock on"));
        dwell("Caps Lock on");
        dwell("c");
        assertEquals("HiToABc", text());

        // With mixedCase false the shift key is gone and the letter key reads as a capital D. The
        // short idle lets the preference change arrive before the key is checked.
        prefs().edit().putBoolean("mixedCase", false).commit();
        idle(100);
        assertFalse(hasKey("Shift off"));
        dwell("D");
        assertEquals("HiToABcD", text());
    }

    @Test public void symbolsPageAndNumericFields() {
        welcomeSeen();
        start(TEXT);
        dwell("123 / @#$");
        dwell("1");
        dwell("?");
        dwell("ABC");
        dwell("q");
        assertEquals("1?q", text());
        // The first service is destroyed and cleared before start, so the numeric field gets a
        // fresh session.
        service.destroy();
        service = null;
        start(InputType.TYPE_CLASS_NUMBER);
        assertTrue(hasKey("ABC"));
        dwell("7");
        assertEquals("7", text());
    }

    @Test public void suggestionIsOfferedAndCompletesTheWord() {
        welcomeSeen();
        start(TEXT);
        dwell("H");
        dwell("e");
        // After "He", choosing the suggestion Head replaces the typed letters and adds a trailing
        // space.
        assertTrue(hasKey("Headache"));
        assertTrue(hasKey("Head"));
        dwell("Head");
        assertEquals("Head ", text());
    }

    @Test public void wordsOutsideTheChosenGroupsAreNotOffered() {
        welcomeSeen();
        // With these two group settings Hello is still offered, while Head and Heparin are not.
        prefs().edit().putInt("wordGroups", 1).putInt("medicalGroups", 0).commit();
        start(TEXT);
        dwell("H");
        dwell("e");
        assertTrue(hasKey("Hello"));
        assertFalse(hasKey("Head"));
        assertFalse(hasKey("Heparin"));
    }

    @Test public void steadyBackspaceRepeatsWhileHeld() {
        welcomeSeen();
        // With backspaceMode 1 and a 500 ms dwell, a 1400 ms hold removes two characters. Without
        // that mode, the next test removes only one over 2000 ms.
        prefs().edit().putInt("backspaceMode", 1).putInt("dwell", 500).commit();
        start(TEXT, 0, "abcdef");
        hold("⌫", 1400);
        assertEquals("abcd", text());
    }

    @Test public void noRepeatBackspaceDeletesOnce() {
        welcomeSeen();
        prefs().edit().putInt("dwell", 500).commit();
        start(TEXT, 0, "abcdef");
        hold("⌫", 2000);
        assertEquals("abcde", text());
    }

    @Test public void cursorKeysSpaceAndClear() {
        welcomeSeen();
        start(TEXT, 0, "hello world");
        List<Integer> keys = new ArrayList<>();
        // Records key-up codes; the trailing && false returns false, so the events still reach the
        // field.
        field.setOnKeyListener((view, code, event) ->
                event.getAction() == KeyEvent.ACTION_UP && keys.add(code) && false);
        dwell("Move cursor left");
        dwell("Move cursor right");
        assertEquals(List.of(KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_RIGHT), keys);
        // Held, a cursor key repeats.
        hold("Move cursor left", 3000);
        // The two earlier codes plus at least two repeats from the held key.
        assertTrue(keys.size() >= 4);
        dwell("SPACE");
        assertEquals("hello world ", text());
        assertFalse(enabled("Clear selection"));
        field.setSelection(0, 5);
        // Reports the selection moving from 12..12 to 0..5, which is what enables Clear selection.
        // Clearing it collapses the selection to its end, 5.
        ime.onUpdateSelection(12, 12, 0, 5, -1, -1);
        dwell("Clear selection");
        assertEquals(5, field.getSelectionStart());
        assertEquals(5, field.getSelectionEnd());
    }

    @Test public void sendPerformsTheEditorAction() {
        welcomeSeen();
        start(TEXT, EditorInfo.IME_ACTION_SEND, "hi");
        List<Integer> actions = new ArrayList<>();
        field.setOnEditorActionListener((view, action, event) -> actions.add(action));
        dwell("SEND");
        assertEquals(List.of(EditorInfo.IME_ACTION_SEND), actions);
        // SEND fires the field's send action and leaves the text as it was.
        assertEquals("hi", text());
    }

    @Test public void privateFieldsShowNoFavoritesSpeechOrSuggestions() {
        welcomeSeen();
        // A password variation hides favorites, the speak key and word suggestions, while letters
        // still type.
        start(TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        assertFalse(hasKey("FAVORITES"));
        assertFalse(hasKey("Speak selection or current field"));
        dwell("h");
        dwell("e");
        assertEquals("he", text());
        assertFalse(hasKey("hello"));
        assertFalse(hasKey("Hello"));
    }

    @Test public void companySignOpensTheWebsite() {
        welcomeSeen();
        start(TEXT);
        // Dwelling on the sign must start a view intent for an https address.
        dwell("Bluefield Labs website");
        Intent intent = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertTrue(intent.getDataString().startsWith("https://"));
    }

    @Test public void screenReaderClickPressesAKey() {
        welcomeSeen();
        start(TEXT);
        AccessibilityNodeInfo node = ime.board.getAccessibilityNodeProvider()
                .createAccessibilityNodeInfo(id("Q"));
        // The virtual node for a key reports itself as a Button. ACTION_CLICK types Q at once,
        // with no idle for a dwell.
        assertEquals("android.widget.Button", node.getClassName().toString());
        assertTrue(ime.board.getAccessibilityNodeProvider()
                .performAction(id("Q"), AccessibilityNodeInfo.ACTION_CLICK, null));
        assertEquals("Q", text());
    }
}
