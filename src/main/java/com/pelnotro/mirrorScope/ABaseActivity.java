package com.pelnotro.mirrorScope;

import android.app.Activity;
import android.view.Window;
import android.view.WindowManager;

/**
 * 所有界面的基类
 */
public class ABaseActivity extends Activity {

    /**
     * 状态栏使用标题栏的颜色
     *
     * @param colorRes 颜色资源
     */
    protected void setTranslucentStatusBar(int colorRes) {
        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(getResources().getColor(colorRes));
    }
}
