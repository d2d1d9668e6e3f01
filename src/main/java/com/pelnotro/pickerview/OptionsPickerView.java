package com.pelnotro.pickerview;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;

import com.pelnotro.mirrorScope.R;

import java.util.ArrayList;

/**
 * Options picker at the bottom of the screen: one wheel over the items of setPicker, with
 * 取消/确定. 确定 dismisses it and hands the chosen index to the listener as options1 (the other
 * two are 0: there is one wheel).
 */
public class OptionsPickerView<T> extends Dialog {

    public interface OnOptionsSelectListener {
        void onOptionsSelect(int options1, int option2, int options3);
    }

    private NumberPicker wv_option1;
    private OnOptionsSelectListener optionsSelectListener;

    public OptionsPickerView(Context context) {
        super(context, R.style.Translucent_NoTitle);
        setContentView(R.layout.pickerview_options);
        getWindow().setGravity(Gravity.BOTTOM);
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        wv_option1 = (NumberPicker) findViewById(R.id.pickerview_options1);
        findViewById(R.id.pickerview_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        findViewById(R.id.pickerview_submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (optionsSelectListener != null) {
                    optionsSelectListener.onOptionsSelect(wv_option1.getValue(), 0, 0);
                }
            }
        });
    }

    /**
     * Puts the items (shown by toString) on the wheel and selects the first.
     */
    public void setPicker(ArrayList<T> optionsItems) {
        String[] values = new String[optionsItems.size()];
        for (int i = 0; i < values.length; i++) {
            values[i] = String.valueOf(optionsItems.get(i));
        }
        // the old labels must go before the range changes
        wv_option1.setDisplayedValues(null);
        wv_option1.setMinValue(0);
        wv_option1.setMaxValue(values.length - 1);
        wv_option1.setDisplayedValues(values);
        wv_option1.setValue(0);
    }

    public void setCyclic(boolean cyclic) {
        wv_option1.setWrapSelectorWheel(cyclic);
    }

    public void setOnoptionsSelectListener(OnOptionsSelectListener optionsSelectListener) {
        this.optionsSelectListener = optionsSelectListener;
    }
}
