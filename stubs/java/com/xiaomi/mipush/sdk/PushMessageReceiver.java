// Stand-in for the Mi push SDK (not served by any registry here): turns a push broadcast's extras into a message or a command result.
package com.xiaomi.mipush.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class PushMessageReceiver extends BroadcastReceiver {
	/** Action of the push broadcasts (for the receiver's intent filter). */
	public static final String ACTION_RECEIVE = "com.xiaomi.mipush.RECEIVE_MESSAGE";
	/** A broadcast with EXTRA_COMMAND is a command result, else one with EXTRA_CONTENT is a message. */
	public static final String EXTRA_COMMAND = "mipush_command";
	public static final String EXTRA_ARGUMENTS = "mipush_arguments";
	public static final String EXTRA_RESULT_CODE = "mipush_result_code";
	public static final String EXTRA_CONTENT = "mipush_content";
	public static final String EXTRA_TOPIC = "mipush_topic";
	public static final String EXTRA_ALIAS = "mipush_alias";

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.hasExtra(EXTRA_COMMAND)) {
			onCommandResult(context, new MiPushCommandMessage(intent.getStringExtra(EXTRA_COMMAND),
					intent.getStringArrayListExtra(EXTRA_ARGUMENTS), intent.getLongExtra(EXTRA_RESULT_CODE, -1)));
		} else if (intent.hasExtra(EXTRA_CONTENT) && !MiPushClient.paused) {
			onReceiveMessage(context, new MiPushMessage(intent.getStringExtra(EXTRA_CONTENT),
					intent.getStringExtra(EXTRA_TOPIC), intent.getStringExtra(EXTRA_ALIAS)));
		}
	}

	public void onReceiveMessage(Context context, MiPushMessage message) {
	}

	public void onCommandResult(Context context, MiPushCommandMessage message) {
	}
}
