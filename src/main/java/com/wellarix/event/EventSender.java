/*
 * Wraps an integer event code, and in the second form a payload in obj, in an android.os.Message
 * and posts it on the default EventBus, where subscribers branch on what.
 */
package com.wellarix.event;

import android.os.Message;

import de.greenrobot.event.EventBus;

public class EventSender {
    public static void post(int event) {
        Message msg = new Message();
        msg.what = event;
        EventBus.getDefault().post(msg);
    }
    public static void post(int event, Object object) {
        Message msg = new Message();
        msg.what = event;
        msg.obj = object;
        EventBus.getDefault().post(msg);
    }
}
