// Stand-in for the umeng share SDK's UMQQSsoHandler: QQ registration; sharing goes by Intent, so there is nothing to register.
package com.umeng.socialize.sso;

import android.app.Activity;

public class UMQQSsoHandler {

    public UMQQSsoHandler(Activity activity, String appId, String appKey) {
    }

    public void addToSocialSDK() {
    }
}
