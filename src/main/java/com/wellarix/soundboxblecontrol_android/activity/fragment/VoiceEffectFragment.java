/*
 * Shows the sound-effect controls for the connected BLE speaker: six effect tabs, volume, bass and
 * treble knobs, and an eight-band EQ of vertical seek bars. Each user change becomes a
 * FrameBuilder frame, sent through the base fragment's writeBytes or writeBytesCompat. Device
 * state flows back through syncFromDevice, which reads BleManager's current device and getProperty
 * values; it runs when the view is created, when the fragment is shown again and when the
 * supported-function message arrives, while single volume messages refresh only their own knob. EQ
 * bars hold the device value plus 12 as progress, and every EQ frame is rebuilt from all eight
 * bars, so the bars themselves are the shared EQ state. Views are looked up in onViewCreated, so
 * the sync and send methods must run after it.
 */
package com.wellarix.soundboxblecontrol_android.activity.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;
import com.wellarix.ble.FrameBuilder;
import com.wellarix.ble2.BleDevice;
import com.wellarix.ble2.BleManager;
import com.wellarix.soundboxblecontrol_android.R;
import com.wellarix.soundboxblecontrol_android.activity.views.KnobsControlView;
import com.wellarix.soundboxblecontrol_android.activity.views.VerticalSeekBar;
import com.wellarix.soundboxblecontrol_android.util.MessageCode;

/**
 * 音效
 */

public class VoiceEffectFragment extends BleFragment implements SeekBar.OnSeekBarChangeListener {
    private static final String TAG = "VoiceEffectFragment";
    private Button resetButton;
    private ImageButton minusButton0;
    private ImageButton minusButton1;
    private ImageButton minusButton2;
    private ImageButton addButton0;
    private ImageButton addButton1;
    private ImageButton addButton2;
    private TabLayout tabLayout;
    private KnobsControlView volumeKnob;
    private KnobsControlView bassKnob;
    private KnobsControlView trebleKnob;

    private VerticalSeekBar eqBand0;
    private VerticalSeekBar eqBand1;
    private VerticalSeekBar eqBand2;
    private VerticalSeekBar eqBand3;
    private VerticalSeekBar eqBand4;
    private VerticalSeekBar eqBand5;
    private VerticalSeekBar eqBand6;
    private VerticalSeekBar eqBand7;

    /**
     * Each label shows its bar's progress minus 12 and is written only in onProgressChanged and
     * onStopTrackingTouch.
     */
    private TextView valueLabel0;
    private TextView valueLabel1;
    private TextView valueLabel2;
    private TextView valueLabel3;
    private TextView valueLabel4;
    private TextView valueLabel5;
    private TextView valueLabel6;
    private TextView valueLabel7;

    private int selectedTabIndex = -1;
    private BleDevice currentState;

    /**
     * Returns without touching the views when BleManager has no device for the current address;
     * otherwise refreshes volume, bass, treble and then the EQ bars. The three knob syncs also
     * check isConnected themselves, and restoreEqBands repeats the same device lookup, so each can
     * also be called alone from onEventMainThread.
     */
    private void syncFromDevice() {
        String address = BleManager.getInstance().getCurrentAddress();
        BleDevice state = BleManager.getInstance().getDevice(address);
        if (state == null) {
            return;
        }
        syncVolume();
        syncBassVolume();
        syncTrebleVolume();
        restoreEqBands();
    }


    // EQ band values are stored on the seek bars with an offset of 12
    private int[] getEqValues() {
        // The order is band 0 to band 7, matching the key indices used in restoreEqBands. The
        // music EQ frame receives them in this order, e.g. progress 15 becomes 3.
        return new int[]{
                eqBand0.getProgress() - 12,
                eqBand1.getProgress() - 12,
                eqBand2.getProgress() - 12,
                eqBand3.getProgress() - 12,
                eqBand4.getProgress() - 12,
                eqBand5.getProgress() - 12,
                eqBand6.getProgress() - 12,
                eqBand7.getProgress() - 12
        };
    }

