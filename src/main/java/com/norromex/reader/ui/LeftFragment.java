/*
 * Side-menu fragment: inflates the day or night layout, keeps an ordered list of selectable
 * buttons (home, favourite, then one per channel) that call HomeView's switch methods, and hosts
 * settings, offline-download and night-mode buttons. Download progress arrives through a local
 * broadcast receiver created in onActivityCreated and registered only when a download is started.
 * While resumed it observes "remote_manager_update" and hides the second channel entry when that
 * fires.
 */
package com.norromex.reader.ui;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norromex.reader.R;
import com.norromex.reader.download.OfflineDownloadService;
import com.norromex.reader.libview.ExpandableLayout;
import com.norromex.reader.libview.NumberProgressBar;
import com.norromex.reader.model.ArticleManager;
import com.norromex.reader.model.SettingsManager;
import com.norromex.reader.util.NotificationCenter;
import com.norromex.reader.util.UmengStatics;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

@SuppressLint("NewApi")
public class LeftFragment extends Fragment {
	
	private Observer observerRemoteManagerUpdated;
	View news_channel;
	
	/**
	 * Order is the selection index: 0 home, 1 favourite, channel i at i+2. setSelectedMenu and
	 * HomeView's back handling rely on it.
	 */
	private ArrayList<View> mMenuButtons = new ArrayList<View>();
	
