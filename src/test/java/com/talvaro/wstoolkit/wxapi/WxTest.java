/*
 * Exercises the app's WeChat paths: payment, login, web page and image sharing, re-registering on
 * WeChat's refresh broadcast, and the accessibility service ViewService. recordWx makes WeChat API
 * calls land in wxSent and wxCalls, so it must run before the js call. Entry activities are
 * created, fed a response directly, and their effect on the page is read through lastUrl.
 */
package com.talvaro.wstoolkit.wxapi;

import android.Manifest;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;

import com.talvaro.wstoolkit.AppTest;
import com.talvaro.wstoolkit.MainActivity;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.modelpay.PayResp;

import org.junit.Test;
import org.robolectric.Robolectric;

import cn.jpush.android.api.JPushInterface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** WeChat, and the accessibility service. */
public class WxTest extends AppTest {

    @Test
    public void wxPayGoesToWeChatAndItsAnswerEndsPaying() {
        recordWx();
        js.showWxPay("{\"appid\":\"wxa\",\"partnerid\":\"p1\",\"prepayid\":\"pre\",\"package\":\"Sign=WXPay\",\"noncestr\":\"n\",\"timestamp\":\"17\",\"sign\":\"s\"}");
        PayReq req = (PayReq) wxSent.get(0);
        // Each JSON field lands in its own PayReq field; package goes to packageValue.
        assertEquals("wxa|p1|pre|Sign=WXPay|n|17|s", String.join("|", req.appId, req.partnerId, req.prepayId, req.packageValue, req.nonceStr, req.timeStamp, req.sign));
        assertTrue(js.isPaying());
        WXPayEntryActivity answer = Robolectric.buildActivity(WXPayEntryActivity.class).create().get();
        // The entry activity finishes itself on create, yet onResp still works on the instance.
        assertTrue(answer.isFinishing());
        answer.onResp(new PayResp());
        // A default PayResp is enough to clear the paying flag and call paidConfirm.
        assertFalse(js.isPaying());
        assertEquals("javascript:paidConfirm()", lastUrl());
    }

    @Test
    public void wxLoginSendsStateAndHandsCodeToThePage() {
        recordWx();
        js.wxOauth("l");
        js.wxOauth("bind");
        SendAuth.Req login = (SendAuth.Req) wxSent.get(0);
        assertEquals("snsapi_userinfo", login.scope);
        // The state "l" gets the push registration id appended, read from the same JPushInterface
        // so the check holds whatever id it gave; "bind" is sent unchanged.
        assertEquals("l" + JPushInterface.getRegistrationID(app), login.state);
        assertEquals("bind", ((SendAuth.Req) wxSent.get(1)).state);
        WXEntryActivity answer = Robolectric.buildActivity(WXEntryActivity.class).create().get();
        assertTrue(answer.isFinishing());
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.code = "c0de";
        resp.state = "bind";
        answer.onResp(resp);
        assertEquals("javascript:wxOauthCallback(\"c0de\",\"bind\")", lastUrl());
    }

    @Test
    public void webPageShareCarriesAFetchedThumbnail() throws Exception {
        // The thumbnail is served locally and fetched by wxShare; the second share has an empty
        // thumbnail URL and is still sent.
        served.put("/thumb.png", android.util.Base64.decode(PNG, 0));
        recordWx();
        js.wxShare("http://web.storefront.example/cd/9", "新品", "快来看", local("/thumb.png"), "o1", "timeline");
        js.wxShare("http://web.storefront.example/cd/9", "新品", "快来看", "", "o1", "session");
        SendMessageToWX.Req timeline = (SendMessageToWX.Req) wxSent.get(0);
        assertEquals(SendMessageToWX.Req.WXSceneTimeline, timeline.scene);
        assertEquals("http://web.storefront.example/cd/9", ((WXWebpageObject) timeline.message.mediaObject).webpageUrl);
        assertEquals("新品|快来看|o1", timeline.message.title + "|" + timeline.message.description + "|" + timeline.userOpenId);
        // A PNG file starts with one byte then the letters PNG, so bytes 1 to 3 show thumbData
        // holds PNG data.
        assertEquals("PNG", new String(timeline.message.thumbData, 1, 3));
        assertEquals(SendMessageToWX.Req.WXSceneSession, ((SendMessageToWX.Req) wxSent.get(1)).scene);
    }

    @Test
    public void imageShareWaitsForStorageThenGoesToWeChat() {
        js.shareCdToWx("快来看", new String[]{PNG, PNG}, 1);
        // Without storage permission the share waits and asks with RECODE_WX_SHARE. The request
        // also shows up as a started activity and is taken off here, so the next one read is the
        // share intent.
        assertEquals(MainActivity.RECODE_WX_SHARE, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(app).getNextStartedActivity().getAction());
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Passing the result back to the activity resumes the pending share.
        activity.onRequestPermissionsResult(MainActivity.RECODE_WX_SHARE, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        Intent chat = shadowOf(app).getNextStartedActivity();
        assertEquals("com.tencent.mm.ui.tools.ShareImgUI", chat.getComponent().getClassName());
        assertEquals(2, chat.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());
        assertEquals("快来看", chat.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("快来看", ((ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText());
        // Mode 2 opens the timeline screen; permission is held by now, so it goes at once.
        js.shareCdToWx("朋友圈", new String[]{PNG}, 2);
        assertEquals("com.tencent.mm.ui.tools.ShareToTimeLineUI", shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void registersAgainWhenWeChatAsks() {
        recordWx();
        app.sendBroadcast(new Intent("com.tencent.mm.plugin.openapi.Intent.ACTION_REFRESH_WXAPP"));
        // idle lets the receiver run; registerApp must be its only call.
        idle();
        assertEquals("[registerApp]", wxCalls.toString());
    }

    @Test
    public void accessibilityServiceKeepsInstanceRunTimeAndHiddenButton() {
        ViewService service = Robolectric.buildService(ViewService.class).create().get();
        service.onServiceConnected();
        assertSame(service, ViewService.instance);
        assertEquals(View.GONE, service.button.getVisibility());
        assertFalse(service.button.getText().toString().isEmpty());
        // runTime is reset first so the check proves the event stamped it with the current time.
        ViewService.runTime = 0;
        long before = System.currentTimeMillis();
        service.onAccessibilityEvent(AccessibilityEvent.obtain());
        assertTrue(ViewService.runTime >= before);
    }
}
