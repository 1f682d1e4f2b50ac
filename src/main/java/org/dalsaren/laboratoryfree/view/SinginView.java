/*
 * Draws a horizontal track of seven steps, each a bar followed by a dot, with the first
 * selectedCount steps in green and the rest in grey. onMeasure derives the dot radius, bar length
 * and bar height from the width and sets a fitting height. onDraw lays the steps out from those
 * values, and setSelectedCount redraws.
 */
package org.dalsaren.laboratoryfree.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;

public class SinginView extends View {

    /**
     * 提过数量
     */
    private int selectedCount;
    private Paint unselectedFillPaint;
    private Paint unselectedStrokePaint;
    private Paint selectedFillPaint;
    private Paint selectedStrokePaint;
    private float dotRadius;
    private float dotSpacing;
    private float barHeight;

    public SinginView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        unselectedStrokePaint = new Paint();
        unselectedStrokePaint.setColor(Color.parseColor("#666666"));
        unselectedStrokePaint.setAntiAlias(true);
        unselectedStrokePaint.setStyle(Paint.Style.STROKE);
        unselectedFillPaint = new Paint();
        unselectedFillPaint.setColor(Color.parseColor("#666666"));
        unselectedFillPaint.setAntiAlias(true);
        selectedStrokePaint = new Paint();
        selectedStrokePaint.setColor(Color.parseColor("#479A5E"));
        selectedStrokePaint.setAntiAlias(true);
        selectedStrokePaint.setStyle(Paint.Style.STROKE);
        selectedFillPaint = new Paint();
        selectedFillPaint.setColor(Color.parseColor("#479A5E"));
        selectedFillPaint.setAntiAlias(true);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int w = getMeasuredWidth();
        // The inner width is split into seven steps, and each dot's diameter is a fifth of one
        // step. With an inner width of 700 px, the radius is 10, the bar length is (700 - 140) / 7
        // = 80 and the bar height is about 8.3.
        dotRadius = (w - getPaddingLeft() - getPaddingRight()) / 7F / 5F / 2F;
        dotSpacing = (w - getPaddingLeft() - getPaddingRight() - dotRadius * 2 * 7) / 7F;
        barHeight = dotRadius / 1.2F;
        unselectedStrokePaint.setStrokeWidth(dotRadius / 3);
        selectedStrokePaint.setStrokeWidth(dotRadius / 3);
        // The height is the dot diameter plus two stroke widths, rounded, so in the example
        // (int)(20 + 6.67 + 0.5) = 27. The width grows by one stroke width so the last dot's
        // outline, which reaches past its radius, still fits.
        int h = (int) (dotRadius * 2 + dotRadius / 3 * 2 + 0.5F);
        w = (int) (w + dotRadius / 3 + 0.5F);
        setMeasuredDimension(w, h);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        RectF rectF = new RectF();
        for (int i = 0; i < 7; i++) {
            float left = getPaddingLeft() + i * (dotSpacing + dotRadius * 2);
            float right = left + dotSpacing;
            float top = getMeasuredHeight() / 2F - barHeight / 2;
            float bottom = top + barHeight;
            rectF.set(left, top, right, bottom);
            // This is true for i < selectedCount, so 0 selects nothing and 7 or more selects every
            // step. Selected dots get an outline plus a filled inner circle of two thirds the
            // radius.
            if (i <= selectedCount - 1) {
                if (i == 0) {
                    // The first bar gets a rounded left end, and the plain rect drawn from half
                    // the bar height onward squares off its right end.
                    canvas.drawRoundRect(rectF, barHeight / 2, barHeight / 2, selectedFillPaint);
                    rectF.left += barHeight / 2;
                    canvas.drawRect(rectF, selectedFillPaint);
                } else
                    canvas.drawRect(rectF, selectedFillPaint);
                // Each dot is centred one radius past its bar's end, so the two touch.
                canvas.drawCircle(right + dotRadius, getMeasuredHeight() / 2F, dotRadius, selectedStrokePaint);
                canvas.drawCircle(right + dotRadius, getMeasuredHeight() / 2F, dotRadius - dotRadius / 3, selectedFillPaint);
            } else {
                if (i == 0) {
                    canvas.drawRoundRect(rectF, barHeight / 2, barHeight / 2, unselectedFillPaint);
                    rectF.left += barHeight / 2;
                    canvas.drawRect(rectF, unselectedFillPaint);
                } else
                    canvas.drawRect(rectF, unselectedFillPaint);
                canvas.drawRect(rectF, unselectedFillPaint);
                canvas.drawCircle(right + dotRadius, getMeasuredHeight() / 2F, dotRadius, unselectedStrokePaint);
            }
        }
    }

    public void setSelectedCount(int selectedCount) {
        // Any value is accepted with no clamping; only its comparison with each step index
        // matters.
        this.selectedCount = selectedCount;
        invalidate();
    }
}
