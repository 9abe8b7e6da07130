/*
 * Object passed to a web view for page scripts. Only translateURL is annotated, so on newer
 * platform levels it is the only method scripts can call; it returns the cached local path for an
 * image URL, or the URL unchanged when CacheManager has none.
 */
package com.norromex.reader.ui;

import android.content.Context;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import com.norromex.reader.download.CacheManager;

public class JSInterface {
    private Context mContext;

    public JSInterface(Context c) {
        mContext = c;
    }

    public void toast(String msg) {
        Toast.makeText(mContext, msg, Toast.LENGTH_LONG).show();
    }

    public void viewImages(String urls) {
    	
    }
    
    @JavascriptInterface
    public String translateURL(String url) {
    	String localPath = CacheManager.SharedManager().imageCachePath(url);
    	if(localPath != null) {
    		return localPath;
    	}
    	else {
    		return url;
    	}
    }
    
    public void loadFinish() {
    }
}
