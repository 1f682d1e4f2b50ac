// Stand-in for the FloatingText library (com.ufreedom.uikit): a text laid over the activity's
// window that starts over an anchor view and floats up while it fades, then removes itself.
package com.ufreedom.uikit;

import android.app.Activity;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.ufreedom.uikit.effect.ScaleFloatingAnimator;

public class FloatingText {

    private final Activity activity;
    private final int textColor;
    private final int textSize;
    private final String textContent;
    private final int offsetY;
    private final ScaleFloatingAnimator animator;
    private TextView textView;

    private FloatingText(FloatingTextBuilder builder) {
        activity = builder.activity;
        textColor = builder.textColor;
        textSize = builder.textSize;
        textContent = builder.textContent;
        offsetY = builder.offsetY;
        animator = builder.animator;
    }

    /**
     * Adds the (still hidden) text to the window's decor view.
     */
    public void attach2Window() {
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        textView = new TextView(activity);
        textView.setTextColor(textColor);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        textView.setText(textContent);
        textView.setVisibility(View.INVISIBLE);
        decor.addView(textView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /**
     * Centres the text over the anchor, moved up or down by offsetY, and runs the float effect.
     */
    public void startFloating(View anchor) {
        final ViewGroup decor = (ViewGroup) textView.getParent();
        int[] anchorPos = new int[2];
        int[] decorPos = new int[2];
        anchor.getLocationInWindow(anchorPos);
        decor.getLocationInWindow(decorPos);
        textView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        textView.setTranslationX(anchorPos[0] - decorPos[0] + (anchor.getWidth() - textView.getMeasuredWidth()) / 2F);
        textView.setTranslationY(anchorPos[1] - decorPos[1] + (anchor.getHeight() - textView.getMeasuredHeight()) / 2F + offsetY);
        textView.setVisibility(View.VISIBLE);
        final TextView shown = textView;
        animator.applyFloatingAnimation(shown, new Runnable() {
            @Override
            public void run() {
                decor.removeView(shown);
            }
        });
    }

    public static class FloatingTextBuilder {

        private final Activity activity;
        private int textColor;
        private int textSize;
        private String textContent;
        private int offsetY;
        private ScaleFloatingAnimator animator;

        public FloatingTextBuilder(Activity activity) {
            this.activity = activity;
        }

        public FloatingTextBuilder textColor(int color) {
            textColor = color;
            return this;
        }

        /**
         * Text size in pixels.
         */
        public FloatingTextBuilder textSize(int size) {
            textSize = size;
            return this;
        }

        public FloatingTextBuilder textContent(String content) {
            textContent = content;
            return this;
        }

        public FloatingTextBuilder offsetY(int y) {
            offsetY = y;
            return this;
        }

        public FloatingTextBuilder floatingAnimatorEffect(ScaleFloatingAnimator effect) {
            animator = effect;
            return this;
        }

        public FloatingText build() {
            return new FloatingText(this);
        }
    }
}
