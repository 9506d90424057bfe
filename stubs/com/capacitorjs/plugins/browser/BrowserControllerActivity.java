package com.capacitorjs.plugins.browser;

import android.app.Activity;

import androidx.activity.result.ActivityResult;

/**
 * Stand-in for the Browser plugin's controller activity (its version is not served): a result of
 * the browser it started closes it.
 */
public class BrowserControllerActivity extends Activity {
    public static void handleResult(BrowserControllerActivity activity, ActivityResult result) {
        activity.setResult(result.getResultCode(), result.getData());
        activity.finish();
    }
}
