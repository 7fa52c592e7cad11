/*
 * Shares two static values across the app, the WeChat API handle and the error-report address, and
 * sends error text to that address. sendErrMsg runs post on a new thread and joins it, so the
 * caller blocks until the request ends and any exception from it is rethrown. post sends androidId
 * and msg as a UTF-8 form body and treats every status other than 200 as a failure.
 */
package com.talvaro.wstoolkit.toolkit;

import com.talvaro.wstoolkit.MainActivity;
import com.tencent.mm.opensdk.openapi.IWXAPI;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * 公共工具。
 */
public class U {
    public static IWXAPI wxApi;             //微信接口，MainActivity创建
    /**
     * Read again on every post, so it can be pointed elsewhere before sending; the system
     * property, when set, replaces the default.
     */
    public static String errUrl = System.getProperty("wstoolkit.errUrl", "http://web.storefront.example/err");     //异常信息提交地址

    /**
     * 提交异常信息，失败时抛出异常。网络请求不能在主线程进行，在子线程中发送并等待结果。
     */
    public static void sendErrMsg(final String msg) throws Exception {
        // A one-slot array lets the worker thread hand its exception back; join guarantees that
        // its write is visible here.
        final Exception[] err = new Exception[1];
        Thread sender = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    post(msg);
                } catch (Exception e) {
                    err[0] = e;
                }
            }
        });
        sender.start();
        sender.join();
        if (err[0] != null) {
            throw err[0];
        }
    }

    private static void post(String msg) throws IOException {
        HttpURLConnection con = (HttpURLConnection) new URL(errUrl).openConnection();
        // Connect and read each give up after 5000 ms, which limits how long the joined caller can
        // wait.
        con.setConnectTimeout(5000);
        con.setReadTimeout(5000);
        con.setRequestMethod("POST");
        con.setDoOutput(true);
        con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=utf-8");
        // Both values are URL-encoded, so an & or = inside msg cannot split the form fields.
        String body = "androidId=" + URLEncoder.encode(String.valueOf(MainActivity.androidId), "utf-8")
                + "&msg=" + URLEncoder.encode(msg, "utf-8");
        OutputStream out = con.getOutputStream();
        out.write(body.getBytes("utf-8"));
        out.close();
        // getResponseCode completes the request; the connection is closed before the status is
        // checked, so a failing status still releases it.
        int code = con.getResponseCode();
        con.disconnect();
        if (code != 200) {
            throw new IOException("异常信息提交失败：" + code);
        }
    }
}
