/*
 * Shows one of three fixed texts: one when loading more is switched off, one while a load is
 * running, and a prompt otherwise. setLoadMoreEnabled always resets the text to the non-loading
 * state.
 */
package com.taptap.sdk.widget.refresh;

import android.content.Context;
import android.view.Gravity;
import android.widget.TextView;

/**
 * The line under the list that tells whether more can be loaded.
 */
public class LoadMoreFooter extends TextView {
    private boolean enabled = true;

    public LoadMoreFooter(Context context, PullRefreshLayout layout) {
        super(context);
        setGravity(Gravity.CENTER);
        setLoading(false);
    }

    public void setLoadMoreEnabled(boolean enabled) {
        this.enabled = enabled;
        setLoading(false);
    }

    boolean isLoadMoreEnabled() {
        return enabled;
    }

    void setLoading(boolean loading) {
        setText(!enabled ? "没有更多了" : loading ? "加载中…" : "上拉加载更多");
    }
}
