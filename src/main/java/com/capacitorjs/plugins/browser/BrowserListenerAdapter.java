package com.capacitorjs.plugins.browser;

import result.ResultData;
import result.ResultListener;

/**
 * One adapter serves both listener roles. The target must be a BrowserControllerActivity for
 * results and a BrowserPlugin for browser events, or the cast throws ClassCastException.
 */
public final class BrowserListenerAdapter implements Browser.BrowserEventListener, ResultListener {
    public final Object target;

    public BrowserListenerAdapter(Object obj) {
        this.target = obj;
    }

    @Override // result.ResultListener
    public void onResult(Object obj) {
        BrowserControllerActivity.handleResult((BrowserControllerActivity) this.target, (ResultData) obj);
    }

    @Override // com.capacitorjs.plugins.browser.Browser.BrowserEventListener
    public void onBrowserEvent(int event) {
        ((BrowserPlugin) this.target).onBrowserEvent(event);
    }
}
