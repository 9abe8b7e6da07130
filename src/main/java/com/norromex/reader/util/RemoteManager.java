/*
 * Holds remotely configured feature flags for the app. updateConfig binds the default
 * SharedPreferences and downloads a JSON config on a background thread. It converts each field to
 * a boolean, int or string, writes them all in one commit, then posts "remote_manager_update". The
 * getters only read those preferences, each with its own fallback, so they all return defaults
 * until updateConfig has been called. The app's channel meta-data and version code decide which
 * config lists apply to this install.
 */
package com.norromex.reader.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import com.norromex.reader.ui.UIApplication;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;

public class RemoteManager {
	/**
	 * Possible wallMode() values.
	 */
	public static final int WALL_NONE = 0;
	public static final int WALL_YOUMI = 1;
	public static final int WALL_DIANLE = 2;
	public static final int WALL_RANDOM = 3;
	
	/**
	 * Each key is both the JSON field name in the config and the preference key the parsed value
	 * is stored under.
	 */
	static final String KEY_NONE_FREE = "noneFree";
	static final String KEY_SHOW_BIND = "bindApp";
	static final String KEY_AUTO_OPEN = "autoOpen";
	static final String KEY_SPECIAL_MARKET = "specialMarket";
	static final String KEY_SHOW_GET_MONEY_FROM_INVITE = "showGetMoneyFromInvite";
	static final String KEY_INVITE_FRIEND_LIMITS = "inviteFriendLimits";
	static final String KEY_INVITE_FRIEND_PRICE = "inviteFriendPrice";
	static final String KEY_MARKET_OK = "marketOK";
	static final String KEY_FORCE_RANK = "forceRank";
	static final String KEY_WALL_MODE = "wallMode";
	static final String SEND_BTN_STYLE = "sendBtnStyle";
	static final String UNLOCK_FROM_SELECT_VIEW = "unlockFromSelectView";
	static final String GIF_WITH_PICFRAME = "gifWithPicframe";
	static final String KEY_PAY_FOR_PREVIEW = "payForPreview";
	static final String KEY_FREE_EDITION = "freeEdition";
	static final String KEY_EARN_FROM_ADDING_TO_WECHAT= "earnFromAddingToWechat";
	static final String KEY_BIND_PACKAGE_NAME = "bindPackageName";
	static final String KEY_BIND_APP_NAME = "bindAppName";
	static final String KEY_BIND_APP_LINK = "bindAppLink";
	static final String KEY_RECOMMEND_APP_NAME = "recommendAppName";
	static final String KEY_RECOMMEND_APP_LINK = "recommendAppLink";
	static final String KEY_BIND_RECOMMEND = "bindRecommend";
	static final String KEY_RECOMMENDS = "recommends";
	static final String KEY_SHOW_RECOMMEND = "showRecommend";
	
	/**
	 * Possible forceRank() values; FORCE_RANK0 is the fallback.
	 */
	static final int FORCE_RANK0 = 0;
	static final int FORCE_RANK1 = 1;
	static final int FORCE_RANK2 = 2;
	
	/**
	 * Builds the config key of the channel list for one version code, e.g. version 12 gives
	 * "verifying_12".
	 */
	public static String VERIFYING_CHANNELS(int version){return "verifying_" + version;};
	
	static RemoteManager instance = null;
	/**
	 * Null until updateConfig runs; every getter checks it and returns its default while it is
	 * null.
	 */
	SharedPreferences mPreferences = null;
	
	private RemoteManager() {
		
	}
	
	/**
	 * Creates the single instance on first call; the private constructor leaves preferences
	 * unbound.
	 */
	public static RemoteManager sharedManager() {
		if (RemoteManager.instance == null) {
			RemoteManager.instance = new RemoteManager();
		}
		
		return RemoteManager.instance;
	}
	
	public boolean noneFree() {
		if (mPreferences != null) {
			return mPreferences.getBoolean(KEY_NONE_FREE, false);
		} else {
			return false;
		}
	}
	
