/*
 * Holds static rules the keyboard applies: whether a field counts as private, which word fragment
 * comes before the cursor, and how dwell and backspace-repeat timings are bounded.
 */
package com.talvitra.communicate;

import android.text.InputType;
import android.view.inputmethod.EditorInfo;

import java.util.Locale;

public final class KeyboardPolicy {
    private KeyboardPolicy() {}

    public static boolean isPrivate(int inputType, int imeOptions) {
        int variation = inputType & InputType.TYPE_MASK_VARIATION;
        // A field is private if it has no input class, is a text or number password variation, or
        // sets the no-personalized-learning flag.
        return (inputType & InputType.TYPE_MASK_CLASS) == InputType.TYPE_NULL
                || ((inputType & InputType.TYPE_MASK_CLASS) == InputType.TYPE_CLASS_TEXT
                && (variation == InputType.TYPE_TEXT_VARIATION_PASSWORD
                || variation == InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                || variation == InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD))
                || ((inputType & InputType.TYPE_MASK_CLASS) == InputType.TYPE_CLASS_NUMBER
                && variation == InputType.TYPE_NUMBER_VARIATION_PASSWORD)
                || (imeOptions & EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING) != 0;
    }

    public static String prefix(CharSequence beforeCursor) {
        if (beforeCursor == null) return "";
        int end = beforeCursor.length(), start = end;
        // Walks back over letters and hyphens only. For example, "Hi there-Go" gives "there-go",
        // and null gives "".
        while (start > 0) {
            char value = beforeCursor.charAt(start - 1);
            if (!Character.isLetter(value) && value != '-') break;
            start--;
        }
        return beforeCursor.subSequence(start, end).toString().toLowerCase(Locale.ROOT);
    }

    public static int backspaceInterval(int dwellMilliseconds, int mode, int repeat) {
        int base = dwellMillis(dwellMilliseconds);
        // Mode 2 accelerates repeated backspaces down to a floor.
        if (mode != 2) return base;
        // Repeats 1 to 4 keep the base interval; after that, each repeat scales it by 0.9. For
        // example, base 1000 at repeat 10 gives scale 0.9^6 ≈ 0.531, so max(300, max(500, 531)) =
        // 531. The result never drops below half the base, nor below the smaller of the base and
        // 300.
        double scale = Math.pow(0.9, Math.max(0, repeat - 4));
        return (int) Math.round(Math.max(Math.min(base, 300), Math.max(base * 0.5, base * scale)));
    }

    public static int dwellMillis(int configured) {
        // Clamps the configured value to the range 100 to 3000 ms.
        return Math.max(100, Math.min(3000, configured));
    }
}
