/*
 * Builds an action sheet as a Dialog pinned to the bottom of the window at full width. builder
 * must be called first, because setTitle, setCancelable, setCanceledOnTouchOutside, addSheetItem
 * and show all use the views or the dialog it creates. Each added item is a TextView appended to
 * the items layout, and its click dismisses the sheet and then reports the position fixed when the
 * item was added. The cancel view only dismisses.
 */
package com.pelnotro.mirrorScope.view;

import android.app.Dialog;
import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelnotro.mirrorScope.R;

/**
 * iOS-style action sheet at the bottom of the screen: an optional title, the items in the order
 * added, and 取消. Tapping an item dismisses the sheet and calls its listener with the item's
 * 1-based position.
 */
public class IOSActionSheetDialog {

    public enum SheetItemColor {
        Blue, Red
    }

    public interface OnSheetItemClickListener {
        void onClick(int which);
    }

    private Context context;
    private Dialog dialog;
    private TextView txt_title;
    private LinearLayout lLayout_content;

    public IOSActionSheetDialog(Context context) {
        this.context = context;
    }

    public IOSActionSheetDialog builder() {
        View view = LayoutInflater.from(context).inflate(R.layout.view_action_sheet_dialog, null);
        txt_title = (TextView) view.findViewById(R.id.view_action_sheet_title);
        lLayout_content = (LinearLayout) view.findViewById(R.id.view_action_sheet_items);
        view.findViewById(R.id.view_action_sheet_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog field is read only when the view is tapped, and by then the lines
                // below have assigned it.
                dialog.dismiss();
            }
        });
        dialog = new Dialog(context, R.style.Translucent_NoTitle);
        dialog.setContentView(view);
        // Bottom gravity together with MATCH_PARENT width places the sheet across the foot of the
        // screen. WRAP_CONTENT height lets it grow with the items.
        dialog.getWindow().setGravity(Gravity.BOTTOM);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        return this;
    }

    public IOSActionSheetDialog setTitle(String title) {
        txt_title.setText(title);
        // The title is made visible only here, so without a setTitle call the title view keeps the
        // visibility the layout gives it.
        txt_title.setVisibility(View.VISIBLE);
        return this;
    }

    public IOSActionSheetDialog setCancelable(boolean cancel) {
        dialog.setCancelable(cancel);
        return this;
    }

    public IOSActionSheetDialog setCanceledOnTouchOutside(boolean cancel) {
        dialog.setCanceledOnTouchOutside(cancel);
        return this;
    }

    /**
     * Adds an item below the earlier ones; item n is child n-1 of view_action_sheet_items.
     */
    public IOSActionSheetDialog addSheetItem(String strItem, SheetItemColor color,
            final OnSheetItemClickListener listener) {
        // The position comes from the child count at the time of adding, so the first item gets 1
        // and the third gets 3. Any child that the layout itself already declares would also be
        // counted.
        final int which = lLayout_content.getChildCount() + 1;
        TextView textView = new TextView(context);
        textView.setText(strItem);
        textView.setGravity(Gravity.CENTER);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                context.getResources().getDimension(R.dimen.view_action_sheet_item_size));
        // Any color other than Red, including null, gets the blue text color.
        textView.setTextColor(context.getResources().getColor(
                color == SheetItemColor.Red ? R.color.view_action_sheet_red : R.color.view_action_sheet_blue));
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The sheet closes before the callback runs, and with a null listener a tap only
                // closes it.
                dialog.dismiss();
                if (listener != null) {
                    listener.onClick(which);
                }
            }
        });
        // Every item takes its height from view_action_sheet_item_height, so all rows are the same
        // height whatever their text.
        lLayout_content.addView(textView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                context.getResources().getDimensionPixelSize(R.dimen.view_action_sheet_item_height)));
        return this;
    }

    public void show() {
        dialog.show();
    }
}