	/**
	 * True only when the market is OK, the bind flag is set and there is something to show: a
	 * non-empty bind package name or recommend app name. For example, marketOK true, flag true,
	 * package "" and recommend name "X" gives true.
	 */
	public boolean showBindApp() {
		return marketOK() && mPreferences != null && mPreferences.getBoolean(KEY_SHOW_BIND, false)
				&& (bindPackageName().length() > 0 || recommendAppName().length() > 0);
	}
	
	public boolean autoOpen() {
		if (mPreferences != null) {
			return mPreferences.getBoolean(KEY_AUTO_OPEN, false);
		} else {
			return false;
		}
	}
	
	public boolean specialMarket() {
		if (mPreferences != null) {
			return mPreferences.getBoolean(KEY_SPECIAL_MARKET, false);
		} else {
			return false;
		}
	}
	
	/**
	 * True for a channel listed under specialMarket that is also in this version's verifying list.
	 */
	public boolean specialMarketVerifying() {
		return specialMarket() && (!marketOK());
	}
	
	public boolean showInviteBeforeWall() {
		if (mPreferences != null) {
			return mPreferences.getBoolean(KEY_SHOW_GET_MONEY_FROM_INVITE, false);
		} else {
			return false;
		}
	}
	
	/**
	 * Fallbacks 1 here and 50 in inviteFriendPrice match the defaults updateConfig stores when the
	 * config lacks these keys.
	 */
	public int inviteFriendLimits() {
		if (mPreferences != null) {
			return mPreferences.getInt(KEY_INVITE_FRIEND_LIMITS, 1);
		} else {
			return 1;
		}
	}
	
	public int inviteFriendPrice() {
		if (mPreferences != null) {
			return mPreferences.getInt(KEY_INVITE_FRIEND_PRICE, 50);
		} else {
			return 50;
		}
	}
	
	/**
	 * Defaults to true; updateConfig stores false only when this channel is in the verifying list
	 * for the current version code.
	 */
	public boolean marketOK() {
		if (mPreferences != null) {
			return mPreferences.getBoolean(KEY_MARKET_OK, true);
		} else {
			return true;
		}
	}
	
	public int forceRank() {
		if (mPreferences != null) {
			return mPreferences.getInt(KEY_FORCE_RANK, FORCE_RANK0);
		} else {
			return FORCE_RANK0;
		}
	}
	
	/**
	 * WALL_DIANLE is returned only while nothing has been stored; once updateConfig has stored a
	 * config, a missing wallMode field is saved as WALL_NONE.
	 */
	public int wallMode() {
		if (mPreferences != null) {
			return mPreferences.getInt(KEY_WALL_MODE, WALL_DIANLE);
		} else {
			return WALL_DIANLE;
		}
	}
	
	public int sendBtnStyle() {
		if (mPreferences != null) {
			return mPreferences.getInt(SEND_BTN_STYLE, 0);
		} else {
			return 0;
		}
	}
	
	public int unlockFromSelectView() {
		if (mPreferences != null) {
			return mPreferences.getInt(UNLOCK_FROM_SELECT_VIEW, 0);
		} else {
			return 0;
		}
	}
	
	public boolean gifWithPicframe() {
		if (mPreferences != null) {
			return mPreferences.getBoolean(GIF_WITH_PICFRAME, false);
		} else {
			return false;
		}
	}
	
	/**
	 * Reads true until a config is stored; after that it is true only if the config held the
	 * string "true".
	 */
	public boolean payForPreview() {
		if (mPreferences != null) {
			return mPreferences.getBoolean(KEY_PAY_FOR_PREVIEW, true);
		} else {
			return true;
		}
	}
	
	/**
	 * Same rule as payForPreview: true until the first stored config, then true only for the
	 * string "true".
	 */
	public boolean earnFromAddingToWechat() {
		if (mPreferences != null) {
			return mPreferences.getBoolean(KEY_EARN_FROM_ADDING_TO_WECHAT, true);
		} else {
			return true;
		}
	}
	
