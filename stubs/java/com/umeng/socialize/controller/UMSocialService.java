// Stand-in for the umeng share SDK's UMSocialService: hands the share content to the platform's app by an ACTION_SEND Intent.
package com.umeng.socialize.controller;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.Toast;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeConfig;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.listener.SocializeListeners.SnsPostListener;
import com.umeng.socialize.media.BaseShareContent;

import java.io.File;
import java.io.FileOutputStream;

public class UMSocialService {

    // code given to the listener when no app takes the Intent
    private static final int CODE_NO_APP = 40000;

    private final SocializeConfig config = new SocializeConfig();
    private BaseShareContent shareContent;

    UMSocialService() {
    }

    public void setShareMedia(BaseShareContent content) {
        shareContent = content;
    }

    public SocializeConfig getConfig() {
        return config;
    }

    /**
     * Sends the last content set (title, text and target URL as text, the picture as a cache file
     * in EXTRA_STREAM) to the platform's app: WeChat for WEIXIN/WEIXIN_CIRCLE, QQ for QQ/QZONE.
     * The listener gets 200 when the Intent was started, 40000 when no app takes it.
     */
    public void directShare(Context context, SHARE_MEDIA platform, SnsPostListener listener) {
        listener.onStart();
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        if (shareContent != null) {
            StringBuilder text = new StringBuilder();
            for (String part : new String[] {shareContent.getTitle(), shareContent.getShareContent(),
                    shareContent.getTargetUrl()}) {
                if (part != null && part.length() > 0) {
                    text.append(text.length() > 0 ? "\n" : "").append(part);
                }
            }
            intent.putExtra(Intent.EXTRA_TEXT, text.toString());
            intent.putExtra(Intent.EXTRA_SUBJECT, shareContent.getTitle());
            if (shareContent.getShareMedia() != null) {
                File file = saveImage(context, shareContent.getShareMedia().getBitmap());
                if (file != null) {
                    intent.setType("image/png");
                    intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
                }
            }
        }
        intent.setPackage(platform == SHARE_MEDIA.WEIXIN || platform == SHARE_MEDIA.WEIXIN_CIRCLE
                ? "com.tencent.mm" : "com.tencent.mobileqq");
        int code;
        try {
            context.startActivity(intent);
            code = 200;
        } catch (ActivityNotFoundException e) {
            code = CODE_NO_APP;
            if (config.isShowToast()) {
                Toast.makeText(context, "分享失败", Toast.LENGTH_SHORT).show();
            }
        }
        listener.onComplete(platform, code, new SocializeEntity());
    }

    /** There is no share editor here: the same as directShare. */
    public void postShare(Context context, SHARE_MEDIA platform, SnsPostListener listener) {
        directShare(context, platform, listener);
    }

    private static File saveImage(Context context, Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        File dir = context.getExternalCacheDir();
        if (dir == null) {
            dir = context.getCacheDir();
        }
        File file = new File(dir, "umeng_share.png");
        try {
            FileOutputStream out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
            return file;
        } catch (Exception e) {
            return null;
        }
    }
}
