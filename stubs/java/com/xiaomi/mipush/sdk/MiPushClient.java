// Stand-in for the Mi push SDK (not served by any registry here): keeps the registration and whether push is paused.
package com.xiaomi.mipush.sdk;

import android.content.Context;

public class MiPushClient {
	public static final String COMMAND_SUBSCRIBE_TOPIC = "subscribe-topic";
	public static final String COMMAND_UNSUBSCRIBE_TOPIC = "unsubscribe-topic";

	/** The app id given to registerPush, else null. */
	public static String registeredAppId;
	/** True between pausePush and resumePush; PushMessageReceiver drops messages meanwhile. */
	public static boolean paused;

	public static void registerPush(Context context, String appId, String appKey) {
		registeredAppId = appId;
	}

	public static void pausePush(Context context, String category) {
		paused = true;
	}

	public static void resumePush(Context context, String category) {
		paused = false;
	}
}
