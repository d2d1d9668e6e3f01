// Stand-in for the umeng share SDK's Log: one-argument error log through android.util.Log.
package com.umeng.socialize.utils;

public class Log {

    public static void e(String msg) {
        android.util.Log.e("umeng", msg);
    }
}
