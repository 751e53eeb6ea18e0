/*
 * Builds the keyboard's setup screen in code as one scrolling column. It holds a title,
 * explanatory text, a dwell practice view, buttons that open the system keyboard settings and
 * picker, and three sample fields. The sample fields cover plain multi-line text, a password field
 * and signed decimal numbers, so each input mode can be tried in place.
 */
package com.talvitra.communicate;

import android.app.Activity;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.provider.Settings;
import android.text.InputType;
import android.view.WindowInsets;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

public class SetupActivity extends Activity {
    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(DejStyle.BACKGROUND);
        LinearLayout b = new LinearLayout(this); b.setOrientation(LinearLayout.VERTICAL);
        // 24 dp of padding, converted to pixels with the display density.
        int p = (int) (24 * getResources().getDisplayMetrics().density);
        b.setPadding(p, p, p, p); scroll.addView(b); setContentView(scroll);
        DejStyle.window(this);
        // Pads the scroll view so content clears the system bars. On API 30 and later the bottom
        // padding also grows to the on-screen keyboard's height, so the sample fields stay visible
        // while typing. The insets are returned unconsumed.
        scroll.setOnApplyWindowInsetsListener((view, insets) -> {
            int top, bottom;
            if (android.os.Build.VERSION.SDK_INT >= 30) {
                android.graphics.Insets bars = insets.getInsets(WindowInsets.Type.systemBars());
                top = bars.top;
                bottom = Math.max(bars.bottom, insets.getInsets(WindowInsets.Type.ime()).bottom);
            } else {
                top = insets.getSystemWindowInsetTop();
                bottom = insets.getSystemWindowInsetBottom();
            }
            view.setPadding(0, top, 0, bottom);
            return insets;
        });
        TextView h = new TextView(this); h.setText(R.string.app_name); h.setTypeface(android.graphics.Typeface.MONOSPACE, android.graphics.Typeface.BOLD);
        h.setTextSize(30); h.setTextColor(0xfff2c94c); b.addView(h);
        text(b, "A forgiving keyboard for your Android apps. By using an adjustable dwell time rather than an immediate keypress, it gives you time to find the right key and stay there before accepting it. Touch a key and stay until its balloon finishes filling. Slide or poke around as much as you need to find the key you want. A green checkmark confirms acceptance.");
        b.addView(new DwellPracticeView(this));
        text(b, "Watch A repeat, then try holding B for three seconds. This practice never types text or changes your settings. Scroll normally through the examples.\n\n1. Enable Communicate in Android\u2019s keyboard settings.\n2. Select it as your input method.\n3. Try the fields below or open another app.\n\nHold the gear for at least one second to open Keyboard settings. Choose a comfortable dwell time, or Tap mode for normal press-and-release typing. Help/About explains the remaining controls.");
        button(b, "1. Enable keyboard", () -> startActivity(new Intent(Settings.ACTION_INPUT_METHOD_SETTINGS)));
        // Opens the system input-method picker so the user can switch to this keyboard.
        button(b, "2. Choose keyboard", () -> ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).showInputMethodPicker());
        field(b, "Try typing here", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        // Text class with password variation, which `KeyboardPolicy.isPrivate` treats as private.
        field(b, "Password: privacy mode", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        // The number variation here is not the password one, so this field is not private.
        field(b, "Numeric entry", InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        text(b, "Favorites are a separate local keyboard feature. Use Android Share \u2192 Add to Favorites or Pin Favorite. General typing and sending messages never create Favorites or keyboard message history. Communicate web history remains unchanged. Favorites persist locally; there is no sync, network access, or backup.\n\nPinned favorites stay in manual order, with new pins at the top. Use Reorder Pins to change their order. Unpinned Favorites ranks by use with a 30-day half-life. There is no limit and no automatic deletion. A use is a successful favorite insertion or a share matching an existing favorite. New shares do not count as uses.\n\nPrivate fields disable speech, suggestions, and Favorites access. Speech/echo needs an installed offline Android TTS voice. This prototype still needs physical-device and assistive-technology testing.");
    }

    private void text(LinearLayout b, String s) {
        TextView t = new TextView(this); t.setText(s); t.setTextColor(0xfff4f7fa); t.setTextSize(16);
        // Padding is in raw pixels here, not dp.
        t.setPadding(0, 16, 0, 16); b.addView(t);
    }

    private void button(LinearLayout b, String s, Runnable r) {
        // The click runs the given action; the label is the text that is passed in.
        DwellButton d = new DwellButton(this); d.setText(s); d.setOnClickListener(v -> r.run()); b.addView(d);
    }

    private void field(LinearLayout b, String hint, int type) {
        EditText f = new EditText(this); f.setHint(hint); f.setTextColor(0xfff4f7fa);
        f.setHintTextColor(0xffaeb9c6);
        f.setBackgroundTintList(ColorStateList.valueOf(0xff2878c8));
        f.setInputType(type);
        // Each sample field shows at least two lines.
        f.setMinLines(2); b.addView(f);
    }
}
