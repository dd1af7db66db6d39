/*
 * Wraps a message code, with an optional integer and object payload, in an android.os.Message and
 * posts it on the default EventBus, so any subscriber registered for Message receives it. Fields
 * that an overload does not set keep the Message defaults of 0 and null.
 */
package com.wellarix.soundboxblecontrol_android.util;

import android.os.Message;

import de.greenrobot.event.EventBus;

public class MessageSender {
    public static void sendMessage(int what) {
        Message message = new Message();
        message.what = what;

        EventBus.getDefault().post(message);
    }

    public static void sendMessage(int what, int arg1) {
        Message message = new Message();
        message.what = what;
        message.arg1 = arg1;

        EventBus.getDefault().post(message);
    }

    public static void sendMessage(int what, Object msg) {
        Message message = new Message();
        message.what = what;
        message.obj = msg;

        EventBus.getDefault().post(message);
    }

    public static void sendMessage(int what, int arg1, Object msg) {
        Message message = new Message();
        message.what = what;
        message.arg1 = arg1;
        message.obj = msg;

        EventBus.getDefault().post(message);
    }
}
