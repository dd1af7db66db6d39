package com.wellarix.event;

import android.os.Message;

public class EventSender {
    /**
     * Each post builds a new Message; this form leaves obj null.
     */
    public static void post(int event) {
        Message msg = new Message();
        msg.what = event;
        a.a.a.c.a().d(msg);
    }
    public static void post(int event, Object object) {
        Message msg = new Message();
        msg.what = event;
        msg.obj = object;
        a.a.a.c.a().d(msg);
    }
}
