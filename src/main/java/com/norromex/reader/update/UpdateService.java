/*
 * Service that downloads an APK named by the starting intent's url extra into a folder on external
 * storage, shows progress in a notification, then offers the file for install. onStartCommand
 * builds a DFile holding the URL, target file, notification and intent, posts the notification and
 * starts a downloadApkThread. That thread writes the stream to the file while a Timer sends
 * DOWNLOAD messages every second. On end of stream it sends DOWNLOAD_FINISH, and on error it sends
 * DOWNLOAD_FAIL, cancelling the timer. The Handler then updates or cancels the notification, calls
 * installApk and stops the service.
 */
package com.norromex.reader.update;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.widget.RemoteViews;

import com.norromex.reader.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

public class UpdateService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		// Binding is not supported, so the service is used only through startService.
		return null;
	}
	
	@Override  
	public void onCreate() {
		Log.d("UpdateService", "oncreate");
	}
	
	@Override
    public int onStartCommand(Intent intent, int flags, int startId) 
    {
		// Each start gets its own DFile, so separate downloads keep separate notifications keyed
		// by df.hashCode().
		DFile df = new DFile();
		df.appNameString = intent.getStringExtra("appName");
		df.downloadUrlString = intent.getStringExtra("url");
		df.packageNameString = intent.getStringExtra("packageName");
		
		// When storage is not mounted, updateDir and updateFile stay null. The download thread
		// checks the mount state again and then reports the download as failed.
		if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			df.updateDir = new File(getLocalProductPath());
			// Appending the current milliseconds gives each download its own file name, of the
			// form appName + millis + .apk.
			df.updateFile = new File(df.updateDir.getPath(), df.appNameString + System.currentTimeMillis() + ".apk");
		}
		
		df.updateNotificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		df.updateNotification = new Notification();
		
		//设置intent,PendingIntent对象
		df.updateIntent = new Intent(this, UpdateService.class);
		df.updatePendingIntent = PendingIntent.getActivity(this, 0, df.updateIntent, 0);
		
		df.updateNotification.tickerText = df.appNameString;
		df.updateNotification.contentIntent = df.updatePendingIntent;
		
		df.updateNotification.icon = R.drawable.ic_launcher;
        // The RemoteViews layout is loaded from the package named in the packageName extra.
        df.updateNotification.contentView = new RemoteViews(df.packageNameString, R.layout.view_downloading_notify);
        // The id df.hashCode() is reused by every later update and by cancel.
        df.updateNotificationManager.notify(df.hashCode(), df.updateNotification);
        
        //开启下载线程
        downloadApk(df);
    	
		// Not sticky: a service killed during a download is not restarted with a null intent.
		return START_NOT_STICKY;
    }
	
	
	
	private void downloadApk(DFile df)
	{
		new downloadApkThread(df).start();
	}
	
	/***
	 * 安装下载后的apk文件
	 * @param df
	 */
  private void installApk(DFile df)
	{
		// Nothing happens if the file is missing.
		if(df.updateFile.exists())
		{
			// A download whose package name or signatures differ from the installed app is deleted
			// instead of opened.
			if (!isSignedAsThisApp(df.updateFile))
			{
				Log.e("UpdateService", "downloaded package does not match this app");
				df.updateFile.delete();
				return;
			}
			Intent i = new Intent(Intent.ACTION_VIEW);
	        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			i.setDataAndType(Uri.parse("file://" + df.updateFile.toString()), "application/vnd.android.package-archive");
	        startActivity(i);
		}
	}

	/**
	 * Gives false before any comparison if the archive cannot be read, carries no signatures or
	 * names another package.
	 */
	private boolean isSignedAsThisApp(File apk)
	{
		PackageManager pm = getPackageManager();
		PackageInfo archive = pm.getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_SIGNATURES);
		if (archive == null || archive.signatures == null || archive.signatures.length == 0
				|| !getPackageName().equals(archive.packageName))
		{
			return false;
		}
		try
		{
			PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
			// Arrays.equals needs the same signatures in the same order, so a different count also
			// gives false.
			return Arrays.equals(installed.signatures, archive.signatures);
		}
		catch (PackageManager.NameNotFoundException e)
		{
			return false;
		}
	}

	/**
	 * Returns the .mars folder path on external storage, creating the folder and an empty .nomedia
	 * marker, or returns null when storage is not mounted.
	 */
	public String getLocalProductPath() 
  {
		Boolean isSDPresent = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
		String strPath = null;
		
		if (!isSDPresent)
		{
			Log.e("getLocalProductPath", "Error!!! SDCard disappered!");
		}
		else
		{
			strPath =  Environment.getExternalStorageDirectory().getAbsolutePath() + "/.mars/";
			File dir = new File(strPath);
			if(!dir.isDirectory())
				dir.mkdirs();
			
			File file = new File(strPath + ".nomedia");
			if(!file.exists())
			{
				try
				{
					FileWriter f = new FileWriter(file.getAbsolutePath());
					f.close();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}				  
			}	
		}
		
		return strPath;
	}
	
	/***
	 * 下载线程，用于处理下载操作
	 */	
	private class downloadApkThread extends Thread
	{
		/**
		 * Each thread has its own Timer, and cancelling it stops the progress ticks for that
		 * download.
		 */
		private Timer timer = new Timer();
		DFile df;
		
		public downloadApkThread(DFile _df)
		{
			this.df = _df;
		}
			
		public void run()
		{
			// Starts at once and repeats every 1000 ms, so the notification shows the latest
			// df.progress about once per second while the loop runs.
			timer.schedule(new TimerTask(){
				public void run() {
						Message msg = new Message();
						msg.what = DOWNLOAD;
						msg.obj = downloadApkThread.this.df;
						mHandler.sendMessage(msg);
					}
			}, 0, 1000);
			try
			{
			     // Mount state is checked again because it may have changed since onStartCommand.
			     if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
			     {
			    	URL url = new URL(df.downloadUrlString);
			    	HttpURLConnection conn = (HttpURLConnection)url.openConnection();
			    	conn.connect();
			    	// getContentLength gives -1 when the server sends no length.
			    	int length = conn.getContentLength();
			    	InputStream is = conn.getInputStream();
			    			
			    	if(!df.updateDir.exists())
			    		df.updateDir.mkdirs();
			    	if(!df.updateFile.exists())
			    		df.updateFile.createNewFile();
			    	FileOutputStream fos = new FileOutputStream(df.updateFile);
			    	int count = 0;
			    	// The stream is copied in 1024-byte chunks.
			    	byte[] buf = new byte[1024];
			    	while(true)
			    	{
			    		int numread = is.read(buf);
			    		count += numread;
			    		// The float division keeps the percentage from truncating to 0; for
			    		// example, 512,000 of 1,024,000 bytes gives 50. An unknown length (-1)
			    		// shows 0.
			    		df.progress = length > 0 ? (int)(((float)count / length) * 100) : 0;
			    	
			    		// read returns -1 at end of stream; the finish message is sent, the loop
			    		// ends, and only then are the streams closed.
			    		if(numread <= 0)
			    		{
			    			timer.cancel();
			    			Message msg = new Message();
			    			msg.what = DOWNLOAD_FINISH;
			    			msg.obj = df;
			    			mHandler.sendMessage(msg);
			    			break;
			    		}
			    			fos.write(buf, 0, numread);
			    	}
			    	fos.close();
			    	is.close();
			    }
			     else
			     {
			    	// No storage: the download fails at once.
			    	timer.cancel();
			    	Message msg = new Message();
			    	msg.what = DOWNLOAD_FAIL;
			    	msg.obj = df;
			    	mHandler.sendMessage(msg);
			     }
			  }
				catch(MalformedURLException e)
				{
					// Both error paths report DOWNLOAD_FAIL to the Handler and stop the timer.
					Message msg = new Message();
	    			msg.what = DOWNLOAD_FAIL;
	    			msg.obj = df;
	    			mHandler.sendMessage(msg);
					timer.cancel();
					e.printStackTrace();
				}
				catch(IOException e)
				{
					Message msg = new Message();
	    			msg.what = DOWNLOAD_FAIL;
	    			msg.obj = df;
	    			mHandler.sendMessage(msg);
					timer.cancel();
					e.printStackTrace();
				}
			}
		}
			

		/**
		 * Built with the no-argument constructor while the service object is constructed, so it
		 * handles messages on the main thread's looper, where the notification updates and
		 * startActivity run.
		 */
		private Handler mHandler = new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				DFile df = (DFile)msg.obj;
				switch(msg.what)
				{
				case DOWNLOAD:
					// FLAG_ONGOING_EVENT keeps the progress notification from being swiped away
					// during the download.
					df.updateNotification.contentView.setTextViewText(R.id.content_view_text1, df.appNameString + "："+ "已下载" + df.progress + "%");
					df.updateNotification.contentView.setProgressBar(R.id.content_view_progress, 100, df.progress, false);
					df.updateNotification.flags = Notification.FLAG_ONGOING_EVENT;
					df.updateNotificationManager.notify(df.hashCode(), df.updateNotification);
					break;
				case DOWNLOAD_FINISH:
					//下载完成后清除所有下载信息，执行安装提示
					df.updateNotificationManager.cancel(df.hashCode());
					installApk(df);
					UpdateService.this.stopService(df.updateIntent);
					break;
				case DOWNLOAD_FAIL:
					//下载失败
					df.updateNotification.contentView.setTextViewText(R.id.content_view_text1, df.appNameString + "："+ "下载失败");
					// FLAG_AUTO_CANCEL lets a tap dismiss the failure notice.
					df.updateNotification.flags = Notification.FLAG_AUTO_CANCEL;
					df.updateNotificationManager.notify(df.hashCode(), df.updateNotification);
					UpdateService.this.stopService(df.updateIntent);
				default:
					UpdateService.this.stopService(df.updateIntent);
					break;
			}
		}
	};
	
	/**
	 * Message codes shared by the download thread, the timer task and the Handler.
	 */
	private final static int DOWNLOAD = 1;
	private final static int DOWNLOAD_FINISH = 2;
	private final static int DOWNLOAD_FAIL = 3;
	
	/**
	 * Per-download state, written by onStartCommand and the download thread and read by the
	 * Handler.
	 */
	class DFile
	{
		private String downloadUrlString;
		private String appNameString;
		private String packageNameString;
		private File updateDir = null;		//下载到sdcard在创建的目录及文件
		private File updateFile = null;
		
		private int progress;
		private NotificationManager updateNotificationManager = null;
		private Notification updateNotification = null;
		
		private Intent updateIntent = null;
		private PendingIntent updatePendingIntent = null;
	}
}
