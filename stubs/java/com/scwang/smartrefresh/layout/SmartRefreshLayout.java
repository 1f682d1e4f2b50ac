// Stand-in for SmartRefreshLayout: a container around one scrolling content view. Pulling down
// while the content is at its top shows the header and, past the header's height, starts a
// refresh; pulling up at its bottom starts loading more. The listener ends each with
// finishRefresh / finishLoadMore.
package com.scwang.smartrefresh.layout;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.TextView;

import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.header.ClassicsHeader;
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;

public class SmartRefreshLayout extends ViewGroup implements RefreshLayout {

    private ClassicsHeader header;
    private final TextView footer;
    private View content;
    private OnRefreshListener refreshListener;
    private OnLoadMoreListener loadMoreListener;
    private boolean enableLoadMore = true;
    private boolean refreshing;
    private boolean loading;
    /**
     * How far the content is pulled: down is positive, up negative.
     */
    private int offset;
    private float downY;
    private boolean dragging;
    private final int touchSlop;

    public SmartRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        footer = new TextView(context);
        footer.setGravity(Gravity.CENTER);
        footer.setTextColor(Color.GRAY);
        footer.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        footer.setMinHeight((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, context.getResources().getDisplayMetrics()));
        footer.setText("上拉加载更多");
        addView(footer);
        setRefreshHeader(new ClassicsHeader(context));
    }

    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);
        if (child != header && child != footer) {
            content = child;
        }
    }

    public SmartRefreshLayout setRefreshHeader(ClassicsHeader newHeader) {
        if (header != null) {
            removeView(header);
        }
        header = newHeader;
        addView(header);
        return this;
    }

    public SmartRefreshLayout setOnRefreshListener(OnRefreshListener listener) {
        refreshListener = listener;
        return this;
    }

    public SmartRefreshLayout setOnLoadMoreListener(OnLoadMoreListener listener) {
        loadMoreListener = listener;
        return this;
    }

    public SmartRefreshLayout setEnableLoadMore(boolean enabled) {
        enableLoadMore = enabled;
        footer.setVisibility(enabled ? VISIBLE : GONE);
        return this;
    }

    /**
     * Starts a refresh after delayed ms, as if the user had pulled. False while one is running.
     */
    public boolean autoRefresh(int delayed) {
        if (refreshing || loading) {
            return false;
        }
        postDelayed(new Runnable() {
            @Override
            public void run() {
                startRefresh();
            }
        }, delayed);
        return true;
    }

    /**
     * Starts loading more at once, as if the user had pulled up. False while either is running or
     * load-more is off.
     */
    public boolean autoLoadMore() {
        if (!enableLoadMore || refreshing || loading) {
            return false;
        }
        startLoadMore();
        return true;
    }

    public boolean isEnableLoadMore() {
        return enableLoadMore;
    }

    @Override
    public boolean isRefreshing() {
        return refreshing;
    }

    @Override
    public boolean isLoading() {
        return loading;
    }

    @Override
    public SmartRefreshLayout finishRefresh(int delayed) {
        Runnable finish = new Runnable() {
            @Override
            public void run() {
                if (refreshing) {
                    refreshing = false;
                    header.setState(ClassicsHeader.STATE_FINISHED);
                    moveTo(0);
                }
            }
        };
        if (delayed > 0) {
            postDelayed(finish, delayed);
        } else {
            finish.run();
        }
        return this;
    }

    @Override
    public SmartRefreshLayout finishLoadMore() {
        if (loading) {
            loading = false;
            footer.setText("上拉加载更多");
            moveTo(0);
        }
        return this;
    }

    private void startRefresh() {
        if (refreshing || loading) {
            return;
        }
        refreshing = true;
        header.setState(ClassicsHeader.STATE_REFRESHING);
        moveTo(header.getMeasuredHeight());
        if (refreshListener != null) {
            refreshListener.onRefresh(this);
        }
    }

    private void startLoadMore() {
        if (refreshing || loading) {
            return;
        }
        loading = true;
        footer.setText("正在加载...");
        moveTo(-footer.getMeasuredHeight());
        if (loadMoreListener != null) {
            loadMoreListener.onLoadMore(this);
        }
    }

    private void moveTo(int newOffset) {
        offset = newOffset;
        requestLayout();
    }

    private boolean canPullDown() {
        return !refreshing && !loading && (content == null || !content.canScrollVertically(-1));
    }

    private boolean canPullUp() {
        return enableLoadMore && !refreshing && !loading && (content == null || !content.canScrollVertically(1));
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dy = ev.getY() - downY;
                if ((dy > touchSlop && canPullDown()) || (dy < -touchSlop && canPullUp())) {
                    dragging = true;
                }
                break;
            default:
                break;
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                return true;
            case MotionEvent.ACTION_MOVE: {
                // Half of the finger's way, so the pull feels damped.
                int pulled = (int) ((ev.getY() - downY) / 2);
                if (pulled > 0 && canPullDown()) {
                    header.setState(pulled >= header.getMeasuredHeight() ? ClassicsHeader.STATE_RELEASE : ClassicsHeader.STATE_PULL);
                    moveTo(pulled);
                } else if (pulled < 0 && canPullUp()) {
                    footer.setText(-pulled >= footer.getMeasuredHeight() ? "释放立即加载" : "上拉加载更多");
                    moveTo(pulled);
                } else if (!refreshing && !loading) {
                    moveTo(0);
                }
                return true;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                if (refreshing || loading) {
                    return true;
                }
                if (ev.getActionMasked() == MotionEvent.ACTION_UP && offset >= header.getMeasuredHeight() && offset > 0) {
                    startRefresh();
                } else if (ev.getActionMasked() == MotionEvent.ACTION_UP && -offset >= footer.getMeasuredHeight() && offset < 0) {
                    startLoadMore();
                } else {
                    header.setState(ClassicsHeader.STATE_PULL);
                    moveTo(0);
                }
                return true;
            default:
                return super.onTouchEvent(ev);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        int childWidth = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
        int wrap = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        header.measure(childWidth, wrap);
        footer.measure(childWidth, wrap);
        if (content != null) {
            content.measure(childWidth, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        int height = b - t;
        // The header sits just above the content and the footer just below; both come into view
        // as the content is pulled.
        header.layout(0, offset - header.getMeasuredHeight(), width, offset);
        if (content != null) {
            content.layout(0, offset, width, offset + height);
        }
        footer.layout(0, height + offset, width, height + offset + footer.getMeasuredHeight());
    }
}
