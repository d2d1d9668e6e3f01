package com.pelnotro.mirrorScope.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelnotro.mirrorScope.R;

/**
 * Asks the user to switch the microscope to another magnification. The message stays with the
 * seconds left ("20s", "19s", ...); when they are up the finish button shows, enabled. Finish
 * dismisses the dialog, shows the panel the caller hid again, and calls the caller's listener.
 */
public class SwitchRateDialog {

    // the caller's message promises 20 seconds
    private static final int SECONDS = 20;

    private Context context;
    private RelativeLayout hiddenPanel;
    private String message;
    private Dialog dialog;
    private TextView txt_countdown;
    private Button btn_finish;
    private long endTime;
    private Handler handler = new Handler(Looper.getMainLooper());

    // shows the whole seconds left until endTime, then the enabled finish button instead
    private Runnable tick = new Runnable() {
        @Override
        public void run() {
            long left = endTime - SystemClock.uptimeMillis();
            if (left > 0) {
                txt_countdown.setText((left + 999) / 1000 + "s");
                handler.postDelayed(this, (left - 1) % 1000 + 1);
            } else {
                txt_countdown.setVisibility(View.GONE);
                btn_finish.setEnabled(true);
                btn_finish.setVisibility(View.VISIBLE);
            }
        }
    };

    /**
     * @param rate the magnification to switch to; the message already names it
     * @param hiddenPanel the panel the caller hid while the dialog is up
     */
    public SwitchRateDialog(Context context, int rate, RelativeLayout hiddenPanel, String message) {
        this.context = context;
        this.hiddenPanel = hiddenPanel;
        this.message = message;
    }

    public SwitchRateDialog builder() {
        View view = LayoutInflater.from(context).inflate(R.layout.view_switch_rate_dialog, null);
        ((TextView) view.findViewById(R.id.view_switch_rate_dialog_msg)).setText(message);
        txt_countdown = (TextView) view.findViewById(R.id.view_switch_rate_dialog_countdown);
        btn_finish = (Button) view.findViewById(R.id.view_switch_rate_dialog_finish);
        dialog = new Dialog(context, R.style.Translucent_NoTitle);
        dialog.setContentView(view);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                handler.removeCallbacks(tick);
            }
        });
        return this;
    }

    public SwitchRateDialog setCancelable(boolean cancel) {
        dialog.setCancelable(cancel);
        return this;
    }

    public SwitchRateDialog setCanceledOnTouchOutside(boolean cancel) {
        dialog.setCanceledOnTouchOutside(cancel);
        return this;
    }

    public SwitchRateDialog setFinishButton(final View.OnClickListener listener) {
        btn_finish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                hiddenPanel.setVisibility(View.VISIBLE);
                if (listener != null) {
                    listener.onClick(v);
                }
            }
        });
        return this;
    }

    public void show() {
        endTime = SystemClock.uptimeMillis() + SECONDS * 1000;
        tick.run();
        dialog.show();
    }
}
