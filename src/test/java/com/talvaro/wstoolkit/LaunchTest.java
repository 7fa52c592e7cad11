package com.talvaro.wstoolkit;

import android.widget.RadioButton;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 1, and the README's start: launches MainActivity and prints what it shows. */
public class LaunchTest extends AppTest {

    @Test
    public void launchShowsShopAndMenu() {
        System.out.println("URL loaded: " + lastUrl());
        for (RadioButton tab : new RadioButton[]{activity.shopBtn, activity.lowerBtn, activity.messageBtn, activity.friendBtn, activity.myBtn}) {
            System.out.println("tab " + tab.getText() + (tab.isChecked() ? " (checked)" : "") + (tab.isShown() ? "" : " hidden"));
            assertNotNull(tab.getCompoundDrawables()[1]);
            assertTrue(tab.isShown());
        }
        assertEquals("http://web.storefront.example/shop.html", lastUrl());
        assertTrue(activity.shopBtn.isChecked());
        assertTrue(web.getJavascriptInterface("android") == MainActivity.jsMethod);
        assertTrue(activity.findViewById(R.id.webView).isShown());
    }
}
