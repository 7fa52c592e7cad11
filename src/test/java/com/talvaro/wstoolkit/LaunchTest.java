/*
 * Tests startup and the bottom menu of MainActivity. After launch, the shop page loads, the shop
 * tab is checked and the bridge is registered as android. Each tab loads its page and swaps its
 * top icon between on and off drawables. The menu hides while the visible frame shrinks as it
 * would under a keyboard, and back navigates within the WebView. tap clicks a tab and checks its
 * URL, its checked state and its icon resource.
 */
package com.talvaro.wstoolkit;

import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.RadioButton;

import org.junit.Test;
import org.robolectric.shadows.ShadowDisplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Start and menu. launchShowsShopAndMenu is also the README's start. */
public class LaunchTest extends AppTest {

    @Test
    public void launchShowsShopAndMenu() {
        // Printed for reading in the test output; the assertions below do the checking.
        System.out.println("URL loaded: " + lastUrl());
        for (RadioButton tab : new RadioButton[]{activity.shopBtn, activity.lowerBtn, activity.messageBtn, activity.friendBtn, activity.myBtn}) {
            System.out.println("tab " + tab.getText() + (tab.isChecked() ? " (checked)" : "") + (tab.isShown() ? "" : " hidden"));
            // Index 1 of getCompoundDrawables is the top drawable, which is the tab's icon.
            assertNotNull(tab.getCompoundDrawables()[1]);
            assertTrue(tab.isShown());
        }
        assertEquals("http://web.storefront.example/shop.html", lastUrl());
        assertTrue(activity.shopBtn.isChecked());
        // An identity check: the object registered as android is the static jsMethod itself.
        assertTrue(web.getJavascriptInterface("android") == MainActivity.jsMethod);
        assertTrue(activity.findViewById(R.id.webView).isShown());
    }

    private void tap(RadioButton tab, String page, int icon) {
        tab.performClick();
        assertEquals("http://web.storefront.example/" + page, lastUrl());
        assertTrue(tab.isChecked());
        assertEquals(icon, shadowOf(tab.getCompoundDrawables()[1]).getCreatedFromResId());
    }

    @Test
    public void tabsLoadTheirPagesAndSwapIcons() {
        // The lower tab also loads shop.html and differs only by setting cdState to 2; menuToShop
        // sets it back to 1.
        tap(activity.lowerBtn, "shop.html", R.drawable.down_on);
        assertEquals(2, js.getCdState());
        assertEquals(R.drawable.shop_off, shadowOf(activity.shopBtn.getCompoundDrawables()[1]).getCreatedFromResId());
        tap(activity.messageBtn, "message.html", R.drawable.msg_on);
        assertFalse(activity.lowerBtn.isChecked());
        tap(activity.friendBtn, "friend.html", R.drawable.friend_on);
        assertEquals(R.drawable.msg_off, shadowOf(activity.messageBtn.getCompoundDrawables()[1]).getCreatedFromResId());
        tap(activity.myBtn, "my.html", R.drawable.my_on);
        js.menuToShop();
        // The tab change is checked only after the main looper has run.
        idle();
        assertTrue(activity.shopBtn.isChecked());
        assertEquals(1, js.getCdState());
    }

    @Test
    public void menuHidesWhileTheKeyboardCoversASixth() {
        // the host has no keyboard: its visible frame is the display, which shrinks as one would cover it
        ShadowDisplay display = shadowOf(ShadowDisplay.getDefaultDisplay());
        ViewTreeObserver observer = activity.getWindow().getDecorView().getViewTreeObserver();
        // At 4/5 of the height a fifth is covered, more than a sixth, so the menu hides; at 6/7
        // only a seventh is covered, so it shows again.
        display.setHeight(MainActivity.screenHeight * 4 / 5);
        // Layout listeners run only on dispatch, so the event is fired by hand after each resize.
        observer.dispatchOnGlobalLayout();
        idle();
        assertEquals(View.GONE, activity.mainMenu.getVisibility());
        display.setHeight(MainActivity.screenHeight * 6 / 7);
        observer.dispatchOnGlobalLayout();
        idle();
        assertEquals(View.VISIBLE, activity.mainMenu.getVisibility());
    }

    @Test
    public void backGoesBackInTheWebViewWhenItCan() {
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        // With no history, back does not call goBack.
        assertEquals(0, web.getGoBackInvocations());
        web.setCanGoBack(true);
        // Once canGoBack is true, back is consumed and goBack runs once.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertEquals(1, web.getGoBackInvocations());
    }
}
