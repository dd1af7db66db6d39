/*
 * Checks the FM radio and AUX screens against the SpeakerStandIn speaker, which records each frame
 * the app writes and can report values back. Each test connects on the home screen, picks a source
 * there and opens the screen the app starts, then drives buttons, presets and seek bars, checking
 * both the frames sent, grouped by their first bytes, and what the screen shows. FM frequencies
 * travel in hundredths of a MHz, so 101.1 MHz is 10110, and the bar's progress is the frequency in
 * tenths minus 875.
 */
package com.wellarix.soundboxblecontrol_android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.wellarix.soundboxblecontrol_android.activity.FMActivity;
import com.wellarix.soundboxblecontrol_android.activity.InterfaceActivity;
import com.wellarix.soundboxblecontrol_android.activity.MainActivity;
import com.wellarix.standin.SpeakerStandIn;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The FM radio and AUX screens against the speaker stand-in.
 */
public class FmAuxTest extends AppTestBase {

    /**
     * Set by enterFm; the preset helpers read it, so enterFm must run first.
     */
    private FMActivity fm;

    /**
     * Connects on the home screen (source Bluetooth) and picks a source there; the screen the
     * app opens is created before the speaker answers its entry query.
     */
    private <T extends Activity> T enter(int sourceButton, Class<T> screen) {
        MainActivity main = start(MainActivity.class);
        connectSpeaker();
        // Connecting from home opens the Bluetooth screen; taking its intent here leaves the
        // source's screen as the one next() finds.
        shadowOf(main).getNextStartedActivity(); // the Bluetooth screen opened on connecting
        idleFor(150); // a second source switch within 100 ms is ignored
        clickText(main, sourceButton);
        idleFor(30);
        T opened = next(main, screen);
        // Lets the speaker answer the screen's entry query so presets, frequency and controls are
        // filled before the test looks.
        idleFor(100);
        return opened;
    }

    private FMActivity enterFm() {
        return fm = enter(R.string.source_fm, FMActivity.class);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private List<String> presets() {
        GridView grid = fm.findViewById(R.id.fm_grid);
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            Button preset = grid.getChildAt(i).findViewById(R.id.fm_value);
            // A selected preset gets a trailing star, so whole lists compare as plain strings.
            shown.add(preset.getText() + (preset.isSelected() ? "*" : ""));
        }
        return shown;
    }

    private void tapPreset(int position) {
        ((GridView) fm.findViewById(R.id.fm_grid)).getChildAt(position).findViewById(R.id.fm_value).performClick();
        idleFor(50);
    }

    // The frequencies sent with 0x08 0x02 since `from` of them.
    private List<Integer> tuned(int from) {
        List<Integer> sent = new ArrayList<>();
        for (byte[] frame : speaker.frames(0x08, 0x02)) {
            int[] b = SpeakerStandIn.body(frame);
            // The frequency is two body bytes, low first: 10120 is 0x2788, sent as 0x88 then 0x27;
            // from is a count taken earlier, so only later frames are returned.
            sent.add(b[2] | b[3] << 8);
        }
        return sent.subList(from, sent.size());
    }

    @Test
    public void enteringFmShowsPresetsFrequencyAndCurrentPreset() {
        enterFm();
        assertEquals(Arrays.asList("87.5", "101.1*", "105.7"), presets());
        assertEquals("101.1 MHz", text(fm, R.id.fm_frequency_text));
        // 101.1 MHz is 1011 in tenths, so the bar sits at 1011 - 875 = 136.
        assertEquals(1011 - 875, ((SeekBar) fm.findViewById(R.id.fm_seekbar)).getProgress());
    }

    @Test
    public void draggingTheBarTunesAtMostEvery200msAndOnRelease() {
        enterFm();
        SeekBar bar = fm.findViewById(R.id.fm_seekbar);
        int before = speaker.frames(0x08, 0x02).size();
        // Touching at progress -10 clamps the bar to 0, 87.5 MHz, and tunes at once; the move to
        // 300, past the track's end, clamps to the top, 108.0 MHz, shown but not sent within 200
        // ms of the last tune.
        Finger.touchBar(bar, MotionEvent.ACTION_DOWN, -10);
        Finger.touchBar(bar, MotionEvent.ACTION_MOVE, 300);
        assertEquals("108.0 MHz", text(fm, R.id.fm_frequency_text));
        idleFor(200);
        Finger.touchBar(bar, MotionEvent.ACTION_MOVE, 100);
        // After 200 ms the move to 100 is sent and the release sends it again; the frequency is
        // read back from the bar so the check does not rest on the touch landing exactly on 100,
        // which would give (100 + 875) * 10 = 9750.
        Finger.touchBar(bar, MotionEvent.ACTION_UP, 100);
        idleFor(50);
        int frequency = (bar.getProgress() + 875) * 10;
        assertEquals(Arrays.asList(8750, frequency, frequency), tuned(before));
        assertEquals(frequency, speaker.frequency);
        assertEquals(String.format("%.1f MHz", frequency / 100f), text(fm, R.id.fm_frequency_text));
    }

