package com.zalrefen.app;

import android.accessibilityservice.AccessibilityService;
import android.os.Bundle;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Phone control for Aurora once the user switches it on in Accessibility settings
 * (R.xml.aurora_accessibility): reads the screen, taps, scrolls, types and does global actions.
 */
public class AuroraAccessibilityService extends AccessibilityService {
    /** The connected service, or null. */
    static volatile AuroraAccessibilityService instance;

    public static boolean enabled() {
        return instance != null;
    }

    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();
        instance = this;
    }

    @Override
    public void onDestroy() {
        // Clears the field only if it still points at this service.
        if (instance == this) instance = null;
        super.onDestroy();
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {}

    @Override
    public void onInterrupt() {}

    /** Clicks the node whose text or description holds the label, or its nearest clickable parent. */
    boolean tap(String label) {
        if (label == null || label.isEmpty()) return false;
        String wanted = label.toLowerCase(Locale.ROOT);
        for (AccessibilityNodeInfo node : nodes()) {
            CharSequence t = node.getText(), d = node.getContentDescription();
            if (!(t != null && t.toString().toLowerCase(Locale.ROOT).contains(wanted))
                && !(d != null && d.toString().toLowerCase(Locale.ROOT).contains(wanted))) continue;
            for (AccessibilityNodeInfo n = node; n != null; n = n.getParent()) {
                if (n.isClickable()) return n.performAction(AccessibilityNodeInfo.ACTION_CLICK);
            }
        }
        return false;
    }

    /** Scrolls the first scrollable node on the screen forward (down) or backward (up). */
    boolean scroll(boolean down) {
        for (AccessibilityNodeInfo n : nodes()) {
            if (n.isScrollable()) {
                return n.performAction(down ? AccessibilityNodeInfo.ACTION_SCROLL_FORWARD
                    : AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD);
            }
        }
        return false;
    }

    /** Puts the text into the field that has input focus. */
    boolean typeText(String text) {
        for (AccessibilityNodeInfo field : nodes()) {
            if (!field.isFocused() || !field.isEditable()) continue;
            Bundle args = new Bundle();
            args.putCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE, text);
            return field.performAction(AccessibilityNodeInfo.ACTION_SET_TEXT, args);
        }
        return false;
    }

    /** back, home, recents or notifications; anything else is not done. */
    boolean global(String name) {
        switch (name) {
            case "back": return performGlobalAction(GLOBAL_ACTION_BACK);
            case "home": return performGlobalAction(GLOBAL_ACTION_HOME);
            case "recents": return performGlobalAction(GLOBAL_ACTION_RECENTS);
            case "notifications": return performGlobalAction(GLOBAL_ACTION_NOTIFICATIONS);
            default: return false;
        }
    }

    /** The visible text and descriptions, one per line, in screen order; "" when there is none. */
    String readScreen() {
        StringBuilder out = new StringBuilder();
        for (AccessibilityNodeInfo n : nodes()) {
            CharSequence t = n.getText() != null ? n.getText() : n.getContentDescription();
            if (n.isVisibleToUser() && t != null && t.toString().trim().length() > 0) {
                if (out.length() > 0) out.append('\n');
                out.append(t.toString().trim());
            }
        }
        return out.toString();
    }

    /** Every node of the active window, parents before children. */
    private List<AccessibilityNodeInfo> nodes() {
        List<AccessibilityNodeInfo> all = new ArrayList<>();
        AccessibilityNodeInfo root = getRootInActiveWindow();
        ArrayDeque<AccessibilityNodeInfo> todo = new ArrayDeque<>();
        if (root != null) todo.add(root);
        while (!todo.isEmpty()) {
            AccessibilityNodeInfo n = todo.pollFirst();
            all.add(n);
            for (int i = n.getChildCount() - 1; i >= 0; i--) {
                if (n.getChild(i) != null) todo.addFirst(n.getChild(i));
            }
        }
        return all;
    }
}
