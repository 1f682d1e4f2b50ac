/*
 * Builds styled alert dialogs from one inflated layout through a fluent Builder. The setters only
 * record values, and create() reads them all at once to pick which buttons to show, fill the
 * content area and size the window. show() is create() followed by showing the dialog. The button
 * click handlers pass the dialog and the standard DialogInterface button constant to the caller's
 * listeners.
 */
package org.dalsaren.laboratoryfree.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.annotation.NonNull;
import android.support.annotation.StyleRes;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.dalsaren.laboratoryfree.R;
import org.dalsaren.laboratoryfree.util.AppUtil;
import org.dalsaren.laboratoryfree.util.StringUtil;

public class LaboratoryDialog extends Dialog {
    public LaboratoryDialog(@NonNull Context context, @StyleRes int themeResId) {
        super(context, themeResId);
    }

    /**
     * A zero color or a zero customLayoutId counts as unset, and a blank label hides its button.
     */
    public static class Builder {
        private Context context;
        private String title;
        private String message;
        private String positiveText;
        private String negativeText;
        private int textSize;
        private boolean cancelable;
        private DialogInterface.OnClickListener positiveListener;
        private DialogInterface.OnClickListener negativeListener;
        private View customView;
        private int customLayoutId;
        private int positiveColor;
        private int negativeColor;

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        public Builder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public Builder setPositiveButton(String positiveText, DialogInterface.OnClickListener positiveListener) {
            this.positiveText = positiveText;
            this.positiveListener = positiveListener;
            return this;
        }

        public Builder setNegativeButton(String negativeText, DialogInterface.OnClickListener negativeListener) {
            this.negativeText = negativeText;
            this.negativeListener = negativeListener;
            return this;
        }

        public Builder setCustomView(View customView) {
            this.customView = customView;
            return this;
        }

        /**
         * The defaults are cancelable true and a message text size of 15 sp.
         */
        public Builder(Context context) {
            this.context = context;
            this.cancelable = true;
            this.textSize = 15;
        }

        /**
         * Each call builds a new dialog and view tree, so repeated calls give independent dialogs
         * that share the same listeners.
         */
        public LaboratoryDialog create() {
            final LaboratoryDialog dialog = new LaboratoryDialog(context, R.style.DialogTheme);
            LayoutInflater inflater = LayoutInflater.from(context);
            View v = inflater.inflate(R.layout.layout_laboratory_dialog, null);
            LinearLayout ll = v.findViewById(R.id.laboratory_dialog_content_ll);
            TextView titleTv = v.findViewById(R.id.laboratory_dialog_title_tv);
            TextView contentTv = v.findViewById(R.id.laboratory_dialog_content_tv);
            contentTv.setTextSize(textSize);
            Button cancelBtn = v.findViewById(R.id.laboratory_dialog_cancel_btn);
            Button okBtn = v.findViewById(R.id.laboratory_dialog_ok_btn);
            View lineView = v.findViewById(R.id.laboratory_dialog_line_view);
            // Which labels are non-blank picks the button layout. With both, the two-button row
            // stays. With one, only that button shows, with the single-button background, and the
            // other button and the divider are hidden. With neither, the layout's defaults are
            // left untouched.
            if (!StringUtil.isBlank(positiveText) && !StringUtil.isBlank(negativeText)) {
                okBtn.setText(positiveText);
                cancelBtn.setText(negativeText);
                // A color of 0 means none was set, so the layout's own text color stays.
                if (positiveColor != 0)
                    okBtn.setTextColor(positiveColor);
                if (negativeColor != 0)
                    cancelBtn.setTextColor(negativeColor);
                if (positiveListener != null)
                    okBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // A click does not dismiss the dialog; the listener must do that
                            // itself.
                            positiveListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
                        }
                    });
                if (negativeListener != null)
                    cancelBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // As with the positive button, this click does not dismiss the dialog
                            // by itself.
                            negativeListener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
                        }
                    });
            } else if (!StringUtil.isBlank(positiveText)) {
                okBtn.setText(positiveText);
                if (positiveColor != 0)
                    okBtn.setTextColor(positiveColor);
                if (positiveListener != null) {
                    okBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            positiveListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
                        }
                    });
                }
                // The remaining button gets the single-button background in place of its
                // two-button style.
                okBtn.setBackgroundResource(R.drawable.laboratory_dialog_one_btn);
                cancelBtn.setVisibility(View.GONE);
                lineView.setVisibility(View.GONE);
            } else if (!StringUtil.isBlank(negativeText)) {
                cancelBtn.setText(negativeText);
                if (negativeColor > 0)
                    cancelBtn.setTextColor(negativeColor);
                if (negativeListener != null)
                    cancelBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            negativeListener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
                        }
                    });
                cancelBtn.setBackgroundResource(R.drawable.laboratory_dialog_one_btn);
                okBtn.setVisibility(View.GONE);
                lineView.setVisibility(View.GONE);
            }
            // The content comes from the first of these that is set: a custom view, then a custom
            // layout id, then the title and message. The first two replace every child of the
            // content area, and then the title and message are not applied.
            if (customView != null) {
                ll.removeAllViews();
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                // customView must not already have a parent, or addView throws.
                ll.addView(customView, params);
            } else if (customLayoutId != 0) {
                // Inflating with a null parent drops the root's own layout params, so the params
                // passed to addView below decide its size.
                View newView = inflater.inflate(customLayoutId, null);
                ll.removeAllViews();
                ll.addView(newView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            } else {
                LinearLayout.LayoutParams params = ((LinearLayout.LayoutParams) contentTv.getLayoutParams());
                if (!StringUtil.isBlank(title)) {
                    titleTv.setVisibility(View.VISIBLE);
                    titleTv.setText(title);
                    // With a title, the message gets 8 dp above and 13 dp below. Without one it
                    // gets 20 dp on both sides, and its size becomes 17 sp, overriding textSize.
                    params.topMargin = AppUtil.dp2px(context, 8);
                    params.bottomMargin = AppUtil.dp2px(context, 13);
                } else {
                    titleTv.setVisibility(View.GONE);
                    params.topMargin = AppUtil.dp2px(context, 20);
                    params.bottomMargin = AppUtil.dp2px(context, 20);
                    contentTv.setTextSize(17);
                }
                contentTv.setText(message);
            }
            // When false, the back key and outside taps cannot close the dialog, and only a
            // listener calling dismiss can.
            dialog.setCancelable(cancelable);
            // The width is 80% of the screen width, truncated; for example, 1080 px gives 864 px.
            // The height wraps the content.
            dialog.setContentView(v, new ViewGroup.LayoutParams((int) (AppUtil.getScreenWidth(context) * 0.8), ViewGroup.LayoutParams.WRAP_CONTENT));
            return dialog;
        }

        /**
         * Returns the shown dialog so the caller can dismiss it later.
         */
        public LaboratoryDialog show() {
            final LaboratoryDialog dialog = create();
            dialog.show();
            return dialog;
        }
    }
}
