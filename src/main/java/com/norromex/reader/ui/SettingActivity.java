/*
 * Settings screen for push notifications, font size, cache clearing, feedback and a store rating
 * link. Each control either reads and writes SettingsManager or hands off to CacheManager or
 * FeedbackAgent. Night mode is checked when the screen is created to pick the layout, and again
 * each time the push button is redrawn. The push button's look is always recomputed from
 * isPushStopped after a toggle, so the stored setting alone decides how it is drawn.
 */
package com.norromex.reader.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.umeng.fb.FeedbackAgent;
import com.norromex.reader.R;
import com.norromex.reader.download.CacheManager;
import com.norromex.reader.model.SettingsManager;
import com.norromex.reader.util.UmengStatics;

public class SettingActivity extends Activity {
	/**
	 * Kept as a field because setPushButton redraws it after every toggle.
	 */
	Button btn;
	Context mContext;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        if (SettingsManager.sharedManager().inNightMode()) {
        	setContentView(R.layout.activity_setting_night);
        }
        else {
    		setContentView(R.layout.activity_setting);
        }
        mContext = this;
        
        initView();

	}
	
	private void initView() {
		View view = findViewById(R.id.showHomeView);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        
        btn = (Button)findViewById(R.id.article_push_button);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
        		// Logged before the change, so the value comes from the old state: if push is
        		// stopped it logs "on", the state the toggle is moving to.
        		UmengStatics.Statistic(mContext, "ChangePushMode", "switch", SettingsManager.sharedManager().isPushStopped() ? "on" : "off");
            	// changePushMode must run before setPushButton so the button shows the new state
            	// rather than the old one.
            	changePushMode();
            	setPushButton();
            }
        });
        setPushButton();
        
        view = findViewById(R.id.font_size);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	final String[] fontSize = {"小","中","大"};
            	
            	// The stored index preselects a radio item, so it has to fall within 0..2 to match
            	// the positions in the fontSize array.
            	int checkedSize = SettingsManager.sharedManager().getFontSize();
            	
            	AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            	builder.setTitle("字体大小")   
            	       .setNegativeButton("取消", new 
            	               DialogInterface.OnClickListener() {
            	                   @Override
            	                   public void onClick(DialogInterface dialog,
            	                           int which) {
            	                       dialog.dismiss();    
            	                   }    
   
            	               }).setSingleChoiceItems(fontSize,  
            	               checkedSize,
            	               new DialogInterface.OnClickListener() {    
            	                   @Override
            	                   public void onClick(DialogInterface dialog, int which) 
            	                   {
            	              		UmengStatics.Statistic(mContext, "ChangeFontSize", "size", "" + which);
            	            	    // Picking an item saves its index at once and closes the
            	            	    // dialog; there is no confirm step, and cancel only dismisses.
            	            	    SettingsManager.sharedManager().setFontSize(which);
            	                	dialog.dismiss(); 
            	                   }
            	               });
            	               Dialog dialog = builder.create();
            	dialog.show();
            }
        });
        
        view = findViewById(R.id.clear_cache);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            	builder.setTitle("提示")    
            	       .setMessage("确定要删除所有缓存吗？")    
            	       .setPositiveButton("确定", new   
            	               DialogInterface.OnClickListener() {    
            	                   // The cache is cleared only from the positive button; the
            	                   // negative one just dismisses the dialog.
            	                   public void onClick(DialogInterface dialog,int whichButton) {
                               		UmengStatics.Statistic(mContext, "ClearCache", "switch", "on");
            	                	   clearCache();
            	                   }    
            	               }).setNegativeButton("取消", new 
            	               DialogInterface.OnClickListener() {
            	                   @Override
            	                   public void onClick(DialogInterface dialog,
            	                           int which) {
            	                       dialog.dismiss();    
            	                   }    
   
            	               });    
            	               Dialog dialog = builder.create();
            	dialog.show();
            }
        });
        
        view = findViewById(R.id.user_feedback);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
        		UmengStatics.Statistic(mContext, "Feedback", "switch", "on");
                FeedbackAgent agent = new FeedbackAgent(mContext);
              agent.startFeedbackActivity();
            }
        });
        
        view = findViewById(R.id.user_praise);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
        		UmengStatics.Statistic(mContext, "Praise", "from", "SettingActivity");
        		
        		// startActivity throws ActivityNotFoundException when no installed app can handle
        		// the store URI; that case is caught and shown as a toast instead of crashing.
        		try {
                    Intent intent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=com.norromex.reader"));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(mContext, getResources().getString(R.string.config_market_not_exist), Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
            }
        });
	}

	/**
	 * The success toast is shown as soon as clearCache returns, without checking any result.
	 */
	private void clearCache() {
		CacheManager.SharedManager().clearCache();
    	Toast.makeText(this, "清除缓存成功", Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * Flips the stored push state: stopped becomes resumed and running becomes stopped.
	 */
	private void changePushMode() {
		if (SettingsManager.sharedManager().isPushStopped()) {
			SettingsManager.sharedManager().resumePush();
		}
		else {
			SettingsManager.sharedManager().stopPush();
		}
	}
	
	/**
	 * In night mode the off state has its own drawable, while the on state uses the same drawable
	 * in both modes.
	 */
	private void setPushButton() {
        if (SettingsManager.sharedManager().inNightMode()) {
    		if (SettingsManager.sharedManager().isPushStopped()) {
    			btn.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.setting_button_off_night));
    		}
    		else {
    			btn.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.setting_button_on));
    		}
        }
        else {
		if (SettingsManager.sharedManager().isPushStopped()) {
			btn.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.setting_button_off));
		}
		else {
			btn.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.setting_button_on));
		}
        }
	}
}
