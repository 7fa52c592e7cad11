/*
 * Hosts a web storefront in one full-screen WebView and links it to native features: a bottom menu
 * of five buttons that load pages, a JavaScript bridge object, a file chooser backed by the album
 * handler, DownloadManager downloads, barcode scan results, and WeChat and JPush setup. onCreate
 * runs its setup in a fixed order: crash handler, layout, static screen and resolver fields, menu,
 * WebView, WeChat, push, then the keyboard watcher, which needs the menu view already found. Much
 * state is public static (self, webView, jsMethod, screen sizes, cdState), so it can be reached
 * without an instance. Results come back by request code through onActivityResult and
 * onRequestPermissionsResult, and events are passed to the page by calling named JavaScript
 * functions.
 */
package com.talvaro.wstoolkit;

import android.Manifest;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.JsResult;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.talvaro.wstoolkit.adapter.AlbumHandler;
import com.talvaro.wstoolkit.js.JSMethod;
import com.talvaro.wstoolkit.toolkit.AppShortCutUtil;
import com.talvaro.wstoolkit.toolkit.JGMessageReceiver;
import com.talvaro.wstoolkit.toolkit.SPUtils;
import com.talvaro.wstoolkit.toolkit.U;
import com.talvaro.wstoolkit.toolkit.UncaughtErrHandler;
import com.talvaro.wstoolkit.wxapi.ViewService;

import org.json.JSONObject;

import java.io.ByteArrayInputStream;

import q.rorbin.badgeview.QBadgeView;

public class MainActivity extends AppCompatActivity {
    public static final String TAG = "主页面";
    /**
     * Request codes for activity and permission results. onActivityResult acts on RECODE_WX_SHARE,
     * RECODE_FILE_READ and RECODE_SCAN_BARCODE; onRequestPermissionsResult acts only on
     * RECODE_WX_SHARE; the download listener asks for storage permission with RECODE_FILE_SAVE.
     */
    public static final int RECODE_FLOAT_BTN = 1, RECODE_UPLOAD = 2, RECODE_FILE_SAVE = 3, RECODE_WX_SHARE = 4, RECODE_FILE_READ = 5, RECODE_SCAN_BARCODE = 6;      //默认回调
    /**
     * Keys stored through SPUtils. A crash message saved under UNCAUGHT_ERR is resent on the next
     * launch, and any non-null value under CLEAR_WEB_VIEW makes initWebView wipe the WebView data
     * once and then delete the key.
     */
    public static final String UNCAUGHT_ERR = "uncaughtErr", CLEAR_WEB_VIEW = "clearWebView"; //SP参数，出现WebView问题时，判断清除WebView
    /**
     * screenHeight6 is a sixth of the screen height in pixels, e.g. 1920 gives 320. top holds the
     * visible frame's top edge, taken in onWindowFocusChanged. cdState is 1 after the shop button
     * and 2 after the lower button, and the friend button's check listener sets it back to 1.
     */
    public static int screenWidth, screenHeight, screenHeight6, cdState = 1, top;       //屏幕尺寸信息，有备无患。判断当前是在看下架或者上架的商品
    /**
     * androidId is read from Settings.Secure in initErrUncaughtHandler, the first setup step in
     * onCreate; jgId is not assigned in this class.
     */
    public static String jgId, androidId;      //极光获取ID，安卓特征值
    /**
     * Set in onCreate to the newest instance; the file chooser callback uses it to check and
     * request permissions.
     */
    public static MainActivity self;
    /**
     * Assigned in initWebView and loaded by the menu buttons, the message intent, error reporting
     * and scan results.
     */
    public static WebView webView;
    public static ContentResolver contentResolver;                              //安卓内容适应器
    /**
     * Exposed to page script under the name "android". It also receives image URLs from
     * intercepted requests and runs the WeChat share when that result comes back.
     */
    public static JSMethod jsMethod;                                            //JS绑定方法
    /**
     * Registered in initWechat and unregistered in onDestroy.
     */
    private BroadcastReceiver receiver;         //微信相关监听注册
    /**
     * Registered at the end of initWebView; it opens each finished download whose URI can be
     * resolved.
     */
    private BroadcastReceiver downloadReceiver;         //下载完成监听
    public RadioButton shopBtn, lowerBtn, messageBtn, friendBtn, myBtn;         //底部菜单相关
    public View mainMenu;
    /**
     * openAlbum(multi) is called by the chooser, and again with its remembered isMulti after a
     * RECODE_FILE_READ result.
     */
    public AlbumHandler ah;                //相片管理器，处理上传图片相关
    public QBadgeView messageCount;                                 //消息个数显示控件
    /**
     * The pending chooser callback from the page. A new chooser request first answers any older
     * one with null so that earlier request does not stay open.
     */
    public ValueCallback<Uri[]> fileSelectedCallback;                      //选择文件回调

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Installed before setContentView so that a crash during layout inflation or later setup
        // reaches the handler and can be saved for resending.
        initErrUncaughtHandler();

