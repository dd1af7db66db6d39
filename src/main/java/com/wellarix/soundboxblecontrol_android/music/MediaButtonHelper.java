package com.wellarix.soundboxblecontrol_android.music;

import android.content.ComponentName;
import android.media.AudioManager;

/**
 * 线控按键注册
 */
public class MediaButtonHelper {

    /**
     * Routes the headset and media buttons to the given receiver.
     */
    public static void registerMediaButtonReceiver(AudioManager audioManager, ComponentName receiver) {
        audioManager.registerMediaButtonEventReceiver(receiver);
    }
}
