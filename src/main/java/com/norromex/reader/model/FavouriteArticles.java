/*
 * Keeps a most-recent-first list of favourite articles, saved as JSON under the app path.
 * loadFavouriteArticles fills the list from the file. The add and remove methods change the list
 * and then call saveArticles to rewrite the whole file. isFavouriteArticle matches by article id,
 * ignoring case.
 */
package com.norromex.reader.model;

import com.norromex.reader.ui.UIApplication;
import com.norromex.reader.util.FileHelper;
import com.norromex.reader.util.JsonHelper;
import com.norromex.reader.util.MapHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FavouriteArticles {

    public ArrayList<Article> articles = new ArrayList<Article>();
    public String path = UIApplication.mAppPath + "articles/favourite.json";

    /**
     * The list is cleared before reading, so a missing file gives an empty list. Any parse or cast
     * failure is swallowed, keeping whatever articles were added before it.
     */
    public void loadFavouriteArticles() {
        try {
            articles.clear();
            String json = FileHelper.readFileAsString(path);
            if (json != null) {
                Map<String, ?> dic = JsonHelper.toMap(json);
                List<Map<String, ?>> arr = (List<Map<String, ?>>)MapHelper.readList(dic, "articles");
                for (int i = 0; i < arr.size(); ++i) {
                    Article article = new Article(arr.get(i));
                    articles.add(article);
                }
            }
        } catch (Throwable t) {
        }
    }

    /**
     * Drops any entry with the same id, inserts the article at the front, then trims to 100 by
     * removing index 100, which is the oldest entry. Re-adding an id that is already present
     * therefore moves it to the front.
     */
    public void addFavouriteArticles(Article article) {
        if (article != null) {
            for (int i = 0; i < articles.size(); ++i) {
                if (articles.get(i).articleid.equalsIgnoreCase(article.articleid)) {
                    articles.remove(i);
                }
            }
            articles.add(0, article);
            if (articles.size() > 100) {
                articles.remove(100);
            }
            saveArticles();
        }
    }

    public void removeFavouriteArticles(Article article) {
        for (int i = 0; i < articles.size(); ++i) {
            if (articles.get(i).articleid.equalsIgnoreCase(article.articleid)) {
                articles.remove(i);
            }
        }
        saveArticles();
    }

    public boolean isFavouriteArticle(Article article) {
        for (int i = 0; i < articles.size(); ++i) {
            if (articles.get(i).articleid.equalsIgnoreCase(article.articleid)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Writes the same {"articles": [...]} shape that loadFavouriteArticles reads. Encoding or
     * write failures are swallowed and not reported to the caller.
     */
    public void saveArticles() {
        HashMap<String, Object> dic = new HashMap<String, Object>();

        ArrayList<Map<String, Object>> arr = new ArrayList<Map<String, Object>>();
        for (int i = 0; i < articles.size(); ++i) {
            arr.add(articles.get(i).encodeAsDic());
        }
        dic.put("articles", arr);

        try {
            String strJson = JsonHelper.toJSON(dic).toString();
            FileHelper.writeFileAsString(path, strJson);
        } catch (Throwable t) {
        }
    }
}
