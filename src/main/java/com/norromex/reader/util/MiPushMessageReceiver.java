/*
 * Handles callbacks from the MiPush SDK. onReceiveMessage treats the message content as an article
 * id and opens HomeView with it. onCommandResult records the arguments of successful register,
 * alias, topic and accept-time commands in the fields. These fields hold only the latest values on
 * this receiver instance, and mMessage is the only one read within the class.
 */
package com.norromex.reader.util;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.xiaomi.mipush.sdk.MiPushClient;
import com.xiaomi.mipush.sdk.MiPushCommandMessage;
import com.xiaomi.mipush.sdk.MiPushMessage;
import com.xiaomi.mipush.sdk.PushMessageReceiver;
import com.norromex.reader.ui.HomeView;
import com.norromex.reader.ui.UIApplication;

import java.util.List;

public class MiPushMessageReceiver extends PushMessageReceiver {
	private String mRegId;
    private long mResultCode = -1;
    private String mReason;
    private String mCommand;
    private String mMessage;
    private String mTopic;
    private String mAlias;
    private String mStartTime;
    private String mEndTime;

    @Override
    public void onReceiveMessage(final Context context, MiPushMessage message) {
        mMessage = message.getContent();
        // Topic takes priority: the alias is recorded only when the message has no topic.
        if (!TextUtils.isEmpty(message.getTopic())) {
            mTopic = message.getTopic();
        } else if (!TextUtils.isEmpty(message.getAlias())) {
            mAlias = message.getAlias();
        }
        
        // The Runnable reads the mMessage field when it runs, not when it is posted.
        UIApplication.getApp().postInMainThread(new Runnable() {
        	@Override
            public void run() {
                Intent i = new Intent(context, HomeView.class);
				Bundle bundle = new Bundle();
				// HomeView receives the raw message content under "article_id".
				bundle.putString("article_id", mMessage);
				i.putExtras(bundle);
				// NEW_TASK is required to start an activity from a non-Activity context such as
				// this receiver's. CLEAR_TOP finishes any activities above an existing HomeView in
				// the task.
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                context.startActivity(i); 
            }
        });
    }

    @Override
    public void onCommandResult(Context context, MiPushCommandMessage message) {
        String command = message.getCommand();
        List<String> arguments = message.getCommandArguments();
        // Missing or short argument lists give null rather than an index error.
        String cmdArg1 = ((arguments != null && arguments.size() > 0) ? arguments.get(0) : null);
        String cmdArg2 = ((arguments != null && arguments.size() > 1) ? arguments.get(1) : null);
        Log.e("MiPush", "" + message.toString());
        if ("register".equals(command)) {
            // Result code 0 is treated as success; failed commands leave the fields unchanged.
            if (message.getResultCode() == 0L) {
                mRegId = cmdArg1;
            }
        } else if ("set-alias".equals(command)) {
            if (message.getResultCode() == 0L) {
                mAlias = cmdArg1;
            }
        } else if ("unset-alias".equals(command)) {
            if (message.getResultCode() == 0L) {
                mAlias = cmdArg1;
            }
        } else if (MiPushClient.COMMAND_SUBSCRIBE_TOPIC.equals(command)) {
            if (message.getResultCode() == 0L) {
                mTopic = cmdArg1;
            }
        } else if (MiPushClient.COMMAND_UNSUBSCRIBE_TOPIC.equals(command)) {
            if (message.getResultCode() == 0L) {
                mTopic = cmdArg1;
            }
        } else if ("accept-time".equals(command)) {
            if (message.getResultCode() == 0L) {
                // accept-time carries two arguments, start then end.
                mStartTime = cmdArg1;
                mEndTime = cmdArg2;
            }
        }
    }
}
