/*
 * Bridge whose @JavascriptInterface methods can be called by page script in the app's WebView to
 * reach payment, login, sharing, clipboard and image-saving features, all through static members
 * of MainActivity. Results go back either as return values or by loading "javascript:" calls such
 * as paidConfirm() and downloadImgFinish() into MainActivity.webView. Some features need calls in
 * a set order. beginLoadImg clears the URL list, putImgUrl fills it from Java, and getImgUrl
 * returns it and empties it. saveUrlImgs starts one background download; isOverOfImgDownload
 * reports when it ends, and saveFiles holds its paths until clearFileOfImgDownload. When storage
 * permission is missing, shareCdToWx(text, imgs, type) keeps its arguments in fields so the
 * no-argument shareCdToWx can finish the share later.
 */
package com.talvaro.wstoolkit.js;

import android.Manifest;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.FileProvider;
import android.util.Base64;
import android.util.Log;
import android.webkit.JavascriptInterface;

import cn.jpush.android.api.JPushInterface;

import com.alipay.sdk.app.PayTask;
import com.google.gson.Gson;
import com.sch.share.Options;
import com.sch.share.WXShareMultiImageHelper;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.talvaro.wstoolkit.MainActivity;
import com.talvaro.wstoolkit.toolkit.U;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class JSMethod {
    private static String TAG = "JS回调方法";
    /**
     * URLs gathered by putImgUrl; getImgUrl hands them out and then clears them.
     */
    private List<String> imgUrl = new ArrayList<>();
    private static final int REQUEST_EXTERNAL_STORAGE = 1;
    private static String[] PERMISSIONS_STORAGE = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };
    /**
     * Image count the page sets through setSelectedImgNum; this class only stores it.
     */
    public static int selectedImgNum;
    /**
     * Together with imgs and type, holds the share text while storage permission is pending, so
     * the no-argument shareCdToWx can read it back.
     */
    private String copyStr;

    private Gson gson = new Gson();
    /**
     * The running download thread of saveUrlImgs, or null when none is running; a non-null value
     * blocks a second download.
     */
    private Thread imgLoader;
    /**
     * Comma-joined paths of the images last saved by saveUrlImgs, each followed by a comma, e.g.
     * "/a/x,/a/y,"; null after clearFileOfImgDownload.
     */
    public static String saveFiles;
    /**
     * Last count given to setUnreadNum; it stays -1 until set and is reset to -1 after any
     * negative count.
     */
    private int unreadNum = -1;
    private String[] imgs;
    private int type;

    @JavascriptInterface
    public void sacnBarcode() {
        // Opens the scanner screen for a result under RECODE_SCAN_BARCODE, so the outcome reaches
        // MainActivity's result callback and not this method.
        Intent i = new Intent(MainActivity.self, QrCodeScannerActivity.class);
        MainActivity.self.startActivityForResult(i, MainActivity.RECODE_SCAN_BARCODE);
    }

    /**
     * Set true by showWxPay after a WeChat payment request is sent, and returned by isPaying.
     */
    public static boolean paying;

    /**
     * 启动微信支付
     */
    @JavascriptInterface
    public void showWxPay(String args) {
        Log.i(TAG, "微信支付调起参数：" + args);
        // Parses the JSON argument into a map and copies the values under appid, partnerid,
        // prepayid, package, noncestr, timestamp and sign into the request; a missing key leaves
        // that field null.
        Map<String, String> map = gson.fromJson(args, Map.class);
        PayReq request = new PayReq();
        request.appId = map.get("appid");
        request.partnerId = map.get("partnerid");
        request.prepayId = map.get("prepayid");
        request.packageValue = map.get("package");
        request.nonceStr = map.get("noncestr");
        request.timeStamp = map.get("timestamp");
        request.sign = map.get("sign");
        U.wxApi.sendReq(request);
        // Set only after sendReq returns, so isPaying stays false if building or sending the
        // request throws.
        paying = true;
    }

    /**
     * 启动支付宝支付
     *
     * @param orderInfo
     */
    @JavascriptInterface
    public void showAliPay(final String orderInfo) {
        Log.i(TAG, "支付宝支付调起参数：" + orderInfo);
        // payV2 blocks until the Alipay flow ends, so it runs on a new thread and reports back
        // through aliHandler instead of returning a value.
        Runnable payRunnable = new Runnable() {

            @Override
            public void run() {
                PayTask alipay = new PayTask(MainActivity.self);
                Map<String, String> result = alipay.payV2(orderInfo, true);

                // The result map travels as msg.obj, but the handler only checks what == 1 and
                // never reads it.
                Message msg = new Message();
                msg.what = 1;
                msg.obj = result;
                aliHandler.sendMessage(msg);
            }
        };
        Thread payThread = new Thread(payRunnable);
        payThread.start();
    }

    /**
     * 判断是否处于支付过程中，如果调起支付之前就返回false为不需要等支付完成。
     *
     * @return
     */
    @JavascriptInterface
    public boolean isPaying() {
        return paying;
    }

    /**
     * A Handler made with the no-argument constructor runs handleMessage on the looper of the
     * thread that built this object, and that is where the page's paidConfirm() gets called.
     */
    private Handler aliHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    MainActivity.webView.loadUrl("javascript:paidConfirm()");
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * 控制手机闲聊共享可用的图片选择数量。
     */
    @JavascriptInterface
    public void setSelectedImgNum(int num) {
        JSMethod.selectedImgNum = num;
    }

    /**
     * 设置新消息数量
     */
    @JavascriptInterface
    public void setUnreadNum(int num) {
        unreadNum = num;
        MainActivity.self.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Runs on the UI thread because the badge is a view. For example, 1500 shows
                // "...", 42 shows 42, and -5 stores -1 and sets the badge number to 0.
                if (unreadNum > 999) {
                    MainActivity.self.messageCount.setBadgeText("...");
                } else if (unreadNum < 0) {
                    unreadNum = -1;
                    MainActivity.self.messageCount.setBadgeNumber(0);
                } else {
                    MainActivity.self.messageCount.setBadgeNumber(unreadNum);
                }
            }
        });
    }

    @JavascriptInterface
    public int getUnreadNum() {
        return unreadNum;
    }

    /**
     * 微信授权
     *
     * @param state 响应接收状态，为 l 时附加极光推送注册ID
     */
    @JavascriptInterface
    public void wxOauth(final String state) {
        // The state must not be null, since equals is called on it.
        SendAuth.Req request = new SendAuth.Req();
        request.scope = "snsapi_userinfo";
        // For state "l" the JPush registration ID is fetched, kept in MainActivity.jgId and
        // appended, so the state becomes "l" followed by that ID.
        if (state.equals("l")) {
            MainActivity.jgId = JPushInterface.getRegistrationID(MainActivity.self);
            request.state = state + MainActivity.jgId;
        } else {
            request.state = state;
        }
        Log.i(TAG, "调起微信授权，State：" + request.state);
        U.wxApi.sendReq(request);
    }

    /**
     * 微信分享网页
     */
    @JavascriptInterface
    public void wxShare(String url, String title, String content, String imgUrl, String jg, String shareType) throws Exception {
        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = url;
        WXMediaMessage msg = new WXMediaMessage(webpage);
        msg.title = title;
        msg.description = content;
        // A thumbnail is tried only for a non-empty image URL; if the download fails, the page is
        // still shared, just without one.
        if (imgUrl != null && imgUrl.length() > 0) {
            Bitmap bitmap = getBitmap(imgUrl);
            if (bitmap != null) {
                // The format comes from the text after the last dot, so "a/b.PNG" gives "png". A
                // URL with no dot makes lastIndexOf return -1, so the whole URL is used and WEBP
                // is chosen. Passing true recycles the bitmap after compression.
                msg.thumbData = bmpToByteArray(bitmap, true, imgUrl.substring(imgUrl.lastIndexOf(".") + 1).toLowerCase());
            } else {
                Log.e(TAG, "图片下载失败：" + imgUrl);
            }
        }

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // Tags the request with "webpage" followed by the current time in milliseconds.
        req.transaction = buildTransaction("webpage");
        req.message = msg;
        // Only the exact string "timeline" posts to Moments; any other non-null value goes to a
        // chat session, and shareType must not be null.
        if (shareType.equals("timeline")) {
            req.scene = SendMessageToWX.Req.WXSceneTimeline;
        } else {
            req.scene = SendMessageToWX.Req.WXSceneSession;
        }
        req.userOpenId = jg;
        U.wxApi.sendReq(req);
    }

    /**
     * 分享CD到微信
     *
     * @param shareText 分享文字
     * @param imgs      图片Base64文本
     * @param shareType 分享类型，朋友圈或会话
     */
    @JavascriptInterface
    public void shareCdToWx(final String shareText, final String[] imgs, final int shareType) {
        // Without storage permission the arguments are parked in fields, and the share is left for
        // the no-argument overload to finish after the permission request.
        if (!requestStoragePermission()) {
            copyStr = shareText;
            this.imgs = imgs;
            this.type = shareType;
            return;
        }
        wxHelperShare(shareText, imgs, shareType);
    }

    /**
     * 显示菜单，并且触发商店界面
     */
    @JavascriptInterface
    public void menuToShop() {
        // Posting to the WebView runs the click on the UI thread, where a view click must happen.
        MainActivity.webView.post(new Runnable() {
            @Override
            public void run() {
                MainActivity.self.shopBtn.performClick();
            }
        });
    }

    /**
     * 获取CD状态
     */
    @JavascriptInterface
    public int getCdState() {
        return MainActivity.cdState;
    }

    @JavascriptInterface
    public String getImgUrl() {
        // Returns the collected URLs as a JSON array, e.g. ["u1","u2"], and then empties the list,
        // so each URL is handed out once.
        String json = gson.toJson(imgUrl);
        Log.i(TAG, json);
        imgUrl.clear();
        return json;
    }

    @JavascriptInterface
    public void beginLoadImg() {
        // Empties the list so a new round of putImgUrl calls starts fresh.
        imgUrl.clear();
    }

    /**
     * 直接保存海报到手机
     *
     * @param base64Data 图片Base64文本
     * @param folderName 保存的文件名
     */
    @JavascriptInterface
    public String savePosterImg(String base64Data, String folderName) throws IOException {
        // Drops everything up to and including the first comma, so "data:image/png;base64,AAAA"
        // becomes "AAAA"; with no comma indexOf gives -1 and the whole string is decoded.
        String base64 = base64Data.substring(base64Data.indexOf(",") + 1);
        byte[] bytes = Base64.decode(base64.getBytes(), Base64.DEFAULT);
        // folderName becomes the file name inside the save folder.
        return saveImg(folderName, bytes);
    }

    /**
     * 保存URL地址图片到手机
     *
     * @param imgPath 图片地址
     */
    @JavascriptInterface
    public String saveUrlImg(String imgPath) throws IOException {
        // A random UUID with its dashes removed serves as the file name; if the download fails,
        // the method returns null and nothing is saved.
        String fileName = UUID.randomUUID().toString().replace("-", "");
        byte[] bit = downloadImg(imgPath);
        if (bit == null) {
            return null;
        }
        return saveImg(fileName, bit);
    }

    /**
     * 保存多图地址到手机
     *
     * @param imgPaths 以逗号分隔的图片地址
     */
    @JavascriptInterface
    public String saveUrlImgs(final String imgPaths) {
        Log.i(TAG, "将用户从其他网站选择的图片下载到存储中。");
        // When read permission is missing, camera, read and write permissions are requested under
        // RECODE_FILE_READ, and the page gets a message string instead of a started download.
        if (MainActivity.self.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            Log.i(TAG, "从手机存储加载文件时，未授予存储访问权。");
            MainActivity.self.requestPermissions(new String[]{Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE}, MainActivity.RECODE_FILE_READ);
            return "无法访问手机存储。";
        }
        // Only one download thread runs at a time; while one exists, the call returns the busy
        // message and ignores imgPaths.
        if (imgLoader == null) {
            imgLoader = new Thread(new Runnable() {
                @Override
                public void run() {
                    // Each comma-separated URL is fetched in turn, and failed downloads or saves
                    // are skipped. So "a,b" with b failing leaves saveFiles as one path plus a
                    // trailing comma.
                    String[] urls = imgPaths.split(",");
                    StringBuilder saveFileNames = new StringBuilder();
                    for (String url : urls) {
                        byte[] bit = downloadImg(url);
                        if (bit != null) {
                            try {
                                String fileName = UUID.randomUUID().toString().replace("-", "");
                                saveFileNames.append(saveImg(fileName, bit));
                                saveFileNames.append(",");
                            } catch (IOException e) {
                                Log.e(TAG, "下载图片时发生异常。", e);
                            }
                        }
                    }
                    // saveFiles is assigned before imgLoader is cleared and before the page is
                    // told the download finished.
                    saveFiles = saveFileNames.toString();
                    imgLoader = null;
                    // Page callbacks go through post because WebView methods such as loadUrl must
                    // be called on the UI thread.
                    MainActivity.webView.post(new Runnable() {
                        @Override
                        public void run() {
                            MainActivity.webView.loadUrl("javascript:warning('图片下载完成')");
                            MainActivity.webView.loadUrl("javascript:downloadImgFinish()");
                        }
                    });
                    Log.i(TAG, "图片下载完成。");
                }
            });
            imgLoader.start();
            return "图片下载中";
        } else {
            return "图片下载中，请稍后……";
        }
    }

    @JavascriptInterface
    public boolean isOverOfImgDownload() {
        // True whenever no download thread exists, including before the first saveUrlImgs call.
        return imgLoader == null;
    }

    @JavascriptInterface
    public void clearFileOfImgDownload() {
        saveFiles = null;
    }

    @JavascriptInterface
    public String getClipboard() {
        ClipboardManager cmb = (ClipboardManager) MainActivity.self.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = cmb.getPrimaryClip();
        // Returns "" when there is no clip, when the clip is empty, or when its first item has no
        // text.
        if (clip == null || clip.getItemCount() == 0) {
            return "";
        }
        ClipData.Item item = clip.getItemAt(0);
        if (item.getText() != null) {
            return item.getText().toString();
        }
        return "";
    }

    /**
     * 设置剪贴板内容
     */
    @JavascriptInterface
    public void setClipboard(String clipboardStr) {
        ClipboardManager cmb = (ClipboardManager) MainActivity.self.getSystemService(Context.CLIPBOARD_SERVICE);
        // "wxTool" is only the clip's label; the text is what gets pasted.
        ClipData clip = ClipData.newPlainText("wxTool", clipboardStr);
        cmb.setPrimaryClip(clip);
    }

    @JavascriptInterface
    public void clearCacheNow() {
        MainActivity.webView.post(new Runnable() {
            @Override
            public void run() {
                MainActivity.self.clearWebViewCache();
            }
        });
    }

    @JavascriptInterface
    public void errTest() {
        // Always throws, letting the page raise an uncaught exception on demand.
        throw new RuntimeException("未捕获异常测试。");
    }

    /**
     * 检查存储权限，未授予时发起申请。
     */
    @JavascriptInterface
    public boolean requestStoragePermission() {
        // Returns true only when read permission is already granted. Otherwise it starts a request
        // under RECODE_WX_SHARE and returns false at once, without waiting for the answer.
        if (MainActivity.self.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // 申请权限。
            MainActivity.self.requestPermissions(PERMISSIONS_STORAGE, MainActivity.RECODE_WX_SHARE);
            return false;
        } else {
            return true;
        }
    }

    /**
     * Writes the bytes to fileName inside the "111" folder of external storage, registers the file
     * with MediaStore and a media-scan broadcast, and returns its absolute path.
     */
    private String saveImg(String fileName, byte[] bit) throws IOException {
        // This only asks for write permission and does not wait, so the write below can still fail
        // with an IOException while the request is pending.
        verifyStoragePermissions();
        File file = new File(Environment.getExternalStorageDirectory() + "/111");
        if (!file.exists()) {
            file.mkdirs();
        }
        File f = new File(file, fileName);
        // Canonical paths resolve "..", so a name like "../x" resolves outside the folder and is
        // rejected with an IOException before anything is written.
        String basePath = file.getCanonicalPath() + File.separator;
        if (!f.getCanonicalPath().startsWith(basePath)) {
            throw new IOException("Invalid file name: " + fileName);
        }
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(bit);
            out.flush();
        }
        Log.i(TAG, f.getAbsolutePath());
        // Built after the write, so the recorded size is the file's real length.
        ContentValues values = getImageContentValues(f, System.currentTimeMillis());
        MainActivity.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        MainActivity.self.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(f)));
        return f.getAbsolutePath();
    }


    /**
     * Each file is described as image/jpeg with orientation 0 and the given time for its taken,
     * modified and added dates. The size is read from the file, so call this after the file is
     * written.
     */
    public static ContentValues getImageContentValues(File file, long time) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, file.getName());
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, file.getName());
        values.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
        values.put(MediaStore.Images.ImageColumns.DATE_TAKEN, time);
        values.put(MediaStore.MediaColumns.DATE_MODIFIED, time);
        values.put(MediaStore.MediaColumns.DATE_ADDED, time);
        values.put(MediaStore.Images.ImageColumns.ORIENTATION, 0);
        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        values.put(MediaStore.MediaColumns.SIZE, file.length());
        return values;
    }

    public byte[] downloadImg(String url) {
        // URL-decodes the address first, so for example "%2F" becomes "/" before parsing.
        String imgUrl = Uri.decode(url);
        Log.d(TAG, "下载图片：" + imgUrl);

        HttpURLConnection connection = null;
        // 以流的方式读取资源
        InputStream inputStream = null;
        ByteArrayOutputStream outputStream = null;
        try {
            URL urlObj = new URL(imgUrl);
            connection = (HttpURLConnection) urlObj.openConnection();
            connection.setRequestMethod("GET");
            // Connecting and reading each give up after 5000 ms, which leads to the catch block
            // and a null result.
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            connection.connect();

            // Only status 200 yields bytes; any other status, or any exception, returns null.
            if (connection.getResponseCode() == 200) {
                inputStream = connection.getInputStream();// 获取流
                outputStream = new ByteArrayOutputStream();// 输出流

                // Reads in 8192-byte chunks into memory until read returns -1 at the end of the
                // stream.
                byte[] bytes = new byte[8192]; // 缓冲区大小
                int len = -1;
                while ((len = inputStream.read(bytes)) != -1) {
                    // 写入内存缓冲
                    outputStream.write(bytes, 0, len);
                }
                return outputStream.toByteArray();
            } else {
                Log.w(TAG, "网络连接失败----" + connection.getResponseCode());
            }
        } catch (Exception e) {
            Log.e(TAG, "下载图片时发生异常：" + e.toString());
        } finally {
            // Both streams are closed here whether or not the read succeeded.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    /**
     * 检查写存储权限，未授予时申请。
     */
    public static void verifyStoragePermissions() {
        try {
            // When write permission is missing, asks for both storage permissions under request
            // code 1. It returns without waiting, and any exception is printed and ignored.
            int permission = ActivityCompat.checkSelfPermission(MainActivity.self,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE);

            if (permission != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(MainActivity.self, PERMISSIONS_STORAGE,
                        REQUEST_EXTERNAL_STORAGE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 申请权限回调。
     */
    public void shareCdToWx() {
        // Resumes a parked share; if permission is still missing it asks again and returns,
        // keeping the parked arguments for the next try.
        Log.i(TAG, "申请权限回调。");
        if (!requestStoragePermission()) {
            return;
        }
        wxHelperShare(copyStr, imgs, type);
    }

    /**
     * Each Base64 string becomes a Bitmap; a string that decodes to something other than an image
     * gives a null entry.
     */
    private void wxHelperShare(String shareText, String[] imgs, int shareType) {
        Bitmap[] bitmaps = new Bitmap[imgs.length];
        for (int i = 0; i < imgs.length; i++) {
            bitmaps[i] = base64ToBitmap(imgs[i]);
        }
        // Type 1 shares to a chat session and also copies the text to the clipboard. Any other
        // type goes to Moments with the text auto-filled but not auto-posted, and a loading
        // indicator is shown.
        if (shareType == 1) {
            WXShareMultiImageHelper.shareToSession(MainActivity.self, bitmaps, shareText);
            setClipboard(shareText);
        } else {
            Options options = new Options();
            options.setText(shareText);
            options.setAutoFill(true);
            options.setAutoPost(false);
            options.setNeedShowLoading(true);
            WXShareMultiImageHelper.shareToTimeline(MainActivity.self, bitmaps, options);
        }
    }

    public static Bitmap base64ToBitmap(String base64Data) {
        // Expects raw Base64 with no "data:" prefix. Base64.decode throws IllegalArgumentException
        // on malformed input, and BitmapFactory returns null when the bytes are not an image.
        byte[] bytes = Base64.decode(base64Data, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    /**
     * 通过Intent分享图片到微信朋友圈
     */
    private void wxIntentShare() {
        // Sends the single fixed file /sdcard/111/tt.png straight to WeChat's Moments share
        // screen, as a content URI from the FileProvider with authority com.talvaro.wstoolkit,
        // granting read and write access to it.
        Intent intent = new Intent();
        ComponentName comp = new ComponentName("com.tencent.mm", "com.tencent.mm.ui.tools.ShareToTimeLineUI");
        intent.setComponent(comp);
        intent.setAction(Intent.ACTION_SEND_MULTIPLE);
        intent.setType("image/*");
        ArrayList<Uri> imageArray = new ArrayList<Uri>();
        File file = new File("/sdcard/111/tt.png");
        Log.i(TAG, file.exists() + ":");
        Uri contentUri = FileProvider.getUriForFile(MainActivity.self, "com.talvaro.wstoolkit", file);
        String contenturi = contentUri.getPath();
        Log.i(TAG, contentUri.toString());
        Log.i(TAG, new File(contenturi).exists() + ":" + contenturi);
        imageArray.add(contentUri);

        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, imageArray);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        MainActivity.self.startActivity(intent);
    }

    /**
     * A URL that does not start with "http" is treated as a site path and prefixed with a fixed
     * site address. The connection times out after 5 seconds, and any status other than 200
     * returns null.
     */
    private Bitmap getBitmap(String urlString) throws IOException {
        // 判断urlString是否为全路径（http://www.com）
        boolean isUrlFull = urlString.startsWith("http");
        Bitmap bitmap = null;
        // 判断是否是全路径，如果不是则在前面拼上站点地址
        String fullUrlString = isUrlFull ? urlString : "http://web.toolkit.example" + urlString;
        // 首先实例化URL
        URL url = new URL(fullUrlString);
        // 打开http连接
        HttpURLConnection con = (HttpURLConnection) url.openConnection();
        // 设置连接超时
        con.setConnectTimeout(5 * 1000);
        // 以Get方式发起请求
        con.setRequestMethod("GET");
        // 得到系统返回的响应状态码
        int responseCode = con.getResponseCode();
        // 判断请求是否成功
        if (responseCode == 200) {

            // 获取返回的数据，这里是一个图片，用InputStream流来接
            InputStream inputStream = con.getInputStream();

            // 开始解析位图
            bitmap = BitmapFactory.decodeStream(inputStream);
            inputStream.close();
        }
        // The connection is disconnected on both the success and the non-200 paths before the
        // bitmap, or null, is returned.
        con.disconnect();
        return bitmap;
    }

    /**
     * bitmap按后缀压缩为字节数组
     *
     * @param bitmap
     * @return
     */
    private static byte[] bmpToByteArray(Bitmap bitmap, final boolean needRecycle, String postfix) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // "png" is compressed losslessly (PNG ignores the quality value of 100), "jpg" or "jpeg"
        // as JPEG at quality 50, and anything else as WEBP at quality 50.
        if (postfix.equals("png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
        } else if (postfix.equals("jpg") || postfix.equals("jpeg")) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 50, output);
        } else {
            bitmap.compress(Bitmap.CompressFormat.WEBP, 50, output);
        }
        // A recycled bitmap can no longer be drawn, so callers pass true only when they won't use
        // it again.
        if (needRecycle) {
            bitmap.recycle();
        }

        byte[] result = output.toByteArray();
        output.close();
        return result;
    }

    private String buildTransaction(final String type) {
        // Appends the current time in milliseconds to type, or returns the time alone for a null
        // type, giving a time-based tag.
        return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }

    /**
     * Not exposed to the page; Java code adds URLs here for getImgUrl to return.
     */
    public void putImgUrl(String url) {
        imgUrl.add(url);
    }
}
