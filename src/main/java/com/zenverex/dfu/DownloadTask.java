/*
 * Holds what one firmware download needs and, when run on its own thread, builds an OkHttp client
 * with 30-second connect, write and read timeouts and queues a GET for url. DownloadCallback then
 * writes the file and reports through handler.
 */
package com.zenverex.dfu;

import android.os.Handler;

import com.zenverex.dfu.sdk.DfuLog;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;

class DownloadTask implements Runnable {
    final UpdateManager manager;
    final String url;
    final Handler handler;
    final String directory;
    final String fileName;

    DownloadTask(UpdateManager manager, String url, Handler handler, String directory, String fileName) {
        this.manager = manager;
        this.handler = handler;
        this.url = url;
        this.directory = directory;
        this.fileName = fileName;

    }

    @Override
    public void run() {
        DfuLog.logInfo("Threadname", Thread.currentThread().getName());
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .build();
        Request request = new Request.Builder().url(url).build();
        DfuLog.logInfo("url", url);
        // enqueue returns at once, so this thread ends here and the response is handled on an
        // OkHttp thread.
        client.newCall(request).enqueue(new DownloadCallback(this));
    }

}
