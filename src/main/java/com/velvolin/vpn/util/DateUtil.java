/*
 * Date helpers that use the device's default calendar and time zone. isToday and isYesterday share
 * isDaysAgo, and two formatters render timestamps and durations.
 */
package com.velvolin.vpn.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * 日期工具
 */
public class DateUtil {

    private static boolean isDaysAgo(long ms, int days) {
        Calendar day = Calendar.getInstance();
        // Stepping back can cross a year end: on 1 January one day back is 31 December of the year
        // before, which is why both YEAR and DAY_OF_YEAR are compared.
        day.add(Calendar.DAY_OF_YEAR, -days);
        Calendar time = Calendar.getInstance();
        time.setTimeInMillis(ms);
        return day.get(Calendar.YEAR) == time.get(Calendar.YEAR)
                && day.get(Calendar.DAY_OF_YEAR) == time.get(Calendar.DAY_OF_YEAR);
    }

    public static boolean isToday(long ms) {
        return isDaysAgo(ms, 0);
    }

    public static boolean isYesterday(long ms) {
        return isDaysAgo(ms, 1);
    }

    public static String formatDate(long ms) {
        // A new formatter is made on each call, because SimpleDateFormat is not thread-safe.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).format(new Date(ms));
    }

    /**
     * 秒数格式化为 分:秒，如 119 -> "01:59"
     */
    public static String formatDuration(long seconds) {
        // Minutes are not wrapped into hours, so 3725 becomes "62:05".
        return String.format(Locale.ENGLISH, "%02d:%02d", seconds / 60, seconds % 60);
    }
}
