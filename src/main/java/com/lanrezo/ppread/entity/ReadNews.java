package com.lanrezo.ppread.entity;

import com.lanrezo.baselibrary.utils.TimeUtils;

public class ReadNews {
    private Integer id;
    private Long createTime;

    /**
     * The article id doubles as this record's id; createTime is the raw value handed to the
     * TimeUtils formatters.
     */
    public ReadNews(int articleId, long createTime) {
        this.id = articleId;
        this.createTime = createTime;
    }

    public String getCreateDate() {
        return TimeUtils.formatDate(createTime);
    }

    public String getCreateTime() {
        return TimeUtils.formatTime(createTime);
    }

    public Long getCreateUnixTime() {
        return createTime;
    }

    public Integer getId() {
        return id;
    }
}
