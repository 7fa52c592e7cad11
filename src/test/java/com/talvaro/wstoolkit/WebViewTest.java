/*
 * Drives the app's web view as the platform would, calling its download listener, WebViewClient
 * and WebChromeClient directly, and checks what comes back. The DownloadHost shadow, registered
 * through @Config, answers a finished download's type from its request. This lets the view intent
 * the app opens after a download carry the type that request was given.
 */
package com.talvaro.wstoolkit;

import android.Manifest;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.webkit.JsResult;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebViewClient;

import com.talvaro.wstoolkit.js.JSMethod;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDownloadManager;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The web view: links, requests, errors, downloads and the file chooser. */
@Config(shadows = WebViewTest.DownloadHost.class)
public class WebViewTest extends AppTest {

    /** The host's DownloadManager, answering a finished download's type as the request gave it. */
    @Implements(DownloadManager.class)
    public static class DownloadHost extends ShadowDownloadManager {
        /**
         * ShadowDownloadManager keeps each enqueued request by id; this reads back the MIME type
         * set on it, so a request that set none gives null.
         */
        @Implementation
        protected String getMimeTypeForDownloadedFile(long id) {
            CharSequence type = shadowOf(getRequest(id)).getMimeType();
            return type == null ? null : type.toString();
        }
    }

    /**
     * Precondition: storage permission is already granted, or nothing is enqueued. Starts a
     * download, completes it by hand and returns the ACTION_VIEW intent the app then starts, so
     * the caller can check its type.
     */
    private Intent download(String url, String mime) {
        web.getDownloadListener().onDownloadStart(url, "ua", "", mime, 10);
        DownloadManager dm = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        Cursor c = dm.query(new DownloadManager.Query());
        // Keeps the id of the last row the query returns, taken here as the request just enqueued.
        long id = -1;
        while (c.moveToNext()) id = c.getLong(c.getColumnIndex(DownloadManager.COLUMN_ID));
        DownloadManager.Request request = shadowOf(dm).getRequest(id);
        // Both URLs passed in end in report.pdf, so the file is expected under that name in the
        // public Downloads directory.
        assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/report.pdf", shadowOf(request).getDestination().getPath());
        // Marking the request successful and broadcasting ACTION_DOWNLOAD_COMPLETE with its id
        // stands for a finished download; idle() lets the app's receiver handle it before the
        // started activity is read.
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
        // Without WRITE_EXTERNAL_STORAGE the listener asks for it with RECODE_FILE_SAVE and
        // enqueues nothing; even after the grant, a blob: URL enqueues nothing.
        assertEquals(MainActivity.RECODE_FILE_SAVE, shadowOf(activity).getLastRequestedPermission().requestCode);
        DownloadManager dm = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(0, shadowOf(dm).getRequestCount());

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        web.getDownloadListener().onDownloadStart("blob:http://web.storefront.example/1", "ua", "", "application/pdf", 10);
        assertEquals(0, shadowOf(dm).getRequestCount());
        assertEquals("application/pdf", download(url, "application/pdf").getType());
        assertEquals("*/*", download(url, null).getType());
    }

    /**
     * getUrl gives the parsed URL, getRequestHeaders a one-entry Accept map whose value may be
     * null, and every other method answers false, so besides these two only boolean methods may be
     * called on it.
     */
    private WebResourceRequest request(String url, String accept) {
        return (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[]{WebResourceRequest.class},
                (p, m, a) -> m.getName().equals("getUrl") ? Uri.parse(url) : m.getName().equals("getRequestHeaders") ? Collections.singletonMap("Accept", accept) : false);
    }

