/*
 * Serializable advertisement record that exposes its id, name, picture path and target page
 * through getters only.
 */
package com.pelnotro.mirrorScope.bean;

import java.io.Serializable;

/**
 * 广告
 */
public class AdEntity implements Serializable {
    private static final long serialVersionUID = 1L;
    private String adId;
    private String adName;
    private String adPicture;// 图片路径
    private String adUrl;// 点开后的页面

    public String getAdId() {
        return adId;
    }

    public String getAdName() {
        return adName;
    }

    public String getAdPicture() {
        return adPicture;
    }

    public String getAdUrl() {
        return adUrl;
    }
}
