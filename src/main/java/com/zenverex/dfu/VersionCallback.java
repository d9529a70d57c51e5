/*
 * Handles the version check response: parses the body with Gson into GameSirVersionsState and
 * sends it as message code 1 on the checker's Handler. A network failure, an error status or a
 * body that Gson cannot parse sends code 0 instead.
 */
package com.zenverex.dfu;

import android.os.Message;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.zenverex.dfu.entity.GameSirVersionsState;
import com.zenverex.dfu.sdk.DfuLog;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

class VersionCallback implements Callback {
    final VersionCheckTask checker;
    VersionCallback(VersionCheckTask checker) {
        this.checker = checker;
    }

    @Override
    public void onFailure(Call call, IOException e) {//请求失败，如手机无法连接外网时，会返回到此方法中
        Message msg = new Message();
        msg.what = 0;
        checker.handler.sendMessage(msg);
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        // string() reads the whole body and closes it, so the response needs no separate close.
        String string = response.body().string();
        DfuLog.logInfo("infor", string);
        GameSirVersionsState gameSirVersionsState;
        try {
            gameSirVersionsState = new Gson().fromJson(string, GameSirVersionsState.class);
        } catch (JsonParseException e) {
            gameSirVersionsState = null;
        }
        // An error status or a body that is not the version JSON is a failed check.
        if (!response.isSuccessful() || gameSirVersionsState == null) {
            onFailure(call, null);
            return;
        }
        // Only logs the first version, and guards against a missing or empty list before get(0).
        if (gameSirVersionsState.getData() != null && !gameSirVersionsState.getData().isEmpty()) {
            DfuLog.logInfo("infor", gameSirVersionsState.getData().get(0).getVer());
        }
        Message msg = new Message();
        msg.what = 1;
        msg.obj = gameSirVersionsState;
        checker.handler.sendMessage(msg);
    }
}
