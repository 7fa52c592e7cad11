/*
 * Keeps string settings in one private preferences file. Every call reopens it through sp, and
 * writes use commit, so they block until the value is on disk.
 */
package com.talvaro.wstoolkit.toolkit;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 应用参数存储，基于SharedPreferences。
 */
public class SPUtils {
    private static final String NAME = "wstoolkit";

    private static SharedPreferences sp(Context context) {
        return context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    /**
     * 读取参数，未保存时返回null。
     */
    public static String get(Context context, String key) {
        return sp(context).getString(key, null);
    }

    /**
     * 保存参数，立即写入（应用可能随即退出）。
     */
    public static void put(Context context, String key, String value) {
        sp(context).edit().putString(key, value).commit();
    }

    public static void remove(Context context, String key) {
        // Commits at once, like put; removing a key that was never saved changes nothing.
        sp(context).edit().remove(key).commit();
    }
}
