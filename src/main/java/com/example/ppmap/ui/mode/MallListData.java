/*
 * Models the goods list reply: a succ flag and a list of goods. Each item has its price and
 * description as text, its images as one JSON array string, and a list of comments, each with a
 * phone number and a numeric creation time.
 */
package com.example.ppmap.ui.mode;

import java.util.List;

/**
 * 商城商品列表（/app/goods/showGoods 的返回）
 */
public class MallListData {

    private boolean succ;
    private List<Goods> data;

    public boolean isSucc() {
        return succ;
    }

    public List<Goods> getData() {
        return data;
    }

    public static class Goods {
        private int id;
        private String name;
        private String price;
        private String desc;
        // 图片地址的JSON数组字符串
        private String images;
        /**
         * The goods' comments, each a Comment below; getComment returns this list itself, not a
         * copy.
         */
        private List<Comment> comment;

        public int getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public String getPrice() {
            return price;
        }

        public String getDesc() {
            return desc;
        }

        public String getImages() {
            return images;
        }

        public List<Comment> getComment() {
            return comment;
        }
    }

    public static class Comment {
        private String phone;
        private String content;
        /**
         * The creation time as the reply gives it, held as a long; nothing here converts it.
         */
        private long createtime;

        public String getPhone() {
            return phone;
        }

        public String getContent() {
            return content;
        }

        public long getCreatetime() {
            return createtime;
        }
    }
}
