/*
 * Process-wide holder of two size-limited disk caches: one for article bodies keyed by article
 * URL, and one for offline images keyed by image URL. Downloaders save into them. Readers ask
 * whether a non-empty entry exists, read a body back as a string, or get an image's file path.
 */
package com.norromex.reader.download;

import com.nostra13.universalimageloader.cache.disc.impl.ext.LruDiscCache;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.norromex.reader.model.Article;
import com.norromex.reader.ui.UIApplication;
import com.norromex.reader.util.FileHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class CacheManager {
    public LruDiscCache articleFileCache = null;
    public LruDiscCache offlineImageCache = null;
    /**
     * volatile makes the double-checked creation in SharedManager publish a fully built instance
     * to other threads.
     */
    public static volatile CacheManager instance = null;

    private CacheManager() {
        // Each cache is capped at 20971520 bytes (20 × 1024 × 1024); if building one throws, that
        // field stays null.
        try {
            articleFileCache = new LruDiscCache(UIApplication.getApp().getArticleStorageDirectory(), new Md5FileNameGenerator(), 20971520);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            offlineImageCache = new LruDiscCache(UIApplication.getApp().getOfflineImageStorageDirectory(), new Md5FileNameGenerator(), 20971520);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static CacheManager SharedManager() {
        if (instance == null) {
            // The lock is taken only while the instance is null, and the second check stops two
            // threads that both saw null from each creating one.
            synchronized (CacheManager.class) {
                if (instance == null) {
                    instance = new CacheManager();
                }
            }
        }
        return instance;
    }

    public boolean isArticleBodyContentCached(Article article) {
        File cacheFile = CacheManager.SharedManager().articleFileCache.get(article.url);
        // An empty file counts as not cached, so a zero-length entry is downloaded again.
        return cacheFile != null && cacheFile.exists() && cacheFile.length() != 0;
    }

    public boolean isArticleImageCached(String url) {
        File cacheFile = CacheManager.SharedManager().offlineImageCache.get(url);
        return cacheFile != null && cacheFile.exists() && cacheFile.length() != 0;
    }

    /**
     * Returns null when no non-empty file is cached for the URL.
     */
    public String imageCachePath(String url) {
        String ret = null;
        if (isArticleImageCached(url)) {
            ret = CacheManager.SharedManager().offlineImageCache.get(url).getAbsolutePath();
        }
        return ret;
    }

    /**
     * 缓存文章正文
     * 
     * @param key
     */
    public boolean cacheTmpBodyContent(String key) {
        boolean succ = true;
        // The temp file is named by the md5 of the key, inside the download temp directory. It is
        // deleted only after save returns; on any exception the method returns false and the temp
        // file stays.
        String tmpFileName = UIApplication.getApp().getDownloadTmpDirectory().getAbsolutePath() + File.separator + FileHelper.md5(key);
        File tmpFile = new File(tmpFileName);
        try {
            InputStream is = new FileInputStream(tmpFile);
            try {
                CacheManager.SharedManager().articleFileCache.save(key, is, null);
            } finally {
                is.close();
            }
            tmpFile.delete();
        } catch (Exception e) {
            succ = false;
            e.printStackTrace();
        }
        return succ;
    }

    public void clearCache() {
        articleFileCache.clear();
        offlineImageCache.clear();
    }

    public String getArticleBodyContent(Article article) {
        String ret = null;
        // The key is article.url, the same key the downloaders save under. If the file is missing
        // or unreadable, the exception is caught and null is returned.
        File cacheFile = CacheManager.SharedManager().articleFileCache.get(article.url);
        // 将缓存文件读入字符串
        try {
            InputStream inputStream = new FileInputStream(cacheFile);
            ret = FileHelper.readStreamAsString(inputStream);
            inputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }
}
