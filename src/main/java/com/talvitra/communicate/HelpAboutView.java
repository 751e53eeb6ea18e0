/*
 * Shows a bundled HTML help and about page inside the input method and links it to the service in
 * both directions. The page calls `Native.action(name, value)`, and each call is posted to the UI
 * thread and dispatched by name to `ime` methods, intents or refreshes. In the other direction,
 * `updateState`, `openWelcome` and `testStatus` are evaluated as page script, but only once the
 * page has sent "ready". Before that point, `update` and `testStatus` do nothing, while a welcome
 * request is held and replayed. An accessibility provider wrapper turns screen-reader clicks on
 * page buttons into the page's own activation.
 */
package com.talvitra.communicate;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityNodeProvider;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class HelpAboutView extends WebView {
    private final CommunicateIme ime;
    /**
     * Set only when the page reports "ready". Every native-to-page call checks it, because the
     * page's script functions must exist before they can be called.
     */
    private boolean ready;
    /**
     * A welcome request made before the page was ready. It stays set, along with its `updated`
     * argument, until the "ready" action replays it.
     */
    private boolean welcomeRequested;
    private boolean welcomeUpdated;

    @SuppressWarnings("AndroidJdkLibsChecker")
    private final class Bridge {
        @JavascriptInterface
        public void action(String action, String value) {
            post(() -> {
                switch (action) {
                    case "web-app" -> link("https://sampleapps.example/communicate/");
                    // The first `update()` fills the page, and then any pending welcome is opened
                    // with the remembered flag.
                    case "ready" -> {
                        ready = true;
                        update();
                        if (welcomeRequested) showWelcome(welcomeUpdated);
                    }
                    case "close" -> {
                        ime.dismissWelcome();
                        // Closing the welcome also returns the board to page 0 and redraws it.
                        ime.board.page = 0;
                        ime.board.refresh();
                    }
                    case "voice" -> {
                        try {
                            // `value` is the voice index as text. A non-numeric value is ignored,
                            // and no refresh follows.
                            ime.chooseHelpVoice(Integer.parseInt(value));
                            update();
                        } catch (NumberFormatException ignored) {
                        }
                    }
                    case "previous" -> {
                        // Passes the neighbouring index as it is; no range check is done here. For
                        // example, if the current index is 0, `chooseHelpVoice(-1)` is called.
                        ime.chooseHelpVoice(ime.helpVoiceIndex() - 1);
                        update();
                    }
                    case "next" -> {
                        ime.chooseHelpVoice(ime.helpVoiceIndex() + 1);
                        update();
                    }
                    case "test" -> ime.testSpeech();
                    case "support" -> link("https://support.sampleapps.example");
                    case "privacy" -> link("https://sampleapps.example/communicate-keyboard-privacy-policy.html");
                    case "coffee" -> link("https://buymeacoffee.com/sampleapps");
                    case "website" -> link("https://sampleapps.example/");
                    case "tts-settings" -> launch(new Intent("com.android.settings.TTS_SETTINGS"));
                    case "accepted" -> ime.acceptedFeedback();
                    case "hello" -> launch(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:support@sampleapps.example?subject=" + Uri.encode("Communicate \u2014 Recognized one!"))));
                    // Each part of the mailto URI is passed through `Uri.encode`, so spaces,
                    // dashes and line breaks in the diagnostics body survive inside it.
                    case "send-support" -> launch(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:support@sampleapps.example?subject=" + Uri.encode("Communicate Keyboard \u2014 Speech diagnostics") + "&body=" + Uri.encode(ime.speechDiagnostics()))));
                    case "share" -> launch(Intent.createChooser(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "Communicate \u2014 a forgiving keyboard that speaks for you.\nWeb app: https://sampleapps.example/communicate/\nAndroid keyboard prototype and source: https://github.com/sample-dev/Communicate/tree/communicate-keyboard"), "Share Communicate"));
                    default -> {}
                }
            });
        }
    }

    /**
     * If the page is ready, runs `openWelcome(true)` or `openWelcome(false)` at once and clears
     * the request. Otherwise the request stays pending for the "ready" action.
     */
    void showWelcome(boolean updated) {
        welcomeRequested = true;
        welcomeUpdated = updated;
        if (ready) {
            evaluateJavascript("openWelcome(" + updated + ");", null);
            welcomeRequested = false;
        }
    }

    /**
     * The cast picks the public `Context` constructor, whose `instanceof` check then recovers the
     * service.
     */
    HelpAboutView(CommunicateIme ime) { this((android.content.Context) ime); }

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    @SuppressWarnings("deprecation")
    public HelpAboutView(android.content.Context context) {
        super(context);
        // In a layout editor the context is not the service. The constructor then returns before
        // any setup, and `update` later returns early because `ime` is null.
        ime = context instanceof CommunicateIme service ? service : null;
        if (ime == null) {
            if (!isInEditMode()) throw new IllegalArgumentException("HelpAboutView requires its input method service");
            return;
        }
        // The listener consumes every long press, so a long press does nothing on the page.
        setBackgroundColor(0xff1c242f); setOnLongClickListener(v -> true); setLongClickable(false);
        // Script runs for the page, but network loads and file and content access are turned off,
        // so the page can only use what it bundles.
        getSettings().setJavaScriptEnabled(true); getSettings().setBlockNetworkLoads(true);
        getSettings().setAllowFileAccess(false); getSettings().setAllowContentAccess(false);
        getSettings().setAllowFileAccessFromFileURLs(false); getSettings().setAllowUniversalAccessFromFileURLs(false);
        // The name "Native" must match the object the page's script calls, as in the injected
        // click script below.
        addJavascriptInterface(new Bridge(), "Native");
        setWebViewClient(new WebViewClient() {
            // Returning true cancels every navigation, so the help page always stays loaded; links
            // go through `link` instead.
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) { return true; }
            // Only bundled assets may load; every other request gets an empty response.
            public android.webkit.WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                return request.getUrl().toString().startsWith("file:///android_asset/")
                        ? null : new android.webkit.WebResourceResponse("text/plain", "UTF-8", new java.io.ByteArrayInputStream(new byte[0]));
            }
        });
        loadUrl("file:///android_asset/help-about.html");
    }

    @Override
    public AccessibilityNodeProvider getAccessibilityNodeProvider() {
        // With no provider from the WebView, null keeps the default accessibility behaviour.
        AccessibilityNodeProvider delegate = super.getAccessibilityNodeProvider();
        if (delegate == null) return null;
        return new AccessibilityNodeProvider() {
            public AccessibilityNodeInfo createAccessibilityNodeInfo(int virtualViewId) { return delegate.createAccessibilityNodeInfo(virtualViewId); }
            public List<AccessibilityNodeInfo> findAccessibilityNodeInfosByText(String query, int virtualViewId) { return delegate.findAccessibilityNodeInfosByText(query, virtualViewId); }
            public AccessibilityNodeInfo findFocus(int focus) { return delegate.findFocus(focus); }
            public void addExtraDataToAccessibilityNodeInfo(int virtualViewId, AccessibilityNodeInfo info, String extraDataKey, Bundle arguments) {
                delegate.addExtraDataToAccessibilityNodeInfo(virtualViewId, info, extraDataKey, arguments);
            }
            // Accessibility clicks on page buttons are routed to the page's own activation by matching label.
            public boolean performAction(int virtualViewId, int action, Bundle arguments) {
                if (action == AccessibilityNodeInfo.ACTION_CLICK) {
                    AccessibilityNodeInfo info = delegate.createAccessibilityNodeInfo(virtualViewId);
                    // Only enabled nodes that the WebView reports as buttons are intercepted.
                    if (info != null && info.isEnabled() && "android.widget.Button".contentEquals(info.getClassName())) {
                        CharSequence label = info.getContentDescription();
                        // The content description is used first, and the visible text when it is
                        // empty.
                        if (label == null || label.length() == 0) label = info.getText();
                        if (label != null) {
                            // `JSONObject.quote` produces a valid script string literal, escaping
                            // quotes and backslashes in the label.
                            String quoted = org.json.JSONObject.quote(label.toString().trim());
                            // The script finds the first enabled, rendered button whose aria-label
                            // or text equals the label. It then cancels any pending confirmation,
                            // reports "accepted" and activates that button. `true` is returned
                            // even if no button matches.
                            post(() -> evaluateJavascript("(()=>{const label=" + quoted + ";const b=[...document.querySelectorAll('button')].find(b=>!b.disabled&&b.getClientRects().length&&((b.getAttribute('aria-label')||'').trim()===label||b.textContent.trim()===label));if(b){abortConfirmation();Native.action('accepted','');activate(b);}})();", null));
                            return true;
                        }
                    }
                }
                // Other actions, and nodes that are not buttons or have no label, go to the
                // WebView's own handling.
                return delegate.performAction(virtualViewId, action, arguments);
            }
        };
    }


    private String asset(String name) {
        // Reads the whole asset through an 8 KB buffer and decodes it as UTF-8. On an I/O error it
        // returns a fixed message, so `update` still sends text.
        try (java.io.InputStream stream = getContext().getAssets().open(name);
             java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192]; int count;
            while ((count = stream.read(buffer)) != -1) bytes.write(buffer, 0, count);
            return new String(bytes.toByteArray(), java.nio.charset.StandardCharsets.UTF_8);
        } catch (java.io.IOException e) {
            return "Source information unavailable.";
        }
    }

    /**
     * Sends the page a full JSON snapshot of settings, voices, speech state, build details,
     * licences and release notes. It does nothing before the page is ready or without the service.
     */
    void update() {
        if (!ready || ime == null) return;
        try {
            PackageManager manager = getContext().getPackageManager();
            long installed = manager.getPackageInfo(getContext().getPackageName(), 0).lastUpdateTime;
            JSONObject state = new JSONObject();
            state.put("tap", ime.tap); state.put("dwell", ime.dwell);
            state.put("voices", new JSONArray(ime.helpVoiceNames()));
            state.put("voice", ime.helpVoiceIndex());
            // Speech counts as ready only when the engine is ready and the current field is not
            // private.
            state.put("ready", ime.speechReady && !ime.privateField);
            state.put("diagnostics", ime.speechDiagnostics());
            state.put("build", "Communicate Keyboard " + manager.getPackageInfo(getContext().getPackageName(), 0).versionName + " \u2022 Installed build: " + java.text.DateFormat.getDateTimeInstance().format(new Date(installed)));
            state.put("licenses", asset("VOCABULARY-LICENSES.txt"));
            // Splits on any line break, and `String.split` drops trailing empty pieces. For
            // example, "v2\nv1\n" becomes ["v2","v1"].
            state.put("releases", new JSONArray(java.util.Arrays.asList(asset("keyboard-releases.txt").split("\\R"))));
            evaluateJavascript("updateState(" + state + ");", null);
        } catch (JSONException | PackageManager.NameNotFoundException e) {
            android.util.Log.e("Communicate", "Help metadata unavailable", e);
        }
    }

    void testStatus(String message) {
        // Unlike a welcome request, a status sent before the page is ready is dropped rather than
        // queued.
        if (ready) evaluateJavascript("testStatus(" + JSONObject.quote(message) + ");", null);
    }

    private void launch(Intent intent) {
        // The activity is started from the service's context, which needs
        // `FLAG_ACTIVITY_NEW_TASK`. If no app handles the intent, a short toast is shown instead.
        try { intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); ime.startActivity(intent); }
        catch (ActivityNotFoundException e) { Toast.makeText(ime, "No app is available for this action.", Toast.LENGTH_SHORT).show(); }
    }

    private void link(String url) { launch(new Intent(Intent.ACTION_VIEW, Uri.parse(url))); }
}
