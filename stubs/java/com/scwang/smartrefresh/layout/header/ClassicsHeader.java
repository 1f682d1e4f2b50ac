// Stand-in for SmartRefreshLayout's ClassicsHeader: the header row above the content that tells
// the pull-to-refresh state in words.
package com.scwang.smartrefresh.layout.header;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

public class ClassicsHeader extends TextView {

    public static final int STATE_PULL = 0;
    public static final int STATE_RELEASE = 1;
    public static final int STATE_REFRESHING = 2;
    public static final int STATE_FINISHED = 3;

    public ClassicsHeader(Context context) {
        super(context);
        setGravity(Gravity.CENTER);
        setTextColor(Color.GRAY);
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, context.getResources().getDisplayMetrics());
        setMinHeight(height);
        setState(STATE_PULL);
    }

    /**
     * Called by SmartRefreshLayout as the pull goes on.
     */
    public void setState(int state) {
        switch (state) {
            case STATE_RELEASE:
                setText("释放立即刷新");
                break;
            case STATE_REFRESHING:
                setText("正在刷新...");
                break;
            case STATE_FINISHED:
                setText("刷新完成");
                break;
            default:
                setText("下拉可以刷新");
                break;
        }
    }
}
