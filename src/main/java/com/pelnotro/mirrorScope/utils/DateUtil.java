/*
 * Converts between strings, Date, Timestamp and epoch milliseconds using the format constants, and
 * builds Chinese relative day labels. Most parsing helpers return null on bad input, some after
 * logging, but format(String, String) returns the current time for empty input. getDaysBefore
 * chains stringToDate and dateToNumber to detect a same-day value, and getDayNameAndMinute appends
 * HH:mm to getDayName. getDateUnit reads a unit code from an age string such as those getAge
 * builds, and subDate uses that code to pick how far back to step.
 */
package com.pelnotro.mirrorScope.utils;

import com.umeng.socialize.utils.Log;

import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateUtil {
    protected static final String TAG = DateUtil.class.getSimpleName();
    public static final String SHORT_FORMAT = "yyyy-MM-dd";
    public static final String SHORT_FORMAT_SHORT = "yyyyMMdd";

    public static final String DEFAULT_FORMAT = "yyyy-MM-dd HH:mm:ss.SSS";
    public static final String MIDDLE_FORMAT = "yyyy-MM-dd HH:mm:ss";
    public static final String OTHER_FORMAT = "yyyy/MM/dd HH:mm:ss";

    public static final String FLOW_FORMAT = "yyyyMMddHHmmssSSS";

    public static final String YYYYMMddHH = "yyyyMMddHH";

    public static final String YMDHMS = "yyyyMMddHHmmss";

    // 更新缓存时间（毫秒），两分钟
    public static final long REFRESH_CACHE_TIME = 1000 * 60 * 2;

    /**
     * 字符串转换为日期对象
     *
     * @param date
     *            String 日期字符串
     * @param format
     *            String 字符串格式,如：yyyy-MM-dd HH:mm:ss.000
     * @return Date 日期对象
     */
    public static Date str2Date(String date, String format) {
        Date dateTime = null;
        try {
            // A null or empty string returns null without parsing, and a null or empty format
            // falls back to DEFAULT_FORMAT. A parse failure is logged and also gives null.
            if (date != null && !"".equals(date)) {
                String formatStr = DEFAULT_FORMAT;
                if (format != null && !"".equals(format)) {
                    formatStr = format;
                }
                SimpleDateFormat formatter = new SimpleDateFormat(formatStr);
                dateTime = formatter.parse(date);
            }
        } catch (ParseException pe) {
            Log.e(pe.toString());
        }
        return dateTime;
    }

    /**
     * 将日期转换为字符串
     *
     * @param date
     *            Date 日期对象
     * @param pattern
     *            String 日期格式
     * @return String 按 pattern 格式化的字符串，date 为 null 时返回 null
     */
    public static String date2Str(Date date, String pattern) {
        String dateString = null;
        if (date == null) {
            return dateString;
        }
        // A null pattern makes the SimpleDateFormat constructor throw NullPointerException.
        SimpleDateFormat sdf = new SimpleDateFormat(pattern);
        dateString = sdf.format(date);
        return dateString;
    }

    /**
     * 将timestamp转换为字符串
     *
     * @param time
     *            Timestamp 时间戳对象
     * @return String 返回如下例格式：yyyy-MM-dd HH:mm:ss.000
     */
    public static String timestamp2Str(Timestamp time) {
        Date date = null;
        if (time != null) {
            // A null Timestamp stays a null Date, and date2Str then returns null.
            date = new Date(time.getTime());
        }
        return date2Str(date, DEFAULT_FORMAT);
    }

    /**
     * 字符串转换为时间戳对象
     *
     * @param date
     *            String 日期字符串
     * @return Timestamp 时间戳对象
     */
    public static Timestamp str2Timestamp(String date) {
        // Input must carry milliseconds, as in DEFAULT_FORMAT. A string without them fails to
        // parse, and the method returns null.
        Date dd = str2Date(date, DEFAULT_FORMAT);
        if (dd == null) {
            return null;
        }
        return new Timestamp(dd.getTime());
    }

    public static String format(Date date) {
        return format(date, MIDDLE_FORMAT);
    }

    public static String format(long date, String patternStr) {
        // Negative milliseconds are clamped to 0, the epoch, before the long is formatted as a
        // Number.
        if (date < 0) {
            date = 0;
        }
        SimpleDateFormat format = new SimpleDateFormat(patternStr);
        return format.format(date);
    }

    public static String format(Date date, String patternStr) {
        // A null date gives the four-letter string "null", not a null reference. A null, empty or
        // "null" pattern falls back to MIDDLE_FORMAT.
        String formatStr = "null";
        if (date == null) {
            return formatStr;
        }
        if (patternStr == null || "".equals(patternStr) || "null".equals(patternStr)) {
            patternStr = MIDDLE_FORMAT;
        }
        SimpleDateFormat format = new SimpleDateFormat(patternStr);
        formatStr = format.format(date);
        return formatStr;
    }

    public static Date format(String date) {
        return format(date, null);
    }

    public static Date format(String date, String patternStr) {
        if (patternStr == null || "".equals(patternStr) || "null".equals(patternStr)) {
            patternStr = MIDDLE_FORMAT;
        }
        Date dateAfter = null;
        // Empty input, or the text "null", yields the current time, while text that fails to parse
        // yields null.
        if (date == null || "".equals(date) || "null".equals(date)) {
            dateAfter = new Date();
        } else {
            try {
                SimpleDateFormat format = new SimpleDateFormat(patternStr);
                dateAfter = format.parse(date);
            } catch (ParseException pe) {
                Log.e(pe.toString());
            }
        }
        return dateAfter;
    }

    /**
     * 取得默认日期格式的字符串
     *
     * @return String
     */
    public static String getDefaultFormat() {
        SimpleDateFormat sdf = new SimpleDateFormat(DEFAULT_FORMAT);
        return sdf.format(new Date());
    }

    public static String getMiddleFormat() {
        // yyyy-MM-dd HH:mm:ss
        SimpleDateFormat sdf = new SimpleDateFormat(MIDDLE_FORMAT);
        return sdf.format(new Date());
    }

    /**
     * 取得短日期格式的字符串
     *
     * @return String
     */
    public static String getShortFormat() {
        SimpleDateFormat sdf = new SimpleDateFormat(SHORT_FORMAT);

        return sdf.format(new Date());
    }

    public static Date stringToDate(String s) {
        Date date = null;

        // Only yyyy/MM/dd is accepted. Blank input or a parse failure gives null, and a null s
        // throws NullPointerException.
        if (!"".equals(s.trim())) {
            DateFormat df = new SimpleDateFormat("yyyy/MM/dd");
            try {

                date = df.parse(s.trim());
            } catch (ParseException e) {
                date = null;
            }
        }
        return date;
    }

    public static int dateToNumber(Date date) {
        int dateN = 0;
        DateFormat df = new SimpleDateFormat("yyyyMMdd");
        String str = df.format(date);
        // Formatting as yyyyMMdd gives an eight-digit number that orders like the calendar, so
        // equal numbers mean the same local day.
        dateN = Integer.parseInt(str);
        return dateN;
    }


    /**
     * Only 19-character input is handled; anything else gives "". The date part is read as
     * yyyy/MM/dd or, as in MIDDLE_FORMAT, yyyy-MM-dd. Index 10 is the separator before the time. A same-day value becomes "今天" plus
     * the hours and minutes; otherwise only the seconds are cut off.
     */
    public static String getDaysBefore(String oldTimeStr) {
        String newTime = "";
        if (oldTimeStr != null && oldTimeStr.length() == 19) {
            // Replacing '-' with '/' lets the MIDDLE_FORMAT shape reach the yyyy/MM/dd parser,
            // which reads the leading date and ignores the time after it.
            Date oldTime = stringToDate(oldTimeStr.replace('-', '/'));
            Date newdate = new Date();
            int n = dateToNumber(newdate);
            int o = dateToNumber(oldTime);
            if (n == o) {
                // For "yyyy-MM-dd HH:mm:ss", lastIndexOf(":") is 16, so substring(10, 16) is "
                // HH:mm" with the separator kept. The result is "今天 " followed by " HH:mm".
                newTime = "今天 " + oldTimeStr.substring(10, oldTimeStr.lastIndexOf(":"));
            } else {
                newTime = oldTimeStr.substring(0, oldTimeStr.lastIndexOf(":"));
            }
        }
        return newTime;
    }

    // 时间单位
    public static final int YEAR = 0;
    public static final int MONTH = 1;
    public static final int WEEK = 2;
    public static final int DAY = 3;

    public static int getDateUnit(String ageStr) {
        int dateUnit = 0;
        // 月 is tested first, so "3月2天" gives MONTH, and a string with none of 月, 周 or 天, such as
        // "5岁", gives YEAR.
        if (ageStr.contains("月")) {
            dateUnit = MONTH;
        } else if (ageStr.contains("周")) {
            dateUnit = WEEK;
        } else if (ageStr.contains("天")) {
            dateUnit = DAY;
        }
        return dateUnit;
    }

    public static Date subDate(Date date, int ageInt, int dateUnit) {
        long millis = 0;
        // Years count as 365 days and months as 30. The long arithmetic keeps large spans exact:
        // 100 years is 3153600000000 ms, far beyond int. For example, 2 WEEK is 2 × 7 × 86400000 =
        // 1209600000 ms, and an unknown unit subtracts nothing.
        long age = new Long(ageInt);
        long dayMilis = 24 * 60L * 60L * 1000L;
        switch (dateUnit) {
        case YEAR:
            millis = age * 365 * dayMilis;
            break;
        case MONTH:
            millis = age * 30 * dayMilis;
            break;
        case WEEK:
            millis = age * 7 * dayMilis;
            break;
        case DAY:
            millis = age * dayMilis;
            break;
        default:
            break;
        }
        return new Date(date.getTime() - millis);
    }


    public static String getAge(Date lastDate) {
        String ageStr = "未填写";
        if (lastDate == null) {
            return ageStr;
        }
        Calendar birthDay = Calendar.getInstance();
        birthDay.setTime(lastDate);
        Calendar now = Calendar.getInstance();
        // A null date gives "未填写", and a date later than now throws IllegalArgumentException.
        if (now.before(birthDay)) {
            throw new IllegalArgumentException("The birthDay is before Now!");
        }
        // 计算当前年龄
        int nowYear = now.get(Calendar.YEAR);
        int birthYear = birthDay.get(Calendar.YEAR);
        if (nowYear - birthYear > 0) {
            ageStr = (nowYear - birthYear) + "岁";
            return ageStr;
        }
        // 计算当前月龄
        int nowMonth = now.get(Calendar.MONTH);
        int birthMonth = birthDay.get(Calendar.MONTH);
        if (nowMonth - birthMonth > 0) {
            ageStr = (nowMonth - birthMonth) + "月";
            return ageStr;
        }
        // 计算当前周龄
        int nowWeek = now.get(Calendar.WEEK_OF_YEAR);
        int birthWeek = birthDay.get(Calendar.WEEK_OF_YEAR);
        if (nowWeek - birthWeek > 0) {
            ageStr = (nowWeek - birthWeek) + "周";
            return ageStr;
        }
        // 计算当前的天
        int nowDay = now.get(Calendar.DAY_OF_YEAR);
        int birthDay2 = birthDay.get(Calendar.DAY_OF_YEAR);
        // The same calendar day gives "0天".
        ageStr = (nowDay - birthDay2) + "天";
        return ageStr;
    }

    // 星期
    public static final String[] DAY_OF_WEEK = new String[] { "", "星期日", "星期一", "星期二", "星期三", "星期四", "星期五", "星期六" };

    /**
     * 根据指定日期 获取 是今天、昨天、星期几或者具体日期
     */
    public static String getDayName(Date date) {
        String dayName = "";
        // 时间
        Calendar time = Calendar.getInstance();
        time.setTime(date);
        // 现在
        Calendar now = Calendar.getInstance();
        // 差: whole local days between the two, across the turn of a year too
        int dayDiff = (int) ((now.getTimeInMillis() + now.get(Calendar.ZONE_OFFSET) + now.get(Calendar.DST_OFFSET)) / 86400000L
                - (time.getTimeInMillis() + time.get(Calendar.ZONE_OFFSET) + time.get(Calendar.DST_OFFSET)) / 86400000L);
        // Adding the zone and daylight offsets before dividing by 86400000 counts local midnights,
        // so 23:30 one night and 00:10 the next morning give 1. A date in the future gives a
        // negative difference and takes the date branch.
        if(dayDiff == 0)
            dayName= "今天";
        else if(dayDiff == 1)
            dayName= "昨天";
        else if(dayDiff >= 2 && dayDiff <= 7)
            dayName= DAY_OF_WEEK[time.get(Calendar.DAY_OF_WEEK)];
        else {
            // Dates eight or more days back show MM-dd within the current year and yyyy-MM-dd
            // otherwise.
            if (now.get(Calendar.YEAR) == time.get(Calendar.YEAR)){
                dayName= format(date, "MM-dd");
            }else{
                dayName= format(date, "yyyy-MM-dd");
            }
        }
        return dayName;
    }

    /**
     * 根据指定日期 获取 是今天、昨天、星期几或者具体日期 和时间
     */
    public static String getDayNameAndMinute(long date) {
        // date is epoch milliseconds, and the result looks like "昨天 09:05", with a zero-padded
        // 24-hour time.
        Date date2=new Date(date);
        SimpleDateFormat formatter = new SimpleDateFormat("HH:mm");
        String date_day = getDayName(date2);
        String date_minute = formatter.format(date2);
        String nameTime = date_day + " " + date_minute;
        return nameTime;
    }

    /**
     * 根据指定日期 获取 是今天、昨天、星期几或者具体日期 和时间
     */
    public static String getDayNameAndMinute(Date date) {
        SimpleDateFormat formatter = new SimpleDateFormat("HH:mm");
        String date_day = getDayName(date);
        String date_minute = formatter.format(date);
        String nameTime = date_day + " " + date_minute;
        return nameTime;
    }
}
