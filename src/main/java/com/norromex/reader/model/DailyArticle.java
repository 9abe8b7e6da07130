/*
 * Holds one day's article lists, built from a decoded JSON map and turned back into one by
 * encodeAsDic, using the same "date", "top" and "articles" keys both ways. HomeArticles keeps a
 * list of these. isModified lets it tell whether a freshly fetched day differs from the cached
 * one, judged by date and article ids.
 */
package com.norromex.reader.model;

import com.norromex.reader.util.MapHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DailyArticle {
    public String date;

    public ArrayList<Article> topArticles = new ArrayList<Article>();
    public ArrayList<Article> allArticles = new ArrayList<Article>();


    /**
     * A missing list leaves its field empty rather than null. Every list element must be a map,
     * since any other value makes the cast throw ClassCastException.
     */
    public DailyArticle(Map<String, ?> dic) {
        date = MapHelper.readString(dic, "date");

        List<?> arr = MapHelper.readList(dic, "top");
        if (arr != null) {
            for (int i = 0; i < arr.size(); ++i) {
                Map<String, ?> articleDic = (Map<String, ?>) arr.get(i);
                Article article = new Article(articleDic);
                topArticles.add(article);
            }
        }
        arr = MapHelper.readList(dic, "articles");
        if (arr != null) {
            for (int i = 0; i < arr.size(); ++i) {
                Map<String, ?> articleDic = (Map<String, ?>) arr.get(i);
                Article article = new Article(articleDic);
                allArticles.add(article);
            }
        }
    }

    public Map<String, Object> encodeAsDic() {
        HashMap<String, Object> dic = new HashMap<String, Object>();

        MapHelper.writeString(dic, "date", date);
        // Empty lists are left out of the map, and reading it back through the constructor yields
        // empty lists again, so the round trip still holds.
        if (topArticles.size() > 0) {
            ArrayList<Object> list = new ArrayList<Object>();
            for (int i = 0; i < topArticles.size(); ++i) {
                list.add(topArticles.get(i).encodeAsDic());
            }
            MapHelper.writeList(dic, "top", list);
        }
        if (allArticles.size() > 0) {
            ArrayList<Object> list = new ArrayList<Object>();
            for (int i = 0; i < allArticles.size(); ++i) {
                list.add(allArticles.get(i).encodeAsDic());
            }
            MapHelper.writeList(dic, "articles", list);
        }

        return dic;
    }

    /**
     * Returns false only when both dates are non-null and equal ignoring case, both list sizes
     * match, and every id equals its counterpart at the same position. Example: same date and
     * three articles on each side, but the second ids differ, so the first loop returns true at
     * index 1. A null date or a null id on either side always counts as modified.
     */
    public boolean isModified(DailyArticle old) {
        // check whether the date or any article id differs from the old list
        if (old.date != null && date != null && date.compareToIgnoreCase(old.date) == 0
                && allArticles.size() == old.allArticles.size()
                && topArticles.size() == old.topArticles.size()) {
            for (int i = 0; i < allArticles.size(); ++i) {
                Article a1 = allArticles.get(i);
                Article a2 = old.allArticles.get(i);
                if (a1.articleid == null || a2.articleid == null || a1.articleid.compareToIgnoreCase(a2.articleid) != 0) {
                    return true;
                }
            }

            for (int i = 0; i < topArticles.size(); ++i) {
                Article a1 = topArticles.get(i);
                Article a2 = old.topArticles.get(i);
                if (a1.articleid == null || a2.articleid == null || a1.articleid.compareToIgnoreCase(a2.articleid) != 0) {
                    return true;
                }
            }

            return false;
        } else {
            return true;
        }
    }
}
