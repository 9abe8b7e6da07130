/*
 * Main screen: a sliding side menu plus a content area that shows one of three tagged fragments
 * ("home", "channel", "favourite") and hides the others. onCreate refreshes the remote config,
 * reads an optional article ID from the launching intent, starts an update check, picks the day or
 * night layout, builds the menu, and restores or creates the home and menu fragments.
 * LeftFragment's buttons call the switch methods, which look fragments up by tag on every call, so
 * the cached fields track whatever instances the fragment manager holds after recreation. Back
 * closes an open menu first, then returns to home from another pane.
 */
package com.norromex.reader.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.umeng.analytics.MobclickAgent;
import com.norromex.reader.R;
import com.norromex.reader.model.SettingsManager;
import com.norromex.reader.update.YWQCUpdate;
import com.norromex.reader.util.RemoteManager;
import com.norromex.reader.util.UmengStatics;

public class HomeView extends FragmentActivity {
	
	/**
	 * Set to the newest instance at the top of onCreate; nothing here clears it.
	 */
	static HomeView homeView = null;
	ContentFragment mContentFragment;
	ChannelFragment mChannelFragment;
	FavouriteFragment mFavouriteFragment;
	SlidingMenu mSlidingMenu;
	LeftFragment mLeftFragment;
	/**
	 * ID taken from the launching intent's "article_id" extra; stays null when the extra is
	 * absent.
	 */
	String articleID = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		homeView = this;
		
		super.onCreate(savedInstanceState);
		
		// 统一获取config
		RemoteManager.sharedManager().updateConfig(this);
		
		articleID = null;
		// parse intent extra
		if(this.getIntent() != null) {
			Bundle bundle = this.getIntent().getExtras();
			if(bundle != null) {
				if(bundle.containsKey("article_id")) {
					this.articleID = bundle.getString("article_id");
				}
			}
		}
		
		// update
		YWQCUpdate update = new YWQCUpdate(this);
		update.checkUpdate();
		
