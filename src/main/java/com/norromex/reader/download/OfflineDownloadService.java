/*
 * Android service that downloads a list of articles for offline reading and shows progress in a
 * notification and in local broadcasts. onStartCommand takes the list from the intent, splits it
 * into two halves, and runs each half on its own worker thread. Each worker fetches missing
 * bodies, preloads the cover image and fetches body images, then posts a message per article to a
 * handler on the main looper. The handler counts progress, updates the notification and the
 * broadcast, and stops the service when every article is counted or when a lost connection or an
 * empty list tells it to stop. onDestroy broadcasts the final result and, if the run is
 * incomplete, cancels the notification and interrupts both workers.
 */
package com.norromex.reader.download;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.TaskStackBuilder;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;

import com.loopj.android.http.SyncHttpClient;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.norromex.reader.R;
import com.norromex.reader.model.Article;
import com.norromex.reader.ui.HomeView;
import com.norromex.reader.ui.UIApplication;
import com.norromex.reader.util.html.HtmlParser;

import java.util.ArrayList;
import java.util.List;

public class OfflineDownloadService extends Service {
    private LocalBroadcastManager broadcaster;

    private DownloadArticleFinishHandler serviceHandler;
    private ArrayList<Article> articleList = null;
    /**
     * Written only in onStartCommand and the handler, both on the main thread; the workers post
     * messages instead of touching it.
     */
    private int progressCount;
    private int totalCount;
    private ConnectivityChangeReceiver receiver;
    private DisplayImageOptions mOptions = new DisplayImageOptions.Builder().cacheInMemory().cacheOnDisc().build();
    /**
     * Becomes true only when progressCount reaches totalCount. onDestroy reports it and uses it to
     * decide whether to cancel and interrupt.
     */
    private boolean succ = false;
    /** Set in onDestroy: what a worker sends after it is neither counted, broadcast nor notified. */
    private boolean destroyed = false;

    Notification.Builder mBuilder;
    private NotificationManager updateNotificationManager = null;
    private Intent updateIntent = null;
    private PendingIntent updatePendingIntent = null;
    private static int NotifyId = 111;

