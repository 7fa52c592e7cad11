/*
 * Plain holder grouping four accessibility nodes under the names userName, timeline, contentSet
 * and textContent, with no behavior.
 */
package com.talvaro.wstoolkit.entiry;

import android.view.accessibility.AccessibilityNodeInfo;

public class WecharTimeline {
    public AccessibilityNodeInfo userName;
    public AccessibilityNodeInfo timeline;
    public AccessibilityNodeInfo contentSet;
    public AccessibilityNodeInfo textContent;
}
