package com.lanrezo.ppread.entity;

/**
 * One article of the news and favourite lists, as the article server sends it.
 */
public class NewsEntity {

    /**
     * Nothing in this class assigns the fields, so every getter can return null.
     */
    private Integer id;
    private String title;
    private String description;
    private String createTime;

    public Integer getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getCreateTime() {
        return createTime;
    }
}
