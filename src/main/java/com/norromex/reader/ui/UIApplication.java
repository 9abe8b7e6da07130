/*
 * Application subclass that, on start, records itself as the process-wide instance, creates a
 * main-looper Handler, registers the share and push clients, prepares the app folder on external
 * storage and configures the image loader. Other code reaches it through getApp and
 * getPreferences, and both return null until onCreate has run. The storage helpers all build on
 * getStorageDirectoryPath, so the article, offline image, tmp and image-loader folders sit under
 * one cache root. That root is external when mounted and internal otherwise. Network checks and an
 * offline-download flag kept in shared preferences round it out.
 */
package com.norromex.reader.ui;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;

import com.nostra13.universalimageloader.cache.disc.impl.ext.LruDiscCache;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.tauth.Tencent;
import com.xiaomi.channel.commonutils.logger.LoggerInterface;
import com.xiaomi.mipush.sdk.Logger;
import com.xiaomi.mipush.sdk.MiPushClient;
import com.norromex.reader.qq.QQManager;
import com.norromex.reader.wxapi.WeixinManager;

import java.io.File;
import java.io.FileWriter;
import java.util.List;

public class UIApplication extends Application
{
	/**
	 * Screen sizes in pixels and dp; none of these four is assigned anywhere in this class.
	 */
	public float pixWidth;
	public float pixHeight;
	public float dpWidth;
	public float dpHeight;
	/**
	 * Evaluated once when the class loads; the trailing slash lets ".nomedia" be appended
	 * directly, as onCreate does.
	 */
	public static String mAppPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/117reader/";
	
	/**
	 * Set in onCreate and null before it, which getApp logs.
	 */
	private static UIApplication app = null;
	/**
	 * Filled lazily by getPreferences; the offline-download methods read it directly, so
	 * getPreferences must have run before them.
	 */
	private SharedPreferences sp = null;
	/**
	 * Bound to the main looper in onCreate; while it is null the postInMainThread methods drop the
	 * runnable and only log.
	 */
	private Handler mHandler = null;

	public UIApplication ()
	{
	}
	
	/**
	 * Returns the stored instance without creating one, so callers must handle null before
	 * onCreate.
	 */
	public static UIApplication getApp()
	{
		if (UIApplication.app == null)
		{
			Log.e("baby", "AppDelegate.app is null !!!");
		}

		return UIApplication.app;
	}
	
	/**
	 * Caches the default SharedPreferences on the instance on first call and reuses it afterwards;
	 * returns null if the application has not been created yet.
	 */
	public static SharedPreferences getPreferences()
	{
		SharedPreferences sp = null;
		UIApplication appDelegate = UIApplication.getApp();
		if (appDelegate != null)
		{
			if (appDelegate.sp == null)
			{
				appDelegate.sp = PreferenceManager.getDefaultSharedPreferences(UIApplication.app.getApplicationContext());
			}
			
			sp = appDelegate.sp;
		}
		
		return sp;
	}
	
	/**
	 * post runnable in main thread
	 */
	public void postInMainThread(Runnable r)
	{
		// A post before onCreate is not queued or run.
		if (null != mHandler)
		{
			mHandler.post(r);
		}
		else
		{
			Log.e("appDelegate", "postInMainThread, when mHandler is null!");
		}
	}