	public String bindPackageName() {
		if (mPreferences != null) {
			return mPreferences.getString(KEY_BIND_PACKAGE_NAME, "");
		} else {
			return "";
		}
	}
	
	/**
	 * Uses the stored bind app name only when bindRecommend is false and a bind package name
	 * exists. Otherwise it falls back to the recommend app name, e.g. an empty bind package name
	 * always yields recommendAppName().
	 */
	public String bindAppName() {
		if (!bindRecommend() && bindPackageName().length() > 0 && mPreferences != null) {
			return mPreferences.getString(KEY_BIND_APP_NAME, "");
		} else {
			return recommendAppName();
		}
	}
	
	/**
	 * Same selection as bindAppName, so the name and link always come from the same source.
	 */
	public String bindAppLink() {
		if (!bindRecommend() && bindPackageName().length() > 0 && mPreferences != null) {
			return mPreferences.getString(KEY_BIND_APP_LINK, "");
		} else {
			return recommendAppLink();
		}
	}
	
	public String recommendAppName() {
		if (mPreferences != null) {
			return mPreferences.getString(KEY_RECOMMEND_APP_NAME, "");
		} else {
			return "";
		}
	}
	
	public String recommendAppLink() {
		if (mPreferences != null) {
			return mPreferences.getString(KEY_RECOMMEND_APP_LINK, "");
		} else {
			return "";
		}
	}
	
	/**
	 * The flag alone is not enough: both the recommend name and link must be non-empty strings.
	 */
	public boolean bindRecommend() {
		return mPreferences != null && mPreferences.getBoolean(KEY_BIND_RECOMMEND, false) 
				&& mPreferences.getString(KEY_RECOMMEND_APP_NAME, "").length() > 0 
				&& mPreferences.getString(KEY_RECOMMEND_APP_LINK, "").length() > 0;
	}
	
	/**
	 * Same rule as bindRecommend, applied to the showRecommend flag.
	 */
	public boolean showRecommend() {
		return mPreferences != null && mPreferences.getBoolean(KEY_SHOW_RECOMMEND, false) 
				&& mPreferences.getString(KEY_RECOMMEND_APP_NAME, "").length() > 0 
				&& mPreferences.getString(KEY_RECOMMEND_APP_LINK, "").length() > 0;
	}
	
