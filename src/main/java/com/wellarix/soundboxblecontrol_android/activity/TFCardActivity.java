/*
 * Plays music from the device's TF card. It lists the tracks the device reports and shows
 * progress, volume, play/pause and play mode, sending a FrameBuilder frame for each user action.
 * State is read from the current BleDevice's object map under keys such as key_musics_temp and
 * key_music_index_temp, and onEventMainThread routes each message code to the refresh method that
 * re-reads the matching keys. lastTouchTime, stamped on user interaction, makes updatePlayProgress
 * leave the seek bar and selection alone for one second. The end buttons send a track frame on tap
 * and use sendRepeatedly while held.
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
import com.wellarix.soundboxblecontrol_android.activity.adapter.MusicAdapter.MusicClickListener;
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

/***
 * TF卡播放界面
 */
public class TFCardActivity extends RepeatSendActivity implements MusicClickListener {
    private static final String TAG = TFCardActivity.class.getSimpleName();

    private ImageButton playModeButton;
    private ImageButton playbackButton;
    private ImageButton leftEndButton;
    private ImageButton rightEndButton;
    /**
     * Set by a long press on the matching end button, then read and cleared on the following
     * ACTION_UP to decide whether a release frame must be sent.
     */
    private boolean leftEndPressed;
    private boolean rightEndPressed;
    private FontTextView currentTimeText;
    private FontTextView musicTimeText;
    private SeekBar musicSeekBar;
    private ListView listView;
    private SeekBar volumeSeekBar;
    private View volumePanel;
    private MusicAdapter musicListAdapter;
    private List<DeviceNameDecoder> musicList = new ArrayList<>();
    private Timer timer;
    private TimerTask timerTask;
    /**
     * Time in ms of the last user interaction. updatePlayProgress does not move the seek bar or
     * selection until idleThresholdMillis has passed since this time.
     */
    private long lastTouchTime;
    private long idleThresholdMillis = 1000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_tfcard);
        listView = (ListView) findViewById(R.id.list_view);
        musicListAdapter = new MusicAdapter(this);
        listView.setAdapter(musicListAdapter);
        musicListAdapter.setOnMusicClickListener(this);
        playModeButton = (ImageButton) findViewById(R.id.play_mode);
        playbackButton = findViewById(R.id.playback);
        leftEndButton = findViewById(R.id.play_leftend);
        rightEndButton = findViewById(R.id.play_rightend);
        leftEndPressed = false;
        leftEndButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playLeftendClick(v);
            }
        });
        // A long press starts sendRepeatedly with the rewind frame and false. Returning true marks
        // it handled, so the tap handler playLeftendClick does not also run on release.
        leftEndButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                leftEndPressed = true;
                sendRepeatedly(FrameBuilder.buildFastRewindFrame(), false);
                return true;
            }
        });
        // Returns false on ACTION_DOWN so the view's own press, click and long-click detection
        // still starts. On ACTION_UP after a long press, it sends the rewind frame again with true
        // and returns true, which keeps the view from handling that up. After a plain tap it
        // returns false so the click still reaches playLeftendClick.
        leftEndButton.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean res;
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    res = false;
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    res = true;
                    if (leftEndPressed) {
                        sendRepeatedly(FrameBuilder.buildFastRewindFrame(), true);
                    } else {
                        res = false;
                    }
                    leftEndPressed = false;
                } else {
                    res = false;
                }
                return res;
            }
        });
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
        // Mirrors the rewind handler for fast-forward: the release after a long press sends the
        // forward frame with true.
        rightEndButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean res;
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    res = false;
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    res = true;
                    if (rightEndPressed) {
                        sendRepeatedly(FrameBuilder.buildFastForwardFrame(), true);
                    } else {
                        res = false;
                    }
                    rightEndPressed = false;
                } else {
                    res = false;
                }
                return res;
            }
        });
        currentTimeText = (FontTextView) findViewById(R.id.current_time);
        musicTimeText = (FontTextView) findViewById(R.id.music_time);
        currentTimeText.setText("00:00");
        musicTimeText.setText("00:00");
        musicSeekBar = (SeekBar) findViewById(R.id.music_seekbar);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            musicSeekBar.setMin(0);
        }
        musicSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            int progress;

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    lastTouchTime = System.currentTimeMillis();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                lastTouchTime = System.currentTimeMillis();
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                lastTouchTime = System.currentTimeMillis();
                // The released progress is both shown as a time and sent. updatePlayProgress sets
                // the bar's max to the track time, so progress uses the same units as the device's
                // reported times.
                progress = seekBar.getProgress();
                String time = TimeFormatter.formatTime(progress);
                currentTimeText.setText(time);
                sendData(FrameBuilder.buildSeekFrame(progress));
            }
        });
        //播放音量栏
        volumePanel = findViewById(R.id.volume_panel);
        // Tapping the panel itself hides it.
        volumePanel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                volumePanel.setVisibility(View.INVISIBLE);
            }
        });
        volumeSeekBar = (SeekBar) findViewById(R.id.volume_seekbar);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            volumeSeekBar.setMin(0);
        }
        // While connected, each user move sends a volume frame, so the level changes during the
        // drag. On release the final value is sent again through sendPacket.
        volumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    lastTouchTime = System.currentTimeMillis();
                    if (isConnected()) {
                        sendData(FrameBuilder.buildVolumeFrame(seekBar.getProgress()));
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                lastTouchTime = System.currentTimeMillis();
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                sendPacket(FrameBuilder.buildVolumeFrame(seekBar.getProgress()));
            }
        });

        // Starts with an empty track cache on the current device. An existing map under
        // key_musics_temp is cleared and a missing one is created and stored, so the list refills
        // only from what the device reports after this screen opens.
        BleDevice device = BleManager.getInstance().getDevice(BleManager.getInstance().getCurrentAddress());
        if (device != null) {
            HashMap<String, DeviceNameDecoder> musics = (HashMap<String, DeviceNameDecoder>) device.getObject("key_musics_temp");
            if (musics == null) {
                musics = new HashMap<>();
                device.putObject("key_musics_temp", musics);
            } else {
                musics.clear();
            }
        }
        musicList.clear();
        musicListAdapter.setSongs(musicList);
        // -1 means no track is selected; getAdjacentIndex treats it as the start of the list.
        musicListAdapter.setSelectedPosition(-1);
        listView.smoothScrollToPosition(musicListAdapter.getSelectedPosition());
        refreshMusicList();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        sendData(FrameBuilder.buildFileListFrame(0, 0));
    }

    /***
     * 上一首
     */
    public void playLeftendClick(View view) {
        // Does nothing without a current device or with an empty list. The empty check also keeps
        // musicList.get from being called with index 0 on an empty list, which is what
        // getAdjacentIndex would return.
        BleDevice bleDevice = BleManager.getInstance().getDevice(BleManager.getInstance().getCurrentAddress());
        if (bleDevice != null) {
            if (musicList == null || musicList.size() == 0) {
                return;
            }
            // Example in list-order mode with five tracks and position 3 selected: position 2 is
            // played. With position 0 selected the result clamps to 0, so previous never wraps to
            // the end.
            int index = getAdjacentIndex(true);
            DeviceNameDecoder music = musicList.get(index);
            if (music != null) {
                // The frame carries the track's own device index, while the scroll and highlight
                // use its list position.
                sendData(FrameBuilder.buildPlayTrackFrame(music.getIndex()));
                listView.smoothScrollToPosition(index);
                musicListAdapter.setSelectedPosition(index);
            }
            // This counts as user interaction, so the next progress report does not immediately
            // move the selection back.
            lastTouchTime = System.currentTimeMillis();
        }
    }

    /***
     * 下一首
     */
    public void playRightendClick(View view) {
        BleDevice bleDevice = BleManager.getInstance().getDevice(BleManager.getInstance().getCurrentAddress());
        if (bleDevice != null) {
            if (musicList == null || musicList.size() == 0) {
                return;
            }
            // Next clamps at the end: with five tracks and position 4 selected, 5 becomes 4 and
            // the same track is sent again.
            int index = getAdjacentIndex(false);
            DeviceNameDecoder music = musicList.get(index);
            if (music != null) {
                sendData(FrameBuilder.buildPlayTrackFrame(music.getIndex()));
                listView.smoothScrollToPosition(index);
                musicListAdapter.setSelectedPosition(index);
            }
            lastTouchTime = System.currentTimeMillis();
        }
    }

    /***
     * 设置播放列表模式
     */
    int playMode = 0;
    /**
     * playMode indexes this array, 0 to 2. updatePlayMode keeps it in step with the device, and
     * getAdjacentIndex branches on it.
     */
    private int[] playModeIcons = new int[]{R.mipmap.icon_music_cycle, R.mipmap.icon_music_one, R.mipmap.icon_music_random};

    /***
     * 设置播放模式
     * @param view
     */
    public void playModeClick(View view) {
        // Cycles 0, 1, 2, 0. The icon changes at once, the mode frame is sent, and a media status
        // query follows so the device's answer can reset the mode through updatePlayMode.
        playMode++;
        if (playMode >= playModeIcons.length) {
            playMode = 0;
        } else if (playMode < 0) {
            playMode = playModeIcons.length - 1;
        }
        playModeButton.setImageResource(playModeIcons[playMode]);

        //send
        sendData(FrameBuilder.buildPlayModeFrame(playMode));
        sendPacket(FrameBuilder.buildMediaStatusQuery());
    }

    /***
     * 设置播放音量
     */
    public void playVolumeClick(View view) {
        volumePanel.setVisibility(View.VISIBLE);
        scheduleHide(volumePanel, true);
    }

    /***
     * 暂停|继续开关
     */
    public void playbackClick(View view) {
        ImageButton btn = (ImageButton) view;
        // The selected state is toggled first and is the value sent, so it reflects what this tap
        // asked for. updatePlaybackButton later overwrites it from the device's reported status.
        btn.setSelected(!btn.isSelected());
        lastTouchTime = System.currentTimeMillis();
        sendData(FrameBuilder.buildPlayPauseFrame(btn.isSelected()));
    }

    /***
     * 歌曲播放比较器
     */
    private Comparator musicComparator = new Comparator() {
        // Raw Comparator that delegates to compareByIndex; refreshMusicList uses it to sort tracks
        // ascending by device index.
        @Override
        public int compare(Object o1, Object o2) {
            return compareByIndex((DeviceNameDecoder) o1, (DeviceNameDecoder) o2);
        }
    };

    /***
     * 根据索引大小排序
     * @param left
     * @param right
     * @return
     */
    public int compareByIndex(DeviceNameDecoder left, DeviceNameDecoder right) {
        // Uses explicit comparisons rather than subtraction. Equal indexes return 0, and since
        // Collections.sort is stable, ties keep their order.
        if (left.getIndex() > right.getIndex())
            return 1;
        else if (left.getIndex() < right.getIndex())
            return -1;
        return 0;
    }

    /***
     * 播放事件通知
     * @param music
     * @param position
     */
    @Override
    public void onMusicClick(DeviceNameDecoder music, int position) {
        // Only the track frame is sent; the position argument is not used here.
        sendData(FrameBuilder.buildPlayTrackFrame(music.getIndex()));
    }


    /**
     * 刷新音量界面
     */
    public void updateVolumePanel(boolean hide) {
        // With hide true the panel is hidden first, but the bar is still synced; onResume calls it
        // this way.
        if (hide) {
            volumePanel.setVisibility(View.INVISIBLE);
        }
        if (!isConnected()) {
            return;
        }
        Integer max = (Integer) getDeviceValue("key_music_volume_max_temp");
        Integer current = (Integer) getDeviceValue("key_music_volume_current_temp");
        if (max != null && current != null) {
            // Max is set before progress because SeekBar clamps progress to the current max. With
            // an old max of 15 and a reported level of 30 out of 32, setting progress first would
            // stop at 15.
            volumeSeekBar.setMax(max);
            volumeSeekBar.setProgress(current);
        }
        // A volume info message calls this with false: the panel is shown if it is hidden, and
        // scheduleHide is called again with false.
        if (!hide) {
            if (volumePanel.getVisibility() != View.VISIBLE)
                volumePanel.setVisibility(View.VISIBLE);
            scheduleHide(volumePanel, false);
        }
    }

    /***
     * 刷新歌曲列表
     */
    public void refreshMusicList() {
        BleDevice bleDevice = BleManager.getInstance().getDevice(BleManager.getInstance().getCurrentAddress());
        if (bleDevice != null) {
            HashMap<String, DeviceNameDecoder> musics = (HashMap<String, DeviceNameDecoder>) bleDevice.getObject("key_musics_temp");
            // The list is rebuilt from scratch on every call from the map values, sorted ascending
            // by each track's device index.
            musicList.clear();
            if (musics != null) {
                musicList.addAll(musics.values());
                Collections.sort(musicList, musicComparator);
            }
            musicListAdapter.setSongs(musicList);

            Integer musicIndex = (Integer) bleDevice.getObjects().get("key_music_index_temp");
            Integer musicTotal = (Integer) bleDevice.getObjects().get("key_music_total_temp");
            Log.e(TAG, "musicIndex:" + musicIndex + "    musictotal:" + musicTotal + "    list.Size:" + musicList.size());
            // The current track is selected only once the list size equals the reported total.
            // With 12 of 20 tracks received nothing is selected; a later refresh with all 20
            // selects it by device index.
            if (musicIndex != null && musicTotal != null) {
                if (musicList.size() == musicTotal) {
                    musicListAdapter.selectById(musicIndex);
                    listView.smoothScrollToPosition(musicListAdapter.getSelectedPosition());
                }
            }
        }
    }

    /***
     * 播放消息接收
     */
    @Override
    public void onEventMainThread(Message message) {
        // Both music info codes lead to the same progress refresh, and unknown codes fall through
        // to the superclass handler.
        if (MessageCode.AB_REFRESH_MUSICS.getCode() == message.what) {
            refreshMusicList();
        } else if (MessageCode.AB_REFRESH_MUSIC_INFO.getCode() == message.what
                || MessageCode.AB_REFRESH_MUSIC_INFO_1.getCode() == message.what) {
            onPlayInfoRefresh();
        } else if (MessageCode.AB_REFRESH_MUSIC_INFO_PLAYINDEX.getCode() == message.what) {
            updatePlayIndex();
        } else if (MessageCode.AB_REFRESH_MUSIC_PLAYBACK_MODE.getCode() == message.what) {
            refreshPlaybackState();
        } else if (MessageCode.AB_REFRESH_MUSIC_PLAYBACK.getCode() == message.what) {
            updatePlaybackButton();
        } else if (MessageCode.AB_REFRESH_MUSIC_PLAYMODE.getCode() == message.what) {
            updatePlayMode();
        } else if (MessageCode.AB_VOLUME_INFO.getCode() == message.what) {
            updateVolumePanel(false);
        } else {
            super.onEventMainThread(message);
        }
    }

    /**
     * 获取有效的相邻索引
     */
    private int getAdjacentIndex(Boolean previous) {
        int count;
        int index;
        // Mode 1 returns the selected position, mode 2 picks a random position, and any other mode
        // steps one back or forward, clamped to the list bounds.
        if (playMode == 1) {
            // With no song selected yet, the first one.
            index = Math.max(musicListAdapter.getSelectedPosition(), 0);
        } else if (playMode == 2) {
            //需要随机取一个
            count = musicList.size();
            // Math.random() is in [0, 1), so with 5 tracks the result is 0 to 4; callers have
            // already returned on an empty list.
            index = (int) (count * Math.random());
        } else {
            if (previous) {
                count = musicList.size();
                // With nothing selected (-1), previous gives -2, which is clamped to 0.
                index = musicListAdapter.getSelectedPosition() - 1;
                if (index >= count) {
                    index = count - 1;
                }
                if (index < 0) {
                    index = 0;
                }
            } else {
                count = musicList.size();
                // With nothing selected, next gives 0, the first track.
                index = musicListAdapter.getSelectedPosition() + 1;
                if (index >= count) {
                    index = count - 1;
                }
                if (index < 0) {
                    index = 0;
                }
            }
        }
        return index;
    }

    /**
     * The time labels are always updated from the device values, with missing ones shown as 0. The
     * selection and seek bar are changed only after the idle check.
     */
    public void updatePlayProgress() {
        BleDevice bleDevice = BleManager.getInstance().getDevice(BleManager.getInstance().getCurrentAddress());
        if (bleDevice != null) {
            Integer musicIndex = (Integer) bleDevice.getObjects().get("key_music_index_temp");
            Integer currentTime = (Integer) bleDevice.getObjects().get("key_music_current_time_temp");
            Integer musicTime = (Integer) bleDevice.getObjects().get("key_music_time_temp");
            if (currentTime == null) {
                currentTime = 0;
            }
            if (musicTime == null) {
                musicTime = 0;
            }
            String current_time_Str = TimeFormatter.formatTime(currentTime);
            String music_time_Str = TimeFormatter.formatTime(musicTime);
            Log.e(TAG, "current_time_Str:" + current_time_Str + "  music_time_Str:" + music_time_Str);
            currentTimeText.setText(current_time_Str);
            musicTimeText.setText(music_time_Str);
            currentTimeText.invalidate();
            musicTimeText.invalidate();

            long now = System.currentTimeMillis();
            // Example: with lastTouchTime at 5000 ms and a report at 5600 ms, the gap is 600,
            // below 1000, so the bar and selection stay where the user left them.
            if (now - lastTouchTime < idleThresholdMillis) {
                return;
            }
            // Reselects only when nothing is selected or the device's track index differs from the
            // selected song's, so an unchanged track does not rescroll the list on every report.
            if (musicIndex != null && (musicListAdapter.getSelectedSong() == null || (musicListAdapter.getSelectedSong() != null && musicIndex != musicListAdapter.getSelectedSong().getIndex()))) {
                musicListAdapter.selectById(musicIndex);
                listView.smoothScrollToPosition(musicListAdapter.getSelectedPosition());
            }
            // Max is set first, as in updateVolumePanel, so the new progress is not clamped to the
            // previous track's length.
            if (musicTime != musicSeekBar.getMax()) {
                musicSeekBar.setMax(musicTime);
            }
            musicSeekBar.setProgress(currentTime);
        }
    }

    /***
     * 更新歌曲索引
     */
    public void updatePlayIndex() {
        BleDevice bleDevice = BleManager.getInstance().getDevice(BleManager.getInstance().getCurrentAddress());
        if (bleDevice != null) {
            Integer musicIndex = (Integer) bleDevice.getObjects().get("key_music_index_temp");
            // Unlike updatePlayProgress, this selects at once without the idle check.
            if (musicIndex != null) {
                musicListAdapter.selectById(musicIndex);
                listView.smoothScrollToPosition(musicListAdapter.getSelectedPosition());
            }
        }
    }

    /**
     * 刷新播放状态
     */
    public void refreshPlaybackState() {
        if (!isConnected()) {
            return;
        }
        updatePlaybackButton();
        updatePlayMode();
    }


    /**
     * 更新播放暂定继续按钮状态
     */
    private void updatePlaybackButton() {
        if (!isConnected()) {
            return;
        }
        Integer status = (Integer) getDeviceValue("key_music_play_status_temp");
        if (status == null) {
            return;
        }
        // Status 1 shows the button unselected and status 2 shows it selected; any other value
        // leaves it unchanged.
        if (status == 1 || status == 2) {
            if (status == 1) {
                playbackButton.setSelected(false);
            } else {
                playbackButton.setSelected(true);
            }
        }
    }

    /***
     * 更新播放模式icon
     */
    private void updatePlayMode() {
        if (!isConnected()) {
            return;
        }
        Integer mode = (Integer) getDeviceValue("key_music_play_mode_temp");
        if (mode == null) {
            return;
        }
        // Values outside 0 to 2 are ignored. An accepted value becomes playMode, so the next
        // playModeClick steps on from the device's mode.
        if (mode >= 0 && mode < playModeIcons.length) {
            playMode = mode;
            playModeButton.setImageResource(playModeIcons[playMode]);
        }
    }

    public void onPlayInfoRefresh() {
        updatePlayProgress();

        long now = System.currentTimeMillis();
        if (now - lastTouchTime < idleThresholdMillis) {
            return;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        cancelTimers();
    }

    /**
     * 取消定时器
     */
    private void cancelTimers() {
        // Both fields are set to null after cancelling, so a later call finds nothing to cancel.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (timerTask != null) {
            timerTask.cancel();
            timerTask = null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Hides the volume panel and resyncs the bar from cached device values when the screen
        // comes back.
        updateVolumePanel(true);
    }
}
