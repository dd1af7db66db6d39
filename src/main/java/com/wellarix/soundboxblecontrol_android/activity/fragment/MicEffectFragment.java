/*
 * Drives the microphone effect screen of a Bluetooth LE speaker: three rotary knobs set the mic,
 * echo and guitar levels, a toggle button sends its selected state through buildMicFirstFrame, and
 * four vertical sliders form an equalizer. Knob levels go out as buildMicLevelFrame on channels 0,
 * 2 and 3, and the equalizer goes out as one four-value buildMicEqFrame. Displayed state is pulled
 * from the BleManager's current device when the view is built, when the fragment is shown again
 * and when a supported-function message arrives. Per-level messages on onEventMainThread update
 * single knobs, and every onResume flattens the equalizer and sends that flat frame.
 */
package com.wellarix.soundboxblecontrol_android.activity.fragment;

import android.content.Intent;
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

import com.wellarix.ble.FrameBuilder;
import com.wellarix.ble2.BleDevice;
import com.wellarix.ble2.BleManager;
import com.wellarix.soundboxblecontrol_android.R;
import com.wellarix.soundboxblecontrol_android.activity.SoundEffectDSPActivity;
import com.wellarix.soundboxblecontrol_android.activity.views.KnobsControlView;
import com.wellarix.soundboxblecontrol_android.activity.views.VerticalSeekBar;
import com.wellarix.soundboxblecontrol_android.util.MessageCode;

/**
 * The fragment is the change listener for all four equalizer sliders, so the SeekBar callbacks
 * below tell the sliders apart by view id.
 */
public class MicEffectFragment extends BleFragment implements SeekBar.OnSeekBarChangeListener {
    private static final String TAG = "MicEffectFragment";
    /**
     * Set to the device found for the current address on each onResume.
     */
    private BleDevice deviceState;

    // 旋钮 - 麦音量
    private KnobsControlView mKnobsControlViewMicVolume;
    // 旋钮 - 混响音量
    private KnobsControlView mKnobsControlViewEcho;
    // 旋钮 - 吉他音量
    private KnobsControlView mKnobsControlViewGuitar;

    // 效果开关
    private Button tablayout_btn_0;
    // 打开DSP
    private Button tablayout_btn_1;

    // SeekBar - 低音
    private VerticalSeekBar seekBarLow;
    // SeekBar - 中低音
    private VerticalSeekBar seekBarLowMid;
    // SeekBar - 中高音
    private VerticalSeekBar seekBarHighMid;
    // SeekBar - 高音
    private VerticalSeekBar seekBarHigh;

    // TextView - 低音值
    private TextView seekbar_value_low;
    // TextView - 中低音值
    private TextView seekbar_value_low_mid;
    // TextView - 中高音值
    private TextView seekbar_value_high_mid;
    // TextView - 高音值
    private TextView seekbar_value_high;
    // Button - 均衡器重置
    private Button btn_reset;

