package com.talvitra.communicate;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.inputmethodservice.InputMethodService;
import android.os.Binder;
import android.os.IBinder;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.view.MotionEvent;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityNodeProvider;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;


import java.lang.reflect.Method;
import java.time.Duration;
import java.util.Collections;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowTextToSpeech;

/**
 * Starts the keyboard as the framework does, on a real EditText, and works its keys as a user
 * does: touch, hold and lift at a key's place on the board.
 */
abstract class KeyboardHarness {
    CommunicateIme ime;
    EditText field;
    ServiceController<CommunicateIme> service;

    @Before public void pauseFrames() {
        ShadowChoreographer.setPaused(true);
    }

    @After public void stopService() {
        if (service != null) service.destroy();
    }

    static Context context() { return RuntimeEnvironment.getApplication(); }

    /** Records the welcome as seen, so the keyboard opens on its letters. */
    static void welcomeSeen() {
        prefs().edit().putLong("welcomeVersion", 1).commit();
    }

    static android.content.SharedPreferences prefs() {
        return context().getSharedPreferences("communicate", Context.MODE_PRIVATE);
    }

    /** A voice for the speech shadow, then the engine's success, as a device gives them. */
    static void supplyVoice() {
        ShadowTextToSpeech.addVoice(new Voice("en-us-x-test", Locale.US, Voice.QUALITY_NORMAL,
                Voice.LATENCY_NORMAL, false, Collections.emptySet()));
    }

    void speechReady() {
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener()
                .onInit(TextToSpeech.SUCCESS);
        idle(0);
    }

    ShadowTextToSpeech speech() { return shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()); }

    CommunicateIme start(int inputType) { return start(inputType, 0, ""); }

    CommunicateIme start(int inputType, int imeOptions, String text) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        field = new EditText(activity);
        field.setInputType(inputType);
        field.setImeOptions(imeOptions);
        field.setText(text);
        field.setSelection(text.length());
        activity.setContentView(field);
        field.requestFocus();
        EditorInfo info = new EditorInfo();
        InputConnection connection = field.onCreateInputConnection(info);
        service = Robolectric.buildService(CommunicateIme.class).create();
        ime = service.get();
        try {
            Method start = InputMethodService.class.getDeclaredMethod("doStartInput",
                    InputConnection.class, EditorInfo.class, boolean.class);
            start.setAccessible(true);
            start.invoke(ime, connection, info, false);
            Object window = ime.getWindow();
            Method token = window.getClass().getDeclaredMethod("setToken", IBinder.class);
            token.setAccessible(true);
            token.invoke(window, new Binder());
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        ime.showWindow(true);
        // The window is laid out on the next frame.
        idle(100);
        return ime;
    }

    /** Lets time pass frame by frame, as a screen's clock does. */
    static void idle(long millis) {
        do {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(Math.min(16, millis)));
            millis -= 16;
        } while (millis > 0);
    }

    /** The virtual id of the nth key, from the top, whose spoken description is given. */
    int id(String description, int nth) {
        AccessibilityNodeProvider provider = ime.board.getAccessibilityNodeProvider();
        for (int id = 0; id < 3000; id++) {
            AccessibilityNodeInfo node = provider.createAccessibilityNodeInfo(id);
            if (node != null && description.contentEquals(node.getContentDescription())
                    && nth-- == 0) return id;
        }
        throw new AssertionError("No key " + description);
    }

    int id(String description) { return id(description, 0); }

    /** The visible part of that key on the board. */
    Rect key(String description, int nth) {
        Rect bounds = new Rect();
        ime.board.getAccessibilityNodeProvider().createAccessibilityNodeInfo(id(description, nth))
                .getBoundsInParent(bounds);
        return bounds;
    }

    Rect key(String description) { return key(description, 0); }

    boolean enabled(String description) {
        return ime.board.getAccessibilityNodeProvider()
                .createAccessibilityNodeInfo(id(description)).isEnabled();
    }

    boolean hasKey(String description) {
        try { key(description); return true; } catch (AssertionError e) { return false; }
    }

    void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /** Touches the key, stays for the given time, and lifts. */
    void hold(String description, long millis) { hold(key(description), millis); }

    void hold(Rect bounds, long millis) {
        touch(ime.board, MotionEvent.ACTION_DOWN, bounds.exactCenterX(), bounds.exactCenterY());
        idle(millis);
        touch(ime.board, MotionEvent.ACTION_UP, bounds.exactCenterX(), bounds.exactCenterY());
        idle(400);
    }

    /** A dwell long enough for the keyboard's setting, and the deferred action after it. */
    void dwell(String description) { dwell(description, 0); }

    void dwell(String description, int nth) {
        hold(key(description, nth), Math.max(1000, KeyboardPolicy.dwellMillis(ime.dwell)) + 100);
    }

    /** A vertical drag on the board, which scrolls a panel's list. */
    void drag(float fromY, float toY) {
        float x = ime.board.getWidth() / 2f;
        touch(ime.board, MotionEvent.ACTION_DOWN, x, fromY);
        for (int step = 1; step <= 5; step++)
            touch(ime.board, MotionEvent.ACTION_MOVE, x, fromY + (toY - fromY) * step / 5);
        touch(ime.board, MotionEvent.ACTION_UP, x, toY);
        idle(50);
    }

    String text() { return field.getText().toString(); }
}
