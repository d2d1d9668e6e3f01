/*
 * Application entry point. On start it publishes itself as a static instance, loads MyConfig,
 * initialises the image loader and three shared display options, opens the scan-image database and
 * registers a connectivity receiver. Screens add themselves with addActivity. exit finishes each
 * recorded screen that is not already finishing and then empties the list. It also holds a static
 * user-agent string that is set through setUserAgent.
 */
package com.pelnotro.mirrorScope;

import android.app.Activity;
import android.app.Application;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.pelnotro.mirrorScope.db.ScanningDBAdapter;
import com.pelnotro.mirrorScope.receiver.NetWorkBroadcastReceiver;
import com.pelnotro.mirrorScope.utils.MyConfig;

import java.util.LinkedList;
import java.util.List;

/**
 * 应用入口：读取配置、初始化图片加载器和扫描图片数据库，并记录打开过的界面
 */
public class MirrorApplication extends Application {
    // 定位结果的广播
    public static final String LOCATIONACTION = "com.pelnotro.mirrorScope.LOCATIONACTION";

    // 扫描图片数据库
    public static ScanningDBAdapter scanningDBAdapter;

    // 病人头像、病历封面、缩略图的显示配置
    public static DisplayImageOptions patientAvatarOptions;
    public static DisplayImageOptions medicalCoverOptions;
    public static DisplayImageOptions smallOptions;

    private static MirrorApplication instance;
    private static String userAgent;

    // 打开过的界面，退出时逐个关闭
    private final List<Activity> activityList = new LinkedList<Activity>();

    public static MirrorApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned first, so code run during the later steps can already reach getInstance().
        instance = this;
        MyConfig.init(this);
        // The loader needs a configuration before any displayImage call, so it is initialised at
        // application start.
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
        patientAvatarOptions = displayOptions(R.drawable.default_avatar);
        medicalCoverOptions = displayOptions(R.drawable.default_cover);
        smallOptions = displayOptions(R.drawable.default_cover);
        scanningDBAdapter = new ScanningDBAdapter(this);
        // 网络变化：通知前台界面，网络恢复时补传扫描图片
        registerReceiver(new NetWorkBroadcastReceiver(), new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /**
     * One placeholder covers loading, an empty URI and a failed load, and images are cached in
     * memory and on disk; medicalCoverOptions and smallOptions are therefore identical.
     */
    private static DisplayImageOptions displayOptions(int defaultImage) {
        return new DisplayImageOptions.Builder()
                .showImageOnLoading(defaultImage)
                .showImageForEmptyUri(defaultImage)
                .showImageOnFail(defaultImage)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();
    }

    public void addActivity(Activity activity) {
        activityList.add(activity);
    }

    List<Activity> getActivityList() {
        return activityList;
    }

    /**
     * 关闭所有记录的界面（不结束进程）
     */
    public void exit() {
        for (Activity activity : activityList) {
            // Activities that are already finishing are skipped, so finish() is not called on them
            // a second time.
            if (!activity.isFinishing()) {
                activity.finish();
            }
        }
        // Emptied afterwards so the list no longer holds the finished activities.
        activityList.clear();
    }

    public static void setUserAgent(String ua) {
        userAgent = ua;
    }

    public static String getUserAgent() {
        return userAgent;
    }
}
