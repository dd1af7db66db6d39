/*
 * Plays the songs that PhoneMediaStore.install puts into dir, through MusicService, with the
 * speaker connected on Bluetooth so the home screen opens MusicActivity. The system's handling of
 * started services is done by hand: runServices builds one MusicService from the first start
 * intent and hands it each later intent. So after any tap that starts the service, runServices
 * must run before checking. The ShadowMediaPlayer create listener keeps the newest player, which
 * assertPlayer checks. The progress timer runs on its own thread, so await polls with real sleeps.
 */
package com.wellarix.soundboxblecontrol_android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.session.MediaSession;
import android.os.ResultReceiver;
import android.support.v4.media.session.MediaSessionCompat;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.wellarix.soundboxblecontrol_android.activity.MainActivity;
import com.wellarix.soundboxblecontrol_android.activity.MusicActivity;
import com.wellarix.soundboxblecontrol_android.music.MusicManager;
import com.wellarix.soundboxblecontrol_android.service.MusicService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The phone's own music played through MusicService while the speaker is on Bluetooth.
 */
@Config(qualifiers = "w360dp-h800dp")
public class MusicTest extends AppTestBase {

    private static final String STORAGE = Manifest.permission.READ_EXTERNAL_STORAGE;

    private File dir;
    private MediaPlayer player;
    private ServiceController<MusicService> service;
    /**
     * Counts onStartCommand calls and serves as their startId, so the ids rise from 1 across one
     * test.
     */
    private int starts;
    private MusicActivity music;

    @Before
    public void phoneWithSongs() throws Exception {
        // Storage is granted by default. The permission test denies it again before opening.
        shadowOf(app).grantPermissions(STORAGE);
        dir = PhoneMediaStore.install(app);
        // Each new MediaPlayer replaces player, so after a service restart assertPlayer checks the
        // new one.
        ShadowMediaPlayer.setCreateListener((created, shadow) -> player = created);
    }

    @After
    public void stopService() {
        // Tests that destroy the service themselves set it to null, so it is not destroyed twice.
        if (service != null) {
            service.destroy();
        }
    }

    /**
     * Connects on the home screen with the speaker on Bluetooth: the app opens the music screen.
     */
    private MusicActivity open() {
        // MainActivity is started before connecting, so it is in place to open MusicActivity when
        // the connection arrives.
        MainActivity main = start(MainActivity.class);
        connectSpeaker();
        music = next(main, MusicActivity.class);
        runServices();
        return music;
    }