    Thread thread1;
    Thread thread2;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        articleList = (ArrayList<Article>) intent.getSerializableExtra("articles");
        // Registered on the first start command only, and unregistered once in onDestroy.
        if (receiver == null) {
            receiver = new ConnectivityChangeReceiver();
            registerReceiver(receiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
        }
        broadcaster = LocalBroadcastManager.getInstance(this);
        progressCount = 0;
        // Reset here, so each start command counts over its own list.
        totalCount = articleList.size();

        updateNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        mBuilder = new Notification.Builder(this).setSmallIcon(R.drawable.action_download).setContentTitle("十分钟").setContentText("离线下载")
                .setContentInfo("0%").setProgress(totalCount, 0, false).setTicker("离线下载开始").setAutoCancel(true);
        // 点击的意图ACTION是跳转到HomeView
        updateIntent = new Intent(this, HomeView.class);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        // 添加需要跳转的祖先页面
        stackBuilder.addParentStack(HomeView.class);
        // 添加启动的Intent到栈顶
        stackBuilder.addNextIntent(updateIntent);
        // 获取PendingIntent,点击的意图ACTION是跳转到Intent指定的页面
        updatePendingIntent = stackBuilder.getPendingIntent(NotifyId, PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.setContentIntent(updatePendingIntent);
        UIApplication.getApp().offlineDownloadStart();
        updateNotificationManager.notify(NotifyId, mBuilder.getNotification());

        // The handler runs on the main looper, so the counters and the notification change from
        // one thread only.
        serviceHandler = new DownloadArticleFinishHandler(Looper.getMainLooper());
        // With 5 articles, size / 2 is 2: thread1 gets indices 0 and 1, and thread2 gets 2 to 4.
        // With 1 article, thread1's part is empty. Both parts are subList views of the same list,
        // and the workers only read them.
        thread1 = new Thread(new asyncDownloadRunnable(articleList.subList(0, articleList.size() / 2)));
        thread1.start();
        thread2 = new Thread(new asyncDownloadRunnable(articleList.subList(articleList.size() / 2, articleList.size())));
        thread2.start();
        // An empty list sends no progress: the check after this message ends the run at once.
        if (totalCount == 0) {
            serviceHandler.sendEmptyMessage(1);
        }
        
        // START_NOT_STICKY keeps the system from restarting the service with a null intent after
        // its process is killed; getSerializableExtra above is called on that intent.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        destroyed = true;
        // Sent on every destroy, complete or not, with finish set to true and the succ flag.
        Intent intent = new Intent("offline_download_result");
        intent.putExtra("offline_download_finish", true);
        intent.putExtra("offline_download_succ", succ);
        broadcaster.sendBroadcast(intent);
        // An incomplete run interrupts its workers, which read the flag only between articles and
        // between images.
        if(succ == false){
        	updateNotificationManager.cancel(NotifyId);
        	thread1.interrupt();
        	thread2.interrupt();
        }
        unregisterReceiver(receiver);
        UIApplication.getApp().offlineDownloadFinish();
        super.onDestroy();
    }

    /**
     * 异步下载任务
     */
    private class asyncDownloadRunnable implements Runnable {
        private List<Article> articleList;

        public asyncDownloadRunnable(List<Article> articleList) {
            this.articleList = articleList;
        }

        public void run() {
            // 优先级设为后台
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
            if (articleList != null) {
                // Each worker has its own blocking client, so the two workers download at the same
                // time while each goes through its own half in order.
                SyncHttpClient offlineClient = DownloadManager.createSyncHttpClient();
                for (Article article : articleList) {
                    if (Thread.currentThread().isInterrupted()) {
                        break;
                    }
                    // 检查文章内容是否已缓存，如未缓存则立刻使用同步方法下载
                    if (CacheManager.SharedManager().isArticleBodyContentCached(article) == false) {
                    	DownloadManager.SharedManager().downloadArticleSync(article, offlineClient, new DownloadManager.ArticleDownloadFinishListener() {
                            @Override
                            public void onFinish(Article article, boolean succ) {
                            }
                        });
                    }
                    // 加载并缓存文章图片
                    String bodyContent = CacheManager.SharedManager().getArticleBodyContent(article);
                    // 预缓存文章封面
                    ImageLoader.getInstance().loadImageSync(article.thumburl, mOptions);
                    
                    // Only articles whose body could be read from the cache get their images. Every
                    // article sends a progress message, so a failed one still counts towards the end.
                    if (bodyContent != null) {                        
                        List<String> urlStrs = HtmlParser.getImageUrlList(bodyContent);
                        for (String url : urlStrs) {
                            if (Thread.currentThread().isInterrupted() == false) {
                                // 串行下载图片
                            	DownloadManager.SharedManager().downloadSingleImage(url, offlineClient);                            	
                            } else {
                                // Returning without a message leaves progressCount short of
                                // totalCount, so only the stop path ends the service.
                                return;
                            }
                        }
                        // 一篇文章下载完毕，发消息让Handler更新进度
                        if(Thread.currentThread().isInterrupted() == false){
                        	Message msg = new Message();
                        	msg.what = 0;
                        	serviceHandler.sendMessage(msg);
                        }
                        else{
                        	return;
                        }
                        
                    }
                    else if (Thread.currentThread().isInterrupted() == false) {
                        serviceHandler.sendEmptyMessage(0);
                    }
                }
            }
        }
    }

    /**
     * Handler:跟踪文章下载完成事件
     */
    private class DownloadArticleFinishHandler extends Handler {
        public DownloadArticleFinishHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            if (destroyed) {
                return;
            }
            switch (msg.what) {
            case 0:
                progressCount++;
                // 进度条变为progressCount/totalCount
                Intent intent = new Intent("offline_download_result");
                intent.putExtra("offline_download_finish", false);
                // Integer percent, rounded down: with 3 articles the broadcasts give 33, 66 and
                // 100.
                intent.putExtra("offline_download_progress", progressCount * 100 / totalCount);
                broadcaster.sendBroadcast(intent);

                // 更新Notification进度条
                mBuilder.setContentInfo(progressCount * 100 / totalCount + "%").setProgress(totalCount, progressCount, false).setOngoing(true);
                updateNotificationManager.notify(NotifyId, mBuilder.getNotification());

                break;
            default:
                // 关闭服务
                stopSelf();
            }

            // 下载完毕，关闭服务
            if (progressCount == totalCount) {
            	succ = true;
                mBuilder.setContentInfo("").setContentText("离线下载完成").setProgress(0, 0, false).setOngoing(false);
                updateNotificationManager.notify(NotifyId, mBuilder.getNotification());
                stopSelf();           
            }
        }
    }

    /**
     * Stops the download when the network is lost: any message other than 0 stops the service.
     */
    private class ConnectivityChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only a lost connection sends anything; getting the connection back does not resume
            // the download.
            if (!UIApplication.getApp().isNetworkConnected()) {
                serviceHandler.sendEmptyMessage(1);
            }
        }
    }
}
