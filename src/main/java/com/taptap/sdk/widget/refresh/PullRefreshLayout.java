/*
 * Watches each touch gesture as it passes through, without consuming it, and decides at finger-up
 * whether it was a pull. The first child is taken as the scrolling content and is re-measured to
 * end where the footer begins. A downward pull past the touch slop while the content is at its top
 * calls onRefresh. An upward pull at the content's end calls onLoadMore and sets a flag that
 * blocks further loads until finishRefresh clears it.
 */
package com.taptap.sdk.widget.refresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * Holds a list: pulling down at its top asks for a refresh, pulling up at its end loads more while the
 * footer allows it, one load at a time until finishRefresh.
 */
public class PullRefreshLayout extends FrameLayout {
    public interface OnRefreshListener {
        void onRefresh();

        void onLoadMore();
    }

    private OnRefreshListener listener;
    private LoadMoreFooter footer;
    /**
     * True from a load-more trigger until finishRefresh; refresh ignores this flag.
     */
    private boolean loading;
    private float downY;

    public PullRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        this.listener = listener;
    }

    public void setFooterView(LoadMoreFooter footer) {
        this.footer = footer;
        addView(footer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
    }

    /** The list ends above the footer, so the footer is not drawn over its last row. */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The first pass measures all children and gives the footer the height used below.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        View content = getChildAt(0);
        // Child 0 must be the content, added before setFooterView; if the footer is the only
        // child, nothing is re-measured. For example, an 800 px layout with a 60 px footer gives
        // the content 740 px.
        if (footer != null && content != footer) {
            content.measure(MeasureSpec.makeMeasureSpec(content.getMeasuredWidth(), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(Math.max(0, getMeasuredHeight() - footer.getMeasuredHeight()), MeasureSpec.EXACTLY));
        }
    }

    public void finishRefresh() {
        loading = false;
        if (footer != null) footer.setLoading(false);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            // Only the ACTION_DOWN and ACTION_UP positions are compared; moves in between are not
            // tracked.
            downY = ev.getY();
        } else if (ev.getActionMasked() == MotionEvent.ACTION_UP && listener != null) {
            // A positive dy means the finger moved down.
            float dy = ev.getY() - downY;
            View content = getChildAt(0);
            int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
            // canScrollVertically(-1) returning false means the content is at its top;
            // canScrollVertically(1) returning false means it is at its end.
            if (dy > slop && !content.canScrollVertically(-1)) {
                listener.onRefresh();
            } else if (dy < -slop && !content.canScrollVertically(1) && !loading && footer != null
                    && footer.isLoadMoreEnabled()) {
                loading = true;
                footer.setLoading(true);
                listener.onLoadMore();
            }
        }
        // Every event is still passed on, so the content keeps scrolling and receiving taps.
        return super.dispatchTouchEvent(ev);
    }
}
