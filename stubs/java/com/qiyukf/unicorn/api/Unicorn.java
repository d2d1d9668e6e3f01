// Stand-in for the Qiyu customer-service SDK's Unicorn: keeps the current user info.
package com.qiyukf.unicorn.api;

public class Unicorn {

    private static YSFUserInfo userInfo;

    /** Null clears the user info. */
    public static void setUserInfo(YSFUserInfo info) {
        userInfo = info;
    }
}