        setContentView(R.layout.activity_main);

        // The static fields are filled before initKeyboardListener runs, because its layout check
        // reads screenHeight.
        self = this;
        DisplayMetrics dm = getResources().getDisplayMetrics();
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;
        // Computed once at start-up; the keyboard listener works out screenHeight / 6 again on
        // each check.
        screenHeight6 = screenHeight / 6;
        contentResolver = getContentResolver();

        ah = new AlbumHandler();

        Intent intent = getIntent();
        // initMenu must run before initKeyboardListener, which shows or hides mainMenu, and before
        // the message-intent check below, which uses messageBtn.
        initMenu();
        initWebView();
        initWechat();
        initJG();
        initKeyboardListener();

        //通过Action Type值判断添加打开的具体页面，从消息通知打开
        if ("message".equals(intent.getType())) {
            // setChecked fires the button's check listener, which swaps the icon, but not its
            // click listener. So the page is loaded on the next line, and this load replaces the
            // shop page that initWebView started.
            messageBtn.setChecked(true);
            webView.loadUrl("http://web.storefront.example/message.html");
        }

    }

    //未捕获异常处理
    private void initErrUncaughtHandler() {
        // The default handler covers threads created later; the current main thread also gets the
        // handler directly.
        Thread.setDefaultUncaughtExceptionHandler(UncaughtErrHandler.getInstance());
        Thread.currentThread().setUncaughtExceptionHandler(UncaughtErrHandler.getInstance());
        androidId = Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID);
        String msg = SPUtils.get(this, UNCAUGHT_ERR);
        try {
            // The key is removed only after sendErrMsg returns without throwing. If sending
            // throws, removal is skipped and the message is sent on the next launch.
            if (msg != null) {
                Log.i(TAG, "发现未提交异常信息。");
                U.sendErrMsg(msg);
                SPUtils.remove(this, UNCAUGHT_ERR);
                Log.w(TAG, "发送异常信息成功。");      //发送后清除异常信息
            }
        } catch (Exception e) {
            //不处理，留着以下次打开APP时发送
            Log.w(TAG, "补发异常信息失败。");

        }
    }


    /**
     * Detects the soft keyboard by measuring the window on every global layout. post defers the
     * measurement until the current layout pass is done. Example with screenHeight 1920 and
     * threshold 320: a keyboard leaving r.bottom at 1100 gives a gap of 820, so the menu is
     * hidden; with no keyboard and r.bottom at 1776 the gap is 144, so the menu is shown.
     */
    private void initKeyboardListener() {
        final View decorView = getWindow().getDecorView();
        decorView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        decorView.post(new Runnable() {
                            @Override
                            public void run() {
                                //判断窗口可见区域大小
                                Rect r = new Rect();
                                // r will be populated with the coordinates of your view that area still visible.
                                decorView.getWindowVisibleDisplayFrame(r);
                                //如果屏幕高度和Window可见区域高度差值小于整个屏幕高度的1/6，则表示软键盘隐藏，否则为显示状态
                                if ((screenHeight - r.bottom) < (screenHeight / 6)) {
                                    //处理隐藏
                                    mainMenu.setVisibility(View.VISIBLE);
                                } else {
                                    //处理显示
                                    mainMenu.setVisibility(View.GONE);

                                }

                            }
                        });
                    }
                });
    }

    /**
     * Turns off JPush debug logging, then starts the push service with this activity as context.
     */
    private void initJG() {
        JPushInterface.setDebugMode(false);
        JPushInterface.init(this);
    }

    /**
     * Each of the five buttons gets a click listener that loads its page and a check listener that
     * swaps its icon between the on and off drawables. Each icon is scaled to 66% of the
     * drawable's minimum size with int truncation, e.g. 90x90 becomes 59x59. The shop button
     * starts with its on icon and the others with off icons.
     */
    private void initMenu() {

        mainMenu = findViewById(R.id.mainMenu);

        shopBtn = findViewById(R.id.shopBtn);
        shopBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The shop and lower buttons load the same page and differ only in the cdState
                // they set first.
                cdState = 1;
                // Only the message button is unchecked here; the message button's own click
                // unchecks the other four.
                messageBtn.setChecked(false);
                webView.loadUrl("http://web.storefront.example/shop.html");
            }
        });
        // setBounds is needed because setCompoundDrawables, unlike the intrinsic-bounds variant,
        // draws a drawable at the bounds it already has.
        Drawable d = getResources().getDrawable(R.drawable.shop_on, this.getTheme());
        d.setBounds(0, 0, (int) (d.getMinimumWidth() * 0.66), (int) (d.getMinimumHeight() * 0.66));
        shopBtn.setCompoundDrawables(null, d, null, null);
        shopBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                Log.i("店铺按钮", "" + b);
                if (b) {
                    Drawable d = getResources().getDrawable(R.drawable.shop_on, getTheme());
                    d.setBounds(0, 0, (int) (d.getMinimumWidth() * 0.66), (int) (d.getMinimumHeight() * 0.66));
                    compoundButton.setCompoundDrawables(null, d, null, null);
                } else {
                    Drawable d = getResources().getDrawable(R.drawable.shop_off, getTheme());
                    d.setBounds(0, 0, (int) (d.getMinimumWidth() * 0.66), (int) (d.getMinimumHeight() * 0.66));
                    compoundButton.setCompoundDrawables(null, d, null, null);
                }
            }
        });

        lowerBtn = findViewById(R.id.lowerBtn);
        lowerBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cdState = 2;
                messageBtn.setChecked(false);
                webView.loadUrl("http://web.storefront.example/shop.html");
            }
        });
        d = getResources().getDrawable(R.drawable.down_off, this.getTheme());
        d.setBounds(0, 0, (int) (d.getMinimumWidth() * 0.66), (int) (d.getMinimumHeight() * 0.66));
        lowerBtn.setCompoundDrawables(null, d, null, null);
        lowerBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                Log.i("下架按钮", "" + b);
                if (b) {
                    Drawable d = getResources().getDrawable(R.drawable.down_on, getTheme());
                    d.setBounds(0, 0, (int) (d.getMinimumWidth() * 0.66), (int) (d.getMinimumHeight() * 0.66));
                    compoundButton.setCompoundDrawables(null, d, null, null);
                } else {
                    Drawable d = getResources().getDrawable(R.drawable.down_off, getTheme());
                    d.setBounds(0, 0, (int) (d.getMinimumWidth() * 0.66), (int) (d.getMinimumHeight() * 0.66));
                    compoundButton.setCompoundDrawables(null, d, null, null);
                }
            }
        });


        messageBtn = findViewById(R.id.messageBtn);
        // The badge is attached to the message button and starts at 0. Text size, padding and
        // offset are given in dp because the last argument is true.
        messageCount = new QBadgeView(this);
        messageCount.bindTarget(messageBtn);
        messageCount.setBadgeNumber(0);
        messageCount.setBadgeTextSize(9, true);
        messageCount.setBadgePadding(2, true);
        messageCount.setBadgeGravity(Gravity.END | Gravity.TOP);
        messageCount.setGravityOffset(12, -1, true);

        messageBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The message button is handled apart from the other four, so it unchecks all four
                // itself before loading the message page.
                shopBtn.setChecked(false);
                lowerBtn.setChecked(false);
                friendBtn.setChecked(false);
                myBtn.setChecked(false);

                webView.loadUrl("http://web.storefront.example/message.html");  ///消息
            }
        });
        d = getResources().getDrawable(R.drawable.msg_off, this.getTheme());
        d.setBounds(0, 0, (int) (d.getMinimumWidth() * 0.66), (int) (d.getMinimumHeight() * 0.66));
        messageBtn.setCompoundDrawables(null, d, null, null);
        messageBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                Log.i("消息按钮", "" + b);
                if (b) {
                    Drawable d = getResources().getDrawable(R.drawable.msg_on, getTheme());
                    d.setBounds(0, 0, (int) (d.getMinimumWidth() * 0.66), (int) (d.getMinimumHeight() * 0.66));
                    compoundButton.setCompoundDrawables(null, d, null, null);
                } else {
                    Drawable d = getResources().getDrawable(R.drawable.msg_off, getTheme());
                    d.setBounds(0, 0, (int) (d.getMinimumWidth() * 0.66), (int) (d.getMinimumHeight() * 0.66));
                    compoundButton.setCompoundDrawables(null, d, null, null);
                }
            }
        });

        friendBtn = findViewById(R.id.friendBtn);
        friendBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                messageBtn.setChecked(false);
                webView.loadUrl("http://web.storefront.example/friend.html");  ///好友
            }
        });

        d = getResources().getDrawable(R.drawable.friend_off, this.getTheme());
        d.setBounds(0, 0, (int) (d.getMinimumWidth() * 0.66), (int) (d.getMinimumHeight() * 0.66));
        friendBtn.setCompoundDrawables(null, d, null, null);
        friendBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                Log.i("好友按钮", "" + b);
                if (b) {
                    Drawable d = getResources().getDrawable(R.drawable.friend_on, getTheme());
                    d.setBounds(0, 0, (int) (d.getMinimumWidth() * 0.66), (int) (d.getMinimumHeight() * 0.66));
                    compoundButton.setCompoundDrawables(null, d, null, null);
                } else {
                    Drawable d = getResources().getDrawable(R.drawable.friend_off, getTheme());
                    d.setBounds(0, 0, (int) (d.getMinimumWidth() * 0.66), (int) (d.getMinimumHeight() * 0.66));
                    compoundButton.setCompoundDrawables(null, d, null, null);
                }
                // Runs on both checking and unchecking, so any change to the friend button resets
                // cdState to 1.
                cdState = 1;
            }
        });


        myBtn = findViewById(R.id.myBtn);
        myBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                messageBtn.setChecked(false);
                webView.loadUrl("http://web.storefront.example/my.html");
            }
        });

        d = getResources().getDrawable(R.drawable.my_off, this.getTheme());
        d.setBounds(0, 0, (int) (d.getMinimumWidth() * 0.66), (int) (d.getMinimumHeight() * 0.66));
        myBtn.setCompoundDrawables(null, d, null, null);
        myBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                Log.i("我的按钮", "" + b);
                if (b) {
                    Drawable d = getResources().getDrawable(R.drawable.my_on, getTheme());
                    d.setBounds(0, 0, (int) (d.getMinimumWidth() * 0.66), (int) (d.getMinimumHeight() * 0.66));
                    compoundButton.setCompoundDrawables(null, d, null, null);
                } else {
                    Drawable d = getResources().getDrawable(R.drawable.my_off, getTheme());
                    d.setBounds(0, 0, (int) (d.getMinimumWidth() * 0.66), (int) (d.getMinimumHeight() * 0.66));
                    compoundButton.setCompoundDrawables(null, d, null, null);
                }
            }
        });


    }

    /**
     * Sets up the WebView in order: optional one-time data wipe, settings, chrome client, web
     * client, the JavaScript bridge, the first page load, the download listener and then the
     * download-complete receiver.
     */
    public void initWebView() {

        //清除WebView数据。
        String clearFlag = SPUtils.get(this, CLEAR_WEB_VIEW);
        webView = findViewById(R.id.webView);
        if (clearFlag != null) {
            Log.i(TAG, clearFlag);
            // The flag is removed before the wipe so the wipe runs only once per stored request;
            // clearWebViewCache catches its own exceptions.
            SPUtils.remove(this, CLEAR_WEB_VIEW);
            clearWebViewCache();
        }
        Log.i(TAG, "开始初始化WebView");
        WebSettings webSettings = webView.getSettings();
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        webSettings.setAllowUniversalAccessFromFileURLs(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setAllowFileAccessFromFileURLs(true);
        webSettings.setDefaultTextEncodingName("utf-8");
        // JavaScript and DOM storage are needed for the page script and for calls into the
        // "android" bridge added below.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);

        // setAcceptThirdPartyCookies exists only from Lollipop on, so older devices skip it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                // Confirming at once and returning true means alert() in the page shows no dialog
                // and returns right away.
                result.confirm();
                return true;
            }

            // Older chooser hook: it answers every request with null, so no file is chosen.
            public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
                uploadMsg.onReceiveValue(null);
            }

            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                // Returning true below tells the WebView that filePathCallback will be answered;
                // each branch either answers it at once or stores it in fileSelectedCallback.
                super.onShowFileChooser(webView, filePathCallback, fileChooserParams);
                //fileChooserParams 的 getMode() 判断是否多图，其余不需要多做处理

                //这里需要再次运行时权限检查
                int permit = -1;
                // Three cases. Without read permission, the page gets an empty array and camera
                // and storage permissions are requested with RECODE_FILE_READ. With
                // JSMethod.saveFiles set, the files it lists are returned. Otherwise the album is
                // opened.
                if ((permit = self.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)) != PackageManager.PERMISSION_GRANTED) {
                    Log.i(TAG, "从手机存储加载文件时，未授予存储访问权。");
                    filePathCallback.onReceiveValue(new Uri[]{});          //发送个空值到WebView内，避免被系统管理平台锁死
                    self.requestPermissions(new String[]{Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,}, RECODE_FILE_READ);   //请求相机与存储权限
                } else if (JSMethod.saveFiles != null) {
                    Log.i(TAG, "选择从其他网站下载的文件。");
                    if (JSMethod.saveFiles.length() == 0) {
                        filePathCallback.onReceiveValue(new Uri[]{});
                    } else {
                        String[] files = JSMethod.saveFiles.split(",");
                        Uri[] uris = new Uri[files.length];
                        for (int i = 0; i < files.length; i++) {
                            uris[i] = Uri.parse("file://" + files[i]);
                        }
                        filePathCallback.onReceiveValue(uris);

                    }

                    // Cleared after use so the next chooser request goes to the album unless
                    // saveFiles is set again.
                    JSMethod.saveFiles = null;
                } else {

                    Log.i(TAG, "选择当前手机相册里的东西。");
                    if (fileSelectedCallback != null) {
                        fileSelectedCallback.onReceiveValue(null);
                        fileSelectedCallback = null;
                    }
                    fileSelectedCallback = filePathCallback;
                    // Mode 1 is FileChooserParams.MODE_OPEN_MULTIPLE, so the album allows several
                    // picks only when the page's input asks for multiple files.
                    if (fileChooserParams != null && fileChooserParams.getMode() == 1) {
                        ah.openAlbum(true);
                    } else {
                        ah.openAlbum(false);
                    }

                }
                return true;
            }


        });
        webView.setWebViewClient(new WebViewClient() {
                                      // Set to true by onReceivedError.
                                      private boolean loadError=false;

                                      @Override
                                      public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {

                                          // shouldInterceptRequest runs on a WebView background
                                          // thread, so putImgUrl is called off the UI thread.
                                          if (request != null && request.getUrl() != null) {
                                              String url = request.getUrl().toString();
                                              String type = request.getRequestHeaders().get("Accept");  //请求头中的Accept类型

                                              // A URL counts as an image if it contains ".jpg" or
                                              // ".png" anywhere (e.g. "a.png?v=1") or its Accept
                                              // header mentions image. A ".jpeg" URL matches only
                                              // through the header.
                                              if (url.contains(".jpg") || url.contains(".png") || (type != null && type.contains("image"))) {
                                                  jsMethod.putImgUrl(url);
                                              }

                                              if (url.contains("127.0.0.1") || !url.startsWith("http")) {
                                                  Log.i(TAG, "拒绝" + url);
                                                  return new WebResourceResponse("text/html", "utf-8", new ByteArrayInputStream(new byte[]{}));
                                              }


                                          }
                                          return super.shouldInterceptRequest(view, request);
                                      }

                                      @Override
                                      public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {

                                          // The request-based form on newer APIs passes the URL to
                                          // the string form, so both follow one set of rules.
                                          return shouldOverrideUrlLoading(view, request.getUrl().toString());
                                      }

                                      @Override
                                      public boolean shouldOverrideUrlLoading(WebView view, String url) {
                                          Log.i(TAG, "加载" + url);
                                          if (url != null) {
                                              Log.i(TAG, url.contains("127.0.0.1") + "");
                                              if (url.startsWith("http") && !url.startsWith("http://web.storefront.example/")) {
                                                  // JSONObject.quote escapes quotes and backslashes so
                                                  // the URL is a valid JavaScript string literal.
                                                  webView.evaluateJavascript("iframeLoad(" + JSONObject.quote(url) + ")", null);
                                                  Log.i(TAG, "防止iframe外跳 " + url);
                                                  return true;
                                              } else if (url.contains("127.0.0.1") || !url.startsWith("http")) {
                                                  Log.i(TAG, "拒绝" + url);
                                                  return true;
                                              }

                                          }
                                          return super.shouldOverrideUrlLoading(view, url);
                                      }

                                      @Override
                                      public void onPageStarted(WebView view, String url, Bitmap favicon) {
                                          Log.i(TAG, "onPageStarted URL" + url);
                                          Log.i(TAG,"onPageStarted view"+view.getUrl());
                                          super.onPageStarted(view, url, favicon);
                                      }

                                      @Override
                                      public void onPageFinished(WebView view, String url) {
                                          super.onPageFinished(view, url);
                                          Log.d(TAG, "onPageFinished URL" + url);
                                          if(!loadError){
                                              loadError=false;
                                          }

                                      }

                                      @Override
                                      public void onLoadResource(WebView view, String url) {
                                      }

                                      @Override
                                      public void onReceivedError(WebView webView, WebResourceRequest request, WebResourceError error) {
                                          super.onReceivedError(webView, request, error);
                                          Log.i(TAG, "页面错误" + request.getUrl().toString());
                                          Log.i(TAG, error.getErrorCode() + "---" + error.getDescription().toString());
                                          // Passes the error description to the page's webViewErr
                                          // function. This callback can fire for subresources as
                                          // well as the main page.
                                          MainActivity.webView.loadUrl("javascript:webViewErr(" + JSONObject.quote(error.getDescription().toString()) + ")");
                                          loadError=true;

                                      }
                                  }
        );

        // The bridge is created before the first loadUrl because shouldInterceptRequest calls
        // jsMethod for image requests from that load.
        jsMethod = new JSMethod();
        webView.addJavascriptInterface(jsMethod, "android");
        webView.loadUrl("http://web.storefront.example/shop.html");

        //处理简单下载链接处理
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype,long contentLength) {
                // isNetworkUrl accepts only http and https, the schemes DownloadManager can fetch.
                if (!URLUtil.isNetworkUrl(url)) {
                    return;     //下载管理只能下载http/https地址
                }
                if (ContextCompat.checkSelfPermission(MainActivity.this,
                        android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {
                    // Permission is not granted, request it.
                    ActivityCompat.requestPermissions(MainActivity.this,
                            new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            RECODE_FILE_SAVE);
                    // Without write permission the download is dropped after asking; nothing in
                    // this class restarts it, so the link must be tapped again once permission is
                    // granted.
                    return;
                }

                DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
                request.allowScanningByMediaScanner();//允许媒体扫描
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                // These settings keep the download on Wi-Fi only: metered networks are refused and
                // the allowed network type is Wi-Fi.
                request.setAllowedOverMetered(false);
                request.setVisibleInDownloadsUi(false);
                request.setAllowedOverRoaming(true);
                request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI);
                request.setMimeType(mimetype);//文件类型
                // guessFileName uses the Content-Disposition header, the URL and the MIME type.
                // For example, a URL ending in report.pdf with no disposition gives "report.pdf".
                String fileName = URLUtil.guessFileName(url,contentDisposition,mimetype);
                Log.i(TAG,"下载文件名称："+fileName);
                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS,fileName);//下载后保存的文件目录
                DownloadManager downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
                long downloadId = downloadManager.enqueue(request);    //下载管理，这一步就会启动下载。
                Log.i(TAG,"下载ID："+downloadId);
            }
        });
        // Registered on each initWebView call; onDestroy unregisters it.
        registerReceiver(downloadReceiver = new DownloadCompleteReceiver(), new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
    }

    //清理WebView缓存与数据库
    public void clearWebViewCache() {
        // Deletes the WebView database files, clears history, form data and the cache, and removes
        // the cache directory. Any exception is logged, so a failed wipe does not stop start-up.
        Log.i(TAG, "开始清理WebView缓存。");
        try {
            this.deleteDatabase("webview.db");
            this.deleteDatabase("webviewCache.db");
            webView.clearHistory();
            webView.clearFormData();
            webView.clearCache(true);
            this.getCacheDir().delete();
        } catch (Exception e) {
            Log.e(TAG, "清理WebView数据库时发生异常。", e);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back goes through the WebView history first; only when there is none does the activity's
        // default back handling run.
        if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
            webView.goBack();
            return true;
        } else
            return super.onKeyDown(keyCode, event);
    }

    public void initWechat() {
        // Creates the WeChat API with signature checking on and registers the app id. The receiver
        // below registers it again whenever WeChat sends its refresh broadcast.
        U.wxApi = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", true);
        U.wxApi.registerApp("YOUR_WECHAT_APP_ID");

        //注册微信监听广播
        receiver = new BroadcastReceiver(){
            @Override
            public void onReceive(Context context, Intent intent) {
                U.wxApi.registerApp("YOUR_WECHAT_APP_ID");
            }
        };
        registerReceiver(receiver, new IntentFilter("com.tencent.mm.plugin.openapi.Intent.ACTION_REFRESH_WXAPP"));
    }

    /**
     * ViewService.runTime is compared with the current time in milliseconds. If more than 60000 ms
     * have passed, accessibility settings are opened and false is returned. For example, 90000 ms
     * opens settings, while 30000 ms returns true and does nothing.
     */
    private boolean accessibilitySetting() {
        long now = System.currentTimeMillis();
        long diff = now - ViewService.runTime;
        //如果大于一分钟，则打开无障碍设置
        if (diff > 60000) {
            Intent intent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
            startActivity(intent);
            return false;
        }
        return true;
    }

    /**
     * Shows the floating button held by ViewService, then starts WeChat's launcher activity by
     * explicit component in a new task. Only ActivityNotFoundException is caught, for the case
     * where WeChat is missing.
     */
    private void showFloatButton() {
        try {
            ViewService.instance.button.setVisibility(View.VISIBLE);

            Intent weChatLauncher = new Intent(Intent.ACTION_MAIN);
            ComponentName cn = new ComponentName("com.tencent.mm", "com.tencent.mm.ui.LauncherUI");
            weChatLauncher.addCategory(Intent.CATEGORY_LAUNCHER);  //启动分类
            weChatLauncher.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); //启动模式
            weChatLauncher.setComponent(cn); //启动地址
            startActivity(weChatLauncher);
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, "打开微信时发生异常。", e);
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Log.i(TAG, "回调代码：" + requestCode);

        // WeChat share results resume the share, also when reached from a permission grant.
        // RECODE_FILE_READ reopens the album with the last multi setting. Scan results go to the
        // page.
        if (requestCode == RECODE_WX_SHARE) {
            jsMethod.shareCdToWx();

        } else if (requestCode == RECODE_FILE_READ) {           //权限请求回调处理
            ah.openAlbum(ah.isMulti);


        } else if (requestCode == RECODE_SCAN_BARCODE) {
            // Cancelled scans give null contents and are ignored; otherwise the text is shown in a
            // toast and passed, quoted, to the page's scanKdCallback.
            IntentResult result = IntentIntegrator.parseActivityResult(resultCode, data);
            String cont=null;
            if ((cont = result.getContents()) != null) {
                Toast.makeText(this, "扫描结果:" + cont, Toast.LENGTH_SHORT).show();
                webView.loadUrl("javascript:scanKdCallback(" + JSONObject.quote(cont) + ")");
            }
        }

    }

    //权限申请结果，分享等待存储权限时，授权后继续分享
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first permission's result is checked. A grant replays the share through
        // onActivityResult with RESULT_OK and null data, so the share code must not rely on data.
        if (requestCode == RECODE_WX_SHARE && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            onActivityResult(requestCode, RESULT_OK, null);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Records the visible frame's top edge each time focus changes, once the window has been
        // laid out.
        Rect r = new Rect();
        getWindow().getDecorView().getWindowVisibleDisplayFrame(r);
        top = r.top;
        Log.i("top", "" + top);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Both receivers are unregistered only when receiver is set, and receiver is then nulled,
        // so a second call does nothing; an exception from either call is logged.
        if (receiver != null) {
            try {
                unregisterReceiver(receiver);
                unregisterReceiver(downloadReceiver);
                receiver = null;
            } catch (Exception e) {
                Log.e(TAG, "取消微信监听注册时发生异常。", e);
            }
        }

    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // 应用恢复时，清除角标。
        JGMessageReceiver.count = 0;
        AppShortCutUtil.setCount(JGMessageReceiver.count, this);
    }

    /**
     * 下载完成后打开下载的文件
     */
    private class DownloadCompleteReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                String action = intent.getAction();
                if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
                    long completeDownloadId =
                            intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);

                    DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);

                    String type = downloadManager.getMimeTypeForDownloadedFile(completeDownloadId);

                    type = TextUtils.isEmpty(type) ? "*/*" : type; // 默认未知类型

                    Uri uri = downloadManager.getUriForDownloadedFile(completeDownloadId);
                    if (uri != null) {
                        Intent mIntent = new Intent(Intent.ACTION_VIEW);
                        mIntent.setDataAndType(uri, type);
                        mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(mIntent);
                    }

                }
            }
        }

    }
}