    /**
     * Reads stored EQ values from the device's object map under keys ending in the band number 0
     * to 7 and moves each bar to value plus 12, e.g. a stored -4 becomes progress 8. A missing key
     * leaves that bar as it is. Values are cast to Number so any boxed numeric type is accepted; a
     * non-numeric value would throw ClassCastException.
     */
    private void restoreEqBands() {
        String address = BleManager.getInstance().getCurrentAddress();
        BleDevice state = BleManager.getInstance().getDevice(address);
        if (state == null) {
            return;
        }
        VerticalSeekBar seekBar = eqBand0;
        Number value = (Number) state.getObjects().get("key_music_effectEQ8_current_" + 0);
        // Progress is set only when it differs, so a bar already in place causes no
        // onProgressChanged call and so no extra EQ frame.
        if (value != null && value.intValue() + 12 != seekBar.getProgress()) {
            seekBar.setProgress(value.intValue() + 12);
        }

        seekBar = eqBand1;
        value = (Number) state.getObjects().get("key_music_effectEQ8_current_" + 1);
        if (value != null && value.intValue() + 12 != seekBar.getProgress()) {
            seekBar.setProgress(value.intValue() + 12);
        }

        seekBar = eqBand2;
        value = (Number) state.getObjects().get("key_music_effectEQ8_current_" + 2);
        if (value != null && value.intValue() + 12 != seekBar.getProgress()) {
            seekBar.setProgress(value.intValue() + 12);
        }

        seekBar = eqBand3;
        value = (Number) state.getObjects().get("key_music_effectEQ8_current_" + 3);
        if (value != null && value.intValue() + 12 != seekBar.getProgress()) {
            seekBar.setProgress(value.intValue() + 12);
        }

        seekBar = eqBand4;
        value = (Number) state.getObjects().get("key_music_effectEQ8_current_" + 4);
        if (value != null && value.intValue() + 12 != seekBar.getProgress()) {
            seekBar.setProgress(value.intValue() + 12);
        }


        seekBar = eqBand5;
        value = (Number) state.getObjects().get("key_music_effectEQ8_current_" + 5);
        if (value != null && value.intValue() + 12 != seekBar.getProgress()) {
            seekBar.setProgress(value.intValue() + 12);
        }


        seekBar = eqBand6;
        value = (Number) state.getObjects().get("key_music_effectEQ8_current_" + 6);
        if (value != null && value.intValue() + 12 != seekBar.getProgress()) {
            seekBar.setProgress(value.intValue() + 12);
        }

        seekBar = eqBand7;
        value = (Number) state.getObjects().get("key_music_effectEQ8_current_" + 7);
        if (value != null && value.intValue() + 12 != seekBar.getProgress()) {
            seekBar.setProgress(value.intValue() + 12);
        }



    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.e(TAG, "onCreateView");
        // Inflated without attaching to the container, since the fragment framework adds the
        // returned view itself.
        View mContentView = inflater.inflate(R.layout.layout_fragment_voice_effect, container, false);
        return mContentView;
    }


