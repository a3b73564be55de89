/*
 * Shows the board as a list of articles with a web detail pane that slides in from the right.
 * onViewCreated wires the views, adapter and JavaScriptBridgeWebView, then loadBoard fetches the
 * first page through AppBoard.fetchBoardList. parseArticles appends each page to articles, saves
 * the new slice with AppBoard.saveArticles and records the URL that pull-up loading uses next.
 * Tapping an article navigates the web pane, through the bridge once the page has sent
 * loadComplete or else by loading an entry-redirect URL, and runs showDetail; the back button does
 * the same with a blank page and then runs hideDetail.
 */
package com.taptap.sdk.board;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.taptap.sdk.Logger;
import com.taptap.sdk.SdkUtils;
import com.taptap.sdk.TapTapSdk;
import com.taptap.sdk.http.HttpClient;
import com.taptap.sdk.entity.AppBoardArticle;
import com.taptap.sdk.forum.JavaScriptBridgeWebView;
import com.taptap.sdk.widget.refresh.LoadMoreFooter;
import com.taptap.sdk.widget.refresh.PullRefreshLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 论坛的fragment
 */

public class AppBoardFragment extends Fragment {

    private FrameLayout rootLayout;
    private View indicatorView;
    private ImageView backButton;
    private ImageView closeButton;
    private TextView titleView;
    private PullRefreshLayout pullRefreshLayout;
    private LoadMoreFooter footerView;
    private ListView listView;
    private JavaScriptBridgeWebView detailWebView;
    private AppBoardListAdapter adapter;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The fragment needs arguments holding app_id; the id goes into the blank page URI built
        // in onViewCreated.
        appId = getArguments().getString("app_id");

        // Layouts and view ids are looked up by name at runtime through SdkUtils.
        int root = SdkUtils.getLayoutId(getActivity(), "fragment_board");
        return inflater.inflate(root, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        rootLayout = (FrameLayout) view.findViewById(SdkUtils.getId(getContext(), "root"));
        indicatorView = view.findViewById(SdkUtils.getId(getContext(), "indicator"));
        backButton = (ImageView) view.findViewById(SdkUtils.getId(getContext(), "back"));
        closeButton = (ImageView) view.findViewById(SdkUtils.getId(getContext(), "close"));
        titleView = (TextView) view.findViewById(SdkUtils.getId(getContext(), "title"));
        listView = (ListView) view.findViewById(SdkUtils.getId(getContext(), "list"));
        pullRefreshLayout = (PullRefreshLayout) view.findViewById(SdkUtils.getId(getContext(), "pullRefresh"));
        // The footer is built for the refresh layout it is attached to, enabling pull-up paging;
        // pull-down refresh does nothing.
        footerView = new LoadMoreFooter(getContext(), pullRefreshLayout);
        pullRefreshLayout.setFooterView(footerView);
        pullRefreshLayout.setOnRefreshListener(new PullRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {

            }

            @Override
            public void onLoadMore() {
                // An empty nextPageUrl marks the last page, so pulling up then does nothing.
                if (nextPageUrl != null && !nextPageUrl.equals("")) {
                    loadNextPage();
                }
            }
        });

