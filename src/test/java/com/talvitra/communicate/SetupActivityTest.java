/*
 * Robolectric tests that open the setup activity, find its parts by walking the view tree, and
 * drive touches through the inherited touch and idle helpers to check dwell timing on the setup
 * buttons and the practice view. Each test calls open() first, because it stores the activity in
 * the field that the view-finding helpers read. Results are checked through started intents, a
 * counter in a shadowed picker, content descriptions and the stored preferences.
 */
package com.talvitra.communicate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowInputMethodManager;

/** The launcher screen: its parts, its dwell buttons and the dwell practice. */
@RunWith(RobolectricTestRunner.class)
public class SetupActivityTest extends KeyboardHarness {
    /** Records the picker request, which the host's input method manager cannot show. */
    @Implements(InputMethodManager.class)
    public static class PickerShadow extends ShadowInputMethodManager {
        /**
         * Static, so the count survives from one test to the next; the picker test sets it to zero
         * before opening.
         */
        static int shown;
        /**
         * Replaces the platform call, so a picker request only increments the counter.
         */
        @Implementation protected void showInputMethodPicker() { shown++; }
    }

    /**
     * Set by open(); views() and button() read it, so they fail with a null pointer if called
     * before open.
     */
    private SetupActivity activity;

    private SetupActivity open() {
        // setup() takes the activity through create, start and resume, so its views are laid out
        // before touches are sent.
        activity = Robolectric.buildActivity(SetupActivity.class).setup().get();
        idle(100);
        return activity;
    }

    private <T extends View> List<T> views(Class<T> type) {
        List<T> found = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), type, found);
        return found;
    }

    /**
     * Adds a parent before its children, depth first, so the list keeps layout order; the hint
     * check relies on that order.
     */
    private static <T extends View> void collect(View view, Class<T> type, List<T> found) {
        if (type.isInstance(view)) found.add(type.cast(view));
        if (view instanceof ViewGroup group)
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), type, found);
    }

    private Button button(String text) {
        for (Button button : views(Button.class))
            if (button.getText().toString().equals(text)) return button;
        // Fails the test outright when no button has exactly this label.
        throw new AssertionError("No button " + text);
    }

    /**
     * Presses at the view's centre, which needs laid-out width and height; the hold length is the
     * idle between down and up.
     */
    private void press(View view, long millis) {
        touch(view, MotionEvent.ACTION_DOWN, view.getWidth() / 2f, view.getHeight() / 2f);
        idle(millis);
        touch(view, MotionEvent.ACTION_UP, view.getWidth() / 2f, view.getHeight() / 2f);
        // The short idle after release lets work triggered by the release run before the caller
        // asserts.
        idle(50);
    }

    @Test public void theScreenShowsItsParts() {
        open();
        assertEquals(1, views(DwellPracticeView.class).size());
        assertEquals(2, views(DwellButton.class).size());
        List<String> hints = new ArrayList<>();
        for (EditText field : views(EditText.class)) hints.add(field.getHint().toString());
        assertEquals(List.of("Try typing here", "Password: privacy mode", "Numeric entry"), hints);
        assertEquals(0xff121820, activity.getWindow().getStatusBarColor());
        assertEquals(0xff121820, activity.getWindow().getNavigationBarColor());
    }

    @Test public void enableKeyboardOpensInputSettingsAfterTheDwell() {
        open();
        Button enable = button("1. Enable keyboard");
        // An 800 ms hold is too short to start anything, while the 1600 ms hold below is long
        // enough.
        press(enable, 800);
        assertNull(shadowOf(activity).getNextStartedActivity());
        press(enable, 1600);
        assertEquals(Settings.ACTION_INPUT_METHOD_SETTINGS,
                shadowOf(activity).getNextStartedActivity().getAction());
        // A second empty result shows the long press started exactly one activity.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test @Config(shadows = PickerShadow.class)
    public void chooseKeyboardOpensThePicker() {
        PickerShadow.shown = 0;
        open();
        press(button("2. Choose keyboard"), 1600);
        assertEquals(1, PickerShadow.shown);
    }

    @Test public void tapModeClicksOnRelease() {
        // commit() writes synchronously, so the flag is stored before open() builds the activity.
        prefs().edit().putBoolean("tap", true).commit();
        open();
        press(button("1. Enable keyboard"), 50);
        assertNotNull(shadowOf(activity).getNextStartedActivity());
        Button enable = button("1. Enable keyboard");
        // In tap mode a disabled button must not click on release.
        enable.setEnabled(false);
        press(enable, 50);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test public void practiceAcceptsBAfterThreeSecondsAndChangesNothing() {
        open();
        DwellPracticeView practice = views(DwellPracticeView.class).get(0);
        // Three quarters across and 40 dp above the bottom, with dp scaled by density: at density
        // 2 that is 80 px up.
        float x = practice.getWidth() * 3 / 4f, y = practice.getHeight() - 40 * practice.getResources().getDisplayMetrics().density;
        touch(practice, MotionEvent.ACTION_DOWN, x, y);
        // A 2500 ms hold, the release, and a further 3000 ms with no touch must all leave nothing
        // accepted.
        idle(2500);
        assertEquals("Dwell practice", practice.getContentDescription().toString());
        touch(practice, MotionEvent.ACTION_UP, x, y);
        idle(3000);
        assertEquals("Dwell practice", practice.getContentDescription().toString());
        touch(practice, MotionEvent.ACTION_DOWN, x, y);
        // Only an unbroken hold of over three seconds is accepted.
        idle(3100);
        touch(practice, MotionEvent.ACTION_UP, x, y);
        assertEquals("Dwell practice: B accepted", practice.getContentDescription().toString());
        // Practice must store no preference and type into no field.
        assertTrue(prefs().getAll().isEmpty());
        for (EditText field : views(EditText.class)) assertEquals("", field.getText().toString());
        // A new down at (5, 5) must not be consumed by the view.
        assertFalse(practice.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0)));
    }
}
