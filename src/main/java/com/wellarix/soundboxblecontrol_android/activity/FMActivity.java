/*
 * Implements the FM radio screen: a tuning bar, a grid of stored stations, scan, record and volume
 * controls, all driving a connected BLE speaker through frames built by FrameBuilder. User actions
 * update the frequency label and bar first, then send a frame with sendData or sendPacket. Device
 * state comes back as entries in the current device's object map, and onEventMainThread reacts to
 * each message code by re-reading those entries. onResume must run before radio-list or
 * scan-status messages take effect, because it sets currentDevice, which those messages are
 * matched against.
 */
package com.wellarix.soundboxblecontrol_android.activity;

import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.wellarix.ble.FrameBuilder;
import com.wellarix.ble2.BleDevice;
import com.wellarix.ble2.BleManager;
import com.wellarix.soundboxblecontrol_android.R;
import com.wellarix.soundboxblecontrol_android.activity.adapter.FrequencyAdapter;
import com.wellarix.soundboxblecontrol_android.util.MessageCode;
import com.wellarix.soundboxblecontrol_android.util.TimeFormatter;
import com.wellarix.soundboxblecontrol_android.util.ToastHelper;

import java.util.ArrayList;
import java.util.List;

public class FMActivity extends RepeatSendActivity implements FrequencyAdapter.ValueClickListener{
    private static final String TAG = FMActivity.class.getSimpleName();
    private SeekBar frequencySeekBar;
    private TextView frequencyText;
    private ImageButton scanButton;
    private GridView radioGrid;
    private FrequencyAdapter radioAdapter;
    private int selectedIndex = 0;
    /**
     * Station list shown in the grid; it is the same list object handed to the adapter, so grid
     * positions index straight into it.
     */
    private ArrayList<Integer> radioList = new ArrayList<>();
    private ImageButton recordButton;
    private TextView recordPlayText;
    private View volumePanel;
    private SeekBar volumeSeekBar;
    /**
     * Device looked up in onResume; radio-list and scan-status messages are applied only when
     * their address matches this device.
     */
    private BleDevice currentDevice;

    /**
     * Starting at -1 makes the first drag event always pass the 200 ms check, since any current
     * time minus -1 is at least 200.
     */
    private long lastTuneTime = -1;
    private Handler handler2 = new Handler(Looper.getMainLooper());

    /**
     * A null list clears the grid, which the scan-start message relies on to empty the old
     * stations before new results arrive.
     */
    private void updateRadioList(List<Integer> radios) {
        radioList.clear();
        if (radios != null) {
            radioList.addAll(radios);
        }
        radioAdapter.setValues(radioList);
    }

