/*
 * Deals cards from a fanned arc into a three-by-two grid and flips them to show rewards. After
 * measuring sets the sizes, a size change builds the bitmaps and starts a chain: a sweep fanning
 * twelve cards on a half circle, six timed moves each dealing one card to its grid slot, then a
 * fade lifting the six cards left on the arc, after which taps are reported. The arc and the
 * moving cards are painted into two offscreen bitmaps that dispatchDraw lays under the six
 * ImageView children. revealCard flips the chosen child to the winning reward, then chains flips
 * of the other five.
 */
package org.dalsaren.laboratoryfree.view;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.annotation.Size;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;

import java.util.List;

import org.dalsaren.laboratoryfree.R;
import org.dalsaren.laboratoryfree.bean.PrizeInfo;
import org.dalsaren.laboratoryfree.bean.RewardInfo;
import org.dalsaren.laboratoryfree.util.AppUtil;

public class CardView extends ViewGroup {

    private Context context;
    /**
     * Set true once the chosen card's flip finishes; exposed through isOpened.
     */
    private boolean opened;

    private int cardWidth, cardHeight;
    private int horizontalMargin, verticalMargin;
    /**
     * Arc radius in pixels: half the grid width, capped at the card's diagonal by computeSizes.
     */
    private int radius;

    /**
     * Card back images: cardBitmap is drawn for parked and dealt cards, cardNoShadeBitmap for
     * cards still riding the sweep.
     */
    private Bitmap cardBitmap, cardNoShadeBitmap;

    private Paint paint, clearPaint;

    /**
     * Offscreen layer for the fanned arc, drawn radius / 3 pixels higher by dispatchDraw.
     */
    private Bitmap arcBitmap;
    private Canvas arcCanvas;
    /**
     * Offscreen layer for cards moving from the arc to the grid; its height reaches exactly the
     * bottom of the grid's second row.
     */
    private Bitmap bottomBitmap;
    private Canvas bottomCanvas;
    /**
     * Gates onTouchEvent: set when the fade ends, cleared by revealCard so later taps are not
     * reported.
     */
    private boolean clickEnabled;

    private OpenCardListener listener;

    /**
     * One face bitmap and canvas per grid slot, indexed like the children; drawCardFace paints the
     * reward onto the slot's white card.
     */
    private Bitmap slot0Bitmap, slot1Bitmap, slot2Bitmap, slot3Bitmap, slot4Bitmap, slot5Bitmap;
    private Canvas slot0Canvas, slot1Canvas, slot2Canvas, slot3Canvas, slot4Canvas, slot5Canvas;

    private Bitmap coinBitmap, goldBitmap, diamondBitmap;
    private Bitmap lottoBitmap;

    public CardView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        this.context = context;
        horizontalMargin = AppUtil.dp2px(context, 45);
        verticalMargin = AppUtil.dp2px(context, 30);

        paint = new Paint();
        paint.setAntiAlias(true);
        clearPaint = new Paint();
        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

