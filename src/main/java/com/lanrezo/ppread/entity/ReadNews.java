package com.lanrezo.ppread.entity;

import com.lanrezo.baselibrary.utils.DateUtils;

public class ReadNews {
    private Integer id;
    private Long createTime;

    /**
     * The article id doubles as this record's id; createTime is the raw value handed to the
     * DateUtils formatters.
     */
    public ReadNews(int articleId, long createTime) {
        this.id = articleId;
        this.createTime = createTime;
    }

    public String getCreateDate() {
        return DateUtils.formatDate(createTime);
    }

    public String getCreateTime() {
        return DateUtils.formatTime(createTime);
    }

    public Long getCreateUnixTime() {
        return createTime;
    }

    public Integer getId() {
        return id;
    }
}
