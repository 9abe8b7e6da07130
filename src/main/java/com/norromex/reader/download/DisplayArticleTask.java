/*
 * Produces the HTML page for one article and hands it to a listener. If the body is cached, it is
 * read and templated on an AsyncTask. Otherwise it is downloaded, saved to the cache, read back
 * and templated in the download callback. Templating fills the placeholders of the basic.html
 * asset from reader settings and article fields. The listener gets the page with true only when a
 * body was read and the request succeeded, and an empty string with false otherwise.
 */
package com.norromex.reader.download;

import android.content.Context;
import android.os.AsyncTask;

import com.norromex.reader.model.Article;
import com.norromex.reader.model.SettingsManager;
import com.norromex.reader.util.FileHelper;
import com.norromex.reader.util.html.HtmlEditor;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DisplayArticleTask {

    private Context mContext;
    private Article mArticle;
    /**
     * Set by loadBodyContentFromCache and read by getEditedArticle and displayArticle, so it must
     * be loaded before those two run.
     */
    private String bodyContent = null;

    private OnArticleLoadFinishListener mOnLoadFinishListener;
    public static final String LOG_TAG = "Article Downloading";

    public DisplayArticleTask(Article article, Context context, OnArticleLoadFinishListener listener) {
        this.mContext = context;
        this.mArticle = article;
        this.mOnLoadFinishListener = listener;
    }

    /**
     * 异步文章解析，构建webview支持内容
     */
    private class asyncLoadingArticleTask extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(Void... params) {
            // Reading and templating run off the main thread. onPostExecute then reports with succ
            // true, so success on this path depends only on the body having been read.
            loadBodyContentFromCache();
            return getEditedArticle();
        }

        @Override
        protected void onPostExecute(String result) {
            displayArticle(result, true);
        }
    }

    public void downloadAndDisplay() {
        // 如果文章内容缓存已存在，则直接显示
        if (CacheManager.SharedManager().isArticleBodyContentCached(mArticle)) {
            new asyncLoadingArticleTask().execute();
        } else {
            // 从网络下载文件内容
            DownloadManager.SharedManager().downloadArticleAsync(mArticle, null, new DownloadManager.ArticleDownloadFinishListener() {

                @Override
                public void onFinish(Article article, boolean succ) {
                    // The body is read only when the finished article has the same id as this
                    // task's article. Otherwise bodyContent keeps its earlier value.
                    if (mArticle.articleid.equalsIgnoreCase(article.articleid)) {
                        // 成功下载到文件后，读入文件内容
                        loadBodyContentFromCache();
                    }
                    // This also runs when the download fails; succ false makes displayArticle send
                    // the empty page.
                    displayArticle(getEditedArticle(), succ);
                }
            });
        }

    }

    /**
     * 读取缓存文件并转换成String
     */
    private void loadBodyContentFromCache() {
        bodyContent = CacheManager.SharedManager().getArticleBodyContent(mArticle);
    }

    /**
     * 用指定参数替换html样式文件，生成最终显示的文章内容
     */
    private String getEditedArticle() {
        String ret = null;
        try {
            ret = FileHelper.readStreamAsString(mContext.getResources().getAssets().open("basic.html"));
            // Each field placeholder below is replaced by a value or by an empty string.
            if (ret != null) {
                // 夜间模式
                if (SettingsManager.sharedManager().inNightMode()) {
                    ret = ret.replace("{SCREEN_MODE}", "night");
                } else {
                    ret = ret.replace("{SCREEN_MODE}", "");
                }
                // 字体大小
                if (SettingsManager.sharedManager().getFontSize() == 0) {
                    ret = ret.replace("{FONT_SIZE}", "small_font");
                } else if (SettingsManager.sharedManager().getFontSize() == 2) {
                    ret = ret.replace("{FONT_SIZE}", "big_font");
                } else {
                    ret = ret.replace("{FONT_SIZE}", "medium_font");
                }

                ret = ret.replace("{CUSTOM_FONT}", "font-family:" + "XGFont");

                // 文章标题
                if (null != mArticle.title) {
                    ret = ret.replace("{ARTICLE_TITLE}", mArticle.title);
                } else {
                    ret = ret.replace("{ARTICLE_TITLE}", "");
                }
                // 文章专栏
                if (null != mArticle.author && null != mArticle.author.authorName) {
                    ret = ret.replace("{SECTION_NAME}", mArticle.author.authorName);
                } else {
                    ret = ret.replace("{SECTION_NAME}", "");
                }
                // 文章日期
                if (null != mArticle.date) {
                    // The date is a string of seconds, turned into milliseconds for Date. For
                    // example, "90" gives 90000 ms, formatted as month, day, hour and minute in
                    // the default time zone.
                    long time = Long.parseLong(mArticle.date) * 1000;
                    SimpleDateFormat dateFormat = new SimpleDateFormat("MM月dd日 HH:mm");
                    String strDate = dateFormat.format(new Date(time));
                    ret = ret.replace("{ARTICLE_DATE}", strDate);
                } else {
                    ret = ret.replace("{ARTICLE_DATE}", "");
                }
                // 文章内容
                if (null != bodyContent) {
                    bodyContent = HtmlEditor.removeDummyStyles(bodyContent);
                    ret = ret.replace("{ARTICLE_CONTENT}", bodyContent);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            ret = null;
        }
        return ret;
    }

    /**
     * 将解析好的文章显示在webview上
     * 
     * @param html 文章内容
     */
    private void displayArticle(String html, boolean succ) {
        // Success needs both a read body and succ; the html value itself is not checked.
        if (bodyContent != null && succ) {
            mOnLoadFinishListener.onArticleLoadFinish(html, true);
        } else {
            mOnLoadFinishListener.onArticleLoadFinish("", false);
        }
    }

    /**
     * 文章加载完成接口，文章异步加载完成后该方法会被触发
     */
    public interface OnArticleLoadFinishListener {
        public void onArticleLoadFinish(String html, boolean succ);
    }

}