	/**
	 * post runnable in main thread after a delay
	 */
	public void postInMainThread(Runnable r, long delayMillis)
	{
		// A delayed post before onCreate is likewise discarded with a log.
		if (null != mHandler)
		{
			mHandler.postDelayed(r, delayMillis);
		}
		else
		{
			Log.e("appDelegate", "postInMainThread, when mHandler is null!");
		}
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Set first so that getApp and getPreferences work for everything started below.
		UIApplication.app = this;
		
		// Using getMainLooper makes posted runnables run on the UI thread, whichever thread calls
		// postInMainThread.
		mHandler = new Handler(Looper.getMainLooper());

		//注册微信
	    WeixinManager.sharedManager().mWeixin = WXAPIFactory.createWXAPI(this, "YOUR_WEIXIN_APP_ID");
	    WeixinManager.sharedManager().mWeixin.registerApp("YOUR_WEIXIN_APP_ID");
	    //注册QQ
	    QQManager.getShareManager(this).mTencent = Tencent.createInstance("YOUR_QQ_APP_ID", this);
	    String MIPUSH_ID = "YOUR_MIPUSH_APP_ID";
	    String MIPUSH_KEY = "YOUR_MIPUSH_APP_KEY";
	    
	    // Push registration happens only when shouldInit finds this is the main process, so other
	    // processes of the app skip it.
	    if (shouldInit())
	    {
		      Log.e("MiPush", "init");
	    	  MiPushClient.registerPush(UIApplication.app, MIPUSH_ID, MIPUSH_KEY);
	    }
	
	    // Routes the push SDK's log output to logcat under the MIPUSH tag; setTag is ignored.
	    LoggerInterface newLogger = new LoggerInterface() {
	      @Override
	      public void setTag(String tag) {
	        // ignore
	      }
	
	      @Override
	      public void log(String content, Throwable t) {
	        Log.d("MIPUSH", content, t);
	      }
	
	      @Override
	      public void log(String content) {
	        Log.d("MIPUSH", content);
	      }
	   };
	   Logger.setLogger(this, newLogger);
	   
	   // The folder setup below runs only when external storage is mounted.
	   Boolean isSDPresent = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
	   File dir = new File(mAppPath);
       // When the app folder is missing, the stored lastCheckOnlineDate is removed, and a plain
       // file with the folder's name is deleted so that mkdirs can create the folder.
       if (isSDPresent && !dir.isDirectory())
       {
    	   PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().remove("lastCheckOnlineDate").commit();
    	   if (dir.exists() && !dir.isDirectory())
    	   {
	           dir.delete();//同名了，先删除
	       }
       }
       // A missing .nomedia marker triggers creating the folder and writing an empty marker, which
       // keeps media scanners out of it.
       File file = new File(mAppPath + ".nomedia");
       if (isSDPresent  && !file.exists())
       {
           dir = new File(mAppPath);
           dir.mkdirs();
           try
           {
               FileWriter f = new FileWriter( mAppPath + ".nomedia");
               f.close();
               // The broadcast asks the system to rescan external storage after the marker is
               // written.
               sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://" + Environment.getExternalStorageDirectory())));
           }
           catch (Throwable e)
           {
               // Failures here are only printed, and startup continues.
               e.printStackTrace();
           }
       }
       
		// Makes sure the external cache folder exists before the image loader's disk cache is
		// placed under it.
		File diskCachePath = this.getExternalCacheDir();
		if (null != diskCachePath && !diskCachePath.exists())
		{
			diskCachePath.mkdirs();
		}

		try
		{
			// Two loader threads, a 2 MB memory cache, newest requests first (LIFO), and a disk
			// cache of MD5-named files in the UIL folder capped at 50L * 1024 * 1024 = 52,428,800
			// bytes.
			ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext())
					.threadPriority(3).memoryCacheSize(2 * 1024 * 1024).threadPoolSize(2)
					.denyCacheImageMultipleSizesInMemory().tasksProcessingOrder(QueueProcessingType.LIFO)
					.discCache(new LruDiscCache(getImageLoaderStorageDirectory(), new Md5FileNameGenerator(), 50L * 1024 * 1024))
					.discCacheSize(50 * 1024 * 1024)
					.discCacheFileCount(100).build();
			ImageLoader.getInstance().init(config);
		}
		catch (Throwable e)
		{
			// If building the custom configuration throws, the library defaults are used so
			// ImageLoader is still initialised.
			ImageLoaderConfiguration config = ImageLoaderConfiguration.createDefault(this);
			ImageLoader.getInstance().init(config);
		}
	}

	@Override
	public void onLowMemory()
	{
		// Only logs, then passes on to the framework.
		Log.w("memory", "AppDelegate onLowMemory !!!");

		super.onLowMemory();
	}
	
	/**
	 * External cache when storage is mounted and gives one, internal cache otherwise. The
	 * folders below therefore move if the mount state changes between calls.
	 */
	public String getStorageDirectoryPath()  
	{
		String ret = null;
		boolean sdExists = Environment.getExternalStorageState()
				.equals(Environment.MEDIA_MOUNTED);
		// A mounted card can still give no external cache folder; the internal one serves then.
		File externalCache = sdExists ? this.getExternalCacheDir() : null;
		if (externalCache != null)
		{
			ret = externalCache.getAbsolutePath().toString();
		}
		else
		{
			ret = this.getCacheDir().getAbsolutePath().toString();
		}
		return ret;
	}
	
	
	/**
	 * Returns cache-root/offline_image and creates it on demand; a failed mkdirs is only logged,
	 * so the returned File may not exist.
	 */
	public File getOfflineImageStorageDirectory()
	{
		String dirName = "offline_image";
		File ret = null;

		File dir = new File(this.getStorageDirectoryPath());

		ret = new File(dir, dirName);
		if (!ret.exists())
		{
			if (!ret.mkdirs())
			{
				Log.e("article storage directory", "fail to create dir");
			}
		}
		return ret;
	}
	
	/**
	 * Same pattern for cache-root/article.
	 */
	public File getArticleStorageDirectory()
	{
		String dirName = "article";
		File ret = null;

		File dir = new File(this.getStorageDirectoryPath());

		ret = new File(dir, dirName);
		if (!ret.exists())
		{
			if (!ret.mkdirs())
			{
				Log.e("article storage directory", "fail to create dir");
			}
		}
		return ret;
	}
	
	/**
	 * Same pattern for cache-root/tmp.
	 */
	public File getDownloadTmpDirectory()
	{
		String dirName = "tmp";
		File ret = null;

		File dir = new File(this.getStorageDirectoryPath());

		ret = new File(dir, dirName);
		if (!ret.exists())
		{
			if (!ret.mkdirs())
			{
				Log.e("article Download Tmp directory", "fail to create dir");
			}
		}
		return ret;
	}
	
	/**
	 * Folder handed to LruDiscCache in onCreate; because it follows getStorageDirectoryPath, it
	 * falls back to internal storage when there is no external cache.
	 */
	public File getImageLoaderStorageDirectory()
	{
		String dirName = "UIL";
		File ret = null;

		File dir = new File(this.getStorageDirectoryPath());

		ret = new File(dir, dirName);
		if (!ret.exists())
		{
			if (!ret.mkdirs())
			{
				Log.e("article storage directory", "fail to create dir");
			}
		}
		return ret;
	}
	
	/**
	 * True only when a Wi-Fi network is connected, not merely enabled.
	 */
	public boolean isWifiConnected()
	{
		 ConnectivityManager cm = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
		 NetworkInfo mWifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		 // devices without this network type report null
		 return mWifi != null && mWifi.isConnected();
	}
	
	public boolean isMobileConnected()
	{
		 ConnectivityManager cm = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
		 NetworkInfo mMobile = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		 // devices without this network type report null
		 return mMobile != null && mMobile.isConnected();
	}
	
	/**
	 * Only Wi-Fi and mobile are checked, so any other network type counts as not connected.
	 */
	public boolean isNetworkConnected()
	{
		if(isWifiConnected() || isMobileConnected())
		{
			return true;
		}
		
		return false;
	}
	
	/**
	 * commit writes the flag synchronously, and isOfflineDownloading reads it back with false as
	 * the default.
	 */
	public void offlineDownloadStart()
	{
		SharedPreferences.Editor editor = sp.edit();
		editor.putBoolean("offline_downloading", true);
		editor.commit();
	}
	
	public void offlineDownloadFinish()
	{
		SharedPreferences.Editor editor = sp.edit();
		editor.putBoolean("offline_downloading", false);
		editor.commit();
	}
	
	public boolean isOfflineDownloading()
	{
		return sp.getBoolean("offline_downloading", false);
	}
	
	// true only in the app's main process
	private boolean shouldInit() {
	    ActivityManager am = ((ActivityManager) getSystemService(Context.ACTIVITY_SERVICE));
	    List<ActivityManager.RunningAppProcessInfo> processInfos = am.getRunningAppProcesses();
	    String mainProcessName = getPackageName();
	    int myPid = android.os.Process.myPid();
	    // The main process is the one whose name equals the package name; if no entry matches this
	    // pid and name, false is returned and push is not registered.
	    for (ActivityManager.RunningAppProcessInfo info : processInfos) {
	      if (info.pid == myPid && mainProcessName.equals(info.processName)) {
	        return true;
	      }
	    }
	    return false;
	  }
}