		// The layout is chosen only at creation; LeftFragment's night button calls recreate(), so
		// this branch runs again with the new setting.
		if(SettingsManager.sharedManager().inNightMode()) {
			this.setContentView(R.layout.activity_home_view_night);
		}
		else {
			this.setContentView(R.layout.activity_home_view);
		}
		 // menu as content
		Display display = ((android.view.WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        mSlidingMenu = new SlidingMenu(this);
        mSlidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
        // Offset is 40% of the display width and stays visible beside the open menu. On a
        // 1080-pixel-wide display that leaves 432 pixels of content showing and opens the menu 648
        // pixels wide.
        mSlidingMenu.setBehindOffset(((int)(display.getWidth()*0.4)));
        mSlidingMenu.attachToActivity(this, SlidingMenu.SLIDING_CONTENT);
        // Inflates menu_frame, which supplies the R.id.menu_frame container that LeftFragment is
        // added to below, so this must come first.
        mSlidingMenu.setMenu(R.layout.menu_frame);
		
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction ft = fragmentManager.beginTransaction();
		ft.setTransition(FragmentTransaction.TRANSIT_NONE);
		// After rotation or recreate() the fragment manager restores tagged fragments, so reusing
		// them here avoids stacking a second copy in the same container.
		Fragment fHome = fragmentManager.findFragmentByTag("home");
		if(fHome != null && fHome instanceof ContentFragment) {
			mContentFragment = (ContentFragment)fHome;
		}
		else {
			mContentFragment = new ContentFragment();
			ft.add(R.id.content_frame, mContentFragment, "home");
		}
		ft.show(mContentFragment);
		
		Fragment fMenu = fragmentManager.findFragmentByTag("menu");
		if(fMenu != null && fMenu instanceof LeftFragment) {
			mLeftFragment = (LeftFragment)fMenu;
		}
		else {
			mLeftFragment = new LeftFragment();
			ft.add(R.id.menu_frame, mLeftFragment, "menu");
		}
		ft.show(mLeftFragment);
		
		// channel
		Fragment fChannel = fragmentManager.findFragmentByTag("channel");
		// Channel and favourite panes are never created here, only hidden if restored, so home is
		// the visible pane after every creation.
		if(fChannel != null && fChannel instanceof ChannelFragment) {
			mChannelFragment = (ChannelFragment)fChannel;
			ft.hide(mChannelFragment);
		}
		
		// favourite
		Fragment fFavourite = fragmentManager.findFragmentByTag("favourite");
		if(fFavourite != null && fFavourite instanceof FavouriteFragment) {
			mFavouriteFragment = (FavouriteFragment)fFavourite;
			ft.hide(mFavouriteFragment);
		}
		// Unlike commit(), this does not throw if state was already saved; the change may be lost
		// if the activity is later restored.
		ft.commitAllowingStateLoss();
		
		// remove inner splash layout
		ImageView splashView = (ImageView)this.findViewById(R.id.inner_splash_image);
		splashView.setVisibility(View.GONE);
		
		// The ID goes to the reader through its static fields; articleToDisplay is cleared so only
		// the ID is handed over.
		if(this.articleID != null) {
			ReadingArticleActivity.articleToDisplay = null;
			ReadingArticleActivity.articleID = this.articleID;
			Intent intent = new Intent(this, ReadingArticleActivity.class);
			this.startActivity(intent);
		}
		
		checkForUserPraise();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Analytics session tracking, paired with the onPause call.
		MobclickAgent.onResume(this);	
	}
	
	@Override
	public void onPause() {
	    super.onPause();
	    MobclickAgent.onPause(this);
	}
	
	@Override
	public void onStart() {
		super.onStart();
	}
	
	@Override
	public void onStop() {
		super.onStop();
	}
	
	public void onDestroy() {
		super.onDestroy();
	}
	
	/**
	 * Same lookup as onCreate minus the menu: creates home only if missing, shows it and hides
	 * whichever other panes exist.
	 */
	public void switchToHome() {
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction ft = fragmentManager.beginTransaction();
		ft.setTransition(FragmentTransaction.TRANSIT_NONE);
		Fragment fHome = fragmentManager.findFragmentByTag("home");
		if(fHome != null && fHome instanceof ContentFragment) {
			mContentFragment = (ContentFragment)fHome;
		}
		else {
			mContentFragment = new ContentFragment();
			ft.add(R.id.content_frame, mContentFragment, "home");
		}
		ft.show(mContentFragment);
		
		// channel
		Fragment fChannel = fragmentManager.findFragmentByTag("channel");
		if(fChannel != null && fChannel instanceof ChannelFragment) {
			mChannelFragment = (ChannelFragment)fChannel;
			ft.hide(mChannelFragment);
		}
		
		// favourite
		Fragment fFavourite = fragmentManager.findFragmentByTag("favourite");
		if(fFavourite != null && fFavourite instanceof FavouriteFragment) {
			mFavouriteFragment = (FavouriteFragment)fFavourite;
			ft.hide(mFavouriteFragment);
		}
		ft.commitAllowingStateLoss();
	}
	
	/**
	 * One channel fragment serves every channel. The transaction is queued first, then the index
	 * is passed through updateChannel on the same instance.
	 */
	public void switchToChannel(int channel) {
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction ft = fragmentManager.beginTransaction();
		ft.setTransition(FragmentTransaction.TRANSIT_NONE);
		Fragment fChannel = fragmentManager.findFragmentByTag("channel");
		if(fChannel != null && fChannel instanceof ChannelFragment) {
			mChannelFragment = (ChannelFragment)fChannel;
		}
		else {
			mChannelFragment = new ChannelFragment();
			ft.add(R.id.content_frame, mChannelFragment, "channel");
		}
		ft.show(mChannelFragment);

		// home
		Fragment fHome = fragmentManager.findFragmentByTag("home");
		if(fHome != null && fHome instanceof ContentFragment) {
			mContentFragment = (ContentFragment)fHome;
			ft.hide(mContentFragment);
		}
		
		// favourite
		Fragment fFavourite = fragmentManager.findFragmentByTag("favourite");
		if(fFavourite != null && fFavourite instanceof FavouriteFragment) {
			mFavouriteFragment = (FavouriteFragment)fFavourite;
			ft.hide(mFavouriteFragment);
		}
		ft.commitAllowingStateLoss();
		mChannelFragment.updateChannel(channel);
	}
	
	/**
	 * Mirrors switchToChannel for the favourite pane, which is refreshed through updateFavourite
	 * after the transaction is queued.
	 */
	public void switchToFavourite() {
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction ft = fragmentManager.beginTransaction();
		ft.setTransition(FragmentTransaction.TRANSIT_NONE);
		Fragment fFavourite = fragmentManager.findFragmentByTag("favourite");
		if(fFavourite != null && fFavourite instanceof FavouriteFragment) {
			mFavouriteFragment = (FavouriteFragment)fFavourite;
		}
		else {
			mFavouriteFragment = new FavouriteFragment();
			ft.add(R.id.content_frame, mFavouriteFragment, "favourite");
		}
		ft.show(mFavouriteFragment);

		// home
		Fragment fHome = fragmentManager.findFragmentByTag("home");
		if(fHome != null && fHome instanceof ContentFragment) {
			mContentFragment = (ContentFragment)fHome;
			ft.hide(mContentFragment);
		}
		
		// channel
		Fragment fChannel = fragmentManager.findFragmentByTag("channel");
		if(fChannel != null && fChannel instanceof ChannelFragment) {
			mChannelFragment = (ChannelFragment)fChannel;
			ft.hide(mChannelFragment);
		}
		ft.commitAllowingStateLoss();
		mFavouriteFragment.updateFavourite();
	}
		
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only a first, non-repeated back press while the menu is open is consumed here, and it
		// just closes the menu.
		if(keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0 && mSlidingMenu.isMenuShowing()) {
			this.toggleMenu();
			return true;
		}
		else {
			FragmentManager fragmentManager = getSupportFragmentManager();
			FragmentTransaction ft = fragmentManager.beginTransaction();
			ft.setTransition(FragmentTransaction.TRANSIT_NONE);
			Fragment fHome = fragmentManager.findFragmentByTag("home");
			if(fHome != null && fHome instanceof ContentFragment) {
				mContentFragment = (ContentFragment)fHome;
				// Back while home is hidden returns to home instead of leaving; otherwise the
				// default handling runs, which normally finishes the activity.
				if(keyCode == KeyEvent.KEYCODE_BACK && mContentFragment.isHidden()) {
					ft.show(mContentFragment);
				
					// channel
					Fragment fChannel = fragmentManager.findFragmentByTag("channel");
					if(fChannel != null && fChannel instanceof ChannelFragment) {
						mChannelFragment = (ChannelFragment)fChannel;
						ft.hide(mChannelFragment);
					}
					
					// favourite
					Fragment fFavourite = fragmentManager.findFragmentByTag("favourite");
					if(fFavourite != null && fFavourite instanceof FavouriteFragment) {
						mFavouriteFragment = (FavouriteFragment)fFavourite;
						ft.hide(mFavouriteFragment);
					}
					ft.commitAllowingStateLoss();
					// Index 0 is the home button in LeftFragment's button list, so the menu
					// highlight follows the pane shown.
					mLeftFragment.setSelectedMenu(0);
					return true;
				}
			}
			return super.onKeyDown(keyCode, event);
		}
	}
	
