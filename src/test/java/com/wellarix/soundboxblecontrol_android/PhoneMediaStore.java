package com.wellarix.soundboxblecontrol_android;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * STAND-IN for the phone's media store (Android's own provider under the authority "media", the
 * host's part, not the app's). It answers the audio query with a few rows in the columns
 * MusicManager reads, sorted by the column the caller asks, and their files exist under the app's
 * files dir; Robolectric's MediaPlayer is told each file's length.
 */
public class PhoneMediaStore extends ContentProvider {

    static final String[] COLUMNS = {"_id", "title", "artist", "_data", "duration", "is_music", "is_alarm", "title_key"};

    // title, duration in ms, is_music, is_alarm, file on disk; three songs and three rows to skip.
    private static final Object[][] SONGS = {
            {"Zebra Walk", 150000, 1, 0, true},
            {"Wake Up", 20000, 0, 1, true},
            {"Apple Song", 180000, 1, 0, true},
            {"Ring Ring", 5000, 0, 0, true},
            {"Moon River", 200000, 1, 0, true},
            {"Lost Tape", 120000, 1, 0, false},
    };

    private static final List<Object[]> rows = new ArrayList<>();

    /**
     * Writes the files, registers the provider and the files' media info; returns the files dir.
     */
    public static File install(Context context) throws IOException {
        rows.clear();
        File dir = context.getFilesDir();
        for (int i = 0; i < SONGS.length; i++) {
            Object[] song = SONGS[i];
            File file = new File(dir, song[0] + ".mp3");
            if ((Boolean) song[4]) {
                try (FileOutputStream out = new FileOutputStream(file)) {
                    out.write(new byte[16]);
                }
            }
            String title = (String) song[0];
            rows.add(new Object[]{i + 1, title, "Artist " + (i + 1), file.getPath(), song[1], song[2], song[3],
                    title.toLowerCase()});
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()),
                    new ShadowMediaPlayer.MediaInfo((Integer) song[1], 0));
        }
        Robolectric.setupContentProvider(PhoneMediaStore.class, "media");
        return dir;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<Object[]> sorted = new ArrayList<>(rows);
        if (sortOrder != null) {
            final int column = Arrays.asList(COLUMNS).indexOf(sortOrder);
            sorted.sort(Comparator.comparing(row -> String.valueOf(row[column])));
        }
        MatrixCursor cursor = new MatrixCursor(COLUMNS);
        for (Object[] row : sorted) {
            cursor.addRow(row);
        }
        return cursor;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
