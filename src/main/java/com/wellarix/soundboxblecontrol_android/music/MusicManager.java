/*
 * Holds the local music library and playback state in one process-wide instance and does no
 * playback itself. loadMusic fills the track list from the device media store, loadPreferences and
 * savePreferences restore and store the index, progress and mode, and computeNextIndex picks the
 * following track from the mode. Callers set the play index here and read the chosen track back
 * through getCurrentMusic.
 */
package com.wellarix.soundboxblecontrol_android.music;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;
import android.util.Log;

import com.wellarix.soundboxblecontrol_android.model.DeviceNameDecoder;
import com.wellarix.soundboxblecontrol_android.util.SharedPrefs;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 本地音乐播放管理
 */
public class MusicManager {
    private static MusicManager instance;
    private static final String TAG = "MusicManager";


    /**
     * Tracks in media-store title order, each carrying its own list position as its index; becomes
     * null after release.
     */
    private List<DeviceNameDecoder> musicList;

    private int playIndex;
    private int duration;
    private int seekPosition;
    /**
     * 1 repeats the current track, 2 picks at random, and any other value steps through the list
     * in order.
     */
    private int playMode;

    private int progress;

    private boolean playing;

    /**
     * Shared-preferences file and keys used by savePreferences and loadPreferences; only index,
     * progress and mode are stored, so duration, seek position and playing state start at zero or
     * false.
     */
    public static String prefFileName = "music_AB";
    public static String keyPlayIndex = "PREF_KEY_PLAYINDEX_LAST";
    public static String keyProgress = "PREF_KEY_PROGRESS_LAST";
    public static String keyPlayMode = "PREF_KEY_PLAYMODE_LAST";

    private MusicManager() {
        musicList = new ArrayList<>();
    }

    /**
     * Creates the instance lazily; the second null check inside the class lock stops two threads
     * that both saw null from each building one.
     */
    public static MusicManager getInstance() {
        if (instance == null) {
            synchronized (MusicManager.class) {
                if (instance == null) {
                    instance = new MusicManager();
                }
            }
        }
        return instance;
    }


    public int computeNextIndex(Boolean isPrevious) {
        // 模式1：单曲循环
        if (playMode == 1) {
            return playIndex;
        }
        // 模式2：随机播放
        if (playMode == 2) {
            // Math.random() is in [0,1). Scaling by size and truncating gives 0..size-1, each with
            // the same chance; with 5 tracks, 5*0.9 = 4.5 gives 4. An empty list yields 0.
            int randomIndex = (int) (musicList.size() * Math.random());
            return randomIndex;
        } else {
            // Sequential next wraps past the end: with five tracks and index 4, 4+1 = 5 is not
            // below 5, so it returns 0.
            if (!isPrevious) {
                int length = musicList.size();
                int nextIndex = playIndex + 1;
                if (nextIndex >= length) {
                    nextIndex = 0;
                }
                if (nextIndex < 0) {
                    return 0;
                }
                return nextIndex;
            } else {
                // Sequential previous wraps below zero to the last track: index 0 with five tracks
                // gives -1, so it returns 4; a stale index of 7 gives 6, which is clamped to 4.
                int length = musicList.size();
                int nextIndex = playIndex - 1;
                if (nextIndex >= length) {
                    nextIndex = length - 1;
                }
                if (nextIndex < 0) {
                    return (length - 1);
                }
                return nextIndex;
            }

        }
    }


    public void setPlayIndex(int playIndex) {
        this.playIndex = playIndex;
    }

    public void loadMusic(Context context) {
        // The list is rebuilt from scratch on each call, so indexes restart at 0 and a saved play
        // index may now point at a different track.
        musicList.clear();
        //查询媒体库中的音乐
        Cursor cursor = null;
        try {
            // No projection or filter is given, so every audio row comes back sorted by title key
            // and all filtering happens in the loop.
            cursor = context.getContentResolver().query(
                    MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null,
                    "title_key");
            // index counts only rows that are kept, so the value passed to setIndex equals
            // the track's position in musicList.
            int index = 0;
            while (cursor.moveToNext()) {
                if (cursor.getInt(cursor.getColumnIndex(
                        MediaStore.Audio.Media.IS_ALARM)) == 1) {
                    continue;
                }

                if (cursor.getInt(cursor.getColumnIndex(
                        MediaStore.Audio.Media.IS_MUSIC)) == 0) {
                    continue;
                }
                String path = cursor
                        .getString(cursor
                                .getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));
                String artist = cursor
                        .getString(cursor
                                .getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST));
                // Rows whose file path no longer exists on disk are skipped, so only existing
                // files reach the list.
                File file = new File(path);
                if (!file.exists()) {
                    continue;
                }
                cursor.getInt(
                        cursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID));

                DeviceNameDecoder music = new DeviceNameDecoder();
                music.setIndex(index);
                music.setTitle(cursor.getString(
                        cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE)));
                music.setPath(path);
                music.setDuration(cursor.getInt(
                        cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION)));
                music.setArtist(artist);


                musicList.add(music);
                index++;
            }
        } catch (Exception e) {
            // A failing query or column lookup ends the scan; tracks added before the failure stay
            // in the list.
            Log.w(TAG, e.getMessage(), e);
        } finally {
            // The cursor is closed even after an exception; it stays null if the query itself
            // threw.
            if (cursor != null) {
                cursor.close();
            }
        }
    }


    public void setPlaying(boolean playing) {
        this.playing = playing;
    }

    public int getPlayIndex() {
        return playIndex;
    }

    public void setPlayMode(int playMode) {
        this.playMode = playMode;
    }

    public void savePreferences(Context context) {
        SharedPrefs.putInt(context, prefFileName, keyPlayIndex, playIndex);
        SharedPrefs.putInt(context, prefFileName, keyProgress, progress);
        SharedPrefs.putInt(context, prefFileName, keyPlayMode, playMode);
    }

    public DeviceNameDecoder getCurrentMusic() {
        // Returns null when the index is out of range, such as before loadMusic, on an empty
        // library, or after the library shrank.
        if (playIndex >= 0 && playIndex < musicList.size()) {
            return musicList.get(playIndex);
        }
        return null;
    }

    public void setSeekPosition(int seekPosition) {
        this.seekPosition = seekPosition;
    }

    public void loadPreferences(Context context) {
        // Missing entries default to 0, so a first launch starts at track 0, progress 0 and
        // in-order mode.
        this.playIndex = SharedPrefs.getInt(context, prefFileName, keyPlayIndex, 0);
        this.progress = SharedPrefs.getInt(context, prefFileName, keyProgress, 0);
        this.playMode = SharedPrefs.getInt(context, prefFileName, keyPlayMode, 0);
    }

    public List<DeviceNameDecoder> getMusicList() {
        return musicList;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public int getPlayMode() {
        return playMode;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public int getSeekPosition() {
        return seekPosition;
    }

    public boolean isPlaying() {
        return playing;
    }

    public int getProgress() {
        return progress;
    }

    public int getDuration() {
        return duration;
    }

    /**
     * After release the next getInstance call builds a new manager with an empty list; an old
     * reference held elsewhere keeps a null list.
     */
    public void release() {
        if (musicList != null) {
            musicList.clear();
            musicList = null;
        }
        instance = null;
    }
}
