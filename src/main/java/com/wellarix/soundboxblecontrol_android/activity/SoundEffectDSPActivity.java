/*
 * Shows the DSP sound-effect controls and turns each user change into a FrameBuilder frame passed
 * to the inherited sendData. Three switches send on/off frames on each toggle. A five-tab strip
 * sends the selected tab's tag, 0 to 4, as the voice value. Three seek bars send their progress
 * once a drag ends. All listeners are wired in onCreate after the views are looked up, and the
 * only state kept is the view references and the labels that show each seek bar's value.
 */
package com.wellarix.soundboxblecontrol_android.activity;

import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;
import com.wellarix.ble.FrameBuilder;
import com.wellarix.soundboxblecontrol_android.R;

public class SoundEffectDSPActivity extends RepeatSendActivity {

    final private static String TAG = "SoundEffectDSPActivity";
    private Switch magicSwitch, mixSwitch, verbSwitch;
    private TextView magicValueText, mixValueText, mixIntervalValueText;
    private TabLayout magicTabLayout;
    /**
     * Value ranges are fixed in onCreate: 0 to 14 for magicValueSeekBar and 0 to 16 for the two
     * mix bars.
     */
    private SeekBar magicValueSeekBar, mixValueSeekBar, mixIntervalSeekBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_effect_dsp);
        magicSwitch = (Switch) findViewById(R.id.dsp_magic_switch);
        mixSwitch = (Switch) findViewById(R.id.dsp_mix_switch);
        verbSwitch = (Switch) findViewById(R.id.verb_switch);
        // The listener fires on any checked change, including one made from code, so setting a
        // switch programmatically would also send a frame.
        magicSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                sendData(FrameBuilder.buildMagicVoiceSwitchFrame(isChecked));
            }
        });
        mixSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                sendData(FrameBuilder.buildMixSwitchFrame(isChecked));
            }
        });
        verbSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                sendData(FrameBuilder.buildReverbSwitchFrame(isChecked));
            }
        });
        magicTabLayout = findViewById(R.id.dsp_magic_tablayout);
        // Each tab's tag holds the value sent when it is selected. The first addTab auto-selects
        // tab 0 before the listener below is attached, so no frame goes out for that initial
        // selection.
        magicTabLayout.addTab(magicTabLayout.newTab().setText(getResources().getString(R.string.voice_mic_magic_voice_0)).setTag(0));
        magicTabLayout.addTab(magicTabLayout.newTab().setText(getResources().getString(R.string.voice_mic_magic_voice_1)).setTag(1));
        magicTabLayout.addTab(magicTabLayout.newTab().setText(getResources().getString(R.string.voice_mic_magic_voice_2)).setTag(2));
        magicTabLayout.addTab(magicTabLayout.newTab().setText(getResources().getString(R.string.voice_mic_magic_voice_3)).setTag(3));
        magicTabLayout.addTab(magicTabLayout.newTab().setText(getResources().getString(R.string.voice_mic_magic_voice_4)).setTag(4));
        magicTabLayout.setSelectedTabIndicatorColor(Color.parseColor("#0099b9"));
        magicTabLayout.setTabTextColors(Color.BLACK, Color.parseColor("#0099b9"));
        magicTabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        magicTabLayout.setTabMode(TabLayout.MODE_FIXED);
        // onTabSelected runs only when the selection changes, so tapping the tab that is already
        // selected sends nothing; the other two callbacks are left empty.
        magicTabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                Object obj = tab.getTag();
                if (obj != null) {
                    // The tag is the Integer given to setTag above and is unboxed here; a tab
                    // without a tag is skipped.
                    int value = (int) obj;
                    sendData(FrameBuilder.buildMagicVoiceFrame(value));
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
        magicValueSeekBar = (SeekBar) findViewById(R.id.dsp_magic_value_seekbar);
        mixValueSeekBar = (SeekBar) findViewById(R.id.dsp_mix_value_seekbar);
        mixIntervalSeekBar = (SeekBar) findViewById(R.id.dsp_mix_inteval_seekbar);
        // setMin exists only from API 26. On older versions the minimum is 0 anyway, so the range
        // is the same on every version.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            magicValueSeekBar.setMin(0);
            mixValueSeekBar.setMin(0);
            mixIntervalSeekBar.setMin(0);
        }
        magicValueSeekBar.setMax(14);
        mixValueSeekBar.setMax(16);
        mixIntervalSeekBar.setMax(16);
        magicValueSeekBar.setProgress(0);
        mixValueSeekBar.setProgress(0);
        mixIntervalSeekBar.setProgress(0);
        magicValueText = (TextView) findViewById(R.id.dsp_magic_value_text);
        mixValueText = (TextView) findViewById(R.id.dsp_mix_value_text);
        mixIntervalValueText = (TextView) findViewById(R.id.dsp_mix_interval_value_text);
        // Labels are filled in here because the listeners are attached later and only react to
        // user changes.
        magicValueText.setText(magicValueSeekBar.getProgress() + "");
        mixValueText.setText(mixValueSeekBar.getProgress() + "");
        mixIntervalValueText.setText(mixIntervalSeekBar.getProgress() + "");
        // While dragging, only the label follows the thumb. The frame is sent once in
        // onStopTrackingTouch, so a drag from 0 to 14 produces a single frame carrying 14.
        magicValueSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    magicValueText.setText(progress + "");
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The label is set again from the final progress, so it shows the value actually
                // sent.
                magicValueText.setText(seekBar.getProgress() + "");
                sendData(FrameBuilder.buildMagicValueFrame(seekBar.getProgress()));
            }
        });
        // Same pattern as the magic bar: the label updates during the drag and one mix value frame
        // is sent on release.
        mixValueSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    mixValueText.setText(progress + "");
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                mixValueText.setText(seekBar.getProgress() + "");
                sendData(FrameBuilder.buildMixValueFrame(seekBar.getProgress()));
            }
        });
        // Same pattern again for the mix interval: the label updates while dragging and the
        // interval frame is sent on release.
        mixIntervalSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    mixIntervalValueText.setText(progress + "");
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                mixIntervalValueText.setText(seekBar.getProgress() + "");
                sendData(FrameBuilder.buildMixIntervalFrame(seekBar.getProgress()));
            }
        });
    }

    /**
     * These lifecycle overrides only call through to the superclass.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
