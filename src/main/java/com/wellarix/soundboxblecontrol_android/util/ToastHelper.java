/*
 * Keeps one shared Toast so that a new message cancels the one on screen instead of queueing
 * behind it.
 */
package com.wellarix.soundboxblecontrol_android.util;

import android.content.Context;
import android.widget.Toast;

public class ToastHelper {
    /**
     * Last shown Toast; cancel and show both use it, and it stays set after cancel.
     */
    private static Toast toast;

    /**
     * 取消当前显示的 Toast
     */
    public static void cancel() {
        if (toast != null) {
            toast.cancel();
        }
    }

    /**
     * 显示 Toast，会自动取消之前的 Toast
     * @param context 上下文
     * @param message 消息内容
     */
    public static void show(Context context, String message) {
        if (toast != null) {
            toast.cancel();
        }
        toast = Toast.makeText(context, message, Toast.LENGTH_SHORT);
        toast.show();
    }
}
