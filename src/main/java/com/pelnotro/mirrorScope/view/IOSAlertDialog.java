package com.pelnotro.mirrorScope.view;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.pelnotro.mirrorScope.R;

/**
 * iOS-style alert: a centred message over one or two buttons. Use as
 * new IOSAlertDialog(ctx).builder().setMsg(..).setPositiveButton(..).show().
 * A button dismisses the dialog and then calls its listener.
 */
public class IOSAlertDialog {

    private Context context;
    private Dialog dialog;
    private TextView txt_msg;
    private Button btn_pos;
    private Button btn_neg;
    private View line;

    public IOSAlertDialog(Context context) {
        this.context = context;
    }

    /**
     * Builds a fresh dialog; callers keep one instance and call builder() for every alert.
     */
    public IOSAlertDialog builder() {
        build(R.layout.view_ios_alert_dialog);
        return this;
    }

    /**
     * Builds a fresh dialog from a layout with the message, button and divider ids of
     * view_ios_alert_dialog.
     */
    protected View build(int layout) {
        View view = LayoutInflater.from(context).inflate(layout, null);
        txt_msg = (TextView) view.findViewById(R.id.view_ios_alert_dialog_msg);
        btn_pos = (Button) view.findViewById(R.id.view_ios_alert_dialog_positive);
        btn_neg = (Button) view.findViewById(R.id.view_ios_alert_dialog_negative);
        line = view.findViewById(R.id.view_ios_alert_dialog_line);
        dialog = new Dialog(context, R.style.Translucent_NoTitle);
        dialog.setContentView(view);
        return view;
    }

    public IOSAlertDialog setMsg(String msg) {
        txt_msg.setText(msg);
        return this;
    }

    public IOSAlertDialog setCancelable(boolean cancel) {
        dialog.setCancelable(cancel);
        return this;
    }

    public IOSAlertDialog setCanceledOnTouchOutside(boolean cancel) {
        dialog.setCanceledOnTouchOutside(cancel);
        return this;
    }

    public IOSAlertDialog setPositiveButton(String text, final View.OnClickListener listener) {
        setButton(btn_pos, text, listener);
        return this;
    }

    public IOSAlertDialog setNegativeButton(String text, final View.OnClickListener listener) {
        setButton(btn_neg, text, listener);
        return this;
    }

    private void setButton(Button button, String text, final View.OnClickListener listener) {
        button.setText(text);
        button.setVisibility(View.VISIBLE);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (listener != null) {
                    listener.onClick(v);
                }
            }
        });
    }

    public void show() {
        // the divider only between two buttons
        if (btn_pos.getVisibility() == View.VISIBLE && btn_neg.getVisibility() == View.VISIBLE) {
            line.setVisibility(View.VISIBLE);
        }
        dialog.show();
    }
}
