/*
 * A RecyclerView that measures itself at its full content height, whatever height limit its parent
 * imposes.
 */
package org.dalsaren.laboratoryfree.view;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

public class ServerRecyclerView extends RecyclerView {
    public ServerRecyclerView(Context context) {
        super(context);
    }

    public ServerRecyclerView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public ServerRecyclerView(Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        // Let the list grow to its full content height (e.g. inside a scroll view)
        heightSpec = View.MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 1, View.MeasureSpec.AT_MOST);
        // MAX_VALUE >> 1, or 2^30 - 1, is the largest size a MeasureSpec can hold, because its top
        // two bits carry the mode. The parent's original heightSpec is discarded.
        super.onMeasure(widthSpec, heightSpec);
    }

}
