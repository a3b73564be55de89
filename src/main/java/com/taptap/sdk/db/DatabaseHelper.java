/*
 * Opens the SDK's SQLite database through ORMLite at schema version 1 and creates the article
 * table when the file is first made. getArticleDao hands out one data access object for articles,
 * created on first use and reused afterwards.
 */
package com.taptap.sdk.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.taptap.sdk.entity.AppBoardArticle;

import java.sql.SQLException;

/**
 * The TapTap SDK's local database: the board articles already seen.
 */
public class DatabaseHelper extends OrmLiteSqliteOpenHelper {
    private Dao<AppBoardArticle, Object> articleDao;

    public DatabaseHelper(Context context) {
        super(context, "taptap_sdk.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        try {
            TableUtils.createTable(connectionSource, AppBoardArticle.class);
        } catch (SQLException e) {
            // onCreate cannot throw SQLException, so a failed table creation is rethrown
            // unchecked.
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
    }

    /**
     * synchronized so that concurrent first calls create only one DAO.
     */
    public synchronized Dao<AppBoardArticle, Object> getArticleDao() throws SQLException {
        if (articleDao == null) articleDao = getDao(AppBoardArticle.class);
        return articleDao;
    }
}
