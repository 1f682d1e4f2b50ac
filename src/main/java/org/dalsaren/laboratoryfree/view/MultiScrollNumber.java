/*
 * A custom View that draws each digit of a number in its own cell and animates it upward from 0.
 * setNumber sets the targets and resets the positions. rollStep advances the positions on every
 * animation frame until all of them reach their targets. onDraw draws each digit at its fractional
 * position, clipped to the digits' box, which is one '0' width per digit and one font line high.
 */
package org.dalsaren.laboratoryfree.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

/**
 * Shows a number whose digits roll up like a counter, each from 0 to its own digit. The text size
 * and colour come from android:textSize and android:textColor (24 sp, black by default).
 */
public class MultiScrollNumber extends View {

    private static final int[] ATTRS = {android.R.attr.textSize, android.R.attr.textColor};

    private final Paint paint;
    /**
     * Holds one entry per digit, in the same order as positions; setNumber replaces both arrays
     * together so their lengths always match.
     */
    private int[] targets = new int[]{0};
    /**
     * Rolled distance of each digit, in digits: 2.5 shows half of 2 and half of 3.
     */
    private float[] positions = new float[]{0F};
    /**
     * Hundredths of a digit rolled per frame.
     */
    private int scrollVelocity = 15;

    /**
     * Runs once per frame and reposts itself while any digit is still below its target. Example:
     * at the default speed of 15, digit 7 needs about 47 frames to arrive.
     */
    private final Runnable rollStep = new Runnable() {
        @Override
        public void run() {
            boolean rolling = false;
            for (int i = 0; i < positions.length; i++) {
                if (positions[i] < targets[i]) {
                    // Math.min stops the last step exactly on the target instead of overshooting
                    // it.
                    positions[i] = Math.min(targets[i], positions[i] + scrollVelocity / 100F);
                    rolling |= positions[i] < targets[i];
                }
            }
            invalidate();
            if (rolling) {
                postOnAnimation(this);
            }
        }
    };

    public MultiScrollNumber(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextAlign(Paint.Align.CENTER);
        TypedArray a = context.obtainStyledAttributes(attrs, ATTRS);
        paint.setTextSize(a.getDimension(0, TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 24,
                context.getResources().getDisplayMetrics())));
        paint.setColor(a.getColor(1, Color.BLACK));
        a.recycle();
    }

    /**
     * Shows number and rolls every digit up to it from 0.
     */
    public void setNumber(int number) {
        String digits = String.valueOf(number);
        targets = new int[digits.length()];
        positions = new float[digits.length()];
        for (int i = 0; i < digits.length(); i++) {
            targets[i] = digits.charAt(i) - '0';
        }
        // Removing any pending step first keeps two callbacks from advancing the digits twice per
        // frame.
        removeCallbacks(rollStep);
        // A different number of digits changes the width, so a new layout is requested.
        requestLayout();
        invalidate();
        postOnAnimation(rollStep);
    }

    /**
     * Sets how fast the digits roll: hundredths of a digit per frame.
     */
    public void setScrollVelocity(int velocity) {
        scrollVelocity = velocity;
    }

    private float digitWidth() {
        return paint.measureText("0");
    }

    private float digitHeight() {
        Paint.FontMetrics fm = paint.getFontMetrics();
        return fm.descent - fm.ascent;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = (int) Math.ceil(digitWidth() * targets.length) + getPaddingLeft() + getPaddingRight();
        int h = (int) Math.ceil(digitHeight()) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(w, widthMeasureSpec), resolveSize(h, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float dw = digitWidth();
        float dh = digitHeight();
        // Centres the row of digits horizontally inside the padding.
        float left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - dw * targets.length) / 2F;
        float top = getPaddingTop();
        // Subtracting the negative ascent puts the baseline one ascent below the top, so the whole
        // glyph fits inside the clip.
        float baseline = top - paint.getFontMetrics().ascent;
        canvas.save();
        // The clip hides the parts of digits that have rolled above or below the box.
        canvas.clipRect(left, top, left + dw * targets.length, top + dh);
        for (int i = 0; i < positions.length; i++) {
            int whole = (int) positions[i];
            // Example: a position of 2.5 draws 2 half a line up and 3 half a line down, with half
            // of each visible.
            float part = positions[i] - whole;
            float x = left + dw * i + dw / 2F;
            // The lower digit moves up out of the box while the next one comes in from below.
            canvas.drawText(String.valueOf(whole % 10), x, baseline - part * dh, paint);
            if (part > 0) {
                canvas.drawText(String.valueOf((whole + 1) % 10), x, baseline + (1 - part) * dh, paint);
            }
        }
        canvas.restore();
    }
}
