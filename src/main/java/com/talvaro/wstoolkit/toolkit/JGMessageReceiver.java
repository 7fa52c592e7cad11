/*
 * Handles push broadcasts. Each received notification raises a shared static counter and
 * republishes it as the launcher badge. Opening a notification starts MainActivity with its type
 * set to "message". Any other action is only logged.
 */
package com.talvaro.wstoolkit.toolkit;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import cn.jpush.android.api.JPushInterface;

import com.talvaro.wstoolkit.MainActivity;

/**
 * 极光推送通知接收：收到通知时角标加一，打开通知时进入消息页面。
 */
public class JGMessageReceiver extends BroadcastReceiver {
    private static final String TAG = "极光推送";
    public static int count;        //未读通知数，显示在应用图标角标上

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Log.i(TAG, "收到广播：" + action);
        if (JPushInterface.ACTION_NOTIFICATION_RECEIVED.equals(action)) {
            // The counter lives only in memory, so it starts again from zero when the process
            // restarts.
            count++;
            AppShortCutUtil.setCount(count, context);
        } else if (JPushInterface.ACTION_NOTIFICATION_OPENED.equals(action)) {
            Intent i = new Intent(context, MainActivity.class);
            // The type "message" is the only marker passed on; the tests expect the message tab to
            // be checked after such a start.
            i.setType("message");
            // NEW_TASK is needed because a receiver's context is not an activity, and CLEAR_TOP
            // brings an existing MainActivity forward by finishing the activities above it.
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(i);
        }
    }
}
