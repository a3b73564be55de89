/*
 * Builds a frame layout in code as the whole content. On first creation only, it adds one board
 * fragment into that frame and passes the intent's app id as an argument.
 */
package com.taptap.sdk.board;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.widget.FrameLayout;

/**
 * The forum screen: it holds the board of the app named by its "app_id".
 */
public class AppBoardActivity extends FragmentActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout frame = new FrameLayout(this);
        // The fragment transaction below needs the frame to have an id to place the fragment in.
        frame.setId(android.view.View.generateViewId());
        setContentView(frame);
        if (savedInstanceState == null) {
            AppBoardFragment board = new AppBoardFragment();
            Bundle args = new Bundle();
            args.putString("app_id", getIntent().getStringExtra("app_id"));
            board.setArguments(args);
            getSupportFragmentManager().beginTransaction().add(frame.getId(), board).commit();
        }
    }
}
