/*
 * Runs the music player screen: the song list, a seek bar with time labels, a play-mode button, a
 * volume panel tied to the system music stream, and the device's record controls. Playback
 * commands do not play audio here. Each one sets state on the MusicManager singleton and then
 * sends an action string to MusicService through startService. onEventMainThread reacts to bus
 * messages by reading state back from MusicManager and from the device values in
 * RepeatSendActivity, so the views follow the service. lastSeekTime is shared by the seek bar, the
 * play button and the track buttons. For seekDelay ms after a user action, refreshProgress and
 * updatePlaybackButton leave those views alone so stale service state cannot snap them back.
 */
package com.wellarix.soundboxblecontrol_android.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.wellarix.ble.FrameBuilder;
import com.wellarix.soundboxblecontrol_android.R;
import com.wellarix.soundboxblecontrol_android.activity.adapter.MusicAdapter;
import com.wellarix.soundboxblecontrol_android.activity.views.FontTextView;
import com.wellarix.soundboxblecontrol_android.model.DeviceNameDecoder;
import com.wellarix.soundboxblecontrol_android.music.MusicManager;
import com.wellarix.soundboxblecontrol_android.service.MusicService;
import com.wellarix.soundboxblecontrol_android.util.MessageCode;
import com.wellarix.soundboxblecontrol_android.util.TimeFormatter;
import com.wellarix.soundboxblecontrol_android.util.ToastHelper;

import java.util.Comparator;
import java.util.List;

import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;

public class MusicActivity extends RepeatSendActivity implements MusicAdapter.MusicClickListener, EasyPermissions.PermissionCallbacks {

    private static final String TAG = MusicActivity.class.getSimpleName();

    /**
     * onCreate calls MusicManager.loadMusic only when these are already granted. Otherwise it asks
     * for them, and loading waits for onPermissionsGranted.
     */
    public static final String[] REQUIRED_PERMISSIONS = new String[]{
            Manifest.permission.READ_EXTERNAL_STORAGE
    };

    /**
     * Thin wrapper over EasyPermissions. The answer comes back through onRequestPermissionsResult,
     * which forwards it to onPermissionsGranted or onPermissionsDenied on this activity.
     */
    public static void requestPermissions(@NonNull Activity host, @NonNull String rationale,
                                          int requestCode, @NonNull String[] perms) {
        EasyPermissions.requestPermissions(host, rationale, requestCode, perms);
    }

    public static boolean hasPermissions(@NonNull Activity context, @NonNull String[] perms) {
        return EasyPermissions.hasPermissions(context, perms);
    }

    /**
     * Set on every seek, play toggle and track change. It is compared with seekDelay, which gives
     * a one-second window in which service refreshes do not touch the seek bar or the play button.
     */
    private long lastSeekTime;
    private long seekDelay = 1000;

    private ListView listView;
    private MusicAdapter adapter;

    private ImageButton playModeButton;
    private ImageButton playButton;

    private FontTextView currentTimeText;
    private FontTextView musicTimeText;

    private SeekBar musicSeekBar;

    private AudioManager audioManager = null;
    private View volumePanel;
    private SeekBar volumeSeekBar;

    private ImageButton recordButton;
    private TextView recordPlayText;

    /**
     * Orders items by getIndex ascending. The raw type means a non-DeviceNameDecoder item
     * throws ClassCastException.
     */
    private Comparator comparator = new Comparator() {
        /** compare items by index
         */
        public int compareByIndex(DeviceNameDecoder left, DeviceNameDecoder right) {
            // Returns the sign of left minus right without subtracting; for example, indexes 3 and
            // 5 give -1.
            if (left.getIndex() > right.getIndex()) {
                return 1;
            } else if (left.getIndex() < right.getIndex()) {
                return -1;
            } else {
                return 0;
            }
        }

        @Override
        public int compare(Object o1, Object o2) {
            return compareByIndex((DeviceNameDecoder) o1, (DeviceNameDecoder) o2);
        }
    };

    /**
     * The intent carries only the action, so the target position in ms is stored on MusicManager
     * first. The seek bar listener passes seconds times 1000, so 83 becomes 83000.
     */
    private void seekTo(int seekToTime) {
        MusicManager.getInstance().setSeekPosition(seekToTime);
        Intent sendIntent = new Intent(MusicActivity.this, MusicService.class);
        sendIntent.setAction("KEY_ACTION_PLAYER_SEEKTO");
        startService(sendIntent);
    }

