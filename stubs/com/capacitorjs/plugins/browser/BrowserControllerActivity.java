package com.capacitorjs.plugins.browser;

import android.app.Activity;

import result.ResultData;

/**
 * Stand-in for the Browser plugin's controller activity (its version is not served): a result of
 * the browser it started closes it.
 */
public class BrowserControllerActivity extends Activity {
    public static void handleResult(BrowserControllerActivity activity, ResultData result) {
        activity.setResult(result.resultCode, result.data);
        activity.finish();
    }
}
