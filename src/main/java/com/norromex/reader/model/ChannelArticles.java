/*
 * Keeps one channel's article list in memory and mirrors it to a JSON file under the app path.
 * loadArticles fills the list from that file. updateLatestArticles replaces the list with the
 * newest page, and updateOlderArticles appends the page that follows the last article held. Both
 * update methods keep isUpdating set until their answer arrives, then post NOTI_CHANNEL_UPDATED
 * with "succ" set to "1" or "0". saveArticles writes the whole list in the shape loadArticles
 * reads: an object whose "articles" entry is a list of encoded articles.
 */
package com.norromex.reader.model;

import com.norromex.reader.request.ArticleListRequest;
import com.norromex.reader.request.ErrorCode;
import com.norromex.reader.ui.UIApplication;
import com.norromex.reader.util.FileHelper;
import com.norromex.reader.util.JsonHelper;
import com.norromex.reader.util.MapHelper;
import com.norromex.reader.util.NotificationCenter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One channel's articles, newest first. The list is cached in articles/channel_<id>.json. Older
 * articles are asked for with the id of the last one held as "from".
 */
public class ChannelArticles {

    /**
     * Changed only in place, by the load and by the two update callbacks, so anyone holding this
     * list sees every change.
     */
    public ArrayList<Article> articles = new ArrayList<Article>();
    public String title;
    /**
     * True from the start of a request until its answer arrives; after a network error on an older
     * page it stays true for 1500 ms longer.
     */
    public boolean isUpdating = false;
    private String channel;
    private String articlePath = UIApplication.mAppPath + "articles/";

    public ChannelArticles(String channel, String title) {
        this.channel = channel;
        this.title = title;
    }

    public void loadArticles() {
        try {
            // Cleared first so that any read or parse failure leaves an empty list.
            articles.clear();
            // The file name is built from the channel id, the same way saveArticles builds it.
            String json = FileHelper.readFileAsString(articlePath + "channel_" + channel + ".json");
            if (json != null) {
                Map<String, ?> dic = JsonHelper.toMap(json);
                List<Map<String, ?>> arr = (List<Map<String, ?>>)MapHelper.readList(dic, "articles");
                // An exception inside this loop keeps the articles added before it.
                for (int i = 0; i < arr.size(); ++i) {
                    articles.add(new Article(arr.get(i)));
                }
            }
        } catch (Throwable t) {
        }
    }

    public void updateLatestArticles() {
        ArticleListRequest req = new ArticleListRequest();
        isUpdating = true;
        req.fetchByChannel(new ArticleListRequest.ArticleListCompleteBlock() {
            @Override
            public void OnFinished(ArticleListRequest request, DailyArticle articleList, ErrorCode errorcode) {
                // Cleared before the result is checked, so a failed refresh can be tried again at
                // once.
                isUpdating = false;
                HashMap<String, Object> info = new HashMap<String, Object>();
                // A success that carries no list counts as a failure; the cached list and file
                // stay as they were.
                if (errorcode == ErrorCode.kNoError && articleList != null) {
                    // The latest page replaces the whole list and its cache.
                    articles.clear();
                    articles.addAll(articleList.allArticles);
                    saveArticles();
                    info.put("succ", "1");
                } else {
                    info.put("succ", "0");
                }
                // Posted for both outcomes, with the map holding "succ" as its data.
                NotificationCenter.defaultCenter().postNotification("NOTI_CHANNEL_UPDATED", info);
            }
        }, channel, null);
    }

    /**
     * Fetches the page after the last article held and appends it. Does nothing if the list is
     * empty.
     */
    public void updateOlderArticles() {
        if (articles.size() > 0) {
            // Captured before the request so the answer can be checked against the list as it
            // stands when the answer arrives.
            final String from = articles.get(articles.size() - 1).articleid;
            ArticleListRequest req = new ArticleListRequest();
            isUpdating = true;
            req.fetchByChannel(new ArticleListRequest.ArticleListCompleteBlock() {
                @Override
                public void OnFinished(ArticleListRequest request, DailyArticle articleList, ErrorCode errorcode) {
                    // As for the home feed, a network error keeps isUpdating for 1500 ms more so
                    // that scrolling does not retry at once.
                    if (errorcode == ErrorCode.kNetworkError) {
                        UIApplication.getApp().postInMainThread(new Runnable() {
                            @Override
                            public void run() {
                                isUpdating = false;
                            }
                        }, 1500);
                    } else {
                        isUpdating = false;
                    }
                    HashMap<String, Object> info = new HashMap<String, Object>();
                    // Example: the request was built from "120", but a latest refresh has since
                    // replaced the list so that it ends with "150"; the page is then dropped and
                    // no notification is posted.
                    if (errorcode == ErrorCode.kNoError && articleList != null) {
                        // Appends only if the list still ends with the article this request was
                        // based on.
                        if (articles.size() > 0 && from.equalsIgnoreCase(articles.get(articles.size() - 1).articleid)) {
                            articles.addAll(articleList.allArticles);
                            saveArticles();
                            info.put("succ", "1");
                            NotificationCenter.defaultCenter().postNotification("NOTI_CHANNEL_UPDATED", info);
                        }
                    } else {
                        // Errors, and an answer without a list, post "succ" as "0" whatever the
                        // list holds now.
                        info.put("succ", "0");
                        NotificationCenter.defaultCenter().postNotification("NOTI_CHANNEL_UPDATED", info);
                    }
                }
            }, channel, from);
        }
    }

    /**
     * Rewrites the whole file from the current list; the result of the write is not checked, and
     * JSON errors are swallowed.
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
            FileHelper.writeFileAsString(articlePath + "channel_" + channel + ".json", strJson);
        } catch (Throwable t) {
        }
    }
}
