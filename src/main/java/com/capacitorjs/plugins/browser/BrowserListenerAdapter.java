package com.capacitorjs.plugins.browser;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;

/**
 * One adapter serves both listener roles. The target must be a BrowserControllerActivity for
 * results and a BrowserPlugin for browser events, or the cast throws ClassCastException.
 */
public final class BrowserListenerAdapter implements Browser.BrowserEventListener, ActivityResultCallback<ActivityResult> {
    public final Object target;

    public BrowserListenerAdapter(Object obj) {
        this.target = obj;
    }

    @Override // androidx.activity.result.ActivityResultCallback
    public void onActivityResult(ActivityResult result) {
        BrowserControllerActivity.handleResult((BrowserControllerActivity) this.target, result);
    }

    @Override // com.capacitorjs.plugins.browser.Browser.BrowserEventListener
    public void onBrowserEvent(int event) {
        ((BrowserPlugin) this.target).onBrowserEvent(event);
    }
}
