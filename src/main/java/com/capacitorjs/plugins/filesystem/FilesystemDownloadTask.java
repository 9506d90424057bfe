package com.capacitorjs.plugins.filesystem;

import android.os.Handler;

import com.getcapacitor.Bridge;
import com.getcapacitor.PluginCall;
import com.getcapacitor.plugin.util.HttpRequestHandler;

import kotlin.jvm.functions.Function0;

/**
 * Captures everything a download needs so it can run later as a Function0. invoke passes all
 * fields to performDownload unchanged and returns its result, so any field left null reaches
 * performDownload as null.
 */
public final class FilesystemDownloadTask implements Function0<Object> {
    public final LegacyFilesystemImplementation implementation;
    public final String url;
    public final PluginCall call;
    public final Bridge bridge;
    public final HttpRequestHandler.ProgressEmitter emitter;
    public final Handler handler;
    public final LegacyFilesystemImplementation.FilesystemDownloadCallback callback;

    public FilesystemDownloadTask(LegacyFilesystemImplementation implementation, String url, PluginCall call,
            Bridge bridge, HttpRequestHandler.ProgressEmitter emitter, Handler handler,
            LegacyFilesystemImplementation.FilesystemDownloadCallback callback) {
        this.implementation = implementation;
        this.url = url;
        this.call = call;
        this.bridge = bridge;
        this.emitter = emitter;
        this.handler = handler;
        this.callback = callback;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        return LegacyFilesystemImplementation.performDownload(this.implementation, this.url, this.call, this.bridge, this.emitter, this.handler, this.callback);
    }
}