    /**
     * Does as the system with what the app started: one MusicService gets each start intent.
     */
    private void runServices() {
        idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // Only the first intent creates the service. Later intents reach that same instance,
            // as the system does for a running service.
            if (service == null) {
                service = Robolectric.buildService(MusicService.class, intent).create();
            }
            service.get().onStartCommand(intent, 0, ++starts);
        }
        idle();
    }

    /**
     * The service's progress timer runs on its own thread once a real second: waits (up to 3 s)
     * for what it posts, without moving the looper's clock.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        // 150 steps of 20 ms give up to 3 s of real time. Idling after each sleep runs what the
        // timer thread posted to the main looper without moving its clock.
        for (int i = 0; i < 150 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private List<String> songs() {
        ListView list = music.findViewById(R.id.list_view);
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(R.id.music_name);
            // A trailing "*" marks the row whose name view is selected, which is the playing song.
            shown.add(name.getText() + (name.isSelected() ? "*" : ""));
        }
        return shown;
    }

    private void tapSong(int row) {
        ((ListView) music.findViewById(R.id.list_view)).getChildAt(row).performClick();
        runServices();
    }

    private void tap(int id) {
        click(music, id);
        runServices();
    }

    private String text(int id) {
        return ((TextView) music.findViewById(id)).getText().toString();
    }

    private void assertPlayer(String title, State state) {
        // Both sides go through DataSource, so the path compares in the same form the shadow
        // recorded.
        assertTrue(title + " loaded", DataSource.toDataSource(new File(dir, title + ".mp3").getPath())
                .equals(shadowOf(player).getDataSource()));
        assertEquals(state, shadowOf(player).getState());
    }

    private Intent mediaButton(int keyCode) {
        // setPackage limits the broadcast to this app's receivers.
        return new Intent(Intent.ACTION_MEDIA_BUTTON).setPackage(app.getPackageName())
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
    }

    /**
     * A media key as the system hands it to the active session: through the session's binder.
     */
    private void sessionKey(int keyCode) throws Exception {
        // Reads the private field mediaSession by reflection. If that field is renamed or retyped,
        // this helper breaks.
        Field field = MusicService.class.getDeclaredField("mediaSession");
        field.setAccessible(true);
        MediaSession session = (MediaSession) ((MediaSessionCompat) field.get(service.get())).getMediaSession();
        // mCbStub is a private field of the platform's MediaSession. Calling its onMediaButton
        // delivers the key the way a system caller would, through the session's callback path.
        Field stubField = MediaSession.class.getDeclaredField("mCbStub");
        stubField.setAccessible(true);
        Object stub = stubField.get(session);
        stub.getClass().getMethod("onMediaButton", String.class, int.class, int.class, Intent.class, int.class,
                ResultReceiver.class).invoke(stub, "com.android.systemui", 0, 0, mediaButton(keyCode), 0, null);
        runServices();
    }

    @Test
    public void asksForStorageThenListsSongsInTitleOrder() {
        shadowOf(app).denyPermissions(STORAGE);
        open();
        PermissionsRequest asked = shadowOf(music).getLastRequestedPermission();
        assertArrayEquals(new String[]{STORAGE}, asked.requestedPermissions);
        // Without the permission the list stays empty. After the grant and its result it fills in
        // title order, with the first song marked.
        assertEquals(Arrays.asList(), songs());
        shadowOf(app).grantPermissions(STORAGE);
        music.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        idle();
        assertEquals(Arrays.asList("Apple Song*", "Moon River", "Zebra Walk"), songs());
    }

    @Test
    public void tappingASongPlaysItAndPlayPauses() throws Exception {
        open();
        tapSong(1);
        assertPlayer("Moon River", State.STARTED);
        View play = music.findViewById(R.id.playback);
        // Waits for the timer to mark play as selected before pausing, so the pause checks a
        // started state.
        await(play::isSelected);
        tap(R.id.playback);
        assertPlayer("Moon River", State.PAUSED);
        assertFalse(play.isSelected());
        tap(R.id.playback);
        assertPlayer("Moon River", State.STARTED);
    }

    @Test
    public void previousAndNextWrapInCycleMode() {
        open();
        tapSong(0);
        // The default mode wraps in both directions. Previous from the first song goes to Zebra
        // Walk, and next from the last returns to Apple Song.
        tap(R.id.play_leftend);
        assertPlayer("Zebra Walk", State.STARTED);
        assertEquals(Arrays.asList("Apple Song", "Moon River", "Zebra Walk*"), songs());
        tap(R.id.play_rightend);
        assertPlayer("Apple Song", State.STARTED);
        assertEquals(Arrays.asList("Apple Song*", "Moon River", "Zebra Walk"), songs());
    }

    @Test
    public void draggingTheBarSeeks() throws Exception {
        open();
        tapSong(0);
        SeekBar bar = music.findViewById(R.id.music_seekbar);
        // The timer sets the bar's maximum to the song's length in seconds, here 180.
        await(() -> bar.getMax() == 180);
        Finger.press(bar, 90);
        runServices();
        // Progress must be over 80 and equal the player's position in whole seconds. The label
        // shows it as 01:ss with ss = progress - 60, so 90 gives 01:30.
        assertTrue(bar.getProgress() > 80);
        assertEquals(bar.getProgress(), player.getCurrentPosition() / 1000);
        assertEquals(String.format("01:%02d", bar.getProgress() - 60), text(R.id.current_time));
    }

    @Test
    public void playModeDecidesWhatFollowsATrack() {
        open();
        tapSong(0);
        tap(R.id.play_mode); // one
        // 180 s of looper time runs through a 3-minute song. In mode one the same song must start
        // again near 0.
        idleFor(180000);
        assertPlayer("Apple Song", State.STARTED);
        assertTrue(player.getCurrentPosition() < 1000); // from the start again (screen frames move the clock a little)
        // Clicks move the mode from one to random and then to cycle, after which the next song
        // follows at the end.
        tap(R.id.play_mode); // random
        tap(R.id.play_mode); // cycle
        idleFor(180000);
        assertPlayer("Moon River", State.STARTED);
    }

    @Test
    public void progressTimerUpdatesLabelsAndBarEverySecond() throws Exception {
        open();
        tapSong(0);
        SeekBar bar = music.findViewById(R.id.music_seekbar);
        // idleFor moves the player's clock 3 s. await then waits in real time for the timer to
        // post 00:03.
        idleFor(3000);
        await(() -> text(R.id.current_time).equals("00:03"));
        // the rows hold a music_time too: the label beside the bar
        assertEquals("03:00", ((TextView) ((View) bar.getParent()).findViewById(R.id.music_time)).getText().toString());
        assertEquals(180, bar.getMax());
        assertEquals(3, bar.getProgress());
        idleFor(1000);
        await(() -> text(R.id.current_time).equals("00:04"));
        assertEquals(4, bar.getProgress());
    }

    @Test
    public void mediaKeysReachTheServiceThroughReceiverAndSession() throws Exception {
        open();
        tapSong(0);
        app.sendBroadcast(mediaButton(KeyEvent.KEYCODE_HEADSETHOOK));
        runServices();
        assertPlayer("Apple Song", State.PAUSED);
        sessionKey(KeyEvent.KEYCODE_MEDIA_PLAY);
        assertPlayer("Apple Song", State.STARTED);
        sessionKey(KeyEvent.KEYCODE_MEDIA_PAUSE);
        assertPlayer("Apple Song", State.PAUSED);
        sessionKey(KeyEvent.KEYCODE_MEDIA_NEXT);
        assertPlayer("Moon River", State.STARTED);
        sessionKey(KeyEvent.KEYCODE_MEDIA_PREVIOUS);
        assertPlayer("Apple Song", State.STARTED);
    }

    @Test
    public void volumePanelSetsPhoneAndSpeakerVolume() throws Exception {
        AudioManager audio = app.getSystemService(AudioManager.class);
        // 6 of 15 shows as 6 * 100 / 15 = 40 on the bar. Pressing 80 sets 80 * 15 / 100 = 12 on
        // the phone, and the speaker gets 32 * 12 / 15 = 25.6, rounded to 26. Volume up gives 13,
        // shown as 86.7, rounded to 87.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 6, 0); // of 15
        open();
        tapSong(0);
        await(() -> MusicManager.getInstance().isPlaying());
        clickText(music, R.string.volume);
        assertEquals(View.VISIBLE, music.findViewById(R.id.volume_panel).getVisibility());
        SeekBar bar = music.findViewById(R.id.volume_seekbar);
        assertEquals(40, bar.getProgress());
        Finger.press(bar, 80);
        idleFor(50);
        assertEquals(12, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(26, speaker.volume); // 32 * 12 / 15
        music.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        assertEquals(13, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(87, bar.getProgress());
    }

    @Test
    public void playIndexProgressAndModeOutliveTheService() throws Exception {
        open();
        tapSong(1);
        tap(R.id.play_mode); // one
        idleFor(5000);
        // The progress recorded here, at least 5000 ms, must come back after the service is
        // destroyed. A new activity and service reload Moon River paused at that same position, in
        // mode 1.
        await(() -> MusicManager.getInstance().getProgress() >= 5000);
        int progress = MusicManager.getInstance().getProgress();
        service.destroy();
        service = null;

        music = start(MusicActivity.class);
        runServices();
        assertPlayer("Moon River", State.PAUSED);
        assertEquals(progress, player.getCurrentPosition());
        assertEquals(1, MusicManager.getInstance().getPlayMode());
        await(() -> text(R.id.current_time).equals("00:05"));
        assertEquals(Arrays.asList("Apple Song", "Moon River*", "Zebra Walk"), songs());
    }

    @Test
    public void stoppingThePausedServiceReleasesThePlayer() throws Exception {
        open();
        tapSong(0);
        await(music.findViewById(R.id.playback)::isSelected);
        tap(R.id.playback);
        assertPlayer("Apple Song", State.PAUSED);
        service.destroy();
        service = null;
        // END is the state the shadow reports for a released player.
        assertEquals(State.END, shadowOf(player).getState());
    }

    @Test
    public void recordStartsStopsAndShowsTheSpeakersTime() {
        open();
        tap(R.id.record_btn);
        idleFor(50);
        assertTrue(speaker.recording);
        assertEquals("Recording (00:00)", text(R.id.record_play_text));
        // Before the report the label reads mm:ss. The speaker's 3645 s shows as 01:00:45, that is
        // 3600 s plus 45 s.
        speaker.report(0x0A, 0x01, 0x3D, 0x0E, 0, 0); // 3645 s
        idleFor(30);
        assertEquals("Recording (01:00:45)", text(R.id.record_play_text));
        tap(R.id.record_btn);
        idleFor(50);
        assertFalse(speaker.recording);
        assertEquals("Record", text(R.id.record_play_text));
    }

    @Test
    public void nextRepeatsInOneModeAndStaysInTheListInRandomMode() {
        open();
        tapSong(1);
        tap(R.id.play_mode); // one
        idleFor(2000);
        tap(R.id.play_rightend);
        assertPlayer("Moon River", State.STARTED);
        // In mode one, next restarts the same song from its start. In random mode, each of twelve
        // nexts must keep the index within 0 to 2, with the loaded file matching the current
        // music.
        assertTrue(player.getCurrentPosition() < 1000);
        tap(R.id.play_mode); // random
        for (int i = 0; i < 12; i++) {
            tap(R.id.play_rightend);
            int index = MusicManager.getInstance().getPlayIndex();
            assertTrue(index >= 0 && index < 3);
            assertPlayer(MusicManager.getInstance().getCurrentMusic().getTitle(), State.STARTED);
        }
    }
}