        // Six children, one per grid slot; child i is laid out at getCardRect(i) once the cards
        // are dealt.
        for (int i = 0; i < 6; i++) addView(new ImageView(context));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        computeSizes();
    }

    /**
     * Worked example, with margins of 135 and 90 px on a 1080 px width: slice 810, card width (810
     * - 180) / 3 = 210, height 210 * 274 / 190 = 302, and radius min(405, diagonal 367) = 367.
     */
    private void computeSizes() {
        int sliceWidth = getMeasuredWidth() - horizontalMargin * 2;
        cardWidth = (sliceWidth - verticalMargin * 2) / 3;
        cardHeight = (int) (cardWidth * 274f / 190);

        radius = sliceWidth / 2;
        radius = Math.sqrt(Math.pow(cardWidth, 2) + Math.pow(cardHeight, 2)) < radius ? (int) Math.sqrt(Math.pow(cardWidth, 2) + Math.pow(cardHeight, 2)) : radius;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        //ignored
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        createBitmaps();
        startIntroAnimation();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (cardBitmap != null && !cardBitmap.isRecycled()) cardBitmap.recycle();
        if (cardNoShadeBitmap != null && !cardNoShadeBitmap.isRecycled())
            cardNoShadeBitmap.recycle();
        if (arcBitmap != null && !arcBitmap.isRecycled()) arcBitmap.recycle();
        if (bottomBitmap != null && !bottomBitmap.isRecycled()) bottomBitmap.recycle();

        if (slot0Bitmap != null && !slot0Bitmap.isRecycled()) slot0Bitmap.recycle();
        if (slot1Bitmap != null && !slot1Bitmap.isRecycled()) slot1Bitmap.recycle();
        if (slot2Bitmap != null && !slot2Bitmap.isRecycled()) slot2Bitmap.recycle();
        if (slot3Bitmap != null && !slot3Bitmap.isRecycled()) slot3Bitmap.recycle();
        if (slot4Bitmap != null && !slot4Bitmap.isRecycled()) slot4Bitmap.recycle();
        if (slot5Bitmap != null && !slot5Bitmap.isRecycled()) slot5Bitmap.recycle();

        if (coinBitmap != null && !coinBitmap.isRecycled()) coinBitmap.recycle();
        if (goldBitmap != null && !goldBitmap.isRecycled()) goldBitmap.recycle();
        if (diamondBitmap != null && !diamondBitmap.isRecycled()) diamondBitmap.recycle();
        if (lottoBitmap != null && !lottoBitmap.isRecycled()) lottoBitmap.recycle();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        if (arcBitmap != null && !arcBitmap.isRecycled())
            canvas.drawBitmap(arcBitmap, 0, -radius / 3, paint);
        if (bottomBitmap != null && !bottomBitmap.isRecycled())
            canvas.drawBitmap(bottomBitmap, 0, 0, paint);
        super.dispatchDraw(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (clickEnabled && event.getAction() == MotionEvent.ACTION_DOWN && listener != null) {
            int i = indexAt((int) event.getX(), (int) event.getY());
            if (i != -1) {
                listener.onCardClicked(i);
            }
        }
        return super.onTouchEvent(event);
    }

    /**
     * Needs the reward list to hold the winning entry at getRewardHitIndex plus at least five
     * more. The hit entry is removed from the list so the remaining entries line up with the other
     * cards in order.
     */
    public void revealCard(final int index, PrizeInfo prizeInfo) {
        clickEnabled = false;
        int hitIndex = prizeInfo.getRewardHitIndex();
        final List<RewardInfo> rewardList = prizeInfo.getRewardList();
        final RewardInfo rewardInfo = rewardList.get(hitIndex);
        rewardList.remove(hitIndex);
        final Bitmap wonBitmap = drawCardFace(true, index, rewardInfo);
        final ImageView _img = (ImageView) getChildAt(index);
        Rect rect = getCardRect(index);
        // Placed explicitly because onLayout does nothing.
        _img.layout(rect.left, rect.top, rect.right, rect.bottom);

        // The face bitmap replaces the back in onMidway; only after onEnd do the other cards
        // start, 100 ms later, beginning from card 0, or from card 1 when card 0 was chosen.
        FlipAnimation flipWonAnimation = new FlipAnimation(360, 180, cardWidth / 2, cardHeight / 2, new FlipAnimation.Listener() {
            @Override
            public void onMidway() {
                _img.setImageBitmap(wonBitmap);
            }

            @Override
            public void onEnd() {
                opened = true;
                if (index == 0) flipNextCard(1, 0, index, rewardList, 100);
                else flipNextCard(0, 0, index, rewardList, 100);

                if (listener != null) listener.onPrizeWon(rewardInfo.getName());
            }
        });

        _img.startAnimation(flipWonAnimation);
    }

    /**
     * Flips card index to rewards[rewardIndex] after delay, then recurses with the next card,
     * stepping over hitIndex, which here holds the revealed card's position. Example with card 2
     * revealed: cards 0, 1, 3, 4, 5 take rewards 0 to 4; if card 5 was revealed, the step from 4
     * lands on 6 and the chain stops.
     */
    private void flipNextCard(final int index, final int rewardIndex, final int hitIndex, final List<RewardInfo> rewards, long delay) {
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                final Bitmap loseBitmap = drawCardFace(false, index, rewards.get(rewardIndex));
                final ImageView _img = (ImageView) getChildAt(index);
                Rect rect = getCardRect(index);
                _img.layout(rect.left, rect.top, rect.right, rect.bottom);
                FlipAnimation flipLoseAnimation = new FlipAnimation(360, 180, cardWidth / 2, cardHeight / 2, new FlipAnimation.Listener() {
                    @Override
                    public void onMidway() {
                        _img.setImageBitmap(loseBitmap);
                    }

                    @Override
                    public void onEnd() {
                        int _index = index + 1;
                        int _rewardIndex = rewardIndex + 1;
                        // skip the card that was already revealed
                        if (_index == hitIndex) _index = _index + 1;

                        // Bounds the chain at the last grid slot.
                        if (_index <= 5) flipNextCard(_index, _rewardIndex, hitIndex, rewards, 100);
                    }
                }, 400);
                _img.startAnimation(flipLoseAnimation);
            }
        }, delay);
    }


    /**
     * Paints onto the persistent slot bitmap for index and returns that same bitmap. Text size is
     * about a ninth of the face width: for width 205, (205 - 34 * 2) / 6 = 22.8. Types other than
     * 1 to 3 fall back to the coin icon with the paint's default black.
     */
    private Bitmap drawCardFace(boolean flipPrize, int index, RewardInfo rewardInfo) {
        int rewardType = rewardInfo.getType();
        String prize = rewardInfo.getName();
        int realCardWidth = cardWidth * 186 / 190;
        int realCardHeight = cardHeight * 270 / 274;
        float textSize = (realCardWidth - realCardWidth / 6 * 2) / 6.0F;

        Paint cardFacePaint = new Paint();
        cardFacePaint.setAntiAlias(true);
        cardFacePaint.setTextSize(textSize);

        Bitmap prizeBitmap = coinBitmap;
        if (rewardType == 1) {
            prizeBitmap = coinBitmap;
            cardFacePaint.setColor(context.getResources().getColor(R.color.colorBlack));
        } else if (rewardType == 2) {
            prizeBitmap = goldBitmap;
            cardFacePaint.setColor(context.getResources().getColor(R.color.colorYellow));
        } else if (rewardType == 3) {
            prizeBitmap = diamondBitmap;
            cardFacePaint.setColor(context.getResources().getColor(R.color.colorGreen));
        }
        int prizeBitmapWidth = prizeBitmap.getWidth();
        int prizeBitmapHeight = prizeBitmap.getHeight();
        int descriptionHeight = getTextHeight(cardFacePaint);
        // Free height left after two text lines and the icon; half of it goes above the icon, and
        // one text height is kept as a gap between the icon and the name.
        int avalHeight = cardHeight - descriptionHeight - prizeBitmapHeight - descriptionHeight;
        int prizeBitmapTop = avalHeight / 2;

        Canvas curCardFaceCanvas = slot0Canvas;
        Bitmap curCardFaceBitmap = slot0Bitmap;
        if (index == 0) {
            curCardFaceCanvas = slot0Canvas;
            curCardFaceBitmap = slot0Bitmap;
        } else if (index == 1) {
            curCardFaceCanvas = slot1Canvas;
            curCardFaceBitmap = slot1Bitmap;
        } else if (index == 2) {
            curCardFaceCanvas = slot2Canvas;
            curCardFaceBitmap = slot2Bitmap;
        } else if (index == 3) {
            curCardFaceCanvas = slot3Canvas;
            curCardFaceBitmap = slot3Bitmap;
        } else if (index == 4) {
            curCardFaceCanvas = slot4Canvas;
            curCardFaceBitmap = slot4Bitmap;
        } else if (index == 5) {
            curCardFaceCanvas = slot5Canvas;
            curCardFaceBitmap = slot5Bitmap;
        }

        curCardFaceCanvas.drawBitmap(prizeBitmap, (realCardWidth - prizeBitmapWidth) / 2, prizeBitmapTop, paint);
        // Adding the ascent to the text's top gives the baseline drawText expects.
        curCardFaceCanvas.drawText(prize, (realCardWidth - measureTextWidth(prize, cardFacePaint)) / 2.0F, prizeBitmapTop + prizeBitmapHeight + descriptionHeight + getTextAscent(cardFacePaint), cardFacePaint);
        // Winning cards get the small icon in each corner, inset by a tenth of its width; the icon
        // is loaded square, so its width serves for the vertical inset too.
        if (flipPrize) {
            curCardFaceCanvas.drawBitmap(lottoBitmap, lottoBitmap.getWidth() / 10, lottoBitmap.getWidth() / 10, paint);
            curCardFaceCanvas.drawBitmap(lottoBitmap, realCardWidth - lottoBitmap.getWidth() - lottoBitmap.getWidth() / 10, lottoBitmap.getWidth() / 10, paint);
            curCardFaceCanvas.drawBitmap(lottoBitmap, realCardWidth - lottoBitmap.getWidth() - lottoBitmap.getWidth() / 10, realCardHeight - lottoBitmap.getWidth() - lottoBitmap.getWidth() / 10, paint);
            curCardFaceCanvas.drawBitmap(lottoBitmap, lottoBitmap.getWidth() / 10, realCardHeight - lottoBitmap.getWidth() - lottoBitmap.getWidth() / 10, paint);
        }
        return curCardFaceBitmap;
    }


    /**
     * Sweeps the fan from 0 to 180 degrees over 2 s, then starts dealing. The equality test
     * depends on the final update reporting exactly 1, the animator's end value.
     */
    private void startIntroAnimation() {
        ValueAnimator animator = ValueAnimator.ofFloat(0, 1);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (float) animation.getAnimatedValue();
                drawSpinFrame(180 * value, 0);
                if (value == 1) {
                    animateSpin(0);
                }
            }
        });

        animator.setDuration(2000);
        animator.start();
    }

    private void createBitmaps() {
        // Card-sized images; the white one is loaded six times so each slot has its own face to
        // paint on.
        cardBitmap = loadScaledBitmap(context, R.drawable.card, cardWidth, cardHeight);
        cardNoShadeBitmap = loadScaledBitmap(context, R.drawable.card_no_shade, cardWidth, cardHeight);
        arcBitmap = Bitmap.createBitmap(getMeasuredWidth(), radius + cardHeight, Bitmap.Config.ARGB_8888);
        arcCanvas = new Canvas(arcBitmap);
        bottomBitmap = Bitmap.createBitmap(getMeasuredWidth(), getMeasuredHeight() / 2 + (cardHeight * 2 + verticalMargin) / 2, Bitmap.Config.ARGB_8888);
        bottomCanvas = new Canvas(bottomBitmap);

        slot0Bitmap = loadScaledBitmap(context, R.drawable.card_white, cardWidth, cardHeight);
        slot0Canvas = new Canvas(slot0Bitmap);
        slot1Bitmap = loadScaledBitmap(context, R.drawable.card_white, cardWidth, cardHeight);
        slot1Canvas = new Canvas(slot1Bitmap);
        slot2Bitmap = loadScaledBitmap(context, R.drawable.card_white, cardWidth, cardHeight);
        slot2Canvas = new Canvas(slot2Bitmap);
        slot3Bitmap = loadScaledBitmap(context, R.drawable.card_white, cardWidth, cardHeight);
        slot3Canvas = new Canvas(slot3Bitmap);
        slot4Bitmap = loadScaledBitmap(context, R.drawable.card_white, cardWidth, cardHeight);
        slot4Canvas = new Canvas(slot4Bitmap);
        slot5Bitmap = loadScaledBitmap(context, R.drawable.card_white, cardWidth, cardHeight);
        slot5Canvas = new Canvas(slot5Bitmap);

        // Icons are square, two thirds and one sixth of the face width.
        coinBitmap = loadScaledBitmap(context, R.drawable.leafy_coin, cardWidth * 186 / 190 * 2 / 3, cardWidth * 186 / 190 * 2 / 3);
        goldBitmap = loadScaledBitmap(context, R.drawable.glod_vip, cardWidth * 186 / 190 * 2 / 3, cardWidth * 186 / 190 * 2 / 3);
        diamondBitmap = loadScaledBitmap(context, R.drawable.diamond_vip, cardWidth * 186 / 190 * 2 / 3, cardWidth * 186 / 190 * 2 / 3);
        lottoBitmap = loadScaledBitmap(context, R.drawable.lotto_icon, cardWidth * 186 / 190 / 6, cardWidth * 186 / 190 / 6);
    }

    /**
     * Card j parks at 13 * (j + 1) degrees, from 13 to 156. While sweepAngle has not
     * reached its slot, it rides at sweepAngle with the unshaded image. hold drops the top `hold` slots,
     * the ones already dealt by drawCardTransition.
     */
    private void drawSpinFrame(float sweepAngle, int hold) {
        // Cleared first because every frame repaints all cards.
        arcCanvas.drawPaint(clearPaint);
        Matrix matrix = new Matrix();

        // Example at sweep 40 with hold 0: slots 13, 26 and 39 are parked and shaded, the other
        // nine sit together at 40 unshaded.
        for (int j = 0; j < 12 - hold; j++) {
            if (sweepAngle < 13 * (j + 1)) {
                Integer[] point = pointOnArc(sweepAngle);
                int x = point[0] - cardWidth / 2;
                int y = point[1] - cardHeight;
                // Rotating by 90 - angle about the card's bottom centre turns each card's top
                // toward the arc's centre at the view's top middle; the card at 90 stands upright.
                matrix.setRotate(toRotationAngle(sweepAngle), point[0], point[1]);
                arcCanvas.save();
                arcCanvas.setMatrix(matrix);
                arcCanvas.drawBitmap(cardNoShadeBitmap, x, y, paint);
                arcCanvas.restore();
            } else {
                Integer[] point = pointOnArc(13 * (j + 1));
                int x = point[0] - cardWidth / 2;
                int y = point[1] - cardHeight;
                matrix.setRotate(toRotationAngle(13 * (j + 1)), point[0], point[1]);
                arcCanvas.save();
                arcCanvas.setMatrix(matrix);
                arcCanvas.drawBitmap(cardBitmap, x, y, paint);
                arcCanvas.restore();
            }
        }
        postInvalidate();
    }

    /**
     * One 500 ms step of the deal; each step chains the next until index 5, six in all. On start
     * the arc is redrawn without its top index + 1 slots, so the card being dealt leaves the fan
     * as it begins to move.
     */
    private void animateSpin(final int index) {
        ValueAnimator _animator = ValueAnimator.ofFloat(0, 1);
        _animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                drawSpinFrame(180, index + 1);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (index < 5) {
                    animateSpin(index + 1);
                } else {
                    // After the last card, the moving layer is cleared and replaced by the six
                    // children showing the card back, which the later flips act on.
                    bottomCanvas.drawPaint(clearPaint);
                    for (int i = 0; i < 6; i++) {
                        ImageView _img = (ImageView) getChildAt(i);
                        Rect rect = getCardRect(i);
                        _img.layout(rect.left, rect.top, rect.right, rect.bottom);
                        _img.setImageBitmap(cardBitmap);
                    }
                    postInvalidate();
                    fadeOutCards();
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        _animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                drawCardsProgress(index, (float) animation.getAnimatedValue());
            }
        });
        _animator.setInterpolator(new AccelerateDecelerateInterpolator());
        _animator.setDuration(500);
        _animator.start();
    }

    private void drawCardsProgress(final int index, float curVal) {
        // Cleared every frame, so cards already dealt are repainted at their final spot.
        bottomCanvas.drawPaint(clearPaint);
        for (int i = 0; i < index; i++) {
            drawCardTransition(i, 1f);
        }
        drawCardTransition(index, curVal);
        postInvalidate();
    }

    /**
     * Moves card index linearly from its arc slot 13 * (12 - index), so card 0 leaves from 156
     * degrees, to the corner of getCardRect(index), while its angle runs to 90 so it ends upright.
     */
    private void drawCardTransition(int index, float curVal) {
        int destLeft = horizontalMargin + (cardWidth + verticalMargin) * (index % 3);
        int destTop = getMeasuredHeight() / 2 - verticalMargin / 2 - cardHeight + (cardHeight + verticalMargin) * (index / 3);
        float angle = 13 * (12 - index);

        Integer[] point = pointOnArc(angle);
        int x = point[0] - cardWidth / 2;
        // Subtracting radius / 3 matches the arc layer's draw offset, since this layer is drawn at
        // 0.
        int y = point[1] - cardHeight - radius / 3;

        int curX = (int) (x + (destLeft - x) * curVal);
        int curY = (int) (y + (destTop - y) * curVal);
        float curAngle = angle + (90 - angle) * curVal;

        Matrix matrix = new Matrix();
        // Pivot at the moving card's bottom centre, as on the arc.
        matrix.setRotate(toRotationAngle(curAngle), curX + cardWidth / 2, curY + cardHeight);
        bottomCanvas.save();
        bottomCanvas.setMatrix(matrix);
        bottomCanvas.drawBitmap(cardBitmap, curX, curY, paint);
        bottomCanvas.restore();
    }

    /**
     * Over 500 ms the six cards left on the arc rise by offset pixels while alpha runs from 255 to
     * 0; the local paint shadows the field so the alpha stays off the other drawings.
     */
    private void fadeOutCards() {
        ValueAnimator animator = ValueAnimator.ofFloat(0, 1);
        animator.setDuration(500);
        final int offset = radius * 2 / 3 + 1;
        final Paint paint = new Paint();
        paint.setAntiAlias(true);

        final Matrix matrix = new Matrix();
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (float) animation.getAnimatedValue();
                paint.setAlpha((int) (255 * (1 - value)));
                arcCanvas.drawPaint(clearPaint);

                for (int i = 0; i < 6; i++) {
                    float angle = 13 * (i + 1);
                    Integer[] point = pointOnArc(angle);

                    int x = point[0] - cardWidth / 2;
                    int y = (int) (point[1] - cardHeight - value * offset);

                    matrix.setRotate(toRotationAngle(angle), point[0], point[1]);
                    arcCanvas.save();
                    arcCanvas.setMatrix(matrix);
                    arcCanvas.drawBitmap(cardBitmap, x, y, paint);
                    arcCanvas.restore();
                }
                postInvalidate();
            }
        });

        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Taps are reported only from here on.
                clickEnabled = true;
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });

        animator.start();
    }

    private Integer[] pointOnArc(float angle) {
        return arcPoint(angle, radius);
    }

    /**
     * Angle runs from the left end of a circle centred at the view's top middle: 0 gives (w/2 - r,
     * 0), 90 the lowest point (w/2, r), 180 (w/2 + r, 0). Both branches equal w/2 - cos(angle) *
     * r.
     */
    private Integer[] arcPoint(float angle, int radius) {
        Integer[] point = new Integer[2];
        if (angle > 90) {
            point[0] = ((int) (getMeasuredWidth() / 2 + Math.cos(Math.toRadians(180 - angle)) * radius));
        } else {
            point[0] = ((int) (getMeasuredWidth() / 2 - Math.cos(Math.toRadians(angle)) * radius));
        }
        point[1] = ((int) (Math.sin(Math.toRadians(angle)) * radius));
        return point;
    }

    /**
     * Returns the first grid slot whose rect holds the point, or -1.
     */
    private int indexAt(int x, int y) {
        for (int i = 0; i < 6; i++) {
            if (getCardRect(i).contains(x, y)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Row-major grid: column index % 3, row index / 3, with the two rows centred vertically and a
     * verticalMargin gap between them; index 4 is column 1, row 1, with top h/2 +
     * verticalMargin/2.
     */
    private Rect getCardRect(int index) {
        int left = horizontalMargin + (cardWidth + verticalMargin) * (index % 3);
        int top = getMeasuredHeight() / 2 - verticalMargin / 2 - cardHeight + (cardHeight + verticalMargin) * (index / 3);
        int right = left + cardWidth;
        int bottom = top + cardHeight;
        return new Rect(left, top, right, bottom);
    }

    /**
     * Decodes the bounds, then a power-of-two subsample, then scales by the larger of the two
     * ratios and centre-crops to exactly width by height. Example: 400 x 600 to 210 x 302 scales
     * by 0.525 to 210 x 315 and is drawn 6 px up.
     */
    private Bitmap loadScaledBitmap(
            Context context, int resource,
            @Size(min = 1) int width,
            @Size(min = 1) int height) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(context.getResources(), resource, options);
        options.inSampleSize = calculateInSampleSize(options, width, height);
        options.inJustDecodeBounds = false;
        Bitmap scaled = BitmapFactory.decodeResource(context.getResources(), resource, options);
        int scaledWidth = scaled.getWidth();
        int scaledHeight = scaled.getHeight();

        if (scaledWidth == width && scaledHeight == height) {
            return scaled;
        }

        //cropping the image in the center which will end up with image the same ratio as specified in dimension
        Bitmap target = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        float ratio1 = (float) width / (float) scaledWidth;
        float ratio2 = (float) height / (float) scaledHeight;
        float ratio = ratio1 > ratio2 ? ratio1 : ratio2;
        Matrix matrix = new Matrix();
        matrix.setScale(ratio, ratio);
        Bitmap ratioScaled = Bitmap.createBitmap(scaled, 0, 0, scaledWidth, scaledHeight, matrix, true);
        // createBitmap can return the source itself, so it is recycled only when a new copy was
        // made.
        if (ratioScaled != scaled) {
            scaled.recycle();
        }
        Canvas canvas = new Canvas(target);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        canvas.drawBitmap(ratioScaled, -(ratioScaled.getWidth() - width) / 2, -(ratioScaled.getHeight() - height) / 2, paint);
        ratioScaled.recycle();
        return target;
    }

    /**
     * Doubles the sample size while both halves stay above the request. Example: 1000 x 1500 for
     * 210 x 302 stops at 4, since 500 / 4 = 125 is not above 210. A zero request ignores that
     * dimension; both zero give 1.
     */
    private int calculateInSampleSize(
            BitmapFactory.Options options,
            @Size(min = 0) int reqWidth,
            @Size(min = 0) int reqHeight) {
        int height = options.outHeight;
        int width = options.outWidth;
        int inSampleSize = 1;
        if (reqWidth > 0 && reqHeight > 0) {
            if (width > reqWidth && height > reqHeight) {
                final int halfHeight = height / 2;
                final int halfWidth = width / 2;
                while ((halfHeight / inSampleSize) > reqHeight
                        && (halfWidth / inSampleSize) > reqWidth) {
                    inSampleSize *= 2;
                }
            }
        } else if (reqWidth > 0 && width > reqWidth) {
            final int halfWidth = width / 2;
            while ((halfWidth / inSampleSize) > reqWidth) {
                inSampleSize *= 2;
            }
        } else if (reqHeight > 0 && height > reqHeight) {
            final int halfHeight = height / 2;
            while ((halfHeight / inSampleSize) > reqHeight) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    /**
     * Both branches equal 90 - angle: 156 gives -(90 - 24) = -66.
     */
    private float toRotationAngle(float angle) {
        if (angle > 90) {
            return -(90 - (180 - angle));
        } else {
            return 90 - angle;
        }
    }

    public boolean isOpened() {
        return opened;
    }

    public void setOpenCardListener(OpenCardListener listener) {
        this.listener = listener;
    }

    /**
     * onCardClicked fires on touch down while taps are enabled, with a row-major index from 0 to
     * 5.
     */
    public interface OpenCardListener {

        /**
         * @param index clicked card index
         */
        void onCardClicked(int index);

        /**
         * Receives the winning reward's name right after the chosen card's flip ends, before the
         * other flips, which wait 100 ms.
         */
        void onPrizeWon(String reward);
    }

    /**
     * Sums per-character widths; the int += float truncates after every character, so the total
     * can fall a few pixels short.
     */
    private int measureTextWidth(String text, Paint paint) {
        int textWidth = 0;
        for (int i = 0; i < text.length(); i++) {
            char sub = text.charAt(i);
            float[] widths = new float[1];
            paint.getTextWidths(String.valueOf(sub), widths);
            textWidth += widths[0];
        }
        return textWidth;
    }

    /**
     * Full line height from the font's top to its bottom, used both as the name's height and as
     * the gap above it.
     */
    private int getTextHeight(Paint paint) {
        Paint.FontMetricsInt fmi = paint.getFontMetricsInt();
        return fmi.bottom - fmi.top;
    }

    /**
     * Positive distance from a line's top to its baseline.
     */
    private float getTextAscent(Paint paint) {
        Paint.FontMetrics fm = paint.getFontMetrics();
        return -fm.top;
    }

}
