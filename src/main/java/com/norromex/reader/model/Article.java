/*
 * Holds one article's fields as strings. They are read from a map with the server's keys and
 * written back to a map with the same keys, so a saved list can be rebuilt through the
 * constructor. The author arrives as a nested map and becomes an Author only when that map is
 * present. Both classes are Serializable.
 */
package com.norromex.reader.model;

import android.content.Context;

import com.norromex.reader.download.DisplayArticleTask;
import com.norromex.reader.util.MapHelper;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * One article as the server sends it. The map keys are the field names; the author is a nested
 * map with "authorName". date holds seconds since the epoch as text.
 */
public class Article implements Serializable {
    private static final long serialVersionUID = 1L;

    public static class Author implements Serializable {
        private static final long serialVersionUID = 1L;
        public String authorName;
    }

    public String articleid;
    public String title;
    public String thumburl;
    public String url;
    public String desc;
    public String date;
    public Author author;

    /**
     * Each field comes through MapHelper.readString; a missing author map leaves author null.
     */
    public Article(Map<String, ?> dic) {
        articleid = MapHelper.readString(dic, "articleid");
        title = MapHelper.readString(dic, "title");
        thumburl = MapHelper.readString(dic, "thumburl");
        url = MapHelper.readString(dic, "url");
        desc = MapHelper.readString(dic, "desc");
        date = MapHelper.readString(dic, "date");
        Map<String, ?> authorDic = MapHelper.readMap(dic, "author");
        if (authorDic != null) {
            author = new Author();
            author.authorName = MapHelper.readString(authorDic, "authorName");
        }
    }

    /**
     * The inverse of the constructor, with the same keys; author is left out when null, which the
     * constructor reads back as null.
     */
    public Map<String, Object> encodeAsDic() {
        HashMap<String, Object> dic = new HashMap<String, Object>();
        MapHelper.writeString(dic, "articleid", articleid);
        MapHelper.writeString(dic, "title", title);
        MapHelper.writeString(dic, "thumburl", thumburl);
        MapHelper.writeString(dic, "url", url);
        MapHelper.writeString(dic, "desc", desc);
        MapHelper.writeString(dic, "date", date);
        if (author != null) {
            HashMap<String, Object> authorDic = new HashMap<String, Object>();
            MapHelper.writeString(authorDic, "authorName", author.authorName);
            MapHelper.writeMap(dic, "author", authorDic);
        }
        return dic;
    }

    /**
     * The address given to share targets is the article's own page.
     */
    public String getShareUrl() {
        return url;
    }

    /**
     * Hands this article, the context and the listener to a new DisplayArticleTask; the result
     * comes back through the listener.
     */
    public void downloadAndDisplayArticle(Context context, DisplayArticleTask.OnArticleLoadFinishListener listener) {
        new DisplayArticleTask(this, context, listener).downloadAndDisplay();
    }
}
