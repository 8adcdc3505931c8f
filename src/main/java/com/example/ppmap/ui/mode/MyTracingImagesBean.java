/*
 * Hands the notices of the user's own posts to the large image page through static String arrays,
 * one per field, shared by the whole process. Each setter stores the caller's array itself rather
 * than a copy, so later changes to that array show through. Each new set replaces the previous one
 * for every reader. Nothing here keeps the arrays the same length, so code that reads them by
 * position must set them all from one list.
 */
package com.example.ppmap.ui.mode;

/**
 * 寻人启事大图页的数据（我的发布）
 */
public class MyTracingImagesBean {

    private static String[] image;
    private static String[] name;
    private static String[] shuoMing;
    private static String[] shangJin;
    private static String[] phone;
    private static String[] beiZhu;
    private static String[] id;

    public static String[] getImage() {
        return image;
    }

    public static void setImage(String[] image) {
        MyTracingImagesBean.image = image;
    }

    public static String[] getName() {
        return name;
    }

    public static void setName(String[] name) {
        MyTracingImagesBean.name = name;
    }

    public static String[] getShuoMing() {
        return shuoMing;
    }

    public static void setShuoMing(String[] shuoMing) {
        MyTracingImagesBean.shuoMing = shuoMing;
    }

    public static String[] getShangJin() {
        return shangJin;
    }

    public static void setShangJin(String[] shangJin) {
        MyTracingImagesBean.shangJin = shangJin;
    }

    public static String[] getPhone() {
        return phone;
    }

    public static void setPhone(String[] phone) {
        MyTracingImagesBean.phone = phone;
    }

    public static String[] getBeiZhu() {
        return beiZhu;
    }

    public static void setBeiZhu(String[] beiZhu) {
        MyTracingImagesBean.beiZhu = beiZhu;
    }

    public static void setId(String[] id) {
        MyTracingImagesBean.id = id;
    }
}
