/*
 * Stand-in for the client of the JPush push service (cn.jpush.android.api.JPushInterface), which no
 * registry serves. No push server can be reached here: init registers the app on this device only,
 * with a registration id of its own making. Only the members the app calls.
 */
package cn.jpush.android.api;

import android.content.Context;
import android.util.Log;

import java.util.UUID;

public class JPushInterface {
    /** Broadcast actions the push service sends to the app's receiver. */
    public static final String ACTION_NOTIFICATION_RECEIVED = "cn.jpush.android.intent.NOTIFICATION_RECEIVED";
    public static final String ACTION_NOTIFICATION_OPENED = "cn.jpush.android.intent.NOTIFICATION_OPENED";

    private static final String TAG = "JPush";
    private static boolean debug;
    private static String registrationId;

    public static void setDebugMode(boolean debugMode) {
        debug = debugMode;
    }

    public static synchronized void init(Context context) {
        if (registrationId == null) {
            registrationId = UUID.randomUUID().toString().replace("-", "").substring(0, 20);
        }
        if (debug) {
            Log.d(TAG, "registered " + context.getPackageName() + " as " + registrationId);
        }
    }

    /** The id init gave this device, or "" before init. */
    public static synchronized String getRegistrationID(Context context) {
        return registrationId == null ? "" : registrationId;
    }
}
