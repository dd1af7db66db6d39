/*
 * Edits five device timers: a light on/off window, a music on/off window and three alarms. Each
 * one has a switch and time labels, and each label keeps its time as minutes since midnight in its
 * view tag. The switch listeners and picker dialogs read those tags back. Every switch toggle or
 * confirmed picker turns the affected timer's full state into a FrameBuilder frame and passes it
 * to the inherited sendData. A refresh-timer message triggers loadTimerSettings, which copies the
 * values stored on the current BleDevice into the labels, tags and switches. Every resume also
 * sends the phone's local time as a clock frame.
 */
package com.wellarix.soundboxblecontrol_android.activity;

import android.app.TimePickerDialog;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TimePicker;

import com.wellarix.ble.FrameBuilder;
import com.wellarix.ble2.BleDevice;
import com.wellarix.ble2.BleManager;
import com.wellarix.soundboxblecontrol_android.R;
import com.wellarix.soundboxblecontrol_android.activity.views.FontTextView;
import com.wellarix.soundboxblecontrol_android.util.MessageCode;

import java.util.Calendar;

/**
 * The views are only bound in onCreate, so every handler and listener below assumes onCreate has
 * already run.
 */
public class TimerActivity extends RepeatSendActivity {

    /**
     * Each time label holds its value twice: as HH:MM text for display, and as an Integer tag of
     * minutes since midnight. For example, 07:30 has tag 450. The handlers decode the tag with /60
     * and %60, not the text.
     */
    private FontTextView lightOnText;
    private FontTextView lightOffText;

    private FontTextView musicOnText;
    private FontTextView musicOffText;

    private FontTextView alarm1Text;
    private FontTextView alarm2Text;
    private FontTextView alarm3Text;

    /**
     * A switch that is off makes its labels' click handlers return without opening a picker.
     * Toggling a switch sends that timer's full frame.
     */
    private Switch lightSwitch;
    private Switch musicSwitch;
    private Switch alarm1Switch;
    private Switch alarm2Switch;
    private Switch alarm3Switch;

    private static final String TAG = "TimerActivity";

    /**
     * Holds only the most recently opened picker, so onDestroy can dismiss whichever one is still
     * showing.
     */
    private TimePickerDialog timePickerDialog;

