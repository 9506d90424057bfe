package com.zalrefen.app;

import android.webkit.WebView;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "AppUpdate")
public class AppUpdatePlugin extends Plugin {

    @PluginMethod
    public void clearCacheAndReload(PluginCall call) {
        // WebView may only be touched on the UI thread, so the work is posted there and the call
        // resolves later.
        getActivity().runOnUiThread(new PluginCallTask(1, this, call));
    }

    public static void runClearCacheAndReload(AppUpdatePlugin plugin, PluginCall call) {
        plugin.reloadWebView(call);
    }

    private void reloadWebView(PluginCall call) {
        try {
            WebView webView = getBridge().getWebView();
            // Passing true also drops disk-cached files, so the reload fetches the page fresh.
            webView.clearCache(true);
            webView.clearHistory();
            webView.reload();
            JSObject result = new JSObject();
            result.put("ok", true);
            call.resolve(result);
        } catch (Exception e) {
            // An exception without a message falls back to a fixed text, so the rejection never
            // carries null.
            call.reject(e.getMessage() == null ? "Couldn't reload" : e.getMessage());
        }
    }
}
