/*
 * Runs the same tests against the USB disk and TF card screens, one run each through the
 * parameterized runner. A screen is reached in one of two ways. enter() connects first and clicks
 * the source button on the home screen. connectOnTheSource() sets the speaker's source before
 * connecting, so the app opens the screen itself. Tests then tap controls and check the 09 frames
 * the speaker receives, and make the speaker report state to check that the list, buttons, labels
 * and volume panel follow.
 */
package com.wellarix.soundboxblecontrol_android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.wellarix.ble.BleDeviceHandler;
import com.wellarix.ble2.BleManager;
import com.wellarix.soundboxblecontrol_android.activity.MainActivity;
import com.wellarix.soundboxblecontrol_android.activity.TFCardActivity;
import com.wellarix.soundboxblecontrol_android.activity.UActivity;
import com.wellarix.soundboxblecontrol_android.activity.adapter.MusicAdapter;
import com.wellarix.standin.SpeakerStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * The USB disk and TF card screens (the same code twice), entered from the home screen.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class MediaScreenTest extends AppTestBase {

    /**
     * name = "{2}" labels each run with the third element of its row, such as "TF card".
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{2}")
    public static Collection<Object[]> screens() {
        return Arrays.asList(new Object[][]{
                {R.string.source_usb, UActivity.class, "USB disk"},
                {R.string.source_tf, TFCardActivity.class, "TF card"},
        });
    }

    private final int button;
    private final Class<? extends Activity> type;
    private Activity screen;

    /**
     * Takes one row of screens(): the string id of the home-screen button and the activity class
     * that button must open.
     */
    public MediaScreenTest(int button, Class<? extends Activity> type, String name) {
        this.button = button;
        this.type = type;
    }

    // With the speaker connected, switches to the source on the home screen and lets it mount.
    private void enter() {
        // Copies the USB files to the TF card, so both runs expect the same three names.
        speaker.tfFiles = new ArrayList<>(speaker.usbFiles);
        connectSpeaker();
        MainActivity main = start(MainActivity.class);
        clickText(main, button);
        idleFor(30);
        screen = next(main, type);
        // Waits the speaker's mount time plus 100 ms, so the file list has been answered before
        // any test reads it.
        idleFor(SpeakerStandIn.MOUNT_MS + 100);
    }

    @Test
    public void enteringAsksTheFileListAndSelectsThePlayingTrack() {
        enter();
        // The entry query is the last 09 00 frame, and its whole body must match.
        assertArrayEquals(new int[]{0x09, 0x00, 1, 0, 3, 0}, speaker.last(0x09, 0x00));
        assertEquals(Arrays.asList("Morning.mp3", "Río.mp3", "Zebra.mp3"), names());
        assertEquals(0, selected());
        assertEquals("03:00", text(R.id.music_time));
    }

    // Connects with the speaker already on the source: the app opens the screen.
    private void connectOnTheSource() {
        speaker.tfFiles = new ArrayList<>(speaker.usbFiles);
        // Picks the speaker's source constant from the activity type of this run.
        speaker.source = type == UActivity.class ? SpeakerStandIn.SOURCE_USB : SpeakerStandIn.SOURCE_TF;
        MainActivity main = start(MainActivity.class);
        // Connects through BleManager directly, after MainActivity has started, so the home screen
        // is present when the connection comes and can open the source screen.
        BleManager.getInstance().initialize(app, new BleDeviceHandler());
        BleManager.getInstance().connect(SpeakerStandIn.ADDRESS);
        // The screen opens as the app starts it, before the answer to its entry query arrives.
        for (int i = 0; i < 500 && shadowOf(main).peekNextStartedActivity() == null; i++) {
            idleFor(5);
        }
        screen = next(main, type);
        idleFor(100);
    }

    @Test
    public void connectingWhileOnTheSourceFillsTheListFromTheEntryQuery() {
        speaker.track = 2;
        connectOnTheSource();
        assertEquals(Arrays.asList("Morning.mp3", "Río.mp3", "Zebra.mp3"), names());
        assertEquals(1, selected());
    }

    @Test
    public void singleModeWithNoTrackSelectedPlaysTheFirst() {
        // Track 0 leaves no row selected (-1). In play mode 1, next then asks for track 1 and
        // selects row 0.
        speaker.track = 0;
        speaker.playMode = 1;
        connectOnTheSource();
        assertEquals(-1, selected());
        click(screen, R.id.play_rightend);
        assertArrayEquals(new int[]{0x09, 0x05, 1, 0}, speaker.last(0x09, 0x05));
        assertEquals(0, selected());
    }

    @Test
    public void tappingATrackPlaysItAndPreviousNextStep() {
        enter();
        // The first track: previous stays on it.
        click(screen, R.id.play_leftend);
        assertArrayEquals(new int[]{0x09, 0x05, 1, 0}, speaker.last(0x09, 0x05));
        // The new length is set before the tap, so the label shows 245 s as 4 * 60 + 5, that is
        // 04:05.
        speaker.trackLength = 245;
        ListView list = screen.findViewById(R.id.list_view);
        // Builds the row for position 2 through the adapter and clicks it, which asks the speaker
        // for track 3.
        list.getAdapter().getView(2, null, list).performClick();
        idleFor(30);
        assertEquals(3, speaker.track);
        assertEquals("04:05", text(R.id.music_time));

        // The speaker moves on by itself: the list follows.
        speaker.report(0x09, 0x05, 2, 0);
        idleFor(30);
        assertEquals(1, selected());

        // From track 2, two nexts leave track 3 as the last request and row 2 selected.
        click(screen, R.id.play_rightend);
        click(screen, R.id.play_rightend);
        assertArrayEquals(new int[]{0x09, 0x05, 3, 0}, speaker.last(0x09, 0x05));
        assertEquals(2, selected());
        click(screen, R.id.play_leftend);
        idleFor(30);
        assertEquals(2, speaker.track);

        // Single mode: both directions play the same track again.
        click(screen, R.id.play_mode);
        idleFor(30);
        // sent is the count before the two clicks. The new frames sit at indexes sent and sent +
        // 1, and both must ask for track 2 again.
        int sent = speaker.frames(0x09, 0x05).size();
        click(screen, R.id.play_rightend);
        click(screen, R.id.play_leftend);
        List<byte[]> plays = speaker.frames(0x09, 0x05);
        assertEquals(sent + 2, plays.size());
        assertArrayEquals(new int[]{0x09, 0x05, 2, 0}, SpeakerStandIn.body(plays.get(sent)));
        assertArrayEquals(new int[]{0x09, 0x05, 2, 0}, SpeakerStandIn.body(plays.get(sent + 1)));
    }

    @Test
    public void longPressRepeatsFastForwardAndRewindUntilRelease() {
        enter();
        View next = screen.findViewById(R.id.play_rightend);
        // The counts are totals per direction: four fast-forward frames (09 07 00) for the 650 ms
        // hold, three rewind frames (09 07 01) for 350 ms. The 600 ms idle after each release
        // would let any further repeat into the count, so the exact totals also show that
        // repeating stopped.
        next.performLongClick();
        idleFor(650);
        release(next);
        idleFor(600);
        assertEquals(4, speaker.frames(0x09, 0x07, 0x00).size());

        View previous = screen.findViewById(R.id.play_leftend);
        previous.performLongClick();
        idleFor(350);
        release(previous);
        idleFor(600);
        assertEquals(3, speaker.frames(0x09, 0x07, 0x01).size());
        assertEquals(5, speaker.trackTime);
        assertEquals("00:05", text(R.id.current_time));
    }

    @Test
    public void draggingTheTimeBarSeeks() {
        enter();
        // The label changes as soon as the bar is pressed. The speaker's time only follows after
        // the looper runs.
        Finger.press(screen.findViewById(R.id.music_seekbar), 90);
        assertEquals("01:30", text(R.id.current_time));
        idleFor(30);
        assertEquals(90, speaker.trackTime);
    }

    @Test
    public void playPauseAndPlayModeFollowTheSpeaker() {
        enter();
        ImageButton play = screen.findViewById(R.id.playback);
        // A selected play button goes with playing. After the click the speaker holds playStatus 1
        // and the button is unselected. A report of 2 selects it again.
        assertTrue(play.isSelected());
        play.performClick();
        idleFor(30);
        assertEquals(1, speaker.playStatus);
        assertFalse(play.isSelected());
        speaker.report(0x09, 0x03, 2, 0, 0);
        idleFor(30);
        assertTrue(play.isSelected());

        ImageButton mode = screen.findViewById(R.id.play_mode);
        // Starting from mode 0, each click sends the next mode of the cycle 1, 2, 0.
        int[] modes = {1, 2, 0};
        for (int expected : modes) {
            mode.performClick();
            idleFor(30);
            assertEquals(expected, speaker.playMode);
        }
        // A speaker report of mode 1 switches the icon and also the app's own mode. So the next
        // click continues the cycle from 1 to 2.
        speaker.report(0x09, 0x04, 1);
        idleFor(30);
        assertEquals(R.mipmap.icon_music_one, shadowOf(mode.getDrawable()).getCreatedFromResId());
        mode.performClick();
        idleFor(30);
        assertEquals(2, speaker.playMode);
    }

    @Test
    public void volumePanelShowsAndSetsTheSpeakersVolume() {
        enter();
        View panel = screen.findViewById(R.id.volume_panel);
        SeekBar bar = screen.findViewById(R.id.volume_seekbar);
        clickText(screen, R.string.volume);
        assertEquals(View.VISIBLE, panel.getVisibility());
        // The bar spans 0 to 32 and starts at the speaker's 16.
        assertEquals(32, bar.getMax());
        assertEquals(16, bar.getProgress());
        Finger.press(bar, 24);
        idleFor(30);
        assertEquals(24, speaker.volume);
        idleFor(3000);
        assertEquals(View.INVISIBLE, panel.getVisibility());

        // The speaker's own volume knob.
        speaker.volume = 10;
        speaker.report(0x07, 0x00, 0x00, 10);
        idleFor(30);
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertEquals(10, bar.getProgress());
        idleFor(2900);
        assertEquals(View.VISIBLE, panel.getVisibility());
        idleFor(200);
        assertEquals(View.INVISIBLE, panel.getVisibility());
    }

    private List<String> names() {
        ListView list = screen.findViewById(R.id.list_view);
        List<String> names = new ArrayList<>();
        // Builds each row through the adapter, so rows that are not laid out on screen are read
        // too.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.music_name)).getText().toString());
        }
        return names;
    }

    private int selected() {
        ListView list = screen.findViewById(R.id.list_view);
        return ((MusicAdapter) list.getAdapter()).getSelectedPosition();
    }

    // A time label beside the time bar (the list's rows hold a music_time of their own).
    private String text(int id) {
        View bar = screen.findViewById(R.id.music_seekbar);
        // Searches in the bar's parent, so a row's music_time cannot be found instead.
        return ((TextView) ((View) bar.getParent()).findViewById(id)).getText().toString();
    }

    private static void release(View button) {
        long now = SystemClock.uptimeMillis();
        // An ACTION_UP at (1, 1), inside the button, ends the long press that performLongClick
        // started.
        button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
    }
}