	public void toggleMenu() {
		mSlidingMenu.toggle(true);
	}
	
	/**
	 * Reads the launch count and stores it plus one, prompting only when the value read is 3.
	 * Launches one to three read 0, 1 and 2; the fourth reads 3, shows the dialog and stores 4, so
	 * later launches skip it. Every onCreate counts, including recreation after rotation or a
	 * night-mode toggle.
	 */
	private void checkForUserPraise() {
		int appUsageCount = SettingsManager.sharedManager().getUsageCount();
		SettingsManager.sharedManager().setUsageCount(appUsageCount+1);
		if(appUsageCount == 3) {
			// ask for a rating
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("打分支持")
					.setMessage("给个好评~愿你每天都有好心情！")
					.setPositiveButton("好的~", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
									UmengStatics.Statistic(HomeView.this, "Praise", "from", "HomeView");
									try{  
								            // The market: URI opens an installed store app; if
								            // none can handle it, ActivityNotFoundException is
								            // caught below and a toast shown.
								            Intent intent=new Intent(Intent.ACTION_VIEW,Uri.parse("market://details?id=com.norromex.reader"));  
								            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);  
								            HomeView.this.startActivity(intent);  
								            }catch(ActivityNotFoundException e){  
								            	 Toast.makeText(HomeView.this, HomeView.this.getResources().getString(R.string.config_market_not_exist), Toast.LENGTH_SHORT).show();
								            e.printStackTrace();  
								        }  
								}
							})
					.setNegativeButton("下次再说", new DialogInterface.OnClickListener() {
						// Declining only dismisses; the count was already raised, so the prompt
						// does not come back.
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
			Dialog noticeDialog = builder.create();
			noticeDialog.show();
		}
	}
}
