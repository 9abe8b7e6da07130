/*
 * Exercises the settings screen: the push toggle, the font size picker, cache clearing, the
 * feedback entry and the store rating link. setUp builds a fresh SettingActivity for each test.
 * The assertions check the views, such as which drawable resource a background came from, and also
 * the singletons behind them: MiPushClient.paused, SettingsManager, CacheManager and
 * FeedbackAgent.openCount.
 */
package com.norromex.reader.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import com.norromex.reader.R;
import com.norromex.reader.TestSupport;
import com.norromex.reader.download.CacheManager;
import com.norromex.reader.model.SettingsManager;
import com.umeng.fb.FeedbackAgent;
import com.xiaomi.mipush.sdk.MiPushClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {
	/**
	 * Built anew in setUp for each test.
	 */
	private SettingActivity settings;

	@Before
	public void setUp() throws Exception {
		TestSupport.reset();
		settings = Robolectric.setupActivity(SettingActivity.class);
	}

	/**
	 * Robolectric records which resource id a drawable was created from. Comparing that id shows
	 * whether the push button is on or off without comparing bitmaps.
	 */
	private int pushDrawable() {
		return shadowOf(settings.findViewById(R.id.article_push_button).getBackground()).getCreatedFromResId();
	}

	@Test
	public void pushFontSizeAndCache() throws Exception {
		// Push starts enabled.
		assertEquals(R.drawable.setting_button_on, pushDrawable());
		settings.findViewById(R.id.article_push_button).performClick();
		// One tap both pauses the push client and records the stop in SettingsManager; the second
		// tap below reverses both, along with the drawable.
		assertTrue(MiPushClient.paused);
		assertTrue(SettingsManager.sharedManager().isPushStopped());
		assertEquals(R.drawable.setting_button_off, pushDrawable());
		settings.findViewById(R.id.article_push_button).performClick();
		assertFalse(MiPushClient.paused);
		assertFalse(SettingsManager.sharedManager().isPushStopped());
		assertEquals(R.drawable.setting_button_on, pushDrawable());

		settings.findViewById(R.id.font_size).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The dialog opens with position 1 checked. Clicking item 2 stores font size 2 and closes
		// the dialog without a separate confirm.
		assertEquals(1, dialog.getListView().getCheckedItemPosition());
		shadowOf(dialog).clickOnItem(2);
		assertEquals(2, SettingsManager.sharedManager().getFontSize());
		assertFalse(dialog.isShowing());

		CacheManager cache = CacheManager.SharedManager();
		// Puts one entry in each cache so that clearing has something to remove.
		cache.articleFileCache.save("http://news.example/articles/1501.html", new ByteArrayInputStream("<p>x</p>".getBytes()), null);
		cache.offlineImageCache.save("http://news.example/images/a.png", new ByteArrayInputStream(new byte[] {1, 2}), null);
		settings.findViewById(R.id.clear_cache).performClick();
		// Clearing runs only after the confirmation dialog's positive button is pressed.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the main-looper work the clear posts, so the toast and the emptied caches are in
		// place before the assertions.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("清除缓存成功", ShadowToast.getTextOfLatestToast());
		assertEquals(null, cache.articleFileCache.get("http://news.example/articles/1501.html"));
		assertFalse(cache.isArticleImageCached("http://news.example/images/a.png"));
	}

	@Test
	public void feedbackAndPraise() throws Exception {
		settings.findViewById(R.id.user_feedback).performClick();
		assertEquals(1, FeedbackAgent.openCount);

		// no market app on the phone: a toast
		shadowOf(settings.getApplication()).checkActivities(true);
		View praise = settings.findViewById(R.id.user_praise);
		praise.performClick();
		assertEquals("没有找到应用市场", ShadowToast.getTextOfLatestToast());

		// Registers a store activity for exactly this market Uri, so the same tap now resolves and
		// starts it.
		Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.norromex.reader"));
		ResolveInfo store = new ResolveInfo();
		store.activityInfo = new android.content.pm.ActivityInfo();
		store.activityInfo.packageName = "com.example.store";
		store.activityInfo.name = "Store";
		shadowOf(settings.getPackageManager()).addResolveInfoForIntent(market, store);
		praise.performClick();
		Intent started = shadowOf(settings).getNextStartedActivity();
		assertEquals(market.getData(), started.getData());
		assertEquals(Intent.ACTION_VIEW, started.getAction());
	}
}
