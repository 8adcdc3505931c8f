/*
 * Models the notice list reply as a list of entries, each exposing only its photo through a
 * getter.
 */
package com.example.ppmap.ui.mode;

import java.util.List;

/**
 * 寻人启事列表（search/showPage、search/showUserMsg 返回的 data）
 */
public class TraingMainMode {

    private List<DataBean> data;

    public List<DataBean> getData() {
        return data;
    }

    public static class DataBean {
        private String photo;

        public String getPhoto() {
            return photo;
        }
    }
}
