/*
 * Opened by WeChat with a result. onCreate hands the intent to the shared U.wxApi, which calls
 * back onReq or onResp on this object, and then finishes at once. A login response is passed to
 * the page by calling its wxOauthCallback JavaScript function with the code and the state; other
 * responses, such as shares, are only logged.
 */
package com.talvaro.wstoolkit.wxapi;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.talvaro.wstoolkit.MainActivity;
import com.talvaro.wstoolkit.toolkit.U;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

import org.json.JSONObject;

/**
 * 微信回调（授权、分享）。
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
    private static final String TAG = "微信回调";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // U.wxApi must already be set before this activity starts, or this line throws.
        U.wxApi.handleIntent(getIntent(), this);
        finish();
    }

    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        Log.i(TAG, "微信响应：" + resp.getType() + "，" + resp.errCode);
        if (resp instanceof SendAuth.Resp) {
            SendAuth.Resp auth = (SendAuth.Resp) resp;
            // JSONObject.quote wraps each value in quotes and escapes it, so quotes in the code or
            // state cannot break the call; a null value becomes an empty string literal.
            MainActivity.webView.loadUrl("javascript:wxOauthCallback(" + JSONObject.quote(auth.code) + "," + JSONObject.quote(auth.state) + ")");
        }
    }
}
