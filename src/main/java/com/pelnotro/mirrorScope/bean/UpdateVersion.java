/*
 * Serializable, read-only update notice with a version string, a download URL, a description and a
 * force flag.
 */
package com.pelnotro.mirrorScope.bean;

import java.io.Serializable;

/**
 * 版本更新信息
 */
public class UpdateVersion implements Serializable {
    private static final long serialVersionUID = 1L;
    private String version;// 版本号
    private String downloadUrl;// 下载地址
    private String description;// 更新说明
    /**
     * A boxed Integer, so the flag can be null; unboxing a null value into an int throws
     * NullPointerException.
     */
    private Integer forceupgrade;// 1-强制更新,0-非强制更新

    public String getVersion() {
        return version;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public String getDescription() {
        return description;
    }

    public Integer getForceupgrade() {
        return forceupgrade;
    }
}
