/*
 * Loading dialog in the theme the caller passes. The constructor inflates view_progress_dialog and
 * writes the message once; nothing changes it afterwards.
 */
package com.pelnotro.mirrorScope.view;

import android.app.Dialog;
import android.content.Context;
import android.widget.TextView;

import com.pelnotro.mirrorScope.R;

/**
 * Loading dialog with the caller's message, e.g. "正在上传图片...".
 */
public class UploadProgressDialog extends Dialog {

    public UploadProgressDialog(Context context, int theme, String message) {
        super(context, theme);
        setContentView(R.layout.view_progress_dialog);
        ((TextView) findViewById(R.id.view_progress_dialog_msg)).setText(message);
    }
}
