package com.pelnotro.pickerview;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;

import com.pelnotro.mirrorScope.R;

import java.util.Calendar;
import java.util.Date;

/**
 * Date picker at the bottom of the screen: year, month and day wheels with 取消/确定.
 * 确定 dismisses it and hands the chosen date (at 00:00) to the listener.
 */
public class TimePickerView extends Dialog {

    public enum Type {
        YEAR_MONTH_DAY
    }

    public interface OnTimeSelectListener {
        void onTimeSelect(Date date);
    }

    private NumberPicker wv_year;
    private NumberPicker wv_month;
    private NumberPicker wv_day;
    private OnTimeSelectListener timeSelectListener;

    /**
     * @param type only YEAR_MONTH_DAY is used: the wheels are year, month, day
     */
    public TimePickerView(Context context, Type type) {
        super(context, R.style.Translucent_NoTitle);
        setContentView(R.layout.pickerview_time);
        getWindow().setGravity(Gravity.BOTTOM);
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        wv_year = (NumberPicker) findViewById(R.id.pickerview_year);
        wv_month = (NumberPicker) findViewById(R.id.pickerview_month);
        wv_day = (NumberPicker) findViewById(R.id.pickerview_day);
        wv_month.setMinValue(1);
        wv_month.setMaxValue(12);
        wv_day.setMinValue(1);
        NumberPicker.OnValueChangeListener updateDays = new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                updateDays();
            }
        };
        wv_year.setOnValueChangedListener(updateDays);
        wv_month.setOnValueChangedListener(updateDays);
        int year = Calendar.getInstance().get(Calendar.YEAR);
        setRange(year - 100, year + 100);
        setTime(null);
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
                // a wheel set in code fires no change: fit the day to the month here
                updateDays();
                if (timeSelectListener != null) {
                    Calendar calendar = Calendar.getInstance();
                    calendar.clear();
                    calendar.set(wv_year.getValue(), wv_month.getValue() - 1, wv_day.getValue());
                    timeSelectListener.onTimeSelect(calendar.getTime());
                }
            }
        });
    }

    /**
     * Years on the wheel, both ends included.
     */
    public void setRange(int startYear, int endYear) {
        wv_year.setMinValue(0);
        wv_year.setMaxValue(endYear);
        wv_year.setMinValue(startYear);
        updateDays();
    }

    /**
     * Turns the wheels to the date; null means today.
     */
    public void setTime(Date date) {
        Calendar calendar = Calendar.getInstance();
        if (date != null) {
            calendar.setTime(date);
        }
        wv_year.setValue(calendar.get(Calendar.YEAR));
        wv_month.setValue(calendar.get(Calendar.MONTH) + 1);
        updateDays();
        wv_day.setValue(calendar.get(Calendar.DAY_OF_MONTH));
    }

    public void setCyclic(boolean cyclic) {
        wv_year.setWrapSelectorWheel(cyclic);
        wv_month.setWrapSelectorWheel(cyclic);
        wv_day.setWrapSelectorWheel(cyclic);
    }

    public void setOnTimeSelectListener(OnTimeSelectListener timeSelectListener) {
        this.timeSelectListener = timeSelectListener;
    }

    // the day wheel ends at the last day of the chosen month
    private void updateDays() {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(wv_year.getValue(), wv_month.getValue() - 1, 1);
        wv_day.setMaxValue(calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
    }
}
