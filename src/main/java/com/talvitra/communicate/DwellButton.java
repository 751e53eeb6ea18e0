/*
 * A dwell-to-click button. A touch down starts a frame loop that turns the time since the down
 * into a progress fraction. onDraw paints that fraction as a translucent bar, and when the
 * fraction reaches 1 the button calls performClick once. A move outside the bounds, any other
 * action such as up or cancel, and detaching from the window all go through stop, which clears the
 * hold, the progress and the pending frame together. When the button is disabled or the tap
 * preference is on, touches go to the ordinary Button handling, and both are checked on every
 * event.
 */
package com.talvitra.communicate;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.GradientDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.Button;

/**
 * A button that accepts as the keyboard's keys do: held for the keyboard's dwell time it clicks
 * once, with its progress filling across it. Lifted, left or scrolled away early, nothing happens.
 * In tap mode it is an ordinary press-and-release button.
 */
final class DwellButton extends Button {
    /**
     * A ColorStateList takes the first row that matches. Disabled therefore wins over pressed, and
     * the empty last row is the fallback for enabled and unpressed.
     */
    private static final int[][] STATES = {{-android.R.attr.state_enabled},
            {android.R.attr.state_pressed}, {}};
    private final SharedPreferences prefs;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * A single Runnable instance is kept so that removeCallbacks in stop can find and drop the
     * frame that is already posted.
     */
    private final Runnable frame = this::tick;
    private boolean holding;
    /**
     * Uptime of the touch down; progress is measured from here.
     */
    private long started;
    private float progress;

    DwellButton(Context context) {
        super(context);
        prefs = context.getSharedPreferences("communicate", Context.MODE_PRIVATE);
        float density = getResources().getDisplayMetrics().density;
        GradientDrawable background = new GradientDrawable();
        background.setCornerRadius(8 * density);
        // Disabled, pressed and ready each have their own fill; disabled text is dimmed too.
        background.setColor(new ColorStateList(STATES,
                new int[]{0xFF2A3340, 0xFF1E5F9E, 0xFF2878C8}));
        background.setStroke((int) (2 * density), new ColorStateList(STATES,
                new int[]{0xFF3A4552, 0xFFF2C94C, 0xFF66788C}));
        setBackground(background);
        setTextColor(new ColorStateList(STATES, new int[]{0xFF8A96A3, 0xFFF4F7FA, 0xFFF4F7FA}));
        setAllCaps(false);
        setTextSize(18);
        paint.setColor(0x66F2C94C);
    }

    /**
     * Read on every touch, so changing the setting takes effect on the next touch without
     * rebuilding the button.
     */
    private boolean tap() { return prefs.getBoolean("tap", false); }

    @Override public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() || tap()) return super.onTouchEvent(event);
        switch (event.getActionMasked()) {
            // Returning true claims the gesture, so the later moves and the up also come here.
            case MotionEvent.ACTION_DOWN:
                holding = true;
                started = SystemClock.uptimeMillis();
                progress = 0;
                setPressed(true);
                postOnAnimation(frame);
                return true;
            case MotionEvent.ACTION_MOVE:
                // Coordinates are local to the view, so it is left at any x or y below 0 or at or
                // past the width or height. Only ACTION_DOWN sets holding, so moving back inside
                // does not restart the hold.
                if (event.getX() < 0 || event.getY() < 0 || event.getX() >= getWidth()
                        || event.getY() >= getHeight()) stop();
                return true;
            // A cancel, which arrives when a scrolling parent takes over the gesture, ends the
            // hold without a click, just as an early up does.
            default:
                stop();
                return true;
        }
    }

    /**
     * Runs before performClick in tick, so the click happens with the button already released and
     * the bar cleared.
     */
    private void stop() {
        holding = false;
        progress = 0;
        removeCallbacks(frame);
        setPressed(false);
        invalidate();
    }

    private void tick() {
        if (!holding) return;
        // If dwellMillis returns 1500, then 750 ms after the down progress is 0.5 and the bar
        // covers half the width. Without a stored "dwell" value, 1500 is passed in.
        progress = (SystemClock.uptimeMillis() - started)
                / (float) KeyboardPolicy.dwellMillis(prefs.getInt("dwell", 1500));
        // The click fires on the first frame after the threshold is crossed, so the wait is the
        // dwell time rounded up to a frame.
        if (progress >= 1) {
            stop();
            performClick();
            return;
        }
        invalidate();
        postOnAnimation(frame);
    }

    /**
     * Removes the posted frame so that no click can fire after the button has left its window.
     */
    @Override protected void onDetachedFromWindow() {
        stop();
        super.onDetachedFromWindow();
    }

    @Override protected void onDraw(Canvas canvas) {
        // The bar is drawn before super.onDraw, so it lies over the background but under the
        // label. Math.min keeps it within the width.
        if (progress > 0) canvas.drawRect(0, 0, getWidth() * Math.min(1, progress), getHeight(), paint);
        super.onDraw(canvas);
    }
}
