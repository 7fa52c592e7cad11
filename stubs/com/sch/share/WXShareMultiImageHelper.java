/*
 * Stand-in for a multi-image WeChat share library (com.sch.share), which no registry serves.
 * Saves the bitmaps as JPEG files and starts WeChat's share screen for a chat or for the
 * timeline with those files and the text. Only the members the app calls.
 */
package com.sch.share;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Saves each bitmap as a JPEG in the external cache and opens WeChat's chat or timeline share
 * screen with the saved files and the text; images that fail to save are skipped, and a missing
 * WeChat is only logged.
 */
public class WXShareMultiImageHelper {
    private static final String TAG = "WXShareMultiImage";

    public static void shareToSession(Context context, Bitmap[] bitmaps, String text) {
        share(context, "com.tencent.mm.ui.tools.ShareImgUI", bitmaps, text);
    }

    public static void shareToTimeline(Context context, Bitmap[] bitmaps, Options options) {
        share(context, "com.tencent.mm.ui.tools.ShareToTimeLineUI", bitmaps, options.getText());
    }

    private static void share(Context context, String screen, Bitmap[] bitmaps, String text) {
        File dir = new File(context.getExternalCacheDir(), "wxShare");
        dir.mkdirs();
        ArrayList<Uri> images = new ArrayList<>();
        long now = System.currentTimeMillis();
        for (int i = 0; i < bitmaps.length; i++) {
            File file = new File(dir, now + "_" + i + ".jpg");
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmaps[i].compress(Bitmap.CompressFormat.JPEG, 90, out);
            } catch (IOException e) {
                Log.e(TAG, "saving image " + i, e);
                continue;
            }
            images.add(Uri.fromFile(file));
        }
        Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        intent.setComponent(new ComponentName("com.tencent.mm", screen));
        intent.setType("image/*");
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, images);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, "WeChat is not installed", e);
        }
    }
}
