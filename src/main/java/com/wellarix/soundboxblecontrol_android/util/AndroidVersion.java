package com.wellarix.soundboxblecontrol_android.util;

import android.os.Build;

/**
 * Android 版本检测工具
 */
public class AndroidVersion {
    /**
     * 判断是否为 Android 12 或更高版本
     * @return true 如果系统版本 >= Android 12 (API 31)
     */
    public static boolean isAtLeastAndroid12() {
        // VERSION_CODES.S is API 31, so later levels such as 32 also return true.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S;
    }
}