    /**
     * audioManager must already be set, as onCreate does before calling this, because the slider's
     * start value is read from the music stream. Tapping the panel itself hides it.
     */
    private void initVolumeViews() {
        volumePanel = findViewById(R.id.volume_panel);
        volumePanel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                volumePanel.setVisibility(View.INVISIBLE);
            }
        });
        volumeSeekBar = findViewById(R.id.volume_seekbar);
        // setMin exists only from API 26. On older versions the minimum is already 0.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            volumeSeekBar.setMin(0);
        }
        // The slider works in percent from 0 to 100, not in stream steps. getVolumePercent and
        // percentToVolume convert between them: with 15 steps, step 7 shows as 47 and 47 maps back
        // to step 7.
        volumeSeekBar.setMax(100);
        int percent = getVolumePercent(audioManager);
        volumeSeekBar.setProgress(percent);
        volumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            /** 当拖动条的滑块位置发生改变时触发该方法,在这里直接使用参数progress，即当前滑块代表的进度值 */
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only drags by the user change the stream. The setProgress calls in adjustVolume
                // and setVolumePanelVisible arrive with fromUser false, so they do not loop back
                // into setStreamVolume.
                if (fromUser) {
                    int volumeNum =percentToVolume(audioManager, progress);
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volumeNum, AudioManager.FLAG_PLAY_SOUND);
                    // While music plays, each drag step also sends the device a volume scaled to
                    // its own maximum. When the drag ends, onStopTrackingTouch sends a final value
                    // whether or not music plays.
                    if (MusicManager.getInstance().isPlaying()) {
                        applyMaxVolumeTemp(audioManager);
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
            /** 滑动结束后，重新设置值 */
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                applyMaxVolumeTempOnStop(audioManager);
            }
        });

        recordButton = findViewById(R.id.record_btn);
        recordPlayText = findViewById(R.id.record_play_text);
    }

    /**
     * The intent carries no index. Every caller here first stores it with
     * MusicManager.setPlayIndex.
     */
    private void startPlayWithIndex() {
        Intent sendIntent = new Intent(MusicActivity.this, MusicService.class);
        sendIntent.setAction("KEY_ACTION_PLAYER_START_WITH_PLAYINDEX");
        startService(sendIntent);
    }

    private void startPlay() {
        // The flag is set before the intent goes out, so updatePlaybackButton and the volume
        // listener see the new state at once.
        MusicManager.getInstance().setPlaying(true);
        Intent sendIntent = new Intent(MusicActivity.this, MusicService.class);
        sendIntent.setAction("KEY_ACTION_PLAYER_START");
        startService(sendIntent);
    }

    @Override
    protected void pauseMusicPlayback() {
        // Also used by the play button and the media pause key. The playing flag is cleared first,
        // as in startPlay.
        MusicManager.getInstance().setPlaying(false);
        Intent sendIntent = new Intent(MusicActivity.this, MusicService.class);
        sendIntent.setAction("KEY_ACTION_PLAYER_PAUSE");
        startService(sendIntent);
    }

    private void updatePlaybackButton() {
        // Within seekDelay of a user action, the button keeps the state the user just gave it.
        if (System.currentTimeMillis() - lastSeekTime < seekDelay) {
            return;
        }

        playButton.setSelected(MusicManager.getInstance().isPlaying());
    }

    /**
     * Parallel to playModes and indexed by playModeIndex. The mode value at each position equals
     * its index.
     */
    private int playModeIcons[] = {
            R.mipmap.icon_music_cycle,
            R.mipmap.icon_music_one,
            R.mipmap.icon_music_random,
    };
    private int playModes[] = {
            0,
            1,
            2,
    };
    int playModeIndex = 0;
    /**
     * getPlayMode must return 0, 1 or 2, because the value indexes both arrays directly. Writing
     * the mode back to MusicManager keeps the two in step.
     */
    private void updatePlayMode() {
        playModeIndex = MusicManager.getInstance().getPlayMode();
        playModeButton.setImageResource(playModeIcons[playModeIndex]);
        MusicManager.getInstance().setPlayMode(playModes[playModeIndex]);
    }

    private void updateRecordVisibility() {
        // Same check as recordBtnClick. INVISIBLE rather than GONE keeps the layout's space for
        // the views.
        if (!isFunctionSupported(128)) {
            recordButton.setVisibility(View.INVISIBLE);
            recordPlayText.setVisibility(View.INVISIBLE);
        } else {
            recordButton.setVisibility(View.VISIBLE);
            recordPlayText.setVisibility(View.VISIBLE);
        }
    }

    public int getVolumePercent(AudioManager audioManager) {
        int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        // Float division keeps the fraction: 7 of 15 gives 46.67, rounded to 47.
        int percent = Math.round((float) currentVolume / (float) maxVolume * 100);
        return percent;
    }

    public int percentToVolume(AudioManager audioManager, int percent) {
        int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // Rounds to the nearest step: 47 percent of 15 is 7.05, which gives 7. A round trip
        // through getVolumePercent therefore returns the same step.
        int volumeNum =  Math.round(percent / 100.0f * maxVolume);
        return volumeNum;
    }

    /**
     * Called when the requested permissions have been granted.
     *
     * @param requestCode  Integer request code constant.
     * @param perms        List of permissions that were granted.
     */
    @Override
    public void onPermissionsGranted(int requestCode, @NonNull List<String> perms) {
        // onCreate handed the adapter the list before access was granted, so the list is loaded
        // now and set again.
        ToastHelper.show(this,getResources().getString(R.string.tip_Permission_Granted));
        MusicManager.getInstance().loadMusic(getApplicationContext());
        adapter.setSongs(MusicManager.getInstance().getMusicList());
    }

    /**
     * Called when some of the requested permissions have been denied.
     *
     * @param requestCode  Integer request code constant.
     * @param perms        List of permissions that were denied.
     */
    @Override
    public void onPermissionsDenied(int requestCode, @NonNull List<String> perms) {
        ToastHelper.show(this,getResources().getString(R.string.tip_Permission_Denied));
        // (Optional) Check whether the user denied any permissions and checked "NEVER ASK AGAIN."
        // This will display a dialog directing them to enable the permission in app settings.
        if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
            new AppSettingsDialog.Builder(this).build().show();
        }
    }

    /**
     * Views are wired first. audioManager is fetched before initVolumeViews, which needs it. Then
     * music is loaded or access requested, the list is filled and highlighted, and MusicService is
     * started.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_music);

        listView = findViewById(R.id.list_view);

        adapter = new MusicAdapter(this);
        listView.setAdapter(adapter);
        adapter.setOnMusicClickListener(this);

        playModeButton = findViewById(R.id.play_mode);
        playButton = findViewById(R.id.playback);

        currentTimeText = findViewById(R.id.current_time);
        musicTimeText = findViewById(R.id.music_time);
        currentTimeText.setText("00:00");
        musicTimeText.setText("00:00");

        musicSeekBar = findViewById(R.id.music_seekbar);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            musicSeekBar.setMin(0);
        }
        // The seek bar counts seconds. refreshProgress sets its max to the track duration in
        // seconds.
        musicSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            /** 当拖动条的滑块位置发生改变时触发该方法,在这里直接使用参数progress，即当前滑块代表的进度值 */
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    // Stamping the time on every drag step keeps refreshProgress from moving the
                    // thumb under the finger.
                    lastSeekTime = System.currentTimeMillis();
                    seekTo(progress * 1000);
                }
            }
            /** 滚动时,应当暂停后台定时器 */
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                lastSeekTime = System.currentTimeMillis();
            }

            /** 滑动结束后，重新设置值 */
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                lastSeekTime = System.currentTimeMillis();
                // Shows the chosen position at once instead of waiting for the next progress
                // message.
                String text = TimeFormatter.formatTime(seekBar.getProgress());
                currentTimeText.setText(text);
            }
        });

        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        initVolumeViews();

        if (hasPermissions(this, REQUIRED_PERMISSIONS)) {
            // Without access the request is asynchronous. The list set below is whatever
            // MusicManager already holds, and onPermissionsGranted replaces it.
            MusicManager.getInstance().loadMusic(getApplicationContext());
        } else {
            String  permission_Music_Info = getResources().getString(R.string.tip_Permission_Music);
            requestPermissions(this,permission_Music_Info, 2223, REQUIRED_PERMISSIONS);
        }
        adapter.setSongs(MusicManager.getInstance().getMusicList());

        // Highlights and scrolls to the track the service is on when the screen opens.
        adapter.setSelectedPosition(MusicManager.getInstance().getPlayIndex());
        listView.smoothScrollToPosition(adapter.getSelectedPosition());

        // An intent with no action. The player commands are carried by the later intents from the
        // buttons.
        startService(new Intent(MusicActivity.this, MusicService.class));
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
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // EasyPermissions turns the raw result into a call to onPermissionsGranted or
        // onPermissionsDenied.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forward results to EasyPermissions
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        updateRecordVisibility();

        // Passing true hides the panel, so it is never left open when the screen returns.
        setVolumePanelVisible(true);

        // The device's record state may have changed while the screen was away.
        refreshRecordStatus();
    }

    /**
     * Last whole seconds shown. refreshProgress compares against them and skips all UI work when
     * neither has changed.
     */
    int currentSecond = 0;
    int durationSecond = 0;
    /**
     * Each view change is posted with runOnUiThread, so the method also works off the UI thread.
     * Here it is called from onEventMainThread on each music info message.
     */
    public void refreshProgress() {
        // Milliseconds from the manager become seconds for the labels and seek bar: 83000 gives 83.
        int current = Math.round(MusicManager.getInstance().getProgress() / 1000);
        int duration = Math.round(MusicManager.getInstance().getDuration() / 1000);
        if (current != currentSecond || duration != durationSecond) {
            currentSecond = current;
            durationSecond = duration;
            final String currentText = TimeFormatter.formatTime(currentSecond);
            final String durationText = TimeFormatter.formatTime(durationSecond);

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    currentTimeText.setText(currentText);
                    musicTimeText.setText(durationText);
                }
            });

            // The labels are already updated, but the seek bar and list highlight wait out the
            // seekDelay window. The saved seconds were already overwritten, so the seek bar
            // catches up only when the next second changes.
            if (System.currentTimeMillis() - lastSeekTime < seekDelay) {
                return;
            }

            // The max follows the duration in seconds, which keeps progress in seconds and lets
            // seekTo multiply by 1000 to get back to ms.
            if (durationSecond != musicSeekBar.getMax()) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        musicSeekBar.setMax(durationSecond);
                    }
                });
            }

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // A programmatic setProgress reports fromUser as false, so the listener does
                    // not seek.
                    musicSeekBar.setProgress(currentSecond);
                }
            });


            // The service may have moved to another track on its own, for example at the end of a
            // song, and the highlight follows it.
            if (adapter.getSelectedPosition() != MusicManager.getInstance().getPlayIndex()) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        adapter.setSelectedPosition(MusicManager.getInstance().getPlayIndex());
                        listView.smoothScrollToPosition(adapter.getSelectedPosition());
                    }
                });
            }

        }
    }

    /**
     * Reads cached device values. Playing back a recording takes precedence over recording, and a
     * null flag counts as off. If a time value is still null, the button is set but the text keeps
     * its previous content.
     */
    public void refreshRecordStatus() {
        if (!isConnected()) {
            return;
        }
        /** 录音状态 */
        Boolean isRecording = (Boolean) getDeviceValue("key_record_status");
        /** 播放状态 */
        Boolean isPlaying = (Boolean) getDeviceValue("key_record_play_status");

        /** 如果正在播放 */
        if (isPlaying != null && isPlaying) {
            recordButton.setSelected(false);
            Integer time = (Integer) getDeviceValue("key_record_play_time");
            if (time == null) {
                return;
            }
            int second = time;
            recordPlayText.setText(
                    String.format(getResources().getString(R.string.record_play_file) + "(%s)", TimeFormatter.formatTime(second)));
        } else if (isRecording != null && isRecording) {
            recordButton.setSelected(true);

            /** 录音计时 */
            Integer time = (Integer) getDeviceValue("key_record_time");
            if (time == null) {
                return;
            }
            int second = time;
            recordPlayText.setText(
                    String.format(getResources().getString(R.string.recording) + "(%s)", TimeFormatter.formatTime(second)));
        } else {
            recordButton.setSelected(false);
            recordPlayText.setText(getResources().getString(R.string.record));
        }

    }

    /**
     * Steps the music stream by one unit and clamps it to the range 0 to max. At 15 of 15, volume
     * up stays at 15. The slider is then resynced in percent. No frame is sent to the device.
     */
    public void adjustVolume(boolean isVolumeUp) {
        volumePanel.setVisibility(View.VISIBLE);

        // Read the current and maximum music volume
        int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

        int newVolume;
        if (isVolumeUp) {
            newVolume = currentVolume + 1;
            if (newVolume > maxVolume) {
                newVolume = maxVolume;
            }
        } else {
            newVolume = currentVolume - 1;
            if (newVolume < 0) {
                newVolume = 0;
            }
        }

        // Set the new volume
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, newVolume, AudioManager.FLAG_PLAY_SOUND);
        int percent = getVolumePercent(audioManager);
        // This setProgress arrives with fromUser false, so it neither sets the stream again nor
        // sends a device frame.
        volumeSeekBar.setProgress(percent);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Log.e(TAG, "keyCode：" + keyCode);
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP: // 音量加
                adjustVolume(true);
                // Returning true consumes the volume keys, so the system does not change the
                // volume a second time. The activity's own panel shows instead.
                return true;
            case KeyEvent.KEYCODE_VOLUME_DOWN: // 音量减
                adjustVolume(false);
                return true;
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                Log.e(TAG, "KEYCODE_MEDIA_PLAY_PAUSE");
                // Only logged. Like the other media keys it falls through to super.onKeyDown.
                break;
            case KeyEvent.KEYCODE_MEDIA_PLAY:
                Log.e(TAG, "KEYCODE_MEDIA_PLAY");
                playButton.setSelected(true);
                startPlay();
                break;
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                Log.e(TAG, "KEYCODE_MEDIA_PAUSE");
                playButton.setSelected(false);
                pauseMusicPlayback();
                break;
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                Log.e(TAG, "KEYCODE_MEDIA_PREVIOUS");
                // A null view is passed because the click handlers never use it.
                playLeftendClick(null);
                break;
            case KeyEvent.KEYCODE_MEDIA_NEXT:
                Log.e(TAG, "KEYCODE_MEDIA_NEXT");
                playRightendClick(null);
                break;
            default:
                break;
        }
        // Reached by media keys after handling and by every other key, so default key behaviour
        // still applies.
        return super.onKeyDown(keyCode, event);
    }

    /**
     * The toggled selected state becomes the desired state. Stamping lastSeekTime stops an info
     * refresh within the next second from undoing the toggle.
     */
    public void playbackClick(View view) {
        ImageButton button = (ImageButton) view;
        button.setSelected(!button.isSelected());

        lastSeekTime = System.currentTimeMillis();
        if (button.isSelected()) {
            startPlay();
        } else {
            pauseMusicPlayback();
        }
    }

    public void applyMaxVolumeTemp(AudioManager audioManager) {
        // Null means the device has not reported its temporary maximum, and nothing is sent.
        Integer maxLimit = (Integer) getDeviceValue("key_music_volume_max_temp");
        if (maxLimit == null) {
            return;
        }

        int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

        float percent = (float) currentVolume / (float) maxVolume;
        // Maps the phone's stream fraction onto the device range: 7 of 15 with a device maximum of
        // 32 gives 14.93, which rounds to 15.
        int newVolume = Math.round(maxLimit * percent);
        byte[] data = FrameBuilder.buildVolumeFrame(newVolume);
        sendData(data);
    }

    public void applyMaxVolumeTempOnStop(AudioManager audioManager) {
        // Same scaling as applyMaxVolumeTemp, used once a drag ends. It sends the frame with
        // sendPacket instead of sendData.
        Integer maxLimit = (Integer) getDeviceValue("key_music_volume_max_temp");
        if (maxLimit == null) {
            return;
        }

        int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

        float percent = (float) currentVolume / (float) maxVolume;
        int newVolume = Math.round(maxLimit * percent);
        byte[] data = FrameBuilder.buildVolumeFrame(newVolume);
        sendPacket(data);
    }

    /**
     * true hides the panel. false shows it and refreshes the slider from the stream's current
     * volume.
     */
    public void setVolumePanelVisible(boolean isAutoHide) {
        if (isAutoHide) {
            volumePanel.setVisibility(View.INVISIBLE);
        } else {
            volumePanel.setVisibility(View.VISIBLE);
            volumeSeekBar.setProgress(getVolumePercent(audioManager));
        }
    }

    /**
     * Previous-track handler, also used by the media previous key. computeNextIndex(true) picks
     * the index, the highlight moves, and the service starts that index. The adapter check covers
     * calls before onCreate.
     */
    public void playLeftendClick(View view) {
        if (adapter == null) {
            return;
        }
        lastSeekTime = System.currentTimeMillis();

        MusicManager.getInstance().setPlayIndex(MusicManager.getInstance().computeNextIndex(true));
        if (adapter.getSelectedPosition() != MusicManager.getInstance().getPlayIndex()) {
            adapter.setSelectedPosition(MusicManager.getInstance().getPlayIndex());
            listView.smoothScrollToPosition(adapter.getSelectedPosition());
        }

        startPlayWithIndex();
    }

    public void playRightendClick(View view) {
        if (adapter == null) {
            return;
        }
        lastSeekTime = System.currentTimeMillis();

        // Next-track variant: computeNextIndex(false), also triggered by the media next key.
        MusicManager.getInstance().setPlayIndex(MusicManager.getInstance().computeNextIndex(false));
        if (adapter.getSelectedPosition() != MusicManager.getInstance().getPlayIndex()) {
            adapter.setSelectedPosition(MusicManager.getInstance().getPlayIndex());
            listView.smoothScrollToPosition(adapter.getSelectedPosition());
        }

        startPlayWithIndex();
    }

    public void playVolumeClick(View view) {
        // setVolumePanelVisible(false) already shows the panel and resyncs the slider.
        // scheduleHide then receives the panel.
        setVolumePanelVisible(false);
        volumePanel.setVisibility(View.VISIBLE);
        scheduleHide(volumePanel, true);
    }

    public void recordBtnClick(View view) {
        if (!isFunctionSupported(128)) {
            /** 类型不支持 */
            ToastHelper.show(this, getResources().getString(R.string.func_not_supported));
        } else {
            // The button and text change at once, before the device replies. Later record messages
            // overwrite them through refreshRecordStatus, and a new recording counter starts from
            // 0.
            recordButton.setSelected(!recordButton.isSelected());
            byte[] buffer = FrameBuilder.buildRecordFrame(recordButton.isSelected());
            sendData(buffer);

            if (recordButton.isSelected()) {
                recordPlayText.setText(
                        String.format(getResources().getString(R.string.recording) + "(%s)", TimeFormatter.formatTime(0)));
            } else {
                recordPlayText.setText(getResources().getString(R.string.record));
            }
        }
    }

    public void playModeClick(View view) {
        // Cycles 0, 1, 2 and back to 0. The next info message's updatePlayMode reads back the mode
        // set here.
        playModeIndex++;
        if (playModeIndex >= playModeIcons.length) {
            playModeIndex = 0;
        } else if (playModeIndex < 0) {
            playModeIndex = playModeIcons.length - 1;
        }

        playModeButton.setImageResource(playModeIcons[playModeIndex]);

        MusicManager.getInstance().setPlayMode(playModes[playModeIndex]);
    }

    @Override
    public void onMusicClick(DeviceNameDecoder item, int pos) {
        // The list position is used directly as the play index. The highlight follows on the next
        // progress refresh.
        MusicManager.getInstance().setPlayIndex(pos);
        startPlayWithIndex();
    }

    @Override
    public void onEventMainThread(Message msg) {
        // Messages not handled here go to RepeatSendActivity.
        if (msg.what == MessageCode.AB_REFRESH_BT_MUSIC_INFO.getCode()) {
            // A music info message refreshes progress first, then the play button, then the mode
            // button.
            refreshProgress();
            updatePlaybackButton();
            updatePlayMode();
        } else if (msg.what == MessageCode.AB_REFRESH_BT_MUSIC_LIST.getCode()) {
            // A new list resets the adapter, so the highlight and scroll position are applied
            // again.
            adapter.setSongs(MusicManager.getInstance().getMusicList());
            adapter.setSelectedPosition(MusicManager.getInstance().getPlayIndex());
            listView.smoothScrollToPosition(adapter.getSelectedPosition());
        } else if (msg.what == MessageCode.AB_AUX_PLAY_AND_RECORD_STATUS.getCode()) {
            updatePlaybackButton();
            refreshRecordStatus();
        } else if (msg.what == MessageCode.AB_RECORD_STATUS.getCode() ||
                msg.what == MessageCode.AB_RECORD_PLAY_STATUS.getCode() ||
                msg.what == MessageCode.AB_RECORD_TIME.getCode() ||
                msg.what == MessageCode.AB_RECORD_PLAY_TIME.getCode()) {
            refreshRecordStatus();
        } else {
            super.onEventMainThread(msg);
        }
    }
}
