/*
 * Saves the body of a firmware download to a file and reports the outcome to the task's Handler as
 * a message code. It sends 2 after the whole body is written and flushed, and 6 on a network
 * failure, an error status or any exception while reading or writing. The target path comes from
 * UpdateManager.ensureFile, so each download starts from an empty file, and both streams are
 * closed in the finally block whatever happens.
 */
package com.zenverex.dfu;

import android.os.Message;

import com.zenverex.dfu.sdk.DfuLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

class DownloadCallback  implements Callback{
    final DownloadTask task;
    DownloadCallback(DownloadTask task) {
        this.task=task;
    }

    @Override
    public void onFailure(Call call, IOException e) {//请求失败，如手机无法连接外网时，会返回到此方法中
        DfuLog.logError("error", "文件下载错误");
        Message msg = new Message();
        msg.what = 6;
        task.handler.sendMessage(msg);
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        // An error status, such as not found, is a failed download: its body is no firmware.
        if (!response.isSuccessful()) {
            response.close();
            // The exception argument is never read by onFailure, so null only routes this case to
            // the same code 6 message.
            onFailure(call, null);
            return;
        }
        InputStream in = null;

        FileOutputStream out = null;
        long total = 0;
        DfuLog.logInfo("url", "下载成功");
        byte[] buf = new byte[2048];
        int len = 0;
        DfuLog.logInfo("url", 0 + "");
        DfuLog.logInfo("url", task.directory);
        // ensureFile deletes any earlier file of this name and creates the directories and an
        // empty file, then returns its absolute path.
        String filePath = task.manager.ensureFile(task.directory, task.fileName);
        DfuLog.logInfo("url", filePath);
        long fileSize = 0;
        try {
            in = response.body().byteStream();//获取网络返回数据

            fileSize = response.body().contentLength();
            DfuLog.logInfo("url", fileSize + "");
            File file = new File(filePath);
            DfuLog.logInfo("url", file.getAbsolutePath());

            out = new FileOutputStream(file);
            DfuLog.logInfo("onprogress", "正在开始下载");

            while ((len = in.read(buf, 0, buf.length)) != -1) {
                out.write(buf, 0, len);
                total += len;//记录已读取的字节数
                // Percent of the announced content length, for logging only: 1024 of 4096 bytes
                // gives 0.25 * 100 = 25.
                DfuLog.logInfo("onprogress", "进度" + (int) (total * 1.0f / fileSize * 100));

            }
            out.flush();
            DfuLog.logInfo("onprogress", "下载完成");
            Message msg = new Message();
            msg.what = 2;
            // Sent only after the loop has reached end of stream and the bytes are flushed.
            task.handler.sendMessage(msg);


        } catch (Exception e) {
            Message msg = new Message();
            msg.what = 6;
            task.handler.sendMessage(msg);

        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {

                }
            }

            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {

                }
            }
        }
    }
}
