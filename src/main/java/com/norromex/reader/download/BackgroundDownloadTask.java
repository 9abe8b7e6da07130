/*
 * Downloads, on one background thread, the body and inline images of each article in a list that
 * the cache lacks, and stops early when the network drops. execute starts the worker, and the
 * worker starts a Timer whose task interrupts that worker thread whenever the app reports no
 * connection. The worker checks the interrupt flag before each article and before each image, and
 * it cancels the Timer when it ends.
 */
package com.norromex.reader.download;

import android.content.Context;

import com.loopj.android.http.SyncHttpClient;
import com.norromex.reader.model.Article;
import com.norromex.reader.ui.UIApplication;
import com.norromex.reader.util.html.HtmlParser;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class BackgroundDownloadTask {

    private Context context;
    private List<Article> articleList;
    private Thread thread;

    public BackgroundDownloadTask(List<Article> articleList, Context context) {
        this.articleList = articleList;
        this.context = context;
    }

    /**
     * A null list starts nothing. Otherwise the thread field is set before start, so the timer
     * task has a thread to interrupt.
     */
    public void execute() {
        if (articleList != null) {
            thread = new Thread(new backgroundDownloadRunnable());
            // 开启后台下载线程
            thread.start();
        }
    }

    /**
     * 背景下载任务
     */
    private class backgroundDownloadRunnable implements Runnable {
        /**
         * One blocking client per run is shared by the body and image downloads, so each request
         * finishes before the loop moves on.
         */
        SyncHttpClient offlineClient = DownloadManager.createSyncHttpClient();
        Timer timer = new Timer();

        public void run() {
            // 优先级设为后台
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
            // The first check runs at once, then every 1000 ms on the Timer's own thread. It only
            // sets the interrupt flag, which the loop below reads between downloads.
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // 检查网络状况
                    if (UIApplication.getApp().isNetworkConnected() == false) {
                        // 网络不连接就停止下载线程的运行
                        thread.interrupt();
                    }
                }
            }, 0, 1000);

            for (Article article : articleList) {
                if (Thread.currentThread().isInterrupted()) {
                    break;
                }
                // 检查文章内容是否已缓存，如未缓存则立刻使用同步方法下载
                if (CacheManager.SharedManager().isArticleBodyContentCached(article) == false) {
                    // The listener ignores the result; whether the body arrived is learned just
                    // below by reading the cache back.
                    DownloadManager.SharedManager().downloadArticleSync(article, offlineClient, new DownloadManager.ArticleDownloadFinishListener() {

                        @Override
                        public void onFinish(Article article, boolean succ) {
                        }
                    });
                }
                // 加载并缓存文章图片
                String bodyContent = CacheManager.SharedManager().getArticleBodyContent(article);
                if (bodyContent != null) {
                    List<String> urlStrs = HtmlParser.getImageUrlList(bodyContent);
                    for (String url : urlStrs) {
                        if (Thread.currentThread().isInterrupted() == false) {
                            DownloadManager.SharedManager().downloadSingleImage(url, offlineClient);
                        } else {
                            // An interrupt during the images ends the whole run, not just this
                            // article, and the network check with it.
                            timer.cancel();
                            return;
                        }
                    }
                }
            }
            // The run is over: the network check stops too.
            timer.cancel();
        }
    }

}
