/*
 * Saves a URL's content to a file chosen by the call's "directory" and "path", reports the running
 * byte count to the emitter, and posts the success or error to the callback through the handler.
 */
package com.capacitorjs.plugins.filesystem;

import android.content.Context;
import android.os.Handler;

import com.getcapacitor.Bridge;
import com.getcapacitor.PluginCall;
import com.getcapacitor.plugin.util.HttpRequestHandler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Stand-in for the Filesystem plugin's implementation (its version is not served): the download
 * that FilesystemDownloadTask runs. It saves the URL to the file named by the call's "path" in
 * its "directory", reports progress through the emitter and the outcome through the callback.
 */
public class LegacyFilesystemImplementation {
    private final Context context;

    public interface FilesystemDownloadCallback {
        void onSuccess(String path);

        void onError(Exception error);
    }

    public LegacyFilesystemImplementation(Context context) {
        this.context = context;
    }

    private File directory(String name) {
        if ("CACHE".equals(name)) return context.getCacheDir();
        if ("EXTERNAL".equals(name) || "DOCUMENTS".equals(name)) return context.getExternalFilesDir(null);
        return context.getFilesDir();
    }

    public static Object performDownload(LegacyFilesystemImplementation impl, String url, PluginCall call,
            Bridge bridge, HttpRequestHandler.ProgressEmitter emitter, Handler handler,
            FilesystemDownloadCallback callback) {
        try {
            File file = new File(impl.directory(call.getString("directory")), call.getString("path"));
            file.getParentFile().mkdirs();
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            int total = conn.getContentLength();
            try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buf = new byte[8192];
                int done = 0;
                int n;
                while ((n = in.read(buf)) > 0) {
                    out.write(buf, 0, n);
                    done += n;
                    emitter.emit(done, total);
                }
            }
            handler.post(() -> callback.onSuccess(file.getAbsolutePath()));
            return file;
        } catch (Exception e) {
            handler.post(() -> callback.onError(e));
            return null;
        }
    }
}
