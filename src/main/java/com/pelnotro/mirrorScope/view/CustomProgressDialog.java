/*
 * A Dialog whose content is the view_progress_dialog layout. The one-argument constructor applies
 * the Translucent_NoTitle style, and the two-argument constructor accepts any theme.
 */
package com.pelnotro.mirrorScope.view;

import android.app.Dialog;
import android.content.Context;

import com.pelnotro.mirrorScope.R;

/**
 * Small loading dialog: a spinner and "加载中...".
 */
public class CustomProgressDialog extends Dialog {

    public CustomProgressDialog(Context context) {
        this(context, R.style.Translucent_NoTitle);
    }

    public CustomProgressDialog(Context context, int theme) {
        super(context, theme);
        setContentView(R.layout.view_progress_dialog);
    }
}