    // Button - 麦克风音量减
    private ImageButton btn_minus_0;
    // Button - 混响音量减
    private ImageButton btn_minus_1;
    // Button - 吉他音量减
    private ImageButton btn_minus_2;
    // Button - 麦克风音量加
    private ImageButton btn_add_0;
    // Button - 混响音量加
    private ImageButton btn_add_1;
    // Button - 吉他音量加
    private ImageButton btn_add_2;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // 加载布局
        return inflater.inflate(R.layout.layout_fragment_mic_effect, container, false);
    }

    /**
     * Widgets are looked up and wired here, and refreshMicVolumes runs only at the end, once every
     * knob and the toggle button exist.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        //找到视图对象
        tablayout_btn_0 = (Button) view.findViewById(R.id.tablayout_btn_0);
        // The toggle starts unselected until updateToggleState reads a stored state for the
        // device.
        tablayout_btn_0.setSelected(false);
        tablayout_btn_0.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Flips the selection first and then sends the new state, so an unselected button
                // sends a frame built with true after one click.
                tablayout_btn_0.setSelected(!tablayout_btn_0.isSelected());
                writeBytes(FrameBuilder.buildMicFirstFrame(tablayout_btn_0.isSelected()));
            }
        });

        // 打开DSP
        tablayout_btn_1 = (Button) view.findViewById(R.id.tablayout_btn_1);
        tablayout_btn_1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the separate DSP screen; nothing in this fragment waits for a result from
                // it.
                startActivity(new Intent(getContext(), SoundEffectDSPActivity.class));
            }
        });
        //找到视图对象
        mKnobsControlViewMicVolume = (KnobsControlView) view.findViewById(R.id.control_0);
        mKnobsControlViewMicVolume.setAngleRate(1);
        // Mic level runs from 0 to 16 and starts at 8 until refreshMicVolumes loads the device
        // value.
        mKnobsControlViewMicVolume.setRangeAndValue(0, 16, 8, false);
        mKnobsControlViewMicVolume.setOnValueChangeListener(new KnobsControlView.OnValueChangeListener() {
            @Override
            public void onValueChangeFinished(int i) {
                // The released value uses writeBytesCompat rather than the canSend-gated
                // writeBytes, so the final knob position is written even when intermediate values
                // were skipped.
                writeBytesCompat(FrameBuilder.buildMicLevelFrame(0, i));
            }

            @Override
            public void onValueChange(int i) {
                // During rotation, intermediate values are sent only when canSend() allows. The
                // released value goes out in onValueChangeFinished whatever canSend() returns.
                if (canSend()) {
                    writeBytes(FrameBuilder.buildMicLevelFrame(0, i));
                }
            }
        });

        mKnobsControlViewEcho = (KnobsControlView) view.findViewById(R.id.control_1);
        mKnobsControlViewEcho.setAngleRate(1);
        // Echo level runs from 0 to 24, starting at 8, and is sent as channel 2.
        mKnobsControlViewEcho.setRangeAndValue(0, 24, 8, false);
        mKnobsControlViewEcho.setOnValueChangeListener(new KnobsControlView.OnValueChangeListener() {
            @Override
            public void onValueChangeFinished(int i) {
                writeBytesCompat(FrameBuilder.buildMicLevelFrame(2, i));
            }

            @Override
            public void onValueChange(int i) {
                if (canSend()) {
                    writeBytes(FrameBuilder.buildMicLevelFrame(2, i));
                }
            }
        });

        mKnobsControlViewGuitar = (KnobsControlView) view.findViewById(R.id.control_2);
        mKnobsControlViewGuitar.setAngleRate(1);
        // Guitar level uses the same 0 to 24 range as echo and is sent as channel 3.
        mKnobsControlViewGuitar.setRangeAndValue(0, 24, 8, false);
        mKnobsControlViewGuitar.setOnValueChangeListener(new KnobsControlView.OnValueChangeListener() {
            @Override
            public void onValueChangeFinished(int i) {
                writeBytesCompat(FrameBuilder.buildMicLevelFrame(3, i));
            }

            @Override
            public void onValueChange(int i) {
                if (canSend()) {
                    writeBytes(FrameBuilder.buildMicLevelFrame(3, i));
                }
            }
        });


        // 均衡器滑动条
        seekBarLow = (VerticalSeekBar) view.findViewById(R.id.seekbar_0);
        // Slider ids seekbar_0, seekbar_2, seekbar_3 and seekbar_6 map to low, low-mid, high-mid
        // and high; the same ids are matched in the SeekBar callbacks.
        seekBarLowMid = (VerticalSeekBar) view.findViewById(R.id.seekbar_2);
        seekBarHighMid = (VerticalSeekBar) view.findViewById(R.id.seekbar_3);
        seekBarHigh = (VerticalSeekBar) view.findViewById(R.id.seekbar_6);
        // 均衡器滑动条上面的数字
        seekbar_value_low = (TextView) view.findViewById(R.id.seekbar_value_0);
        seekbar_value_low_mid = (TextView) view.findViewById(R.id.seekbar_value_2);
        seekbar_value_high_mid = (TextView) view.findViewById(R.id.seekbar_value_3);
        seekbar_value_high = (TextView) view.findViewById(R.id.seekbar_value_6);
        // 滑动条监听事件
        seekBarLow.setOnSeekBarChangeListener(this);
        seekBarLowMid.setOnSeekBarChangeListener(this);
        seekBarHighMid.setOnSeekBarChangeListener(this);
        seekBarHigh.setOnSeekBarChangeListener(this);


        // 均衡器重置按钮
        btn_reset = (Button) view.findViewById(R.id.btn_reset);
        btn_reset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetEqualizer(v);
            }
        });


        // 麦克风音量减
        btn_minus_0 = (ImageButton) view.findViewById(R.id.btn_minus_0);
        btn_minus_0.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Steps the knob by one. The value passed may fall outside the range given to
                // setRangeAndValue, and this handler does not check it.
                mKnobsControlViewMicVolume.setValue(mKnobsControlViewMicVolume.getValue() - 1);
            }

        });
        // 混响音量减
        btn_minus_1 = (ImageButton) view.findViewById(R.id.btn_minus_1);
        // Echo and guitar buttons step their knob by one in the same way as the mic button, with
        // no range check here.
        btn_minus_1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mKnobsControlViewEcho.setValue(mKnobsControlViewEcho.getValue() - 1);
            }
        });
        // 吉他音量减
        btn_minus_2 = (ImageButton) view.findViewById(R.id.btn_minus_2);
        btn_minus_2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mKnobsControlViewGuitar.setValue(mKnobsControlViewGuitar.getValue() - 1);
            }
        });

        // 麦克风音量加
        btn_add_0 = (ImageButton) view.findViewById(R.id.btn_add_0);
        btn_add_0.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mKnobsControlViewMicVolume.setValue(mKnobsControlViewMicVolume.getValue() + 1);
            }
        });
        // 混响音量加
        btn_add_1 = (ImageButton) view.findViewById(R.id.btn_add_1);
        btn_add_1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mKnobsControlViewEcho.setValue(mKnobsControlViewEcho.getValue() + 1);
            }
        });
        // 吉他音量加
        btn_add_2 = (ImageButton) view.findViewById(R.id.btn_add_2);
        btn_add_2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mKnobsControlViewGuitar.setValue(mKnobsControlViewGuitar.getValue() + 1);
            }
        });

        // Loads the device's current levels into the knobs as soon as they are configured,
        // overriding the starting value of 8.
        refreshMicVolumes();
    }

    /**
     * Returns without touching any widget when the current address has no device, so the knobs
     * keep their starting values and the toggle keeps its state.
     */
    private void refreshMicVolumes() {
        String currentAddress = BleManager.getInstance().getCurrentAddress();
        BleDevice device = BleManager.getInstance().getDevice(currentAddress);
        if (device != null) {
            // Temporary values come from the device's objects map, while the fallback levels below
            // come from its values map.
            Number micVolumeTemp = (Number) device.getObjects().get("key_mic_volume_current_temp");
            Number bassTemp = (Number) device.getObjects().get("key_mic_volume_echo_current_temp");
            Number trebleTemp = (Number) device.getObjects().get("key_mic_volume_guitar_current_temp");

            // Each knob takes its temp level, else the device's stored level, when that differs
            // from the knob; with neither, the knob goes to 0.
            Number micVolume;
            if ((micVolume = micVolumeTemp != null ? micVolumeTemp
                    : (Number) device.getValues().get("key_mic_volume_current")) == null) {
                mKnobsControlViewMicVolume.setValue(0, false);
            } else if (micVolume.intValue() != mKnobsControlViewMicVolume.getValue()) {
                mKnobsControlViewMicVolume.setValue(micVolume.intValue(), false);
            }

            Number echoVolume;
            if ((echoVolume = bassTemp != null ? bassTemp
                    : (Number) device.getValues().get("key_mic_volume_echo_current")) == null) {
                mKnobsControlViewEcho.setValue(0, false);
            } else if (echoVolume.intValue() != mKnobsControlViewEcho.getValue()) {
                mKnobsControlViewEcho.setValue(echoVolume.intValue(), false);
            }

            Number guitarVolume;
            if ((guitarVolume = trebleTemp != null ? trebleTemp
                    : (Number) device.getValues().get("key_mic_volume_guitar_current")) == null) {
                mKnobsControlViewGuitar.setValue(0, false);
            } else if (guitarVolume.intValue() != mKnobsControlViewGuitar.getValue()) {
                mKnobsControlViewGuitar.setValue(guitarVolume.intValue(), false);
            }

            // The toggle state is refreshed only when a device was found.
            updateToggleState();
        }
    }

    /**
     * The order low, low-mid, high-mid, high is the order sent in the mic EQ frame. Progress 12 is
     * 0, so progress 0 gives -12 and progress 17 gives +5.
     */
    private int[] getEqualizerValues() {
        // Subtracting 12 turns slider progress into a signed gain, so a flat slider at progress 12
        // sends 0.
        int low = seekBarLow.getProgress() - 12;
        int lowMid = seekBarLowMid.getProgress() - 12;
        int mid = seekBarHighMid.getProgress() - 12;
        int high = seekBarHigh.getProgress() - 12;

        return new int[]{low, lowMid, mid, high};
    }

    /**
     * A stored state of 1 selects the button and any other number clears it; a null state leaves
     * the button as it is.
     */
    public void updateToggleState() {
        Integer state = (Integer) getProperty("key_mic_first_temp");
        if (state != null) {
            tablayout_btn_0.setSelected(state.intValue() == 1);
        }
    }

    /**
     * Unlike refreshMicVolumes, this reads only the temp level through getProperty and has no
     * fallback to the stored level, so a null value leaves the knob unchanged.
     */
    public void updateMicVolume() {
        if (isConnected()) {
            Integer level = (Integer) getProperty("key_mic_volume_current_temp");
            if (level != null) {
                int value = mKnobsControlViewMicVolume.getValue();
                // Skipping equal values avoids calling setValue when the knob already shows the
                // reported level.
                if (level.intValue() != value) {
                    mKnobsControlViewMicVolume.setValue(level.intValue(), false);
                }
            }
        }
    }

    /**
     * Same pattern as updateMicVolume, applied to the echo knob and its temp key.
     */
    public void updateEchoVolume() {
        if (isConnected()) {
            Integer level = (Integer) getProperty("key_mic_volume_echo_current_temp");
            if (level != null) {
                int value = mKnobsControlViewEcho.getValue();
                if (level.intValue() != value) {
                    mKnobsControlViewEcho.setValue(level.intValue(), false);
                }
            }
        }
    }

    /**
     * Same pattern as updateMicVolume, applied to the guitar knob and its temp key.
     */
    public void updateGuitarVolume() {
        if (isConnected()) {
            Integer level = (Integer) getProperty("key_mic_volume_guitar_current_temp");
            if (level != null) {
                int value = mKnobsControlViewGuitar.getValue();
                if (level.intValue() != value) {
                    mKnobsControlViewGuitar.setValue(level.intValue(), false);
                }
            }
        }
    }


    /**
     * 均衡器重置按钮 点击事件
     */
    public void resetEqualizer(View v) {
        // On a standard SeekBar each setProgress that actually changes the progress calls
        // onProgressChanged with fromUser false, which updates the label and may already send an
        // equalizer frame through canSend.
        seekBarLow.setProgress(12);
        seekBarLowMid.setProgress(12);
        seekBarHighMid.setProgress(12);
        seekBarHigh.setProgress(12);
        // This final send is not gated by canSend, so the flat equalizer always reaches the device
        // even if the progress callbacks sent nothing. The view argument is never read, which lets
        // onResume pass null.
        writeBytesCompat(FrameBuilder.buildMicEqFrame(getEqualizerValues()));
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        Log.e(TAG, "onHiddenChanged  " + hidden);
        // Reloads the knob levels and toggle state when the fragment becomes visible, since level
        // messages handled while it was hidden may not match the device's stored values.
        if (!hidden) {
            refreshMicVolumes();
        }
    }

    /**
     * The bass-info message drives the echo knob and the treble-info message drives the guitar
     * knob.
     */
    @Override
    public void onEventMainThread(Message msg) {
        if (msg.what == MessageCode.AB_MIC_VOLUME_INFO.getCode()) {
            updateMicVolume();
        } else if (msg.what == MessageCode.AB_MIC_VOLUME_BASS_INFO.getCode()) {
            updateEchoVolume();
        } else if (msg.what == MessageCode.AB_MIC_VOLUME_TREBLE_INFO.getCode()) {
            updateGuitarVolume();
        } else {
            // A supported-function message reloads every knob and the toggle through
            // refreshMicVolumes, then returns; messages of any other code are ignored.
            if (msg.what == MessageCode.AB_MAIN_SUPPORTED_FUNCTION.getCode()) {
                refreshMicVolumes();
            }
            return;
        }
        // Reached only after one of the three level messages, so a single level update also
        // refreshes the toggle state.
        updateToggleState();
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only changes not flagged as coming from the user are handled here, such as those made by
        // resetEqualizer; a user drag updates its label only when released, in
        // onStopTrackingTouch.
        if (!fromUser) {
            if (seekBar.getId() == R.id.seekbar_0) seekbar_value_low.setText((progress - 12) + "");
            if (seekBar.getId() == R.id.seekbar_2) seekbar_value_low_mid.setText((progress - 12) + "");
            if (seekBar.getId() == R.id.seekbar_3) seekbar_value_high_mid.setText((progress - 12) + "");
            if (seekBar.getId() == R.id.seekbar_6) seekbar_value_high.setText((progress - 12) + "");
            // Intermediate frames carry all four slider values, not just the one that moved, and
            // are sent only when canSend allows.
            if (canSend()) writeBytes(FrameBuilder.buildMicEqFrame(getEqualizerValues()));
        }
    }


    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    /**
     * On release the label shows the signed gain, for example progress 5 shows -7, and the full
     * equalizer is sent ungated so the final setting reaches the device.
     */
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        if (seekBar.getId() == R.id.seekbar_0) seekbar_value_low.setText((seekBar.getProgress() - 12) + "");
        if (seekBar.getId() == R.id.seekbar_2) seekbar_value_low_mid.setText((seekBar.getProgress() - 12) + "");
        if (seekBar.getId() == R.id.seekbar_3) seekbar_value_high_mid.setText((seekBar.getProgress() - 12) + "");
        if (seekBar.getId() == R.id.seekbar_6) seekbar_value_high.setText((seekBar.getProgress() - 12) + "");
        writeBytesCompat(FrameBuilder.buildMicEqFrame(getEqualizerValues()));
    }

    @Override
    public void onResume() {
        super.onResume();
        String currentAddress = BleManager.getInstance().getCurrentAddress();
        deviceState = BleManager.getInstance().getDevice(currentAddress);
        // Resets the equalizer to flat and sends that frame on every resume, so any earlier slider
        // setting on the device is replaced by zeros.
        resetEqualizer(null);
    }
}
