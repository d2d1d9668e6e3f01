package com.pelnotro.mirrorScope.view;

import android.content.Context;
import android.widget.TextView;

import com.pelnotro.mirrorScope.R;

/**
 * iOS-style alert offering a new version: a title over the alert's message and two buttons
 * (LoadingActivity: "新版本升级", 下载/取消).
 */
public class IOSAlertDialogUpdateAPP extends IOSAlertDialog {

    private TextView txt_title;

    public IOSAlertDialogUpdateAPP(Context context) {
        super(context);
    }

    @Override
    public IOSAlertDialogUpdateAPP builder() {
        txt_title = (TextView) build(R.layout.view_ios_alert_dialog_update_app)
                .findViewById(R.id.view_ios_alert_dialog_update_app_title);
        return this;
    }

    public IOSAlertDialogUpdateAPP setTitle(String title) {
        txt_title.setText(title);
        return this;
    }
}
