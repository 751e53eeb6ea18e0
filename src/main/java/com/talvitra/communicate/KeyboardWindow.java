/*
 * Stacks the keyboard board and a transparent balloon overlay in one window, padding the board by
 * the navigation insets. On page 0 it reserves up to 220 dp of preview space above the board. The
 * overlay covers the whole window and is kept on top, so balloons can be drawn outside the board's
 * own bounds.
 */
package com.talvitra.communicate;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.widget.FrameLayout;

final class KeyboardWindow extends FrameLayout {
    private final KeyboardView board;
    private final View balloons;
    private int leftInset, rightInset, bottomInset, previewSpace;

    KeyboardWindow(Context context, KeyboardView board) {
        super(context);
        this.board = board;
        setBackgroundColor(Color.TRANSPARENT);
        addView(board, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        balloons = new View(context) {
            @Override protected void onDraw(Canvas canvas) {
                // Draws through the board, passing the board's offset so balloons line up with its
                // keys in overlay coordinates.
                KeyboardWindow.this.board.drawBalloons(canvas, KeyboardWindow.this.board.getLeft(),
                        KeyboardWindow.this.board.getTop(), getWidth(), true);
            }
        };
        // The overlay takes no focus, accessibility or clicks, so input reaches the board beneath
        // it.
        balloons.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        balloons.setFocusable(false);
        balloons.setClickable(false);
        addView(balloons, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        board.setBalloonLayer(balloons);
    }

    void setNavigationInsets(int left, int right, int bottom) {
        // The bottom inset is also passed to the board, and a new layout pass applies all three
        // insets.
        leftInset = left; rightInset = right; bottomInset = bottom;
        board.setNavigationInset(bottom);
        requestLayout();
    }

    int previewSpace() { return previewSpace; }


    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        int width = MeasureSpec.getSize(widthSpec);
        // With no height limit from the parent, the screen height is used as the space available.
        int availableHeight = MeasureSpec.getMode(heightSpec) == MeasureSpec.UNSPECIFIED
                ? getResources().getDisplayMetrics().heightPixels : MeasureSpec.getSize(heightSpec);
        board.measure(MeasureSpec.makeMeasureSpec(Math.max(0, width - leftInset - rightInset), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(Math.max(0, availableHeight - bottomInset), MeasureSpec.AT_MOST));
        // For example, with available height 1000, bottom inset 50, board height 600 and density
        // 2, the cap is 440 and the free space is 350. The preview space is then 350, and the
        // total height is 600 + 350 + 50 = 1000.
        previewSpace = board.page == 0 ? Math.min((int) (220 * getResources().getDisplayMetrics().density),
                Math.max(0, availableHeight - bottomInset - board.getMeasuredHeight())) : 0;
        setMeasuredDimension(width, resolveSize(board.getMeasuredHeight() + previewSpace + bottomInset, heightSpec));
        // Child 0 is the board; every later child, including the overlay, is measured at the full
        // window size.
        for (int i = 1; i < getChildCount(); i++) getChildAt(i).measure(
                MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        board.layout(leftInset, previewSpace, getWidth() - rightInset,
                previewSpace + board.getMeasuredHeight());
        for (int i = 1; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // Any other extra child gets the board's horizontal insets and spans from the preview
            // space down to the bottom inset.
            if (child == balloons) child.layout(0, 0, getWidth(), getHeight());
            else child.layout(leftInset, previewSpace, getWidth() - rightInset,
                    getHeight() - bottomInset);
        }
        // Moves the overlay back to last place if views were added after it, so it still draws
        // above them.
        if (indexOfChild(balloons) != getChildCount() - 1) balloons.bringToFront();
    }

}
