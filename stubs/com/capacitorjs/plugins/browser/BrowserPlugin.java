package com.capacitorjs.plugins.browser;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Stand-in for the Browser plugin (its version is not served): hands browser events on to the
 * page as plugin events.
 */
@CapacitorPlugin(name = "Browser")
public class BrowserPlugin extends Plugin {
    public void onBrowserEvent(int event) {
        switch (event) {
            case Browser.BROWSER_LOADED:
                notifyListeners("browserPageLoaded", new JSObject());
                break;
            case Browser.BROWSER_FINISHED:
                notifyListeners("browserFinished", new JSObject());
                break;
            default:
                break;
        }
    }
}
