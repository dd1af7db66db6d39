/*
 * Turns a count of seconds into mm:ss, switching to hh:mm:ss from one hour up.
 */
package com.wellarix.soundboxblecontrol_android.util;

/**
 * 播放时间格式化工具
 */
public class TimeFormatter {

    private static final String TAG = "TimeFormatter";

    public static String formatTime(int sec) {
        int hours, minutes, seconds;
        minutes = (int) Math.floor(sec / 60.0);
        seconds = sec % 60;
        // 3725 s gives 62 minutes and 5 seconds; hours = 1 and minutes wrap to 2, so the result is
        // 01:02:05.
        hours = minutes / 60;
        if (hours > 0) {
            minutes = minutes % 60;
            return String.format("%02d:%02d:%02d", hours, minutes, seconds);
        } else {
            return String.format("%02d:%02d", minutes, seconds);
        }
    }
}
