/*
 * Keeps the price, title and description of two paid items, role info and search pinning, in
 * static fields shared by the whole process. Each getter returns its field as stored, which is
 * null until something assigns it.
 */
package com.example.ppmap.ui.mode;

/**
 * 付费项目的价格、名称和说明（角色信息与寻人置顶）
 */
public class FieldMode {

    private static String rolePrice;
    private static String roleTitle;
    private static String roleContent;
    private static String searchPrice;
    private static String searchTitle;
    private static String searchContent;

    public static String getRolePrice() {
        return rolePrice;
    }

    public static String getRoleTitle() {
        return roleTitle;
    }

    public static String getRoleContent() {
        return roleContent;
    }

    public static String getSearchPrice() {
        return searchPrice;
    }

    public static String getSearchTitle() {
        return searchTitle;
    }

    public static String getSearchContent() {
        return searchContent;
    }
}
