package com.zenverex.dfu.entity;

import java.util.List;

/**
 * The version server's answer as Gson reads it: a list of firmware entries, newest first.
 */
public class GameSirVersionsState {

    private List<DataBean> data;

    public List<DataBean> getData() {
        return data;
    }

    public static class DataBean {
        private String ver;
        private String path;
        private String md5file;

        public String getVer() {
            return ver;
        }

        /**
         * The firmware zip's URL.
         */
        public String getPath() {
            return path;
        }

        public String getMd5file() {
            return md5file;
        }
    }
}
