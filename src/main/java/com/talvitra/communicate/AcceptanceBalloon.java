package com.talvitra.communicate;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;

/**
 * The balloon over a key under dwell: it shows the key's label, fills from the bottom in proportion
 * to the dwell progress, and a green check grows in once the key is accepted.
 */
final class AcceptanceBalloon {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF box = new RectF();
    private final Path path = new Path();

    /**
     * Draws above the key, or below it when there is no room above, kept inside availableWidth and
     * layerHeight. Sizes are in dp scaled by density. canvasReset tells that the canvas is a layer
     * of its own; otherwise it holds the caller's drawing, and its state is saved and restored.
     */
    void draw(Canvas canvas, float availableWidth, float centerX, float keyTop, String label,
            float progress, float confirm, float density, boolean canvasReset, float layerHeight,
            float keyBottom) {
        if (label == null || availableWidth <= 0 || layerHeight <= 0) return;
        int save = canvasReset ? -1 : canvas.save();
        if (!canvasReset) canvas.clipRect(0, 0, availableWidth, layerHeight);
        float margin = 4 * density, gap = 6 * density, height = 56 * density;
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize((label.length() > 2 ? 16 : 26) * density);
        float maxWidth = Math.max(1, availableWidth - 2 * margin);
        float width = Math.min(maxWidth, Math.max(64 * density, paint.measureText(label) + 28 * density));
        // Long labels shrink to fit the widest balloon that the layer allows.
        if (paint.measureText(label) > width - 16 * density)
            paint.setTextSize(paint.getTextSize() * Math.max(1, width - 16 * density)
                    / paint.measureText(label));
        float left = Math.max(margin, Math.min(availableWidth - margin - width, centerX - width / 2));
        float top = keyTop - gap - height;
        if (top < 0) top = Math.min(keyBottom + gap, layerHeight - height);
        box.set(left, top, left + width, top + height);
        float radius = 10 * density;
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xFF202B38);
        canvas.drawRoundRect(box, radius, radius, paint);
        float fill = Math.max(0, Math.min(1, progress));
        if (fill > 0) {
            int clip = canvas.save();
            canvas.clipRect(box.left, box.bottom - box.height() * fill, box.right, box.bottom);
            paint.setColor(0xFF2878C8);
            canvas.drawRoundRect(box, radius, radius, paint);
            canvas.restoreToCount(clip);
        }
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2 * density);
        paint.setColor(0xFFF2C94C);
        canvas.drawRoundRect(box, radius, radius, paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xFFF4F7FA);
        canvas.drawText(label, box.centerX(),
                box.centerY() - (paint.ascent() + paint.descent()) / 2, paint);
        float grown = Math.max(0, Math.min(1, confirm));
        if (grown > 0) {
            // The check badge sits on the balloon's upper right corner and grows to 14 dp.
            float size = 14 * density * grown, x = box.right - 4 * density, y = box.top + 4 * density;
            paint.setColor(0xFF2E9E5B);
            canvas.drawCircle(x, y, size, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeWidth(Math.max(1, 3 * density * grown));
            paint.setColor(0xFFF4F7FA);
            path.reset();
            path.moveTo(x - size * 0.5f, y);
            path.lineTo(x - size * 0.1f, y + size * 0.4f);
            path.lineTo(x + size * 0.5f, y - size * 0.35f);
            canvas.drawPath(path, paint);
            paint.setStrokeCap(Paint.Cap.BUTT);
            paint.setStyle(Paint.Style.FILL);
        }
        if (save >= 0) canvas.restoreToCount(save);
    }
}
