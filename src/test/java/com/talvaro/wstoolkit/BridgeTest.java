/*
 * Tests the JavaScript bridge that MainActivity exposes as android. Tests call JSMethod directly
 * and check what reaches the page through lastUrl, toasts, files, broadcasts and the media store.
 * storage grants read and write storage permission and replaces the MediaStore provider with
 * LegacyMedia, which records every inserted row so that saved paths can be checked; its queries
 * return null. The areas covered are barcode scanning, Alipay, the unread badge, saving posters
 * and downloaded images, the clipboard, clearing the WebView cache and asking for storage
 * permission.
 */
package com.talvaro.wstoolkit;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;

import com.talvaro.wstoolkit.js.JSMethod;
import com.talvaro.wstoolkit.js.QrCodeScannerActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** The JavaScript bridge `android`. */
public class BridgeTest extends AppTest {
    /** The host's MediaStore as a device keeps it for an app with legacy storage (target 28): rows keep their _data. */
    public static class LegacyMedia extends ContentProvider {
        /**
         * Static so the test can read the rows that the provider instance received; storage clears
         * it before each use.
         */
        static final List<ContentValues> rows = new ArrayList<>();
        public boolean onCreate() { return true; }
        /**
         * Ids follow insertion order, 1, 2, 3…, so the first saved image gets id 1.
         */
        public Uri insert(Uri uri, ContentValues values) { rows.add(values); return ContentUris.withAppendedId(uri, rows.size()); }
        public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
        public String getType(Uri uri) { return null; }
        public int delete(Uri uri, String s, String[] a) { return 0; }
        public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    private void storage() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        LegacyMedia.rows.clear();
        // Registers LegacyMedia under the MediaStore authority, in place of the host's store, for
        // the rest of the test.
        Robolectric.setupContentProvider(LegacyMedia.class, MediaStore.AUTHORITY);
    }

