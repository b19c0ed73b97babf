/*
 * A ring gauge view in which each setter stores its value and calls invalidate, and onDraw
 * rebuilds the whole picture from the fields. Both the ring and the number are sized from the
 * shorter side of the view, so the gauge fills a square anchored at the top-left corner.
 */
package com.bd.top.apps.ram.cleaner;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Circular progress gauge: a ring whose finished share (progress out of 100) is drawn in the
 * finished colour and the rest in the unfinished colour, with the progress as text and a "%" suffix.
 */
public class Cp extends View {

    /**
     * Stored as given; onDraw reads it as a share of 100, so 50 sweeps 180 degrees.
     */
    private int progress;
    private int finishedStrokeColor = Color.RED;
    private int unfinishedStrokeColor = Color.LTGRAY;
    private float suffixTextSize = 40;
    private float suffixTextPadding;
    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF ring = new RectF();

    public Cp(Context context, AttributeSet attrs) {
        super(context, attrs);
        ringPaint.setStyle(Paint.Style.STROKE);
        textPaint.setColor(Color.DKGRAY);
    }

    public void setProgress(int progress) {
        this.progress = progress;
        invalidate();
    }

    public int getProgress() {
        return progress;
    }

    public void setFinishedStrokeColor(int color) {
        finishedStrokeColor = color;
        invalidate();
    }

    public void setUnfinishedStrokeColor(int color) {
        unfinishedStrokeColor = color;
        invalidate();
    }

    public void setSuffixTextPadding(float padding) {
        suffixTextPadding = padding;
        invalidate();
    }

    public void setSuffixTextSize(float size) {
        suffixTextSize = size;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Everything scales from the shorter side. At 240 px the stroke is 20 and the ring's box
        // runs from 10 to 230, inset by half a stroke so the thick line stays inside the view.
        float size = Math.min(getWidth(), getHeight());
        float stroke = size / 12;
        ring.set(stroke / 2, stroke / 2, size - stroke / 2, size - stroke / 2);
        ringPaint.setStrokeWidth(stroke);
        float sweep = 360f * progress / 100;
        ringPaint.setColor(unfinishedStrokeColor);
        // Angle -90 is the top. The unfinished arc starts where the finished one ends, so at 25
        // the finished part covers the top-right quarter.
        canvas.drawArc(ring, -90 + sweep, 360 - sweep, false, ringPaint);
        ringPaint.setColor(finishedStrokeColor);
        canvas.drawArc(ring, -90, sweep, false, ringPaint);

        String text = String.valueOf(progress);
        textPaint.setTextSize(size / 3);
        float textWidth = textPaint.measureText(text);
        // Ascent is negative, so this baseline centres the number's glyph box at size / 2. It is
        // measured at the number's size, and the suffix reuses it so both sit on one line.
        float baseline = (size - textPaint.ascent() - textPaint.descent()) / 2;
        textPaint.setTextSize(suffixTextSize);
        // Centres the number, padding and suffix as one run; the suffix width must be measured at
        // its own size, before the size is switched back below.
        float left = (size - textWidth - suffixTextPadding - textPaint.measureText("%")) / 2;
        canvas.drawText("%", left + textWidth + suffixTextPadding, baseline, textPaint);
        textPaint.setTextSize(size / 3);
        canvas.drawText(text, left, baseline, textPaint);
    }
}
