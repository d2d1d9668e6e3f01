package com.pelnotro.mirrorScope.bean;

/**
 * 枚举
 */
public class Enum {
    /**
     * ordinal() yields the codes 0 to 5 listed below, so the declaration order must not change.
     * Inserting a constant in the middle would shift every later code.
     */
    public enum ProcessStatusEnum {

        /**
         * 进度状态，0 为 待出报告，1 为 处理中，2 为 待复核，3 为 待会诊，4 为待会诊结论，5 为 已批复
         */
        待出报告, 处理中, 待复核, 待会诊, 待会诊结论, 已批复;
    }
}
