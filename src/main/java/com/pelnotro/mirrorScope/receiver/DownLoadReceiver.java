/*
 * Downloads an APK through the system DownloadManager and opens it with the package installer once
 * that download finishes. downloadAPK must run first: it stores the id returned by enqueue and
 * registers this same object for the download-complete broadcast on the application context.
 * onReceive ignores broadcasts carrying other ids. For the matching one it unregisters itself and
 * starts ACTION_VIEW on the finished file's URI.
 */
package com.pelnotro.mirrorScope.receiver;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Environment;

/**
 * 下载新版本安装包，下载完成后交给系统安装
 */
public class DownLoadReceiver extends BroadcastReceiver {
    /**
     * Holds the id of the pending download, and broadcasts for any other id are ignored.
     */
    private long downloadId = -1;

    /**
     * 用系统的DownloadManager下载安装包
     *
     * @param url 安装包地址
     */
    public void downloadAPK(String url, Context context) {
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        request.setTitle("mirrorScope");
        request.setMimeType("application/vnd.android.package-archive");
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        // The file is saved as mirrorScope.apk in the Downloads folder of the app's external files
        // directory.
        request.setDestinationInExternalFilesDir(context, Environment.DIRECTORY_DOWNLOADS, "mirrorScope.apk");
        DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        downloadId = dm.enqueue(request);
        // Registered on the application context so the receiver outlives the calling screen.
        // Unregistering must use that same context, which onReceive does.
        context.getApplicationContext().registerReceiver(this, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
        if (id != downloadId) {
            return;
        }
        // Unregistered after the matching broadcast, so each new download needs its own
        // downloadAPK call.
        context.getApplicationContext().unregisterReceiver(this);
        DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        Uri apk = dm.getUriForDownloadedFile(id);
        // getUriForDownloadedFile gives null when the download did not succeed, and nothing is
        // installed then.
        if (apk == null) {
            return;
        }
        Intent install = new Intent(Intent.ACTION_VIEW);
        install.setDataAndType(apk, "application/vnd.android.package-archive");
        // NEW_TASK is needed because the receiving context is not an activity. The read grant lets
        // the installer open the content URI.
        install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(install);
    }
}
