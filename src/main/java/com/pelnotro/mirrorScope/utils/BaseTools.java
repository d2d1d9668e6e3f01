/*
 * Static helpers that show the soft keyboard, check the shape of a phone number, pull the first
 * integer out of text and turn an epoch-millisecond string into a Chinese relative label. getMDate
 * and getMDateWithoutH follow the same steps. Each splits the message time and the current time
 * into year, month and day. It then picks 今天, 昨天, a weekday from getWeek or a dotted date, and
 * uses checkTime to pad the minutes. No method keeps state between calls.
 */
package com.pelnotro.mirrorScope.utils;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.util.Calendar;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BaseTools {
    // 显示输入框
    public static void showInputMethod(Context context, View v) {
        // The service is fetched through the view's own context, so the context parameter plays no
        // part in the result.
        InputMethodManager manager = ((InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE));
        manager.showSoftInput(v, InputMethodManager.SHOW_FORCED);//强制性显示键盘
    }

    public static boolean isMobileNO(String mobiles) {
        // Matches only the whole string: an optional prefix 0, 86 or 17951, then one of the listed
        // three-digit openings, then exactly eight digits. For example, 13812345678 and
        // 8613812345678 match, but 12012345678 does not.
        Pattern p = Pattern.compile("^(0|86|17951)?(13[0-9]|15[012356789]|17[0123456789]|18[0-9]|14[57])[0-9]{8}$");
        Matcher m = p.matcher(mobiles);
        return m.matches();
    }

    public static Integer getIntInText(String text) {
        Integer result = null;

        // Only the first run of digits counts, so "abc12de34" gives 12. Text with no digits gives
        // null, and a run too long for an int throws NumberFormatException.
        Pattern p = Pattern.compile("\\d+");
        Matcher m = p.matcher(text);
        if (m.find()) {
            result = Integer.valueOf(m.group(0));
        }

        return result;
    }

    public static final String getMDate(String mesDate) {
        String tmpDate = null;
        Calendar tempCa = Calendar.getInstance();
        // mesDate must be epoch milliseconds written as decimal digits; anything else throws
        // NumberFormatException. The hour is not padded and the minute is, giving labels such as
        // 9:05.
        tempCa.setTime(new Date(Long.parseLong(mesDate)));// 信息的时间
        String mh = new StringBuilder(String.valueOf(new Date(Long.parseLong(mesDate)).getHours())).append(":").append(checkTime(new Date(Long.parseLong(mesDate)).getMinutes()))
                .toString();

        Calendar nowCa = Calendar.getInstance(); // 当前的时间

        int tyear = tempCa.get(Calendar.YEAR);
        int tmonth = tempCa.get(Calendar.MONTH) + 1;
        int tday = tempCa.get(Calendar.DATE);
        int tWeek = tempCa.get(Calendar.DAY_OF_WEEK);

        int nyear = nowCa.get(Calendar.YEAR);
        int nmonth = nowCa.get(Calendar.MONTH) + 1;
        int nday = nowCa.get(Calendar.DATE);

        String m;
        // Yesterday and the weekday range are tested only when both times fall in the same year
        // and month. A message from the last day of the previous month therefore takes the
        // dotted-date branch.
        if (tyear == nyear && tmonth == nmonth && tday == nday) {
            m = "今天";
        } else if (tyear == nyear && tmonth == nmonth && nday - tday == 1) {
            m = "昨天";
        } else if (tyear == nyear && tmonth == nmonth && nday - tday > 1 && nday - tday <= 7) {
            m = getWeek(tempCa);
        } else {
            if (tyear == nyear) {
                // Gives month.day with a trailing space, such as "3.7 ", and the time is then
                // appended to it.
                m = new StringBuilder(String.valueOf(tmonth)).append(".").append(tday).append(" ").toString();
            } else {
                m = new StringBuilder(String.valueOf(tyear)).append(".").append(tmonth).append(".").append(tday).append(" ").toString();
            }

        }

        tmpDate = new StringBuilder(String.valueOf(m)).append(mh).toString();
        return tmpDate;
    }

    // 获取具体日期只到天不到小时
    public static final String getMDateWithoutH(String mesDate) {
        String tmpDate = null;
        Calendar tempCa = Calendar.getInstance();
        tempCa.setTime(new Date(Long.parseLong(mesDate)));// 信息的时间
        String mh = new StringBuilder(String.valueOf(new Date(Long.parseLong(mesDate)).getHours())).append(":").append(checkTime(new Date(Long.parseLong(mesDate)).getMinutes()))
                .toString();

        Calendar nowCa = Calendar.getInstance(); // 当前的时间

        int tyear = tempCa.get(Calendar.YEAR);
        int tmonth = tempCa.get(Calendar.MONTH) + 1;
        int tday = tempCa.get(Calendar.DATE);
        int tWeek = tempCa.get(Calendar.DAY_OF_WEEK);

        int nyear = nowCa.get(Calendar.YEAR);
        int nmonth = nowCa.get(Calendar.MONTH) + 1;
        int nday = nowCa.get(Calendar.DATE);

        String m;
        if (tyear == nyear && tmonth == nmonth && tday == nday) {
            m = "今天";
        } else if (tyear == nyear && tmonth == nmonth && nday - tday == 1) {
            m = "昨天";
        } else if (tyear == nyear && tmonth == nmonth && nday - tday > 1 && nday - tday <= 7) {
            m = getWeek(tempCa);
        } else {
            if (tyear == nyear) {
                m = new StringBuilder(String.valueOf(tmonth)).append(".").append(tday).append(" ").toString();
            } else {
                m = new StringBuilder(String.valueOf(tyear)).append(".").append(tmonth).append(".").append(tday).append(" ").toString();
            }

        }

        tmpDate = new StringBuilder(String.valueOf(m)).append(mh).toString();
        // Only the day label is returned, without the time, for example "昨天" or "3.7 " with its
        // trailing space.
        return m;
    }

    public static String getWeek(Calendar c) {
        String week = "";
        // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so subtracting one indexes weeks
        // from 0 to 6.
        int s = c.get(Calendar.DAY_OF_WEEK) - 1;
        if (s < 0) {
            s = 0;
        }
        String[] weeks = new String[] { "星期日", "星期一", "星期二", "星期三", "星期四", "星期五", "星期六" };
        week = weeks[s];
        return week;
    }

    // 时间分秒处理：小于10时补0
    public static String checkTime(int i) {
        String tempTime = new StringBuilder(String.valueOf(i)).toString();
        // Values from 0 to 9 get a leading zero, so 5 becomes "05" and 12 stays "12".
        if (i < 10) {
            tempTime = "0" + i;
        }
        return tempTime;
    }
}
