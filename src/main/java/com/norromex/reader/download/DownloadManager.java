/*
 * Process-wide downloader for article bodies and article images, built on AsyncHttpClient and
 * SyncHttpClient. An article body is fetched by its URL and saved into CacheManager's article
 * cache under that URL, and then a listener is told whether the request succeeded. An image is
 * fetched to a temp file, copied into the image cache, and the temp file is removed. Each method
 * takes a client, and a null client falls back to a shared default: a blocking one for
 * downloadArticleSync and downloadSingleImage, and a non-blocking one for downloadArticleAsync.
 */
package com.norromex.reader.download;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.FileAsyncHttpResponseHandler;
import com.loopj.android.http.SyncHttpClient;
import com.norromex.reader.model.Article;
import com.norromex.reader.ui.UIApplication;
import com.norromex.reader.util.FileHelper;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import org.apache.http.Header;

/**
 * 文章和图片下载任务管理类
 * 
 */
public class DownloadManager {

    private static final String LOG_TAG = "Article Downloading";
    private static volatile DownloadManager instance = null;
    /**
     * Created once, when the singleton is built; methods given a null client reuse these.
     */
    private AsyncHttpClient asyncDefaultClient = createAsyncHttpClient();
    private SyncHttpClient syncDefaultClient = createSyncHttpClient();

    /**
     * Double-checked creation: the volatile field and the lock together keep two threads from
     * building two managers.
     */
    public static DownloadManager SharedManager() {
        if (instance == null) {
            synchronized (DownloadManager.class) {
                if (instance == null) {
                    instance = new DownloadManager();
                }
            }
        }
        return instance;
    }

    /**
     * 同步文章下载任务
     * 
     * @param article
     * @param client
     */
    public void downloadArticleSync(final Article article, AsyncHttpClient client, final ArticleDownloadFinishListener onFinishListener) {
        if (client == null) {
            client = syncDefaultClient;
        }
        // With a SyncHttpClient, as the default here, get blocks and the handler runs on the
        // calling thread before it returns. So when this method returns, the body is in the cache
        // or the save has failed.
        client.get(article.url, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                try {
                    // 将下载成功的文章内容保存进缓存
                    InputStream inputStream = new ByteArrayInputStream(responseBody);
                    CacheManager.SharedManager().articleFileCache.save(article.url, inputStream, null);
                    inputStream.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // true means the request succeeded, not that the save did. A save error is only
                // printed, so callers read the cache back to know.
                onFinishListener.onFinish(article, true);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                onFinishListener.onFinish(article, false);
            }
        });
    }

    /**
     * 异步文章下载任务
     * 
     * @param article
     * @param client
     */
    public void downloadArticleAsync(final Article article, AsyncHttpClient client, final ArticleDownloadFinishListener onFinishListener) {
        if (client == null) {
            client = asyncDefaultClient;
        }
        // Nothing is requested when the body is already cached, and in that case the listener is
        // never called.
        if (CacheManager.SharedManager().isArticleBodyContentCached(article) == false) {
            client.get(article.url, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    try {
                        // 将下载成功的文章内容保存进缓存
                        InputStream inputStream = new ByteArrayInputStream(responseBody);
                        CacheManager.SharedManager().articleFileCache.save(article.url, inputStream, null);
                        inputStream.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    onFinishListener.onFinish(article, true);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    onFinishListener.onFinish(article, false);
                }
            });
        }
    }

    /**
     * 单张文章正文图片同步下载任务
     * 
     * @param url
     * @param client
     */
    public void downloadSingleImage(final String url, AsyncHttpClient client) {
        if (client == null) {
            client = syncDefaultClient;
        }
        if (CacheManager.SharedManager().isArticleImageCached(url) == false) {
            // A cached image skips the request. Otherwise the response is written to a temp file
            // named by the md5 of the URL, inside the download temp directory.
            client.get(url, new FileAsyncHttpResponseHandler(new File(UIApplication.getApp().getDownloadTmpDirectory(), FileHelper.md5(url))) {
                @Override
                public void onSuccess(int statusCode, Header[] headers, File file) {
                    try {
                        InputStream inputStream = new FileInputStream(file);
                        try {
                            CacheManager.SharedManager().offlineImageCache.save(url, inputStream, null);
                        } finally {
                            inputStream.close();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // 删除下载的临时图片文件
                    file.delete();
                }

                // A failed image is neither retried nor reported, so the looping callers move on
                // to the next URL.
                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {

                }
            });
        }
    }

    /**
     * 初始化异步Http客户端
     * 
     * @return 初始化好的异步Http客户端
     */
    public static AsyncHttpClient createAsyncHttpClient() {
        return new AsyncHttpClient();
    }

    /**
     * 初始化同步Http客户端
     * 
     * @return 初始化好的同步Http客户端
     */
    public static SyncHttpClient createSyncHttpClient() {
        return new SyncHttpClient();
    }

    /**
     * Called once per body request that is sent, with the article and whether the request
     * succeeded.
     */
    public interface ArticleDownloadFinishListener {
        public void onFinish(Article article, boolean succ);
    }
}