    @Test
    public void stepButtonsMoveByOneTenthWithinTheBand() {
        enterFm();
        SeekBar bar = fm.findViewById(R.id.fm_seekbar);
        int before = speaker.frames(0x08, 0x02).size();
        clickText(fm, R.string.fm_step_up);
        assertEquals("101.2 MHz", text(fm, R.id.fm_frequency_text));
        // Traced: step up sends 10120; the press at 300 sends 10800 on press and on release; step
        // up at the top stays at 10800 and is still sent; the press at -10 is not sent, its
        // release sends 8750; step down at the bottom sends 8750 again.
        Finger.press(bar, 300);
        clickText(fm, R.string.fm_step_up);
        Finger.press(bar, -10);
        clickText(fm, R.string.fm_step_down);
        idleFor(50);
        // each drag tunes on press and on release; the press at 87.5 comes within 200 ms
        assertEquals(Arrays.asList(10120, 10800, 10800, 10800, 8750, 8750), tuned(before));
        assertEquals("87.5 MHz", text(fm, R.id.fm_frequency_text));
    }

    @Test
    public void presetsAndPresetStepsTuneByIndex() {
        enterFm();
        tapPreset(2);
        // Grid positions count from zero but the 0x08 0x01 frame carries one more: position 2 goes
        // as 3.
        assertArrayEquals(new int[]{0x08, 0x01, 3}, speaker.last(0x08, 0x01));
        assertEquals(10570, speaker.frequency);
        assertEquals("105.7 MHz", text(fm, R.id.fm_frequency_text));
        assertEquals(Arrays.asList("87.5", "101.1", "105.7*"), presets());
        // At the last preset, next sends the same index again, making a second 0x08 0x01 frame
        // with channel 3; previous then moves to channel 2, 101.1 MHz.
        clickText(fm, R.string.fm_preset_next); // already the last: tuned again
        idleFor(50);
        assertEquals(2, speaker.frames(0x08, 0x01).size());
        assertEquals(3, speaker.channel);
        clickText(fm, R.string.fm_preset_previous);
        idleFor(50);
        assertEquals(2, speaker.channel);
        assertEquals("101.1 MHz", text(fm, R.id.fm_frequency_text));
        assertEquals(Arrays.asList("87.5", "101.1*", "105.7"), presets());
    }

    @Test
    public void scanClearsAndFillsPresetsAndStopsOnFm() {
        enterFm();
        View scan = fm.findViewById(R.id.fm_btn_scan);
        // Starting a scan empties the presets at once; the speaker's two stations appear after 400
        // ms.
        scan.performClick();
        idleFor(30);
        assertTrue(speaker.scanning);
        assertTrue(scan.isSelected());
        assertEquals(Arrays.asList(), presets());
        idleFor(400);
        assertEquals(Arrays.asList("90.1", "95.8"), presets());
        // Counted before stopping, so the test can show stopping sends no further 0x06 frame and
        // the source stays FM.
        int selects = speaker.frames(0x06).size();
        scan.performClick();
        idleFor(400);
        // Stopping sends 0x08 0x03 with 0 and keeps the stations already found.
        assertArrayEquals(new int[]{0x08, 0x03, 0}, speaker.last(0x08, 0x03));
        assertFalse(speaker.scanning);
        assertFalse(scan.isSelected());
        assertEquals(SpeakerStandIn.SOURCE_FM, speaker.source);
        assertEquals(selects, speaker.frames(0x06).size());
        assertEquals(Arrays.asList("90.1", "95.8"), presets());
    }

    @Test
    public void recordStartsStopsAndShowsTime() {
        enterFm();
        click(fm, R.id.record_btn);
        idleFor(50);
        assertTrue(speaker.recording);
        assertTrue(fm.findViewById(R.id.record_btn).isSelected());
        assertEquals("Recording (00:00)", text(fm, R.id.record_play_text));
        // The report carries 65 seconds, shown as 01:05.
        speaker.report(0x0A, 0x01, 65, 0, 0, 0);
        idleFor(30);
        assertEquals("Recording (01:05)", text(fm, R.id.record_play_text));
        click(fm, R.id.record_btn);
        idleFor(50);
        assertFalse(speaker.recording);
        assertFalse(fm.findViewById(R.id.record_btn).isSelected());
        assertEquals("Record", text(fm, R.id.record_play_text));
    }

    @Test
    public void recordWithoutTheFunctionIsHiddenAndOnlyToasts() {
        speaker.functions = 0x000400C0; // no FM recording (32)
        enterFm();
        View record = fm.findViewById(R.id.record_btn);
        // The record control is hidden but still takes a click, which only toasts and sends no
        // 0x0A frame.
        assertEquals(View.INVISIBLE, record.getVisibility());
        record.performClick();
        idleFor(50);
        assertEquals(fm.getString(R.string.func_not_supported), ShadowToast.getTextOfLatestToast());
        assertTrue(speaker.frames(0x0A).isEmpty());
    }

