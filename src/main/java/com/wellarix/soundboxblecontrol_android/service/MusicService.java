/*
 * Plays local audio in the background with one MediaPlayer, following the track MusicManager marks
 * as current. Start intents carry action strings that map to play, pause, seek, reload or toggle.
 * When a track completes or fails, the index is advanced through computeNextIndex(false) and the
 * new track is loaded. A once-per-second timer copies the playing flag, duration and position into
 * MusicManager and posts a refresh message. A ContentObserver reloads the music list when external
 * audio changes, and preferences are loaded in onCreate and saved in onDestroy.
 */
package com.wellarix.soundboxblecontrol_android.service;

import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.media.session.MediaSessionCompat;
import android.util.Log;

import com.wellarix.soundboxblecontrol_android.model.DeviceNameDecoder;
import com.wellarix.soundboxblecontrol_android.music.MediaButtonHelper;
import com.wellarix.soundboxblecontrol_android.music.MusicIntentReceiver;
import com.wellarix.soundboxblecontrol_android.music.MusicManager;
import com.wellarix.soundboxblecontrol_android.util.MessageCode;
import com.wellarix.soundboxblecontrol_android.util.MessageSender;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 后台播放音乐
 */
public class MusicService extends Service implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener {
	private static final String TAG = MusicService.class.getSimpleName();

	/* 线控线 */
	private ComponentName mediaButtonReceiver;
	/**
	 * Broadcast PendingIntent that sends ACTION_MEDIA_BUTTON to MusicIntentReceiver; built in
	 * initMediaSession and given to the session as its media button receiver.
	 */
	private PendingIntent mediaButtonIntent;

	/**
	 * Created on the first media button event and then reused; the session callback calls its
	 * onReceive directly instead of going through a broadcast.
	 */
	private MusicIntentReceiver musicIntentReceiver;

	private MediaSessionCompat mediaSession;
	/**
	 * Main-looper handler on which the session callback runs.
	 */
	private Handler sessionHandler;

	private MediaPlayer mediaPlayer;

	private int pendingPosition = 0;
	private boolean wasPaused = false;

	/* 获取主线程的handler */
	private Handler mainHandler = new Handler(Looper.getMainLooper());

	private Timer timer;
	private TimerTask timerTask;

	/**
	 * False from the start of loadSource until prepare() returns; play() uses it to choose between
	 * start() and a full reload.
	 */
	public boolean prepared = false;

	/**
	 * Bound to the looper of the thread constructing the service; delivers the ContentObserver's
	 * onChange calls.
	 */
	private Handler handler = new Handler();

	private AudioManager audioManager = null;
	private AudioManager.OnAudioFocusChangeListener audioFocusListener = null;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCompletion(MediaPlayer player) {
		// Moves MusicManager to the computed next index, then loads and starts that track so
		// playback continues without a new command.
		MusicManager.getInstance().setPlayIndex(MusicManager.getInstance().computeNextIndex(false));
		loadCurrentTrack();
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Assigned here for the AudioManager registration and assigned again, to the same receiver
		// class, in initMediaSession.
		mediaButtonReceiver = new ComponentName(this, MusicIntentReceiver.class);
		audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		MediaButtonHelper.registerMediaButtonReceiver(audioManager, mediaButtonReceiver);

		initMediaSession();

		/* 注册ContentObserver */
		getContentResolver().registerContentObserver(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, false, mediaStoreObserver);

		// Must exist before the restore below, since loadSource uses it without a null check.
		mediaPlayer = new MediaPlayer(); // initialize it here
		mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

		MusicManager.getInstance().loadPreferences(this);
		// Only a saved progress above zero restores the last session; loadSource starts the track,
		// so the seek and pause that follow leave it paused at the saved position.
		if (MusicManager.getInstance().getProgress() > 0) {
			/* 标记当前音乐 */
			loadCurrentTrack();

			/* 设置初始播放位置 */
			seekTo(MusicManager.getInstance().getProgress());

			/* 播放状态 */
			pause();
		}

		// The first tick runs at once, then one runs every 1000 ms.
		startProgressTimer();
	}

