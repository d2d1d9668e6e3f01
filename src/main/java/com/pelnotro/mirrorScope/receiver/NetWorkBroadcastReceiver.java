/*
 * Handles connectivity-change broadcasts. It classifies the current network as Wi-Fi, mobile or
 * none through getNetWorkState and passes that code to the single listener held in the static
 * event field. When any network is available, it also calls updateDatabase on the
 * ScanningImageUpLoading instance for the application context. Other broadcast actions are
 * ignored.
 */
package com.pelnotro.mirrorScope.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.pelnotro.mirrorScope.utils.ScanningImageUpLoading;

/**
 * 网络变化广播（MirrorApplication中注册）：把网络状态告诉前台界面；有网络时补传扫描数据库中尚未上传的图片
 */
public class NetWorkBroadcastReceiver extends BroadcastReceiver {

    /** 网络状态：无线网 */
    public static final int NETWORK_WIFI = 1;
    /** 网络状态：移动数据 */
    public static final int NETWORK_MOBILE = 0;
    /** 网络状态：无网络 */
    public static final int NETWORK_NONE = -1;

    // 接收网络变化的界面，由ABaseActivity设置为前台界面
    public static NetWorkEvevt event;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
            return;
        }
        int netMobile = getNetWorkState(context);
        // event may be null when no screen has set it, and then only the upload step runs.
        if (event != null) {
            event.onNetChange(netMobile);
        }
        // 网络恢复：上传数据库中尚未上传的图片
        if (netMobile != NETWORK_NONE) {
            // This runs on every broadcast that reports a connection, including repeated
            // broadcasts for the same network.
            ScanningImageUpLoading.getScanningImageUpLoading(context.getApplicationContext()).updateDatabase();
        }
    }

    /**
     * 当前网络状态：1 无线网，0 移动数据，-1 无网络
     */
    public static int getNetWorkState(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager is treated the same as having no active network.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return NETWORK_NONE;
        }
        // Any connected type other than Wi-Fi, such as Ethernet, is reported as NETWORK_MOBILE
        // (0).
        return info.getType() == ConnectivityManager.TYPE_WIFI ? NETWORK_WIFI : NETWORK_MOBILE;
    }

    public interface NetWorkEvevt {
        /**
         * @param netMobile 1 无线网，0 移动数据，-1 无网络
         */
        void onNetChange(int netMobile);
    }
}
