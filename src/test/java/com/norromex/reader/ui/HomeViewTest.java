/*
 * Tests HomeView, the main activity: application start-up, the sliding menu, channel entries
 * controlled by the remote config, the rating prompt counted per start, back-key navigation, and
 * night mode. fresh, which the other screen tests also call, resets shared state, deletes the app
 * folder and turns Wi-Fi off, so each test starts like a first install. launch builds and starts a
 * new HomeView on each call, and each call counts as one start.
 */
package com.norromex.reader.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.graphics.drawable.ColorDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.norromex.reader.R;
import com.norromex.reader.TestSupport;
import com.norromex.reader.model.SettingsManager;
import com.norromex.reader.qq.QQManager;
import com.norromex.reader.util.NotificationCenter;
import com.norromex.reader.wxapi.WeixinManager;
import com.xiaomi.mipush.sdk.Logger;
import com.xiaomi.mipush.sdk.MiPushClient;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.util.Observer;

@RunWith(RobolectricTestRunner.class)
public class HomeViewTest {
	/** A fresh start with no saved files; Wi-Fi off keeps the once-a-day update check out. */
	static void fresh() throws Exception {
		TestSupport.reset();
		FileUtils.deleteDirectory(new File(UIApplication.mAppPath));
		((WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(false);
	}

	@Before
	public void setUp() throws Exception {
		fresh();
	}

	static HomeView launch() {
		return Robolectric.buildActivity(HomeView.class).setup().get();
	}

	@Test
	public void startRegistersSdksAndShowsMenuFeedAndConfig() throws Exception {
		// onCreate is run again by hand after clearing the image loader and the push client's
		// recorded state, so the assertions only see what start-up itself set.
		UIApplication app = (UIApplication) RuntimeEnvironment.getApplication();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ImageLoader.getInstance().destroy();
		MiPushClient.registeredAppId = null;
		Logger.logger = null;
		app.onCreate();
		assertNotNull(WeixinManager.sharedManager().mWeixin);
		assertNotNull(QQManager.getShareManager(app).mTencent);
		assertEquals("YOUR_MIPUSH_APP_ID", MiPushClient.registeredAppId);
		assertNotNull(Logger.logger);
		// A .nomedia file in a folder tells Android's media scanner to skip it.
		assertTrue(new File(UIApplication.mAppPath + ".nomedia").isFile());
		assertTrue(ImageLoader.getInstance().isInited());

		final boolean[] config = {false};
		// Sets the flag when the remote config notification arrives; the wait below also needs the
		// feed to have rows.
		Observer o = (obs, data) -> config[0] = true;
		NotificationCenter.defaultCenter().addObserver("remote_manager_update", o);
		final HomeView home = launch();
		assertEquals(View.GONE, home.findViewById(R.id.inner_splash_image).getVisibility());
		assertNotNull(home.findViewById(R.id.menu_home));
		assertFalse(home.mSlidingMenu.isMenuShowing());
		((TextView) home.findViewById(R.id.showLeft)).performClick();
		assertTrue(home.mSlidingMenu.isMenuShowing());
		TestSupport.waitFor(() -> config[0] && home.mContentFragment.mAdapter.getCount() > 0);
		// One launch counts as one use, and the first start shows no dialog.
		assertEquals(1, SettingsManager.sharedManager().getUsageCount());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void secondChannelEntryHidesOnceTheRemoteConfigArrives() throws Exception {
		// An executor that drops every task keeps the config fetch from running, so only the
		// notification posted below hides menu_c2.
		ShadowPausedAsyncTask.overrideExecutor(r -> { }); // the config is not fetched yet
		HomeView home = launch();
		assertEquals(View.VISIBLE, home.findViewById(R.id.menu_c2).getVisibility());
		NotificationCenter.defaultCenter().postNotification("remote_manager_update", null);
		assertEquals(View.GONE, home.findViewById(R.id.menu_c2).getVisibility());
	}

	@Test
	public void ratingDialogOnFourthStartOnly() throws Exception {
		// Saved settings carry over between the five launches, so the usage count climbs with each
		// one; only the fourth start shows the dialog.
		for (int start = 1; start <= 5; start++) {
			ShadowAlertDialog.reset();
			launch();
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			if (start == 4) {
				assertTrue(dialog.isShowing());
				assertEquals("打分支持", shadowOf(dialog).getTitle().toString());
			} else {
				assertNull("start " + start, dialog);
			}
		}
	}

	@Test
	public void backClosesMenuThenReturnsHomeThenLeaves() throws Exception {
		HomeView home = launch();
		home.toggleMenu();
		assertTrue(home.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertFalse(home.mSlidingMenu.isMenuShowing());

		home.toggleMenu();
		home.findViewById(R.id.menu_c1).performClick();
		TestSupport.waitFor(() -> true);
		assertFalse(home.mSlidingMenu.isMenuShowing());
		assertTrue(home.mContentFragment.isHidden());
		assertFalse(home.mChannelFragment.isHidden());
		// another key leaves the channel screen and goes on to the default handling
		assertFalse(home.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
		TestSupport.waitFor(() -> true);
		assertTrue(home.mContentFragment.isHidden());
		// Sends down then up through dispatchKeyEvent, the same path a real key press takes.
		back(home);
		TestSupport.waitFor(() -> true);
		assertFalse(home.mContentFragment.isHidden());
		assertTrue(home.mChannelFragment.isHidden());
		assertTrue(home.findViewById(R.id.menu_home).isSelected());
		assertFalse(home.findViewById(R.id.menu_c1).isSelected());
		assertFalse(home.isFinishing());

		// From the home feed with the menu closed, back finishes the activity.
		back(home);
		assertTrue(home.isFinishing());
	}

	private static void back(HomeView home) {
		home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	@Test
	public void nightToggleRecreatesWithNightLayouts() throws Exception {
		HomeView home = launch();
		assertNotNull(home.findViewById(R.id.number_progress_bar));
		home.findViewById(R.id.btn_night).performClick();
		// The night button recreates the activity; the static homeView points at the new instance
		// once it exists.
		TestSupport.waitFor(() -> HomeView.homeView != home);
		HomeView night = HomeView.homeView;
		assertTrue(SettingsManager.sharedManager().inNightMode());
		assertNotNull(night.findViewById(R.id.number_progress_bar_night));
		assertNull(night.findViewById(R.id.number_progress_bar));
		// The list's parent takes the night background colour, which shows the night layouts were
		// used.
		assertEquals(0xFF3B3B3B, ((ColorDrawable) ((View) night.mContentFragment.mListView.getParent()).getBackground()).getColor());
	}
}
