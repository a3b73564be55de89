/*
 * Counts and caches articles of the app board. fetchBoardList is the shared entry for the board
 * list, used by queryAppBoardStatus and by the board screen, and it serves a response cached for
 * up to 10 seconds. queryAppBoardStatus compares the listed article ids with those that
 * saveArticles stored in the local database, and reports how many are not stored yet to the
 * handler set with setAppBoardStatusHandler. init has to run first: without databaseHelper the
 * count fails through the caught NullPointerException and saves are skipped.
 */
package com.taptap.sdk.board;

import android.content.Context;

import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.taptap.sdk.SdkUtils;
import com.taptap.sdk.TapTapSdk;
import com.taptap.sdk.db.DatabaseHelper;
import com.taptap.sdk.http.HttpClient;
import com.taptap.sdk.entity.AppBoardArticle;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 游戏论坛
 */

public class AppBoard {
    /**
     * Receives the count or error from queryAppBoardStatus; while it is null, results are dropped.
     */
    private static AppBoardStatusHandler statusHandler = null;

    /**
     * Set by init and read from the background work in queryAppBoardStatus and saveArticles.
     */
    private static DatabaseHelper databaseHelper;

    /**
     * 初始化数据库
     *
     * @param context context
     */
    public synchronized static void init(Context context) {
        // A second init closes the earlier helper before replacing it, so only one helper stays
        // open; the application context is used so no activity is held.
        if (databaseHelper != null) {
            databaseHelper.close();
        }
        databaseHelper = new DatabaseHelper(context.getApplicationContext());
    }

    /**
     * 游戏论坛状态回调
     *
     * @param handler handler
     */
    public static void setAppBoardStatusHandler(AppBoardStatusHandler handler) {
        statusHandler = handler;
    }

    /**
     * 获取游戏论坛的文章
     *
     * @param callback callback
     */
    static void fetchBoardList(HttpClient.ResultCallback<JSONObject> callback) {
        // 10秒内重复请求直接返回缓存
        if (System.currentTimeMillis() - lastFetchTime < 10000 && cachedBoard != null) {
            // Within 10 seconds of the last request start, the cached list is handed back at once
            // on the caller's thread; a null cache (none yet or last request failed) forces a new
            // request.
            callback.onSuccess(cachedBoard);
        } else {
            // Stamped when the request starts, not when it ends, so the 10-second window runs from
            // the start.
            lastFetchTime = System.currentTimeMillis();
            String url = "https://openapi.service.example/app-board/list/v1?client_id=" + TapTapSdk.getClientId();
            HttpClient.get(url, null, new HttpClient.ResultCallback<JSONObject>() {
                @Override
                public void onSuccess(JSONObject result) {
                    cachedBoard = result;
                    callback.onSuccess(result);
                }

                @Override
                public void onFailure(Throwable ex) {
                    // Clearing the cache makes the next call go to the network even inside the
                    // 10-second window.
                    cachedBoard = null;
                    callback.onFailure(ex);
                }
            });
        }
    }

    /**
     * 缓存最后一次获取到的文章列表
     */
    private static JSONObject cachedBoard;
    /**
     * Start time in milliseconds of the last network request; it is 0 and the cache is null before
     * any, so the first call always fetches.
     */
    private static long lastFetchTime;

    /**
     * 游戏论坛状态回调接口
     */
    public interface AppBoardStatusHandler {
        void onSuccess(int count);

        void onFailed(Throwable e);
    }

    /**
     * 获取游戏论坛最新文章的数量
     */
    public static void queryAppBoardStatus() {

        fetchBoardList(new HttpClient.ResultCallback<JSONObject>() {
            @Override
            public void onSuccess(final JSONObject response) {
                // Parsing and the database count run off the calling thread; the result goes back
                // to the handler on the UI thread.
                SdkUtils.runInBackground(new Runnable() {
                    @Override
                    public void run() {
                        List<String> ids = new ArrayList<String>();
                        try {
                            // A response without data or list throws JSONException and is reported
                            // through onFailed.
                            JSONArray jsonArray = response.getJSONObject("data").getJSONArray("list");
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject json = (JSONObject) jsonArray.get(i);
                                if (json.has("id")) {
                                    // Items without an id can't be told apart and are not
                                    // counted.
                                    ids.add(json.getString("id"));
                                }
                            }

                            // Builds a COUNT query over stored articles whose id is among the
                            // listed ids.
                            QueryBuilder<AppBoardArticle, Object> queryBuilder = databaseHelper.getArticleDao().queryBuilder();
                            queryBuilder.setCountOf(true);
                            queryBuilder.where().in("id", ids);
                            PreparedQuery<AppBoardArticle> preparedQuery = queryBuilder.prepare();

                            // Example: 10 listed articles, 7 already stored, so 10 - 7 = 3 new
                            // ones; an id listed twice counts once.
                            final long count = new HashSet<String>(ids).size() - databaseHelper.getArticleDao().countOf(preparedQuery);

                            SdkUtils.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (statusHandler != null) {
                                        statusHandler.onSuccess((int) count);
                                    }
                                }
                            });
                        } catch (final JSONException | NullPointerException | SQLException e) {
                            // A null databaseHelper, when init was not called, lands here as a
                            // NullPointerException and is reported like a parse or SQL error.
                            e.printStackTrace();

                            SdkUtils.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (statusHandler != null) {
                                        statusHandler.onFailed(e);
                                    }
                                }
                            });
                        }
                    }
                });
            }

            @Override
            public void onFailure(Throwable ex) {
                // Network failures go to the handler straight from the HttpClient callback,
                // without the hop to the UI thread used on the success path.
                if (statusHandler != null) {
                    statusHandler.onFailed(ex);
                }
            }
        });

    }

    /**
     * 缓存文章
     */
    static void saveArticles(final List<AppBoardArticle> articles) {
        // Saving is asynchronous; with no databaseHelper the articles are not stored, and SQL
        // errors are only printed.
        SdkUtils.runInBackground(new Runnable() {
            @Override
            public void run() {
                if (databaseHelper != null) {
                    try {
                        // All inserts share one transaction, so an SQLException from any insert
                        // rolls back the batch; createIfNotExists leaves stored articles
                        // untouched, so the same page can be saved again.
                        TransactionManager.callInTransaction(databaseHelper.getConnectionSource(), new Callable<Void>() {
                            @Override
                            public Void call() throws SQLException {
                                for (AppBoardArticle article : articles) {
                                    databaseHelper.getArticleDao().createIfNotExists(article);
                                }
                                return null;
                            }
                        });
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }
}
