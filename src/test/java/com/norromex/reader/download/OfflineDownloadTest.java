/*
 * Drives the offline download service from the home screen's download button. It checks what the
 * service reports: progress and finish broadcasts on "offline_download_result", notification 111,
 * the button's icon, the progress bar's value and the files it caches. setUp runs in a fixed
 * order: reset singletons, rebuild the image loader through onCreate, turn wifi on, open HomeView
 * and wait for its feed, then register the receiver. The receiver comes last, so results holds
 * only broadcasts sent during the test. start() mimics the platform launching the service, and
 * finish() takes the final broadcast out of results.
 */
package com.norromex.reader.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.ImageButton;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.norromex.reader.R;
import com.norromex.reader.TestSupport;
import com.norromex.reader.libview.NumberProgressBar;
import com.norromex.reader.model.Article;
import com.norromex.reader.model.ArticleManager;
import com.norromex.reader.model.DailyArticle;
import com.norromex.reader.ui.HomeView;
import com.norromex.reader.ui.JSInterface;
import com.norromex.reader.ui.UIApplication;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class OfflineDownloadTest {
	private UIApplication app;
	private HomeView home;
	private ImageButton button;
	/**
	 * Every broadcast on "offline_download_result", in the order received.
	 */
	private final List<Intent> results = new ArrayList<Intent>();

	@Before
	public void setUp() throws Exception {
		TestSupport.reset();
		app = (UIApplication) RuntimeEnvironment.getApplication();
		ImageLoader.getInstance().destroy(); // the loader is static: set it up again on this test's folders
		// Re-runs onCreate so the image loader destroyed above is set up again against this test's
		// folders before any activity uses it.
		app.onCreate();
		wifi(true);
		home = Robolectric.buildActivity(HomeView.class).setup().get();
		// The download button does nothing until the feed has a day (the last test checks this),
		// so setup waits for one.
		TestSupport.waitFor(() -> !ArticleManager.sharedManager().homeArticles.dailyArticles.isEmpty());
		button = (ImageButton) home.findViewById(R.id.btn_download);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				results.add(intent);
			}
		}, new IntentFilter("offline_download_result"));
	}

	/**
	 * Mobile is always reported disconnected, so wifi(false) leaves the app with no network at
	 * all.
	 */
	private void wifi(boolean on) {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo.DetailedState state = on ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED;
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
				ShadowNetworkInfo.newInstance(state, ConnectivityManager.TYPE_WIFI, 0, true, on));
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE,
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, false));
	}

	private int icon() {
		// The resource id the button's current drawable came from, compared against R.drawable ids
		// to read the button's state.
		return shadowOf(button.getDrawable()).getCreatedFromResId();
	}

	private int progressBar() {
		// NumberProgressBar keeps its value in the private field mProgress, read here by
		// reflection.
		return (Integer) ReflectionHelpers.getField(home.findViewById(R.id.number_progress_bar), "mProgress");
	}

	/**
	 * The menu's download button starts the service; the phone runs it. onStartCommand is called
	 * without the controller's idle, so no worker message is handled before the test idles.
	 */
	private ServiceController<OfflineDownloadService> start() {
		button.performClick();
		// Takes the queued start intent off the shadow's list; a second call without another start
		// returns null.
		Intent intent = shadowOf(app).getNextStartedService();
		assertEquals(OfflineDownloadService.class.getName(), intent.getComponent().getClassName());
		// The icon switches to the stop drawable on the click, before the service has done
		// anything.
		assertEquals(R.drawable.action_download_stop, icon());
		ServiceController<OfflineDownloadService> service = Robolectric.buildService(OfflineDownloadService.class, intent).create();
		service.get().onStartCommand(intent, 0, 1);
		return service;
	}

	/**
	 * Returns null when no notification with id 111 is posted, which the stop-button case relies
	 * on.
	 */
	private Notification notification() {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(111);
	}

	@Test
	public void downloadsTheFirstDaysArticlesImagesAndCovers() throws Exception {
		ArrayList<Article> day = ArticleManager.sharedManager().homeArticles.dailyArticles.get(0).allArticles;
		assertEquals("1503", day.get(0).articleid);
		assertEquals(3, day.size());
		final ServiceController<OfflineDownloadService> service = start();
		assertTrue(app.isOfflineDownloading());
		TestSupport.waitFor(() -> shadowOf(service.get()).isStoppedBySelf());
		// One progress broadcast per article of the three, each done count times 100 over 3
		// truncated: 33, 66, 100.
		int[] expected = {33, 66, 100};
		assertEquals(expected.length, results.size());
		for (int i = 0; i < expected.length; i++) {
			// The default true makes a missing finish extra fail as well.
			assertFalse(results.get(i).getBooleanExtra("offline_download_finish", true));
			assertEquals(expected[i], results.get(i).getIntExtra("offline_download_progress", -1));
		}
		assertEquals(100, progressBar());
		assertEquals("离线下载完成", notification().extras.getCharSequence(Notification.EXTRA_TEXT).toString());

		// Destroying the service sends the finish broadcast and resets the button, bar and
		// downloading flag.
		service.destroy();
		assertTrue(finish().getBooleanExtra("offline_download_succ", false));
		assertEquals(R.drawable.action_download, icon());
		assertEquals(0, progressBar());
		assertFalse(app.isOfflineDownloading());
		// The completion notification stays posted after the service is gone.
		assertTrue(notification() != null);

		CacheManager cache = CacheManager.SharedManager();
		// translateURL maps an image URL that was downloaded offline to its local file path.
		JSInterface js = new JSInterface(home);
		for (Article a : day) {
			assertTrue(cache.isArticleBodyContentCached(a));
			assertTrue(ImageLoader.getInstance().getDiskCache().get(a.thumburl).exists());
			for (int n = 1; n <= 2; n++) {
				String url = "http://news.example/images/body-" + a.articleid + "-" + n + ".png";
				File local = new File(js.translateURL(url));
				assertTrue(url, local.length() > 0);
				assertEquals(cache.offlineImageCache.get(url), local);
			}
		}
		// An image from an article outside the run, 1401, comes back as the same URL.
		String elsewhere = "http://news.example/images/body-1401-1.png";
		assertEquals(elsewhere, js.translateURL(elsewhere));
	}

	@Test
	public void anArticleWhoseBodyFailsStillCountsSoTheRunEnds() throws Exception {
		ArrayList<Article> day = ArticleManager.sharedManager().homeArticles.dailyArticles.get(0).allArticles;
		// A copy of the second article whose URL fails, so its body download fails while the first
		// succeeds.
		Article missing = new Article(day.get(1).encodeAsDic());
		missing.url = "http://news.example/articles/missing.html";
		ArrayList<Article> list = new ArrayList<Article>(Arrays.asList(day.get(0), missing));
		Intent intent = new Intent(app, OfflineDownloadService.class).putExtra("articles", list);
		// Started through the controller this time; the button and its checks are not part of this
		// case.
		ServiceController<OfflineDownloadService> service = Robolectric.buildService(OfflineDownloadService.class, intent).create().startCommand(0, 1);
		TestSupport.waitFor(() -> shadowOf(service.get()).isStoppedBySelf());
		// Two broadcasts for two articles, the last at 100, shows the failed article still
		// advanced the count and the run could end.
		assertEquals(2, results.size());
		assertEquals(100, results.get(1).getIntExtra("offline_download_progress", -1));
	}

	/** The finish broadcast onDestroy sends. */
	private Intent finish() {
		for (Intent i : results) {
			if (i.getBooleanExtra("offline_download_finish", false)) {
				results.clear();
				return i;
			}
		}
		throw new AssertionError("no finish broadcast");
	}

	@Test
	public void lostNetworkAndStopButtonEndTheDownload() throws Exception {
		// the network goes away while downloading: the service stops itself, unfinished
		ServiceController<OfflineDownloadService> service = start();
		wifi(false);
		// The changed network state only reaches the service through this connectivity broadcast.
		app.sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
		TestSupport.waitFor(() -> shadowOf(service.get()).isStoppedBySelf());
		service.destroy();
		assertFalse(finish().getBooleanExtra("offline_download_succ", true));

		// no network: the button starts nothing
		button.performClick();
		// Null means the click queued no start intent.
		assertNull(shadowOf(app).getNextStartedService());
		assertFalse(app.isOfflineDownloading());

		// online, but before the home feed has a day: nothing either
		wifi(true);
		List<DailyArticle> days = ArticleManager.sharedManager().homeArticles.dailyArticles;
		// A copy is kept so the feed can be restored after it is emptied for this check.
		List<DailyArticle> loaded = new ArrayList<DailyArticle>(days);
		days.clear();
		button.performClick();
		assertNull(shadowOf(app).getNextStartedService());
		assertEquals(R.drawable.action_download, icon());
		days.addAll(loaded);

		// the stop button, with the workers' messages already queued at the tap: nothing they sent
		// is counted, broadcast or notified after the stop
		ServiceController<OfflineDownloadService> second = start();
		// Joining both worker threads, 20 s at most each, ensures their messages are already
		// queued on the looper when the stop tap happens.
		second.get().thread1.join(20000);
		second.get().thread2.join(20000);
		button.performClick();
		assertEquals(OfflineDownloadService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		assertFalse(app.isOfflineDownloading());
		second.destroy();
		// Waits for the first broadcast after destroy; exactly one, the finish, proves no queued
		// progress message was sent.
		TestSupport.waitFor(() -> !results.isEmpty());
		assertEquals(1, results.size());
		assertFalse(finish().getBooleanExtra("offline_download_succ", true));
		assertNull(notification());
		assertEquals(R.drawable.action_download, icon());
		assertEquals(0, progressBar());
	}
}
