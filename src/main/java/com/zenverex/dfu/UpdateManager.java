/*
 * Single shared entry point that starts version checks and firmware downloads. Each request gets a
 * new thread running a VersionCheckTask or DownloadTask, and results reach the caller only as
 * messages on the Handler it passes in. ensureFile prepares the download target for
 * DownloadCallback.
 */
package com.zenverex.dfu;

import android.os.Handler;

import com.zenverex.dfu.sdk.DfuLog;

import java.io.File;
import java.io.IOException;

/**
 * 更新管理类
 * <p>
 * 检查服务器最新版本信息
 * 下载文件
 * <p>
 */

public class UpdateManager {

    //单例模式
    private static UpdateManager instance = null;


    //超时限制
    static final int connectTimeout = 10;
    static final int writeTimeout = 10;
    static final int readTimeout = 10;

    private UpdateManager() {

    }

    /**
     * The first null check skips the lock once the instance exists; the second, inside the lock,
     * stops two threads that both saw null from creating two instances.
     */
    public static UpdateManager getInstance() {
        if (instance == null) {
            synchronized (UpdateManager.class) {
                if (instance == null) {
                    instance = new UpdateManager();
                }
            }
        }
        return instance;
    }

    public void checkVersion(Handler handler) {
        VersionCheckTask checker = new VersionCheckTask(this, handler);
        Thread checkVersionThread = new Thread(checker);
        checkVersionThread.start();
    }


    /**
     * Returns at once; completion or failure arrives later as message code 2 or 6 on handler.
     */
    public void downloadFile(Handler handler, String url, String fileStoragePath, String fileName) {
        DownloadTask task = new DownloadTask(this, url, handler, fileStoragePath, fileName);
        Thread t = new Thread(task);
        t.start();

    }

    /**
     * Returns the absolute path of path/filename after making it an empty file: an existing file
     * is deleted, otherwise missing directories are created. If createNewFile fails, the error is
     * only logged and the path is still returned.
     */
    final String ensureFile(String path, String filename) {
        File fileDir = new File(path);
        File file = new File(path, filename);
        DfuLog.logInfo("url",path);
        DfuLog.logInfo("url",file.getAbsolutePath());
        if (file.exists()) {
            DfuLog.logInfo("url",file.getAbsolutePath());
            file.delete();
        } else {   //如果文件不存在
            if (!fileDir.exists()) {
                fileDir.mkdirs();
            }
        }
        try {
            file.createNewFile();
            DfuLog.logInfo("url",file.getAbsolutePath());
        } catch (IOException e) {
            DfuLog.logInfo("url",e.toString());
            e.printStackTrace();
        }
        String absolutePath = file.getAbsolutePath();
        DfuLog.logInfo("url",absolutePath);

        return absolutePath;
    }

}