        // The adapter shares the articles list, so parseArticles only appends to it and calls
        // notifyDataSetChanged.
        adapter = new AppBoardListAdapter(getContext(), articles);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView parent, View view, int position, long id) {
                JSONObject message = new JSONObject();
                try {
                    // An article without a uri gives a message without that key; the
                    // NullPointerException catch keeps the click going either way.
                    message.put("uri", articles.get(position).getUri());
                } catch (JSONException | NullPointerException e) {
                    e.printStackTrace();
                }

                // Before the page reports loadComplete, navigation loads the redirect URL with the
                // message as its to parameter; afterwards the message goes to the page's
                // redirectPageEvent handler without a reload.
                if (pageLoaded) {
                    detailWebView.callHandler("redirectPageEvent", message.toString());

                    Logger.log(message.toString());

                } else {
                    Logger.log("https://innerapp.service.example/bbs/sdk/entry-redirect?to=" + SdkUtils.urlEncode(message.toString().replace("\\", "")));
                    detailWebView.loadUrl("https://innerapp.service.example/bbs/sdk/entry-redirect?to=" + SdkUtils.urlEncode(message.toString().replace("\\", "")));
                }
                // The slide-in starts at once, while the page may still be loading.
                showDetail();
            }
        });

        detailWebView = (JavaScriptBridgeWebView) view.findViewById(SdkUtils.getId(getContext(), "detail"));
        detailWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onShowCustomView(View view, CustomViewCallback callback) {
                // Fullscreen custom views are declined by reporting them hidden right away.
                callback.onCustomViewHidden();
            }

            @Override
            public void onHideCustomView() {

            }

            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {

                // Pages that open a new window get a throwaway WebView whose URL loads are all
                // handed to the system as ACTION_VIEW intents, so such links open outside this
                // pane.
                WebView newWebView = new WebView(view.getContext());
                newWebView.setWebViewClient(new WebViewClient() {

                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(intent);
                        return true;
                    }
                });
                // The new WebView is returned to the opener through the transport in resultMsg,
                // and sending the message completes the window creation; true says a window was
                // made.
                WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
                transport.setWebView(newWebView);
                resultMsg.sendToTarget();
                return true;
            }
        });

        // Starts the detail pane one screen width to the right, fully off screen, until showDetail
        // moves it to 0.
        detailWebView.setTranslationX(SdkUtils.getScreenWidth(getContext()));

        JSONObject blank = new JSONObject();
        try {
            // The blank page URI carries the app id and is used for the first load and for the
            // back button.
            blank.put("uri", "tapitk://forum/blank?app_id=" + this.appId);
        } catch (JSONException | NullPointerException e) {
            e.printStackTrace();
        }
        final String blankUrl = blank.toString();

        // The back button starts invisible and transparent; showDetail fades it in and hideDetail
        // hides it again.
        backButton.setAlpha(0f);
        backButton.setVisibility(View.INVISIBLE);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Same two-way navigation as an article click, but to the blank page, so the pane
                // is reset while it slides away.
                if (pageLoaded) {
                    Logger.log(blankUrl);
                    detailWebView.callHandler("redirectPageEvent", blankUrl);
                } else {
                    Logger.log("https://innerapp.service.example/bbs/sdk/entry-redirect?to=" + SdkUtils.urlEncode(blankUrl.replace("\\", "")));
                    detailWebView.loadUrl("https://innerapp.service.example/bbs/sdk/entry-redirect?to=" + SdkUtils.urlEncode(blankUrl.replace("\\", "")));
                }
                hideDetail();
            }
        });
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes the whole hosting activity, not just the detail pane.
                getActivity().finish();
            }
        });

        // The user agent gets the SDK name and version prefixed before the first load, so every
        // request from the pane carries them.
        detailWebView.getSettings().setUserAgentString("TapitkAndroid/0.1.5 " + detailWebView.getSettings().getUserAgentString());
        // First load of the blank page through the redirect URL; pageLoaded stays false until the
        // page calls loadComplete.
        detailWebView.loadUrl("https://innerapp.service.example/bbs/sdk/entry-redirect?to=" + SdkUtils.urlEncode(blankUrl.replace("\\", "")));
        detailWebView.registerHandler("redirectPage", new JavaScriptBridgeWebView.JsMessageHandler() {
            @Override
            public void handle(Object data, JavaScriptBridgeWebView.JsResponse jsResponse) {
                // The page asks for a forum uri to be opened through TapTapSdk.openTapTapForum;
                // data without a uri string only prints the JSONException.
                if (data != null && data instanceof JSONObject) {
                    try {
                        String uri = ((JSONObject) data).getString("uri");
                        TapTapSdk.openTapTapForum(getActivity(), appId, uri);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        detailWebView.registerHandler("loadComplete", new JavaScriptBridgeWebView.JsMessageHandler() {
            @Override
            public void handle(Object data, JavaScriptBridgeWebView.JsResponse jsResponse) {
                // From here on, clicks and back navigate through the bridge instead of reloading.
                pageLoaded = true;
                Logger.log("loadComplete");
            }
        });
        detailWebView.registerHandler("getDeviceInfo", new JavaScriptBridgeWebView.JsMessageHandler() {
            @Override
            public void handle(Object data, JavaScriptBridgeWebView.JsResponse jsResponse) {
                try {
                    // Answers the page with a JSON description of the app and device; WIDTH is the
                    // screen width passed through SdkUtils.pxToDp.
                    JSONObject jsonObject = new JSONObject();

                    jsonObject.put("PN", "Tapitk");
                    jsonObject.put("VN", "0.1.5");

                    jsonObject.put("LANG", Locale.getDefault().getLanguage());
                    jsonObject.put("LOC", Locale.getDefault().getCountry());
                    jsonObject.put("PLT", "Android");
                    jsonObject.put("MANUFACTURER", Build.MANUFACTURER);
                    jsonObject.put("MODEL", Build.MODEL);
                    jsonObject.put("VERSION_RELEASE", Build.VERSION.RELEASE);
                    jsonObject.put("VERSION_SDK_INT", Build.VERSION.SDK_INT);
                    jsonObject.put("WIDTH", SdkUtils.pxToDp(getContext(), SdkUtils.getScreenWidth(getContext())));

                    jsResponse.send(jsonObject.toString());
                } catch (JSONException | NullPointerException e) {
                    e.printStackTrace();
                }
            }
        });

        // The first page load starts only after all listeners and bridge handlers are in place.
        loadBoard();
    }

    /**
     * Empty until onCreateView reads the argument.
     */
    private String appId = "";
    /**
     * An empty string means no further page; set from the paging data in parseArticles.
     */
    private String nextPageUrl = "";
    /**
     * Every loaded article in display order; shared with the adapter and only ever appended to.
     */
    private List<AppBoardArticle> articles = new ArrayList<AppBoardArticle>();
    /**
     * Set once by the page's loadComplete message and never reset; volatile so the write made in
     * the bridge handler is seen by the click listeners.
     */
    private volatile boolean pageLoaded = false;

    public void loadBoard() {
        // Goes through AppBoard.fetchBoardList, so a call within 10 seconds of an earlier fetch
        // reuses its cached response.
        AppBoard.fetchBoardList(new HttpClient.ResultCallback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject result) {
                pullRefreshLayout.finishRefresh();
                try {
                    parseArticles(result);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Throwable ex) {
                pullRefreshLayout.finishRefresh();
                // A failed first load turns off pull-up paging for good.
                footerView.setLoadMoreEnabled(false);
            }
        });
    }

    public void loadNextPage() {
        // Fetches the URL taken from the last page's paging data; unlike loadBoard, a failure
        // leaves paging enabled so the user can pull up again.
        HttpClient.get(nextPageUrl, null, new HttpClient.ResultCallback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject result) {
                pullRefreshLayout.finishRefresh();
                try {
                    parseArticles(result);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Throwable ex) {
                pullRefreshLayout.finishRefresh();
            }
        });

    }

    public void parseArticles(JSONObject object) throws JSONException, NullPointerException {
        // A response without success true is ignored with no error; a missing data, list or paging
        // field throws JSONException to the caller.
        if (object != null && object.has("success") && object.getBoolean("success")) {
            JSONObject data = object.getJSONObject("data");
            JSONArray arrays = data.getJSONArray("list");
            for (int i = 0; i < arrays.length(); i++) {
                JSONObject json = (JSONObject) arrays.get(i);
                AppBoardArticle article = new AppBoardArticle();
                // Each field is optional; absent ones keep the entity's defaults.
                if (json.has("id")) {
                    article.setId(json.getString("id"));
                }
                if (json.has("title")) {
                    article.setTitle(json.getString("title"));
                }
                if (json.has("summary")) {
                    article.setSummary(json.getString("summary"));
                }
                if (json.has("banner")) {
                    article.setBanner(json.getString("banner"));
                }
                if (json.has("uri")) {
                    article.setUri(json.getString("uri"));
                }
                if (json.has("created_time")) {
                    article.setCreatedTime(json.getLong("created_time"));
                }
                articles.add(article);
            }

            // The list refreshes at once; the save below runs in the background.
            adapter.notifyDataSetChanged();

            if (arrays.length() > 0 && articles.size() > 0) {
                // Only this page's articles are saved: with 20 already shown and 10 in this page,
                // articles grows to 30 and subList(20, 30) is passed.
                AppBoard.saveArticles(articles.subList(articles.size() - arrays.length(), articles.size()));
            }

            JSONObject paging = data.getJSONObject("paging");
            if (paging.has("prev")) {
                // The prev link is used as the next page to load. Without one there is no page
                // left to load.
                nextPageUrl = paging.getString("prev");
                if (nextPageUrl == null || nextPageUrl.equals("")) {
                    footerView.setLoadMoreEnabled(false);
                }
            } else {
                nextPageUrl = "";
                footerView.setLoadMoreEnabled(false);
            }
        }
    }

    public void showDetail() {
        /**
         * 详情界面从屏幕的最右侧移到中间
         */
        ObjectAnimator detailWebViewAnimator = ObjectAnimator.ofFloat(detailWebView, "translationX", 0);

        /**
         * 底部的指示器透明度变为0
         */
        ObjectAnimator indicatorViewAnimator = ObjectAnimator.ofFloat(indicatorView, "alpha", 0);

        /**
         * 列表向左移动三分之一屏幕宽度
         */
        ObjectAnimator listViewAnimator = ObjectAnimator.ofFloat(listView, "translationX", -SdkUtils.getScreenWidth(getContext()) / 3);

        /**
         * 详情界面显示返回按钮
         */
        ObjectAnimator backButtonAnimator = ObjectAnimator.ofFloat(backButton, "alpha", 1);

        /**
         * 标题向右平移
         */
        ObjectAnimator titleAnimator = ObjectAnimator.ofFloat(titleView, "translationX",
                SdkUtils.getScreenWidth(getContext()) / 2 - SdkUtils.dpToPx(getContext(), 65));

        // All five animations run together for 300 ms with ease-in-out. On a 1080 px wide screen
        // at density 3 the title moves 540 - 195 = 345 px and the list moves -1080 / 3 = -360 px.
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.setDuration(300);
        animatorSet.setInterpolator(new AccelerateDecelerateInterpolator());
        animatorSet.playTogether(detailWebViewAnimator, indicatorViewAnimator, listViewAnimator, titleAnimator, backButtonAnimator);
        // The back button becomes visible as its fade-in starts, and the indicator becomes
        // invisible only after its fade-out ends.
        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                indicatorView.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationStart(Animator animation) {
                backButton.setVisibility(View.VISIBLE);
            }
        });
        animatorSet.start();
    }


    public void hideDetail() {
        /**
         * 详情界面移回屏幕最右侧
         */
        ObjectAnimator detailWebViewAnimator = ObjectAnimator.ofFloat(detailWebView, "translationX", SdkUtils.getScreenWidth(getContext()));

        /**
         * 底部的指示器恢复显示
         */
        ObjectAnimator indicatorViewAnimator = ObjectAnimator.ofFloat(indicatorView, "alpha", 1);

        /**
         * 列表移回原位
         */
        ObjectAnimator listViewAnimator = ObjectAnimator.ofFloat(listView, "translationX", 0);

        /**
         * 隐藏返回按钮
         */
        ObjectAnimator backButtonAnimator = ObjectAnimator.ofFloat(backButton, "alpha", 0);

        /**
         * 标题移回原位
         */
        ObjectAnimator titleAnimator = ObjectAnimator.ofFloat(titleView, "translationX",
                0);

        // Mirrors showDetail, returning every view to its resting place in 300 ms.
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.setDuration(300);
        animatorSet.setInterpolator(new AccelerateDecelerateInterpolator());
        animatorSet.playTogether(detailWebViewAnimator, indicatorViewAnimator, listViewAnimator, titleAnimator, backButtonAnimator);
        // Visibility changes run in reverse of showDetail: the indicator shows before it fades in,
        // and the back button hides after it fades out.
        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                backButton.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationStart(Animator animation) {
                indicatorView.setVisibility(View.VISIBLE);
            }
        });
        animatorSet.start();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (detailWebView != null) {
            // A non-zero offset means the pane is hidden; after a configuration change it moves to
            // the new screen width so it stays just off screen, while a shown pane at 0 is left as
            // is.
            if (detailWebView.getTranslationX() != 0) {
                detailWebView.setTranslationX(SdkUtils.getScreenWidth(getContext()));
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (detailWebView != null) {
            // The WebView is detached from its parent before being destroyed, and the field is
            // nulled so onConfigurationChanged skips it afterwards.
            detailWebView.removeAllViews();
            ((ViewGroup) detailWebView.getParent()).removeView(detailWebView);
            detailWebView.setTag(null);
            detailWebView.clearHistory();
            detailWebView.destroy();
            detailWebView = null;
        }
    }
}
