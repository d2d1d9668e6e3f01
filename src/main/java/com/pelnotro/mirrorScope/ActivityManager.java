/*
 * Lazily created singleton whose finishAllActivity hands off to MirrorApplication.exit, which
 * finishes every screen the application recorded.
 */
package com.pelnotro.mirrorScope;

/**
 * 界面管理：与MirrorApplication记录的是同一批界面
 */
public class ActivityManager {
    private static ActivityManager instance;

    public static ActivityManager getInstance() {
        if (instance == null) {
            instance = new ActivityManager();
        }
        return instance;
    }

    /**
     * 关闭所有记录的界面
     */
    public void finishAllActivity() {
        MirrorApplication.getInstance().exit();
    }
}
