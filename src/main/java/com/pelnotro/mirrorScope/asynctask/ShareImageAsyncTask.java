/*
 * Downloads one image with HttpURLConnection, using 20-second connect and read timeouts, and
 * decodes it on a background thread. The result is posted to the caller's Handler from
 * onPostExecute on the UI thread.
 */
package com.pelnotro.mirrorScope.asynctask;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 下载分享图片：取得url处的图片后给handler发送消息，what为type，obj为图片Bitmap；失败时不发送
 */
public class ShareImageAsyncTask extends AsyncTask<Void, Void, Bitmap> {

    private static final String TAG = ShareImageAsyncTask.class.getSimpleName();
    private static final int TIME_OUT = 20 * 1000;

    private String url;
    private int type;
    private Handler handler;

    public ShareImageAsyncTask(Context context, String url, int type, Handler handler) {
        this.url = url;
        this.type = type;
        this.handler = handler;
    }

    @Override
    protected Bitmap doInBackground(Void... params) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(TIME_OUT);
            conn.setReadTimeout(TIME_OUT);
            // Any status other than 200 yields null, so the handler receives no message.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            InputStream in = conn.getInputStream();
            // decodeStream returns null for data it cannot decode, which is treated as a failure
            // in the same way.
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            in.close();
            return bitmap;
        } catch (Exception e) {
            Log.e(TAG, "download " + url + " failed", e);
            return null;
        } finally {
            if (conn != null) {
                // Runs on every path, including the early return and exceptions, so the connection
                // is always released.
                conn.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        if (bitmap != null) {
            Message message = handler.obtainMessage(type, bitmap);
            handler.sendMessage(message);
        }
    }
}
