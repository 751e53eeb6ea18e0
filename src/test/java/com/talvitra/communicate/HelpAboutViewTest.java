/*
 * Checks the help page that opens in a dialog over the keyboard by playing the page's side of the
 * conversation. Each test starts the keyboard through the harness and dwells on the help key. It
 * then calls the action method of the object registered as "Native" on the help panel, just as the
 * page's script would. After each action, lastScript reads back the last JavaScript the keyboard
 * ran in the page. The assertions can therefore check stored preferences, started intents and what
 * was pushed to the page. Every test sends "ready" before any other action, and the state or
 * welcome call that the assertions read comes in answer to it.
 */
package com.talvitra.communicate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.speech.tts.Voice;
import android.text.InputType;
import android.view.View;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

/** Help / About: the page in its dialog, its bridge actions and the welcome. */
@RunWith(RobolectricTestRunner.class)
public class HelpAboutViewTest extends KeyboardHarness {
    /** What the page does through its "Native" bridge. */
    private void page(String action, String value) {
        // The bridge's type is not named here, so its action(String, String) method is found by
        // reflection and invoked with the action and its value, as the page's script would call
        // it.
        Object bridge = shadowOf(ime.helpPanel).getJavascriptInterface("Native");
        try {
            Method method = bridge.getClass().getMethod("action", String.class, String.class);
            method.setAccessible(true);
            method.invoke(bridge, action, value);
        } catch (ReflectiveOperationException e) {
            // Any reflective failure fails the test. That includes an exception thrown inside
            // action itself, which arrives wrapped as a ReflectiveOperationException.
            throw new AssertionError(e);
        }
        // idle(50) advances the main looper in steps of 16, 16, 16 and 2 ms, so work the action
        // posted runs before the assertions look at it.
        idle(50);
    }

    /**
     * Only the most recent script is kept, so each assertion sees what the latest action sent.
     */
    private String lastScript() { return shadowOf(ime.helpPanel).getLastEvaluatedJavascript(); }

    /**
     * Opening help hides the board as INVISIBLE and loads the bundled page. The state arrives as
     * one updateState call only after "ready"; with no dwell preference stored it carries 1500.
     * Closing shows the board again and dismisses the dialog.
     */
    @Test public void helpKeyOpensThePageWhichGetsItsStateWhenReady() {
        welcomeSeen();
        start(InputType.TYPE_CLASS_TEXT);
        dwell("HELP / ABOUT");
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(View.INVISIBLE, ime.board.getVisibility());
        assertEquals("file:///android_asset/help-about.html", shadowOf(ime.helpPanel).getLastLoadedUrl());
        page("ready", "");
        assertTrue(lastScript().startsWith("updateState({"));
        assertTrue(lastScript().contains("\"dwell\":1500"));
        assertTrue(lastScript().contains("Communicate Keyboard 1.0"));
        assertTrue(lastScript().contains("\"licenses\":\"Communicate word list"));
        page("close", "");
        assertEquals(View.VISIBLE, ime.board.getVisibility());
        assertTrue(!ShadowDialog.getLatestDialog().isShowing());
    }

    /**
     * Without a stored welcome version, the keyboard opens on board page 3 and tells the page
     * openWelcome(false). Closing stores version 1 and returns to page 0.
     */
    @Test public void welcomeOpensOncePerVersion() {
        start(InputType.TYPE_CLASS_TEXT);
        assertEquals(3, ime.board.page);
        page("ready", "");
        assertEquals("openWelcome(false);", lastScript());
        page("close", "");
        assertEquals(1L, prefs().getLong("welcomeVersion", -1));
        assertEquals(0, ime.board.page);
        // A new service instance after destroy must take the seen welcome from preferences, so it
        // stays on page 0.
        service.destroy();
        start(InputType.TYPE_CLASS_TEXT);
        assertEquals(0, ime.board.page);
    }

    /**
     * Two voices are offered: the US one from supplyVoice and a UK one. Index 1 selects the US
     * voice, "previous" moves to the UK voice and "next" moves back.
     */
    @Test public void voicesAreChosenThroughTheBridge() {
        welcomeSeen();
        supplyVoice();
        ShadowTextToSpeech.addVoice(new Voice("en-gb-x-test", Locale.UK, Voice.QUALITY_NORMAL,
                Voice.LATENCY_NORMAL, false, Collections.emptySet()));
        start(InputType.TYPE_CLASS_TEXT);
        speechReady();
        dwell("HELP / ABOUT");
        page("ready", "");
        page("voice", "1");
        assertEquals("en-us-x-test", prefs().getString("voice", ""));
        assertTrue(lastScript().contains("\"voice\":1"));
        page("previous", "");
        assertEquals("en-gb-x-test", prefs().getString("voice", ""));
        page("next", "");
        assertEquals("en-us-x-test", prefs().getString("voice", ""));
        // A value that is not a number must not throw out of the bridge. After it, -1 stores an
        // empty name and the page is told index -1.
        page("voice", "not a number");
        page("voice", "-1");
        // The default "x" tells a stored empty string apart from a missing key.
        assertEquals("", prefs().getString("voice", "x"));
        assertTrue(lastScript().contains("\"voice\":-1"));
    }

    /**
     * No voice is supplied and the engine never reports success, so the test action reports its
     * status to the page instead of speaking.
     */
    @Test public void speechTestStatusReachesThePage() {
        welcomeSeen();
        start(InputType.TYPE_CLASS_TEXT);
        dwell("HELP / ABOUT");
        page("ready", "");
        page("test", "");
        assertTrue(lastScript().contains("Test: No offline English voice is ready."));
    }

    @Test public void speechTestPlaysWithAVoice() {
        welcomeSeen();
        supplyVoice();
        start(InputType.TYPE_CLASS_TEXT);
        speechReady();
        dwell("HELP / ABOUT");
        page("ready", "");
        page("test", "");
        assertTrue(speech().getLastSpokenText().startsWith("Thank you for using Communicate"));
        assertTrue(lastScript().contains("Test: Speech engine completed the test."));
    }

    /**
     * privacy and send-support start VIEW and SENDTO intents; the support message carries
     * URL-encoded speech diagnostics.
     */
    @Test public void linksStartTheirIntentOrSayNoAppAnswers() {
        welcomeSeen();
        start(InputType.TYPE_CLASS_TEXT);
        dwell("HELP / ABOUT");
        page("ready", "");
        page("privacy", "");
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertTrue(intent.getDataString().endsWith("privacy-policy.html"));
        page("send-support", "");
        intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, intent.getAction());
        assertTrue(intent.getDataString().contains("Speech%20diagnostics"));
        // From here the shadow starts an activity only if something resolves the intent; with
        // nothing installed, the keyboard shows a toast instead.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        page("website", "");
        assertEquals("No app is available for this action.", ShadowToast.getTextOfLatestToast());
    }
}
