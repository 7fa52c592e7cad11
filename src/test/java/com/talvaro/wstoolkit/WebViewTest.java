package com.talvaro.wstoolkit;

import android.Manifest;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDownloadManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The web view's jobs: links, requests, errors, downloads and the file chooser (jobs 6 to 11). */
@Config(shadows = WebViewTest.DownloadHost.class)
public class WebViewTest extends AppTest {

    /** The host's DownloadManager, answering a finished download's type as the request gave it. */
    @Implements(DownloadManager.class)
    public static class DownloadHost extends ShadowDownloadManager {
        @Implementation
        protected String getMimeTypeForDownloadedFile(long id) {
            CharSequence type = shadowOf(getRequest(id)).getMimeType();
            return type == null ? null : type.toString();
        }
    }

    private Intent download(String url, String mime) {
        web.getDownloadListener().onDownloadStart(url, "ua", "", mime, 10);
        DownloadManager dm = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        Cursor c = dm.query(new DownloadManager.Query());
        long id = -1;
        while (c.moveToNext()) id = c.getLong(c.getColumnIndex(DownloadManager.COLUMN_ID));
        DownloadManager.Request request = shadowOf(dm).getRequest(id);
        assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/report.pdf", shadowOf(request).getDestination().getPath());
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        idle();
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(dm.getUriForDownloadedFile(id), view.getData());
        return view;
    }

    @Test
    public void downloadAsksForStorageThenSavesAndOpensTheFile() {
        String url = "http://web.storefront.example/files/report.pdf";
        web.getDownloadListener().onDownloadStart(url, "ua", "", "application/pdf", 10);
        assertEquals(MainActivity.RECODE_FILE_SAVE, shadowOf(activity).getLastRequestedPermission().requestCode);
        DownloadManager dm = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(0, shadowOf(dm).getRequestCount());

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertEquals("application/pdf", download(url, "application/pdf").getType());
        assertEquals("*/*", download(url, null).getType());
    }
}
