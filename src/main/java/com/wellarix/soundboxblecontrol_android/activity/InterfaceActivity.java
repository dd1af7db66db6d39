/*
 * Implements the AUX input screen: a play/pause toggle, a pop-up volume panel and recording
 * controls for the connected speaker. Button and bar handlers send frames built by FrameBuilder.
 * onResume and onEventMainThread re-read device values through getDeviceValue to bring the buttons
 * and labels in line with the device.
 */
package com.wellarix.soundboxblecontrol_android.activity;

import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.wellarix.ble.FrameBuilder;
import com.wellarix.soundboxblecontrol_android.R;
import com.wellarix.soundboxblecontrol_android.util.MessageCode;
import com.wellarix.soundboxblecontrol_android.util.TimeFormatter;
import com.wellarix.soundboxblecontrol_android.util.ToastHelper;

public class InterfaceActivity extends RepeatSendActivity {
    private ImageButton auxPlayButton;
    private ImageButton recordButton;
    private TextView recordPlayText;
    private View volumePanel;
    private SeekBar volumeSeekBar;

    /**
     * Besides the volume panel, this also looks up the record button and label, so it must run
     * before onResume uses them.
     */
    private void initVolumeControls() {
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
        // SeekBar.setMin exists only from API 26; older versions keep the default minimum of 0.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            volumeSeekBar.setMin(0);
        }
        volumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // During a drag, a frame goes out only when isIntervalElapsed allows it, limiting
                // how many frames one drag produces.
                if (fromUser && isIntervalElapsed()) {
                    sendData(FrameBuilder.buildVolumeFrame(progress));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The release position is sent without the interval check, so the last value
                // reaches the device even if it was skipped mid-drag.
                sendPacket(FrameBuilder.buildVolumeFrame(seekBar.getProgress()));
            }
        });
    }

    private void refreshAuxStatus() {
        if (isConnected()) {
            Boolean isAuxPlaying = (Boolean) getDeviceValue("key_aux_play_status");
            // The button mirrors the play state the device reports, once it has reported one.
            if (isAuxPlaying != null) {
                auxPlayButton.setSelected(isAuxPlaying);
            }
        }
    }

    /**
     * Feature code 262144 decides whether the record controls are shown; INVISIBLE keeps their
     * space so the layout does not shift.
     */
    private void refreshRecordVisibility() {
        if (!isFunctionSupported(262144)) {
            recordButton.setVisibility(View.INVISIBLE);
            recordPlayText.setVisibility(View.INVISIBLE);
        } else {
            recordButton.setVisibility(View.VISIBLE);
            recordPlayText.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.layout_interface);

        auxPlayButton = (ImageButton)findViewById(R.id.aux_play);

        initVolumeControls();
    }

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
        refreshRecordVisibility();
        // Passing true hides the volume panel whenever the screen comes back.
        updateVolume(true);
        refreshRecordStatus();
    }

    public void playClick(View v) {
        ImageButton imageButton = (ImageButton)v;
        // The button flips first and its new state decides the frame: selected sends play,
        // unselected sends pause. A later AUX status message can set it back through
        // refreshAuxStatus.
        imageButton.setSelected(!imageButton.isSelected());
        sendData(FrameBuilder.buildPlayPauseFrame(imageButton.isSelected()));
    }

    public void volumeBtnClick(View v) {
        volumePanel.setVisibility(View.VISIBLE);
        scheduleHide(volumePanel, true);
    }

    public void refreshRecordStatus() {
        if (isConnected()) {
            Boolean isRecordStatus = (Boolean) getDeviceValue("key_record_status");
            Boolean isPlayStatus = (Boolean) getDeviceValue("key_record_play_status");
            Integer recordTime = (Integer) getDeviceValue("key_record_time");
            Integer playTime = (Integer) getDeviceValue("key_record_play_time");
            // Playback takes priority over recording. A missing time leaves the label unchanged
            // after the button state is set, and nothing changes while disconnected.
            if (null != isPlayStatus && isPlayStatus) {
                recordButton.setSelected(false);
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

    public void recordBtnClick(View v) {
        // The button toggles at once and the label shows a zero time until record messages report
        // the device's real state.
        if (!isFunctionSupported(64)) {
            ToastHelper.show(this, getResources().getString(R.string.func_not_supported));
            return;
        }
        recordButton.setSelected(!recordButton.isSelected());
        sendData(FrameBuilder.buildRecordFrame(recordButton.isSelected()));
        if (recordButton.isSelected()) {
            recordPlayText.setText(String.format(getResources().getString(R.string.recording) + "(%s)", TimeFormatter.formatTime(0)));
        } else {
            recordPlayText.setText(getResources().getString(R.string.record));
        }
    }

    public void updateVolume(boolean autoHide) {
        if (autoHide) {
            volumePanel.setVisibility(View.INVISIBLE);
        }
        if (isConnected()) {
            Integer volumeMax = (Integer) getDeviceValue("key_music_volume_max_temp");
            Integer volumeCurrent = (Integer) getDeviceValue("key_music_volume_current_temp");
            if (null != volumeMax && null != volumeCurrent) {
                // Max is set before progress because SeekBar clamps progress to the current max;
                // the reverse order would cut a volume of 120 to 100 under the default max.
                volumeSeekBar.setMax(volumeMax);
                volumeSeekBar.setProgress(volumeCurrent);
            }
        }
    }

    @Override
    public void onEventMainThread(Message msg) {
        // The AUX status message refreshes only the play button; the four record messages share
        // one refresh, and volume updates leave an open panel visible.
        if (msg.what == MessageCode.AB_AUX_PLAY_AND_RECORD_STATUS.getCode()) {
            refreshAuxStatus();
        } else if (msg.what == MessageCode.AB_RECORD_STATUS.getCode()
                || msg.what == MessageCode.AB_RECORD_PLAY_STATUS.getCode()
                || msg.what == MessageCode.AB_RECORD_TIME.getCode()
                || msg.what == MessageCode.AB_RECORD_PLAY_TIME.getCode()) {
            refreshRecordStatus();
        }  else if (MessageCode.AB_VOLUME_INFO.getCode() == msg.what) {
            updateVolume(false);
        } else {
            // Codes not handled here go to RepeatSendActivity.
            super.onEventMainThread(msg);
        }
    }
}
