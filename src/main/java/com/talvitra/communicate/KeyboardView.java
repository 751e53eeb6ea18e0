/*
 * Draws and drives a dwell-or-tap keyboard view with four pages: the typing keyboard (page 0),
 * favorites and spoken history (2), help (3) and settings (4). refresh() rebuilds the list of Key
 * controls for the current page from the input method's state, and onDraw, hit testing and a
 * virtual accessibility node provider all read that list. Touch, hover and wheel input go through
 * select(), which picks a candidate key; tick() runs each animation frame, accepts the candidate
 * once the dwell time has passed and repeats held keys, while tap mode acts on release instead.
 * Accepted navigation and panel actions wait 300 ms behind a confirmation balloon, and input is
 * swallowed during that wait. The three panel pages share one scroll offset for their lists, and
 * the view must be created with the input method service as its context.
 */
package com.talvitra.communicate;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Insets;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.WindowMetrics;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityNodeProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Many behaviours test fixed key ids rather than labels, so an id changed in refresh() must also
 * be changed in onDraw, listKey(), accept() and the accessibility provider, which all branch on
 * the same numbers.
 */
public final class KeyboardView extends View {
    /**
     * The three settings arrays are parallel: index 0, 1 and 2 give each card's title, the title's
     * baseline in dp and the card's top edge in dp, before onDraw subtracts the scroll offset.
     */
    private static final String[] SETTINGS_TITLES = {"Dwell timing", "Typing feedback", "Word suggestions"};
    private static final int[] SETTINGS_POSITIONS = {94, 194, 288};
    private static final int[] SETTINGS_TOPS = {72, 172, 266};

    /**
     * One touchable control: rect is in view pixels and already shifted by any list scroll, action
     * runs when the key is accepted, repeat makes the action rerun while the key stays held after
     * acceptance, and slider marks the dwell-time slider, whose value comes from the finger's x
     * position.
     */
    private static final class Key {
        final int id;
        final String label;
        final RectF rect;
        final Runnable action;
        final boolean repeat;
        final boolean slider;
        /**
         * Spoken text for the key's virtual accessibility node; refresh() overrides it where the
         * label alone is unclear.
         */
        String description;
        /**
         * Text shown in the acceptance balloon and in the candidate status line.
         */
        String dwellLabel;
        boolean enabled = true;
        /**
         * Least hold time in milliseconds; a nonzero value also keeps dwell timing for this key in
         * tap mode, which is how the settings gear demands a one-second hold.
         */
        int minimumDwell;
        /**
         * checked drives checkbox, radio and pin state; mixed marks a partly selected group and is
         * drawn as a dash instead of a tick.
         */
        boolean checked;
        boolean mixed;
        /**
         * Picks a drawn glyph in onDraw: 1 pin, 2 delete, 3 speaker, 4 save shape, 5 up and down
         * arrows, 6 tick; 0 means plain text.
         */
        int icon;
        /**
         * Marks a checkbox or radio row, which gets a box at its left edge, left-aligned text and
         * no button background.
         */
        boolean selectionBox;
        /**
         * Pre-wrapped text for phrase rows; when set, onDraw draws it instead of the single-line
         * label.
         */
        StaticLayout textLayout;

        Key(int id, String label, RectF rect, Runnable action, boolean repeat,
                boolean slider) {
            this.id = id;
            this.label = label;
            this.rect = rect;
            this.action = action;
            this.repeat = repeat;
            this.slider = slider;
            // Description and balloon text start from the label, so a bare symbol such as "⌫" is
            // shown through balloonText() as a word.
            description = label;
            dwellLabel = balloonText(label);
        }
    }

    /**
     * Null only in the layout editor; refresh(), onDraw and drawBalloons return early in that
     * case.
     */
    private final CommunicateIme ime;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Scratch objects reused by onDraw so drawing allocates nothing per frame; each drawingRect()
     * or drawingPath() call overwrites the last result, so a returned object must be used before
     * the next call.
     */
    private final RectF drawingRect = new RectF();
    private final Path drawingPath = new Path();
    private final AcceptanceBalloon acceptanceBalloon = new AcceptanceBalloon();
    private final List<Key> keys = new ArrayList<>();
    private final TextPaint phrasePaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Wrapped layouts keyed by wrap width and text, emptied on every refresh(); it saves work when
     * one rebuild lays out the same phrase twice, as the favorites page does for content height
     * and for the row itself.
     */
    private final Map<String, StaticLayout> phraseLayouts = new HashMap<>();
    private final Drawable favoriteIcon;
    private final Drawable companySign;
    private final Drawable settingsIcon;
    private final Drawable helpIcon;
    private final Drawable leftIcon;
    private final Drawable rightIcon;
    private final Drawable backspaceIcon;
    private final float density;
    /**
     * Id of the touch pointer being followed, -1 when no touch is in progress; moves of other
     * pointers are ignored.
     */
    private int pointer = -1;
    /**
     * Current candidate under the finger or hover point, chosen by select() and timed by tick();
     * it can still hold a Key object from before the last refresh(), so later code compares it by
     * id.
     */
    private Key active;
    /**
     * Copy of the last accepted key, used only for the confirmation balloon and status; while it
     * is set, typingStatus() reports the acceptance.
     */
    private Key confirmedKey;
    private long confirmedAt;
    /**
     * Optional separate view that draws the balloons above the keyboard; when null, onDraw draws
     * them itself.
     */
    private View balloonLayer;
    /**
     * Action of an accepted key held back until its confirmation has been shown; while it is
     * non-null, select() ignores movement and onTouchEvent swallows events.
     */
    private Runnable pendingAction;
    /**
     * Runs 300 ms after a direct acceptance; the pending state is cleared before the action runs,
     * so the action, which often changes page and calls refresh(), finds the view idle.
     */
    private final Runnable completeAction = () -> {
        Runnable action = pendingAction;
        pendingAction = null;
        confirmedKey = null;
        if (action != null) action.run();
        invalidate();
    };
    /**
     * Uptime when the current candidate was chosen; dwell progress and acceptance in tick() are
     * measured from here.
     */
    private long started;
    /**
     * Uptime at which a held repeating key next reruns its action.
     */
    private long repeatAt;
    /**
     * Area of a key whose action just changed the layout; select() ignores points inside it until
     * the pointer leaves, so a finger still resting there does not start dwelling on whatever new
     * control now lies under it.
     */
    private RectF blockedTarget;
    /**
     * pressed and hovering say whether a touch or a hover is driving selection; tick() stops
     * rescheduling itself when neither holds.
     */
    private boolean pressed;
    private boolean hovering;
    /**
     * Set once the candidate has been accepted or blocked; no second acceptance happens until
     * select() picks a new key.
     */
    private boolean latched;
    /**
     * Set when a page switch resizes the view under an active pointer; select() and tick() do
     * nothing until cancel() clears it.
     */
    private boolean waitForLift;
    /**
     * Page numbers: 0 is the typing keyboard, FAVORITES is 2, 3 is help and EDIT_SETTINGS is 4;
     * only page 0 uses the short keyboard height.
     */
    private static final int FAVORITES = 2;
    private static final int EDIT_SETTINGS = 4;
    /**
     * Whether the last layout request was for a full-height panel, so refresh() asks for a new
     * measure only when the page moves between 0 and a panel.
     */
    private boolean expandedPanel;
    /**
     * Touch scroll state: the start y, the scroll offset at touch down, whether this gesture has
     * turned into a scroll, and whether it began inside the list viewport.
     */
    private float touchStartY;
    private float touchScrollStart;
    private boolean scrollGesture;
    private boolean listTouch;
    /**
     * Height in pixels of the system navigation area, subtracted in onMeasure and panelHeight().
     */
    private int navigationInset;
    /**
     * Current page, package-visible so the input method service can read or set it before calling
     * refresh().
     */
    int page;
    /**
     * Whether digit and punctuation rows replace the letter rows on page 0.
     */
    private boolean symbols;
    /**
     * Favorites page tab: 0 favorites with pins, 1 spoken history, 2 earlier favorites.
     */
    private int favoriteTab;
    /**
     * Reorder mode turns the pin and delete columns of pinned rows into UP and DOWN buttons and
     * disables inserting.
     */
    private boolean reorder;
    /**
     * Virtual ids of the keys holding accessibility focus and input focus, -1 (View.NO_ID) for
     * none; onDraw highlights both.
     */
    private int accessibilityFocus = -1;
    private int inputFocus = -1;
    /**
     * Row ids start at FIRST_ROW_ID, so listKey() treats every favorite or history row control
     * as scrolling list content.
     */
    private int nextFavoriteKey = FIRST_ROW_ID;
    /**
     * Maps a favorite entry id to the first of its FAVORITE_STRIDE virtual ids; history rows are
     * keyed by Long.MIN_VALUE plus their index and earlier rows by -1 minus their index. Ids are
     * handed out once and never reused, so a row keeps its ids across rebuilds and focus can
     * follow it.
     */
    private final Map<Long, Integer> favoriteKeys = new HashMap<>();
    /**
     * Scroll offset and content height in pixels shared by the favorites, help and settings pages;
     * each refresh() of those pages recomputes the height and clamps the offset to it.
     */
    private float favoritesScroll;
    private float favoritesContentHeight;
    /**
     * Slider value under the finger in milliseconds, 0 to 3000 in steps of 100, where 0 means tap
     * mode.
     */
    private int sliderValue;
    /**
     * Number of times backspace has fired during the current hold, passed to
     * KeyboardPolicy.backspaceInterval() with the repeat mode.
     */
    private int backspaceCount;
    private String candidateStatus = "";
    private String confirmationStatus = "";
    /**
     * Every fixed control id in this class is below 1000, the highest being 442, so row ids never
     * collide with them.
     */
    private static final int FIRST_ROW_ID = 1000;
    // Virtual ids reserved for each favorite or history row.
    private static final int FAVORITE_STRIDE = 4;
    private int helpTab;
    /**
     * A bulk streak is a run of the same pin, unpin or delete action on adjacent entries of one
     * section. bulkState holds the encoded store after the last recorded action, so any other
     * change to the store ends the streak; bulkOffer shows the apply-to-all bar and bulkSelecting
     * turns the list into checkboxes.
     */
    private String bulkAction = "";
    private boolean bulkPinned;
    private String bulkState = "";
    private int bulkCount;
    private boolean bulkOffer;
    private boolean bulkSelecting;
    /**
     * Ids next to the last acted-on entry in its section; the next action continues the streak
     * only if it targets one of them.
     */
    private final Set<Long> bulkNeighbors = new HashSet<>();
    private final Set<Long> bulkSelected = new HashSet<>();
    private String helpText = "";
    private String favoriteEmptyText = "";
    /**
     * Wrapped help lines with the text and width they were built for; cachedHelpWidth starts at -1
     * so the first call always builds.
     */
    private List<String> cachedHelpLines = Collections.emptyList();
    private String cachedHelpText = "";
    private int cachedHelpWidth = -1;
    private final int bg = 0xFF121820;
    private final int blue = 0xFF2878C8;
    private final int ink = 0xFFF4F7FA;

    /**
     * The context must be the input method service except in the layout editor; the drawables are
     * loaded once here, and the view is focusable so key focus and accessibility can reach it.
     */
    public KeyboardView(Context context) {
        super(context);
        ime = context instanceof CommunicateIme ? (CommunicateIme) context : null;
        if (ime == null && !isInEditMode())
            throw new IllegalArgumentException("KeyboardView requires its input method service");
        favoriteIcon = getResources().getDrawable(R.drawable.favorites, context.getTheme());
        companySign = getResources().getDrawable(R.drawable.dej_banner, context.getTheme());
        settingsIcon = getResources().getDrawable(R.drawable.settings_icon, context.getTheme());
        helpIcon = getResources().getDrawable(R.drawable.help_icon, context.getTheme());
        leftIcon = getResources().getDrawable(R.drawable.cursor_left, context.getTheme());
        rightIcon = getResources().getDrawable(R.drawable.cursor_right, context.getTheme());
        backspaceIcon = getResources().getDrawable(R.drawable.backspace_icon,
                context.getTheme());
        // Pixels per dp, used by dp() for every size in this class.
        density = getResources().getDisplayMetrics().density;
        setFocusable(true);
        setContentDescription("Communicate keyboard");
        setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
    }

    /**
     * Fills and returns the single scratch RectF.
     */
    private RectF drawingRect(float left, float top, float right, float bottom) {
        drawingRect.set(left, top, right, bottom);
        return drawingRect;
    }

    private Path drawingPath() {
        drawingPath.reset();
        return drawingPath;
    }

    /**
     * Builds or reuses a bold 14 dp layout wrapped to width; the width is truncated to an int and
     * kept at least 1 pixel, and the cache key joins it to the text with a NUL separator, so a
     * width of 300 and the text Hi share an entry only with that same pair.
     */
    private StaticLayout phraseLayout(String text, float width) {
        int wrapWidth = Math.max(1, (int) width);
        String key = wrapWidth + "\0" + text;
        StaticLayout layout = phraseLayouts.get(key);
        if (layout == null) {
            phrasePaint.setTypeface(Typeface.DEFAULT_BOLD);
            phrasePaint.setTextSize(dp(14));
            phrasePaint.setColor(ink);
            layout = StaticLayout.Builder.obtain(text, 0, text.length(), phrasePaint, wrapWidth)
                    .setIncludePad(false).build();
            phraseLayouts.put(key, layout);
        }
        return layout;
    }

    /**
     * Row height is the wrapped text height plus 16 dp, never less than 52 dp; at density 2 a
     * layout 80 px tall gives max(104, 112) = 112 px.
     */
    private float phraseHeight(String text, float width) {
        return Math.max(dp(52), phraseLayout(text, width).getHeight() + dp(16));
    }

    /**
     * Status above the bottom strip on page 0: an acceptance message first, then the candidate
     * while a dwell is running, under the same test select() uses to start tick(), otherwise the
     * caps state when mixed case is on and letters are shown.
     */
    String typingStatus() {
        if (confirmedKey != null) return confirmationStatus;
        if (active != null && !latched && (!ime.tap || active.minimumDwell > 0))
            return candidateStatus;
        return ime.mixedCase && ime.uppercase() && !symbols
                ? (ime.shiftMode == 2 ? "CAPS LOCK" : "CAPS") : "";
    }

    /**
     * Maps symbol labels to words for the balloon and accessibility; unmapped labels, letters
     * included, come back unchanged.
     */
    private static String balloonText(String label) {
        switch (label) {
            case "⌫": return "BACKSPACE";
            case "◀": return "LEFT";
            case "▶": return "RIGHT";
            case "⚙": return "Settings";
            case "⇧": return "CAPS";
            case "⇪": return "CAPS LOCK";
            case "HELP / ABOUT": return "Help and About";
            case "123 / @#$": return "Numbers and symbols";
            case "ABC": return "Letters";
            case ".": return "Period";
            case ",": return "Comma";
            case "?": return "Question mark";
            case "!": return "Exclamation mark";
            case "'": return "Apostrophe";
            case "\"": return "Quotation mark";
            case ":": return "Colon";
            case ";": return "Semicolon";
            case "=": return "Equals";
            case "+": return "Plus";
            case "-": return "Minus";
            case "/": return "Slash";
            case "@": return "At sign";
            case "#": return "Hash";
            case "$": return "Dollar sign";
            case "%": return "Percent";
            default: return label;
        }
    }