    @Test
    public void scannerOpensAndHandsItsTextToThePage() {
        js.sacnBarcode();
        // Takes the started scan request, so the scanner can be built from its intent and its
        // result fed back.
        ShadowActivity.IntentForResult scan = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MainActivity.RECODE_SCAN_BARCODE, scan.requestCode);
        QrCodeScannerActivity scanner = Robolectric.buildActivity(QrCodeScannerActivity.class, scan.intent).setup().get();
        // Closing the scan view finishes the scanner; feeding its result back makes the page
        // reload the shop page.
        scanner.findViewById(R.id.close_barcode_view).performClick();
        assertTrue(scanner.isFinishing());
        shadowOf(activity).receiveResult(scan.intent, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        assertEquals("http://web.storefront.example/shop.html", lastUrl());
        // A successful scan returns its text under SCAN_RESULT; the text is shown in a toast and
        // passed to scanKdCallback as a quoted string.
        shadowOf(activity).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "SF1234"));
        assertEquals("扫描结果:SF1234", ShadowToast.getTextOfLatestToast());
        assertEquals("javascript:scanKdCallback(\"SF1234\")", lastUrl());
    }

    @Test
    public void aliPayRunsOffTheUiThreadThenConfirms() throws Exception {
        ShadowSystemClock.advanceBy(Duration.ofSeconds(5));
        js.showAliPay("app_id=2021&biz_content=%7B%7D&sign=x");
        // Polls up to 300 times at 100 ms, about 30 s, running the looper each time, because the
        // payment call runs on another thread and posts its result back.
        for (int i = 0; i < 300 && !"javascript:paidConfirm()".equals(lastUrl()); i++) {
            Thread.sleep(100);
            idle();
        }
        assertEquals("javascript:paidConfirm()", lastUrl());
    }

    @Test
    public void unreadBadgeShowsNumberDotsOrNothing() {
        js.setUnreadNum(12);
        idle();
        assertEquals("12", activity.messageCount.getBadgeText());
        // At 1000 the badge shows "..." instead of digits, while getUnreadNum still returns 1000.
        js.setUnreadNum(1000);
        idle();
        assertEquals("...", activity.messageCount.getBadgeText());
        assertEquals(1000, js.getUnreadNum());
        // A negative value clears the badge text and is stored as -1.
        js.setUnreadNum(-5);
        idle();
        assertNull(activity.messageCount.getBadgeText());
        assertEquals(-1, js.getUnreadNum());
    }

    @Test
    public void posterIsSavedInFolder111AndNamesLeavingItAreRefused() throws Exception {
        storage();
        // The base64 part of the data URL is decoded and written under folder 111 of external
        // storage, with the given name.
        String path = js.savePosterImg("data:image/png;base64," + PNG, "poster.png");
        assertEquals(Environment.getExternalStorageDirectory() + "/111/poster.png", path);
        assertArrayEquals(Base64.decode(PNG, Base64.DEFAULT), Files.readAllBytes(new File(path).toPath()));
        // The absolute path is registered in the store's _data column, as legacy storage keeps it.
        assertEquals(path, LegacyMedia.rows.get(0).getAsString(MediaStore.MediaColumns.DATA));
        assertEquals("file://" + path, shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1).getData().toString());
        try {
            // A name with ../ would land outside 111, so the save must throw IOException and leave
            // no escaped.png in the storage root.
            js.savePosterImg("data:image/png;base64," + PNG, "../escaped.png");
            fail();
        } catch (IOException refused) {
            assertFalse(new File(Environment.getExternalStorageDirectory(), "escaped.png").exists());
        }
    }

    @Test
    public void urlImagesAreDownloadedAndSaved() throws Exception {
        // Before storage permission and the provider are set up, the bridge answers with the
        // no-storage message instead of downloading.
        assertEquals("无法访问手机存储。", js.saveUrlImgs(local("/a.png")));
        storage();
        served.put("/a.png", Base64.decode(PNG, Base64.DEFAULT));
        served.put("/slow.png", Base64.decode(PNG, Base64.DEFAULT));
        // A 404 from the server yields null and adds no row.
        assertNull(js.saveUrlImg(local("/none.png")));
        String one = js.saveUrlImg(local("/a.png"));
        // Saved names are 32 hex characters with no extension, under 111.
        assertTrue(one, one.matches(".*/111/[0-9a-f]{32}"));
        // The slow path keeps the first batch running, so the second request, made meanwhile, gets
        // the busy message.
        assertEquals("图片下载中", js.saveUrlImgs(local("/slow.png") + "," + local("/a.png")));
        assertEquals("图片下载中，请稍后……", js.saveUrlImgs(local("/a.png")));
        while (!js.isOverOfImgDownload()) Thread.sleep(50);
        idle();
        // When the batch ends, the page's downloadImgFinish is called, and saveFiles holds both
        // saved paths separated by a comma.
        assertEquals("javascript:downloadImgFinish()", lastUrl());
        assertEquals(2, JSMethod.saveFiles.split(",").length);
        js.clearFileOfImgDownload();
        assertNull(JSMethod.saveFiles);
        // Three rows: one from saveUrlImg and two from the batch; the refused request added none.
        assertEquals(3, LegacyMedia.rows.size());
    }

    @Test
    public void clipboardReadsEmptyThenWhatWasSet() {
        // An empty clipboard reads as "", not null.
        assertEquals("", js.getClipboard());
        js.setClipboard("单号 SF1234");
        assertEquals("单号 SF1234", js.getClipboard());
    }

    @Test
    public void clearCacheNowClearsTheWebView() {
        // Creates webview.db so that clearCacheNow can be seen deleting it along with the
        // WebView's cache, history and form data.
        activity.openOrCreateDatabase("webview.db", 0, null).close();
        js.clearCacheNow();
        idle();
        assertTrue(web.wasClearCacheCalled() && web.wasClearHistoryCalled() && web.wasClearFormDataCalled());
        assertFalse(activity.getDatabasePath("webview.db").exists());
    }

    @Test
    public void storagePermissionIsAskedForUntilGranted() {
        // Without the grant it returns false and asks under RECODE_WX_SHARE; once those
        // permissions are granted it returns true.
        assertFalse(js.requestStoragePermission());
        assertEquals(MainActivity.RECODE_WX_SHARE, shadowOf(activity).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertTrue(js.requestStoragePermission());
    }
}