    @Override
    public void onViewCreated(View contentView, Bundle savedInstanceState) {
        super.onViewCreated(contentView, savedInstanceState);
        Log.e(TAG, "onViewCreated");
        tabLayout = (TabLayout) contentView.findViewById(R.id.tablayout);
        // Each tab carries its index as an Integer tag, and onTabSelected reads this tag rather
        // than the tab position; a tab with no tag would send nothing.
        tabLayout.addTab(tabLayout.newTab().setText(getResources().getString(R.string.voice_music_effect_type_0)).setTag(Integer.valueOf(0)));
        tabLayout.addTab(tabLayout.newTab().setText(getResources().getString(R.string.voice_music_effect_type_1)).setTag(Integer.valueOf(1)));
        tabLayout.addTab(tabLayout.newTab().setText(getResources().getString(R.string.voice_music_effect_type_2)).setTag(Integer.valueOf(2)));
        tabLayout.addTab(tabLayout.newTab().setText(getResources().getString(R.string.voice_music_effect_type_3)).setTag(Integer.valueOf(3)));
        tabLayout.addTab(tabLayout.newTab().setText(getResources().getString(R.string.voice_music_effect_type_4)).setTag(Integer.valueOf(4)));
        tabLayout.addTab(tabLayout.newTab().setText(getResources().getString(R.string.voice_music_effect_type_5)).setTag(Integer.valueOf(5)));
        // The same colour marks the indicator and the selected tab text; unselected tab text is
        // black.
        tabLayout.setSelectedTabIndicatorColor(Color.parseColor("#0099b9"));
        tabLayout.setTabTextColors(Color.BLACK, Color.parseColor("#0099b9"));
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        tabLayout.setTabMode(TabLayout.MODE_FIXED);
        // The listener is added after all tabs, so the first tab, which TabLayout selects
        // automatically on the first addTab, sends no frame at startup; only later selections do.
        // Reselecting the current tab sends nothing.
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                Integer tabIndex = (Integer) tab.getTag();
                if (tabIndex == null)
                    return;
                // The tab index goes out as a music level frame with selector 3. Selectors 1 and 2
                // are used by the bass and treble knobs.
                VoiceEffectFragment.this.writeBytes(FrameBuilder.buildMusicLevelFrame(3, tabIndex.intValue()));

            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }
        });


        // Volume starts with range 0 to 32 and value 8 until syncVolume replaces both with the
        // device's stored maximum and current level.
        volumeKnob = (KnobsControlView) contentView.findViewById(R.id.control_0);
        volumeKnob.setAngleRate(1);
        volumeKnob.setRangeAndValue(0, 32, 8, false);
        volumeKnob.setOnValueChangeListener(new KnobsControlView.OnValueChangeListener() {
            @Override
            public void onValueChange(int value) {
                // While the knob turns, frames go out only when canSend allows.
                // onValueChangeFinished then always sends the final value through
                // writeBytesCompat, so the last position reaches the device even if intermediate
                // ones were skipped.
                if (canSend()) {
                    VoiceEffectFragment.this.writeBytes(FrameBuilder.buildVolumeFrame(value));
                }
            }

            @Override
            public void onValueChangeFinished(int value) {
                VoiceEffectFragment.this.writeBytesCompat(FrameBuilder.buildVolumeFrame(value));
            }
        });
        // Bass and treble share range 0 to 24 with start value 8, and their frames differ only in
        // the level selector, 1 for bass and 2 for treble.
        bassKnob = (KnobsControlView) contentView.findViewById(R.id.control_1);
        bassKnob.setAngleRate(1);
        bassKnob.setRangeAndValue(0, 24, 8, false);
        bassKnob.setOnValueChangeListener(new KnobsControlView.OnValueChangeListener() {
            @Override
            public void onValueChange(int value) {
                if (canSend()) {
                    VoiceEffectFragment.this.writeBytes(FrameBuilder.buildMusicLevelFrame(1, value));
                }
            }

            @Override
            public void onValueChangeFinished(int value) {
                VoiceEffectFragment.this.writeBytesCompat(FrameBuilder.buildMusicLevelFrame(1, value));
            }
        });
        trebleKnob = (KnobsControlView) contentView.findViewById(R.id.control_2);
        trebleKnob.setAngleRate(1);
        trebleKnob.setRangeAndValue(0, 24, 8, false);
        trebleKnob.setOnValueChangeListener(new KnobsControlView.OnValueChangeListener() {
            @Override
            public void onValueChange(int value) {
                if (canSend()) {
                    VoiceEffectFragment.this.writeBytes(FrameBuilder.buildMusicLevelFrame(2, value));
                }
            }

            @Override
            public void onValueChangeFinished(int value) {
                VoiceEffectFragment.this.writeBytesCompat(FrameBuilder.buildMusicLevelFrame(2, value));
            }
        });
        // The eight bars map to band indices 0 to 7 in getEqValues and restoreEqBands, and the
        // label with the same number shows its bar's value.
        eqBand0 = (VerticalSeekBar) contentView.findViewById(R.id.seekbar_0);
        eqBand1 = (VerticalSeekBar) contentView.findViewById(R.id.seekbar_1);
        eqBand2 = (VerticalSeekBar) contentView.findViewById(R.id.seekbar_2);
        eqBand3 = (VerticalSeekBar) contentView.findViewById(R.id.seekbar_3);
        eqBand4 = (VerticalSeekBar) contentView.findViewById(R.id.seekbar_4);
        eqBand5 = (VerticalSeekBar) contentView.findViewById(R.id.seekbar_5);
        eqBand6 = (VerticalSeekBar) contentView.findViewById(R.id.seekbar_6);
        eqBand7 = (VerticalSeekBar) contentView.findViewById(R.id.seekbar_7);
        valueLabel0 = (TextView) contentView.findViewById(R.id.seekbar_value_0);
        valueLabel1 = (TextView) contentView.findViewById(R.id.seekbar_value_1);
        valueLabel2 = (TextView) contentView.findViewById(R.id.seekbar_value_2);
        valueLabel3 = (TextView) contentView.findViewById(R.id.seekbar_value_3);
        valueLabel4 = (TextView) contentView.findViewById(R.id.seekbar_value_4);
        valueLabel5 = (TextView) contentView.findViewById(R.id.seekbar_value_5);
        valueLabel6 = (TextView) contentView.findViewById(R.id.seekbar_value_6);
        valueLabel7 = (TextView) contentView.findViewById(R.id.seekbar_value_7);

        // All eight bars share this fragment as their listener; the handlers tell them apart by
        // view id.
        eqBand0.setOnSeekBarChangeListener(this);
        eqBand1.setOnSeekBarChangeListener(this);
        eqBand2.setOnSeekBarChangeListener(this);
        eqBand3.setOnSeekBarChangeListener(this);
        eqBand4.setOnSeekBarChangeListener(this);
        eqBand5.setOnSeekBarChangeListener(this);
        eqBand6.setOnSeekBarChangeListener(this);
        eqBand7.setOnSeekBarChangeListener(this);


        resetButton = (Button) contentView.findViewById(R.id.btn_reset);
        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                VoiceEffectFragment.this.onResetClick(view);
            }
        });

        // Minus and plus buttons step their knob by one through setValue; keeping the value inside
        // the knob's range is left to KnobsControlView.
        minusButton0 = (ImageButton) contentView.findViewById(R.id.btn_minus_0);
        minusButton0.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                volumeKnob.setValue(volumeKnob.getValue() - 1);
            }
        });

        minusButton1 = (ImageButton) contentView.findViewById(R.id.btn_minus_1);
        minusButton1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                bassKnob.setValue(bassKnob.getValue() - 1);
            }
        });

        minusButton2 = (ImageButton) contentView.findViewById(R.id.btn_minus_2);
        minusButton2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                trebleKnob.setValue(trebleKnob.getValue() - 1);
            }
        });


        addButton0 = (ImageButton) contentView.findViewById(R.id.btn_add_0);
        addButton0.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                volumeKnob.setValue(volumeKnob.getValue() + 1);
            }
        });


        addButton1 = (ImageButton) contentView.findViewById(R.id.btn_add_1);
        addButton1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                bassKnob.setValue(bassKnob.getValue() + 1);
            }
        });

        addButton2 = (ImageButton) contentView.findViewById(R.id.btn_add_2);
        addButton2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                trebleKnob.setValue(trebleKnob.getValue() + 1);
            }
        });
        // Filling the views from stored device state here makes the first display match the device
        // before any message arrives.
        syncFromDevice();

    }

    /**
     * Needs both the stored maximum and the current volume; if either is missing, nothing changes.
     * When either one differs from the knob, the whole range is rebuilt. For example, a stored max
     * of 16 and current of 10 against a knob at 0 to 32 with value 8 gives setRangeAndValue(0, 16,
     * 10, false).
     */
    public void syncVolume() {
        if (isConnected()) {
            Integer music_volume_max_temp = (Integer) getProperty("key_music_volume_max_temp");
            Integer music_volume_current_temp = (Integer) getProperty("key_music_volume_current_temp");
            if (music_volume_max_temp != null && music_volume_current_temp != null) {
                Log.e(TAG, "1" + "music_volume_max_temp:" + music_volume_max_temp.intValue() + "  music_volume_current_temp:" + music_volume_current_temp.intValue());

                int maxvalue = volumeKnob.getMaxValue();
                int value = volumeKnob.getValue();
                if (music_volume_max_temp.intValue() != maxvalue || music_volume_current_temp.intValue() != value) {
                    Log.e(TAG, "2" + "music_volume_max_temp:" + music_volume_max_temp.intValue() + "  music_volume_current_temp:" + music_volume_current_temp.intValue());
                    volumeKnob.setRangeAndValue(0, music_volume_max_temp.intValue(), music_volume_current_temp.intValue(), false);
                }
            }
        }
    }

    /**
     * Only the current value is compared and set, so the knob keeps the 0 to 24 range from
     * onViewCreated; syncTrebleVolume does the same for the treble knob.
     */
    public void syncBassVolume() {
        if (isConnected()) {
            Integer music_volume_bass_current_temp = (Integer) getProperty("key_music_volume_bass_current_temp");
            if (music_volume_bass_current_temp != null) {

                int value = bassKnob.getValue();
                if (music_volume_bass_current_temp.intValue() != value) {
                    bassKnob.setValue(music_volume_bass_current_temp.intValue(), false);
                }
            }
        }
    }

    public void syncTrebleVolume() {
        if (isConnected()) {

            Integer music_volume_treble_current_temp = (Integer) getProperty("key_music_volume_treble_current_temp");
            if (music_volume_treble_current_temp != null) {

                int value = trebleKnob.getValue();
                if (music_volume_treble_current_temp.intValue() != value) {
                    trebleKnob.setValue(music_volume_treble_current_temp.intValue(), false);
                }
            }
        }
    }


    /**
     * Progress 12 puts every band at 0. SeekBar reports each changed progress to onProgressChanged
     * with fromUser false, which updates the labels and may send frames when canSend allows; the
     * closing writeBytesCompat sends the eight zeros once more regardless.
     */
    public void onResetClick(View v) {
        eqBand0.setProgress(12);
        eqBand1.setProgress(12);
        eqBand2.setProgress(12);
        eqBand3.setProgress(12);
        eqBand4.setProgress(12);
        eqBand5.setProgress(12);
        eqBand6.setProgress(12);
        eqBand7.setProgress(12);


        writeBytesCompat(FrameBuilder.buildMusicEqFrame(getEqValues()));
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        Log.e(TAG, "onHiddenChanged  " + hidden);
        // Showing the fragment again refreshes every control, so the knobs and bars catch up with
        // the stored device state.
        if (!hidden)
            syncFromDevice();
    }


    @Override
    public void onEventMainThread(Message msg) {

        // Each volume message refreshes only its own knob; the supported-function message triggers
        // a full sync, including the EQ bars.
        if (msg.what == MessageCode.AB_VOLUME_INFO.getCode()) {
            syncVolume();

        } else if (msg.what == MessageCode.AB_VOLUME_BASS_INFO.getCode()) {
            syncBassVolume();
        } else if (msg.what == MessageCode.AB_VOLUME_TREBLE_INFO.getCode()) {
            syncTrebleVolume();
        } else if (msg.what == MessageCode.AB_MAIN_SUPPORTED_FUNCTION.getCode()) {
            syncFromDevice();
        } else if (msg.what == MessageCode.AB_VOLUME_EQ_INDEX_INFO.getCode()) {

        }

    }


    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

        // Only changes reported as not from the user, such as setProgress from restoreEqBands or
        // onResetClick, update a label and send a frame here. For drags, the label and frame
        // follow in onStopTrackingTouch.
        if (!fromUser) {
            int id = seekBar.getId();
            switch (id) {
                case R.id.seekbar_0: {
                    valueLabel0.setText((progress - 12) + "");
                    break;
                }
                case R.id.seekbar_1: {
                    valueLabel1.setText((progress - 12) + "");
                    break;
                }
                case R.id.seekbar_2: {
                    valueLabel2.setText((progress - 12) + "");
                    break;
                }
                case R.id.seekbar_3: {
                    valueLabel3.setText((progress - 12) + "");
                    break;
                }
                case R.id.seekbar_4: {
                    valueLabel4.setText((progress - 12) + "");
                    break;
                }
                case R.id.seekbar_5: {
                    valueLabel5.setText((progress - 12) + "");
                    break;
                }
                case R.id.seekbar_6: {
                    valueLabel6.setText((progress - 12) + "");
                    break;
                }
                case R.id.seekbar_7: {
                    valueLabel7.setText((progress - 12) + "");
                    break;
                }
                default: {
                    break;
                }
            }


            // The frame holds all eight bands from getEqValues, not just the changed one, and is
            // skipped whenever canSend refuses.
            if (canSend()) {
                writeBytes(FrameBuilder.buildMusicEqFrame(getEqValues()));
            }
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

        // On release, the released bar's label is refreshed from its final progress, e.g. progress
        // 20 shows 8.
        int id = seekBar.getId();
        switch (id) {
            case R.id.seekbar_0: {
                valueLabel0.setText((seekBar.getProgress() - 12) + "");
                break;
            }
            case R.id.seekbar_1: {
                valueLabel1.setText((seekBar.getProgress() - 12) + "");
                break;
            }
            case R.id.seekbar_2: {
                valueLabel2.setText((seekBar.getProgress() - 12) + "");
                break;
            }
            case R.id.seekbar_3: {
                valueLabel3.setText((seekBar.getProgress() - 12) + "");
                break;
            }
            case R.id.seekbar_4: {
                valueLabel4.setText((seekBar.getProgress() - 12) + "");
                break;
            }
            case R.id.seekbar_5: {
                valueLabel5.setText((seekBar.getProgress() - 12) + "");
                break;
            }
            case R.id.seekbar_6: {
                valueLabel6.setText((seekBar.getProgress() - 12) + "");
                break;
            }
            case R.id.seekbar_7: {
                valueLabel7.setText((seekBar.getProgress() - 12) + "");
                break;
            }
            default: {
                break;
            }
        }


        // Sent through writeBytesCompat with no canSend check, so the full EQ state goes out once
        // per release.
        writeBytesCompat(FrameBuilder.buildMusicEqFrame(getEqValues()));

    }

    /**
     * Each resume looks up the device for the current address again and keeps it in currentState;
     * it is null when BleManager knows no such device.
     */
    @Override
    public void onResume() {
        super.onResume();
        String address = BleManager.getInstance().getCurrentAddress();

        currentState = BleManager.getInstance().getDevice(address);


    }
}