    @Test
    public void auxPlayTogglesAndFollowsTheSpeaker() {
        InterfaceActivity aux = enter(R.string.source_aux, InterfaceActivity.class);
        View play = aux.findViewById(R.id.aux_play);
        // AUX opens playing; a click sends 0x09 0x03 with 1, 0, 0 and the speaker stops.
        assertTrue(play.isSelected());
        play.performClick();
        idleFor(50);
        assertArrayEquals(new int[]{0x09, 0x03, 1, 0, 0}, speaker.last(0x09, 0x03));
        assertFalse(speaker.auxPlaying);
        assertFalse(play.isSelected());
        // A later report of 2 from the speaker selects play again without any click.
        speaker.report(0x0B, 0x00, 2, 0); // played again on the speaker itself
        idleFor(30);
        assertTrue(play.isSelected());
    }

    @Test
    public void auxRecordAndVolume() {
        InterfaceActivity aux = enter(R.string.source_aux, InterfaceActivity.class);
        click(aux, R.id.record_btn);
        idleFor(50);
        assertTrue(speaker.recording);
        assertEquals("Recording (00:00)", text(aux, R.id.record_play_text));
        click(aux, R.id.record_btn);
        idleFor(50);
        assertFalse(speaker.recording);
        assertEquals("Record", text(aux, R.id.record_play_text));

        clickText(aux, R.string.volume);
        assertEquals(View.VISIBLE, aux.findViewById(R.id.volume_panel).getVisibility());
        SeekBar bar = aux.findViewById(R.id.volume_seekbar);
        // The volume bar runs 0..32 and starts at the speaker's 16; pressing near 24 sets the
        // speaker to whatever progress the bar took, sent after 0, 1 in a 0x09 0x03 frame.
        assertEquals(32, bar.getMax());
        assertEquals(16, bar.getProgress());
        Finger.press(bar, 24);
        idleFor(50);
        assertNotEquals(16, speaker.volume);
        assertEquals(bar.getProgress(), speaker.volume);
        assertArrayEquals(new int[]{0x09, 0x03, 0, 1, speaker.volume}, speaker.last(0x09, 0x03));
        // A volume report from the speaker moves the bar with no touch.
        speaker.report(0x07, 0x00, 0x00, 5); // turned down on the speaker
        idleFor(30);
        assertEquals(5, bar.getProgress());
    }

    @Test
    public void stationListNeedsItsFirstPacketAndTheRightLength() {
        enterFm();
        // The scan start and stop empty the list; asked counts 0x08 0x05 frames so later ones can
        // be told apart.
        speaker.report(0x08, 0x03, 1); // a scan starts and stops: the list is emptied
        speaker.report(0x08, 0x03, 0);
        idleFor(30);
        int asked = speaker.frames(0x08, 0x05).size();
        // A packet arriving without its first one is dropped, so the list stays empty.
        speaker.report(0x08, 0x04, 0x04, 1, 0x2C, 0x24); // a last packet whose first was lost
        idleFor(30);
        assertEquals(Arrays.asList(), presets());
        speaker.report(0x08, 0x04, 0x01, 2, 0x2C, 0x24, 0xF0, 0x23);
        // Of these, the packet whose length disagrees with its count is dropped; three stations
        // shown and exactly one more 0x08 0x05 frame sent show the rest was accepted.
        speaker.report(0x08, 0x04, 0x04, 2, 0x9C, 0x27); // says two stations, holds one
        speaker.report(0x08, 0x04, 0x04, 1, 0x9C, 0x27);
        idleFor(80);
        assertEquals(Arrays.asList("92.6", "92.0*", "101.4"), presets()); // then FM info marks the current one
        assertEquals(asked + 1, speaker.frames(0x08, 0x05).size());
    }

    @Test
    public void presetStepsStayWithinThePresets() {
        enterFm();
        // From the first preset, previous re-sends index 1.
        tapPreset(0);
        clickText(fm, R.string.fm_preset_previous); // already the first: tuned again
        idleFor(50);
        assertArrayEquals(new int[]{0x08, 0x01, 1}, speaker.last(0x08, 0x01));
        speaker.report(0x08, 0x03, 1); // a scan empties the presets
        idleFor(30);
        int sent = speaker.frames(0x08, 0x01).size();
        // With the presets emptied by a scan report, neither step sends a 0x08 0x01 frame.
        clickText(fm, R.string.fm_preset_next);
        clickText(fm, R.string.fm_preset_previous);
        idleFor(50);
        assertEquals(sent, speaker.frames(0x08, 0x01).size());
    }
}