	BroadcastReceiver receiver;
	ImageButton btn_download;
	/**
	 * The bar has a different view ID in each layout, so it is looked up inside the matching
	 * branch.
	 */
	NumberProgressBar progressBar;
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                    Bundle savedInstanceState) {
    	View v = null;
    	
    	if(SettingsManager.sharedManager().inNightMode()) {
    		v = inflater.inflate(R.layout.fragment_menu_night, null);
    		progressBar = (NumberProgressBar)v.findViewById(R.id.number_progress_bar_night);
    	}
    	else {
    		v = inflater.inflate(R.layout.fragment_menu, null);
    		progressBar = (NumberProgressBar)v.findViewById(R.id.number_progress_bar);
    	}
    		


		View btn_menu = v.findViewById(R.id.menu_home);
		mMenuButtons.add(btn_menu);
		// Home starts selected, matching HomeView showing home after every creation.
		btn_menu.setSelected(true);
		btn_menu.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				HomeView homeView = (HomeView)getActivity();
				homeView.switchToHome();
				setSelectedMenu(0);
				homeView.toggleMenu();
			}
			
		});
		View btn_favourite = v.findViewById(R.id.menu_favourite);
		mMenuButtons.add(btn_favourite);
		btn_favourite.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				HomeView homeView = (HomeView)getActivity();
				homeView.switchToFavourite();
				setSelectedMenu(1);
				homeView.toggleMenu();
			}
			
		});
				
		// Rotates the arrow 0 to 90 degrees in 100 ms on opening and back in 200 ms on closing;
		// fillAfter keeps the end angle after the animation stops.
		final RotateAnimation arrowFlipAnimation = new RotateAnimation(0, 90, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f); 
		arrowFlipAnimation.setInterpolator(new LinearInterpolator());
		arrowFlipAnimation.setDuration(100); 
		arrowFlipAnimation.setFillAfter(true);
		
		final RotateAnimation reverseArrowFlipAnimation = new RotateAnimation(90, 0, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f); 
		reverseArrowFlipAnimation.setInterpolator(new LinearInterpolator());
		reverseArrowFlipAnimation.setDuration(200); 
		reverseArrowFlipAnimation.setFillAfter(true);
		
		final ImageView channel_header_arrow = (ImageView)v.findViewById(R.id.channel_header_arrow);
		final ExpandableLayout expandable_menu_list = (ExpandableLayout)v.findViewById(R.id.expandableChannelList);
		// The arrow starts at 90 degrees, the angle the click handler uses for the opened state.
		channel_header_arrow.startAnimation(arrowFlipAnimation);
		RelativeLayout expandable_channel_header = expandable_menu_list.getHeaderRelativeLayout();
		expandable_channel_header.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(expandable_menu_list.isOpened()) {
					// Clearing first drops the previous animation's held end state before the
					// opposite rotation starts.
					channel_header_arrow.clearAnimation();
					channel_header_arrow.startAnimation(reverseArrowFlipAnimation);					
					expandable_menu_list.hide();
				}
				else {
					channel_header_arrow.clearAnimation();
					channel_header_arrow.startAnimation(arrowFlipAnimation);						
					expandable_menu_list.show();
				}
			}
		});
		
		// Seven slots: the loop bound ArticleManager.channels must not exceed this, or
		// channelIDs[i] throws ArrayIndexOutOfBoundsException.
		int[] channelIDs = {
				R.id.menu_c1,
				R.id.menu_c2,
				R.id.menu_c3,
				R.id.menu_c4,
				R.id.menu_c5,
				R.id.menu_c6,
				R.id.menu_c7
		};
		for(int i = 0; i < ArticleManager.channels; ++i) {
			// Final copy so each listener captures its own channel index.
			final int channel = i;
			View btn_channel = v.findViewById(channelIDs[i]);
			((TextView)btn_channel).setText(ArticleManager.sharedManager().channelArticles.get(i).title);
			mMenuButtons.add(btn_channel);
			btn_channel.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					HomeView homeView = (HomeView)getActivity();
					homeView.switchToChannel(channel);
					// Offset by the home and favourite entries; channel 3, for example, selects
					// index 5.
					setSelectedMenu(channel+2);
					homeView.toggleMenu();
				}
				
			});
		}
		
		// menu_c2 gets hidden once the remote config is updated
		news_channel = v.findViewById(channelIDs[1]);
		
		ImageButton btn_settings = (ImageButton)v.findViewById(R.id.btn_settings);
		btn_settings.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), SettingActivity.class);
				startActivity(intent);
			}
			
		});
		
		btn_download = (ImageButton)v.findViewById(R.id.btn_download);
		btn_download.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Acts as a toggle. Starting needs a connection and a loaded day; without them,
				// nothing happens.
				// Stopping marks the app finished and stops the service.
				if(!UIApplication.getApp().isOfflineDownloading()) {
					// Nothing to download before the home feed has a day.
					if(UIApplication.getApp().isNetworkConnected() && ArticleManager.sharedManager().homeArticles.dailyArticles.size() > 0) {
						// Registered on each start and unregistered by the receiver when the
						// finish broadcast arrives. The receiver exists by now because it is
						// created in onActivityCreated.
						LocalBroadcastManager.getInstance(getActivity())
							.registerReceiver(receiver, new IntentFilter("offline_download_result"));
						
						btn_download.setImageDrawable(getResources().getDrawable(R.drawable.action_download_stop));
						
						// statistic
						UmengStatics.Statistic(getActivity(), "OfflineDownload", "switch", "on");
						
						Intent intent = new Intent(getActivity(), OfflineDownloadService.class);
						// Only the first daily entry's articles are sent.
						intent.putExtra("articles", ArticleManager.sharedManager().homeArticles.dailyArticles.get(0).allArticles);
						getActivity().startService(intent);
					}
				}
				else {
					// The icon is not reset here; only the receiver's finish branch restores it.
					UIApplication.getApp().offlineDownloadFinish();
					Intent intent = new Intent(getActivity(), OfflineDownloadService.class);
					getActivity().stopService(intent);
				}
			}
		});
		
		ImageButton btn_night = (ImageButton)v.findViewById(R.id.btn_night);
		btn_night.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// statistic
				UmengStatics.Statistic(getActivity(), "NightMode", "switch", "normal");

				SettingsManager.sharedManager().setNightMode(!SettingsManager.sharedManager().inNightMode());
				// Recreating the activity rebuilds HomeView and this fragment, so both inflate the
				// layout for the new mode.
				LeftFragment.this.getActivity().recreate();
			}
			
		});
		
		return v;
    }
    
    /**
     * Selects only the button at index and deselects the rest; an index outside the list leaves
     * none selected.
     */
    public void setSelectedMenu(int index) {
    	for(int i = 0; i < mMenuButtons.size(); ++i) {
    		View btn = mMenuButtons.get(i);
    		btn.setSelected(i == index);
    	}
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        
    	// Two kinds of broadcast arrive. A finish flag resets the bar to 0, restores the download
    	// icon if still attached and unregisters the receiver; otherwise the progress extra,
    	// default 0, moves the bar.
    	receiver = new BroadcastReceiver(){

			@Override
			public void onReceive(Context context, Intent intent) {
				boolean finish = intent.getBooleanExtra("offline_download_finish", false);
				if(finish) { //需要判断fragment是否已经add to activity
					progressBar.setProgress(0);
					intent.getBooleanExtra("offline_download_succ", false);
					if(LeftFragment.this.isAdded()) {
						btn_download.setImageDrawable(getResources().getDrawable(R.drawable.action_download));
					}
					LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiver);
				}
				else {
					int progress = intent.getIntExtra("offline_download_progress", 0);
					progressBar.setProgress(progress);
				}
			}
		};
		
        super.onActivityCreated(savedInstanceState);
    }
    
    @Override
    public void onResume() {
    	super.onResume();
    	// register notification observer
    	
    	observerRemoteManagerUpdated = new Observer() {

			@Override
			public void update(Observable observable, Object data) {
				news_channel.setVisibility(View.GONE);
			}
    		
    	};
		NotificationCenter.defaultCenter().addObserver("remote_manager_update", observerRemoteManagerUpdated);
    }
    
    @Override
    public void onPause() {
    	super.onPause();
    	// remove notification observer
		NotificationCenter.defaultCenter().removeObserver("remote_manager_update", observerRemoteManagerUpdated);
    }
    
    @Override
    public void onDestroy() {
    	// Covers a download still running when the fragment goes away, since the receiver
    	// otherwise unregisters only on a finish broadcast.
    	LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiver);
    	super.onDestroy();
    }
}
