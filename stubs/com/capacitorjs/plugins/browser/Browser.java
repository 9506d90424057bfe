package com.capacitorjs.plugins.browser;

/**
 * Stand-in for the Browser plugin's implementation class (its version is not served): only the
 * event listener type and the event numbers that its callers use.
 */
public class Browser {
    public static final int BROWSER_LOADED = 1;
    public static final int BROWSER_FINISHED = 2;

    public interface BrowserEventListener {
        void onBrowserEvent(int event);
    }
}
