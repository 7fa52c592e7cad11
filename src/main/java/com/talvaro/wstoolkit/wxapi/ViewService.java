/*
 * Runs as an accessibility service that publishes its live instance in a static field. It stamps
 * runTime when it connects and on every accessibility event, so other code can tell whether it is
 * running and how recently it was active. On connecting, it adds a hidden button in an
 * accessibility overlay at the right edge, centred vertically; onDestroy removes that button and
 * clears instance.
 */
package com.talvaro.wstoolkit.wxapi;

import android.accessibilityservice.AccessibilityService;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.widget.Button;

import com.talvaro.wstoolkit.R;

/**
 * 无障碍服务，记录最近运行时间，并持有悬浮按钮（显示前隐藏）。
 */
public class ViewService extends AccessibilityService {
    /**
     * Set in onServiceConnected and cleared in onDestroy; it stays null until the service first
     * connects.
     */
    public static ViewService instance;
    public static long runTime;         //最近运行时间
    public Button button;               //悬浮按钮

    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();
        instance = this;
        runTime = System.currentTimeMillis();
        button = new Button(this);
        button.setText(R.string.app_name);
        // Starts GONE so nothing shows until other code makes it visible; the window itself is
        // added now and stays for the service's lifetime.
        button.setVisibility(View.GONE);
        // TYPE_ACCESSIBILITY_OVERLAY lets an accessibility service draw without the overlay
        // permission, and FLAG_NOT_FOCUSABLE leaves key input with the app underneath.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
        ((WindowManager) getSystemService(WINDOW_SERVICE)).addView(button, params);
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        runTime = System.currentTimeMillis();
    }

    @Override
    public void onInterrupt() {
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ((WindowManager) getSystemService(WINDOW_SERVICE)).removeView(button);
        instance = null;
    }
}
