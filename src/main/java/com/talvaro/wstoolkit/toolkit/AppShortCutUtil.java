/*
 * Sends one broadcast with the badge count, this package's name and MainActivity's class name, so
 * that a launcher listening for that action can draw the number on the icon.
 */
package com.talvaro.wstoolkit.toolkit;

import android.content.Context;
import android.content.Intent;

import com.talvaro.wstoolkit.MainActivity;

/**
 * 应用图标角标，通过桌面的角标广播设置。
 */
public class AppShortCutUtil {

    /**
     * 设置角标数字，0为清除角标。
     */
    public static void setCount(int count, Context context) {
        Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
        intent.putExtra("badge_count", count);
        intent.putExtra("badge_count_package_name", context.getPackageName());
        // The badge is tied to the MainActivity entry of this package.
        intent.putExtra("badge_count_class_name", MainActivity.class.getName());
        context.sendBroadcast(intent);
    }
}
