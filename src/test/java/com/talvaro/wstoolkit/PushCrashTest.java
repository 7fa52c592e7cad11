/*
 * Tests push notifications, the launcher badge and crash reporting. push sends a JPush broadcast
 * to this package under the JPush permission and runs the looper. lastBadge reads the count from
 * the newest badge broadcast. crash runs code on a thread of its own so that its exception reaches
 * the uncaught handler. Each relaunch then either keeps the stored trace, when the error server
 * fails, or sends the trace and clears it.
 */
package com.talvaro.wstoolkit;

import android.content.Intent;

import com.talvaro.wstoolkit.toolkit.JGMessageReceiver;
import com.talvaro.wstoolkit.toolkit.SPUtils;
import com.talvaro.wstoolkit.toolkit.U;

import org.junit.Test;

import cn.jpush.android.api.JPushInterface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Push notifications, the launcher badge and crash reports. */
public class PushCrashTest extends AppTest {

    private int lastBadge() {
        Intent last = null;
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if ("android.intent.action.BADGE_COUNT_UPDATE".equals(i.getAction())) last = i;
        }
        // Throws if no badge broadcast has been sent yet, and gives -1 if the count extra is
        // missing.
        return last.getIntExtra("badge_count", -1);
    }

    private void push(String action) {
        app.sendBroadcast(new Intent(action).addCategory(app.getPackageName()), Manifest.permission.JPUSH_MESSAGE);
        idle();
    }

    @Test
    public void notificationsCountUpAndOpenTheMessageTab() {
        assertFalse(JPushInterface.getRegistrationID(app).isEmpty());
        push(JPushInterface.ACTION_NOTIFICATION_RECEIVED);
        push(JPushInterface.ACTION_NOTIFICATION_RECEIVED);
        // Two received notifications give a badge of 2.
        assertEquals(2, lastBadge());
        push(JPushInterface.ACTION_NOTIFICATION_OPENED);
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        // Starting with the opened intent shows the message tab, resets the static count to 0 and
        // sends a badge of 0.
        launch(opened);
        assertTrue(activity.messageBtn.isChecked());
        assertFalse(activity.shopBtn.isChecked());
        assertEquals("http://web.storefront.example/message.html", lastUrl());
        assertEquals(0, JGMessageReceiver.count);
        assertEquals(0, lastBadge());
    }

    /** Runs on a thread of its own, as the page's bridge calls do, so that an error there is uncaught. */
    private void crash(Runnable r) throws InterruptedException {
        Thread t = new Thread(r);
        t.start();
        t.join();
    }

    @Test
    public void uncaughtErrorIsSentAtNextStartOrKept() throws Exception {
        // errTest's error is stored, and with no webview in its trace, CLEAR_WEB_VIEW stays unset.
        crash(() -> js.errTest());
        String kept = SPUtils.get(app, MainActivity.UNCAUGHT_ERR);
        assertTrue(kept.contains("未捕获异常测试"));
        assertNull(SPUtils.get(app, MainActivity.CLEAR_WEB_VIEW));
        // A 404 from /missing makes sending fail, so the next start keeps the stored trace and
        // leaves the WebView cache alone.
        U.errUrl = local("/missing");
        launch(null);
        assertEquals(kept, SPUtils.get(app, MainActivity.UNCAUGHT_ERR));
        assertFalse(web.wasClearCacheCalled());

        RuntimeException fromWebView = new RuntimeException("页面崩溃");
        // A single WebView frame puts webview into the trace, so the handler also sets
        // CLEAR_WEB_VIEW.
        fromWebView.setStackTrace(new StackTraceElement[]{new StackTraceElement("android.webkit.WebView", "loadUrl", null, 1)});
        crash(() -> { throw fromWebView; });
        // /err answers 200 with an empty body, so this start sends the trace, deletes it, clears
        // the WebView cache and drops the flag.
        U.errUrl = local("/err");
        served.put("/err", new byte[0]);
        launch(null);
        assertNull(SPUtils.get(app, MainActivity.UNCAUGHT_ERR));
        assertTrue(web.wasClearCacheCalled());
        assertNull(SPUtils.get(app, MainActivity.CLEAR_WEB_VIEW));
        String body = posted.get(posted.size() - 1);
        // The posted form body holds androidId and the URL-encoded message.
        assertTrue(body, body.contains("androidId=") && body.contains(java.net.URLEncoder.encode("页面崩溃", "utf-8")));
        assertNotNull(MainActivity.webView);
    }
}
