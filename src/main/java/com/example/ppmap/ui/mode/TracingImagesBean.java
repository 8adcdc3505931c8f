/*
 * Works like MyTracingImagesBean, but for all notices and without ids: static String arrays, one
 * per field, carry the data to the large image page. Setters store the given array itself, so
 * every reader sees a later set or a change to the stored array. The arrays are independent of
 * each other, so whoever fills them must give equal lengths in one order if they are read by
 * position.
 */
package com.example.ppmap.ui.mode;

/**
 * 寻人启事大图页的数据（全部启事）
 */
public class TracingImagesBean {

    private static String[] image;
    private static String[] name;
    private static String[] shuoMing;
    private static String[] shangJin;
    private static String[] phone;
    private static String[] beiZhu;

    public static String[] getImage() {
        return image;
    }

    public static void setImage(String[] image) {
        TracingImagesBean.image = image;
    }

    public static String[] getName() {
        return name;
    }

    public static void setName(String[] name) {
        TracingImagesBean.name = name;
    }

    public static String[] getShuoMing() {
        return shuoMing;
    }

    public static void setShuoMing(String[] shuoMing) {
        TracingImagesBean.shuoMing = shuoMing;
    }

    public static String[] getShangJin() {
        return shangJin;
    }

    public static void setShangJin(String[] shangJin) {
        TracingImagesBean.shangJin = shangJin;
    }

    public static String[] getPhone() {
        return phone;
    }

    public static void setPhone(String[] phone) {
        TracingImagesBean.phone = phone;
    }

    public static String[] getBeiZhu() {
        return beiZhu;
    }

    public static void setBeiZhu(String[] beiZhu) {
        TracingImagesBean.beiZhu = beiZhu;
    }
}
