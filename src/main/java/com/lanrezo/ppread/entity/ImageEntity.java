/*
 * Mutable record for one image tied to an article, with integer ids, a source string and a
 * creation time kept as text rather than as a number; all four fields start null and have plain
 * getters and setters.
 */
package com.lanrezo.ppread.entity;

public class ImageEntity {

    private Integer id;
    private Integer articleId;
    private String createTime;
    private String src;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public Integer getArticleId() {
        return articleId;
    }

    public void setArticleId(Integer articleId) {
        this.articleId = articleId;
    }

    public String getCreateTime() {
        return createTime;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public String getSrc() {
        return src;
    }

    public void setSrc(String src) {
        this.src = src;
    }
}
