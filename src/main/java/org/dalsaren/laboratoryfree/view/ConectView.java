/*
 * Draws a right-pointing triangle outline or a pair of vertical bars in one stroked color, and
 * animates between them with chains of ValueAnimators. onMeasure derives all geometry from the
 * measured size, then picks the first frame from the status provider. For a 100x100 view the
 * stroke is 10, the bars sit at x 30 and 70, and the triangle runs from (30,15) to (30,85) to
 * (95,50). Each path setter resets and rebuilds the Path fields for one progress value, and
 * dispatchDraw strokes them. A looping step hands over to the next step only after requestPause or
 * requestPlay raises a pending flag, and the ready flag gates touches while a chain runs.
 */
package org.dalsaren.laboratoryfree.view;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import org.dalsaren.laboratoryfree.R;
import org.dalsaren.laboratoryfree.util.LogUtil;

/**
 * Every geometry field below is in pixels and stays 0 until the first onMeasure; the path setters
 * only read them, so a setter called earlier builds its paths from those zeros.
 */
public class ConectView extends View {
    /**
     * Steps of the chain that startPauseAnimation and restartPauseAnimation build; each call
     * replaces all three, and the loop field is set to null once it hands off.
     */
    private ValueAnimator pauseLoopAnimator;
    private ValueAnimator pauseAnimator;
    private ValueAnimator playAnimator;
    /**
     * Bound to the looper of the thread that constructs the view. Every update listener posts its
     * path change through it, so each frame is applied as a later message on that thread, and
     * removeCallbacksAndMessages(null) drops every queued frame and chain step.
     */
    private Handler handler = new Handler();
    /**
     * The left and right bar paths hold bars from setBarPath and setPlayPath; arrowPath holds what
     * is left of the triangle, and connectPath holds the stroke that setMorphPath runs round the
     * triangle or the bars and arc from setPausePath.
     */
    private Path leftBarPath;
    private Path rightBarPath;
    private Path arrowPath;
    private Path connectPath;
    private Paint paint;
    private float strokeWidth;
    private float inset;
    /**
     * Always works out to 0.4 times the height, because topOffset and bottomY subtract the same
     * stroke width.
     */
    private float trackHeight;
    private float topOffset;
    private float bottomY;
    private float leftBarX;
    private float rightBarX;
    private float leftBarMidY;
    private float rightBarMidY;
    private float arrowLeftX;
    private float arrowMidY;
    private float arrowTopLeftX;
    private float arrowTopY;
    private float arrowRightX;
    private float arrowCenterY;
    private float arrowMidX;
    private float arrowBottomY;

    /**
     * Lengths of the triangle's outline pieces in the order setMorphPath walks them: from
     * arrowMidY down the left edge, bottom corner to tip, tip to top-left corner, then top-left
     * corner down to arrowMidY.
     */
    private float lowerEdgeLen;
    private float lowerDiagonalLen;
    private float upperDiagonalLen;
    private float upperEdgeLen;
    private float totalPlayLen;
    private float trackTop;
    private float barBottom;
    private float playSplitLen;

    /**
     * Pause geometry: bars at pauseX1 and pauseX2, running from playStartY down to pauseY1 and
     * pauseY2, where the arc joins them.
     */
    private float pauseLeftX;
    private float pauseX1, pauseY1;
    private float pauseX2, pauseY2;
    private float pauseX3, pauseY3;
    private float playStartY;

    /**
     * Unrolled length of the stroke that setPausePath draws: left bar, half circle, right bar.
     */
    private float pauseSegA;
    private float pauseArcLen;
    private float pauseSegC;
    private float totalPauseLen;

    /**
     * Steps of the chain that startPlayAnimation builds; loopAnimator is set to null once it hands
     * off to reverseAnimator.
     */
    ValueAnimator loopAnimator;
    ValueAnimator reverseAnimator;
    ValueAnimator finishAnimator;

    /**
     * True while touches are accepted. A chain clears it when it starts; the last step's end,
     * showPlay and showPause set it again, as does construction.
     */
    private volatile boolean ready;
    /**
     * 1 means a hand-off has been requested and 0 means none; volatile makes a write from any
     * thread visible to the update listener that reads it.
     */
    private volatile int pendingPlay;
    private volatile int pendingPause;
    private ConnectDownListener downListener;
    private ConnectStatusProvider statusProvider;