	@Override
	public void onDestroy() {
		/* 释放MediaSession */
		releaseMediaSession();

		if (audioManager != null) {
			audioManager.unregisterMediaButtonEventReceiver(mediaButtonReceiver);
		}

		/* 解注册MediaStore的ContentObserver */
		if (mediaStoreObserver != null) {
			getContentResolver().unregisterContentObserver(mediaStoreObserver);
		}

		// Stopping the timer first halts further ticks before the player is released; the task
		// also skips its work once mediaPlayer is null.
		stopProgressTimer();
		if (mediaPlayer != null) {
			if (mediaPlayer.isPlaying()) {
				mediaPlayer.stop();
			}
			mediaPlayer.release();
			mediaPlayer = null;
		}

		/* 保存当前音乐 */
		MusicManager.getInstance().savePreferences(this);

		// The preferences saved just above hold the progress last copied by the timer.
		MusicManager.getInstance().release();
		super.onDestroy();
	}

	@Override
	public boolean onError(MediaPlayer player, int what, int extra) {
		MusicManager.getInstance().setPlayIndex(MusicManager.getInstance().computeNextIndex(false));
		loadCurrentTrack();
		// Handled: the next track is loaded here, so onCompletion must not advance again.
		return true;
	}

	/**
	 * Finds the MessageCode whose getCode() equals msg.what; if several match, the last one wins,
	 * and unmatched codes return early.
	 */
	public void onEventMainThread(Message msg) {
		// msg.what holds a code (getCode()), not an ordinal.
		MessageCode messageCode = null;
		for (MessageCode code : MessageCode.values()) {
			if (code.getCode() == msg.what) {
				messageCode = code;
			}
		}
		if (messageCode == null) {
			return;
		}
		switch (messageCode) {
			default:
				break;
		}
	}