    /**
     * Reads the timer values cached in the current device's object map under fixed string keys.
     * Each entry is cast to Integer, so a value of another type under one of these keys makes the
     * cast throw. Each timer group is applied on its own: a group with any key missing is skipped,
     * and its views keep what they already show.
     */
    private void loadTimerSettings() {
        // Without a device for the current address, nothing is touched and the views keep their
        // previous times and switch states.
        BleDevice device = BleManager.getInstance().getDevice(BleManager.getInstance().getCurrentAddress());
        if (device == null)
            return;

        //load light
        {
            Integer light_isOn = (Integer) device.getObjects().get("key_timer_light_isOn");
            Integer light_hourOfOn = (Integer) device.getObjects().get("key_timer_light_hourOfOn");
            Integer light_minOfOn = (Integer) device.getObjects().get("key_timer_light_minOfOn");
            Integer light_hourOfOff = (Integer) device.getObjects().get("key_timer_light_hourOfOff");
            Integer light_minOfOff = (Integer) device.getObjects().get("key_timer_light_minOfOff");
            // All five light values must be present, so a partly filled map changes neither the
            // text, the tags nor the switch.
            if (light_isOn != null && light_hourOfOn != null && light_minOfOn != null && light_hourOfOff != null &&
                    light_minOfOff != null) {
                lightOnText.setText(String.format("%02d:%02d", light_hourOfOn, light_minOfOn));
                lightOffText.setText(String.format("%02d:%02d", light_hourOfOff, light_minOfOff));
                // Tags are rebuilt from hour and minute: hour 18, minute 45 gives 45 + 18*60 =
                // 1125, which the click handlers decode back to 18 and 45.
                lightOnText.setTag(light_minOfOn + light_hourOfOn * 60);
                lightOffText.setTag(light_minOfOff + light_hourOfOff * 60);
                // setChecked runs this switch's change listener when the state actually changes,
                // so loading settings can also send a frame to the device: after the tags, so that
                // frame carries the loaded times.
                lightSwitch.setChecked(light_isOn == 1);
            }
        }
        //load music
        {
            Integer music_isOn = (Integer) device.getObjects().get("key_timer_music_isOn");
            Integer music_hourOfOn = (Integer) device.getObjects().get("key_timer_music_hourOfOn");
            Integer music_minOfOn = (Integer) device.getObjects().get("key_timer_music_minOfOn");
            Integer music_hourOfOff = (Integer) device.getObjects().get("key_timer_music_hourOfOff");
            Integer music_minOfOff = (Integer) device.getObjects().get("key_timer_music_minOfOff");
            if (music_isOn != null && music_hourOfOn != null && music_minOfOn != null && music_hourOfOff != null &&
                    music_minOfOff != null) {
                musicOnText.setText(String.format("%02d:%02d", music_hourOfOn, music_minOfOn));
                musicOffText.setText(String.format("%02d:%02d", music_hourOfOff, music_minOfOff));
                musicOnText.setTag(music_minOfOn + music_hourOfOn * 60);
                musicOffText.setTag(music_minOfOff + music_hourOfOff * 60);
                // As with the light switch, this can fire the music listener and send a frame, so
                // the tags are set before it.
                musicSwitch.setChecked(music_isOn == 1);
            }
        }

        //load alarm1
        {
            Integer alarm1_isOn = (Integer) device.getObjects().get("key_timer_alarm1_isOn");
            Integer alarm1_hour = (Integer) device.getObjects().get("key_timer_alarm1_hour");
            Integer alarm1_min = (Integer) device.getObjects().get("key_timer_alarm1_min");
            // Alarms need only three values: one time plus the on flag.
            if (alarm1_isOn != null && alarm1_hour != null && alarm1_min != null) {
                alarm1Text.setText(String.format("%02d:%02d", alarm1_hour, alarm1_min));
                alarm1Text.setTag(alarm1_min + alarm1_hour * 60);
                // A change of checked state here runs the alarm1 listener, which sends a frame
                // using the tag just set above.
                alarm1Switch.setChecked(alarm1_isOn == 1);
            }
        }

        //load alarm2
        {
            Integer alarm2_isOn = (Integer) device.getObjects().get("key_timer_alarm2_isOn");
            Integer alarm2_hour = (Integer) device.getObjects().get("key_timer_alarm2_hour");
            Integer alarm2_min = (Integer) device.getObjects().get("key_timer_alarm2_min");
            if (alarm2_isOn != null && alarm2_hour != null && alarm2_min != null) {
                alarm2Text.setText(String.format("%02d:%02d", alarm2_hour, alarm2_min));
                alarm2Text.setTag(alarm2_min + alarm2_hour * 60);
                alarm2Switch.setChecked(alarm2_isOn == 1);
            }
        }

        //load alarm3
        {
            Integer alarm3_isOn = (Integer) device.getObjects().get("key_timer_alarm3_isOn");
            Integer alarm3_hour = (Integer) device.getObjects().get("key_timer_alarm3_hour");
            Integer alarm3_min = (Integer) device.getObjects().get("key_timer_alarm3_min");
            if (alarm3_isOn != null && alarm3_hour != null && alarm3_min != null) {
                alarm3Text.setText(String.format("%02d:%02d", alarm3_hour, alarm3_min));
                alarm3Text.setTag(alarm3_min + alarm3_hour * 60);
                alarm3Switch.setChecked(alarm3_isOn == 1);
            }
        }
    }

