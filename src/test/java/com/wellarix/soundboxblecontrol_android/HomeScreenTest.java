/*
 * Checks that the four home-screen buttons each open their own screen. It connects the speaker and
 * starts MainActivity. After each clickText on a label, next is called with the expected activity
 * class, so each click must stay directly before the next call that checks it.
 */
package com.wellarix.soundboxblecontrol_android;

import com.wellarix.soundboxblecontrol_android.activity.LightCtrlActivity;
import com.wellarix.soundboxblecontrol_android.activity.MainActivity;
import com.wellarix.soundboxblecontrol_android.activity.SettingsActivity;
import com.wellarix.soundboxblecontrol_android.activity.SoundEffectActivity;
import com.wellarix.soundboxblecontrol_android.activity.TimerActivity;

import org.junit.Test;

/**
 * The home screen's buttons for the other screens.
 */
public class HomeScreenTest extends AppTestBase {

    @Test
    public void lightEffectTimerAndSettingsButtonsOpenTheirScreens() {
        connectSpeaker();
        MainActivity main = start(MainActivity.class);
        clickText(main, R.string.main_light);
        next(main, LightCtrlActivity.class);
        clickText(main, R.string.main_effect);
        next(main, SoundEffectActivity.class);
        clickText(main, R.string.main_timer);
        next(main, TimerActivity.class);
        clickText(main, R.string.main_settings);
        next(main, SettingsActivity.class);
    }
}
