/*
 * Acts as a single shared uncaught-exception handler that remembers the handler in place when it
 * was created. When MainActivity.self exists, it stores the crash's stack trace in preferences
 * under MainActivity.UNCAUGHT_ERR, and it also sets the WebView-clearing flag when the trace
 * mentions webview. It then passes the crash on to the earlier handler.
 */
package com.talvaro.wstoolkit.toolkit;

import android.util.Log;

import com.talvaro.wstoolkit.MainActivity;

/**
 * 未捕获异常处理：保存异常信息，下次打开APP时发送。
 */
public class UncaughtErrHandler implements Thread.UncaughtExceptionHandler {
    private static final String TAG = "未捕获异常";
    private static UncaughtErrHandler instance;
    private final Thread.UncaughtExceptionHandler defaultHandler;     //被替换的处理器

    private UncaughtErrHandler() {
        // Captured once, at the first getInstance call; a default handler set later is not seen.
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
    }

    public static synchronized UncaughtErrHandler getInstance() {
        if (instance == null) {
            instance = new UncaughtErrHandler();
        }
        return instance;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable e) {
        String msg = Log.getStackTraceString(e);
        Log.e(TAG, msg);
        if (MainActivity.self != null) {
            // put commits synchronously, so the trace is stored before the earlier handler gets
            // the crash.
            SPUtils.put(MainActivity.self, MainActivity.UNCAUGHT_ERR, msg);
            // Matches case-insensitively anywhere in the trace, for example a frame in
            // android.webkit.WebView.
            if (msg.toLowerCase().contains("webview")) {
                //WebView出现问题，下次打开时清除WebView数据
                SPUtils.put(MainActivity.self, MainActivity.CLEAR_WEB_VIEW, "true");
            }
        }
        // Passing the crash on keeps the platform's usual crash behaviour; with no earlier
        // handler, the thread simply ends once this returns.
        if (defaultHandler != null) {
            defaultHandler.uncaughtException(thread, e);
        }
    }
}
