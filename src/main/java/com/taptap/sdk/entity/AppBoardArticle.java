/*
 * ORMLite maps each article to a row of the app_board_article table, with one column per annotated
 * field. The id field is the primary key, so articles with the same id share one row. Only title,
 * summary and uri can be read back through getters; the other fields are only set here.
 */
package com.taptap.sdk.entity;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * An article of the app's board, kept once it has been listed.
 */
@DatabaseTable(tableName = "app_board_article")
public class AppBoardArticle {
    @DatabaseField(id = true)
    private String id;
    @DatabaseField
    private String title;
    @DatabaseField
    private String summary;
    @DatabaseField
    private String banner;
    @DatabaseField
    private String uri;
    @DatabaseField
    private long createdTime;

    public String getTitle() {
        return title;
    }

    public String getSummary() {
        return summary;
    }

    public String getUri() {
        return uri;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public void setBanner(String banner) {
        this.banner = banner;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    public void setCreatedTime(long createdTime) {
        this.createdTime = createdTime;
    }
}
