/*
 * Gives every test the same fresh state and a bounded wait. reset() runs first in each test's
 * setup. It clears the singleton holders of the app's managers by reflection and clears the
 * recording fields of the SDK classes. waitFor() then drives the main looper while background work
 * finishes.
 */
package com.norromex.reader;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.norromex.reader.download.CacheManager;
import com.norromex.reader.download.DownloadManager;
import com.norromex.reader.model.ArticleManager;
import com.norromex.reader.model.SettingsManager;
import com.norromex.reader.model.UserAccountManager;
import com.norromex.reader.util.NotificationCenter;
import com.norromex.reader.util.RemoteManager;
import com.norromex.reader.weibo.WeiboManager;
import com.tencent.mm.sdk.openapi.LocalWXAPI;
import com.tencent.tauth.Tencent;
import com.umeng.analytics.MobclickAgent;
import com.umeng.fb.FeedbackAgent;
import com.xiaomi.mipush.sdk.MiPushClient;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/** What every test shares: a fresh start and a bounded wait on the main looper. */
public final class TestSupport {
	private TestSupport() {
	}

	/**
	 * Robolectric keeps static fields between tests: drop the app's singletons (each test has a
	 * new Application and new files) and what the stand-ins recorded. WeixinManager and QQManager
	 * stay: UIApplication.onCreate, which runs before @Before, has just given them their SDK handles.
	 */
	public static void reset() throws Exception {
		// Each class listed here must keep its single instance in a static field of its own type;
		// only those fields are cleared.
		Class<?>[] singletons = {ArticleManager.class, SettingsManager.class, UserAccountManager.class,
				NotificationCenter.class, RemoteManager.class, WeiboManager.class, CacheManager.class,
				DownloadManager.class};
		for (Class<?> c : singletons) {
			for (Field f : c.getDeclaredFields()) {
				// The type check leaves other statics, such as constants or caches of other types,
				// untouched.
				if (Modifier.isStatic(f.getModifiers()) && f.getType() == c) {
					// Needed because the holders are private; a static final holder would still
					// make set throw.
					f.setAccessible(true);
					f.set(null, null);
				}
			}
		}
		LocalWXAPI.lastReq = null;
		Tencent.lastShareParams = null;
		MobclickAgent.events.clear();
		FeedbackAgent.openCount = 0;
		MiPushClient.paused = false;
	}

	/** Runs the main looper (and its clock) until the condition holds; fails after 20 s. */
	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// The deadline is wall-clock time, not looper time: each pass moves the looper clock 10 ms
		// and also sleeps 10 ms for real, so both posted delays and other threads advance.
		long deadline = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > deadline) {
				throw new AssertionError("timed out waiting");
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			Thread.sleep(10);
		}
		// One last idle runs anything posted by the work that made the condition true, before the
		// caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
