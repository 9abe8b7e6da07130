/*
 * Creates one shared manager on first use and keeps the app's article lists on it. The home feed
 * and favourites are loaded from their caches when it is created, along with one empty
 * ChannelArticles per channel. Read and like marks are boolean preference entries keyed by a
 * prefix plus the article id.
 */
package com.norromex.reader.model;

import com.norromex.reader.ui.UIApplication;

import java.util.ArrayList;

/**
 * Lazily created singleton holding the home feed, the favourites and one list per channel. Read
 * and like marks are kept in the app's SharedPreferences.
 */
public class ArticleManager {
    private static ArticleManager _instance;

    /**
     * Number of channels; LeftFragment has menu buttons for at most 7.
     */
    public static final int channels = 7;
    /**
     * Paired with CHANNEL_TITLES by index; both must hold at least channels entries, or the
     * constructor throws ArrayIndexOutOfBoundsException.
     */
    private static final String[] CHANNEL_IDS = {"1", "2", "3", "4", "5", "6", "7"};
    private static final String[] CHANNEL_TITLES = {"阅读", "新闻", "科技", "财经", "文化", "生活", "娱乐"};

    public HomeArticles homeArticles = new HomeArticles();
    public FavouriteArticles favouriteArticle = new FavouriteArticles();
    public ArrayList<ChannelArticles> channelArticles = new ArrayList<ChannelArticles>();

    /**
     * The second check runs under the class lock, so two threads racing on the first call build
     * only one manager.
     */
    public static ArticleManager sharedManager() {
        if (_instance == null) {
            synchronized(ArticleManager.class) {
                if (_instance == null) {
                    _instance = new ArticleManager();
                }
            }
        }
        return _instance;
    }

    private ArticleManager() {
        // The cached home feed and favourites are shown before the network answers.
        homeArticles.loadArticles();
        favouriteArticle.loadFavouriteArticles();
        // Channel lists start empty; their cache files are not read here.
        for (int i = 0; i < channels; ++i) {
            channelArticles.add(new ChannelArticles(CHANNEL_IDS[i], CHANNEL_TITLES[i]));
        }
    }

    public boolean isReaded(String articleid) {
        return UIApplication.getPreferences().getBoolean("readed_" + articleid, false);
    }

    /**
     * commit writes the preference synchronously; marks are only ever set here, never cleared.
     */
    public void markAsRead(String articleid) {
        UIApplication.getPreferences().edit().putBoolean("readed_" + articleid, true).commit();
    }

    public boolean isLiked(String articleid) {
        return UIApplication.getPreferences().getBoolean("liked_" + articleid, false);
    }

    public void markAsLike(String articleid) {
        UIApplication.getPreferences().edit().putBoolean("liked_" + articleid, true).commit();
    }
}
