package com.talvitra.communicate;

import android.app.Activity;
import android.os.Build;
import android.view.View;
import android.view.Window;

/** The window look shared by the setup and share pages. */
final class DejStyle {
    static final int BACKGROUND = 0xff121820;

    private DejStyle() {}

    /**
     * Dark system bars in the page colour, and content drawn under them: each page pads itself by
     * the bar insets in its own listener.
     */
    static void window(Activity activity) {
        Window window = activity.getWindow();
        window.setStatusBarColor(BACKGROUND);
        window.setNavigationBarColor(BACKGROUND);
        window.getDecorView().setBackgroundColor(BACKGROUND);
        if (Build.VERSION.SDK_INT >= 30) window.setDecorFitsSystemWindows(false);
        else window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
    }
}
