/*
 * Base activity that keeps the current network type and makes itself the one receiver of
 * network-change callbacks. It registers on create and again on resume, so the screen in front
 * replaces any earlier one. On destroy it unregisters only if it is still the registered screen.
 */
package com.pelnotro.mirrorScope;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import com.pelnotro.mirrorScope.receiver.NetWorkBroadcastReceiver;

/**
 * 所有界面的基类
 */
public class ABaseActivity extends Activity implements NetWorkBroadcastReceiver.NetWorkEvevt {

    // 当前网络状态：1 无线网，0 移动数据，-1 无网络
    protected int netWorkType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        netWorkType = NetWorkBroadcastReceiver.getNetWorkState(this);
        NetWorkBroadcastReceiver.event = this;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // 网络变化通知前台界面
        NetWorkBroadcastReceiver.event = this;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The shared listener is cleared only if no later screen has replaced it, so a background
        // activity closing does not cut off the foreground one.
        if (NetWorkBroadcastReceiver.event == this) {
            NetWorkBroadcastReceiver.event = null;
        }
    }

    @Override
    public void onNetChange(int netMobile) {
        netWorkType = netMobile;
    }

    /**
     * 状态栏使用标题栏的颜色
     *
     * @param colorRes 颜色资源
     */
    protected void setTranslucentStatusBar(int colorRes) {
        Window window = getWindow();
        // setStatusBarColor has no effect unless FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS is set on the
        // window, so the flag is added first.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(getResources().getColor(colorRes));
    }
}
