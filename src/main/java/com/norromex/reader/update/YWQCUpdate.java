/*
 * Checks a remote service for a newer version at most about once a day and, if there is one, asks
 * the user whether to download it through UpdateService. checkUpdate compares the stored
 * last_update_time with now. When no time is stored or a day or more has passed, it calls
 * doCheckUpdate and saves the new time. doCheckUpdate runs hasUpdate in an AsyncTask only when
 * Wi-Fi is enabled; hasUpdate reads the installed version code, parses the XML reply into mHashMap
 * and compares its version field. showNoticeDialog takes its texts and download URL from mHashMap,
 * so it relies on hasUpdate having filled it.
 */
package com.norromex.reader.update;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import com.norromex.reader.R;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

public class YWQCUpdate {

	private ProgressDialog progressDialog;
	
	/**
	 * Results of hasUpdate; UPDATE_ERROR stays when the request fails or the reply has no version.
	 */
	public static final int UPDATE_NO_NEW_VERSION = 0;
	public static final int UPDATE_HAS_NEW_VERSION = 1;
	public static final int UPDATE_ERROR = 2;
	
    Context mContext;
    
    String _appname;
    static YWQCUpdate u_instance = null;
    
    String _curDate, _lastDate;
    
    boolean _shouldCheck;
    
    String _umeng_channel;
    
	int _lateVersion;	/*最新版本*/
	int _curVersion;	/*当前版本*/
	String _packageName;	/*包名*/
	String _updateTips = "";
    private boolean mute = true;
    public interface UpdateListener {
    	 void updateFinished(boolean hasNewVersion, boolean needUpdate);
    }
    
	/**
	 * Parsed reply from the update service, filled by hasUpdate on a background thread and read on
	 * the UI thread by showNoticeDialog.
	 */
	HashMap<String, String> mHashMap;
    
    static String kCheckUpdateArray = "kCheckUpdateArray";
    static String kLastCheckedDate = "kLastCheckedDate";
    /**
     * Minimum number of whole days between checks.
     */
    static int DAY = 1;	/*一天检查一次*/
    
    public YWQCUpdate(Context context) {
    	mContext = context;
    }
    
    public void checkUpdate()
    {
    	_appname = mContext.getString(R.string.app_name);
    	SharedPreferences mPreferences = PreferenceManager.getDefaultSharedPreferences(mContext.getApplicationContext());
    	// Stored times use this 14-digit pattern.
    	SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
    	Date curDate = new Date();
    	
    	boolean needCheckUpdate = false;
    	if(!mPreferences.contains("last_update_time"))
    	{
    		needCheckUpdate = true;
    	}
    	else
    	{
    		String str = mPreferences.getString("last_update_time", "20120101");
    		
    		// A stored value that does not parse leaves needCheckUpdate false.
    		try
			{
				Date date = sdf.parse(str);
				if(date != null)
				{
					long l  =  curDate.getTime()-date.getTime();
					// Integer division counts whole days: 36 hours gives l = 129,600,000 ms and
					// total_days = 1, so a check runs, while 23 hours gives 0.
					long total_days = l / (1000 * 60 * 60 * 24);
					if(total_days >= DAY) {
						needCheckUpdate = true;
					} else {
						needCheckUpdate = false;
					}
				}
			}
			catch (ParseException e)
			{
				
			} 
    	}
    	
    	if(needCheckUpdate) {
    		doCheckUpdate();
    		// The time is stored as soon as the check starts, before its result is known, even
    		// when doCheckUpdate skips the request because Wi-Fi is off.
    		mPreferences.edit().putString("last_update_time", sdf.format(curDate)).commit();
    	}
    }
    