	@Override
	public void onPrepared(MediaPlayer player) {
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		/* 显示媒体控制区 */
		if (mediaSession != null && !mediaSession.isActive()) {
			// Activated again here so each start command shows the session controls if they were
			// turned off.
			mediaSession.setActive(true);
		}

		// A null intent or action, or an unknown action string, falls through to the default
		// return.
		if (intent != null) {
			String action = intent.getAction();
			if (action != null) {
				switch (action) {
					case "KEY_ACTION_PLAYER_START":
						play();
						break;
					case "KEY_ACTION_PLAYER_SEEKTO":
						seekTo(MusicManager.getInstance().getSeekPosition());
						break;
					case "KEY_ACTION_PLAYER_PAUSE":
						pause();
						break;
					case "KEY_ACTION_PLAYER_START_WITH_PLAYINDEX":
						// Reloads and starts whatever index MusicManager currently holds.
						loadCurrentTrack();
						break;
					case "KEY_ACTION_PLAYER_PLAYBACK":
						// Toggles playback based on the player's current state.
						if (mediaPlayer != null) {
							if (!mediaPlayer.isPlaying()) {
								play();
							} else {
								pause();
							}
						}
						break;
				}
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	private void initMediaSession() {
		mediaButtonReceiver = new ComponentName(getPackageName(), MusicIntentReceiver.class.getName());
		// Explicitly enables the receiver component so the PendingIntent can reach it;
		// DONT_KILL_APP keeps the process running through the change.
		getPackageManager().setComponentEnabledSetting(mediaButtonReceiver, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);

		Intent mediaButtonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
		mediaButtonIntent.setComponent(mediaButtonReceiver);
		// FLAG_IMMUTABLE is added on Android 12 and later, where a mutability flag is required;
		// request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent.
		this.mediaButtonIntent = PendingIntent.getBroadcast(this, 0, mediaButtonIntent, Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_UPDATE_CURRENT);

		sessionHandler = new Handler(Looper.getMainLooper());
		mediaSession = new MediaSessionCompat(this, "mbr", mediaButtonReceiver, this.mediaButtonIntent);

		mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
		mediaSession.setMediaButtonReceiver(this.mediaButtonIntent);

		mediaSession.setCallback(new MediaSessionCompat.Callback() {
			@Override
			public boolean onMediaButtonEvent(Intent mediaButtonEvent) {
				if (musicIntentReceiver == null) {
					musicIntentReceiver = new MusicIntentReceiver();
				}

				musicIntentReceiver.onReceive(getApplicationContext(), mediaButtonEvent);
				// Returning true marks the event as consumed, so the session does not apply its
				// default button handling.
				return true;
			}
		}, sessionHandler);

		if (!mediaSession.isActive()) {
			mediaSession.setActive(true);
		}
	}

	private void seekTo(int progress) {
		if (mediaPlayer != null) {
			mediaPlayer.seekTo(progress);
		}
	}

	private void releaseMediaSession() {
		Log.v(TAG, "releaseMediaSession() mSession=" + mediaSession);
		if (mediaSession != null) {
			mediaSession.setCallback(null);
			mediaSession.setActive(false);
			mediaSession.release();
			mediaSession = null;
		}
	}

	private void startProgressTimer() {
		// Cancels any earlier timer so only one task ticks.
		stopProgressTimer();
		timer = new Timer();
		timerTask = new TimerTask() {
			@Override
			public void run() {
				if (mediaPlayer != null) {
					// Runs on the Timer thread. Duration and progress change only while playing,
					// so a pause keeps the last position, but the refresh message still goes out
					// every second.
					MusicManager.getInstance().setPlaying(mediaPlayer.isPlaying());
					if (mediaPlayer.isPlaying()) {
						MusicManager.getInstance().setDuration(mediaPlayer.getDuration());
						MusicManager.getInstance().setProgress(mediaPlayer.getCurrentPosition());
					}
					MessageSender.sendMessage(MessageCode.AB_REFRESH_BT_MUSIC_INFO.getCode());
				}
			}
		};
		timer.schedule(timerTask, 0, 1000);
	}

	private void stopProgressTimer() {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		if (timerTask != null) {
			timerTask.cancel();
			timerTask = null;
		}
	}

	private void loadCurrentTrack() {
		DeviceNameDecoder currentTrack = MusicManager.getInstance().getCurrentMusic();
		// With no current track, nothing is loaded and the player state stays as it was.
		if (currentTrack != null) {
			loadSource(currentTrack.getPath());
		}
	}

	private void play() {
		if (mediaPlayer != null && !mediaPlayer.isPlaying()) {
			// Unprepared means no source is loaded or the last load failed, so the current track
			// is reloaded, which also starts it.
			if (this.prepared) {
				mediaPlayer.start();
			} else {
				loadCurrentTrack();
			}
		}
	}

	private void pause() {
		if (mediaPlayer != null && mediaPlayer.isPlaying()) {
			mediaPlayer.pause();
		}
	}

	protected void loadSource(String filename) {
		try {
			// Cleared first, so a failure anywhere below leaves it false.
			this.prepared = false;
			// Returns the player to the idle state so a new data source can be set; the listeners
			// are attached again on every load.
			mediaPlayer.reset();

			mediaPlayer.setOnPreparedListener(this);
			mediaPlayer.setOnCompletionListener(this);
			mediaPlayer.setOnErrorListener(this);

			mediaPlayer.setDataSource(filename);
			// Blocks the calling thread until the file is ready.
			mediaPlayer.prepare(); /* 同步加载 */
			this.prepared = true;

			mediaPlayer.start();   /* must be after prepared state */
		} catch (Exception e) {
			// The exception is only logged; the player stays unprepared and no callback moves on
			// to another track.
			Log.e(TAG, e.getMessage(), e);
		}
	}

	/**
	 * Registered with descendants excluded on the external audio URI; each change reloads the list
	 * and posts a list-refresh message.
	 */
	private ContentObserver mediaStoreObserver = new ContentObserver(handler) {
		@Override
		public void onChange(boolean selfChange) {
			/* 需要重新load当前播放列表并通知 */
			MusicManager.getInstance().loadMusic(MusicService.this);
			MessageSender.sendMessage(MessageCode.AB_REFRESH_BT_MUSIC_LIST.getCode());
		}
	};
}
