// Stand-in for the umeng share SDK's SocializeConfig: whether the share shows its own toast.
package com.umeng.socialize.bean;

public class SocializeConfig {

    private boolean showToast = true;

    public void closeToast() {
        showToast = false;
    }

    public boolean isShowToast() {
        return showToast;
    }
}