    /**
     * Opens a 24-hour picker preset to alarm 1's stored time, but only while its switch is on.
     * With tag 450, for example, the picker starts at 450/60 = 7 and 450%60 = 30. Confirming
     * updates the label and tag and sends an alarm 1 frame.
     */
    public void alarm1OnTimerClick(View v) {
        if (!alarm1Switch.isChecked())
            return;

        Integer min = (Integer) alarm1Text.getTag();
        // A missing tag falls back to 0, so the picker opens at 00:00.
        if (min == null)
            min = 0;

        timePickerDialog = new TimePickerDialog(this,
                TimePickerDialog.THEME_HOLO_LIGHT,
                new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                        alarm1Text.setText(String.format("%02d:%02d", hourOfDay, minute));
                        alarm1Text.setTag(hourOfDay * 60 + minute);
                        // Enabled is passed as true, since this dialog only opens while
                        // alarm1Switch is checked.
                        byte[] data = FrameBuilder.buildAlarm1Frame(true, hourOfDay, minute);
                        sendData(data);
                    }
                }
                , min / 60, min % 60, true);
        timePickerDialog.setTitle(getResources().getString(R.string.timer_alarm_1_title));
        timePickerDialog.show();
    }

    /**
     * Same flow as alarm1OnTimerClick, applied to alarm 2's label, title and frame builder.
     */
    public void alarm2OnTimerClick(View v) {
        if (!alarm2Switch.isChecked())
            return;

        Integer min = (Integer) alarm2Text.getTag();
        if (min == null)
            min = 0;

        timePickerDialog = new TimePickerDialog(this,
                TimePickerDialog.THEME_HOLO_LIGHT,
                new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                        alarm2Text.setText(String.format("%02d:%02d", hourOfDay, minute));
                        alarm2Text.setTag(hourOfDay * 60 + minute);
                        byte[] data = FrameBuilder.buildAlarm2Frame(true, hourOfDay, minute);
                        sendData(data);
                    }
                }
                , min / 60, min % 60, true);
        timePickerDialog.setTitle(getResources().getString(R.string.timer_alarm_2_title));
        timePickerDialog.show();
    }

    /**
     * Same flow as alarm1OnTimerClick, applied to alarm 3's label, title and frame builder.
     */
    public void alarm3OnTimerClick(View v) {
        if (!alarm3Switch.isChecked())
            return;

        Integer min = (Integer) alarm3Text.getTag();
        if (min == null)
            min = 0;

        timePickerDialog = new TimePickerDialog(this,
                TimePickerDialog.THEME_HOLO_LIGHT,
                new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                        alarm3Text.setText(String.format("%02d:%02d", hourOfDay, minute));
                        alarm3Text.setTag(hourOfDay * 60 + minute);
                        byte[] data = FrameBuilder.buildAlarm3Frame(true, hourOfDay, minute);
                        sendData(data);
                    }
                }
                , min / 60, min % 60, true);
        timePickerDialog.setTitle(getResources().getString(R.string.timer_alarm_3_title));
        timePickerDialog.show();
    }

    /**
     * The light frame carries both ends of the window, so picking the off time also resends the on
     * time. The on time is taken from the on label's tag when the dialog opens, not when it is
     * confirmed. The enabled flag is read from lightSwitch at confirm time.
     */
    public void lightOffTimerClick(View v) {
        if (!lightSwitch.isChecked())
            return;
        Integer minOfOn = (Integer) lightOnText.getTag();
        if (minOfOn == null)
            minOfOn = 0;

        Integer off = (Integer) lightOffText.getTag();
        if (off == null)
            off = 0;

        // minOfOn is reassigned above, so it is not effectively final and the anonymous listener
        // cannot capture it. This final copy is what the listener uses.
        final Integer onMinutes = minOfOn;

        timePickerDialog = new TimePickerDialog(this,
                TimePickerDialog.THEME_HOLO_LIGHT,
                new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                        lightOffText.setText(String.format("%02d:%02d", hourOfDay, minute));
                        lightOffText.setTag(hourOfDay * 60 + minute);
                        // With an on tag of 420 and 22:15 picked, this builds a frame with 7, 0 as
                        // the on time and 22, 15 as the off time.
                        byte[] data = FrameBuilder.buildLightTimerFrame(lightSwitch.isChecked(), onMinutes / 60, onMinutes % 60, hourOfDay, minute);
                        sendData(data);
                    }
                }
                , off / 60, off % 60, true);
        timePickerDialog.setTitle(getResources().getString(R.string.timer_light_title) + ":" + getResources().getString(R.string.timer_light_off_title));
        timePickerDialog.show();
    }

    /**
     * Mirror of lightOffTimerClick: the newly picked on time is sent together with the off time
     * captured when the dialog opened.
     */
    public void lightOnTimerClick(View v) {
        if (!lightSwitch.isChecked())
            return;

        Integer minOfOn = (Integer) lightOnText.getTag();
        if (minOfOn == null)
            minOfOn = 0;

        Integer off = (Integer) lightOffText.getTag();
        if (off == null)
            off = 0;

        // Final copy of off, needed for the same capture reason as onMinutes in
        // lightOffTimerClick.
        final Integer offMinutes = off;

        timePickerDialog = new TimePickerDialog(this,
                TimePickerDialog.THEME_HOLO_LIGHT,
                new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                        lightOnText.setText(String.format("%02d:%02d", hourOfDay, minute));
                        lightOnText.setTag(hourOfDay * 60 + minute);
                        byte[] data = FrameBuilder.buildLightTimerFrame(lightSwitch.isChecked(), hourOfDay, minute, offMinutes / 60, offMinutes % 60);
                        sendData(data);
                    }
                }
                , minOfOn / 60, minOfOn % 60, true);
        timePickerDialog.setTitle(getResources().getString(R.string.timer_light_title) + ":" + getResources().getString(R.string.timer_light_on_title));
        timePickerDialog.show();
    }

    /**
     * Music counterpart of lightOffTimerClick, with the on time captured when the dialog opens.
     */
    public void musicOffTimerClick(View v) {
        if (!musicSwitch.isChecked())
            return;

        Integer minOfOn = (Integer) musicOnText.getTag();
        if (minOfOn == null)
            minOfOn = 0;

        Integer off = (Integer) musicOffText.getTag();
        if (off == null)
            off = 0;

        final Integer onMinutes = minOfOn;

        timePickerDialog = new TimePickerDialog(this,
                TimePickerDialog.THEME_HOLO_LIGHT,
                new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                        musicOffText.setText(String.format("%02d:%02d", hourOfDay, minute));
                        musicOffText.setTag(hourOfDay * 60 + minute);
                        // Enabled is the constant true here, where the light handlers read their
                        // switch. This dialog is only reached while musicSwitch is checked.
                        byte[] data = FrameBuilder.buildMusicTimerFrame(true, onMinutes / 60, onMinutes % 60, hourOfDay, minute);
                        sendData(data);
                    }
                }
                , off / 60, off % 60, true);
        timePickerDialog.setTitle(getResources().getString(R.string.timer_music_title) + ":" + getResources().getString(R.string.timer_music_off_title));
        timePickerDialog.show();
    }

    /**
     * Music counterpart of lightOnTimerClick: the new on time is sent together with the off time
     * captured when the dialog opened.
     */
    public void musicOnTimerClick(View v) {
        if (!musicSwitch.isChecked())
            return;

        Integer minOfOn = (Integer) musicOnText.getTag();
        if (minOfOn == null)
            minOfOn = 0;

        Integer off = (Integer) musicOffText.getTag();
        if (off == null)
            off = 0;

        final Integer offMinutes = off;

        timePickerDialog = new TimePickerDialog(this,
                TimePickerDialog.THEME_HOLO_LIGHT,
                new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                        musicOnText.setText(String.format("%02d:%02d", hourOfDay, minute));
                        musicOnText.setTag(hourOfDay * 60 + minute);
                        byte[] data = FrameBuilder.buildMusicTimerFrame(true, hourOfDay, minute, offMinutes / 60, offMinutes % 60);
                        sendData(data);
                    }
                }
                , minOfOn / 60, minOfOn % 60, true);
        timePickerDialog.setTitle(getResources().getString(R.string.timer_music_title) + ":" + getResources().getString(R.string.timer_music_on_title));
        timePickerDialog.show();
    }

    /**
     * The switch listeners are attached before the label fields are assigned further down. They
     * dereference those labels when they fire, so no switch may change state before this block
     * finishes.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_timer);

        {  //alarm clock init
            lightSwitch = (Switch) findViewById(R.id.switch_timer_light);
            musicSwitch = (Switch) findViewById(R.id.switch_timer_music);
            alarm1Switch = (Switch) findViewById(R.id.switch_timer_alarm1);
            alarm2Switch = (Switch) findViewById(R.id.switch_timer_alarm2);
            alarm3Switch = (Switch) findViewById(R.id.switch_timer_alarm3);

            lightSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Tags start at 0, but a null still falls back to 0, so a toggle always sends
                    // a complete frame.
                    Integer onMinute = (Integer) lightOnText.getTag();
                    Integer offMinute = (Integer) lightOffText.getTag();
                    if (onMinute == null)
                        onMinute = 0;
                    if (offMinute == null)
                        offMinute = 0;
                    // A toggle resends the whole light window with the new flag. On tag 1125 and
                    // off tag 60 become 18:45 on and 01:00 off.
                    byte[] data = FrameBuilder.buildLightTimerFrame(isChecked, onMinute / 60, onMinute % 60, offMinute / 60, offMinute % 60);
                    sendData(data);
                }
            });

            musicSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    Integer onMinute = (Integer) musicOnText.getTag();
                    Integer offMinute = (Integer) musicOffText.getTag();
                    if (onMinute == null)
                        onMinute = 0;
                    if (offMinute == null)
                        offMinute = 0;
                    // Same rebuild as the light listener, using the music labels' tags.
                    byte[] data = FrameBuilder.buildMusicTimerFrame(isChecked, onMinute / 60, onMinute % 60, offMinute / 60, offMinute % 60);
                    sendData(data);
                }
            });

            alarm1Switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    Integer timeMin = (Integer) alarm1Text.getTag();
                    if (timeMin == null)
                        timeMin = 0;
                    // The alarm frame takes only the flag and the stored time, split into hour and
                    // minute with the same /60 and %60 decoding.
                    byte[] data = FrameBuilder.buildAlarm1Frame(isChecked, timeMin / 60, timeMin % 60);
                    sendData(data);
                }
            });

            alarm2Switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    Integer timeMin = (Integer) alarm2Text.getTag();
                    if (timeMin == null)
                        timeMin = 0;
                    byte[] data = FrameBuilder.buildAlarm2Frame(isChecked, timeMin / 60, timeMin % 60);
                    sendData(data);
                }
            });

            alarm3Switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    Integer timeMin = (Integer) alarm3Text.getTag();
                    if (timeMin == null)
                        timeMin = 0;
                    byte[] data = FrameBuilder.buildAlarm3Frame(isChecked, timeMin / 60, timeMin % 60);
                    sendData(data);
                }
            });

            lightOnText = (FontTextView) findViewById(R.id.text_timer_light_on);
            lightOffText = (FontTextView) findViewById(R.id.text_timer_light_off);

            musicOnText = (FontTextView) findViewById(R.id.text_timer_music_on);
            musicOffText = (FontTextView) findViewById(R.id.text_timer_music_off);

            // Every tag starts at 0 minutes, so pickers and frames use 00:00 until
            // loadTimerSettings supplies stored times.
            lightOffText.setTag(0);
            lightOnText.setTag(0);
            musicOnText.setTag(0);
            musicOffText.setTag(0);

            alarm1Text = (FontTextView) findViewById(R.id.text_timer_alarm1);
            alarm2Text = (FontTextView) findViewById(R.id.text_timer_alarm2);
            alarm3Text = (FontTextView) findViewById(R.id.text_timer_alarm3);

            alarm1Text.setTag(0);
            alarm2Text.setTag(0);
            alarm3Text.setTag(0);
        }

    }

    /**
     * Dismisses a picker that is still showing when the activity goes away, and drops the
     * reference to it.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(timePickerDialog!=null){
            timePickerDialog.dismiss();
            timePickerDialog = null;
        }
    }

    /**
     * Only the refresh-timer code reloads the settings; every other message code is ignored here.
     */
    @Override
    public void onEventMainThread(Message msg) {
        if (MessageCode.AB_REFRESH_TIMER_INFO.getCode() == msg.what) {
            loadTimerSettings();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        // Runs on every return to the foreground, so the device clock is resent each time this
        // screen is shown again.
        super.onResume();
        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        // Calendar.MONTH counts from 0, so January reads 0 and is sent as 1.
        int month = calendar.get(Calendar.MONTH) + 1;
        int day = calendar.get(Calendar.DATE);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        int second = calendar.get(Calendar.SECOND);
        // The year is sent as the number of years since 1970, not as a full year.
        year -= 1970;
        Log.e(TAG, year + "  " + month + "  " + day + "  " + hour + "  " + minute + "  " + second);
        // The hour comes from HOUR_OF_DAY, so it is on the 0–23 scale used by the timer pickers
        // above.
        byte[] bytes = FrameBuilder.buildClockFrame(year, month, day, hour, minute, second);
        sendData(bytes);
    }
}
