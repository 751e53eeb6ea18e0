/*
 * Checks the rules typing rests on. The static KeyboardPolicy methods are called directly. The
 * other tests start the keyboard and set its fields directly to exercise word filtering, medical
 * categories, suggestion case and the loading of stored settings.
 */
package com.talvitra.communicate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.text.InputType;
import android.view.inputmethod.EditorInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules that typing rests on: privacy, prefixes, timing, word groups and suggestion case. */
@RunWith(RobolectricTestRunner.class)
public class KeyboardRulesTest extends KeyboardHarness {
    private static final int TEXT = InputType.TYPE_CLASS_TEXT;

    /**
     * A field counts as private for a null input type, any text password variation, the number
     * password variation within the number class, and the no-personalized-learning flag.
     */
    @Test public void privateFields() {
        assertTrue(KeyboardPolicy.isPrivate(InputType.TYPE_NULL, 0));
        assertTrue(KeyboardPolicy.isPrivate(TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, 0));
        assertTrue(KeyboardPolicy.isPrivate(TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD, 0));
        assertTrue(KeyboardPolicy.isPrivate(TEXT | InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD, 0));
        assertTrue(KeyboardPolicy.isPrivate(InputType.TYPE_CLASS_NUMBER
                | InputType.TYPE_NUMBER_VARIATION_PASSWORD, 0));
        assertTrue(KeyboardPolicy.isPrivate(TEXT, EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING));
        assertFalse(KeyboardPolicy.isPrivate(TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, 0));
        // The number password variation shares its value with a text variation that is not private.
        assertFalse(KeyboardPolicy.isPrivate(TEXT | InputType.TYPE_NUMBER_VARIATION_PASSWORD, 0));
        assertFalse(KeyboardPolicy.isPrivate(InputType.TYPE_CLASS_NUMBER
                | InputType.TYPE_NUMBER_FLAG_SIGNED, 0));
    }

    /**
     * The prefix is lower-cased ("Kn" gives "kn") and stops at a space or digit. A trailing space
     * or null gives "".
     */
    @Test public void prefixIsTheTrailingRunOfLettersAndHyphens() {
        assertEquals("well-kn", KeyboardPolicy.prefix("say well-Kn"));
        assertEquals("", KeyboardPolicy.prefix("abc "));
        assertEquals("", KeyboardPolicy.prefix(null));
        assertEquals("b", KeyboardPolicy.prefix("a1b"));
    }

    /**
     * Dwell is clamped to 100..3000. In mode 1 the interval stays at the base even at 30 repeats.
     * In mode 2 it keeps the base through 4 repeats, then drops to 900 at 5 and 500 at 14. At 40
     * repeats it is 100 from a base of 0 and 300 from a base of 400.
     */
    @Test public void dwellIsClampedAndBackspaceAccelerates() {
        assertEquals(100, KeyboardPolicy.dwellMillis(0));
        assertEquals(3000, KeyboardPolicy.dwellMillis(9000));
        assertEquals(1500, KeyboardPolicy.dwellMillis(1500));
        assertEquals(1000, KeyboardPolicy.backspaceInterval(1000, 1, 30));
        assertEquals(1000, KeyboardPolicy.backspaceInterval(1000, 2, 4));
        assertEquals(900, KeyboardPolicy.backspaceInterval(1000, 2, 5));
        assertEquals(500, KeyboardPolicy.backspaceInterval(1000, 2, 14));
        assertEquals(100, KeyboardPolicy.backspaceInterval(0, 2, 40));
        assertEquals(300, KeyboardPolicy.backspaceInterval(400, 2, 40));
    }

    /**
     * A listed word needs both its word group bit and its category bit: medword, group 4 and
     * category 0x02, is off with categories 0x01, on with 0x03 and off once groups become 2.
     * Unlisted words stay on, and heparin needs group 8.
     */
    @Test public void wordGroupsAndMedicalCategories() {
        welcomeSeen();
        start(TEXT);
        ime.wordMasks.put("medword", 4);
        ime.medicalMasks.put("medword", 0x02);
        ime.wordGroups = 4;
        ime.medicalGroups = 0x01;
        assertFalse(ime.wordEnabled("medword"));
        ime.medicalGroups = 0x03;
        assertTrue(ime.wordEnabled("medword"));
        ime.wordGroups = 2;
        assertFalse(ime.wordEnabled("medword"));
        assertTrue(ime.wordEnabled("unlisted"));
        assertFalse(ime.wordEnabled("heparin"));
        ime.wordGroups = 8;
        assertTrue(ime.wordEnabled("heparin"));

        ime.medicalGroups = 0x3f;
        ime.toggleMedicalGroup(0x3f);
        assertEquals(0, ime.medicalGroups);
        assertEquals(8, ime.wordGroups);
        // Turning on any single category also turns on word group bit 4: 8 | 4 = 12.
        ime.toggleMedicalGroup(0x10);
        assertEquals(12, ime.wordGroups);
        ime.toggleAllMedical();
        assertEquals(0x3f, ime.medicalGroups);
        ime.toggleAllMedical();
        assertEquals(0, ime.medicalGroups);
        assertEquals(8, ime.wordGroups);
    }

    /**
     * Suggestions copy the typed case: "HE" gives HEAD, "He" gives Head, and a lower-case prefix
     * gives head. Shift modes 1 and 2 override it, and with mixed case off, words are capitals.
     */
    @Test public void suggestionsFollowTheTypedCase() {
        welcomeSeen();
        start(TEXT, 0, "HE");
        assertEquals("HEAD", ime.displayWord("head"));
        service.destroy();
        start(TEXT, 0, "He");
        assertEquals("Head", ime.displayWord("head"));
        service.destroy();
        start(TEXT, 0, "so he");
        assertEquals("head", ime.displayWord("head"));
        ime.shiftMode = 1;
        assertEquals("Head", ime.displayWord("head"));
        ime.shiftMode = 2;
        assertEquals("HEAD", ime.displayWord("head"));
        ime.shiftMode = -1;
        ime.mixedCase = false;
        assertEquals("HEAD", ime.displayWord("head"));
    }

    /**
     * A stored backspace mode of 7 is clamped to 2. Word groups 0x13 keep only their low bits, 3,
     * so bit 0x10 is dropped and the medical bit 4 is off.
     */
    @Test public void storedSettingsAreClampedAndMasked() {
        welcomeSeen();
        prefs().edit().putInt("backspaceMode", 7).putInt("wordGroups", 0x13).commit();
        start(TEXT);
        assertEquals(2, ime.backspaceMode);
        assertEquals(3, ime.wordGroups);
        // No stored medical choice and no medical word group: every category starts off.
        assertEquals(0, ime.medicalGroups);
    }
}