    /**
     * Convenience constructor taking the service itself.
     */
    KeyboardView(CommunicateIme ime) {
        this((Context) ime);
    }

    void setBalloonLayer(View layer) {
        balloonLayer = layer;
    }

    /**
     * Every redraw of the keys also redraws the balloon layer, so balloons and key highlights
     * always show the same state.
     */
    @Override
    public void invalidate() {
        super.invalidate();
        if (balloonLayer != null) balloonLayer.invalidate();
    }

    /**
     * Relayout only on an actual change, since requestLayout() starts a new measure pass.
     */
    void setNavigationInset(int inset) {
        if (navigationInset != inset) {
            navigationInset = inset;
            requestLayout();
        }
    }

    private float dp(float value) { return value * density; }

    /**
     * The keyboard page asks for 270 dp in portrait or 202 dp in landscape less the navigation
     * inset, never below 180 dp; at density 2 in portrait with a 96 px inset that is max(360, 540
     * - 96) = 444 px. Panel pages ask for panelHeight(), and resolveSize() keeps the result within
     * the parent's limits.
     */
    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        int hidden = Math.max((int) dp(180),
                (int) dp(getResources().getConfiguration().orientation
                        == Configuration.ORIENTATION_LANDSCAPE ? 202 : 270)
                        - navigationInset);
        if (page != 0) hidden = panelHeight();
        setMeasuredDimension(MeasureSpec.getSize(widthSpec), resolveSize(hidden, heightSpec));
    }

    /**
     * Height for a full-screen panel: window height less the top system bar and the larger of the
     * navigation inset and the bottom bar, floored at 180 dp; a 2400 px window with an 80 px top
     * bar, a 48 px bottom bar and no inset gives 2272 px. Before API 30 it uses the real display
     * height and the root window's top inset, taken as 0 when the view has no window insets yet.
     */
    private int panelHeight() {
        WindowManager manager = (WindowManager) getContext().getSystemService(
                Context.WINDOW_SERVICE);
        if (Build.VERSION.SDK_INT >= 30) {
            WindowMetrics metrics = manager.getMaximumWindowMetrics();
            Insets bars = metrics.getWindowInsets()
                    .getInsetsIgnoringVisibility(WindowInsets.Type.systemBars());
            return Math.max((int) dp(180), metrics.getBounds().height() - bars.top
                    - Math.max(navigationInset, bars.bottom));
        }
        DisplayMetrics metrics = new DisplayMetrics();
        manager.getDefaultDisplay().getRealMetrics(metrics);
        WindowInsets insets = getRootWindowInsets();
        int status = insets == null ? 0 : insets.getSystemWindowInsetTop();
        return Math.max((int) dp(180), metrics.heightPixels - status - navigationInset);
    }

    /**
     * Every key rect depends on the view size, so the layout is rebuilt on each size change.
     */
    @Override protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        refresh();
    }

    /**
     * Returns to page 0 with letters or numbers as ime.numeric says, nothing pending, no bulk
     * state and no gesture in progress.
     */
    void reset() {
        removeCallbacks(completeAction);
        pendingAction = null;
        confirmedKey = null;
        clearBulk();
        cancel();
        page = 0;
        symbols = ime.numeric;
        refresh();
    }

    /**
     * Ends the current gesture and dwell without touching a pending action or its confirmation,
     * which finish on their own timer.
     */
    void cancel() {
        waitForLift = false;
        removeCallbacks(frame);
        active = null;
        pressed = false;
        hovering = false;
        latched = false;
        pointer = -1;
        blockedTarget = null;
        invalidate();
    }

    /**
     * Posted callbacks are removed so no deferred action or frame runs against a detached view.
     */
    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(completeAction);
        pendingAction = null;
        confirmedKey = null;
        cancel();
        super.onDetachedFromWindow();
    }

    /**
     * Ends any streak, offer or selection; bulkPinned is left as is, since it is only read while
     * an offer or selection is active and recordBulk() sets it when one starts.
     */
    private void clearBulk() {
        bulkAction = "";
        bulkState = "";
        bulkCount = 0;
        bulkOffer = false;
        bulkSelecting = false;
        bulkSelected.clear();
        bulkNeighbors.clear();
    }

    /**
     * The section a bulk action covers: pinned entries, or unpinned ones with the current time
     * passed through to the store.
     */
    private List<FavoritesModel.Entry> bulkSection(FavoritesModel model, boolean pins) {
        return pins ? model.pinned() : model.unpinned(System.currentTimeMillis());
    }

    /**
     * Called after a pin, unpin or delete with the snapshot taken before it. The streak restarts
     * unless the action, the section, the store contents since the last record and adjacency all
     * match. Example: pinning unpinned entries at positions 3, 4 and 5 in turn counts 1, 2 and 3,
     * and the third offers PIN ALL FAVORITES if unpinned entries remain.
     */
    private void recordBulk(String action, boolean pins, long id, FavoritesModel before) {
        if (!action.equals(bulkAction) || pins != bulkPinned
                || !FavoritesStore.encode(before).equals(bulkState)
                || !bulkNeighbors.contains(id)) {
            clearBulk();
            bulkAction = action;
            bulkPinned = pins;
        }
        // Neighbors are found by id in the before snapshot, so positions shifting as an entry
        // leaves its section do not matter, and they are rebuilt even on a restart so a new streak
        // can begin here.
        List<FavoritesModel.Entry> section = bulkSection(before, pins);
        bulkNeighbors.clear();
        for (int index = 0; index < section.size(); index++) {
            if (section.get(index).id != id) continue;
            if (index > 0) bulkNeighbors.add(section.get(index - 1).id);
            if (index + 1 < section.size()) bulkNeighbors.add(section.get(index + 1).id);
            break;
        }
        bulkCount++;
        // The after snapshot is what the next recordBulk(), refresh() and applyBulk() compare
        // against.
        FavoritesModel after = ime.favoriteStore.snapshot();
        bulkState = FavoritesStore.encode(after);
        bulkOffer = bulkCount >= 3 && !bulkSection(after, pins).isEmpty();
    }

    /**
     * Turns the offer into checkbox selection over the same section and focuses its first row; if
     * that section has emptied meanwhile, the bulk state is dropped instead.
     */
    private void selectBulk() {
        blockCurrentTarget();
        bulkOffer = false;
        bulkSelecting = true;
        bulkSelected.clear();
        List<FavoritesModel.Entry> section = bulkSection(ime.favoriteStore.snapshot(), bulkPinned);
        if (!section.isEmpty()) followFavorite(section.get(0).id, 0);
        else { clearBulk(); refresh(); }
    }

    /**
     * Applies the recorded action to the whole section, or only to the checked ids while
     * selecting, but only if the store still matches bulkState; otherwise the bar just closes.
     * Focus then moves to UNDO (204), which reappears once the bulk state is cleared.
     */
    private void applyBulk() {
        blockCurrentTarget();
        FavoritesModel model = ime.favoriteStore.snapshot();
        if (FavoritesStore.encode(model).equals(bulkState))
            ime.favoriteStore.applyEntries(bulkAction, bulkPinned, bulkState,
                    bulkSelecting ? bulkSelected : null, System.currentTimeMillis());
        clearBulk();
        favoritesScroll = 0;
        refresh();
        focusFavoriteControl(204);
    }

    /**
     * Top of the scrolling viewport, below each panel's title and tabs: 64 dp on settings, 96 dp
     * on help and 114 dp on favorites.
     */
    private float listTop() {
        return dp(page == EDIT_SETTINGS ? 64 : page == 3 ? 96 : 114);
    }

    /**
     * Bottom of the viewport, leaving room for fixed bottom controls: 108 dp on the help speech
     * tab for the voice row and CLOSE, 60 dp on other help tabs, 12 dp on settings and 84 dp on
     * favorites for UNDO and the status line.
     */
    private float listBottom() {
        return getHeight() -
                dp(page == 3 ? (helpTab == 1 ? 108 : 60) : page == EDIT_SETTINGS
                        ? 12 : 84);
    }

    /**
     * Never negative, so content shorter than the viewport cannot scroll.
     */
    private float maxFavoritesScroll() {
        return Math.max(0, favoritesContentHeight - (listBottom() - listTop()));
    }

    /**
     * Keys that scroll and are clipped: every settings control except CLOSE (401), plus favorite
     * rows (>= FIRST_ROW_ID), section headers and the reorder/select-all key. On the history tab,
     * 203 is CLEAR HISTORY and stays fixed.
     */
    private boolean listKey(Key key) {
        // && binds tighter than ||, so the settings test and the favorites test are separate
        // alternatives.
        return page == EDIT_SETTINGS && key.id != 401
                || page == FAVORITES && (key.id >= FIRST_ROW_ID || key.id == 240
                || key.id == 241 || (key.id == 203 && favoriteTab == 0));
    }

    /**
     * Controls wholly outside the viewport are never added, so hit testing, drawing and
     * accessibility see only rows at least partly visible.
     */
    private void addListKey(Key key) {
        if (key.rect.bottom > listTop() && key.rect.top < listBottom()) keys.add(key);
    }

    /**
     * Pins first, which is the order refresh() and followFavorite() assume when they put the
     * Favorites header at index pins.size().
     */
    private List<FavoritesModel.Entry> orderedFavorites(FavoritesModel model) {
        List<FavoritesModel.Entry> visible = model.pinned();
        visible.addAll(model.unpinned(System.currentTimeMillis()));
        return visible;
    }

    /**
     * Clamps the new offset, rebuilds the keys at their shifted positions and reports the scroll
     * to accessibility services.
     */
    private void scrollFavorites(float amount) {
        favoritesScroll = Math.max(0, Math.min(maxFavoritesScroll(), favoritesScroll + amount));
        refresh();
        virtualEvent(-1, AccessibilityEvent.TYPE_VIEW_SCROLLED);
    }

    /**
     * Headers are disabled keys, so hit() skips them while the provider still lists them as
     * headings. On the favorites tab the Pinned header (240) stops 56 dp from the right edge to
     * leave room for the reorder button beside it, and headers there are 32 dp tall instead of 24.
     */
    private void section(String label, int id, float top) {
        Key header = new Key(id, label, new RectF(dp(12), top,
                getWidth() - dp(page == FAVORITES && favoriteTab == 0 && id == 240 ? 56 : 12),
                top + dp(page == FAVORITES && favoriteTab == 0 ? 32 : 24)), () -> {}, false, false);
        header.enabled = false;
        addListKey(header);
    }

    /**
     * Rebuilds keys for the current page; every state change in this class ends by calling it.
     * Each panel branch computes content height, clamps the scroll, places keys in scrolled
     * coordinates and reports a content change so accessibility services read the virtual nodes
     * again.
     */
    void refresh() {
        if (ime == null) {
            invalidate();
            return;
        }
        ime.updateHelpPanel();
        // Moving between the keyboard and a panel changes the measured height; if a finger or
        // hover is active, waitForLift keeps the resized layout from selecting a key until
        // release.
        if (expandedPanel != (page != 0)) {
            expandedPanel = page != 0;
            if (pressed || hovering) waitForLift = true;
            requestLayout();
        }
        // Keys are cleared before the width check, so a view not yet laid out has none at all.
        keys.clear();
        phraseLayouts.clear();
        if (getWidth() == 0) return;
        float width = getWidth();
        float height = getHeight();
        float pad = dp(3);
        float recordHeight = dp(56);
        // The four key rows share the height left after 86 dp; at density 2 and 600 px tall each
        // row gets (600 - 172) / 4 = 107 px.
        float rowHeight = (height - dp(86)) / 4;
        if (page == EDIT_SETTINGS) {
            // The slider's label shows the current setting; accepting it stores the value select()
            // read from the finger, with 0 switching to tap mode.
            keys.add(new Key(110, ime.tap ? "Tap mode"
                    : String.format(Locale.US, "%.1f sec", ime.dwell / 1000f),
                    new RectF(dp(20), dp(104), width - dp(24), dp(146)), () -> {
                ime.dwell = sliderValue;
                ime.tap = sliderValue == 0;
                ime.settings();
                refresh();
            }, false, true));
            // Screens narrower than 380 dp use right-edge offsets 8 dp smaller for the echo and
            // vibrate controls.
            boolean compactEcho = width / density < 380;
            float echoLeft = dp(66);
            keys.add(new Key(11, "ECHO LETTERS", new RectF(echoLeft, dp(210),
                    width - dp(compactEcho ? 183 : 191), dp(242)), () -> {
                ime.echoLetters = !ime.echoLetters;
                ime.settings();
                refresh();
            }, false, false));
            keys.add(new Key(12, "ECHO WORDS", new RectF(
                    (echoLeft + width - dp(compactEcho ? 112 : 120)) / 2, dp(210),
                    width - dp(compactEcho ? 112 : 120), dp(242)), () -> {
                ime.echoWords = !ime.echoWords;
                ime.settings();
                refresh();
            }, false, false));
            Key vibrate = new Key(14, "VIBRATE", new RectF(width - dp(compactEcho ? 104 : 112),
                    dp(210), width - dp(24), dp(242)), () -> {
                ime.vibrate = !ime.vibrate;
                ime.settings();
                refresh();
            }, false, false);
            vibrate.selectionBox = true;
            vibrate.checked = ime.vibrate;
            keys.add(vibrate);
            // Key 11 is cut to end exactly where key 12 begins, halfway between 66 dp and key 12's
            // right edge, so the two controls abut.
            for (Key key : keys)
                if (key.id == 11) key.rect.right = (echoLeft + width - dp(compactEcho ? 112 : 120)) / 2;
            // Narrow screens stack the six medical categories one per row instead of in two
            // columns, pushing everything below down: medicationsTop is 6 * 42 + 492 = 744 dp when
            // stacked and 3 * 42 + 492 = 618 dp otherwise.
            boolean stackedGroups = width < dp(380);
            float medicationsTop = (stackedGroups ? 6 : 3) * 42 + 480 + 12;
            String[] groups = {"Everyday words", "General dictionary",
                    "Medical terms", "Medications"};
            // Each word group owns one bit of ime.wordGroups, except mask 4 (Medical terms), which
            // toggles all medical categories at once; it reads as checked when all six category
            // bits (63) are set and as mixed when some but not all are. The first three rows sit
            // at 354, 396 and 438 dp, and Medications below the categories.
            for (int i = 0; i < groups.length; i++) {
                int mask = 1 << i;
                float top = i == 3 ? medicationsTop : i * 42 + 354;
                Key key = new Key(410 + i, groups[i], new RectF(
                        dp(20), dp(top), width - dp(20), dp(top + 36)), () -> {
                    blockCurrentTarget();
                    if (mask == 4) ime.toggleAllMedical();
                    else ime.wordGroups ^= mask;
                    ime.settings();
                    refresh();
                }, false, false);
                key.selectionBox = true;
                key.checked = mask == 4 ? ime.medicalGroups == 63 : (ime.wordGroups & mask) != 0;
                key.mixed = mask == 4 && ime.medicalGroups != 0 && ime.medicalGroups != 63;
                key.description = key.label + (key.mixed ? ", some selected" : "");
                keys.add(key);
            }
            String[] categories = {"Conditions", "Symptoms", "Anatomy", "Lab tests",
                    "Procedures", "Abbreviations"};
            // Categories use bits 0 to 5 of ime.medicalGroups and are indented to 36 dp under
            // Medical terms; in two columns even indexes take the left half and odd ones the
            // right, so index 3 sits in the second row, at 480 + 42 = 522 dp, on the right.
            for (int i = 0; i < categories.length; i++) {
                int mask = 1 << i;
                float left = stackedGroups || i % 2 == 0 ? dp(36) : width / 2;
                float right = stackedGroups || i % 2 != 0
                        ? width - dp(20) : width / 2 - dp(8);
                float top = (stackedGroups ? i : i / 2) * 42 + 480;
                Key key = new Key(420 + i, categories[i], new RectF(
                        left, dp(top), right, dp(top + 36)), () -> {
                    blockCurrentTarget();
                    ime.toggleMedicalGroup(mask);
                    ime.settings();
                    refresh();
                }, false, false);
                key.selectionBox = true;
                key.checked = (ime.medicalGroups & mask) != 0;
                keys.add(key);
            }
            // Toggling mixed case also sets ime.shiftMode to -1 before the settings are saved.
            Key mixedCase = new Key(430, "Enable mixed-case typing",
                    new RectF(dp(20), dp(medicationsTop + 102), width - dp(20),
                            dp(medicationsTop + 138)), () -> {
                blockCurrentTarget();
                ime.mixedCase = !ime.mixedCase;
                ime.shiftMode = -1;
                ime.settings();
                refresh();
            }, false, false);
            mixedCase.selectionBox = true;
            mixedCase.checked = ime.mixedCase;
            keys.add(mixedCase);
            // Repeat modes are radio options 440 to 442; the checked one equals ime.backspaceMode,
            // and mode 0 also stops the backspace key from repeating on page 0.
            String[] repeatModes = {"No repeat", "Steady repeat",
                    "Gradual acceleration"};
            for (int i = 0; i < repeatModes.length; i++) {
                final int mode = i;
                float top = medicationsTop + 200 + i * 42;
                Key key = new Key(440 + i, repeatModes[i], new RectF(
                        dp(20), dp(top), width - dp(20), dp(top + 36)), () -> {
                    blockCurrentTarget();
                    ime.backspaceMode = mode;
                    ime.settings();
                    refresh();
                }, false, false);
                key.selectionBox = true;
                key.checked = ime.backspaceMode == mode;
                keys.add(key);
            }
            // CLOSE (401) is the only settings control that does not scroll.
            keys.add(new Key(401, "CLOSE", new RectF(width - dp(88), dp(12),
                    width - dp(12), dp(48)), () -> { blockCurrentTarget(); page = 0; refresh(); },
                    false, false));
            // The last repeat option ends at medicationsTop + 284 + 36 = medicationsTop + 320.
            // 20 dp more gives the bottom margin.
            favoritesContentHeight = dp(medicationsTop + 340) - listTop();
            // Clamped once the content height is known, since switching between narrow and wide
            // layouts changes that height.
            favoritesScroll = Math.max(0, Math.min(maxFavoritesScroll(), favoritesScroll));
            // Checkbox rows are cut down to their box, a gap and the measured label, so touches to
            // the right of the text do not toggle them; echo keys measure Letters and Words, the
            // text settings draws for them. At density 2 a label measuring 120 px on a row
            // starting at 40 px ends at min(old right, 40 + 84 + 120) = 244 px.
            for (Key key : keys) {
                if (key.id == 401) continue;
                paint.setTextSize(dp(key.id == 11 || key.id == 12 || key.id == 14 ? 12 : 14));
                if (key.selectionBox || key.id == 11 || key.id == 12) {
                    float edge = key.id == 11 || key.id == 12 || key.id == 14
                            ? 30 : 42;
                    key.rect.right = Math.min(key.rect.right, key.rect.left + dp(edge)
                            + paint.measureText(key.id == 11 ? "Letters"
                            : key.id == 12 ? "Words" : key.label));
                }
                // Positions above are in unscrolled content coordinates; the offset moves them to
                // where they are drawn.
                key.rect.offset(0, -favoritesScroll);
            }
            // Then list controls wholly outside the viewport are dropped.
            keys.removeIf(key -> listKey(key) && (key.rect.bottom <= listTop()
                    || key.rect.top >= listBottom()));
            sendAccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED);
            invalidate();
            return;
        }
        if (page == FAVORITES) {
            FavoritesModel model = ime.favoriteStore.snapshot();
            List<String> earlier = ime.favoriteStore.earlier();
            // A store change made outside the streak makes the offer or selection stale, so it is
            // dropped before layout.
            if ((bulkOffer || bulkSelecting) && !FavoritesStore.encode(model).equals(bulkState))
                clearBulk();
            keys.add(new Key(205, "CLOSE", new RectF(width - dp(88), dp(12),
                    width - dp(12), dp(48)), () -> {
                clearBulk();
                page = 0;
                reorder = false;
                refresh();
            }, false, false));
            // Tab buttons get ids 230 and 231; row() narrows this row by 24 dp in total on this
            // page, leaving 12 dp on each side.
            row(new String[]{"FAVORITES", "HISTORY"}, recordHeight, dp(40), 230, new Runnable[]{
                    () -> { blockCurrentTarget(); clearBulk(); favoriteTab = 0;
                            reorder = false; favoritesScroll = 0; refresh(); },
                    () -> { blockCurrentTarget(); clearBulk(); favoriteTab = 1;
                            reorder = false; favoritesScroll = 0; refresh(); }});
            // The history tab lists spoken messages with speak, save and delete columns, and keeps
            // UNDO and CLEAR HISTORY fixed at the bottom.
            if (favoriteTab == 1) {
                Key undo = new Key(204, "UNDO", new RectF(dp(12), height - dp(52),
                        dp(84), height - dp(12)), () -> {
                            blockCurrentTarget(); ime.favoriteStore.undoHistory(); refresh(); },
                        false, false);
                undo.enabled = ime.favoriteStore.canUndoHistory();
                keys.add(undo);
                Key clear = new Key(203, "CLEAR HISTORY",
                        new RectF(dp(92), height - dp(52), width - dp(12),
                        height - dp(12)), () -> {
                            blockCurrentTarget(); ime.favoriteStore.clearHistory(); refresh(); },
                        false, false);
                clear.enabled = !ime.favoriteStore.history().isEmpty();
                keys.add(clear);
                List<String> recent = ime.favoriteStore.history();
                // Content height is the 24 dp header plus every row at width - 138 dp, the wrap
                // width the rows below use: the phrase rect runs from the 3 dp pad to 115 dp from
                // the right edge, and its text is inset 20 dp.
                favoritesContentHeight = dp(24);
                for (String value : recent)
                    favoritesContentHeight += phraseHeight(value, width - dp(138));
                favoritesScroll = Math.max(0, Math.min(maxFavoritesScroll(), favoritesScroll));
                favoriteEmptyText = recent.isEmpty() ? "No messages spoken with SPEAK yet"
                        : "";
                float y = listTop() - favoritesScroll;
                section("History — last 25", 240, y);
                y += dp(24);
                for (int i = 0; i < recent.size(); i++) {
                    String value = recent.get(i);
                    float top = y;
                    y += phraseHeight(value, width - dp(138));
                    // History rows are keyed by position, so the row at index 0 keeps the same ids
                    // even after a new message is added.
                    int base = favoriteKeys.computeIfAbsent(Long.MIN_VALUE + i,
                            ignored -> {
                                int id = nextFavoriteKey;
                                nextFavoriteKey += FAVORITE_STRIDE;
                                return id;
                            });
                    Key phrase = new Key(base, value, new RectF(pad, top + pad,
                            width - dp(114) - dp(1), y - pad), () -> {
                        // Accepting a history phrase inserts the saved favorite with the same text
                        // if there is one, otherwise the text plus a space, then returns to the
                        // keyboard.
                        FavoritesModel.Entry saved = ime.favoriteStore.snapshot().find(value);
                        if (saved != null) ime.insertFavorite(saved);
                        else ime.insert(value + " ");
                        page = 0;
                        refresh();
                    }, false, false);
                    phrase.textLayout = phraseLayout(value, phrase.rect.width() - dp(20));
                    addListKey(phrase);
                    // The row controls are 38 dp columns at the right edge with 1 dp gaps: speak
                    // from 114 to 76 dp, save from 76 to 38 dp and delete from 38 dp to the edge.
                    Key speak = new Key(base + 3, "SPEAK PHRASE", new RectF(
                            width - dp(114) + dp(1), top + pad,
                            width - dp(76) - dp(1), y - pad),
                            () -> ime.speakMessage(value), false, false);
                    speak.icon = 3;
                    // Speaking needs a ready voice and is off in private fields.
                    speak.enabled = ime.speechReady && !ime.privateField;
                    speak.description = "Speak phrase: " + value;
                    addListKey(speak);
                    // A message already saved shows SAVED, checked and disabled.
                    boolean already = model.find(value) != null;
                    Key save = new Key(base + 1, already ? "SAVED" : "SAVE",
                            new RectF(width - dp(76) + dp(1), top + pad,
                                    width - dp(38) - dp(1), y - pad), () -> {
                                blockCurrentTarget();
                                ime.favoriteStore.share(value, false,
                                        System.currentTimeMillis());
                                refresh(); }, false, false);
                    save.icon = 4;
                    save.checked = already;
                    save.enabled = !already;
                    save.description = (already ? "Already saved: " : "Save favorite: ")
                            + value;
                    addListKey(save);
                    Key delete = new Key(base + 2, "DELETE", new RectF(
                            width - dp(38) + dp(1), top + pad, width - dp(1),
                            y - pad), () -> {
                                blockCurrentTarget();
                                ime.favoriteStore.removeHistory(value); refresh(); }, false, false);
                    delete.icon = 2;
                    delete.description = "Delete spoken message: " + value;
                    addListKey(delete);
                }
                sendAccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED);
                invalidate();
                return;
            }
            // The favorites and earlier tabs share the rest of this branch.
            Key undo = new Key(204, "UNDO", new RectF(dp(12), height - dp(52),
                    dp(84), height - dp(12)), () -> {
                        blockCurrentTarget(); clearBulk(); ime.favoriteStore.undo();
                        refresh(); }, false, false);
            undo.enabled = ime.favoriteStore.canUndo();
            // UNDO and the earlier-favorites link give way to the bulk bar, which uses the same
            // strip at the bottom.
            if (!bulkSelecting && !bulkOffer) {
                keys.add(undo);
            }
            if (!earlier.isEmpty() && !bulkSelecting && !bulkOffer)
                keys.add(new Key(206, favoriteTab == 2
                        ? "BACK TO FAVORITES" : "EARLIER FAVORITES", new RectF(dp(96),
                        height - dp(52), width - dp(12), height - dp(12)), () -> {
                    blockCurrentTarget(); clearBulk();
                    favoriteTab = favoriteTab == 2 ? 0 : 2;
                    reorder = false;
                    favoritesScroll = 0;
                    refresh();
                }, false, false));
            // While selecting, only the bulk section is listed; otherwise pins come first, then
            // the rest.
            List<FavoritesModel.Entry> visible = bulkSelecting
                    ? bulkSection(model, bulkPinned) : orderedFavorites(model);
            int count = favoriteTab == 2 ? earlier.size() : visible.size();
            // Content height starts with one 32 dp header and adds a second for the Favorites
            // header when both sections show. Wrap widths match the rows' text areas: earlier rows
            // are 0.6 of the width less 6 dp of pad and 20 dp of inset, and selection rows are the
            // full width less 6 dp of pad and the 44 dp checkbox inset.
            favoritesContentHeight = dp(32) + (favoriteTab == 2 || bulkSelecting ? 0 : dp(32));
            for (int i = 0; i < count; i++)
                favoritesContentHeight += phraseHeight(favoriteTab == 2
                        ? earlier.get(i) : visible.get(i).text,
                        favoriteTab == 2 ? width * .6f - dp(26)
                        : width - (bulkSelecting ? dp(50) : dp(138)));
            favoritesScroll = Math.max(0, Math.min(maxFavoritesScroll(), favoritesScroll));
            favoriteEmptyText = count == 0 ? "No favorites yet" : "";
            // y walks down the content in view coordinates, starting shifted up by
            // favoritesScroll.
            float y = listTop() - favoritesScroll;
            // While selecting, the single header names the section being selected; otherwise the
            // first header is Pinned, or Earlier favorites on that tab.
            section(bulkSelecting ? (bulkPinned ? "Pinned" : "Favorites")
                    : favoriteTab == 2 ? "Earlier favorites" : "Pinned",
                    bulkSelecting && !bulkPinned ? 241 : 240, y);
            // The button beside the Pinned header toggles reorder mode, or checks every entry of
            // the section while selecting; icon 5 draws up and down arrows and icon 6 a tick.
            if (favoriteTab == 0) {
                Key reorderKey = new Key(203, bulkSelecting ? "ALL"
                        : reorder ? "DONE REORDERING" : "REORDER PINS",
                        new RectF(width - dp(48), y, width - dp(12), y + dp(32)), () -> {
                            blockCurrentTarget(); if (bulkSelecting) {
                                for (FavoritesModel.Entry entry : bulkSection(model, bulkPinned))
                                    bulkSelected.add(entry.id);
                                refresh();
                            } else toggleReorder(); },
                        false, false);
                reorderKey.icon = bulkSelecting ? 0 : reorder ? 6 : 5;
                if (bulkSelecting) {
                    reorderKey.description = "SELECT ALL";
                    reorderKey.dwellLabel = "SELECT ALL";
                }
                addListKey(reorderKey);
            }
            y += dp(32);
            for (int i = 0; i < count; i++) {
                // The Favorites header goes before the first unpinned row, at index pins.size()
                // because orderedFavorites() lists pins first.
                if (!bulkSelecting && favoriteTab != 2 && i == model.pins.size()) {
                    section("Favorites", 241, y);
                    y += dp(32);
                }
                float top = y;
                y += phraseHeight(favoriteTab == 2 ? earlier.get(i) : visible.get(i).text,
                        favoriteTab == 2 ? width * .6f - dp(26)
                        : bulkSelecting ? width - dp(50) : width - dp(138));
                if (favoriteTab == 2) {
                    String value = earlier.get(i);
                    // Earlier rows outside the viewport are skipped before any ids are given to
                    // them.
                    if (y <= listTop() || top >= listBottom()) continue;
                    int base = favoriteKeys.computeIfAbsent(-1L - i, key -> {
                        int id = nextFavoriteKey; nextFavoriteKey += FAVORITE_STRIDE; return id;
                    });
                    // An earlier row's text does nothing when accepted; ADD stores it as an
                    // unpinned favorite and PIN as a pinned one, across 60 to 80 % and 80 to 100 %
                    // of the width.
                    Key phrase = new Key(base, value,
                            new RectF(pad, top + pad, width * .6f - pad, y - pad), () -> {}, false, false);
                    phrase.textLayout = phraseLayout(value, phrase.rect.width() - dp(20));
                    addListKey(phrase);
                    addListKey(new Key(base + 1, "ADD", new RectF(width * .6f + pad, top + pad,
                            width * .8f - pad, y - pad),
                            () -> { clearBulk(); ime.favoriteStore.share(value, false,
                                    System.currentTimeMillis()); refresh(); },
                            false, false));
                    addListKey(new Key(base + 2, "PIN", new RectF(width * .8f + pad, top + pad,
                            width - pad, y - pad),
                            () -> { clearBulk(); ime.favoriteStore.share(value, true,
                                    System.currentTimeMillis()); refresh(); },
                            false, false));
                    continue;
                }
                FavoritesModel.Entry entry = visible.get(i);
                // In reorder mode pinned rows swap their pin and delete columns for UP and DOWN.
                boolean boost = reorder && model.pinned(entry.id);
                // Ids are assigned for every listed entry, visible or not, so followFavorite() can
                // find any entry's base id after a rebuild.
                int base = favoriteKeys.computeIfAbsent(entry.id, key -> {
                    int id = nextFavoriteKey;
                    nextFavoriteKey += FAVORITE_STRIDE;
                    return id;
                });
                // Selection rows span the full width as checkboxes; accepting one toggles its id
                // in bulkSelected and keeps focus on that row after the rebuild.
                if (bulkSelecting) {
                    Key select = new Key(base, entry.text, new RectF(pad, top + pad,
                            width - pad, y - pad), () -> {
                                blockCurrentTarget();
                                if (!bulkSelected.remove(entry.id)) bulkSelected.add(entry.id);
                                refresh();
                                focusFavoriteControl(base); }, false, false);
                    select.textLayout = phraseLayout(entry.text, select.rect.width() - dp(44));
                    select.selectionBox = true;
                    select.checked = bulkSelected.contains(entry.id);
                    select.enabled = model.pinned(entry.id) == bulkPinned;
                    addListKey(select);
                    continue;
                }
                Key phrase = new Key(base, entry.text, new RectF(pad, top + pad,
                        width - dp(114) - dp(1), y - pad), () -> {
                            clearBulk(); ime.insertFavorite(entry);
                            page = 0; refresh(); }, false, false);
                phrase.textLayout = phraseLayout(entry.text, phrase.rect.width() - dp(20));
                // The text is disabled while reordering, so dwelling on a row while arranging pins
                // inserts nothing.
                phrase.enabled = !reorder;
                addListKey(phrase);
                Key speak = new Key(base + 3, "SPEAK PHRASE", new RectF(
                        width - dp(114) + dp(1), top + pad,
                        width - dp(76) - dp(1), y - pad),
                        () -> ime.speakMessage(entry.text), false, false);
                speak.icon = 3;
                speak.description = "Speak phrase: " + entry.text;
                speak.enabled = ime.speechReady && !ime.privateField && !reorder;
                addListKey(speak);
                // In reorder mode this moves the entry up one place; otherwise it toggles the pin
                // and passes the before snapshot to recordBulk() so a streak can build. Either way
                // followFavorite() scrolls to the entry's new position and refocuses its pin
                // control (role 1).
                Key pin = new Key(base + 1, boost ? "UP" : model.pinned(entry.id)
                        ? "UNPIN" : "PIN", new RectF(width - dp(76) + dp(1), top + pad,
                        width - dp(38) - dp(1), y - pad), () -> { blockCurrentTarget();
                        if (boost) { clearBulk(); ime.favoriteStore.move(entry.id, -1); }
                        else { FavoritesModel before = ime.favoriteStore.snapshot();
                            boolean pins = before.pinned(entry.id);
                            ime.favoriteStore.togglePin(entry.id, System.currentTimeMillis());
                            recordBulk(pins ? "UNPIN" : "PIN", pins, entry.id, before); }
                        followFavorite(entry.id, 1); }, false, false);
                // The pin glyph is drawn in the accent colour and filled when the entry is pinned.
                pin.icon = boost ? 0 : 1; pin.checked = model.pinned(entry.id);
                pin.description = (boost ? "Move up " : pin.checked ? "Unpin " : "Pin ") + entry.text;
                addListKey(pin);
                Key delete = new Key(base + 2, boost ? "DOWN" : "DELETE", new RectF(
                        width - dp(38) + dp(1), top + pad, width - dp(1),
                        y - pad), () -> { blockCurrentTarget(); if (boost) {
                        clearBulk(); ime.favoriteStore.move(entry.id, 1);
                        followFavorite(entry.id, 2); }
                        else { int after = visible.indexOf(entry);
                            FavoritesModel before = ime.favoriteStore.snapshot();
                            ime.favoriteStore.remove(entry.id);
                            recordBulk("DELETE", before.pinned(entry.id), entry.id, before);
                            List<FavoritesModel.Entry> branch = orderedFavorites(
                                    ime.favoriteStore.snapshot());
                            if (branch.isEmpty()) { refresh(); focusFavoriteControl(205); }
                            else followFavorite(branch.get(Math.min(after,
                                    branch.size() - 1)).id, 0); } }, false, false);
                delete.icon = boost ? 0 : 2; delete.description = (boost
                        ? "Move down " : "Delete ") + entry.text;
                addListKey(delete);
            }
            // When every favorite is pinned, or none exist, no unpinned row placed the Favorites
            // header inside the loop, so it goes after the last row.
            if (!bulkSelecting && favoriteTab != 2 && model.pins.size() == visible.size())
                section("Favorites", 241, y);
            // The bulk bar on the favorites tab reads, for example, PIN ALL FAVORITES while
            // offering or PIN 2 SELECTED while selecting. Apply takes the left 56 % of the width,
            // SELECT… the next 22 % while offering, and the dismiss button the rest; while
            // selecting, CANCEL runs from 56 % to the edge.
            if ((bulkOffer || bulkSelecting) && favoriteTab == 0) {
                String label = bulkAction + (bulkSelecting
                        ? " " + bulkSelected.size() + " SELECTED"
                        : " ALL " + (bulkPinned ? "PINNED" : "FAVORITES"));
                keys.add(new Key(250, label, new RectF(pad, height - dp(40),
                        width * .56f - pad, height - dp(8)),
                        this::applyBulk, false, false));
                if (bulkOffer)
                    keys.add(new Key(252, "SELECT…", new RectF(width * .56f + pad,
                            height - dp(40), width * .78f - pad, height - dp(8)),
                            this::selectBulk, false, false));
                keys.add(new Key(251, bulkSelecting ? "CANCEL" : "NO THANKS",
                        new RectF((bulkSelecting ? .56f : .78f) * width + pad,
                        height - dp(40), width - pad, height - dp(8)), () -> {
                            blockCurrentTarget(); clearBulk(); refresh(); }, false, false));
                // Apply stays disabled until at least one row is checked.
                if (bulkSelecting && bulkSelected.isEmpty())
                    for (Key key : keys) if (key.id == 250) key.enabled = false;
            }
            sendAccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED);
            invalidate();
            return;
        }
        // Help page: tab buttons 301 to 304 at the top, CLOSE (300) at the bottom, and on the
        // speech tab a voice row (310 to 312) just above CLOSE.
        if (page == 3) {
            row(new String[]{"HELP", "SPEECH", "PRIVACY", "ABOUT"}, dp(48), dp(40), 301,
                    new Runnable[]{() -> openHelpTab(0), () -> openHelpTab(1),
                            () -> openHelpTab(2), () -> openHelpTab(3)});
            keys.add(new Key(300, "CLOSE", new RectF(dp(20), height - dp(52),
                    width - dp(20), height - dp(8)), () -> { blockCurrentTarget();
                    page = 0; refresh(); }, false, false));
            helpText = helpTab == 1 ? "Echo options are in the gear settings popup. SPEAK reads selected text, "
                    + "or the current field when nothing is selected. It is disabled with no readable "
                    + "text or offline voice. Speech uses an installed offline English voice. Turn up "
                    + "media volume if needed.\nVoice: " + ime.voiceName()
                    : helpTab == 2
                    ? "Favorites are saved only from explicit shares. General typing and Send never "
                    + "create history or teach Favorites. Favorites stay locally on this device, with "
                    + "no network, sync, or backup. Private fields disable speech, suggestions, and "
                    + "Favorites access. Use Add to Favorites or Pin Favorite in the Android share "
                    + "sheet. Undo restores the previous state until another favorite action occurs."
                    : helpTab == 3
                    ? "Communicate\nA forgiving keyboard that speaks for you.\nCreated by Sam Rivera, "
                    + "Bluefield Labs.\nAndroid keyboard adapted from Communicate. Word and medication "
                    + "sources: SCOWL and NIH RxNorm. Spelling assistance, not medical advice."
                    : "Hold the gear for at least one second to open Dwell and Echo settings. Shift "
                    + "changes the next letter; select Shift again for Caps Lock. Touch a key, slide "
                    + "until you find the key you want, then hold until the balloon fills. Dwell time "
                    + "sets your pace. Move the slider fully left for Tap mode: normal keypress "
                    + "behavior. Press and release a key to type, with no dwell wait. Tap or dwell "
                    + "applies to every control.\nHold cursor keys to repeat. Backspace defaults to "
                    + "No repeat. Settings offers Steady repeat or Gradual acceleration while held. "
                    + "Tap mode deletes once per tap. Favorites inserts saved text at the cursor. "
                    + "Pin order changes only in Reorder Pins mode.";
            // Content height is 12 dp plus 23 dp per wrapped line, the spacing onDraw uses for the
            // text.
            favoritesContentHeight = dp(12) + helpLines().size() * dp(23);
            favoritesScroll = Math.max(0, Math.min(maxFavoritesScroll(), favoritesScroll));
            if (helpTab == 1) row(new String[]{"PREV VOICE", "NEXT VOICE",
                    "TEST SPEECH"}, height - dp(102), dp(42), 310, new Runnable[]{
                    () -> { ime.cycleVoice(-1); refresh(); },
                    () -> { ime.cycleVoice(1); refresh(); },
                    () -> ime.speak("Thank you for using Communicate, from Bluefield Labs.")});
            sendAccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED);
            invalidate();
            return;
        }
        // Page 0: the suggestion strip takes the top 28 dp, three character rows and the backspace
        // row share the middle, and a 44 dp bottom strip holds the symbol toggle, favorites, the
        // gear, help and the sign between them.
        float rowTop = height - dp(44);
        keys.add(new Key(10, symbols ? "ABC" : "123 / @#$", new RectF(
                dp(4), rowTop + dp(2), dp(48), height - dp(2)),
                () -> { symbols = !symbols; refresh(); }, false, false));
        // Favorites are not offered in private fields.
        if (!ime.privateField) keys.add(new Key(13, "FAVORITES", new RectF(
                dp(54), rowTop + dp(2), dp(98), height - dp(2)), () -> {
                    page = FAVORITES;
                    favoriteTab = 0;
                    reorder = false;
                    favoritesScroll = 0;
                    refresh(); }, false, false));
        Key settings = new Key(111, "⚙", new RectF(width - dp(98), rowTop + dp(2),
                width - dp(54), height - dp(2)),
                        () -> { blockCurrentTarget(); page = EDIT_SETTINGS;
                                favoritesScroll = 0; refresh(); }, false, false);
        // The gear needs at least a one-second hold even in tap mode, because a nonzero
        // minimumDwell keeps dwell timing on.
        settings.minimumDwell = 1000;
        settings.dwellLabel = "Settings";
        settings.description = "Keyboard settings: hold at least one second";
        keys.add(settings);
        keys.add(new Key(150, "HELP / ABOUT", new RectF(width - dp(48), rowTop + dp(2),
                width - dp(4), height - dp(2)),
                () -> { page = 3; helpTab = 0; favoritesScroll = 0; refresh(); }, false, false));
        // The sign takes whatever width is left between the left and right button pairs and is
        // left out when none is.
        float signLeft = dp(104), signRight = width - dp(104);
        if (signRight > signLeft)
            keys.add(new Key(151, "Bluefield Labs website", new RectF(
                    signLeft, rowTop + dp(2), signRight, height - dp(2)),
                    () -> { blockCurrentTarget(); ime.openCompanyWebsite(); },
                    false, false));
        // Three suggestion slots; a missing suggestion becomes an empty label, and row() skips
        // empty labels, so an empty slot has no key. The label shows displayWord()'s form while
        // the action completes the raw suggestion.
        List<String> suggestions = ime.suggestions();
        String[] displayedSuggestions = {"", "", ""};
        Runnable[] suggestionActions = new Runnable[3];
        for (int i = 0; i < 3; i++) {
            String suggestion = i < suggestions.size() ? suggestions.get(i) : "";
            displayedSuggestions[i] = ime.displayWord(suggestion);
            suggestionActions[i] = () -> { ime.complete(suggestion); refresh(); };
        }
        row(displayedSuggestions, 0, dp(28), 20, suggestionActions);
        // Character rows use ids from 40, 60 and 80; row() gives these rows ten-column key widths,
        // so a nine-key row is centred with the same key size as the ten-key row.
        row(letters(symbols ? "1234567890"
                : ime.uppercase() ? "QWERTYUIOP" : "qwertyuiop"), dp(28), rowHeight, 40, null);
        row(letters(symbols ? ".,?!'\":;="
                        : ime.uppercase() ? "ASDFGHJKL" : "asdfghjkl"),
                dp(28) + rowHeight, rowHeight, 60, null);
        String[] labels = letters(symbols ? "+-/@#$%"
                : ime.uppercase() ? "ZXCVBNM" : "zxcvbnm");
        // The lowest character row has ten keys: shift (80), cursor left (81), seven letters or
        // symbols (82 to 88) and cursor right (89).
        String[] bottomLabels = new String[10];
        bottomLabels[0] = ime.shiftMode == 2 ? "⇪" : "⇧";
        bottomLabels[1] = "◀";
        System.arraycopy(labels, 0, bottomLabels, 2, labels.length);
        bottomLabels[bottomLabels.length - 1] = "▶";
        Runnable[] bottomActions = new Runnable[bottomLabels.length];
        bottomActions[0] = () -> { blockCurrentTarget(); ime.toggleShift(); refresh(); };
        bottomActions[1] = () -> { ime.cursor(21); refresh(); };
        bottomActions[bottomLabels.length - 1] = () -> { ime.cursor(22); refresh(); };
        // The labels fill the seven middle slots, and each action types its own label.
        for (int i = 2; i < bottomLabels.length - 1; i++) {
            String label = bottomLabels[i];
            bottomActions[i] = () -> type(label);
        }
        row(bottomLabels,
                dp(28) + rowHeight * 2, rowHeight, 80, bottomActions);
        // Without mixed case, shift is removed and the other nine keys are spread over nine equal
        // columns; at 900 px wide with a 6 px pad, key 81 spans 6 to 94 px.
        if (!ime.mixedCase) {
            keys.removeIf(key -> key.id == 80);
            for (Key key : keys) if (key.id >= 81 && key.id <= 89) {
                int position = key.id - 81;
                key.rect.left = position * width / 9f + pad;
                key.rect.right = (position + 1) * width / 9f - pad;
            }
        }
        // Shift is disabled on the symbol page; its balloon names what accepting it does next:
        // Caps Lock when shiftMode is 1, Lowercase when letters are already upper case, otherwise
        // Shift.
        for (Key key : keys) if (key.id == 80) {
            key.enabled = !symbols;
            key.dwellLabel = ime.shiftMode == 1 ? "Caps Lock"
                    : ime.uppercase() ? "Lowercase" : "Shift";
            key.description = ime.shiftMode == 2 ? "Caps Lock on"
                    : ime.uppercase() ? "Shift on" : "Shift off";
        }
        for (Key key : keys) {
            if (key.id == 81) key.description = "Move cursor left";
            if (key.id == 89) key.description = "Move cursor right";
        }
        // The backspace row splits the width 2:6:3:3 out of 14, or 2:6:3:3:2 out of 16 when SEND
        // is offered; at 1120 px without SEND that is 160, 480, 240 and 240 px. In private fields
        // SPEAK is left out but x still advances, so its slot stays empty.
        boolean send = ime.offersSend();
        String[] bottom = send
                ? new String[]{"⌫", "SPACE", "CLEAR", "SPEAK", "SEND"}
                : new String[]{"⌫", "SPACE", "CLEAR", "SPEAK"};
        Runnable[] actions = {
                () -> { ime.backspace(); refresh(); },
                () -> { ime.insert(" "); refresh(); },
                () -> { ime.clearSelection(); refresh(); },
                () -> { ime.speakSelected(); refresh(); },
                () -> { ime.enter(); refresh(); }};
        float[] ratios = send
                ? new float[]{2, 6, 3, 3, 2}
                : new float[]{2, 6, 3, 3};
        float x = 0;
        for (int i = 0; i < bottom.length; i++) {
            float w = ratios[i] * width / (send ? 16 : 14);
            if (!ime.privateField || !bottom[i].equals("SPEAK")) {
                Key key = new Key(95 + i, bottom[i], new RectF(x + pad,
                        dp(28) + rowHeight * 3 + pad, x + w - pad, dp(28) + rowHeight * 4
                        - pad), actions[i], i == 0 && ime.backspaceMode > 0, false);
                if (i == 2) {
                    key.enabled = ime.canClearSelection();
                    key.description = "Clear selection";
                    key.dwellLabel = "Clear selection";
                }
                if (i == 3) {
                    key.enabled = ime.canSpeakSelected();
                    key.description = "Speak selection or current field";
                }
                keys.add(key); }
            x += w;
        }
        // CLEAR (97) and SPEAK (98) can become disabled while dwelled on; the candidate is then
        // dropped, since active still holds the old enabled Key object, which tick() would
        // otherwise accept.
        if (active != null && (active.id == 97 || active.id == 98)) {
            for (Key key : keys) if (key.id == active.id && !key.enabled) {
                active = null;
                removeCallbacks(frame);
                break;
            }
        }
        sendAccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED);
        invalidate();
    }

    /**
     * Finds which favorite row and which of its first three controls has input focus from the base
     * id ranges, flips reorder mode, and if that entry is pinned scrolls it into view and
     * refocuses the same control, now UP, DOWN or the original; otherwise the list returns to the
     * top.
     */
    private void toggleReorder() {
        clearBulk();
        long focused = -1;
        int role = 0;
        for (Map.Entry<Long, Integer> entry : favoriteKeys.entrySet())
            if (inputFocus >= entry.getValue() && inputFocus < entry.getValue() + 3) {
                focused = entry.getKey();
                role = inputFocus - entry.getValue();
                break;
            }
        favoriteTab = 0;
        reorder = !reorder;
        if (focused != -1 && ime.favoriteStore.snapshot().pinned(focused))
            followFavorite(focused, role);
        else {
            favoritesScroll = 0;
            refresh();
        }
    }

    /**
     * Recomputes the entry's content y by the same rules as refresh(): a 32 dp first header,
     * another 32 dp before the first unpinned row outside selection, the same wrap widths. It then
     * scrolls just enough to show the whole row: with a 400 px viewport and scroll 0, a 104 px row
     * at y 600 sets the scroll to 304.
     */
    private void followFavorite(long id, int role) {
        FavoritesModel model = ime.favoriteStore.snapshot();
        favoriteTab = 0;
        List<FavoritesModel.Entry> visible = bulkSelecting
                ? bulkSection(model, bulkPinned) : orderedFavorites(model);
        float y = dp(32);
        for (int index = 0; index < visible.size(); index++) {
            if (!bulkSelecting && index == model.pins.size()) y += dp(32);
            float height = phraseHeight(visible.get(index).text,
                    getWidth() - dp(bulkSelecting ? 50 : 138));
            if (visible.get(index).id == id) {
                float viewport = listBottom() - listTop();
                if (y < favoritesScroll) favoritesScroll = y;
                else if (y + height > favoritesScroll + viewport)
                    favoritesScroll = y + height - viewport;
                break;
            }
            y += height;
        }
        refresh();
        // The base id exists because refresh() assigns one to every listed entry.
        focusFavoriteControl(favoriteKeys.get(id) + role);
    }

    /**
     * Called by actions that change the layout: the current key's area is blocked until the
     * pointer leaves, dwelling stops, and latched keeps anything from being accepted meanwhile.
     */
    private void blockCurrentTarget() {
        if (active != null) blockedTarget = new RectF(active.rect);
        removeCallbacks(frame);
        active = null;
        latched = true;
    }

    /**
     * Sends an event for a virtual node, with id -1 addressing the view itself; nothing is sent
     * when accessibility is off, and scroll events carry the current and maximum offsets.
     */
    private void virtualEvent(int id, int type) {
        AccessibilityManager manager = (AccessibilityManager)
                getContext().getSystemService(Context.ACCESSIBILITY_SERVICE);
        if (!manager.isEnabled()) return;
        AccessibilityEvent event = AccessibilityEvent.obtain(type);
        event.setSource(this, id);
        event.setPackageName(getContext().getPackageName());
        event.setClassName("android.widget.Button");
        if (type == AccessibilityEvent.TYPE_VIEW_SCROLLED) {
            event.setScrollY((int) favoritesScroll);
            event.setMaxScrollY((int) maxFavoritesScroll());
        }
        if (getParent() != null) getParent().requestSendAccessibilityEvent(this, event);
    }

    /**
     * Always moves input focus to the control, but moves accessibility focus only when some
     * control already has it, so a screen reader's focus is followed but never created here.
     */
    private void focusFavoriteControl(int id) {
        if (accessibilityFocus != -1) {
            int old = accessibilityFocus;
            accessibilityFocus = id;
            if (old != id)
                virtualEvent(old, AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUS_CLEARED);
            virtualEvent(id, AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED);
        }
        inputFocus = id;
        virtualEvent(id, AccessibilityEvent.TYPE_VIEW_FOCUSED);
        invalidate();
    }

    // Pin, delete and save icons are drawn as paths in a dp-scaled, key-centred space.
    private void drawFavoriteIcon(Canvas canvas, Key key) {
        // dp scaling is applied to the canvas, so the coordinates below and the stroke width of 2
        // are in dp.
        canvas.save();
        canvas.translate(key.rect.centerX(), key.rect.centerY());
        canvas.scale(dp(1), dp(1));
        paint.setStrokeWidth(2);
        // A pinned entry's pin uses the accent colour; other glyphs use the text colour.
        paint.setColor(key.icon == 1 && key.checked ? 0xFFF2C94C : ink);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        Path path = drawingPath();
        // Icon 4 (save) has its own colour and is filled once saved; icon 1 is the pin, filled
        // when pinned; any other icon reaching here draws the delete glyph.
        if (key.icon == 4) {
            paint.setColor(0xFFCF4760);
            paint.setStyle(key.checked ? Paint.Style.FILL : Paint.Style.STROKE);
            path.moveTo(0, 11);
            path.cubicTo(-4, 7, -12, 1, -12, -5);
            path.cubicTo(-12, -14, -2, -15, 0, -7);
            path.cubicTo(2, -15, 12, -14, 12, -5);
            path.cubicTo(12, 1, 4, 7, 0, 11);
            path.close();
            canvas.drawPath(path, paint);
        } else if (key.icon == 1) {
            path.moveTo(-7, -12);
            path.lineTo(7, -12);
            path.lineTo(7, -8);
            path.lineTo(4, -8);
            path.lineTo(4, 0);
            path.lineTo(9, 5);
            path.lineTo(-9, 5);
            path.lineTo(-4, 0);
            path.lineTo(-4, -8);
            path.lineTo(-7, -8);
            path.close();
            if (key.checked) paint.setStyle(Paint.Style.FILL);
            canvas.drawPath(path, paint);
            paint.setStyle(Paint.Style.STROKE);
            canvas.drawLine(0, 5, 0, 14, paint);
        } else {
            path.moveTo(-8, -7);
            path.lineTo(-6, 12);
            path.lineTo(6, 12);
            path.lineTo(8, -7);
            canvas.drawPath(path, paint);
            canvas.drawLine(-11, -9, 11, -9, paint);
            canvas.drawLine(-4, -13, 4, -13, paint);
            canvas.drawLine(-4, -13, -4, -9, paint);
            canvas.drawLine(4, -13, 4, -9, paint);
            canvas.drawLine(-3, -4, -2, 8, paint);
            canvas.drawLine(3, -4, 2, 8, paint);
        }
        // Paint state changed here is put back so later keys draw filled with miter joins.
        canvas.restore();
        paint.setStrokeJoin(Paint.Join.MITER);
        paint.setStyle(Paint.Style.FILL);
    }

    /**
     * Switching tab blocks the tab under the finger and starts the new text at the top.
     */
    private void openHelpTab(int tab) {
        blockCurrentTarget();
        helpTab = tab;
        favoritesScroll = 0;
        refresh();
    }

    /**
     * Greedy word wrap of helpText at 15 dp to the view width less 40 dp, with a blank line after
     * each paragraph; a word wider than the line stays on a line by itself. The result is reused
     * until the width or text changes, so refresh() and onDraw can both call it cheaply.
     */
    private List<String> helpLines() {
        if (cachedHelpWidth == getWidth() && cachedHelpText.equals(helpText)) {
            return cachedHelpLines;
        }
        cachedHelpWidth = getWidth();
        cachedHelpText = helpText;
        Paint measure = new Paint(Paint.ANTI_ALIAS_FLAG);
        measure.setTypeface(Typeface.DEFAULT);
        measure.setTextSize(dp(15));
        List<String> lines = new ArrayList<>();
        for (String paragraph : helpText.split("\n")) {
            String line = "";
            for (String word : paragraph.split(" ")) {
                String next = line.isEmpty() ? word : line + " " + word;
                if (!line.isEmpty() && measure.measureText(next) > getWidth() - dp(40)) {
                    lines.add(line);
                    line = word;
                } else line = next;
            }
            lines.add(line);
            lines.add("");
        }
        cachedHelpLines = lines;
        return lines;
    }

    /**
     * Splits a string into one label per character.
     */
    private String[] letters(String value) {
        String[] result = new String[value.length()];
        for (int i = 0; i < value.length(); i++) result[i] = String.valueOf(value.charAt(i));
        return result;
    }

    private void type(String text) {
        ime.typeLetter(text);
        refresh();
    }

    /**
     * Places labels in equal columns centred across the width, with ids baseId plus position;
     * empty labels are skipped but keep their column and id. For a 1000 px view, a nine-key
     * character row gets 100 px keys starting at x = (1000 - 900) / 2 = 50. With null actions each
     * key types its label, and the cursor arrows repeat while held.
     */
    private void row(String[] labels, float top, float height, int baseId, Runnable[] actions) {
        float pad = dp(3);
        boolean ninePositionLetters = baseId == 40 || baseId == 60 || baseId == 80;
        float keyWidth = (getWidth() - (page == FAVORITES && baseId == 230 ? dp(24) : 0))
                / (ninePositionLetters ? 10 : labels.length);
        float x = (getWidth() - labels.length * keyWidth) / 2;
        for (int i = 0; i < labels.length; i++) {
            String label = labels[i];
            if (label.isEmpty()) continue;
            if (page == 0 && ime.privateField && (label.equals("FAVORITES")
                    || label.equals("SPEAK"))) continue;
            Runnable action = actions == null ? () -> type(label) : actions[i];
            keys.add(new Key(baseId + i, label, new RectF(x + i * keyWidth + pad,
                    top + pad, x + (i + 1) * keyWidth - pad, top + height - pad),
                        action, label.equals("◀") || label.equals("▶"), false));
        }
    }

    /**
     * Draws in layers: background and panel frame, page text, then the keys in list order with
     * list keys clipped to the viewport, then the status line, tab rule, scrollbar and, without a
     * separate layer, the balloons.
     */
    @Override protected void onDraw(Canvas canvas) {
        canvas.drawColor(bg);
        if (ime == null) return;
        paint.setTypeface(Typeface.MONOSPACE);
        paint.setTextSize(dp(16));
        paint.setColor(ink);
        paint.setTextAlign(Paint.Align.LEFT);
        // Favorites and settings get a framed card with an accent rule along the top and a title.
        if (page == FAVORITES || page == EDIT_SETTINGS) {
            paint.setColor(0xFF1C242F);
            canvas.drawRoundRect(drawingRect(dp(6), dp(4), getWidth() - dp(6),
                    getHeight() - dp(4)), dp(8), dp(8), paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(0xFF66788C);
            paint.setStrokeWidth(dp(1));
            canvas.drawRoundRect(drawingRect(dp(6), dp(4), getWidth() - dp(6),
                    getHeight() - dp(4)), dp(8), dp(8), paint);
            paint.setColor(0xFFF2C94C);
            paint.setStrokeWidth(dp(3));
            canvas.drawLine(dp(14), dp(4), getWidth() - dp(14), dp(4), paint);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0xFFF2C94C);
            paint.setTypeface(Typeface.DEFAULT_BOLD);
            paint.setTextSize(dp(20));
            canvas.drawText(page == EDIT_SETTINGS ? "Settings" : "Favorites / History",
                    dp(20), dp(36), paint);
        }
        if (page == 3) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0xFF202B38);
            canvas.drawRoundRect(drawingRect(dp(10), dp(8), getWidth() - dp(10),
                    getHeight() - dp(4)), dp(12), dp(12), paint);
            paint.setColor(ink);
            paint.setTypeface(Typeface.DEFAULT_BOLD);
            paint.setTextSize(dp(17));
            canvas.drawText("Help / About", dp(20), dp(36), paint);
            paint.setTypeface(Typeface.DEFAULT);
            paint.setTextSize(dp(15));
            // Help text is clipped to the viewport and shifted up by the scroll, at the same 23 dp
            // spacing used for its content height.
            int save = canvas.save();
            canvas.clipRect(dp(20), listTop(), getWidth() - dp(20),
                    listBottom());
            float y = listTop() + dp(20) - favoritesScroll;
            for (String line : helpLines()) {
                canvas.drawText(line, dp(20), y, paint);
                y += dp(23);
            }
            canvas.restoreToCount(save);
        }
        if (page == EDIT_SETTINGS) {
            int save = canvas.save();
            canvas.clipRect(0, listTop(), getWidth(), listBottom());
            paint.setTextAlign(Paint.Align.LEFT);
            // Settings cards: the first ends at 154 dp, the second at 248 dp, and the suggestions
            // card at medicationsTop + 48 dp, just below the Medications row; these offsets must
            // track the ones refresh() uses.
            for (int index = 0; index < SETTINGS_TITLES.length; index++) {
                float top = dp(SETTINGS_TOPS[index]) - favoritesScroll;
                float bottom = dp(index == 0 ? 154
                        : index == 1 ? 248
                        : (getWidth() < dp(380) ? 6 : 3) * 42 + 480 + 60)
                        - favoritesScroll;
                paint.setColor(0xFF202B38);
                canvas.drawRoundRect(drawingRect(dp(12), top,
                        getWidth() - dp(12), bottom), dp(6), dp(6), paint);
                paint.setColor(0xFFF2C94C);
                paint.setStrokeWidth(dp(1.5f));
                canvas.drawLine(dp(16), top, getWidth() - dp(16), top, paint);
                paint.setTypeface(Typeface.DEFAULT_BOLD);
                paint.setTextSize(dp(15));
                canvas.drawText(SETTINGS_TITLES[index], dp(24),
                        dp(SETTINGS_POSITIONS[index]) - favoritesScroll, paint);
            }
            // Letter case card at medicationsTop + 66..146 holds the mixed-case row at +102..+138.
            // The backspace card at +166..+326 holds the options at +200, +242 and +284.
            float casingTop = (getWidth() < dp(380) ? 6 : 3) * 42 + 480 + 12 + 66;
            paint.setColor(0xFF202B38);
            canvas.drawRoundRect(drawingRect(dp(12), dp(casingTop) - favoritesScroll,
                    getWidth() - dp(12), dp(casingTop + 80) - favoritesScroll),
                    dp(6), dp(6), paint);
            paint.setColor(0xFFF2C94C);
            paint.setStrokeWidth(dp(1.5f));
            canvas.drawLine(dp(16), dp(casingTop) - favoritesScroll,
                    getWidth() - dp(16), dp(casingTop) - favoritesScroll, paint);
            paint.setTextSize(dp(15));
            paint.setTypeface(Typeface.DEFAULT_BOLD);
            canvas.drawText("Letter case", dp(24),
                    dp(casingTop + 22) - favoritesScroll, paint);
            float backspaceTop = casingTop + 100;
            paint.setColor(0xFF202B38);
            canvas.drawRoundRect(drawingRect(dp(12), dp(backspaceTop) - favoritesScroll,
                    getWidth() - dp(12), dp(backspaceTop + 160) - favoritesScroll),
                    dp(6), dp(6), paint);
            paint.setColor(0xFFF2C94C);
            canvas.drawLine(dp(16), dp(backspaceTop) - favoritesScroll,
                    getWidth() - dp(16), dp(backspaceTop) - favoritesScroll, paint);
            canvas.drawText("Backspace", dp(24),
                    dp(backspaceTop + 22) - favoritesScroll, paint);
            // Outlines frame the echo pair and the vibrate option; echoRight is the right edge
            // refresh() gives ECHO WORDS before trimming, and the second frame starts 8 dp after
            // it.
            float echoRight = getWidth() - dp(getWidth() < dp(380) ? 112 : 120);
            float secondLeft = dp(8) + echoRight;
            paint.setColor(0xFF66788C);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(dp(1));
            canvas.drawRoundRect(drawingRect(dp(24), dp(208) - favoritesScroll,
                    echoRight, dp(244) - favoritesScroll), dp(5), dp(5), paint);
            canvas.drawRoundRect(drawingRect(secondLeft, dp(208) - favoritesScroll,
                    getWidth() - dp(24), dp(244) - favoritesScroll), dp(5), dp(5), paint);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(ink);
            paint.setTypeface(Typeface.DEFAULT_BOLD);
            paint.setTextSize(dp(12));
            canvas.drawText("ECHO:", dp(30), dp(231) - favoritesScroll, paint);
            paint.setTypeface(Typeface.DEFAULT);
            canvas.drawText("Choose which groups appear in suggestions.", dp(24),
                    dp(312) - favoritesScroll, paint);
            canvas.drawText("Shared words need only one enabled group.", dp(24),
                    dp(330) - favoritesScroll, paint);
            canvas.restoreToCount(save);
        }
        if (page == FAVORITES && !favoriteEmptyText.isEmpty()) {
            paint.setTextSize(dp(16));
            canvas.drawText(favoriteEmptyText, dp(12), listTop() + dp(48), paint);
        }
        // The store's status line sits above the bottom buttons, shortened two characters at a
        // time with an ellipsis until it fits; it is hidden while the bulk bar uses that space.
        if (page == FAVORITES && !bulkOffer && !bulkSelecting) {
            paint.setTextSize(dp(11));
            String status = ime.favoriteStore.status();
            while (paint.measureText(status) > getWidth() - dp(20) && status.length() > 2)
                status = status.substring(0, status.length() - 2) + "…";
            canvas.drawText(status, dp(18), getHeight() - dp(64), paint);
        }
        if (page == 0) {
            Key echoLetters = null;
            Key echoWords = null;
            for (Key key : keys) {
                if (key.id == 11) echoLetters = key;
                if (key.id == 12) echoWords = key;
            }
            if (echoLetters != null && echoWords != null) {
                RectF group = drawingRect(echoLetters.rect.left, echoLetters.rect.top,
                        echoWords.rect.right, echoWords.rect.bottom);
                // Draw one shared frame around the paired echo controls.
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(0xFF202B38);
                canvas.drawRoundRect(group, dp(7), dp(7), paint);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(dp(1));
                paint.setColor(0xFF66788C);
                canvas.drawRoundRect(group, dp(7), dp(7), paint);
                paint.setStyle(Paint.Style.FILL);
            }
        }
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        for (Key key : keys) {
            // save stays 0 for keys that are not clipped; canvas.save() returns at least 1, so 0
            // means there is nothing to restore.
            int save = 0;
            if (listKey(key)) {
                save = canvas.save();
                canvas.clipRect(0, listTop(), getWidth(), listBottom());
            }
            // Section headers draw as accent text followed by a rule to the key's right edge.
            if (page == FAVORITES && (key.id == 240 || key.id == 241)) {
                paint.setStyle(Paint.Style.FILL);
                paint.setTextAlign(Paint.Align.LEFT);
                paint.setTextSize(dp(12));
                paint.setColor(0xFFF2C94C);
                canvas.drawText(key.label, key.rect.left, key.rect.centerY()
                        - (paint.ascent() + paint.descent()) / 2, paint);
                float lineStart = key.rect.left + paint.measureText(key.label)
                        + dp(10);
                paint.setColor(0xFF66788C);
                paint.setStrokeWidth(dp(1));
                canvas.drawLine(lineStart, key.rect.centerY(),
                        key.rect.right, key.rect.centerY(), paint);
                canvas.restoreToCount(save);
                continue;
            }
            // A key is highlighted when it is the dwell candidate, holds input or accessibility
            // focus, or is the selected help or favorites tab.
            boolean focus = (active != null && active.id == key.id)
                    || inputFocus == key.id || accessibilityFocus == key.id
                    || (page == 3 && key.id == 301 + helpTab)
                    || (page == FAVORITES && key.id == 230 + (favoriteTab == 1 ? 1 : 0));
            // Suggestion slots draw as plain text cut to fit, in the highlight colour and
            // underlined when focused.
            if (key.id >= 20 && key.id <= 22) {
                paint.setStyle(Paint.Style.FILL);
                paint.setTypeface(Typeface.DEFAULT);
                paint.setColor(focus ? blue : ink);
                paint.setTextAlign(Paint.Align.CENTER);
                paint.setTextSize(dp(14));
                String label = key.label;
                while (paint.measureText(label) > key.rect.width() - dp(8) && label.length() > 2)
                    label = label.substring(0, label.length() - 2) + "…";
                canvas.drawText(label, key.rect.centerX(), key.rect.centerY()
                        - (paint.ascent() + paint.descent()) / 2, paint);
                if (focus) {
                    paint.setStrokeWidth(dp(2));
                    float textWidth = paint.measureText(label) / 2;
                    canvas.drawLine(key.rect.centerX() - textWidth, key.rect.bottom - dp(4),
                            key.rect.centerX() + textWidth, key.rect.bottom - dp(4), paint);
                }
                paint.setTypeface(Typeface.DEFAULT_BOLD);
                if (save != 0) canvas.restoreToCount(save);
                continue;
            }
            boolean tabControl = page == FAVORITES && (key.id == 230 || key.id == 231);
            boolean selectedTab = tabControl && key.id == 230 + (favoriteTab == 1 ? 1 : 0);
            // cursor marks light buttons with dark text: every key on page 0, the CLOSE buttons
            // and the favorites reorder button.
            boolean cursor = page == 0 || key.id == 205 || key.id == 401
                    || key.id == 300 || (page == FAVORITES && favoriteTab == 0 && key.id == 203);
            paint.setStyle(Paint.Style.FILL);
            // Button backgrounds are drawn for fixed controls and the reorder button, but not for
            // list rows, echo controls, the sign, the earlier-favorites link, checkbox rows or the
            // slider, which draw their own look.
            if ((!listKey(key) || (page == FAVORITES && favoriteTab == 0 && key.id == 203))
                    && key.id != 11 && key.id != 12 && key.id != 151 && key.id != 206
                    && !key.selectionBox && !key.slider) {
                paint.setColor(tabControl ? selectedTab ? 0xFFF2C94C : focus ? 0xFFFFF4BD : 0xFF202B38
                        : !cursor ? focus ? 0xFF344253 : 0xFF202B38
                        : !key.enabled ? 0xFF202B38 : focus ? 0xFFFFF4BD : 0xFFF5F7FA);
                canvas.drawRoundRect(key.rect, dp(7), dp(7), paint);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(dp(focus ? 2 : 1));
                paint.setColor(focus ? 0xFFF2C94C : 0xFF66788C);
                canvas.drawRoundRect(key.rect, dp(7), dp(7), paint);
            }
            paint.setStyle(Paint.Style.FILL);
            // A focused list row gets a darker fill instead of a border.
            if (listKey(key) && focus) {
                paint.setColor(0xFF344253);
                canvas.drawRoundRect(key.rect, dp(5), dp(5), paint);
            }
            // favoriteKeys holds only base ids, so this rule is drawn once per row, under its text
            // key.
            if (listKey(key) && favoriteKeys.containsValue(key.id)) {
                paint.setColor(0xFF344253);
                paint.setStrokeWidth(dp(1));
                canvas.drawLine(dp(8), key.rect.bottom + dp(2), getWidth() - dp(8),
                        key.rect.bottom + dp(2), paint);
            }
            // The track runs from 100 dp after the key's left edge to 14 dp before its right edge,
            // the span select() maps back to a value; the thumb sits at dwell / 3000 along it, so
            // 1500 ms is the midpoint and tap mode the left end.
            if (key.slider) {
                float left = key.rect.left + dp(100), right = key.rect.right - dp(14);
                float middle = key.rect.centerY();
                float thumb = left + (right - left)
                        * (ime.tap ? 0 : ime.dwell) / 3000;
                paint.setTextAlign(Paint.Align.LEFT);
                paint.setColor(ink);
                paint.setTextSize(dp(12));
                canvas.drawText(ime.tap ? "Tap mode" : "Dwell "
                                + String.format(Locale.US, "%.1f s", ime.dwell / 1000f),
                        key.rect.left + dp(10), middle - (paint.ascent() + paint.descent()) / 2, paint);
                paint.setStrokeCap(Paint.Cap.ROUND);
                paint.setStrokeWidth(dp(3));
                paint.setColor(0xFF66788C);
                canvas.drawLine(left, middle, right, middle, paint);
                paint.setColor(blue);
                canvas.drawLine(left, middle, thumb, middle, paint);
                canvas.drawCircle(thumb, middle, dp(7), paint);
                paint.setStrokeCap(Paint.Cap.BUTT);
                if (save != 0) canvas.restoreToCount(save);
                continue;
            }
            // Caps lock shows a filled key with the symbol and a small CAPS caption.
            if (page == 0 && key.id == 80 && ime.shiftMode == 2) {
                paint.setColor(0xFFF2C94C);
                canvas.drawRoundRect(key.rect, dp(7), dp(7), paint);
                paint.setColor(bg);
                paint.setTextAlign(Paint.Align.CENTER);
                paint.setTextSize(dp(20));
                canvas.drawText("⇪", key.rect.centerX(), key.rect.centerY() - dp(1), paint);
                paint.setTextSize(dp(9));
                canvas.drawText("CAPS", key.rect.centerX(), key.rect.bottom - dp(5), paint);
                if (save != 0) canvas.restoreToCount(save);
                continue;
            }
            // The sign area keeps a 1500 by 400 aspect, at most 180 dp wide and shrunk to the
            // key's height if needed: a 300 by 60 px key at density 2 gives 300 by 80, too tall,
            // so 225 by 60. The drawable is then scaled to that height by its own aspect ratio and
            // clipped to the area.
            if (key.id == 151) {
                float signHeight = 400, signWidth = 1500;
                float drawWidth = Math.min(dp(180), key.rect.width());
                float drawHeight = signHeight * drawWidth / signWidth;
                if (drawHeight > key.rect.height()) {
                    drawHeight = key.rect.height();
                    drawWidth = signWidth * drawHeight / signHeight;
                }
                int signSave = canvas.save();
                canvas.clipRect(key.rect.centerX() - drawWidth / 2f,
                        key.rect.centerY() - drawHeight / 2f,
                        key.rect.centerX() + drawWidth / 2f,
                        key.rect.centerY() + drawHeight / 2f);
                // Scale the banner by its own aspect ratio and clip it to the sign area.
                float logoWidth = companySign.getIntrinsicWidth()
                        * drawHeight / companySign.getIntrinsicHeight();
                companySign.setBounds((int) (key.rect.centerX() - logoWidth / 2),
                        (int) (key.rect.centerY() - drawHeight / 2),
                        (int) (key.rect.centerX() + logoWidth / 2),
                        (int) (key.rect.centerY() + drawHeight / 2));
                companySign.draw(canvas);
                canvas.restoreToCount(signSave);
                if (focus) {
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setColor(blue);
                    paint.setStrokeWidth(dp(2));
                    canvas.drawRoundRect(key.rect, dp(3), dp(3), paint);
                    paint.setStyle(Paint.Style.FILL);
                }
                // The sign is never a list key, so there is no clip to restore.
                continue;
            }
            // Cursor and backspace use tinted drawables up to 28 dp, paler when disabled; page 0
            // keys are never clipped, so nothing is restored.
            if (page == 0 && (key.id == 81 || key.id == 89 || key.id == 95)) {
                Drawable arrow = key.id == 81 ? leftIcon : key.id == 89
                        ? rightIcon : backspaceIcon;
                arrow.setTint(key.enabled ? 0xFF111827 : 0xFFAEB9C6);
                int size = (int) Math.min(dp(28), Math.min(key.rect.width(),
                        key.rect.height()) - dp(6));
                arrow.setBounds((int) key.rect.centerX() - size / 2,
                        (int) key.rect.centerY() - size / 2,
                        (int) key.rect.centerX() + size / 2,
                        (int) key.rect.centerY() + size / 2);
                arrow.draw(canvas);
                continue;
            } else if (key.id == 150 || key.id == 111) {
                Drawable icon = key.id == 150 ? helpIcon : settingsIcon;
                int size = (int) Math.min(dp(30), key.rect.height() - dp(6));
                icon.setBounds((int) key.rect.centerX() - size / 2,
                        (int) key.rect.centerY() - size / 2,
                        (int) key.rect.centerX() + size / 2,
                        (int) key.rect.centerY() + size / 2);
                icon.draw(canvas);
            } else if (key.id == 10 && !symbols) {
                paint.setColor(0xFF111827);
                paint.setTextAlign(Paint.Align.CENTER);
                paint.setTextSize(dp(11));
                canvas.drawText("123", key.rect.centerX(), key.rect.centerY() - dp(2), paint);
                canvas.drawText("@#$", key.rect.centerX(), key.rect.centerY() + dp(11), paint);
            } else if (key.id == 13) {
                int size = (int) Math.min(dp(32), key.rect.height() - dp(6));
                favoriteIcon.setBounds((int) key.rect.centerX() - size / 2,
                        (int) key.rect.centerY() - size / 2,
                        (int) key.rect.centerX() + size / 2,
                        (int) key.rect.centerY() + size / 2);
                favoriteIcon.draw(canvas);
            } else {
                // Speak controls draw a speaker outline with one sound arc.
                if (key.icon == 3) {
                    paint.setColor(ink);
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setStrokeWidth(dp(2));
                    float centerX = key.rect.centerX(), centerY = key.rect.centerY();
                    Path speaker = drawingPath();
                    speaker.moveTo(centerX - dp(9), centerY - dp(4));
                    speaker.lineTo(centerX - dp(4), centerY - dp(4));
                    speaker.lineTo(centerX + dp(2), centerY - dp(9));
                    speaker.lineTo(centerX + dp(2), centerY + dp(9));
                    speaker.lineTo(centerX - dp(4), centerY + dp(4));
                    speaker.lineTo(centerX - dp(9), centerY + dp(4));
                    speaker.close();
                    canvas.drawPath(speaker, paint);
                    canvas.drawArc(drawingRect(centerX,
                            centerY - dp(9), centerX + dp(14), centerY + dp(9)),
                            -60, 120, false, paint);
                    paint.setStyle(Paint.Style.FILL);
                    if (save != 0) canvas.restoreToCount(save);
                    continue;
                }
                if (key.icon == 1 || key.icon == 2 || key.icon == 4) {
                    drawFavoriteIcon(canvas, key);
                    if (save != 0) canvas.restoreToCount(save);
                    continue;
                }
                if (key.icon == 5 || key.icon == 6) {
                    paint.setColor(0xFF111827);
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setStrokeWidth(dp(2));
                    paint.setStrokeCap(Paint.Cap.ROUND);
                    float centerX = key.rect.centerX(), centerY = key.rect.centerY();
                    Path arrow = drawingPath();
                    if (key.icon == 6) {
                        arrow.moveTo(centerX - dp(8), centerY);
                        arrow.lineTo(centerX - dp(2), centerY + dp(6));
                        arrow.lineTo(centerX + dp(9), centerY - dp(7));
                    } else {
                        arrow.moveTo(centerX - dp(5), centerY + dp(10));
                        arrow.lineTo(centerX - dp(5), centerY - dp(10));
                        arrow.moveTo(centerX - dp(9), centerY - dp(6));
                        arrow.lineTo(centerX - dp(5), centerY - dp(10));
                        arrow.lineTo(centerX - dp(1), centerY - dp(6));
                        arrow.moveTo(centerX + dp(5), centerY - dp(10));
                        arrow.lineTo(centerX + dp(5), centerY + dp(10));
                        arrow.moveTo(centerX + dp(1), centerY + dp(6));
                        arrow.lineTo(centerX + dp(5), centerY + dp(10));
                        arrow.lineTo(centerX + dp(9), centerY + dp(6));
                    }
                    canvas.drawPath(arrow, paint);
                    paint.setStrokeCap(Paint.Cap.BUTT);
                    paint.setStyle(Paint.Style.FILL);
                    if (save != 0) canvas.restoreToCount(save);
                    continue;
                }
                paint.setTypeface(Typeface.DEFAULT_BOLD);
                // Text colour: the earlier-favorites link uses the accent, disabled keys are grey,
                // tabs are dark only when focused, light buttons get dark text, and everything
                // else the text colour.
                paint.setColor(key.id == 206 ? 0xFFF2C94C : !key.enabled ? 0xFFAEB9C6
                        : tabControl ? focus ? 0xFF111827 : 0xFFAEB9C6
                        : cursor ? 0xFF111827 : ink);
                paint.setTextAlign(Paint.Align.CENTER);
                // Labels over two characters use 13 dp and shorter ones 20 dp; on page 0 the size
                // is capped at 75 % of the key height so short rows still fit.
                paint.setTextSize(page == 0 ? Math.min(dp(key.label.length() > 2 ? 13 : 20),
                        key.rect.height() * 0.75f) : dp(key.label.length() > 2 ? 13 : 20));
                String label = key.id == 13 ? "↶ ♥" : key.label;
                // Echo controls draw their own checkbox from the live settings; on page 0 the
                // letters box is pushed right so the pair sits against the right edge. Text too
                // wide for its space is scaled down, so 125 px of text in 100 px is drawn at 0.8
                // of its size.
                if (key.id == 11 || key.id == 12) {
                    boolean checked = key.id == 11 ? ime.echoLetters : ime.echoWords;
                    float size = dp(16), boxLeft = key.rect.left
                            + dp(page == EDIT_SETTINGS ? 6 : 10), middle = key.rect.centerY();
                    if (key.id == 11 && page == 0) {
                        paint.setTextSize(dp(13));
                        paint.setTypeface(Typeface.DEFAULT);
                        float pairWidth = dp(6) + size + paint.measureText("Echo Letters");
                        boxLeft = Math.max(key.rect.left + dp(6), key.rect.right - dp(10) - pairWidth);
                        paint.setTypeface(Typeface.DEFAULT_BOLD);
                    }
                    RectF box = drawingRect(boxLeft, middle - size / 2,
                            boxLeft + size, middle + size / 2);
                    paint.setColor(checked ? 0xFFF2C94C : 0xFFF5F7FA);
                    canvas.drawRoundRect(box, dp(key.id >= 440 && key.id <= 442 ? 10 : 2),
                            dp(key.id >= 440 && key.id <= 442 ? 10 : 2), paint);
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setStrokeWidth(dp(1.5f));
                    paint.setColor(0xFF66788C);
                    canvas.drawRoundRect(box, dp(key.id >= 440 && key.id <= 442 ? 10 : 2),
                            dp(key.id >= 440 && key.id <= 442 ? 10 : 2), paint);
                    if (checked) {
                        paint.setColor(bg);
                        paint.setStrokeWidth(dp(2));
                        Path mark = drawingPath();
                        mark.moveTo(boxLeft + dp(3), middle);
                        mark.lineTo(boxLeft + dp(6), middle + dp(3));
                        mark.lineTo(boxLeft + dp(11), middle - dp(4));
                        canvas.drawPath(mark, paint);
                    }
                    paint.setStyle(Paint.Style.FILL);
                    paint.setColor(focus ? blue : ink);
                    paint.setTextAlign(Paint.Align.LEFT);
                    paint.setTypeface(Typeface.DEFAULT);
                    paint.setTextSize(dp(page == EDIT_SETTINGS ? 12 : 14));
                    String value = page == EDIT_SETTINGS
                            ? key.id == 11 ? "Letters" : "Words"
                            : key.id == 11 ? "Echo Letters" : "Echo Words";
                    float textRight = key.rect.right - boxLeft - size - dp(8);
                    if (paint.measureText(value) > textRight)
                        paint.setTextSize(paint.getTextSize() * textRight
                                / paint.measureText(value));
                    canvas.drawText(value, boxLeft + size + dp(6),
                            middle - (paint.ascent() + paint.descent()) / 2, paint);
                    paint.setTypeface(Typeface.DEFAULT_BOLD);
                    if (save != 0) canvas.restoreToCount(save);
                    continue;
                }
                // Favorite row text and checkbox rows are drawn left-aligned.
                boolean checkboxKey = listKey(key) && favoriteKeys.containsValue(key.id);
                boolean optionKey = checkboxKey || key.selectionBox;
                if (optionKey) {
                    paint.setTextAlign(Paint.Align.LEFT);
                    paint.setTypeface(page == EDIT_SETTINGS ? Typeface.DEFAULT : Typeface.DEFAULT_BOLD);
                    paint.setTextSize(dp(key.id == 14 ? 12 : 14));
                }
                // Radio options 440 to 442 get a round box with a dot when chosen; other boxes are
                // square with a tick, or a dash when mixed.
                if (key.selectionBox) {
                    RectF box = drawingRect(key.rect.left + dp(key.id == 14 ? 6 : 10),
                            key.rect.centerY() - dp(8),
                            key.rect.left + dp(key.id == 14 ? 22 : 26),
                            key.rect.centerY() + dp(8));
                    paint.setColor(key.checked || key.mixed ? 0xFFF2C94C : 0xFFF5F7FA);
                    canvas.drawRoundRect(box, dp(key.id >= 440 && key.id <= 442 ? 10 : 2),
                            dp(key.id >= 440 && key.id <= 442 ? 10 : 2), paint);
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setStrokeWidth(dp(1.5f));
                    paint.setColor(0xFF66788C);
                    canvas.drawRoundRect(box, dp(key.id >= 440 && key.id <= 442 ? 10 : 2),
                            dp(key.id >= 440 && key.id <= 442 ? 10 : 2), paint);
                    if (key.mixed) {
                        paint.setColor(bg);
                        paint.setStrokeWidth(dp(2));
                        canvas.drawLine(box.left + dp(3), box.centerY(),
                                box.right - dp(3), box.centerY(), paint);
                    }
                    if (key.checked && key.id >= 440 && key.id <= 442) {
                        paint.setStyle(Paint.Style.FILL);
                        paint.setColor(bg);
                        canvas.drawCircle(box.centerX(), box.centerY(), dp(3), paint);
                    } else if (key.checked) {
                        paint.setColor(bg);
                        paint.setStrokeWidth(dp(2));
                        Path mark = drawingPath();
                        mark.moveTo(box.left + dp(3), box.centerY());
                        mark.lineTo(box.left + dp(6), box.centerY() + dp(3));
                        mark.lineTo(box.left + dp(11), box.centerY() - dp(4));
                        canvas.drawPath(mark, paint);
                    }
                    paint.setStyle(Paint.Style.FILL);
                    paint.setColor(key.enabled ? ink : 0xFFAEB9C6);
                }
                // Wrapped phrases are centred vertically, inset 34 dp beside a checkbox or 10 dp
                // otherwise.
                if (key.textLayout != null) {
                    int textSave = canvas.save();
                    canvas.translate(key.rect.left + dp(key.selectionBox ? 34 : 10),
                            key.rect.centerY() - key.textLayout.getHeight() / 2f);
                    key.textLayout.draw(canvas);
                    canvas.restoreToCount(textSave);
                    if (save != 0) canvas.restoreToCount(save);
                    continue;
                }
                // Single-line labels lose two characters at a time and gain an ellipsis until they
                // fit within the key less its inset.
                while (paint.measureText(label) > key.rect.width()
                        - dp(key.selectionBox ? key.id == 14 ? 30 : 40 : optionKey ? 16 : 6)
                        && label.length() > 2)
                    label = label.substring(0, label.length() - 2) + "…";
                // The earlier-favorites link is underlined.
                if (key.id == 206) {
                    paint.setStrokeWidth(dp(1));
                    float width = paint.measureText(label);
                    canvas.drawLine(key.rect.centerX() - width / 2,
                            key.rect.centerY() + dp(10), key.rect.centerX() + width / 2,
                            key.rect.centerY() + dp(10), paint);
                }
                canvas.drawText(label, optionKey ? key.rect.left + dp(
                                key.selectionBox ? key.id == 14 ? 28 : 34 : 10)
                                : key.rect.centerX(),
                        key.slider ? key.rect.top + dp(23)
                                : key.rect.centerY() - (paint.ascent() + paint.descent()) / 2,
                        paint);
            }
            if (save != 0) canvas.restoreToCount(save);
        }
        // The typing status line sits between the character rows and the bottom strip.
        if (page == 0) {
            paint.setTypeface(Typeface.DEFAULT_BOLD);
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setTextSize(dp(11));
            paint.setColor(0xFFF2C94C);
            String status = typingStatus();
            while (paint.measureText(status) > getWidth() - dp(16) && status.length() > 2)
                status = status.substring(0, status.length() - 2) + "…";
            canvas.drawText(status, getWidth() / 2f, getHeight() - dp(47), paint);
        }
        // Accent rule under the favorites tabs.
        if (page == FAVORITES) {
            paint.setColor(0xFFF2C94C);
            paint.setStrokeWidth(dp(1.5f));
            canvas.drawLine(dp(12), dp(96), getWidth() - dp(12), dp(96), paint);
        }
        // Scrollbar handle: its length is viewport squared over content height, at least 20 dp,
        // and its top moves in proportion to the scroll. With a 400 px viewport, 1000 px of
        // content and scroll 300 of 600, the handle is 160 px long and starts 120 px below
        // listTop().
        if ((page == FAVORITES || page == 3 || page == EDIT_SETTINGS)
                && maxFavoritesScroll() > 0) {
            float viewport = listBottom() - listTop();
            float handleHeight = Math.max(dp(20),
                    viewport * viewport / favoritesContentHeight);
            float handleTop = listTop()
                    + (viewport - handleHeight) * favoritesScroll / maxFavoritesScroll();
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0xFF66788C);
            canvas.drawRoundRect(drawingRect(getWidth() - dp(3), handleTop,
                    getWidth() - dp(1), handleTop + handleHeight), dp(1), dp(1), paint);
        }
        // A separate balloon layer calls drawBalloons() itself.
        if (balloonLayer == null) {
            drawBalloons(canvas, 0, 0, getWidth(), false);
        }
    }

    /**
     * Draws the balloon for a just-accepted key, or else for the dwell candidate; in tap mode a
     * candidate gets no balloon unless it needs a minimum hold. The offsets place key coordinates
     * in the caller's canvas, so a separate layer can draw it.
     */
    void drawBalloons(Canvas canvas, float contentX, float contentY, float availableWidth,
            boolean canvasReset) {
        if (ime == null || getVisibility() != VISIBLE) return;
        Key feedback = confirmedKey != null ? confirmedKey : active;
        if (feedback == null || confirmedKey == null && ime.tap
                && feedback.minimumDwell == 0) return;
        float elapsed = SystemClock.uptimeMillis() - confirmedAt;
        // Progress fills over the larger of the key's minimum and KeyboardPolicy.dwellMillis(),
        // and is full once accepted or latched; 200 ms into an 800 ms requirement it is 0.25.
        float progress = confirmedKey != null || latched ? 1 : Math.min(1f, (float) (SystemClock.uptimeMillis()
                        - started)
                        / Math.max(feedback.minimumDwell, KeyboardPolicy.dwellMillis(ime.dwell)));
        // The confirmation part grows over the first 120 ms after acceptance.
        acceptanceBalloon.draw(canvas, availableWidth,
                feedback.rect.centerX() + contentX,
                feedback.rect.top + contentY,
                confirmedKey != null ? feedback.label : balloonLabel(feedback),
                progress, confirmedKey == null ? 0f : Math.min(1f, elapsed / 120f),
                density, canvasReset,
                balloonLayer == null ? getHeight() : balloonLayer.getHeight(),
                feedback.rect.bottom + contentY);
        // Frames keep being requested for 300 ms after acceptance so the confirmation finishes
        // animating with no further input.
        if (confirmedKey != null && elapsed < 300) {
            if (balloonLayer != null) balloonLayer.postInvalidateOnAnimation();
            else postInvalidateOnAnimation();
        }
    }

    /**
     * The slider's balloon shows the value under the finger instead of its label, so a sliderValue
     * of 1500 gives 1.5 sec.
     */
    private String balloonLabel(Key key) {
        return key.slider ? sliderValue == 0 ? "TAP MODE"
                : String.format(Locale.US, "%.1f sec", sliderValue / 1000f)
                : key.dwellLabel;
    }

    /**
     * The balloon uses a copy of the key so a rebuild cannot change it. Navigation keys on page 0
     * and panel buttons are direct: their action waits 300 ms in pendingAction while input is
     * blocked, so the confirmation shows before the layout changes. Typing keys, the slider,
     * checkbox rows and the echo and vibrate toggles act at once, and the delayed runnable only
     * clears the confirmation if no newer acceptance or pending action replaced it.
     */
    private void accept(Key key) {
        confirmationStatus = balloonLabel(key) + " accepted";
        confirmedKey = new Key(key.id, balloonLabel(key),
                new RectF(key.rect), key.action, false, false);
        confirmedAt = SystemClock.uptimeMillis();
        ime.acceptedFeedback();
        boolean direct = page == 0 && (key.id == 10 || key.id == 13
                || key.id == 111 || key.id == 150 || key.id == 151)
                || (page != 0 && !key.slider && !key.selectionBox
                && key.id != 11 && key.id != 12 && key.id != 14);
        Runnable action;
        if (direct) {
            pendingAction = key.action;
            action = completeAction;
        } else {
            key.action.run();
            action = () -> {
                if (pendingAction == null && SystemClock.uptimeMillis() - confirmedAt >= 300) {
                    confirmedKey = null;
                    invalidate();
                }
            };
        }
        postDelayed(action, 300);
        invalidate();
    }

    /**
     * First enabled key containing the point; list keys count only inside the viewport, so a row
     * part scrolled under a header or bottom button cannot be hit.
     */
    private Key hit(float x, float y) {
        for (Key key : keys)
            if (key.enabled && key.rect.contains(x, y)
                    && (!listKey(key) || y >= listTop() && y < listBottom())) return key;
        return null;
    }

    /**
     * Moves the candidate to the key under the point. The slider value maps the finger over the
     * track into 0 to 3000 ms in steps of 100: on a 186 px track, x 93 px in gives 93 * 3000 / 186
     * = 1500. Staying on the same key, with the same slider value, keeps the dwell timer running;
     * anything else restarts it.
     */
    private void select(float x, float y) {
        if (pendingAction != null) return;
        if (waitForLift) return;
        if (blockedTarget != null) {
            if (blockedTarget.contains(x, y)) return;
            blockedTarget = null;
        }
        Key key = hit(x, y);
        int value = key != null && key.slider ? Math.max(0, Math.min(3000, Math.round(
                (x - key.rect.left - dp(100)) * 3000f / (key.rect.width() - dp(114)) / 100) * 100))
                : 0;
        if ((active == null ? -1 : active.id) == (key == null ? -1 : key.id)
                && (key == null || !key.slider || value == sliderValue)) return;
        confirmedKey = null;
        active = key;
        sliderValue = value;
        candidateStatus = active == null ? "" : "Candidate: " + balloonLabel(active);
        started = SystemClock.uptimeMillis();
        latched = false;
        repeatAt = 0;
        backspaceCount = 0;
        removeCallbacks(frame);
        // The dwell timer runs only where dwell applies; in tap mode the key is just highlighted
        // and acts on release.
        if (active != null && (!ime.tap || active.minimumDwell > 0)) postOnAnimation(frame);
        invalidate();
    }

    /**
     * Held as one object so removeCallbacks() can cancel it.
     */
    private final Runnable frame = this::tick;

    /**
     * Runs each animation frame while a pointer or hover rests on a candidate. Once held long
     * enough it accepts the key and schedules the first repeat; after that, a repeating key reruns
     * its action directly at each interval without a new balloon. Backspace takes its interval
     * from the policy with the running count; other keys repeat every half dwell, never faster
     * than 100 ms, so a 600 ms dwell repeats every 300 ms.
     */
    private void tick() {
        if (waitForLift || active == null || (!pressed && !hovering)) return;
        long now = SystemClock.uptimeMillis();
        int required = Math.max(active.minimumDwell, KeyboardPolicy.dwellMillis(ime.dwell));
        if (!latched && now - started >= required) {
            Key key = active;
            latched = true;
            backspaceCount = 1;
            repeatAt = now + (key.id == 95
                    ? KeyboardPolicy.backspaceInterval(ime.dwell,
                            ime.backspaceMode, backspaceCount)
                    : Math.max(100, ime.dwell / 2));
            accept(key);
        } else if (latched && active != null && active.repeat && now >= repeatAt) {
            active.action.run();
            backspaceCount++;
            repeatAt = now + (active.id == 95
                    ? KeyboardPolicy.backspaceInterval(ime.dwell,
                            ime.backspaceMode, backspaceCount)
                    : Math.max(100, ime.dwell / 2));
        }
        invalidate();
        if (active != null && (pressed || hovering)) postOnAnimation(frame);
    }

    /**
     * While a deferred action is pending, all touch input is consumed and only release or cancel
     * ends the gesture.
     */
    @Override public boolean onTouchEvent(MotionEvent event) {
        if (pendingAction != null) {
            if (event.getActionMasked() == MotionEvent.ACTION_UP
                    || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                cancel();
            }
            return true;
        }
        switch (event.getActionMasked()) {
            // Each new touch starts clean; a touch starting inside a panel's viewport may become a
            // scroll.
            case MotionEvent.ACTION_DOWN:
                cancel();
                listTouch = (page == FAVORITES || page == 3 || page == EDIT_SETTINGS)
                        && event.getY() >= listTop() && event.getY() < listBottom();
                scrollGesture = false;
                touchStartY = event.getY();
                touchScrollStart = favoritesScroll;
                pressed = true;
                pointer = event.getPointerId(0);
                select(event.getX(), event.getY());
                return true;
            // A list touch that moves over 12 dp vertically becomes a scroll for the rest of the
            // gesture: the candidate is dropped, latched stops acceptance, and the list follows
            // the finger, so dragging up 100 px scrolls 100 px further down. Otherwise the tracked
            // pointer keeps choosing candidates.
            case MotionEvent.ACTION_MOVE:
                if (listTouch && (scrollGesture || Math.abs(event.getY() - touchStartY) > dp(12))) {
                    scrollGesture = true;
                    active = null;
                    removeCallbacks(frame);
                    latched = true;
                    favoritesScroll = Math.max(0, Math.min(maxFavoritesScroll(),
                            touchScrollStart + touchStartY - event.getY()));
                    refresh();
                    return true;
                }
                int drag = event.findPointerIndex(pointer);
                if (drag >= 0) select(event.getX(drag), event.getY(drag));
                return true;
            // A scroll gesture ends with a scroll announcement. In tap mode, releasing inside the
            // current candidate runs it at once without a balloon; keys with a minimum hold act
            // only by dwelling.
            case MotionEvent.ACTION_UP:
                if (scrollGesture) {
                    cancel();
                    listTouch = false;
                    scrollGesture = false;
                    virtualEvent(-1, AccessibilityEvent.TYPE_VIEW_SCROLLED);
                    return true;
                }
                if (ime.tap && !latched && active != null && active.minimumDwell == 0
                        && active.rect.contains(event.getX(), event.getY())) {
                    ime.acceptedFeedback();
                    active.action.run();
                    performClick();
                }
                cancel();
                return true;
            // Only lifting the tracked pointer ends the gesture.
            case MotionEvent.ACTION_POINTER_UP:
                if (event.getPointerId(event.getActionIndex()) == pointer) cancel();
                return true;
            case MotionEvent.ACTION_CANCEL:
                cancel();
                return true;
        }
        return true;
    }

    /**
     * Hover lets a pointer dwell without pressing; with touch exploration on, hover goes to the
     * default handling so the screen reader receives it. Hover is ignored during a touch, and
     * leaving the view cancels.
     */
    @Override public boolean onHoverEvent(MotionEvent event) {
        AccessibilityManager manager = (AccessibilityManager)
                getContext().getSystemService(Context.ACCESSIBILITY_SERVICE);
        if (manager.isTouchExplorationEnabled()) return super.onHoverEvent(event);
        if (pressed) return true;
        if (event.getAction() == MotionEvent.ACTION_HOVER_EXIT) {
            cancel();
            return true;
        }
        hovering = true;
        select(event.getX(), event.getY());
        return true;
    }

    /**
     * The wheel scrolls panels by 52 dp per step; the axis is negated because a positive value
     * means scrolling up.
     */
    @Override public boolean onGenericMotionEvent(MotionEvent event) {
        if ((page == FAVORITES || page == 3 || page == EDIT_SETTINGS)
                && event.getAction() == MotionEvent.ACTION_SCROLL) {
            cancel();
            scrollFavorites(-event.getAxisValue(MotionEvent.AXIS_VSCROLL) * dp(52));
            return true;
        }
        return super.onGenericMotionEvent(event);
    }

    /**
     * Key actions do the work; this only performs the default click handling, including its
     * accessibility event.
     */
    @Override
    public boolean performClick() {
        super.performClick();
        return true;
    }

    /**
     * A new provider is built per request and reads keys live, so it always reflects the last
     * refresh(); the root lists every key as a virtual child, and panel pages expose scroll
     * actions.
     */
    @Override
    public AccessibilityNodeProvider getAccessibilityNodeProvider() {
        return new AccessibilityNodeProvider() {
            @Override public AccessibilityNodeInfo createAccessibilityNodeInfo(int id) {
                if (id == View.NO_ID) {
                    AccessibilityNodeInfo root = AccessibilityNodeInfo.obtain(KeyboardView.this);
                    onInitializeAccessibilityNodeInfo(root);
                    for (Key key : keys) root.addChild(KeyboardView.this, key.id);
                    if (page == FAVORITES || page == 3 || page == EDIT_SETTINGS) {
                        root.setClassName("android.widget.ScrollView");
                        root.setScrollable(true);
                        root.addAction(AccessibilityNodeInfo.ACTION_SCROLL_FORWARD);
                        root.addAction(AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD);
                    }
                    return root;
                }
                for (Key key : keys) {
                    if (key.id != id) continue;
                    AccessibilityNodeInfo node = AccessibilityNodeInfo.obtain();
                    node.setSource(KeyboardView.this, id);
                    node.setParent(KeyboardView.this);
                    node.setPackageName(getContext().getPackageName());
                    // Echo toggles, pin controls and checkbox rows are checkable; the echo ones
                    // take their state from the settings rather than the key.
                    boolean checkable = key.id == 11 || key.id == 12 || key.icon == 1 || key.selectionBox;
                    boolean heading = page == FAVORITES && (key.id == 240 || key.id == 241);
                    node.setClassName(heading ? "android.widget.TextView"
                            : (key.id >= 440 && key.id <= 442) ? "android.widget.RadioButton"
                            : checkable ? "android.widget.CheckBox"
                            : "android.widget.Button");
                    if (Build.VERSION.SDK_INT >= 28) node.setHeading(heading);
                    node.setCheckable(checkable);
                    if (checkable) node.setChecked(key.icon == 1 || key.selectionBox
                                ? key.checked : key.id == 11 ? ime.echoLetters : ime.echoWords);
                    node.setContentDescription(key.description);
                    if (Build.VERSION.SDK_INT >= 30 && key.mixed) {
                        node.setStateDescription("Partially selected");
                    }
                    node.setSelected((page == 3 && id == 301 + helpTab)
                            || (page == FAVORITES && id == 230 + (favoriteTab == 1 ? 1 : 0)));
                    node.setAccessibilityFocused(accessibilityFocus == id);
                    node.setFocused(inputFocus == id);
                    node.addAction(accessibilityFocus == id
                            ? AccessibilityNodeInfo.ACTION_CLEAR_ACCESSIBILITY_FOCUS
                            : AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS);
                    node.addAction(inputFocus == id
                            ? AccessibilityNodeInfo.ACTION_CLEAR_FOCUS
                            : AccessibilityNodeInfo.ACTION_FOCUS);
                    // Headers are reported enabled but not clickable.
                    node.setEnabled(heading || key.enabled);
                    node.setClickable(key.enabled);
                    node.setFocusable(true);
                    node.setVisibleToUser(isShown());
                    // Bounds of list keys are clipped to the viewport so a partly scrolled row
                    // reports only its visible part; screen bounds add the view's on-screen
                    // position.
                    Rect bounds = new Rect();
                    key.rect.roundOut(bounds);
                    if (listKey(key)) {
                        bounds.top = Math.max(bounds.top, (int) listTop());
                        bounds.bottom = Math.min(bounds.bottom, (int) listBottom());
                    }
                    node.setBoundsInParent(bounds);
                    int[] origin = new int[2];
                    getLocationOnScreen(origin);
                    bounds.offset(origin[0], origin[1]);
                    node.setBoundsInScreen(bounds);
                    if (key.enabled) node.addAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_CLICK);
                    return node;
                }
                return null;
            }
            // Returns the node holding the requested kind of focus, or null when no control holds
            // it.
            @Override public AccessibilityNodeInfo findFocus(int focus) {
                int id = focus == AccessibilityNodeInfo.FOCUS_ACCESSIBILITY
                        ? accessibilityFocus : inputFocus;
                return id == View.NO_ID ? null : createAccessibilityNodeInfo(id);
            }
            // Each scroll action moves 75 % of the viewport and reports success only if the offset
            // changed, so a screen reader learns when an end is reached.
            @Override public boolean performAction(int id, int action, Bundle arguments) {
                if (id == View.NO_ID && (page == FAVORITES || page == 3
                        || page == EDIT_SETTINGS) && (
                        action == AccessibilityNodeInfo.ACTION_SCROLL_FORWARD
                        || action == AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD)) {
                    float previous = favoritesScroll;
                    cancel();
                    scrollFavorites((action == AccessibilityNodeInfo.ACTION_SCROLL_FORWARD ? 1 : -1)
                            * (listBottom() - listTop()) * 0.75f);
                    return previous != favoritesScroll;
                }
                for (Key key : keys) {
                if (key.id != id) continue;
                // Moving accessibility focus first reports it cleared from the previous control.
                if (action == AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS) {
                    if (accessibilityFocus != View.NO_ID && accessibilityFocus != id) {
                        virtualEvent(accessibilityFocus,
                                AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUS_CLEARED);
                    }
                    accessibilityFocus = id;
                    virtualEvent(id, AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED);
                    invalidate();
                    return true;
                }
                if (action == AccessibilityNodeInfo.ACTION_CLEAR_ACCESSIBILITY_FOCUS) {
                    if (accessibilityFocus != id) return false;
                    accessibilityFocus = View.NO_ID;
                    virtualEvent(id, AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUS_CLEARED);
                    invalidate();
                    return true;
                }
                if (action == AccessibilityNodeInfo.ACTION_FOCUS) {
                    requestFocus();
                    inputFocus = id;
                    virtualEvent(id, AccessibilityEvent.TYPE_VIEW_FOCUSED);
                    invalidate();
                    return true;
                }
                if (action == AccessibilityNodeInfo.ACTION_CLEAR_FOCUS) {
                    if (inputFocus != id) return false;
                    inputFocus = View.NO_ID;
                    invalidate();
                    return true;
                }
                // A click runs the action at once, skipping dwell and confirmation; the slider
                // refuses, since its value comes from a finger position.
                if (action == AccessibilityNodeInfo.ACTION_CLICK) {
                    if (key.slider || !key.enabled) return false;
                    cancel();
                    ime.acceptedFeedback();
                    key.action.run();
                    return true;
                }
                }
                return false;
            }
        };
    }
}
