/*
 * Holds a doctor's statistics, with an id and three counters, as a serializable bean that a Doctor
 * references.
 */
package com.pelnotro.mirrorScope.bean;

import java.io.Serializable;

public class DoctorStatistic implements Serializable {
    /**
     * 医生个人统计信息
     */
    private static final long serialVersionUID = -5479764098512432765L;
    private String statisticId; // 主键
    private String commentStore; // 评论指数
    /**
     * The counts are Strings, so arithmetic or sorting needs parsing first; sorted as text, "9"
     * comes after "10".
     */
    private String commentCount;// 评论数量
    private String askedTimes;//被咨询次数

    public String getStatisticId() {
        return statisticId;
    }

    public void setStatisticId(String statisticId) {
        this.statisticId = statisticId;
    }

    public String getCommentStore() {
        return commentStore;
    }

    public void setCommentStore(String commentStore) {
        this.commentStore = commentStore;
    }

    public String getCommentCount() {
        return commentCount;
    }

    public void setCommentCount(String commentCount) {
        this.commentCount = commentCount;
    }

    public String getAskedTimes() {
        return askedTimes;
    }

    public void setAskedTimes(String askedTimes) {
        this.askedTimes = askedTimes;
    }
}
