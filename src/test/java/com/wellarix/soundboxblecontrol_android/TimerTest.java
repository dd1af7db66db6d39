package com.wellarix.soundboxblecontrol_android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.widget.Switch;
import android.widget.TextView;

import com.wellarix.soundboxblecontrol_android.activity.TimerActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.Calendar;

/**
 * The timer screen, against the speaker stand-in. Its timers at the start: light on
 * 07:30-22:00, music off 08:00-09:00, alarm 1 on 06:45, alarm 2 off 12:00, alarm 3 on 21:15.
 */
public class TimerTest extends AppTestBase {

    private TimerActivity timer;

    @Before
    public void openTimers() {
        connectSpeaker();
        timer = start(TimerActivity.class);
        idleFor(50);
    }

    // The screen as the user reads it: each switch and its times.
    private String screen() {
        return on(R.id.switch_timer_light) + time(R.id.text_timer_light_on) + "-" + time(R.id.text_timer_light_off)
                + ", " + on(R.id.switch_timer_music) + time(R.id.text_timer_music_on) + "-" + time(R.id.text_timer_music_off)
                + ", " + on(R.id.switch_timer_alarm1) + time(R.id.text_timer_alarm1)
                + ", " + on(R.id.switch_timer_alarm2) + time(R.id.text_timer_alarm2)
                + ", " + on(R.id.switch_timer_alarm3) + time(R.id.text_timer_alarm3);
    }

    private String on(int id) {
        // The trailing space makes a row read as "on 07:30" once the time is appended.
        return timer.<Switch>findViewById(id).isChecked() ? "on " : "off ";
    }

    private String time(int id) {
        return timer.<TextView>findViewById(id).getText().toString();
    }

    // Taps a time, turns the dialog's picker to hour:minute and presses its OK button.
    private void pick(int textId, int hour, int minute) {
        click(timer, textId);
        TimePickerDialog dialog = (TimePickerDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // updateTime sets the picker directly, and the positive button then runs the dialog's set
        // listener as a tap would. Idling 30 ms lets the 20 ms answer to the sent frame arrive.
        dialog.updateTime(hour, minute);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleFor(30);
    }

    @Test
    public void openingSendsTheClockAndShowsTheSpeakersTimers() {
        int[] clock = speaker.clock;
        Calendar sent = Calendar.getInstance();
        // clear() zeroes the milliseconds and other fields, which set() alone would leave from the
        // current instant.
        sent.clear();
        // The six clock bytes are years since 1970, a month from 1, day, hour, minute and second.
        // The month is shifted by one because Calendar counts months from 0.
        sent.set(clock[0] + 1970, clock[1] - 1, clock[2], clock[3], clock[4], clock[5]);
        assertTrue(Math.abs(sent.getTimeInMillis() - System.currentTimeMillis()) < 10000);

        assertEquals("on 07:30-22:00, off 08:00-09:00, on 06:45, off 12:00, on 21:15", screen());
        // the switches the report turned on sent their timers back with the times loaded
        assertEquals("[[0], [1, 7, 30, 22, 0], [0, 8, 0, 9, 0], [1, 6, 45], [0, 12, 0], [1, 21, 15]]",
                Arrays.deepToString(speaker.timers));
    }

    @Test
    public void turningASwitchSendsItWithItsStoredTimes() {
        for (int id : new int[]{R.id.switch_timer_light, R.id.switch_timer_music, R.id.switch_timer_alarm1,
                R.id.switch_timer_alarm2, R.id.switch_timer_alarm3}) {
            click(timer, id);
            idleFor(30);
        }
        // Each row keeps its stored times and only its first value flips. For example, music goes
        // from off 08:00-09:00 to [1, 8, 0, 9, 0].
        assertEquals("[[0], [0, 7, 30, 22, 0], [1, 8, 0, 9, 0], [0, 6, 45], [1, 12, 0], [0, 21, 15]]",
                Arrays.deepToString(speaker.timers));
        assertEquals("off 07:30-22:00, on 08:00-09:00, off 06:45, on 12:00, off 21:15", screen());
    }

    @Test
    public void pickingATimeWhileItsSwitchIsOnSendsItAndTheSpeakersReportShows() {
        // Music and alarm 2 start off, so tapping their times must open no picker and the count of
        // shown dialogs must stay the same.
        int shown = ShadowDialog.getShownDialogs().size();
        click(timer, R.id.text_timer_music_on);
        click(timer, R.id.text_timer_alarm2);
        assertEquals(shown, ShadowDialog.getShownDialogs().size());

        // Light and alarms 1 and 3 are on, so their picks send at once. Music and alarm 2 are
        // switched on first so that their picks are accepted.
        pick(R.id.text_timer_light_on, 6, 5);
        pick(R.id.text_timer_light_off, 23, 10);
        click(timer, R.id.switch_timer_music);
        idleFor(30);
        pick(R.id.text_timer_music_on, 7, 0);
        pick(R.id.text_timer_music_off, 7, 45);
        pick(R.id.text_timer_alarm1, 5, 30);
        click(timer, R.id.switch_timer_alarm2);
        idleFor(30);
        pick(R.id.text_timer_alarm2, 13, 20);
        pick(R.id.text_timer_alarm3, 20, 0);
        assertEquals("[[0], [1, 6, 5, 23, 10], [1, 7, 0, 7, 45], [1, 5, 30], [1, 13, 20], [1, 20, 0]]",
                Arrays.deepToString(speaker.timers));

        // alarm 3 changed on the speaker itself
        speaker.report(0x0C, 0x05, 0, 5, 5);
        // The report carries type 5 (alarm 3), switch 0 and 05:05, and 50 ms lets its 20 ms delay
        // pass. Only alarm 3 changes to off 05:05. report does not touch speaker.timers, so the
        // screen follows the report alone.
        idleFor(50);
        assertEquals("on 06:05-23:10, on 07:00-07:45, on 05:30, on 13:20, off 05:05", screen());
    }
}