    @Test
    public void offSiteLinksGoToThePageAndOthersAreRefused() {
        WebViewClient client = web.getWebViewClient();
        // A storefront address in the query string does not make a link on-site.
        assertTrue(client.shouldOverrideUrlLoading(MainActivity.webView, request("http://news.example/?r=http://web.storefront.example", "*/*")));
        assertTrue(client.shouldOverrideUrlLoading(MainActivity.webView, request("https://news.example/a", "*/*")));
        assertEquals("iframeLoad(" + JSONObject.quote("https://news.example/a") + ")", web.getLastEvaluatedJavascript());
        assertTrue(client.shouldOverrideUrlLoading(MainActivity.webView, request("tel:10086", "*/*")));
        assertTrue(client.shouldOverrideUrlLoading(MainActivity.webView, request("http://web.storefront.example/go?to=127.0.0.1", "*/*")));
        assertFalse(client.shouldOverrideUrlLoading(MainActivity.webView, request("http://web.storefront.example/friend.html", "*/*")));
        assertEquals("iframeLoad(" + JSONObject.quote("https://news.example/a") + ")", web.getLastEvaluatedJavascript());
    }

    @Test
    public void imageRequestsAreCollectedAndLocalOnesAnsweredEmpty() throws Exception {
        WebViewClient client = web.getWebViewClient();
        // The URL put before beginLoadImg is absent from the list read later, so beginLoadImg
        // starts a fresh collection.
        js.putImgUrl("http://web.storefront.example/old.png");
        js.beginLoadImg();
        assertNull(client.shouldInterceptRequest(MainActivity.webView, request("http://web.storefront.example/a.jpg", "*/*")));
        client.shouldInterceptRequest(MainActivity.webView, request("http://web.storefront.example/b.png", "*/*"));
        // A URL with no image extension still counts when its Accept header names an image type;
        // app.js and app.css are not collected.
        client.shouldInterceptRequest(MainActivity.webView, request("http://web.storefront.example/pic?id=3", "image/webp,*/*"));
        client.shouldInterceptRequest(MainActivity.webView, request("http://web.storefront.example/app.js", "*/*"));
        assertNull(client.shouldInterceptRequest(MainActivity.webView, request("http://web.storefront.example/app.css", null)));
        assertEquals(0, client.shouldInterceptRequest(MainActivity.webView, request("http://127.0.0.1:8080/x.js", "*/*")).getData().available());
        assertEquals(0, client.shouldInterceptRequest(MainActivity.webView, request("data:text/plain,x", "*/*")).getData().available());
        assertEquals("[\"http://web.storefront.example/a.jpg\",\"http://web.storefront.example/b.png\",\"http://web.storefront.example/pic?id\\u003d3\"]", js.getImgUrl());
        assertEquals("[]", js.getImgUrl());
    }

    @Test
    public void pageErrorsGoToThePageAndAlertsAreConfirmed() {
        web.getWebViewClient().onReceivedError(MainActivity.webView, request("http://web.storefront.example/x", "*/*"), new WebResourceError() {
            public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
            public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
        });
        assertEquals("javascript:webViewErr(\"net::ERR_NAME_NOT_RESOLVED\")", lastUrl());
        // The receiver does nothing; getResult is true only because the client confirmed the
        // alert.
        JsResult alert = new JsResult(r -> { });
        web.getWebChromeClient().onJsAlert(MainActivity.webView, "http://web.storefront.example/", "hi", alert);
        assertTrue(alert.getResult());
    }

    @Test
    public void chooserAnswersByPermissionAndDownloadedFiles() {
        List<Uri[]> answers = new ArrayList<>();
        // Without READ_EXTERNAL_STORAGE the callback gets an empty array at once and
        // RECODE_FILE_READ is requested; answers holds one array per call, in call order.
        web.getWebChromeClient().onShowFileChooser(MainActivity.webView, answers::add, null);
        assertEquals(0, answers.get(0).length);
        assertEquals(MainActivity.RECODE_FILE_READ, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertTrue(Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions).contains(Manifest.permission.READ_EXTERNAL_STORAGE));

        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        JSMethod.saveFiles = "/sdcard/111/a,/sdcard/111/b,";
        web.getWebChromeClient().onShowFileChooser(MainActivity.webView, answers::add, null);
        assertEquals("[file:///sdcard/111/a, file:///sdcard/111/b]", Arrays.toString(answers.get(1)));
        assertNull(JSMethod.saveFiles);
        JSMethod.saveFiles = "";
        web.getWebChromeClient().onShowFileChooser(MainActivity.webView, answers::add, null);
        assertEquals(0, answers.get(2).length);
        assertNull(JSMethod.saveFiles);
    }
}
