/*
 * Changes only onResp: every payment response, success or failure, clears JSMethod.paying and
 * calls the page's paidConfirm, and the error code is only logged.
 */
package com.talvaro.wstoolkit.wxapi;

import android.util.Log;

import com.talvaro.wstoolkit.MainActivity;
import com.talvaro.wstoolkit.js.JSMethod;
import com.tencent.mm.opensdk.modelbase.BaseResp;

/**
 * 微信支付回调，接收方式同WXEntryActivity。
 */
public class WXPayEntryActivity extends WXEntryActivity {
    private static final String TAG = "微信支付回调";

    @Override
    public void onResp(BaseResp resp) {
        Log.i(TAG, "微信支付结果：" + resp.errCode);
        JSMethod.paying = false;
        MainActivity.webView.loadUrl("javascript:paidConfirm()");
    }
}
