/*
 * Caches the home feed as a list of daily article groups, with the newest day at index 0 and older
 * days appended after it, saved in daily.json under the articles directory. updateLatestArticles
 * replaces the list with the latest day from the server and may then call updateOlderArticles,
 * which fetches the day before the last cached one and appends it. Both post NOTI_HOME_UPDATED
 * with "succ" set to "1" or "0", and saveArticles rewrites the file after each change.
 */
package com.norromex.reader.model;

import com.norromex.reader.request.ArticleListRequest;
import com.norromex.reader.request.ErrorCode;
import com.norromex.reader.ui.UIApplication;
import com.norromex.reader.util.FileHelper;
import com.norromex.reader.util.JsonHelper;
import com.norromex.reader.util.MapHelper;
import com.norromex.reader.util.NotificationCenter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HomeArticles {

    public ArrayList<DailyArticle> dailyArticles = new ArrayList<DailyArticle>();
    private String articlePath = UIApplication.mAppPath + "articles/";
    /**
     * Set to true when a fetch starts and back to false once its callback runs, after a 1.5 second
     * delay on a network error in updateOlderArticles.
     */
    public boolean isUpdating = false;

    /**
     * Any exception while reading or parsing is swallowed, keeping the days parsed so far.
     */
    public void loadArticles() {
        try {
            dailyArticles.clear();
            String json = FileHelper.readFileAsString(articlePath + "daily.json");
            if (json != null) {
                Map<String, ?> dic = JsonHelper.toMap(json);
                List<Map<String, ?>> arr = (List<Map<String, ?>>)MapHelper.readList(dic, "articles");
                for (int i = 0; i < arr.size(); ++i) {
                    DailyArticle daily = new DailyArticle(arr.get(i));
                    dailyArticles.add(daily);
                }
            }
        } catch (Throwable t) {
        }
    }

    public void updateLatestArticles() {
        ArticleListRequest req = new ArticleListRequest();
        isUpdating = true;
        req.fetchLatest(new ArticleListRequest.ArticleListCompleteBlock() {
            @Override
            public void OnFinished(ArticleListRequest request, DailyArticle articleList, ErrorCode errorcode) {
                isUpdating = false;
                if (errorcode == ErrorCode.kNoError && articleList != null) {
                    // The previous newest day is kept before the list is cleared so it can be
                    // compared with the new one. Cached older days are dropped here and refetched
                    // one at a time through updateOlderArticles.
                    DailyArticle old = null;
                    if (dailyArticles.size() > 0) {
                        old = dailyArticles.get(0);
                    }
                    dailyArticles.clear();
                    dailyArticles.add(articleList);
                    saveArticles();
                    boolean norefresh = false;
                    // no_refresh is set only when a previous day existed and isModified finds the
                    // same date and the same ids in the same order.
                    if (dailyArticles.size() > 0 && old != null && !old.isModified(dailyArticles.get(0))) {
                        norefresh = true;
                    }
                    HashMap<String, Object> info = new HashMap<String, Object>();
                    info.put("succ", "1");
                    if (norefresh) {
                        info.put("no_refresh", "1");
                    }
                    NotificationCenter.defaultCenter().postNotification("NOTI_HOME_UPDATED", info);
                    // When norefresh is false the right side is not evaluated, so old, which may
                    // be null, is read only when it is known to be non-null. An unchanged feed
                    // with five or more articles skips the older fetch.
                    if (!norefresh || old.allArticles.size() < 5) {
                        updateOlderArticles();
                    }
                } else {
                    HashMap<String, Object> info = new HashMap<String, Object>();
                    info.put("succ", "0");
                    NotificationCenter.defaultCenter().postNotification("NOTI_HOME_UPDATED", info);
                }
            }
        });
    }

    /**
     * Parses a yyyyMMdd string and subtracts one from the day field, so the lenient Calendar rolls
     * day 1 back to the last day of the previous month. Returns null when the string is null or
     * cannot be parsed.
     */
    public String dayBefore(String day) {
        String result = null;
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
            Date date = sdf.parse(day);

            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);

            calendar.set(Calendar.DATE, calendar.get(Calendar.DATE) - 1);
            result = new SimpleDateFormat("yyyyMMdd").format(calendar.getTime());
        } catch (Throwable t) {
        }

        return result;
    }

    public void updateOlderArticles() {
        if (dailyArticles.size() > 0) {
            DailyArticle lastDaily = dailyArticles.get(dailyArticles.size() - 1);
            // The date is captured now so the callback can check that the list's last day has not
            // changed while the request was out.
            final String previousDate = lastDaily.date;
            String day = dayBefore(lastDaily.date);
            if (day != null) {
                ArticleListRequest req = new ArticleListRequest();
                isUpdating = true;
                req.fetchByDay(new ArticleListRequest.ArticleListCompleteBlock() {
                    @Override
                    public void OnFinished(ArticleListRequest request, DailyArticle articleList, ErrorCode errorcode) {
                        // A network error keeps isUpdating true for another 1500 ms, posted to the
                        // main thread, before clearing it. Any other outcome clears it at once.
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
                        if (errorcode == ErrorCode.kNoError && articleList != null && dailyArticles.size() > 0) {
                            try {
                                DailyArticle current = dailyArticles.get(dailyArticles.size() - 1);
                                // Appends only if the last day is still the one the request was
                                // built from. If updateLatestArticles replaced the list, or
                                // another fetch appended meanwhile, the result is dropped with no
                                // notification. The try also catches a null date on that entry.
                                if (current.date.equalsIgnoreCase(previousDate)) {
                                    dailyArticles.add(articleList);
                                    saveArticles();
                                    HashMap<String, Object> info = new HashMap<String, Object>();
                                    info.put("succ", "1");
                                    NotificationCenter.defaultCenter().postNotification("NOTI_HOME_UPDATED", info);
                                }
                            } catch (Throwable e) {
                            }
                        } else {
                            HashMap<String, Object> info = new HashMap<String, Object>();
                            info.put("succ", "0");
                            NotificationCenter.defaultCenter().postNotification("NOTI_HOME_UPDATED", info);
                        }
                    }
                }, day);
            }
        }
    }

    public void saveArticles() {
        HashMap<String, Object> dic = new HashMap<String, Object>();

        ArrayList<Map<String, Object>> arr = new ArrayList<Map<String, Object>>();
        for (int i = 0; i < dailyArticles.size(); ++i) {
            arr.add(dailyArticles.get(i).encodeAsDic());
        }
        dic.put("articles", arr);

        try {
            // The articles directory is created first, since daily.json lives inside it.
            FileHelper.createDirectory(articlePath);
            String strPath = articlePath + "daily.json";
            String strJson = JsonHelper.toJSON(dic).toString();
            FileHelper.writeFileAsString(strPath, strJson);
        } catch (Throwable t) {
        }
    }

}
