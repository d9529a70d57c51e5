/*
 * Asks the version server for its newest-firmware answer without blocking the caller. On each run
 * it builds an OkHttp client with UpdateManager's connect, write and read timeouts in seconds. It
 * takes the URL from the dfu.version.url system property, falling back to a built-in default, and
 * enqueues the call. OkHttp's own thread then delivers the response to a VersionCallback built on
 * this task, which gives that callback manager and handler.
 */
package com.zenverex.dfu;

import android.os.Handler;

import com.zenverex.dfu.sdk.DfuLog;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;

/**
 * Asks the version server for the newest firmware; VersionCallback hands the answer to handler.
 * The server's URL is the system property "dfu.version.url".
 */
class VersionCheckTask implements Runnable {
    static final String VERSION_URL_PROPERTY = "dfu.version.url";
    static final String DEFAULT_VERSION_URL = "http://127.0.0.1:8080/version";

    final UpdateManager manager;
    final Handler handler;

    VersionCheckTask(UpdateManager manager, Handler handler) {
        this.manager = manager;
        this.handler = handler;
    }

    @Override
    public void run() {
        // The property is read on every run, so a URL set between checks is used by the next one.
        String url = System.getProperty(VERSION_URL_PROPERTY, DEFAULT_VERSION_URL);
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(UpdateManager.connectTimeout, TimeUnit.SECONDS)
                .writeTimeout(UpdateManager.writeTimeout, TimeUnit.SECONDS)
                .readTimeout(UpdateManager.readTimeout, TimeUnit.SECONDS)
                .build();
        Request request = new Request.Builder().url(url).build();
        DfuLog.logInfo("url", url);
        client.newCall(request).enqueue(new VersionCallback(this));
    }
}
