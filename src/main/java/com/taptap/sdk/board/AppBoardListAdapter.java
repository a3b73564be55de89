/*
 * Adapts a list of board articles to plain text rows, one per article, with the title and summary
 * on two lines. It keeps the list it was given and reads it on each call, so changes to that list
 * show after notifyDataSetChanged.
 */
package com.taptap.sdk.board;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.taptap.sdk.entity.AppBoardArticle;

import java.util.List;

/**
 * The board's rows: each article's title over its summary.
 */
class AppBoardListAdapter extends BaseAdapter {
    private final Context context;
    private final List<AppBoardArticle> articles;

    AppBoardListAdapter(Context context, List<AppBoardArticle> articles) {
        this.context = context;
        this.articles = articles;
    }

    @Override
    public int getCount() {
        return articles.size();
    }

    @Override
    public Object getItem(int position) {
        return articles.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they are not stable when rows are inserted or removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled view is reused only when it is a TextView; otherwise a new one is created.
        TextView row = convertView instanceof TextView ? (TextView) convertView : new TextView(context);
        // 12 dp converted by truncation: at density 2.0 the padding is 24 px on every side,
        // reapplied on every bind.
        int pad = (int) (12 * context.getResources().getDisplayMetrics().density);
        row.setPadding(pad, pad, pad, pad);
        row.setTextColor(Color.DKGRAY);
        AppBoardArticle article = articles.get(position);
        row.setText(article.getTitle() + "\n" + article.getSummary());
        return row;
    }
}
