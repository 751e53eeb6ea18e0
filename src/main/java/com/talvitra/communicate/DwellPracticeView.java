/*
 * A practice strip run by one frame loop. The loop starts on attach and is removed on detach; each
 * frame it checks B's hold timer and redraws. onDraw derives A's looping demonstration only from
 * the time since attach. A hold starts only when a touch lands on key B. Leaving B, lifting or a
 * cancel ends the hold, while three seconds of holding make the tick mark B accepted, update the
 * content description and announce it. Both keys share one AcceptanceBalloon, which is clipped to
 * this view's width and height.
 */
package com.talvitra.communicate;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

/**
 * The setup screen's dwell practice: an A key whose balloon fills and confirms by itself over and
 * over, and a B key that accepts after a three-second hold. It never types text or changes a
 * setting, and a vertical drag still scrolls the page, which cancels the hold.
 */
final class DwellPracticeView extends View {
    /**
     * Milliseconds that B must stay held, counted from the uptime of the down.
     */
    private static final int HOLD = 3000;
    /** The A demonstration fills for 1.5 s, shows its check for 0.8 s and rests 0.7 s. */
    private static final int DEMO_FILL = 1500, DEMO_CYCLE = 3000;
    private final AcceptanceBalloon balloon = new AcceptanceBalloon();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF keyA = new RectF(), keyB = new RectF();
    private final float density;
    private final Runnable frame = this::tick;
    /**
     * shownAt anchors A's demonstration cycle and started is the time of B's down. acceptedAt
     * stays 0 until B is accepted and is set back to 0 on each new down.
     */
    private long shownAt, started, acceptedAt;
    private boolean holding;

    DwellPracticeView(Context context) {
        super(context);
        density = getResources().getDisplayMetrics().density;
        setContentDescription("Dwell practice");
    }

    /**
     * Takes the full available width, and 150 dp of height unless the spec decides otherwise. That
     * height fits a 12 dp margin, the 60 dp key, a 6 dp gap and the 56 dp balloon: 134 dp.
     */
    @Override protected void onMeasure(int widthSpec, int heightSpec) {
        setMeasuredDimension(MeasureSpec.getSize(widthSpec),
                resolveSize((int) (150 * density), heightSpec));
    }

    @Override protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        // Example: at 1080 px wide and density 3, each key is a 180 px square, centred at x 270
        // and x 810, with its bottom 36 px above the view's bottom.
        float size = 60 * density, top = height - size - 12 * density;
        keyA.set(width / 4f - size / 2, top, width / 4f + size / 2, top + size);
        keyB.set(width * 3 / 4f - size / 2, top, width * 3 / 4f + size / 2, top + size);
    }

    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        shownAt = SystemClock.uptimeMillis();
        // The loop runs for as long as the view is attached, because A animates without any touch.
        postOnAnimation(frame);
    }

    @Override protected void onDetachedFromWindow() {
        removeCallbacks(frame);
        holding = false;
        super.onDetachedFromWindow();
    }

    private void tick() {
        long now = SystemClock.uptimeMillis();
        // Acceptance is detected here, not in onTouchEvent, so it lands on the first frame at or
        // after 3000 ms even if no touch event arrives.
        if (holding && now - started >= HOLD) {
            holding = false;
            acceptedAt = now;
            setContentDescription("Dwell practice: B accepted");
            announceForAccessibility("B accepted");
        }
        invalidate();
        postOnAnimation(frame);
    }

    @Override public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Returning false for a down outside B leaves the whole gesture to the parent, so
                // none of its later events reach this view.
                if (!keyB.contains(event.getX(), event.getY())) return false;
                holding = true;
                started = SystemClock.uptimeMillis();
                acceptedAt = 0;
                setContentDescription("Dwell practice");
                return true;
            case MotionEvent.ACTION_MOVE:
                // Leaving B ends this hold; moving back onto B does not restart it.
                if (!keyB.contains(event.getX(), event.getY())) holding = false;
                return true;
            default:
                // Up, cancel and the cancel sent when the page scrolls all drop the hold before
                // 3000 ms, and acceptedAt stays 0, so no check appears.
                holding = false;
                return true;
        }
    }

    @Override protected void onDraw(Canvas canvas) {
        long now = SystemClock.uptimeMillis();
        drawKey(canvas, keyA, "A");
        drawKey(canvas, keyB, "B");
        // Example: 2000 ms after attach the cycle is 2000, which is below 2300, so the full
        // balloon is drawn with its check grown to min(1, 500 / 120) = 1. From 2300 to 3000
        // nothing is drawn, and at 3000 the fill starts again from 0.
        long cycle = (now - shownAt) % DEMO_CYCLE;
        if (cycle < DEMO_FILL + 800) balloon.draw(canvas, getWidth(), keyA.centerX(), keyA.top,
                "A", Math.min(1f, cycle / (float) DEMO_FILL),
                cycle < DEMO_FILL ? 0f : Math.min(1f, (cycle - DEMO_FILL) / 120f),
                density, false, getHeight(), keyA.bottom);
        // During the hold the fill follows the elapsed time over 3000 ms. After acceptance the
        // balloon stays full for 1.5 s while its check grows over the first 120 ms.
        if (holding) balloon.draw(canvas, getWidth(), keyB.centerX(), keyB.top, "B",
                (now - started) / (float) HOLD, 0f, density, false, getHeight(), keyB.bottom);
        else if (acceptedAt > 0 && now - acceptedAt < 1500)
            balloon.draw(canvas, getWidth(), keyB.centerX(), keyB.top, "B", 1f,
                    Math.min(1f, (now - acceptedAt) / 120f), density, false, getHeight(), keyB.bottom);
    }

    /**
     * Text is centred vertically by moving the baseline down by half of ascent plus descent;
     * ascent is negative, which is why the sum is subtracted.
     */
    private void drawKey(Canvas canvas, RectF key, String label) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xFFF5F7FA);
        canvas.drawRoundRect(key, 7 * density, 7 * density, paint);
        paint.setColor(0xFF111827);
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(24 * density);
        canvas.drawText(label, key.centerX(), key.centerY() - (paint.ascent() + paint.descent()) / 2, paint);
    }
}
