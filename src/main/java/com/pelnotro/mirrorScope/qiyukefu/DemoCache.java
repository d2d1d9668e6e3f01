/*
 * Holds a shared Context and YSFOptions in static fields that any caller can set or read.
 */
package com.pelnotro.mirrorScope.qiyukefu;

import android.content.Context;

import com.qiyukf.unicorn.api.YSFOptions;

public class DemoCache {
    /**
     * 七鱼客服缓存
     */
    public static Context context;

    public static YSFOptions ysfOptions; // 七鱼客服自定义配置

}
