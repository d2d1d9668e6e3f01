// Stand-in for the umeng share SDK's SocializeListeners: the share listener.
package com.umeng.socialize.controller.listener;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeEntity;

public class SocializeListeners {

    public interface SnsPostListener {
        void onStart();

        /** stCode 200: handed to the platform's app; another code: it could not be. */
        void onComplete(SHARE_MEDIA platform, int stCode, SocializeEntity entity);
    }
}