    private void initViews() {
        recordButton = (ImageButton)findViewById(R.id.record_btn);
        recordPlayText = (TextView)findViewById(R.id.record_play_text);
        volumePanel = findViewById(R.id.volume_panel);
        volumePanel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                volumePanel.setVisibility(View.INVISIBLE);
            }
        });
        volumeSeekBar = (SeekBar)findViewById(R.id.volume_seekbar);
        // SeekBar.setMin exists only from API 26, so older versions keep the default minimum of 0.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            volumeSeekBar.setMin(0);
        }
        volumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Sends during a drag only when isIntervalElapsed allows it, so a fast drag does
                // not send a frame for every step.
                if (fromUser && isIntervalElapsed()) {
                    sendData(FrameBuilder.buildVolumeFrame(progress));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The release position is sent without the interval check, so the device ends on
                // the value the user let go at, even if the last drag step was skipped.
                sendPacket(FrameBuilder.buildVolumeFrame(seekBar.getProgress()));
            }
        });
    }

    /**
     * Reads the device's current frequency and channel from its object map and mirrors them on
     * screen. The stored value is in hundredths of MHz: 9870 becomes 987, the label reads "98.7
     * MHz" and the bar goes to 987 - 875 = 112. A stored channel also moves the grid selection.
     */
    private void refreshRadioInfo() {
        BleDevice device = BleManager.getInstance().getDevice(BleManager.getInstance().getCurrentAddress());
        if (null != device) {
            Integer currentFrequency = (Integer) device.getObjects().get("key_fm_current_fre");
            Integer channel = (Integer) device.getObjects().get("key_fm_current_fre_channel");
            Integer numAll = (Integer) device.getObjects().get("key_fm_total_fre");
            if (null != currentFrequency) {
                // Integer division drops the last digit, so 9875 also shows as 98.7 MHz.
                int value = currentFrequency / 10;
                // 限制在87.5~108.0 MHz范围内
                if (value > 1080) {
                    value = 1080;
                }
                if (value < 875) {
                    value = 875;
                }
                String frequency = String.format("%.1f MHz", value / 10.0f);
                frequencyText.setText(frequency);
                // The bar runs from 0 to 205, so progress = value - 875 maps 87.5 MHz to 0 and
                // 108.0 MHz to 205.
                frequencySeekBar.setProgress(value - 875);
            }
            if (null != channel) {
                // The device numbers channels from 1 and the adapter from 0, so channel 3 selects
                // grid position 2.
                radioAdapter.setSelectedPosition(channel - 1);
            }
        }
    }

    private void refreshRecordButtons() {
        // Feature code 32 decides whether the record controls are shown; INVISIBLE keeps their
        // space in the layout so nothing else shifts.
        if (!isFunctionSupported(32)) {
            recordButton.setVisibility(View.INVISIBLE);
            recordPlayText.setVisibility(View.INVISIBLE);
        } else {
            recordButton.setVisibility(View.VISIBLE);
            recordPlayText.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onValueClick(Integer value, int index) {
        int frequency = value / 10;
        String text = String.format("%.1f MHz", frequency / 10.0f);
        frequencyText.setText(text);
        frequencySeekBar.setProgress(frequency - 875);
        if (radioList.size() > 0) {
            sendData(FrameBuilder.buildFmChannelFrame(index + 1));
        } else {
            sendData(FrameBuilder.buildFmFrequencyFrame(frequency * 10));
        }
    }

    /**
     * Re-reads volume from the device map. autoHide hides the panel, which onResume uses; volume
     * messages pass false so an open panel stays open.
     */
    public void updateVolume(boolean autoHide) {
        if (autoHide) {
            volumePanel.setVisibility(View.INVISIBLE);
        }
        if (isConnected()) {
            Integer volumeMax = (Integer) getDeviceValue("key_music_volume_max_temp");
            Integer volumeCurrent = (Integer) getDeviceValue("key_music_volume_current_temp");
            if (null != volumeMax && null != volumeCurrent) {
                // Max must be set before progress, because SeekBar clamps progress to the current
                // max: with device max 150 and volume 120, setting progress first under the
                // default max of 100 would leave it at 100.
                volumeSeekBar.setMax(volumeMax);
                volumeSeekBar.setProgress(volumeCurrent);
            }
        }
    }

    /**
     * The grid button carries its position as a tag; a missing tag or a position outside the
     * station list is ignored.
     */
    public void btnRadioClick(View v) {
        Button button = (Button)v;
        Integer index = (Integer)button.getTag();
        if (null != index && index >= 0 && index < radioList.size()) {
            radioAdapter.setSelectedPosition(index);
            refreshFrequency();
        }
    }

    public void refreshFrequency() {
        // Does nothing unless the selection points inside the station list. Otherwise it shows
        // that station's frequency and sends its 1-based channel number.
        if (radioAdapter.getSelectedPosition() >= 0 && radioAdapter.getSelectedPosition() < radioList.size()) {
            int frequency = radioList.get(radioAdapter.getSelectedPosition()) / 10;
            String text = String.format("%.1f MHz", frequency / 10.0f);
            frequencyText.setText(text);
            frequencySeekBar.setProgress(frequency - 875);
            sendData(FrameBuilder.buildFmChannelFrame(radioAdapter.getSelectedPosition() + 1));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_fm);
        scanButton = (ImageButton)findViewById(R.id.fm_btn_scan);
        frequencyText = (TextView)findViewById(R.id.fm_frequency_text);
        frequencySeekBar = (SeekBar)findViewById(R.id.fm_seekbar);
        // 205 steps of 0.1 MHz cover 87.5 to 108.0 MHz.
        frequencySeekBar.setMax(205);
        frequencySeekBar.setProgress(0);
        frequencySeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Programmatic setProgress calls arrive with fromUser false, so only real drags
                // send from here; the button handlers send their own frames.
                if (fromUser) {
                    int frequency = progress + 875;
                    String text = String.format("%.1f MHz", frequency / 10.0f);
                    frequencyText.setText(text);

                    long time = System.currentTimeMillis();
                    if (time - lastTuneTime >= 200) {// 距上次发送不足200毫秒时不发送，避免发送过快
                        sendData(FrameBuilder.buildFmFrequencyFrame(frequency * 10));
                        lastTuneTime = time;
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Sends the final bar position on release without the 200 ms check, so the device
                // ends on the exact frequency the user let go at.
                int frequency = seekBar.getProgress() + 875;
                String text = String.format("%.1f MHz", frequency / 10.0f);
                frequencyText.setText(text);
                sendPacket(FrameBuilder.buildFmFrequencyFrame(frequency * 10));
            }
        });

        radioGrid = (GridView)findViewById(R.id.fm_grid);
        radioAdapter = new FrequencyAdapter(this);
        // Starts with an empty grid; stations appear once a radio-list message arrives for the
        // current device.
        radioAdapter.setValues(null);
        radioGrid.setAdapter(radioAdapter);
        radioAdapter.setOnValueClickListener(this);
        initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    public void leftBtnClick(View v) {
        // SeekBar clamps progress to 0..205, so at 87.5 MHz this leaves the bar at 0 and re-sends
        // 87.5 MHz.
        frequencySeekBar.setProgress(frequencySeekBar.getProgress() - 1);
        int frequency = frequencySeekBar.getProgress() + 875;
        String text = String.format("%.1f MHz", frequency / 10.0f);
        frequencyText.setText(text);
        sendData(FrameBuilder.buildFmFrequencyFrame(frequency * 10));
    }

    /**
     * Steps the grid selection back one station and tunes to it. At position 0 it stays, and
     * refreshFrequency re-sends channel 1. A selection past the end is first pulled back to the
     * last station.
     */
    public void leftEndBtnClick(View v) {
        if (radioAdapter.getSelectedPosition() > radioList.size()) {
            radioAdapter.setSelectedPosition(radioList.size() - 1);
        } else if (radioAdapter.getSelectedPosition() > 0 && radioAdapter.getSelectedPosition() <= radioList.size()) {
            radioAdapter.setSelectedPosition(radioAdapter.getSelectedPosition() - 1);
        }
        refreshFrequency();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }
    @Override
    protected void onResume() {
        super.onResume();
        // Record controls, the device reference, volume and record state are all refreshed here,
        // so changes made while the screen was hidden show on return.
        refreshRecordButtons();
        String address = BleManager.getInstance().getCurrentAddress();
        currentDevice = BleManager.getInstance().getDevice(address);
        updateVolume(true);
        refreshRecordStatus();
    }

    public void recordBtnClick(View v) {
        if (!isFunctionSupported(32)) {
            ToastHelper.show(this, getResources().getString(R.string.func_not_supported));
            return;
        }
        // The button toggles at once and the label shows a zero time; later record messages
        // correct both through refreshRecordStatus.
        recordButton.setSelected(!recordButton.isSelected());
        sendData(FrameBuilder.buildRecordFrame(recordButton.isSelected()));
        if (recordButton.isSelected()) {
            recordPlayText.setText(String.format(getResources().getString(R.string.recording) + "(%s)", TimeFormatter.formatTime(0)));
        } else {
            recordPlayText.setText(getResources().getString(R.string.record));
        }
    }

    public void rightBtnClick(View v) {
        frequencySeekBar.setProgress(frequencySeekBar.getProgress() + 1);
        int frequency = frequencySeekBar.getProgress() + 875;
        String text = String.format("%.1f MHz", frequency / 10.0f);
        frequencyText.setText(text);
        sendData(FrameBuilder.buildFmFrequencyFrame(frequency * 10));
    }

    /**
     * Mirrors the device's record state. Playback takes priority over recording, and when neither
     * flag is set the idle label is restored. Nothing changes while disconnected.
     */
    public void refreshRecordStatus() {
        if (isConnected()) {
            Boolean isRecordStatus = (Boolean) getDeviceValue("key_record_status");
            Boolean isPlayStatus = (Boolean) getDeviceValue("key_record_play_status");
            Integer recordTime = (Integer) getDeviceValue("key_record_time");
            Integer playTime = (Integer) getDeviceValue("key_record_play_time");
            if (null != isPlayStatus && isPlayStatus) {
                recordButton.setSelected(false);
                // Without a reported play time, the button state is updated but the label keeps
                // its old text.
                if (null == playTime) {
                    return;
                }
                recordPlayText.setText(String.format(getResources().getString(R.string.record_play_file) + "(%s)", TimeFormatter.formatTime(playTime)));
            } else if (null != isRecordStatus && isRecordStatus) {
                recordButton.setSelected(true);
                if (null == recordTime) {
                    return;
                }
                recordPlayText.setText(String.format(getResources().getString(R.string.recording) + "(%s)", TimeFormatter.formatTime(recordTime)));
            } else {
                recordButton.setSelected(false);
                recordPlayText.setText(getResources().getString(R.string.record));
            }
        }
    }

    /**
     * Advances the grid selection one station and tunes to it. A negative selection starts at 0.
     * At the last station it stays, and refreshFrequency re-sends that same channel.
     */
    public void rightEndBtnClick(View v) {
        if (radioAdapter.getSelectedPosition() < 0) {
            radioAdapter.setSelectedPosition(0);
        } else if (radioAdapter.getSelectedPosition() >= 0 && radioAdapter.getSelectedPosition() < radioList.size() - 1) {
            radioAdapter.setSelectedPosition(radioAdapter.getSelectedPosition() + 1);
        }
        refreshFrequency();
    }

    public void scanBtnClick(View v) {
        // Toggles at once; a scan-status message from the device later sets the button to the
        // device's actual state.
        scanButton.setSelected(!scanButton.isSelected());
        if (scanButton.isSelected()) {
            sendData(FrameBuilder.buildFmScanStartFrame());
        } else {
            sendData(FrameBuilder.buildFmScanStopFrame());
        }
    }

    public void volumeBtnClick(View v) {
        volumePanel.setVisibility(View.VISIBLE);
        scheduleHide(volumePanel, true);
    }

    @Override
    public void onEventMainThread(Message msg) {
        // Every branch that uses it treats msg.obj as the sending device's address.
        String address = (String) msg.obj;
        if (msg.what == MessageCode.AB_FM_REFRESH_RADIOS.getCode()) {
            if (null == address) {
                return;
            }
            if (null == currentDevice) {
                return;
            }
            if (address.equals(currentDevice.getAddress())) {
                List<Integer> radios = (List<Integer>) currentDevice.getObject("key_radios_temp");
                updateRadioList(radios);
            }
        } else if (msg.what == MessageCode.AB_FM_REFRESH_RADIOINFO.getCode()) {
            // Not filtered by address; refreshRadioInfo reads whichever device BleManager holds as
            // current.
            refreshRadioInfo();
        } else if (msg.what == MessageCode.AB_FM_REFRESH_SCAN_STATUS.getCode()) {
            int flag = msg.arg1;
            if (null == address) {
                return;
            }
            if (null == currentDevice) {
                return;
            }
            if (address.equals(currentDevice.getAddress())) {
                // Flag 1 means a scan started, so the old station list is cleared; any other value
                // only releases the scan button.
                if (flag == 1) {
                    scanButton.setSelected(true);
                    updateRadioList(null);
                } else {
                    scanButton.setSelected(false);
                }
            }
        } else if (msg.what == MessageCode.AB_RECORD_STATUS.getCode()
                || msg.what == MessageCode.AB_RECORD_PLAY_STATUS.getCode()
                || msg.what == MessageCode.AB_RECORD_TIME.getCode()
                || msg.what == MessageCode.AB_RECORD_PLAY_TIME.getCode()) {
            refreshRecordStatus();
        } else if (MessageCode.AB_VOLUME_INFO.getCode() == msg.what) {
            updateVolume(false);
        } else {
            // Codes this screen does not handle go to RepeatSendActivity.
            super.onEventMainThread(msg);
        }
    }
}
