// Stand-in for the umeng share SDK's QZoneSsoHandler: QQ registration; sharing goes by Intent, so there is nothing to register.
package com.umeng.socialize.sso;

import android.app.Activity;

public class QZoneSsoHandler {

    public QZoneSsoHandler(Activity activity, String appId, String appKey) {
    }

    public void addToSocialSDK() {
    }
}
