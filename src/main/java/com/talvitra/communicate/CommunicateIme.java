/*
 * An Android input method that commits text into the focused field through its InputConnection and
 * reads letters, words and whole messages aloud with an offline English text-to-speech voice. Word
 * completions come from a bundled tab-separated vocabulary and are filtered by bitmasks of enabled
 * word groups and medical subgroups. The KeyboardView held in board calls back into the service to
 * insert, delete, complete, speak and switch pages, while the service keeps per-field state that
 * onStartInput sets and the finish callbacks reset. Typing preferences live in SharedPreferences
 * and reload through a change listener. Spoken messages are tracked by utterance id, so text is
 * recorded in the favorites store only once playback actually starts.
 */
package com.talvitra.communicate;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.inputmethodservice.InputMethodService;
import android.net.Uri;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.speech.tts.Voice;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.ExtractedText;
import android.view.inputmethod.ExtractedTextRequest;
import android.view.inputmethod.InputConnection;
import android.widget.FrameLayout;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class CommunicateIme extends InputMethodService {
    KeyboardView board;
    private FrameLayout inputContainer;
    HelpAboutView helpPanel;
    private Dialog helpWindow;
    private long messageSequence;
    SharedPreferences prefs;
    FavoritesStore favoriteStore;
    /**
     * backspaceMode is clamped to 0..2 on load; dwell is in milliseconds, defaults to 1500 and is
     * forced to 0 when tap mode is on.
     */
    int backspaceMode, dwell;
    /**
     * wordGroups is a 4-bit mask whose value-4 bit gates the medical vocabulary; medicalGroups is
     * a 6-bit mask (63 means all six medical subgroups) that is consulted only while that bit is
     * set.
     */
    int wordGroups = 15;
    int medicalGroups = 63;
    /**
     * Per-word group masks filled by loadVocabulary and keyed by the word exactly as it appears in
     * the asset file.
     */
    final Map<String,Integer> medicalMasks = new HashMap<>();
    final Map<String,Integer> wordMasks = new HashMap<>();
    /**
     * Only mixedCase has an initializer here; tap, vibrate, echoLetters and echoWords start false
     * until loadTypingPreferences runs.
     */
    boolean tap, vibrate, echoLetters, echoWords, mixedCase = true;
    /**
     * -1 means the selection is unknown; the values come from the editor at input start and from
     * onUpdateSelection afterwards.
     */
    int selectionStart = -1, selectionEnd = -1;
    /**
     * -1 is automatic case taken from the editor, 0 forces lowercase, 1 is a one-letter shift and
     * 2 is caps lock.
     */
    int shiftMode = -1;
    boolean privateField, raw, numeric, suggestionsAllowed, speechReady;
    private TextToSpeech speech;
    private int voiceIndex;
    private boolean defaultHelpVoice;
    private final List<Voice> offlineVoices = new ArrayList<>();
    private String speechTestStatus = "Speech test has not been run.";
    /**
     * Text this keyboard committed in the current field, capped at its last 2000 characters and
     * cleared whenever the cursor moves or the field changes.
     */
    String session = "";
    /**
     * Two-character index into the vocabulary; each list keeps the file's order, which becomes the
     * suggestion order.
     */
    final Map<String,List<String>> prefixes = new HashMap<>();
    /**
     * Runs on the UI thread through board.post so that settings and the view are refreshed
     * together.
     */
    private final Runnable reloadTypingSettings = () -> {
        loadTypingPreferences();
        if (board != null) board.refresh();
    };
    private final SharedPreferences.OnSharedPreferenceChangeListener typingSettingsListener =
            (preferences, key) -> {
                if (board != null) {
                    // Removing before posting merges a burst of key changes, such as the nine keys
                    // written by settings(), into a single reload.
                    board.removeCallbacks(reloadTypingSettings);
                    board.post(reloadTypingSettings);
                } else {
                    loadTypingPreferences();
                }
            };

    /**
     * Concurrent because text-to-speech progress callbacks arrive off the main thread, which is
     * also why their UI updates are posted to board.
     */
    private final Map<String, String> pendingMessages = new ConcurrentHashMap<>();

    private void loadTypingPreferences() {
        // Example: a stored 5 becomes 2 and a stored -1 becomes 0.
        backspaceMode = Math.max(0, Math.min(2, prefs.getInt("backspaceMode", 0)));
        mixedCase = prefs.getBoolean("mixedCase", true);
        tap = prefs.getBoolean("tap", false);
        dwell = prefs.getInt("dwell", 1500);
        if (tap) dwell = 0;
        vibrate = prefs.getBoolean("vibrate", false);
        echoLetters = prefs.getBoolean("letters", true);
        echoWords = prefs.getBoolean("words", false);
        wordGroups = prefs.getInt("wordGroups", 15) & 15;
        // The medical default follows the medical bit: with wordGroups 15 it is 63, with
        // wordGroups 11 it is 0; the result is masked to six bits.
        medicalGroups = prefs.getInt("medicalGroups",
                (wordGroups & 4) != 0 ? 63 : 0) & 63;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // prefs must exist before the typing settings are loaded and before the listener is
        // registered.
        prefs = getSharedPreferences("communicate", MODE_PRIVATE);
        favoriteStore = new FavoritesStore(this);
        loadTypingPreferences();
        prefs.registerOnSharedPreferenceChangeListener(typingSettingsListener);
        loadVocabulary();
        // Initialization is asynchronous, so speechReady stays false and offlineVoices stays empty
        // until this callback succeeds.
        speech = new TextToSpeech(this, status -> {
            if (status == TextToSpeech.SUCCESS) {
                listenForSpeech();
                Set<Voice> voices = speech.getVoices();
                // Only voices that work without a network and whose language is English are
                // offered.
                if (voices != null) for (Voice voice : voices)
                    if (!voice.isNetworkConnectionRequired()
                            && voice.getLocale().getLanguage().equals("en"))
                        offlineVoices.add(voice);
                // Sorting by name gives a stable order for cycleVoice and for the indices used by
                // the help voice list.
                offlineVoices.sort(Comparator.comparing(voice -> voice.getName()));
                // An empty saved name means the device default voice; a saved name that is no
                // longer installed leaves voiceIndex at 0.
                String saved = prefs.getString("voice", "");
                defaultHelpVoice = saved.isEmpty();
                for (int i = 0; i < offlineVoices.size(); i++)
                    if (offlineVoices.get(i).getName().equals(saved)) voiceIndex = i;
                if (defaultHelpVoice) {
                    // When the default is chosen, the engine's default voice is used if it is
                    // among the offline English voices; otherwise index 0 is used.
                    Voice defaultVoice = speech.getDefaultVoice();
                    if (defaultVoice != null)
                        for (int i = 0; i < offlineVoices.size(); i++)
                            if (offlineVoices.get(i).getName().equals(defaultVoice.getName()))
                                voiceIndex = i;
                }
                applyVoice();
            }
        });
    }

    @Override
    public View onCreateInputView() {
        // Transparent IME pane so only the keyboard itself paints over the app.
        getWindow().getWindow().setBackgroundDrawable(new ColorDrawable(0));
        // A new KeyboardView is created for each input view, and the other methods null-check
        // board because it does not exist until this runs.
        board = new KeyboardView(this);
        KeyboardWindow container = new KeyboardWindow(this, board);
        inputContainer = container;
        // Passes only the navigation bar insets to the container; API 30 and later read typed
        // insets, while older releases use the system window insets.
        container.setOnApplyWindowInsetsListener((view, insets) -> {
            int left, right, bottom;
            if (Build.VERSION.SDK_INT >= 30) {
                android.graphics.Insets nav = insets.getInsets(
                        WindowInsets.Type.navigationBars());
                left = nav.left; right = nav.right; bottom = nav.bottom;
            } else {
                left = insets.getSystemWindowInsetLeft();
                right = insets.getSystemWindowInsetRight();
                bottom = insets.getSystemWindowInsetBottom();
            }
            container.setNavigationInsets(left, right, bottom);
            // The insets are returned unconsumed, so child views still receive them.
            return insets;
        });
        container.addOnAttachStateChangeListener(
                new View.OnAttachStateChangeListener() {
                    @Override public void onViewAttachedToWindow(View attached) {
                        // Requesting insets on attach makes the listener run with real values; the
                        // help panel is updated here because its dialog needs the window token
                        // that only exists after attach.
                        attached.requestApplyInsets();
                        updateHelpPanel();
                    }
                    @Override public void onViewDetachedFromWindow(View detached) { }
                });
        return container;
    }

    /** Limit content and touch insets to the keyboard's own bounds, so taps
     * above the docked keyboard reach the application. */
    @Override public void onComputeInsets(Insets outInsets) {
        super.onComputeInsets(outInsets);
        // While the keyboard is hidden or not built, the default insets from super are kept.
        if (board == null || inputContainer == null || !inputContainer.isShown()) return;
        int[] location = new int[2];
        // Example: a board at window y=600 that is 1080 by 400 gives top insets of 600 and a
        // touchable rectangle of (0,600)-(1080,1000).
        board.getLocationInWindow(location);
        outInsets.contentTopInsets = location[1];
        outInsets.visibleTopInsets = location[1];
        outInsets.touchableInsets = Insets.TOUCHABLE_INSETS_REGION;
        outInsets.touchableRegion.set(location[0], location[1],
                location[0] + board.getWidth(), location[1] + board.getHeight());
    }

    void updateHelpPanel() {
        if (inputContainer == null) return;
        // Page 3 is the help page. The board becomes INVISIBLE rather than GONE so the keyboard
        // area keeps its size behind the dialog.
        if (board.page == 3) {
            // Keep the docked keyboard footprint; help content is shown in a
            // full-screen dialog over the target app.
            board.setVisibility(View.INVISIBLE);
            if (helpPanel == null) helpPanel = new HelpAboutView(this);
            helpPanel.setVisibility(View.VISIBLE);
            helpPanel.update();
            // Without a window token the dialog cannot be attached yet; the attach listener calls
            // this method again later.
            if (inputContainer.getWindowToken() == null) return;
            // The dialog is built once and reused, which keeps helpPanel in the same fullscreen
            // container across later showings.
            if (helpWindow == null) {
                helpWindow = new Dialog(this, android.R.style.Theme_Material_NoActionBar);
                Window window = helpWindow.getWindow();
                // An attached-dialog window type combined with the input view's token is what lets
                // a service, which has no activity, show this dialog above the target app.
                window.setType(WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG);
                window.addFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
                window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                window.setBackgroundDrawable(new ColorDrawable(0xFF121820));
                WindowManager.LayoutParams attributes = window.getAttributes();
                attributes.token = inputContainer.getWindowToken();
                window.setAttributes(attributes);
                // A view can have only one parent, so the panel is detached from any earlier
                // container before it is added below.
                if (helpPanel.getParent() != null)
                    ((ViewGroup) helpPanel.getParent()).removeView(helpPanel);
                // The window is laid out edge to edge, and the insets listener below pads the
                // content back inside the system bars.
                if (Build.VERSION.SDK_INT >= 30) window.setDecorFitsSystemWindows(false);
                else window.getDecorView().setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
                FrameLayout fullscreenHelp = new FrameLayout(this);
                fullscreenHelp.setBackgroundColor(0xFF121820);
                fullscreenHelp.addView(helpPanel, new FrameLayout.LayoutParams(-1, -1));
                fullscreenHelp.setOnApplyWindowInsetsListener((view, insets) -> {
                    if (Build.VERSION.SDK_INT >= 30) {
                        android.graphics.Insets bars = insets.getInsets(
                                WindowInsets.Type.systemBars());
                        view.setPadding(bars.left, bars.top, bars.right, bars.bottom);
                    } else view.setPadding(insets.getSystemWindowInsetLeft(),
                            insets.getSystemWindowInsetTop(),
                            insets.getSystemWindowInsetRight(),
                            insets.getSystemWindowInsetBottom());
                    return insets;
                });
                helpWindow.setContentView(fullscreenHelp);
                // Closing the dialog, for example with Back, returns the board to page 0. The page
                // check stops this from overriding a page change that caused the dismissal in the
                // else branch.
                helpWindow.setOnDismissListener(dialog -> {
                    if (board != null && board.page == 3) {
                        board.page = 0; board.refresh();
                    }
                });
            }
            if (!helpWindow.isShowing()) {
                helpWindow.show();
                // Once shown, the decor padding is cleared and the window is stretched to match
                // the parent on both axes; insets are then requested again so the padding listener
                // runs against the real window.
                helpWindow.getWindow().getDecorView().setPadding(0, 0, 0, 0);
                helpWindow.getWindow().setLayout(-1, -1);
                helpPanel.getRootView().requestApplyInsets();
            }
        } else {
            board.setVisibility(View.VISIBLE);
            if (helpWindow != null && helpWindow.isShowing()) helpWindow.dismiss();
            if (helpPanel != null) {
                helpPanel.setVisibility(View.GONE);
                // Runs the page script's abortConfirmation function each time the help page is
                // left, whether or not the dialog was showing.
                helpPanel.evaluateJavascript("abortConfirmation();", null);
            }
        }
    }

    /**
     * The entries are in the same order as offlineVoices, so a list position can be passed
     * straight to chooseHelpVoice.
     */
    List<String> helpVoiceNames() {
        List<String> names = new ArrayList<>();
        for (Voice voice : offlineVoices)
            names.add(voice.getLocale().getDisplayName() + " — " + voice.getName());
        return names;
    }

    int helpVoiceIndex() {
        // -1 stands for the device default, and it is also returned when there is no offline
        // voice.
        return defaultHelpVoice || offlineVoices.isEmpty() ? -1 : voiceIndex;
    }

    void chooseHelpVoice(int index) {
        // Valid indices are -1 for the device default and 0..size-1; anything else is ignored.
        if (index < -1 || index >= offlineVoices.size()) return;
        defaultHelpVoice = index == -1;
        if (defaultHelpVoice) {
            // Starts from 0 so that a default voice missing from the list still leaves a valid
            // index.
            voiceIndex = 0;
            Voice defaultVoice = speech == null ? null : speech.getDefaultVoice();
            if (defaultVoice != null)
                for (int i = 0; i < offlineVoices.size(); i++)
                    if (offlineVoices.get(i).getName().equals(defaultVoice.getName()))
                        voiceIndex = i;
        } else voiceIndex = index;
        if (speech != null) applyVoice();
        // The empty string is stored for the default choice, which onCreate reads back as the
        // default. When the list is empty only the default branch can run, so get() is not
        // reached.
        prefs.edit().putString("voice", defaultHelpVoice ? "" : offlineVoices.get(voiceIndex).getName()).apply();
        // The audible confirmation goes through speak, so it is silent in private fields or when
        // no voice is ready.
        speak(defaultHelpVoice ? "Device default" : offlineVoices.get(voiceIndex).getLocale().getDisplayName());
    }

    String installedVersionName() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException exception) {
            return "unknown";
        }
    }

    /**
     * Built for the help page; it reads only speech, device and field-type state, never the field
     * contents.
     */
    String speechDiagnostics() {
        return "Communicate Keyboard " + installedVersionName() + "\n"
                + "Android " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")\n"
                + "Device: " + Build.MANUFACTURER + " " + Build.MODEL + "\n"
                + "Speech engine: " + (speech == null ? "Not initialized" : speech.getDefaultEngine()) + "\n"
                + "Offline English voices: " + offlineVoices.size() + "\n"
                + "Selected voice: " + (defaultHelpVoice ? "Device default — " : "") + voiceName() + "\n"
                + "Speech ready: " + speechReady + "\n"
                + "Private field: " + privateField + "\n"
                + "Test: " + speechTestStatus + "\n"
                + "Only speech/device diagnostics; no typed text, selections, or Favorites.";
    }

    private void speechTestResult(String value) {
        // Stored so that speechDiagnostics reports the latest result even before the help panel
        // exists.
        speechTestStatus = value;
        if (helpPanel != null) {
            helpPanel.testStatus(value);
            helpPanel.update();
        }
    }

    private void listenForSpeech() {
        // Three kinds of id are used: "help-test" for the test phrase, "message-N" for tracked
        // messages, and "communicate" for echoes, which messageStarted ignores.
        speech.setOnUtteranceProgressListener(new UtteranceProgressListener() {
            @Override public void onStart(String id) {
                messageStarted(id);
                if (id.equals("help-test") && board != null)
                    board.post(() -> speechTestResult("Speech test is playing. Check media volume and audio output if you hear nothing."));
            }
            @Override public void onDone(String id) {
                // Done, error and stop all drop the id, so a message that was flushed or failed is
                // never recorded later.
                pendingMessages.remove(id);
                if (id.equals("help-test") && board != null)
                    board.post(() -> speechTestResult("Speech engine completed the test. Check media volume, Bluetooth, and voice data if you heard nothing."));
            }
            @Override public void onError(String id) {
                pendingMessages.remove(id);
                if (id.equals("help-test") && board != null)
                    board.post(() -> speechTestResult("Speech test failed. Check Android speech settings and installed voice data."));
            }
            @Override public void onStop(String id, boolean interrupted) { pendingMessages.remove(id); }
        });
    }

    void messageStarted(String utteranceId) {
        // remove returns null for ids that are not pending, so each message is recorded at most
        // once and only when its playback begins.
        String message = pendingMessages.remove(utteranceId);
        if (message != null) {
            favoriteStore.rememberSpeech(message, System.currentTimeMillis());
            // A posted refresh lets the board show the newly recorded message on the UI thread.
            if (board != null) board.post(() -> board.refresh());
        }
    }

    void speakMessage(String raw) {
        String message = FavoritesModel.clean(raw);
        if (privateField || !speechReady || speech == null || message.isEmpty()) return;
        // QUEUE_FLUSH interrupts whatever is playing, so older pending entries are dropped and
        // only the newest message can be recorded.
        pendingMessages.clear();
        String utteranceId = "message-" + (++messageSequence);
        pendingMessages.put(utteranceId, message);
        // If the engine refuses the request outright, the entry is removed because no callback
        // will ever clear it.
        if (speech.speak(message, TextToSpeech.QUEUE_FLUSH, null, utteranceId)
                == TextToSpeech.ERROR) pendingMessages.remove(utteranceId);
    }

    void testSpeech() {
        // The same message about a missing voice is shown when the engine has not finished
        // initializing.
        if (privateField || !speechReady || speech == null) {
            speechTestResult(privateField
                    ? "Speech is disabled in private fields."
                    : "No offline English voice is ready.");
            return;
        }
        speechTestResult("Starting speech test…");
        int result = speech.speak("Thank you for using Communicate, from Acme Labs.",
                TextToSpeech.QUEUE_FLUSH, null, "help-test");
        if (result == TextToSpeech.ERROR)
            speechTestResult("Speech engine could not start the test.");
    }

    void openCompanyWebsite() {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://acmelabs.example/"));
            // A service is not an activity, so starting an activity from it needs NEW_TASK.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } catch (ActivityNotFoundException exception) {
            Toast.makeText(this, "No browser is available to open Acme Labs.",
                    Toast.LENGTH_SHORT).show();
        }
    }

    boolean uppercase() {
        // The checks run in order: uppercase-only mode, then an explicit shift state, then fields
        // where auto-capitalizing is skipped (no editor, private, numeric, raw, email or URI),
        // then the editor's own caps mode.
        if (!mixedCase) return true;
        if (shiftMode >= 0) return shiftMode > 0;
        EditorInfo editorInfo = getCurrentInputEditorInfo();
        InputConnection ic = getCurrentInputConnection();
        if (editorInfo == null || ic == null || privateField || numeric || raw) return false;

        int variation = editorInfo.inputType & InputType.TYPE_MASK_VARIATION;
        if (variation == InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
                || variation == InputType.TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS
                || variation == InputType.TYPE_TEXT_VARIATION_URI) return false;

        int modes = editorInfo.inputType & (InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS
                | InputType.TYPE_TEXT_FLAG_CAP_WORDS | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        // When the field asks for no capitalization flags, sentence capitalization is assumed. For
        // example, after ". " in a plain text field getCursorCapsMode returns nonzero, so the
        // result is uppercase.
        if (modes == InputType.TYPE_NULL) modes = InputType.TYPE_TEXT_FLAG_CAP_SENTENCES;
        return ic.getCursorCapsMode(modes) != 0;
    }

    /** Cycle Shift → Caps Lock → lowercase; from automatic, flip the current case. */
    void toggleShift() {
        if (!mixedCase) return;
        // The cycle is caps lock to lowercase, shift to caps lock, and lowercase to shift; from
        // automatic (-1) it forces the opposite of the current case, so a capitalized sentence
        // start becomes 0.
        if (shiftMode == 2) shiftMode = 0;
        else if (shiftMode == 1) shiftMode = 2;
        else if (shiftMode == 0) shiftMode = 1;
        else shiftMode = uppercase() ? 0 : 1;
        if (echoLetters && !privateField)
            speak(shiftMode == 2 ? "Caps Lock" : uppercase() ? "Shift" : "Lowercase");
    }

    boolean typeLetter(String value) {
        boolean changed = insert(value);
        // A committed letter ends a one-shot shift or forced lowercase and returns to automatic
        // case; caps lock stays on.
        if (changed && shiftMode != 2) shiftMode = -1;
        return changed;
    }

    /** Render a suggestion with the case already typed and a temporary shift. */
    String displayWord(String word) {
        if (word.isEmpty()) return word;
        if (!mixedCase || shiftMode == 2)
            return word.toUpperCase(Locale.ROOT);

        InputConnection ic = getCurrentInputConnection();
        String typed = prefix();
        // Reads back as many characters as the typed prefix to copy the user's casing. "HE" gives
        // "HELLO", "He" gives "Hello", and a single "H" falls through to first-letter
        // capitalization.
        CharSequence before = ic == null ? null
                : ic.getTextBeforeCursor(typed.length(), 0);
        String existing = before == null ? "" : before.toString();
        if (existing.length() > 1 && existing.equals(existing.toUpperCase(Locale.ROOT)))
            return word.toUpperCase(Locale.ROOT);
        if (!existing.isEmpty() && Character.isUpperCase(existing.charAt(0)))
            return Character.toUpperCase(word.charAt(0)) + word.substring(1);
        return shiftMode == 1
                ? Character.toUpperCase(word.charAt(0)) + word.substring(1)
                : word;
    }

    long installedVersion() {
        try {
            PackageInfo packageInfo = getPackageManager()
                    .getPackageInfo(getPackageName(), 0);
            // API 28 and later expose the long version code; earlier releases only have the int
            // field. -1 marks an unknown version.
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                    ? packageInfo.getLongVersionCode()
                    : packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException unavailable) {
            return -1L;
        }
    }

    boolean welcomePending() {
        long version = installedVersion();
        // It counts as pending whenever the stored version differs from the installed one,
        // including the case where nothing is stored yet (-1).
        return version > 0 && prefs.getLong("welcomeVersion", -1L) != version;
    }

    boolean welcomeAfterUpdate() {
        // Any stored earlier version means the welcome was seen before, so this showing counts as
        // an update; otherwise the install and update timestamps decide.
        if (prefs.getLong("welcomeVersion", -1L) > 0) return true;
        try {
            android.content.pm.PackageInfo packageInfo = getPackageManager()
                    .getPackageInfo(getPackageName(), 0);
            return packageInfo.lastUpdateTime > packageInfo.firstInstallTime;
        } catch (PackageManager.NameNotFoundException unavailable) {
            return false;
        }
    }

    void dismissWelcome() {
        // Recording the installed version keeps welcomePending false until a different version is
        // installed.
        if (welcomePending())
            prefs.edit().putLong("welcomeVersion", installedVersion()).apply();
    }

    void showActivationWelcome() {
        if (board != null && welcomePending()) {
            board.page = 3;
            board.refresh();
            // showWelcome is only called when the help panel already exists.
            if (helpPanel != null) helpPanel.showWelcome(welcomeAfterUpdate());
        }
    }

    @Override public void onStartInputView(EditorInfo editorInfo, boolean restarting) {
        super.onStartInputView(editorInfo, restarting);
        if (board != null) {
            // The board is reset each time the keyboard is shown, before any welcome check may
            // switch it to the help page.
            board.reset();
            showActivationWelcome();
        }
    }

    private void applyVoice() {
        // Callers must make sure speech exists; cycleVoice can rely on this because the list is
        // filled only inside the successful init callback. speechReady is false when there are no
        // voices or setVoice fails.
        speechReady = !offlineVoices.isEmpty() && speech.setVoice(offlineVoices.get(voiceIndex)) == TextToSpeech.SUCCESS;
        if (board != null) board.refresh();
    }

    void cycleVoice(int delta) {
        if (offlineVoices.isEmpty()) return;
        // floorMod wraps in both directions: index 0 with delta -1 and 3 voices gives 2.
        voiceIndex = Math.floorMod(voiceIndex + delta, offlineVoices.size());
        defaultHelpVoice = false;
        applyVoice();
        prefs.edit().putString("voice", offlineVoices.get(voiceIndex).getName()).apply();
    }

    String voiceName() {
        if (offlineVoices.isEmpty()) return "No offline English voice installed";
        return offlineVoices.get(voiceIndex).getName();
    }

    /**
     * Never switching to the fullscreen extract editor keeps the target app visible above the
     * keyboard.
     */
    @Override public boolean onEvaluateFullscreenMode() { return false; }

    @Override public void onStartInput(EditorInfo attribute, boolean restarting) {
        super.onStartInput(attribute, restarting);
        // Any speech or pending message from the previous field is cancelled before the new
        // field's state is set.
        stop();
        session = "";
        shiftMode = -1;
        selectionStart = attribute.initialSelStart;
        selectionEnd = attribute.initialSelEnd;
        privateField = KeyboardPolicy.isPrivate(attribute.inputType, attribute.imeOptions);
        int klass = attribute.inputType & InputType.TYPE_MASK_CLASS;
        // A TYPE_NULL class means the editor has no text model, so insert and backspace send key
        // events instead of editing text.
        raw = klass == InputType.TYPE_NULL;
        numeric = klass == InputType.TYPE_CLASS_NUMBER || klass == InputType.TYPE_CLASS_PHONE
                || klass == InputType.TYPE_CLASS_DATETIME;
        // Suggestions are off in private and numeric fields, and also when the field does its own
        // completion or asks for no suggestions.
        suggestionsAllowed = !privateField && !numeric
                && (attribute.inputType & (InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE
                        | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS)) == 0;
        if (board != null) board.reset();
    }

    @Override public void onFinishInput() {
        stop(); session = "";
        if (board != null) board.reset();
        selectionStart = selectionEnd = -1;
        super.onFinishInput();
    }
    @Override public void onFinishInputView(boolean finishing) {
        stop(); if (board != null) board.reset(); session = "";
        super.onFinishInputView(finishing);
    }
    @Override public void onDestroy() {
        stop();
        if (speech != null) speech.shutdown();
        if (helpWindow != null) {
            // The dismiss listener is cleared first so tearing the dialog down does not change the
            // board's page.
            helpWindow.setOnDismissListener(null);
            helpWindow.dismiss();
            helpWindow = null;
        }
        if (helpPanel != null) helpPanel.destroy();
        if (prefs != null)
            prefs.unregisterOnSharedPreferenceChangeListener(typingSettingsListener);
        if (board != null) board.removeCallbacks(reloadTypingSettings);
        super.onDestroy();
    }
    /**
     * Clearing pending messages before stopping means an interrupted message is never recorded.
     */
    void stop() { pendingMessages.clear(); if (speech != null) speech.stop(); if (board != null) board.cancel(); }

    void acceptedFeedback() {
        if (!vibrate) return;
        Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        // A short 25 ms pulse, only when the vibrate setting is on and the device has a vibrator.
        if (vibrator != null && vibrator.hasVibrator())
            vibrator.vibrate(VibrationEffect.createOneShot(25,
                    VibrationEffect.DEFAULT_AMPLITUDE));
    }

    void settings() {
        // Every key written fires the change listener, which merges them into one reload of these
        // same values.
        prefs.edit().putInt("backspaceMode", backspaceMode).putBoolean("mixedCase", mixedCase)
            .putBoolean("tap", tap).putInt("dwell", dwell).putBoolean("letters", echoLetters)
            .putBoolean("words", echoWords).putBoolean("vibrate", vibrate)
            .putInt("wordGroups", wordGroups).putInt("medicalGroups", medicalGroups).apply();
    }
    String prefix() {
        if (!suggestionsAllowed) return "";
        InputConnection ic = getCurrentInputConnection();
        // Looks at no more than 80 characters before the cursor and returns empty when suggestions
        // are not allowed or there is no connection.
        return ic == null ? "" : KeyboardPolicy.prefix(ic.getTextBeforeCursor(80, 0));
    }
    /**
     * Each line holds a word, a tab, a word-group mask and an optional medical mask; a leading BOM
     * is stripped and lines with fewer than two fields are skipped. "heart\t4\t2" stores 4 and 2
     * and indexes the word under "he".
     */
    void loadVocabulary() {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                getAssets().open("vocabulary-groups.tsv"), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                String[] parts = line.replace("\ufeff", "").trim().split("\t");
                if (parts.length < 2) continue;
                String word = parts[0];
                wordMasks.put(word, Integer.parseInt(parts[1]));
                // A missing third column puts the word in all six medical subgroups.
                medicalMasks.put(word, parts.length > 2
                        ? Integer.parseInt(parts[2]) : 0x3f);
                // Words shorter than two characters are never indexed, so they are never
                // suggested.
                if (word.length() >= 2) prefixes.computeIfAbsent(
                        word.substring(0, 2), ignored -> new ArrayList<>()).add(word);
            }
        } catch (IOException exception) { Log.e("Communicate", "Vocabulary unavailable", exception); }
    }
    void toggleMedicalGroup(int mask) {
        // XOR flips only the bits in mask. The medical bit in wordGroups then follows whether any
        // subgroup is still on; for example, 1 toggled by 1 gives 0 and clears it.
        medicalGroups ^= mask;
        wordGroups = medicalGroups == 0
                ? wordGroups & ~4 : wordGroups | 4;
    }
    void toggleAllMedical() {
        // All on turns everything off; any partial or empty state turns all six subgroups on.
        medicalGroups = medicalGroups == 0x3f ? 0 : 0x3f;
        wordGroups = medicalGroups == 0
                ? wordGroups & ~4 : wordGroups | 4;
    }
    boolean wordEnabled(String word) {
        // Words missing from the file count as members of every group. 0xb selects the three
        // non-medical group bits.
        int groups = wordMasks.getOrDefault(word, 15);
        // Example: a word with mask 4 and medical mask 2 under wordGroups 15 and medicalGroups 1
        // fails the first test (15&4&0xb is 0) and the medical test (1&2 is 0), so it is hidden.
        return (wordGroups & groups & 0xb) != 0
                || ((wordGroups & groups & 4) != 0
                && (medicalGroups & medicalMasks.getOrDefault(word, 0x3f)) != 0);
    }

    List<String> suggestions() {
        String p = prefix(); List<String> out = new ArrayList<>();
        // At least two typed characters are needed; the list is looked up by the first two, an
        // exact match is excluded, and it stops after three words in file order.
        if (p.length() < 2) return out;
        for (String w : prefixes.getOrDefault(p.substring(0, 2), Collections.emptyList())) {
            if (w.startsWith(p) && !w.equals(p) && wordEnabled(w)) { out.add(w); if (out.size() == 3) break; }
        }
        return out;
    }
    /**
     * Echoes flush the queue too, which stops any tracked message; its onStop callback then
     * removes it from pendingMessages.
     */
    void speak(String value) { if (!privateField && speechReady && !value.isEmpty()) speech.speak(value, TextToSpeech.QUEUE_FLUSH, null, "communicate"); }

    String insertedCase(String value) {
        // The text is forced to uppercase in caps lock or uppercase-only mode; otherwise it is
        // inserted exactly as passed.
        return mixedCase && shiftMode != 2 ? value : value.toUpperCase(Locale.ROOT);
    }

    boolean insert(String value) {
        value = insertedCase(value);
        InputConnection ic = getCurrentInputConnection(); if (ic == null) return false;
        // Raw fields receive each character as a key event, and the method returns false, so
        // callers such as typeLetter and insertFavorite treat the insertion as not committed.
        if (raw) {
            for (char character : value.toCharArray()) sendKeyChar(character);
            return false;
        }
        // The batch groups the read and the commit so the editor reports one change.
        ic.beginBatchEdit();
        // The finished word is read before the space is committed, because afterwards the text
        // before the cursor ends with the space.
        String completed = !privateField && echoWords && value.equals(" ")
                ? KeyboardPolicy.prefix(ic.getTextBeforeCursor(80, 0)) : "";
        boolean committed = ic.commitText(value, 1);
        if (committed && !privateField) {
            session += value;
            // Keeps only the newest 2000 characters; 1999 plus "ab" drops the first character.
            if (session.length() > 2000) session = session.substring(session.length() - 2000);
            if (echoLetters && value.length() == 1 && !value.equals(" ")) speak(value);
            // A space speaks the completed word when word echo found one; otherwise it says
            // "Space" if either echo is on. Multi-character inserts such as completions are spoken
            // whole only with word echo.
            if (value.equals(" ")) {
                if (!completed.isEmpty()) speak(completed);
                else if (echoLetters || echoWords) speak("Space");
            } else if (echoWords && value.length() > 1) speak(value);
        }
        ic.endBatchEdit();
        return committed;
    }

    void complete(String word) {
        InputConnection ic = getCurrentInputConnection();
        if (ic == null || !suggestionsAllowed) return;
        // The word must extend the prefix currently before the cursor, which is deleted and
        // replaced by the cased word and a space.
        String p = prefix(); if (p.length() < 2 || !word.startsWith(p)) return;
        word = displayWord(word);
        ic.beginBatchEdit();
        if (ic.deleteSurroundingText(p.length(), 0)) {
            // The session loses the prefix if it ends with it, ignoring case, so it keeps
            // mirroring the field; if not, it can no longer be matched and is cleared.
            if (session.toLowerCase(Locale.ROOT).endsWith(p))
                session = session.substring(0, session.length() - p.length());
            else session = "";
            insert(word + " ");
            // A completion counts as a typed word, so a one-shot shift ends here as well.
            if (shiftMode != 2) shiftMode = -1;
        }
        ic.endBatchEdit();
    }
    void backspace() {
        InputConnection ic = getCurrentInputConnection(); if (ic == null) return;
        if (raw) {
            sendDownUpKeyEvents(KeyEvent.KEYCODE_DEL);
            if (echoLetters && !privateField) speak("Backspace");
            return;
        }
        ic.beginBatchEdit();
        CharSequence selected = ic.getSelectedText(0);
        // A selection is replaced with empty text; otherwise exactly one code point is deleted, so
        // a surrogate pair goes as a unit.
        boolean changed = selected != null && selected.length() > 0
                ? ic.commitText("", 1) : ic.deleteSurroundingTextInCodePoints(1, 0);
        if (changed && !session.isEmpty()) {
            // Deleting a selection makes the session unreliable; a single deletion drops its last
            // code point, so "hi😀" of length 4 is cut at 2.
            if (selected != null && selected.length() > 0) session = "";
            else session = session.substring(0,
                    session.offsetByCodePoints(session.length(), -1));
        }
        ic.endBatchEdit();
        if (changed && echoLetters && !privateField) speak("Backspace");
    }
    void cursor(int key) {
        // Moving the cursor breaks the link between the session and the field. Keys other than
        // left and right pass "", which speak ignores.
        session = ""; sendDownUpKeyEvents(key);
        if (echoLetters && !privateField) speak(key == KeyEvent.KEYCODE_DPAD_LEFT
                ? "Left" : key == KeyEvent.KEYCODE_DPAD_RIGHT ? "Right" : "");
    }

    boolean offersSend() {
        EditorInfo editor = getCurrentInputEditorInfo();
        // True only for a Send action whose enter key has not been turned back into a plain
        // newline by the no-enter-action flag.
        return editor != null && (editor.imeOptions & EditorInfo.IME_MASK_ACTION)
                == EditorInfo.IME_ACTION_SEND
                && (editor.imeOptions & EditorInfo.IME_FLAG_NO_ENTER_ACTION) == 0;
    }

    void enter() {
        InputConnection ic = getCurrentInputConnection(); EditorInfo e = getCurrentInputEditorInfo();
        if (ic == null || e == null) return;
        int action = e.imeOptions & EditorInfo.IME_MASK_ACTION;
        // A newline is inserted when the field disables the enter action or names none; otherwise
        // its action, such as Send or Search, is run.
        if ((e.imeOptions & EditorInfo.IME_FLAG_NO_ENTER_ACTION) != 0
                || action == EditorInfo.IME_ACTION_UNSPECIFIED
                || action == EditorInfo.IME_ACTION_NONE) insert("\n");
        else ic.performEditorAction(action);
    }

    /** Insert with a trailing space and record the use when it was committed. */
    void insertFavorite(FavoritesModel.Entry entry) {
        // In raw fields insert returns false, so no use is recorded there.
        if (insert(entry.text + " "))
            favoriteStore.use(entry.id, System.currentTimeMillis());
    }

    String selectedText() {
        if (privateField) return "";
        InputConnection connection = getCurrentInputConnection();
        CharSequence selected = connection == null ? null
                : connection.getSelectedText(0);
        return selected == null ? "" : selected.toString();
    }

    boolean canClearSelection() {
        // True when a known selection is non-empty; raw fields are excluded.
        return !raw && selectionStart >= 0 && selectionEnd >= 0
                && selectionStart != selectionEnd;
    }

    void clearSelection() {
        if (!canClearSelection()) return;
        InputConnection connection = getCurrentInputConnection();
        // The selection collapses to its later end, so (5,12) and (12,5) both leave the cursor at
        // 12.
        int point = Math.max(selectionStart, selectionEnd);
        if (connection != null && connection.setSelection(point, point)) {
            selectionStart = selectionEnd = point;
            // The session is cleared only when the editor accepts the new cursor position.
            session = "";
        }
    }

    String speechText() {
        if (privateField) return "";
        String selected = selectedText();
        if (!selected.isEmpty()) return selected;
        InputConnection connection = getCurrentInputConnection();
        if (connection == null) return "";
        ExtractedTextRequest request = new ExtractedTextRequest();
        // Maximum hints ask the editor for its whole text when nothing is selected.
        request.hintMaxChars = Integer.MAX_VALUE;
        request.hintMaxLines = Integer.MAX_VALUE;
        ExtractedText extracted = connection.getExtractedText(request, 0);
        return extracted == null || extracted.text == null
                ? "" : extracted.text.toString();
    }

    boolean canSpeakSelected() {
        // Whitespace-only text counts as nothing to speak.
        return !privateField && speechReady && !speechText().trim().isEmpty();
    }

    void speakSelected() {
        if (!privateField && speechReady) {
            String text = speechText();
            if (!text.trim().isEmpty()) speakMessage(text);
        }
    }

    @Override public void onUpdateSelection(int oldStart, int oldEnd, int newStart,
            int newEnd, int candidateStart, int candidateEnd) {
        super.onUpdateSelection(oldStart, oldEnd, newStart, newEnd,
                candidateStart, candidateEnd);
        // Tracking every change keeps canClearSelection current, and the board is refreshed to
        // match.
        selectionStart = newStart;
        selectionEnd = newEnd;
        if (board != null) board.refresh();
    }
}