	public void updateConfig(Context context) {
		// Bound before the fetch starts, so getters immediately see values committed by earlier
		// runs even if this download fails.
		mPreferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		AsyncTask<Void, Void, String> configTask =  new AsyncTask<Void, Void, String>(){
			@Override
			protected String doInBackground(Void... params) {
				// Stays empty unless the whole body is read; any exception inside the try leaves
				// it empty.
				String getResult = "";
				try{
			           URL url = new URL("http://reader-config.example/Android/config/com.norromex.reader.json");
			           HttpURLConnection httpurlconnection = (HttpURLConnection) url.openConnection();
			           // Reads time out after 5000 ms, and the resulting exception ends in the
			           // catch below.
			           httpurlconnection.setReadTimeout(5000);
			           httpurlconnection.setRequestMethod("GET");
			           InputStream inputstream = httpurlconnection.getInputStream();
			           BufferedReader reader = new BufferedReader(new InputStreamReader(inputstream));
			           StringBuffer buffer = new StringBuffer();
			           String line = "";
			           while ((line = reader.readLine()) != null) {
			        	   // Each line is re-terminated with \n because readLine strips line
			        	   // endings.
			        	   buffer.append(line).append("\n");
			           }
			           getResult = buffer.toString();
			           reader.close();
			           httpurlconnection.disconnect();
				}
			  catch (Exception e) {
			  }
				return getResult;
			}
				  	
			@Override
			protected void onPostExecute(String response) {
				if (response != null) {
					// Nothing is stored and no notification is posted unless JsonHelper.toMap
					// returns a map.
					Map<String, Object> res = JsonHelper.toMap(response);
					if (res != null) {
						// decodeString returns null for values that are not strings, so each flag
						// becomes true only for the string "true"; absence or any other value
						// yields false.
						String noneFreeValue = EncodeHelper.decodeString(res, KEY_NONE_FREE);
						boolean noneFree = false;
						if (noneFreeValue != null && noneFreeValue.equals("true")) {
							noneFree = true;
						}
						
						String showBindValue = EncodeHelper.decodeString(res, KEY_SHOW_BIND);
						boolean showBind = false;
						if (showBindValue != null && showBindValue.equals("true")) {
							showBind = true;
						}
						
						String autoOpenValue = EncodeHelper.decodeString(res, KEY_AUTO_OPEN);
						boolean autoOpen = false;
						if (autoOpenValue != null && autoOpenValue.equals("true")) {
							autoOpen = true;
						}
						
						String showGetMoneyFromInviteValue = EncodeHelper.decodeString(res, KEY_SHOW_GET_MONEY_FROM_INVITE);
						boolean showGetMoneyFromInvite = false;
						if (showGetMoneyFromInviteValue != null && showGetMoneyFromInviteValue.equals("true")) {
							showGetMoneyFromInvite = true;
						}
						
						// decodeInt accepts only Integer values; anything else uses the defaults 1
						// and 50.
						int inviteFriendLimits = EncodeHelper.decodeInt(res, KEY_INVITE_FRIEND_LIMITS, 1);
						int inviteFriendPrice = EncodeHelper.decodeInt(res, KEY_INVITE_FRIEND_PRICE, 50);
						
						List specialMarketList = EncodeHelper.decodeList(res, KEY_SPECIAL_MARKET);
						boolean specialMarket = false;
						// specialMarket is true when this install's channel appears in the config
						// list.
						if (specialMarketList != null && specialMarketList.contains(getChannel())) {
							specialMarket = true;
						}
						
						// The key depends on the version code, so each app version can have its
						// own list; a listed channel stores marketOK as false.
						List verifyingChannelList = EncodeHelper.decodeList(res, VERIFYING_CHANNELS(getVersion()));
						boolean marketOK = true;
						if (verifyingChannelList != null && verifyingChannelList.contains(getChannel())) {
							marketOK = false;
						}

						int forceRank = EncodeHelper.decodeInt(res, KEY_FORCE_RANK, FORCE_RANK0);
						
						int wallMode = EncodeHelper.decodeInt(res, KEY_WALL_MODE, WALL_NONE);
						
						int sendBtnStyle = EncodeHelper.decodeInt(res, SEND_BTN_STYLE, 0);
						
						int unlockFromSelectView = EncodeHelper.decodeInt(res, UNLOCK_FROM_SELECT_VIEW, 0);
						
						String gifWithPicframeValue = EncodeHelper.decodeString(res, GIF_WITH_PICFRAME);
						boolean gifWithPicframe = false;
						if (gifWithPicframeValue != null && gifWithPicframeValue.equals("true")) {
							gifWithPicframe = true;
						}
						
						String payForPreviewValue = EncodeHelper.decodeString(res, KEY_PAY_FOR_PREVIEW);
						boolean payForPreview = false;
						if (payForPreviewValue != null && payForPreviewValue.equals("true")) {
							payForPreview = true;
						}
						
						String earnFromAddingToWechatValue = EncodeHelper.decodeString(res, KEY_EARN_FROM_ADDING_TO_WECHAT);
						boolean earnFromAddingToWechat = false;
						if (earnFromAddingToWechatValue != null && earnFromAddingToWechatValue.equals("true")) {
							earnFromAddingToWechat = true;
						}
						
						String bindPackageNameValue = EncodeHelper.decodeString(res, KEY_BIND_PACKAGE_NAME);
						// Missing or non-string values store an empty string, which the getters
						// treat as unset.
						String bindPackageName = "";
						if (bindPackageNameValue != null) {
							bindPackageName = bindPackageNameValue;
						}
						
						String bindAppNameValue = EncodeHelper.decodeString(res, KEY_BIND_APP_NAME);
						String bindAppName = "";
						if (bindAppNameValue != null) {
							bindAppName = bindAppNameValue;
						}
						
						String bindAppLinkValue = EncodeHelper.decodeString(res, KEY_BIND_APP_LINK);
						String bindAppLink = "";
						if (bindAppLinkValue != null) {
							bindAppLink = bindAppLinkValue;
						}
						
						String bindRecommendValue = EncodeHelper.decodeString(res, KEY_BIND_RECOMMEND);
						boolean bindRecommend = false;
						if (bindRecommendValue != null && bindRecommendValue.equals("true")) {
							bindRecommend = true;
						}
						
						String showRecommendValue = EncodeHelper.decodeString(res, KEY_SHOW_RECOMMEND);
						boolean showRecommend = false;
						if (showRecommendValue != null && showRecommendValue.equals("true")) {
							showRecommend = true;
						}
						
				    	// Every key is written on each update, so a field removed from the config
				    	// replaces the earlier stored value with its default instead of keeping
				    	// it. commit writes synchronously, before the notification below.
				    	mPreferences.edit()
				    		.putBoolean(KEY_NONE_FREE, noneFree)
							.putBoolean(KEY_SHOW_BIND, showBind)	
				    		.putBoolean(KEY_AUTO_OPEN, autoOpen)
							.putBoolean(KEY_SHOW_GET_MONEY_FROM_INVITE, showGetMoneyFromInvite)
							.putInt(KEY_INVITE_FRIEND_LIMITS, inviteFriendLimits)
							.putInt(KEY_INVITE_FRIEND_PRICE, inviteFriendPrice)		    		
							.putBoolean(KEY_SPECIAL_MARKET, specialMarket)		
				    		.putBoolean(KEY_MARKET_OK, marketOK)
							.putInt(KEY_FORCE_RANK, forceRank)
							.putInt(KEY_WALL_MODE, wallMode)	
							.putInt(SEND_BTN_STYLE, sendBtnStyle)	
							.putInt(UNLOCK_FROM_SELECT_VIEW, unlockFromSelectView)	
							.putBoolean(GIF_WITH_PICFRAME, gifWithPicframe)
							.putBoolean(KEY_PAY_FOR_PREVIEW, payForPreview)	
							.putBoolean(KEY_EARN_FROM_ADDING_TO_WECHAT, earnFromAddingToWechat)	
							.putString(KEY_BIND_PACKAGE_NAME, bindPackageName)	
							.putString(KEY_BIND_APP_NAME, bindAppName)	
							.putString(KEY_BIND_APP_LINK, bindAppLink)	
							.putBoolean(KEY_BIND_RECOMMEND, bindRecommend)		
							.putBoolean(KEY_SHOW_RECOMMEND, showRecommend)		
							.commit();
			        	// Posted after commit, so listeners that read the getters see the new
			        	// values.
			        	NotificationCenter.defaultCenter().postNotification("remote_manager_update", null);	
			        }
				}
			}
		};
		// The fetch runs in the background, so updateConfig returns before any value changes.
		configTask.execute();
	}
	
	/**
	 * Reads the app's UMENG_CHANNEL meta-data entry. A missing key yields null, while any
	 * exception, such as having no meta-data at all, yields "NONE_CHANNEL".
	 */
	public String getChannel() {
		String channel = null;
		try {
			UIApplication application = UIApplication.getApp();
			ApplicationInfo info = application.getPackageManager().getApplicationInfo(application.getPackageName(), PackageManager.GET_META_DATA);
			channel = info.metaData.getString("UMENG_CHANNEL");
			Log.i("UMENG_CHANNEL", "UMENG_CHANNEL: " + channel);
		} catch (Exception e) {
			e.printStackTrace();
			channel = "NONE_CHANNEL";
		}
		return channel;
	}
	
	/**
	 * Returns the package versionCode, or 0 if it cannot be read, which makes updateConfig look up
	 * "verifying_0".
	 */
	public static int getVersion() {
		int  versionCode = 0;
		try {
			UIApplication application = UIApplication.getApp();
			versionCode = application.getPackageManager().getPackageInfo(application.getPackageName(), 0).versionCode;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return versionCode;
	}
}