    public ConectView(Context context) {
        this(context, null);
    }

    public ConectView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initPaint(context);
    }

    private void initPaint(Context context) {
        leftBarPath = new Path();
        rightBarPath = new Path();
        arrowPath = new Path();
        connectPath = new Path();
        paint = new Paint();

        paint.setAntiAlias(true);
        paint.setColor(getResources().getColor(R.color.colorGreen));
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);

        ready = true;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        LogUtil.logDebug("ConectView", "onMeasure");
        int h = getMeasuredHeight();
        int w = getMeasuredWidth();

        // The stroke is 10% and the side inset 25% of the width; for w = 100 that is 10 and 25, so
        // the bar centers fall at x 30 and 70.
        strokeWidth = w * 0.1f;
        inset = w * 0.25f;
        paint.setStrokeWidth(strokeWidth);

        topOffset = h * .4f - strokeWidth;
        bottomY = h * .8f - strokeWidth;
        trackHeight = bottomY - topOffset;
        // Centers a figure of height bottomY: it spans trackTop to barBottom, 15 to 85 for
        // 100x100, leaving a margin of 15 above and below.
        trackTop = (h - bottomY) / 2;
        barBottom = trackTop + bottomY;
        leftBarX = inset + strokeWidth / 2;
        rightBarX = w - inset - strokeWidth / 2;
        leftBarMidY = trackTop + trackHeight / 2;
        rightBarMidY = trackTop + trackHeight / 2;

        // The left edge lies at x 30 and runs from arrowTopY 15 to arrowBottomY 85, with the
        // outline starting and ending at arrowMidY 35. The tip sits half a stroke from the right
        // edge (95) at h / 2, which is integer division, so an odd height rounds down.
        arrowLeftX = inset + strokeWidth / 2;
        arrowTopLeftX = inset + strokeWidth / 2;
        arrowRightX = w - strokeWidth / 2;
        arrowMidX = inset + strokeWidth / 2;
        arrowMidY = trackTop + trackHeight / 2;
        arrowTopY = trackTop;
        arrowCenterY = h / 2;
        arrowBottomY = barBottom;

        // From arrowMidY down to the bottom corner: 85 - 35 = 50 for 100x100.
        lowerEdgeLen = arrowBottomY - arrowMidY;
        // dy / sin(atan(dy / dx)) is the hypotenuse, sqrt(dx*dx + dy*dy): with dx 65 and dy 35
        // each diagonal is about 73.8.
        double angle = Math.atan((arrowBottomY - arrowCenterY) / (arrowRightX - arrowMidX));
        lowerDiagonalLen = (float) ((arrowBottomY - arrowCenterY) / Math.sin(angle));
        double angle2 = Math.atan((arrowCenterY - arrowTopY) / (arrowRightX - arrowTopLeftX));
        upperDiagonalLen = (float) ((arrowCenterY - arrowTopY) / Math.sin(angle2));
        // For 100x100 this is 20, and totalPlayLen, the whole perimeter, is about 50 + 73.8 + 73.8
        // + 20 = 217.6.
        upperEdgeLen = arrowMidY - arrowTopY;
        totalPlayLen = lowerEdgeLen + lowerDiagonalLen + upperDiagonalLen + upperEdgeLen;
        // Whole left edge, equal to lowerEdgeLen + upperEdgeLen (70 for 100x100).
        playSplitLen = arrowBottomY - arrowTopY;

        // For 100x100 the pause bars run from y 35 down to 65 at x 30 and 70, a length of
        // topOffset (30).
        pauseLeftX = inset + strokeWidth / 2;
        pauseX1 = inset + strokeWidth / 2;
        pauseX2 = w - inset - strokeWidth / 2;
        pauseX3 = w - inset - strokeWidth / 2;
        playStartY = trackTop + trackHeight / 2;
        pauseY1 = trackTop + trackHeight / 2 + topOffset;
        pauseY2 = trackTop + trackHeight / 2 + topOffset;
        pauseY3 = trackTop + trackHeight / 2;
        // The middle piece is a half circle whose diameter is the bar gap: pi * 20, about 62.8, so
        // the total is about 122.8 for 100x100.
        pauseSegA = topOffset;
        pauseArcLen = (float) (Math.PI * (pauseX2 - pauseX1) / 2);
        pauseSegC = topOffset;
        totalPauseLen = pauseSegA + pauseArcLen + pauseSegC;

        // Codes 0, 3 and 5 draw the whole triangle, 2 the full-height bars, and 1 and 4 start a
        // chain; other values leave the paths unchanged. Each measure pass runs this, so status 1
        // or 4 restarts its chain from the loop.
        if (statusProvider != null) {
            switch (statusProvider.getStatus()) {
                case 0:
                    setPausePath(0);
                    break;
                case 1:
                    startPauseAnimation();
                    break;
                case 2:
                    setPlayPath(1);
                    break;
                case 3:
                    setPausePath(0);
                    break;
                case 4:
                    startPlayAnimation();
                    break;
                case 5:
                    setPausePath(0);
                    break;
                default:
                    break;
            }
        } else {
            // With no provider the whole triangle is shown.
            setPausePath(0);
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        // All four paths share the one paint, so they have the same color and width; an empty path
        // draws nothing.
        canvas.drawPath(leftBarPath, paint);
        canvas.drawPath(rightBarPath, paint);
        canvas.drawPath(arrowPath, paint);
        canvas.drawPath(connectPath, paint);
    }

    /**
     * Frame of the pause loop. arrowPath keeps its route from dist onward, and connectPath draws
     * from the top-left corner for dist, so a gap of upperEdgeLen travels round the triangle. For
     * 100x100 at progress 0.25, dist is about 54.4: the arrow starts 4.4 along the lower diagonal
     * and the connect stroke ends at (30, 69.4), leaving a 20-long gap round the bottom corner. At
     * 1 connectPath is the full outline and arrowPath is a single point.
     */
    private void setMorphPath(float progress) {
        leftBarPath.reset();
        rightBarPath.reset();
        arrowPath.reset();
        connectPath.reset();

        float dist = progress * totalPlayLen;
        float partLen;
        if (dist == 0f) {
            arrowPath.moveTo(arrowLeftX, arrowMidY);
            arrowPath.lineTo(arrowMidX, arrowBottomY);
            arrowPath.lineTo(arrowRightX, arrowCenterY);
            arrowPath.lineTo(arrowTopLeftX, arrowTopY);
            arrowPath.lineTo(arrowLeftX, arrowMidY);
        } else if (dist <= lowerEdgeLen) {
            arrowPath.moveTo(arrowLeftX, arrowMidY + dist);
            arrowPath.lineTo(arrowMidX, arrowBottomY);
            arrowPath.lineTo(arrowRightX, arrowCenterY);
            arrowPath.lineTo(arrowTopLeftX, arrowTopY);
            arrowPath.lineTo(arrowLeftX, arrowMidY);
        } else if (dist <= lowerEdgeLen + lowerDiagonalLen) {
            partLen = dist - lowerEdgeLen;
            double angle = Math.atan((arrowRightX - arrowMidX) / (arrowBottomY - arrowCenterY));
            float x = (float) (arrowMidX + Math.sin(angle) * partLen);
            float y = (float) (arrowBottomY - Math.cos(angle) * partLen);
            arrowPath.moveTo(x, y);
            arrowPath.lineTo(arrowRightX, arrowCenterY);
            arrowPath.lineTo(arrowTopLeftX, arrowTopY);
            arrowPath.lineTo(arrowLeftX, arrowMidY);
        } else if (dist <= lowerEdgeLen + lowerDiagonalLen + upperDiagonalLen) {
            partLen = dist - lowerEdgeLen - lowerDiagonalLen;
            double angle = Math.atan((arrowCenterY - arrowTopY) / (arrowRightX - arrowTopLeftX));
            float x = (float) (arrowRightX - partLen * Math.cos(angle));
            float y = (float) (arrowCenterY - partLen * Math.sin(angle));
            arrowPath.moveTo(x, y);
            arrowPath.lineTo(arrowTopLeftX, arrowTopY);
            arrowPath.lineTo(arrowLeftX, arrowMidY);
        } else if (dist <= totalPlayLen) {
            arrowPath.moveTo(arrowLeftX, arrowTopY + dist - lowerEdgeLen - lowerDiagonalLen - upperDiagonalLen);
            arrowPath.lineTo(arrowLeftX, arrowMidY);
        }

        // connectPath takes its own route: the whole left edge from the top-left corner
        // (playSplitLen), then the lower diagonal, then the upper diagonal.
        if (dist == 0f) {
            // A lone moveTo adds no visible stroke.
            connectPath.moveTo(arrowTopLeftX, arrowTopY);
        } else if (dist <= playSplitLen) {
            connectPath.moveTo(arrowTopLeftX, arrowTopY);
            connectPath.lineTo(arrowMidX, arrowTopY + dist);
        } else if (dist <= playSplitLen + lowerDiagonalLen) {
            partLen = dist - playSplitLen;
            double angle = Math.atan((arrowRightX - arrowMidX) / (arrowBottomY - arrowCenterY));
            float x = (float) (arrowMidX + Math.sin(angle) * partLen);
            float y = (float) (arrowBottomY - Math.cos(angle) * partLen);
            connectPath.moveTo(arrowTopLeftX, arrowTopY);
            connectPath.lineTo(arrowMidX, arrowBottomY);
            connectPath.lineTo(x, y);
        } else if (dist <= totalPlayLen) {
            partLen = dist - playSplitLen - lowerDiagonalLen;
            double angle = Math.atan((arrowCenterY - arrowTopY) / (arrowRightX - arrowTopLeftX));
            float x = (float) (arrowRightX - partLen * Math.cos(angle));
            float y = (float) (arrowCenterY - partLen * Math.sin(angle));
            connectPath.moveTo(arrowTopLeftX, arrowTopY);
            connectPath.lineTo(arrowMidX, arrowBottomY);
            connectPath.lineTo(arrowRightX, arrowCenterY);
            connectPath.lineTo(x, y);
        }
    }

    /**
     * Frame of the play loop: both bars shrink evenly about the center, then grow back. For
     * 100x100 a bar spans 15-85 at progress 0 and 35-65 at 0.5, then reaches 15-85 again at 0.9.
     */
    private void setBarPath(float progress) {
        arrowPath.reset();
        connectPath.reset();
        leftBarPath.reset();
        rightBarPath.reset();
        float leftBarLen;
        float leftBarY;
        float rightBarLen;
        float rightBarY;

        if (progress <= .5f) {
            // The length falls by 2 * trackHeight per unit while the top moves down by
            // trackHeight, so the bottom rises by the same amount: at 0.25 the bar is 25-75.
            leftBarLen = bottomY - 2 * progress * trackHeight;
            leftBarY = trackTop + progress * trackHeight;
            rightBarLen = bottomY - 2 * progress * trackHeight;
            rightBarY = trackTop + progress * trackHeight;
        } else {
            // The second half runs 1.25 times faster and is capped at 0.5, so full height comes at
            // progress 0.9 and holds until 1.
            float part = (progress - .5f) * 1.25f;
            if (part > .5f) {
                part = .5f;
            }
            leftBarLen = topOffset + 2 * part * trackHeight;
            leftBarY = (trackTop + trackHeight / 2 - part * trackHeight);
            rightBarLen = topOffset + 2 * part * trackHeight;
            rightBarY = (trackTop + trackHeight / 2 - part * trackHeight);
        }

        leftBarPath.moveTo(leftBarX, leftBarY);
        leftBarPath.lineTo(leftBarX, leftBarY + leftBarLen);
        rightBarPath.moveTo(rightBarX, rightBarY);
        rightBarPath.lineTo(rightBarX, rightBarY + rightBarLen);
    }

    /**
     * Frame of the triangle-to-bars step, which finishAnimator also runs from 1 back to 0.
     * arrowPath is erased exactly as in setMorphPath, while connectPath draws the left bar down, a
     * half circle below the bars, and then the right bar up as the arc is taken away.
     */
    private void setPausePath(float progress) {
        leftBarPath.reset();
        rightBarPath.reset();
        arrowPath.reset();
        connectPath.reset();

        float dist = progress * totalPlayLen;
        float partLen;
        if (dist == 0f) {
            arrowPath.moveTo(arrowLeftX, arrowMidY);
            arrowPath.lineTo(arrowMidX, arrowBottomY);
            arrowPath.lineTo(arrowRightX, arrowCenterY);
            arrowPath.lineTo(arrowTopLeftX, arrowTopY);
            arrowPath.lineTo(arrowLeftX, arrowMidY);
        } else if (dist <= lowerEdgeLen) {
            arrowPath.moveTo(arrowLeftX, arrowMidY + dist);
            arrowPath.lineTo(arrowMidX, arrowBottomY);
            arrowPath.lineTo(arrowRightX, arrowCenterY);
            arrowPath.lineTo(arrowTopLeftX, arrowTopY);
            arrowPath.lineTo(arrowLeftX, arrowMidY);
        } else if (dist <= lowerEdgeLen + lowerDiagonalLen) {
            partLen = dist - lowerEdgeLen;
            double angle = Math.atan((arrowRightX - arrowMidX) / (arrowBottomY - arrowCenterY));
            float x = (float) (arrowMidX + Math.sin(angle) * partLen);
            float y = (float) (arrowBottomY - Math.cos(angle) * partLen);
            arrowPath.moveTo(x, y);
            arrowPath.lineTo(arrowRightX, arrowCenterY);
            arrowPath.lineTo(arrowTopLeftX, arrowTopY);
            arrowPath.lineTo(arrowLeftX, arrowMidY);
        } else if (dist <= lowerEdgeLen + lowerDiagonalLen + upperDiagonalLen) {
            partLen = dist - lowerEdgeLen - lowerDiagonalLen;
            double angle = Math.atan((arrowCenterY - arrowTopY) / (arrowRightX - arrowTopLeftX));
            float x = (float) (arrowRightX - partLen * Math.cos(angle));
            float y = (float) (arrowCenterY - partLen * Math.sin(angle));
            arrowPath.moveTo(x, y);
            arrowPath.lineTo(arrowTopLeftX, arrowTopY);
            arrowPath.lineTo(arrowLeftX, arrowMidY);
        } else if (dist <= totalPlayLen) {
            arrowPath.moveTo(arrowLeftX, arrowTopY + dist - lowerEdgeLen - lowerDiagonalLen - upperDiagonalLen);
            arrowPath.lineTo(arrowLeftX, arrowMidY);
        }

        // Progress scales both routes, so the triangle finishes erasing just as the bars are
        // complete.
        float pauseDist = progress * totalPauseLen;
        // At 0 connectPath stays empty and only the whole triangle is drawn.
        if (pauseDist > 0) {
            if (pauseDist <= pauseSegA) {
                connectPath.moveTo(pauseLeftX, playStartY);
                connectPath.lineTo(pauseLeftX, playStartY + pauseDist);
            } else if (pauseDist <= pauseSegA + pauseArcLen) {
                connectPath.moveTo(pauseLeftX, playStartY);
                connectPath.lineTo(pauseX1, pauseY1);
                // Example: halfway along the arc, pauseDist is about 61.4 and sweep is 90, a
                // quarter circle from the bottom point to the left end.
                float sweepAngle = (pauseDist - pauseSegA) / pauseArcLen * 180f;
                float radius = (pauseX2 - pauseX1) / 2f;
                RectF rect = new RectF(pauseX1, pauseY1 - radius, pauseX1 + 2 * radius, pauseY1 + radius);
                connectPath.arcTo(rect, 180f - sweepAngle, sweepAngle, true);
            } else if (pauseDist <= pauseSegA + pauseArcLen + pauseSegC) {
                connectPath.moveTo(pauseLeftX, playStartY);
                connectPath.lineTo(pauseX1, pauseY1);
                // The arc shrinks from its left end while the right bar grows up from its foot;
                // sweep is scaled by pauseSegC, so the arc is gone just as the bar reaches
                // topOffset.
                float partLen2 = pauseDist - pauseSegA - pauseArcLen;
                float sweepAngle = partLen2 / pauseSegC * 180f;
                float radius = (pauseX2 - pauseX1) / 2f;
                RectF rect = new RectF(pauseLeftX, pauseY1 - radius, pauseLeftX + 2 * radius, pauseY1 + radius);
                connectPath.arcTo(rect, 0f, 180f - sweepAngle, true);
                connectPath.moveTo(pauseX2, pauseY2);
                connectPath.lineTo(pauseX2, pauseY2 - partLen2);
            } else {
                connectPath.moveTo(pauseLeftX, playStartY);
                connectPath.lineTo(pauseX1, pauseY1);
                connectPath.moveTo(pauseX2, pauseY2);
                connectPath.lineTo(pauseX3, pauseY3);
            }
        }
    }

    /**
     * Grows the short bars at 35-65 (progress 0) into full-height bars at 15-85 (progress 1) for
     * 100x100. In the first half the left bar slides down to 55-85 while the right bar extends up
     * to 15-65; in the second half the left bar grows up from the bottom and the right bar grows
     * down from the top.
     */
    private void setPlayPath(float progress) {
        float leftBarLen;
        float leftBarY;
        float rightBarLen;
        float rightBarY;

        if (progress <= 0.5f) {
            leftBarY = leftBarMidY + trackHeight * progress;
            leftBarLen = topOffset;
            rightBarLen = topOffset + trackHeight * progress;
            rightBarY = rightBarMidY + topOffset - rightBarLen;
        } else {
            progress = progress - .5f;
            leftBarLen = topOffset + trackHeight * 2 * progress;
            leftBarY = trackTop + bottomY - leftBarLen;
            rightBarLen = topOffset + 0.5f * trackHeight + trackHeight * progress;
            rightBarY = trackTop;
        }

        // connectPath is left as it is; at progress 0 these bars fall exactly on the two bars that
        // setPausePath(1) leaves in connectPath, so the steps meet without a jump.
        leftBarPath.reset();
        leftBarPath.moveTo(leftBarX, leftBarY);
        leftBarPath.lineTo(leftBarX, leftBarY + leftBarLen);
        rightBarPath.reset();
        rightBarPath.moveTo(rightBarX, rightBarY);
        rightBarPath.lineTo(rightBarX, rightBarY + rightBarLen);
        arrowPath.reset();
    }

    /**
     * Clears both pending requests and cancels each existing animator. A cancel also fires
     * onAnimationEnd, so a running playAnimator or finishAnimator sets ready to true during this
     * call; handler is not touched here.
     */
    private void cancelAnimators() {
        pendingPause = 0;
        pendingPlay = 0;
        if (pauseLoopAnimator != null) {
            pauseLoopAnimator.cancel();
        }
        if (pauseAnimator != null) {
            pauseAnimator.cancel();
        }
        if (playAnimator != null) {
            playAnimator.cancel();
        }
        if (loopAnimator != null) {
            loopAnimator.cancel();
        }
        if (reverseAnimator != null) {
            reverseAnimator.cancel();
        }
        if (finishAnimator != null) {
            finishAnimator.cancel();
        }
    }

    /**
     * end() jumps each running animator to its final value, which still fires its listeners. The
     * frames and next steps that they post are dropped, and the snapped frame is then drawn.
     */
    public void showPlay() {
        LogUtil.logDebug("ConectView", "initPause");
        if (pauseLoopAnimator != null && pauseLoopAnimator.isRunning()) {
            pauseLoopAnimator.end();
        }
        if (pauseAnimator != null && pauseAnimator.isRunning()) {
            pauseAnimator.end();
        }
        if (playAnimator != null && playAnimator.isRunning()) {
            playAnimator.end();
        }
        if (loopAnimator != null && loopAnimator.isRunning()) {
            loopAnimator.end();
        }
        if (reverseAnimator != null && reverseAnimator.isRunning()) {
            reverseAnimator.end();
        }
        if (finishAnimator != null && finishAnimator.isRunning()) {
            finishAnimator.end();
        }
        handler.removeCallbacksAndMessages(null);

        // Full-height bars, the final frame of the pause chain.
        setPlayPath(1f);
        invalidate();
        // end() may already have set this through the playAnimator or finishAnimator listener.
        ready = true;
    }

    /**
     * Same steps as showPlay, but ends on setPausePath(0), the whole triangle, which is the final
     * frame of the play chain.
     */
    public void showPause() {
        LogUtil.logDebug("ConectView", "initPause");
        if (pauseLoopAnimator != null && pauseLoopAnimator.isRunning()) {
            pauseLoopAnimator.end();
        }
        if (pauseAnimator != null && pauseAnimator.isRunning()) {
            pauseAnimator.end();
        }
        if (playAnimator != null && playAnimator.isRunning()) {
            playAnimator.end();
        }
        if (loopAnimator != null && loopAnimator.isRunning()) {
            loopAnimator.end();
        }
        if (reverseAnimator != null && reverseAnimator.isRunning()) {
            reverseAnimator.end();
        }
        if (finishAnimator != null && finishAnimator.isRunning()) {
            finishAnimator.end();
        }
        // This also drops the frames and chain steps that the end() calls above just posted, so
        // none of them overwrites the triangle.
        handler.removeCallbacksAndMessages(null);

        setPausePath(0f);
        invalidate();
        ready = true;
    }

    /**
     * Only raises the flag. The pause loop acts on it at its next frame at or past
     * progressThreshold; cancelAnimators and the chain start methods clear it.
     */
    public void requestPause() {
        pendingPause = 1;
    }

    /**
     * Builds the chain pauseLoopAnimator, then pauseAnimator, then playAnimator, and starts only
     * the first; each later step is started from inside the previous step's callback. The chain
     * ends on the full-height bars.
     */
    public void startPauseAnimation() {
        cancelAnimators();
        // This must follow cancelAnimators, because cancelling a running playAnimator or
        // finishAnimator fires onAnimationEnd, which sets ready to true.
        ready = false;
        pendingPause = 0;
        // The fraction of a lap at which the erase reaches the top-left corner: about 197.6 /
        // 217.6 = 0.91 for 100x100, so a hand-off happens only near the end of a lap.
        final float progressThreshold = (lowerEdgeLen + lowerDiagonalLen + upperDiagonalLen) / totalPlayLen;
        pauseLoopAnimator = ValueAnimator.ofFloat(0f, 1f);
        pauseLoopAnimator.setInterpolator(new DecelerateInterpolator());
        pauseLoopAnimator.setDuration(800);
        // The loop repeats until the pending-request hand-off or cancelAnimators stops it.
        pauseLoopAnimator.setRepeatCount(ValueAnimator.INFINITE);
        pauseLoopAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                final float progress = (float) animation.getAnimatedValue();
                // The loop is cancelled and its field cleared before pauseAnimator starts at its
                // own frame 0, the whole triangle; this lap's current frame is still posted below.
                if (progress >= progressThreshold && pendingPause == 1) {
                    if (pauseLoopAnimator != null) {
                        pauseLoopAnimator.cancel();
                        pauseLoopAnimator = null;
                    }
                    if (pauseAnimator != null) {
                        pauseAnimator.start();
                    }
                }
                // Each path change is posted to handler, not applied in this callback, so it runs
                // as a later message on the handler's thread.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        setMorphPath(progress);
                        invalidate();
                    }
                });
            }
        });

        pauseAnimator = ValueAnimator.ofFloat(0f, 1f);
        pauseAnimator.setInterpolator(new DecelerateInterpolator());
        pauseAnimator.setDuration(300);
        pauseAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                final float progress = (float) animation.getAnimatedValue();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        setPausePath(progress);
                        invalidate();
                        // The last frame carries exactly 1f, since DecelerateInterpolator maps 1
                        // to 1, so the play step starts only once the bars are complete.
                        if (progress == 1f) {
                            if (playAnimator != null) {
                                playAnimator.start();
                            }
                        }
                    }
                });
            }
        });

        playAnimator = ValueAnimator.ofFloat(0f, 1f);
        playAnimator.setInterpolator(new DecelerateInterpolator());
        playAnimator.setDuration(300);
        playAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                final float progress = (float) animation.getAnimatedValue();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        setPlayPath(progress);
                        invalidate();
                    }
                });
            }
        });
        playAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Only the end of the last step re-enables touches.
                ready = true;
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });

        pauseLoopAnimator.start();
    }

    /**
     * Builds and starts the same chain as startPauseAnimation, with the same durations, threshold,
     * hand-offs and final frame.
     */
    public void restartPauseAnimation() {
        cancelAnimators();
        ready = false;
        pendingPause = 0;
        final float progressThreshold = (lowerEdgeLen + lowerDiagonalLen + upperDiagonalLen) / totalPlayLen;
        pauseLoopAnimator = ValueAnimator.ofFloat(0f, 1f);
        pauseLoopAnimator.setInterpolator(new DecelerateInterpolator());
        pauseLoopAnimator.setDuration(800);
        pauseLoopAnimator.setRepeatCount(ValueAnimator.INFINITE);
        pauseLoopAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                final float progress = (float) animation.getAnimatedValue();
                if (progress >= progressThreshold && pendingPause == 1) {
                    if (pauseLoopAnimator != null) {
                        pauseLoopAnimator.cancel();
                        pauseLoopAnimator = null;
                    }
                    if (pauseAnimator != null) {
                        pauseAnimator.start();
                    }
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        setMorphPath(progress);
                        invalidate();
                    }
                });
            }
        });

        pauseAnimator = ValueAnimator.ofFloat(0f, 1f);
        pauseAnimator.setInterpolator(new DecelerateInterpolator());
        pauseAnimator.setDuration(300);
        pauseAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                final float progress = (float) animation.getAnimatedValue();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        setPausePath(progress);
                        invalidate();
                        if (progress == 1f) {
                            if (playAnimator != null) {
                                playAnimator.start();
                            }
                        }
                    }
                });
            }
        });

        playAnimator = ValueAnimator.ofFloat(0f, 1f);
        playAnimator.setInterpolator(new DecelerateInterpolator());
        playAnimator.setDuration(300);
        playAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                final float progress = (float) animation.getAnimatedValue();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        setPlayPath(progress);
                        invalidate();
                    }
                });
            }
        });
        playAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                ready = true;
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });

        pauseLoopAnimator.start();
    }

    /**
     * Only raises the flag; the play loop acts on it at a frame at 0.9 or later, and
     * cancelAnimators and startPlayAnimation clear it.
     */
    public void requestPlay() {
        pendingPlay = 1;
    }

    /**
     * Builds the chain loopAnimator (bars pulse, 1000 ms a lap), then reverseAnimator (full bars
     * to short bars), then finishAnimator (short bars to the whole triangle). Only the first is
     * started here.
     */
    public void startPlayAnimation() {
        cancelAnimators();
        ready = false;
        pendingPlay = 0;
        loopAnimator = ValueAnimator.ofFloat(0f, 1f);
        loopAnimator.setInterpolator(new DecelerateInterpolator());
        loopAnimator.setDuration(1000);
        loopAnimator.setRepeatCount(ValueAnimator.INFINITE);
        loopAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                final float progress = (float) animation.getAnimatedValue();
                // By 0.9 setBarPath has reached full height, which matches reverseAnimator's first
                // frame, setPlayPath(1).
                if (progress >= .9f && pendingPlay == 1) {
                    if (loopAnimator != null) {
                        loopAnimator.cancel();
                        loopAnimator = null;
                    }
                    if (reverseAnimator != null) {
                        reverseAnimator.start();
                    }
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        setBarPath(progress);
                        invalidate();
                    }
                });
            }
        });

        // Runs from 1 down to 0, so setPlayPath plays backwards.
        reverseAnimator = ValueAnimator.ofFloat(1f, 0f);
        reverseAnimator.setInterpolator(new DecelerateInterpolator());
        reverseAnimator.setDuration(300);
        reverseAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                final float progress = (float) animation.getAnimatedValue();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        setPlayPath(progress);
                        invalidate();
                        // The last frame is exactly 0f, and finishAnimator then starts from
                        // setPausePath(1), the same two short bars that setPlayPath(0) leaves.
                        if (progress == 0f && finishAnimator != null) {
                            finishAnimator.start();
                        }
                    }
                });
            }
        });

        // Also runs from 1 to 0, so the bars are taken away while the triangle is drawn back in.
        finishAnimator = ValueAnimator.ofFloat(1f, 0f);
        finishAnimator.setInterpolator(new DecelerateInterpolator());
        finishAnimator.setDuration(1000);
        finishAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                final float progress = (float) animation.getAnimatedValue();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        setPausePath(progress);
                        invalidate();
                    }
                });
            }
        });
        finishAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Touches are accepted again only once the triangle is complete.
                ready = true;
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });

        loopAnimator.start();
    }

    /**
     * The looping animators never end by themselves: a view that is gone stops them and drops
     * their queued frames. onMeasure starts the chain again if the view comes back.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        cancelAnimators();
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Consumes a down event only while ready is true and a listener is set; in all other
        // cases, and for every other action, the default View handling applies.
        if (ready && event.getAction() == MotionEvent.ACTION_DOWN) {
            if (downListener != null) {
                downListener.onConnectDown();
                return true;
            }
        }
        return super.onTouchEvent(event);
    }

    public void setConnectViewDownListener(ConnectDownListener connectDownListener) {
        this.downListener = connectDownListener;
    }

    /**
     * The provider is read only in onMeasure, so a new one takes effect at the next measure pass.
     */
    public void setConnectStatusProvider(ConnectStatusProvider statusProvider) {
        this.statusProvider = statusProvider;
    }

    public interface ConnectDownListener {
        void onConnectDown();
    }

    /**
     * Returns the code that onMeasure maps to a first frame; only 0 to 5 are acted on.
     */
    public interface ConnectStatusProvider {
        int getStatus();
    }
}
