package com.zenverex.dfu;

import android.os.Message;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.zenverex.dfu.entity.GameSirersionsState;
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
        String string = response.body().string();
        DfuLog.logInfo("infor", string);
        GameSirersionsState gameSirersionsState;
        try {
            gameSirersionsState = new Gson().fromJson(string, GameSirersionsState.class);
        } catch (JsonParseException e) {
            gameSirersionsState = null;
        }
        // An error status or a body that is not the version JSON is a failed check.
        if (!response.isSuccessful() || gameSirersionsState == null) {
            onFailure(call, null);
            return;
        }
        if (gameSirersionsState.getData() != null && !gameSirersionsState.getData().isEmpty()) {
            DfuLog.logInfo("infor", gameSirersionsState.getData().get(0).getVer());
        }
        Message msg = new Message();
        msg.what = 1;
        msg.obj = gameSirersionsState;
        checker.handler.sendMessage(msg);
    }
}
