package com.talvaro.wstoolkit.wxapi;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.talvaro.wstoolkit.MainActivity;
import com.talvaro.wstoolkit.js.JSMethod;
import com.talvaro.wstoolkit.toolkit.U;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

/**
 * 微信支付回调。
 */
public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {
    private static final String TAG = "微信支付回调";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        U.wxApi.handleIntent(getIntent(), this);
        finish();
    }

    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        Log.i(TAG, "微信支付结果：" + resp.errCode);
        JSMethod.paying = false;
        MainActivity.webView.loadUrl("javascript:paidConfirm()");
    }
}
