/*
 * Drives a music player screen for a connected Bluetooth LE sound box: it shows the device's track
 * list, play time, play state, play mode and volume, and sends frames built by FrameBuilder when
 * the user taps, long-presses or drags a control. Device state is read from the current
 * BleDevice's object store under keys such as key_musics_temp and key_music_index_temp. Each AB_
 * message code that reaches onEventMainThread re-reads one part of that state. lastUserActionTime
 * is shared by the controls and refreshProgress, so for refreshIntervalMs after a user action,
 * device reports do not move the selection or the seek bar back. The local playMode decides how
 * the previous and next buttons pick a track.
 */
package com.wellarix.soundboxblecontrol_android.activity;

import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SeekBar;

import com.wellarix.ble.FrameBuilder;
import com.wellarix.ble2.BleDevice;
import com.wellarix.ble2.BleManager;
import com.wellarix.soundboxblecontrol_android.R;
import com.wellarix.soundboxblecontrol_android.activity.adapter.MusicAdapter;
import com.wellarix.soundboxblecontrol_android.activity.views.FontTextView;
import com.wellarix.soundboxblecontrol_android.model.DeviceNameDecoder;
import com.wellarix.soundboxblecontrol_android.util.MessageCode;
import com.wellarix.soundboxblecontrol_android.util.TimeFormatter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class UActivity extends RepeatSendActivity implements MusicAdapter.MusicClickListener {

    private static final String TAG = "UActivity";
    private ListView listView;
    private MusicAdapter musicAdapter;

    private SeekBar musicSeekBar, volumeSeekBar;

    private ImageButton playModeButton, playButton, leftEndButton, rightEndButton;
    /**
     * Each flag is set by its button's long click and read and cleared when the finger lifts, so
     * the release handler knows whether a long press is in progress.
     */
    private boolean leftEndPressed, rightEndPressed;
    private FontTextView musicTimeText, currentTimeText;
    private View volumePanel;

    /**
     * Local copy of the device's track map, sorted by track index. Its positions are the adapter
     * and ListView positions, while getIndex is the number sent to the device.
     */
    private List<DeviceNameDecoder> musics = new ArrayList<>();

    /**
     * Cooldown after a user action, in milliseconds. For example, if the seek bar is released at
     * 5000 and a report arrives at 5400, then 400 < 1000 and the seek bar and selection are left
     * alone.
     */
    private long refreshIntervalMs = 1000;
    private long lastUserActionTime;
    /**
     * Orders tracks by getIndex ascending. Equal indexes compare as 0.
     */
    private Comparator musicComparator = new Comparator() {
        public int compareByIndex(DeviceNameDecoder left, DeviceNameDecoder right) {
            if (left.getIndex() > right.getIndex())
                return 1;
            else if (left.getIndex() < right.getIndex())
                return -1;
            else
                return 0;
        }

        // Casts without a check, so the list sorted with this comparator must hold only
        // DeviceNameDecoder items, or a ClassCastException is thrown.
        @Override
        public int compare(Object o1, Object o2) {
            return compareByIndex((DeviceNameDecoder) o1, (DeviceNameDecoder) o2);
        }
    };

    /**
     * Indexed by play mode, 0 to 2 as listed on playModeClick. The array length also bounds the
     * accepted mode values in updatePlayModeButton and playModeClick.
     */
    private int[] playModeIcons = new int[]{R.mipmap.icon_music_cycle, R.mipmap.icon_music_one, R.mipmap.icon_music_random};
    private Timer progressTimer;
    private TimerTask progressTimerTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_u);

        // List
        listView = (ListView) findViewById(R.id.list_view);
        musicAdapter = new MusicAdapter(this);
        listView.setAdapter(musicAdapter);
        musicAdapter.setOnMusicClickListener(this);

        playModeButton = (ImageButton)findViewById(R.id.play_mode);

        playButton = (ImageButton)findViewById(R.id.playback);


        leftEndButton = (ImageButton)findViewById(R.id.play_leftend);
        leftEndPressed = false;
        leftEndButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playLeftendClick(v);
            }
        });
        leftEndButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                leftEndPressed = true;
                // The second argument is false here and true in the release handler below, so one
                // call marks the start of the hold and the other its end.
                sendRepeatedly(FrameBuilder.buildFastRewindFrame(), false);
                return true;
            }
        });
        leftEndButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean ret = false;
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        break;
                    }
                    case MotionEvent.ACTION_UP: {
                        // Returning true consumes the release after a long press, so the view's
                        // own touch handling does not see it. Returning false leaves a short tap
                        // to reach the click listener.
                        ret = leftEndPressed;
                        // 松开
                        if (leftEndPressed) {
                            sendRepeatedly(FrameBuilder.buildFastRewindFrame(), true);
                        }
                        leftEndPressed = false;
                        break;
                    }
                }
                return ret;
            }
        });

        rightEndButton = (ImageButton)findViewById(R.id.play_rightend);
        rightEndPressed = false;
        rightEndButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playRightendClick(v);
            }
        });

        rightEndButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                rightEndPressed = true;
                sendRepeatedly(FrameBuilder.buildFastForwardFrame(), false);
                return true;
            }
        });

        rightEndButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean ret = false;
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        break;
                    }
                    case MotionEvent.ACTION_UP: {
                        ret = rightEndPressed;
                        // 松开
                        if (rightEndPressed) {
                            sendRepeatedly(FrameBuilder.buildFastForwardFrame(), true);
                        }
                        rightEndPressed = false;
                        break;
                    }
                }
                return ret;
            }
        });

        currentTimeText = (FontTextView) findViewById(R.id.current_time);
        musicTimeText = (FontTextView) findViewById(R.id.music_time);
        currentTimeText.setText("00:00");
        musicTimeText.setText("00:00");

        // 时间
        musicSeekBar = (SeekBar) findViewById(R.id.music_seekbar);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            musicSeekBar.setMin(0); // 这里为你的min值，一般为0
        }

        musicSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    lastUserActionTime = System.currentTimeMillis();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                lastUserActionTime = System.currentTimeMillis();
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                lastUserActionTime = System.currentTimeMillis();

                int progress = seekBar.getProgress();

                // The seek bar max is set from key_music_time_temp in refreshProgress, so progress
                // is in the same unit as the device's times and is formatted and sent as is.
                String timeText = TimeFormatter.formatTime(progress);

                currentTimeText.setText(timeText);

                // The time label is updated at once, before any device report. The timestamp set
                // above keeps the next reports from pulling the bar back.
                sendData(FrameBuilder.buildSeekFrame(progress));
            }
        });

        // 音量
        volumePanel = findViewById(R.id.volume_panel);
        volumePanel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                volumePanel.setVisibility(View.INVISIBLE);
            }
        });

        volumeSeekBar = (SeekBar) findViewById(R.id.volume_seekbar);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            volumeSeekBar.setMin(0); // 这里为你的min值，一般为0
        }
        volumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    lastUserActionTime = System.currentTimeMillis();
                    // 判断是否是设备正在使用，如果是，则在线改变音量值

                    if (isConnected()) {
                        // Sends a frame for every user step while dragging, but only while
                        // connected.
                        sendData(FrameBuilder.buildVolumeFrame(seekBar.getProgress()));
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                lastUserActionTime = System.currentTimeMillis();
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Sends the final value once more when the drag ends. This call has no connection
                // check.
                sendPacket(FrameBuilder.buildVolumeFrame(seekBar.getProgress()));
            }
        });

        BleDevice device = BleManager.getInstance().getDevice(BleManager.getInstance().getCurrentAddress());
        if (device != null) {
            // Empties the cached track map, or creates it, so the list starts empty on each visit.
            // refreshMusicList reads this map again on each AB_REFRESH_MUSICS message.
            HashMap<String, DeviceNameDecoder> map = (HashMap<String, DeviceNameDecoder>)device.getObject("key_musics_temp");
            if (map == null) {
                device.putObject("key_musics_temp", new HashMap<String, DeviceNameDecoder>());
            } else {
                map.clear();
            }
        }

        // 重置播放列表
        musics.clear();
        musicAdapter.setSongs(musics);
        musicAdapter.setSelectedPosition(-1);
        // Selection is reset to -1, so no track is highlighted until the device reports an index.
        listView.smoothScrollToPosition(musicAdapter.getSelectedPosition());

        refreshMusicList();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Leaving this screen stops the file list (0, 0) on the device.
        sendData(FrameBuilder.buildFileListFrame(0, 0));
    }

    @Override
    public void onEventMainThread(Message msg) {
        // Each message code triggers one refresh of the view from the stored device values.
        // Unknown codes go to RepeatSendActivity.
        if (MessageCode.AB_REFRESH_MUSICS.getCode() == msg.what) {
            refreshMusicList();
        } else if (MessageCode.AB_REFRESH_MUSIC_INFO.getCode() == msg.what ||
                MessageCode.AB_REFRESH_MUSIC_INFO_1.getCode() == msg.what) {
            onMusicInfoChanged();
        } else if (MessageCode.AB_REFRESH_MUSIC_INFO_PLAYINDEX.getCode() == msg.what) {
            refreshPlayIndex();
        }  else if (MessageCode.AB_REFRESH_MUSIC_PLAYBACK_MODE.getCode() == msg.what) {
            refreshPlayerState();
        } else if (MessageCode.AB_REFRESH_MUSIC_PLAYBACK.getCode() == msg.what) {
            updatePlaybackButton();
        } else if (MessageCode.AB_REFRESH_MUSIC_PLAYMODE.getCode() == msg.what) {
            updatePlayModeButton();
        } else if (MessageCode.AB_VOLUME_INFO.getCode() == msg.what) {
            updateVolumePanel(false);
        } else {
            super.onEventMainThread(msg);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        cancelTimers();
    }

    @Override
    protected void onResume() {
        super.onResume();
        updateVolumePanel(true);
    }

    /**
     * Rebuilds the list from the cached map on each call, so repeated messages never duplicate
     * tracks.
     */
    public void refreshMusicList() {
        BleDevice device = BleManager.getInstance().getDevice(BleManager.getInstance().getCurrentAddress());
        if (device != null) {

            HashMap<String, DeviceNameDecoder> maps = (HashMap<String, DeviceNameDecoder>)device.getObject("key_musics_temp");
            musics.clear();
            if (maps != null) {
                musics.addAll(maps.values());
                Collections.sort(musics, musicComparator);
            }

            musicAdapter.setSongs(musics);

            Integer musicIndex = (Integer) device.getObjects().get("key_music_index_temp");
            Integer musictotal = (Integer) device.getObjects().get("key_music_total_temp");

            Log.e(TAG, "musicIndex:" + musicIndex + "    musictotal:" + musictotal + "    list.Size:" + musics.size());

            // The current track is highlighted only once the whole list has arrived. For example,
            // with a reported total of 12 and 8 tracks loaded, no selection is made yet.
            if (musicIndex != null && musictotal != null && musics.size() == musictotal) {
                musicAdapter.selectById(musicIndex);
                listView.smoothScrollToPosition(musicAdapter.getSelectedPosition());
            }
        }
    }

    public void onMusicInfoChanged() {
        refreshProgress();

        // refreshProgress has already returned by this point. This check ends the method either
        // way.
        if (System.currentTimeMillis() - lastUserActionTime < refreshIntervalMs) {
            return;
        }
    }

    private void cancelTimers() {
        // Both are cancelled and set to null, so a second call does nothing.
        if (progressTimer != null) {
            progressTimer.cancel();
            progressTimer = null;
        }

        if (progressTimerTask != null) {
            progressTimerTask.cancel();
            progressTimerTask = null;
        }
    }

    public void refreshProgress() {
        BleDevice device = BleManager.getInstance().getDevice(BleManager.getInstance().getCurrentAddress());
        if (device != null) {
            Integer musicIndex = (Integer) device.getObjects().get("key_music_index_temp");

            Integer current_time = (Integer) device.getObjects().get("key_music_current_time_temp");
            Integer music_time = (Integer) device.getObjects().get("key_music_time_temp");

            // A missing time counts as 0, so the labels read 00:00 and the seek bar is reset.
            current_time = current_time == null ? 0 : current_time;
            music_time = music_time == null ? 0 : music_time;

            String current_time_Str = TimeFormatter.formatTime(current_time);
            String music_time_Str = TimeFormatter.formatTime(music_time);

            Log.e(TAG, "current_time_Str:" + current_time_Str + "  music_time_Str:" + music_time_Str);

            // The time labels update on every report, even during the cooldown below. Only the
            // selection and the seek bar wait.
            currentTimeText.setText(current_time_Str);
            musicTimeText.setText(music_time_Str);

            currentTimeText.invalidate();
            musicTimeText.invalidate();

            // Skip list and seek bar updates shortly after a user action
            if (System.currentTimeMillis() - lastUserActionTime < refreshIntervalMs) {
                return;
            }

            if (musicIndex != null) {
                // The adapter is reselected only when the device's index differs from the selected
                // song, so the list is not scrolled again on every progress report.
                if (musicAdapter.getSelectedSong() == null ||
                        (musicAdapter.getSelectedSong() != null && musicIndex != musicAdapter.getSelectedSong().getIndex())) {
                    musicAdapter.selectById(musicIndex);
                    listView.smoothScrollToPosition(musicAdapter.getSelectedPosition());
                }
            }

            // setMax is called only when the duration changes. setProgress follows, so the
            // progress is clamped against the new max.
            if (music_time != musicSeekBar.getMax()) {
                musicSeekBar.setMax(music_time);
            }

            musicSeekBar.setProgress(current_time);
        }
    }

    public void refreshPlayIndex() {
        BleDevice device = BleManager.getInstance().getDevice(BleManager.getInstance().getCurrentAddress());
        if (device != null) {
            Integer musicIndex = (Integer) device.getObjects().get("key_music_index_temp");
            if (musicIndex != null) {
                musicAdapter.selectById(musicIndex);
                listView.smoothScrollToPosition(musicAdapter.getSelectedPosition());
            }
        }
    }

    public void refreshPlayerState() {
        if (isConnected()) {
            // 播放状态
            Integer status = (Integer)getDeviceValue("key_music_play_status_temp");
            // Status 1 clears the button's selected state and 2 sets it, the same meaning
            // playbackClick passes to buildPlayPauseFrame. Any other value leaves the button as it
            // is.
            if (status != null && (status == 1 || status == 2)) {
                if (status == 1) {
                    playButton.setSelected(false);
                } else {
                    playButton.setSelected(true);
                }
            }

            // The play mode is refreshed together with the play state because the
            // AB_REFRESH_MUSIC_PLAYBACK_MODE message covers both.
            updatePlayModeButton();
        }
    }

    private void updatePlaybackButton() {
        if (!isConnected()) {
            return;
        }
        Integer status = (Integer)getDeviceValue("key_music_play_status_temp");
        if (status != null && (status == 1 || status == 2)) {
            if (status == 1) {
                playButton.setSelected(false);
            } else {
                playButton.setSelected(true);
            }
        }
    }


    private void updatePlayModeButton() {
        if (!isConnected()) {
            return;
        }
        Integer mode = (Integer)getDeviceValue("key_music_play_mode_temp");
        if (mode != null && mode >= 0 && mode < playModeIcons.length) {
            // Keeps the local playMode in step with the device, so the next playModeClick advances
            // from the device's mode and pickNextIndex uses it. Null or out-of-range values are
            // ignored.
            playMode = mode;
            playModeButton.setImageResource(playModeIcons[playMode]);
        }
    }

    /**
     * onResume passes true, which hides the panel and loads the values. An AB_VOLUME_INFO message
     * passes false, which also shows the panel and schedules it to hide.
     */
    public void updateVolumePanel(boolean initOnly) {
        if (initOnly) {
            volumePanel.setVisibility(View.INVISIBLE);
        }

        if (isConnected()) {
            Integer volumeMax = (Integer)getDeviceValue("key_music_volume_max_temp");
            Integer volume = (Integer)getDeviceValue("key_music_volume_current_temp");

            if (volumeMax != null && volume != null) {
                // The max is set before the progress because SeekBar clamps progress to the
                // current max. For example, if the old max is 100 and the device reports max 200
                // and volume 150, setting progress first would leave it at 100.
                volumeSeekBar.setMax(volumeMax);
                volumeSeekBar.setProgress(volume);
            }

            if (!initOnly) {
                int currVisible = volumePanel.getVisibility();
                if (currVisible != View.VISIBLE) {
                    volumePanel.setVisibility(View.VISIBLE);
                }
                scheduleHide(volumePanel, false);
            }
        }
    }

    @Override
    public void onMusicClick(DeviceNameDecoder item, int pos) {
        // Sends the track's own index from the device, not the list position pos.
        sendData(FrameBuilder.buildPlayTrackFrame(item.getIndex()));
    }

    public void playbackClick(View view) {
        ImageButton btn = (ImageButton) view;
        // Toggles the button locally first. The new selected state is the value sent, so selected
        // means a play request.
        btn.setSelected(!btn.isSelected());

        lastUserActionTime = System.currentTimeMillis();

        sendData(FrameBuilder.buildPlayPauseFrame(btn.isSelected()));
    }

    /**
     * Shared by playModeClick, updatePlayModeButton and pickNextIndex. It always holds a valid
     * index into playModeIcons.
     */
    int playMode = 0;
    /**
     * 0 :循环
     * 1 :单曲
     * 2 :随机
     *
     * @param view
     */
    public void playModeClick(View view) {
        // Cycles 0, 1, 2 and back to 0.
        playMode++;
        if (playMode >= playModeIcons.length) {
            playMode = 0;
        } else if (playMode < 0) {
            playMode = playModeIcons.length - 1;
        }
        playModeButton.setImageResource(playModeIcons[playMode]);

        sendData(FrameBuilder.buildPlayModeFrame(playMode));
        // 查询 播放模式
        sendPacket(FrameBuilder.buildMediaStatusQuery());
    }

    public void playLeftendClick(View view) {
        BleDevice device = BleManager.getInstance().getDevice(BleManager.getInstance().getCurrentAddress());
        if (device == null || musics == null || musics.size() == 0) {
            return;
        }
        int pos = pickNextIndex(true);

        // pickNextIndex keeps pos within 0 to size-1 here, because the empty list case has already
        // returned.
        DeviceNameDecoder item = musics.get(pos);
        if (item != null) {
            sendData(FrameBuilder.buildPlayTrackFrame(item.getIndex()));
            // The selection and scroll change right away instead of waiting for the device. The
            // timestamp below keeps the next device reports from moving them back.
            listView.smoothScrollToPosition(pos);
            musicAdapter.setSelectedPosition(pos);
        }

        lastUserActionTime = System.currentTimeMillis();
    }

    public void playRightendClick(View view) {
        BleDevice device = BleManager.getInstance().getDevice(BleManager.getInstance().getCurrentAddress());
        if (device == null || musics == null || musics.size() == 0) {
            return;
        }

        int pos = pickNextIndex(false);

        // Same flow as playLeftendClick, only stepping forward.
        DeviceNameDecoder item = musics.get(pos);
        if (item != null) {
            sendData(FrameBuilder.buildPlayTrackFrame(item.getIndex()));
            listView.smoothScrollToPosition(pos);
            musicAdapter.setSelectedPosition(pos);
        }

        lastUserActionTime = System.currentTimeMillis();
    }

    /**
     * Argument true means previous and false means next. Mode 1 returns the current selection
     * (0 while none is selected), mode 2 a random position, and mode 0 steps one place with
     * clamping and no wrap. Example with 5 tracks: from 4, next stays 4; from 0, previous stays 0;
     * from -1, both give 0.
     */
    private int pickNextIndex(Boolean direction) {

        int pos = 0;

        if (playMode == 1) {
            pos = Math.max(musicAdapter.getSelectedPosition(), 0);
        } else if (playMode == 2) {
            // Math.random is in [0, 1), so the truncated result lies in 0 to size-1, each with the
            // same chance. For example, with 5 tracks it is 0 to 4.
            pos = (int)(musics.size() * Math.random());
        } else {
            if (direction) {
                // 左
                int end = musics.size();

                // With no selection this is -2, which the lower bound below turns into 0.
                pos = musicAdapter.getSelectedPosition() - 1;

                // Keeps pos inside the list even if the stored selection lies beyond the current
                // size.
                if (pos >= end) {
                    pos = end - 1;
                }

                if (pos < 0) {
                    pos = 0;
                }


            } else {

                int end = musics.size();

                pos = musicAdapter.getSelectedPosition() + 1;

                // Next from the last track stays on the last track instead of wrapping. For
                // example, with 5 tracks, 4 + 1 = 5 is clamped to 4.
                if (pos >= end) {
                    pos = end - 1;
                }

                if (pos < 0) {
                    pos = 0;
                }
            }
        }

        return pos;
    }

    public void playVolumeClick(View view) {
        volumePanel.setVisibility(View.VISIBLE);
        // Unlike updateVolumePanel, this passes true to scheduleHide.
        scheduleHide(volumePanel, true);

    }
}
