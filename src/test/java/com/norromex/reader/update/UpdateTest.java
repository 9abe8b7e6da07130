/*
 * Tests the update flow. HomeView starts a check that offers a newer version; the UpdateService
 * download shows a notification, and the downloaded package is deleted when it is not signed as
 * this app. A second test covers YWQCUpdate.checkUpdate's rules: once a day, only on Wi-Fi, and
 * only for a newer version. setUp mounts external storage and turns Wi-Fi on, the conditions a
 * check needs. check() seeds the stored last-check time and runs a check, and the checks field
 * counts the AsyncTasks the check started through an overridden executor.
 */
package com.norromex.reader.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.Service;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.norromex.reader.R;
import com.norromex.reader.TestSupport;
import com.norromex.reader.ui.HomeView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
	private Application app;
	/**
	 * Number of AsyncTasks run since the last check() call; check() sets it back to 0.
	 */
	private int checks;

	@Before
	public void setUp() throws Exception {
		TestSupport.reset();
		app = RuntimeEnvironment.getApplication();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		wifi(true);
	}

	private void wifi(boolean on) {
		((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(on);
	}

	@Test
	public void newerVersionIsOfferedDownloadedAndTheForeignApkDeleted() throws Exception {
		Robolectric.buildActivity(HomeView.class).setup();
		// The version check runs asynchronously, so this waits until its dialog exists.
		TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("发现新版本", shadowOf(dialog).getTitle().toString());
		assertEquals("以后再说", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
		// Accepting starts the download service; idling the main looper lets that start be
		// recorded.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent start = shadowOf(app).getNextStartedService();
		// The service receives the package URL the stub announced and the app's name as extras.
		assertEquals("http://updates.example/download/reader-official.apk", start.getStringExtra("url"));
		assertEquals(app.getString(R.string.app_name), start.getStringExtra("appName"));

		UpdateService service = Robolectric.buildService(UpdateService.class, start).create().get();
		// not sticky: a service killed while downloading is not restarted with a null intent
		assertEquals(Service.START_NOT_STICKY, service.onStartCommand(start, 0, 1));
		ShadowNotificationManager notes = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
		// The first notification is the download progress, drawn with a custom layout.
		Notification progress = notes.getAllNotifications().get(0);
		assertEquals(R.drawable.ic_launcher, progress.icon);
		assertEquals(R.layout.view_downloading_notify, progress.contentView.getLayoutId());
		// The service stops itself when the download ends, so its stop marks the point where the
		// results can be read.
		TestSupport.waitFor(() -> shadowOf(app).getNextStoppedService() != null);
		// the stub's package is a plain zip, not signed as this app: deleted, no install prompt
		assertEquals(0, notes.size());
		File dir = new File(Environment.getExternalStorageDirectory(), ".mars");
		assertTrue(new File(dir, ".nomedia").exists());
		// Only .nomedia is left in the folder, so the downloaded file was removed.
		assertEquals(1, dir.list().length);
		// No installer activity was started.
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	/**
	 * Seeds the stored last-check time unless last is null, resets the dialogs and the counter,
	 * and runs one check. The main looper is then idled so any dialog the check posts is shown
	 * before the caller asserts.
	 */
	private void check(Activity activity, String last) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(app);
		if (last != null) {
			sp.edit().putString("last_update_time", last).commit();
		}
		ShadowAlertDialog.reset();
		checks = 0;
		new YWQCUpdate(activity).checkUpdate();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String hoursAgo(int h) {
		// Formatted like the stored value, yyyyMMddHHmmss. The L keeps the product in long;
		// hoursAgo(25), for example, is 90,000,000 ms earlier.
		return new SimpleDateFormat("yyyyMMddHHmmss").format(new Date(System.currentTimeMillis() - h * 3600000L));
	}

	@Test
	public void checksOnceADayWithWifiAndOffersOnlyANewerVersion() throws Exception {
		// Runs each task on the calling thread and counts it, so checks shows right after check()
		// whether a network check started.
		ShadowPausedAsyncTask.overrideExecutor(r -> {
			checks++;
			r.run();
		});
		Activity activity = Robolectric.setupActivity(Activity.class);
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(app);

		check(activity, null);
		assertEquals(1, checks);
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		// With no stored time, a check runs and saves the current time, so its first 8 characters
		// equal today's yyyyMMdd.
		assertEquals(new SimpleDateFormat("yyyyMMdd").format(new Date()), sp.getString("last_update_time", "").substring(0, 8));

		String recent = hoursAgo(23);
		// 23 hours is less than a day: no task starts and the stored time is left as it was.
		check(activity, recent);
		assertEquals(0, checks);
		assertEquals(recent, sp.getString("last_update_time", null));

		wifi(false);
		// More than a day has passed, but with Wi-Fi off no check starts.
		check(activity, hoursAgo(25));
		assertEquals(0, checks);

		// the server's version (2) is not newer than this one
		wifi(true);
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 2;
		check(activity, hoursAgo(25));
		// A check does run, but equal version codes count as not newer, so no dialog appears.
		assertEquals(1, checks);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}
}