    private void doCheckUpdate()
    {
    	WifiManager wifi = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE );
    	// Tests that Wi-Fi is enabled, not that it is connected.
    	if(wifi.isWifiEnabled())
    	{
    	    AsyncTask<Void, Void, Integer> task = new AsyncTask<Void, Void, Integer>() {
    		    @Override
    		     protected Integer doInBackground(Void... e) {
    		        // Keeps the network request off the UI thread.
    		        return hasUpdate();
    		    }
    		    	 
    		    @Override
    		    protected void onPostExecute(Integer hasNewVersion) {
    		    	// Only UPDATE_HAS_NEW_VERSION shows the dialog, and any error thrown while
    		    	// showing it is swallowed.
    		    	if(hasNewVersion == UPDATE_HAS_NEW_VERSION) {
    					try {
    						showNoticeDialog();
    					} catch (Throwable e) {
    						
    					}
    				}
    	    	}
    		  };
    		  //执行
    		  task.execute();
    	}
    }

    /***
     * 
     * 检测软件是否需要更新
     * @return
     */
    private int hasUpdate() {
        int value = UPDATE_ERROR;
        // Must run first because it sets _packageName, which the query URL uses.
        int versionCode = this.getVersionCode();
        ParseXmlService service = new ParseXmlService();
        try {
                String path = "http://updates.example/service/redirect/query?p=" + _packageName + "&pt=android&f=upgrade";
                URL url = new URL(path);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                // Only a read timeout is set, so connecting uses the default timeout.
                conn.setReadTimeout(5 * 1000);
                conn.setRequestMethod("GET");
                InputStream inStream = conn.getInputStream();
                mHashMap = service.parseXml(inStream);
                inStream.close();
                conn.disconnect();
        } catch (Exception e) {
                e.printStackTrace();
        }
       // If the request failed, mHashMap keeps any earlier value, or null on first use.
       if (mHashMap != null && mHashMap.get("version") != null)
       {
    	   // A server version equal to the installed one means no update: server 12 against
    	   // installed 12 gives UPDATE_NO_NEW_VERSION, while 13 gives UPDATE_HAS_NEW_VERSION.
    	   int serviceCode = Integer.valueOf(mHashMap.get("version"));
    	   if ((serviceCode <= versionCode))
    	   {
    		   value = UPDATE_NO_NEW_VERSION;
    	   }
    	   else
    	   {
    		   value = UPDATE_HAS_NEW_VERSION;
    	   }
       }
        
        return value;
    }

    /***
     * 获取当前客户端版本信息
     * @return
     */
    private int getVersionCode() {
        _curVersion = 0;
	try {
	        _packageName = mContext.getPackageName();
	        ApplicationInfo appInfo = mContext.getPackageManager().getApplicationInfo(_packageName, PackageManager.GET_META_DATA);
	        // The UMENG_CHANNEL metadata value is kept so that showNoticeDialog can build the
	        // download file name.
	        _umeng_channel = appInfo.metaData.getString("UMENG_CHANNEL");
	        Log.w(_umeng_channel, "UMENG_CHANNEL");
	        _curVersion =  mContext.getPackageManager().getPackageInfo(_packageName, 0).versionCode; 
	    	} catch (PackageManager.NameNotFoundException e) {
	        	e.printStackTrace();
	    }
        return _curVersion;
    }

    /***
     * 
     * 更新提示对话框设置
     */
    public void showNoticeDialog() {
    	AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(mHashMap.get("title"));
        builder.setMessage(mHashMap.get("message"));
        builder.setPositiveButton(mHashMap.get("ok"), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {

                dialog.dismiss();
		// The URL is the reply's url field, then the channel, then ".apk": a url ending in "/app-"
		// with channel "store" gives ".../app-store.apk".
		final String downloadUrlString = mHashMap.get("url") + _umeng_channel + ".apk";
                Intent updateIntent = new Intent(mContext, UpdateService.class);
                updateIntent.putExtra("appName", _appname);
                updateIntent.putExtra("url", downloadUrlString);
                updateIntent.putExtra("packageName", mContext.getPackageName());
                
                // UpdateService reads these three extras in onStartCommand.
                mContext.startService(updateIntent);
            }

        });
        
        builder.setNegativeButton(mHashMap.get("cancel"), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {

                dialog.dismiss();
            }

        });
        
        Dialog noticeDialog = builder.create();
        noticeDialog.show();
    }
}
