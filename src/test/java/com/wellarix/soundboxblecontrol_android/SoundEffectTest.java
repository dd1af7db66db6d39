/*
 * Drives the sound effect screen through real view events, then checks both the frames the speaker
 * received and what the views show. Setup gives the speaker a volume range before connecting, then
 * opens SoundEffectActivity, which lands on the music page. Helpers find a page by fragment type,
 * switch to the mic tab, turn knobs by touching clock positions and read rows of labels. Each
 * action is followed by idle or idleFor so queued sends finish before asserting, and speaker.last
 * picks the newest frame starting with the given bytes. The last tests cover the DSP screen and
 * view rules: knob clamping, swipe gating and bars that send on release.
 */
package com.wellarix.soundboxblecontrol_android;

import static android.view.MotionEvent.ACTION_DOWN;
import static android.view.MotionEvent.ACTION_MOVE;
import static android.view.MotionEvent.ACTION_UP;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.internal.ForegroundLinearLayout;
import com.google.android.material.tabs.TabLayout;
import com.wellarix.soundboxblecontrol_android.activity.SoundEffectActivity;
import com.wellarix.soundboxblecontrol_android.activity.SoundEffectDSPActivity;
import com.wellarix.soundboxblecontrol_android.activity.fragment.MicEffectFragment;
import com.wellarix.soundboxblecontrol_android.activity.fragment.VoiceEffectFragment;
import com.wellarix.soundboxblecontrol_android.activity.views.KnobsControlView;
import com.wellarix.soundboxblecontrol_android.activity.views.SlideCtrlViewPager;
import com.wellarix.soundboxblecontrol_android.activity.views.VerticalSeekBar;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The sound effect screen, its music and mic pages and the DSP screen, against the speaker
 * stand-in.
 */
@Config(qualifiers = "w360dp-h640dp")
public class SoundEffectTest extends AppTestBase {

    /**
     * Seekbar ids for the eight music EQ bands, matched index for index with MUSIC_LABELS and with
     * the order of values in the EQ frame.
     */
    private static final int[] MUSIC_BARS = {R.id.seekbar_0, R.id.seekbar_1, R.id.seekbar_2, R.id.seekbar_3,
            R.id.seekbar_4, R.id.seekbar_5, R.id.seekbar_6, R.id.seekbar_7};
    private static final int[] MUSIC_LABELS = {R.id.seekbar_value_0, R.id.seekbar_value_1, R.id.seekbar_value_2,
            R.id.seekbar_value_3, R.id.seekbar_value_4, R.id.seekbar_value_5, R.id.seekbar_value_6, R.id.seekbar_value_7};
    /**
     * The mic page has four EQ bands and reuses ids 0, 2, 3 and 6 of the same naming; this order
     * is the order of the four values in the mic EQ frame.
     */
    private static final int[] MIC_BARS = {R.id.seekbar_0, R.id.seekbar_2, R.id.seekbar_3, R.id.seekbar_6};
    private static final int[] MIC_LABELS = {R.id.seekbar_value_0, R.id.seekbar_value_2, R.id.seekbar_value_3, R.id.seekbar_value_6};

    private SoundEffectActivity effect;
    /**
     * Top tabs of the effect screen currently under test; it must be reassigned whenever a new
     * screen is started, because micPage clicks through it.
     */
    private TabLayout pages;

    @Before
    public void openEffects() {
        // Set before connecting so the app reads this range when it connects; the volume knob test
        // expects max 40 and value 22 from here.
        speaker.volumeMax = 40;
        speaker.volume = 22;
        connectSpeaker();
        effect = start(SoundEffectActivity.class);
        idle();
        pages = effect.findViewById(R.id.tablayout);
    }

    /**
     * Returns the root view of the first attached fragment of the given type, and fails with the
     * class name if there is none, so a missing page fails here and not as a null view later.
     */
    private View page(Class<? extends Fragment> type) {
        for (Fragment fragment : effect.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return fragment.getView();
            }
        }
        throw new AssertionError(type.getSimpleName());
    }

    private View micPage() {
        // Tab 0 is the mic page; idle lets the pager settle before the fragment is looked up.
        pages.getTabAt(0).view.performClick();
        idle();
        return page(MicEffectFragment.class);
    }

    // Puts a finger on a knob at a clock position (12 o'clock at the top), lifts it at another.
    private static void turn(View knob, int fromHour, int toHour) {
        // The move jumps straight to the target with no points in between, and the release happens
        // at that same spot.
        Finger.touch(knob, ACTION_DOWN, clockX(knob, fromHour), clockY(knob, fromHour));
        Finger.touch(knob, ACTION_MOVE, clockX(knob, toHour), clockY(knob, toHour));
        Finger.touch(knob, ACTION_UP, clockX(knob, toHour), clockY(knob, toHour));
    }

    private static float clockX(View knob, int hour) {
        // Points lie on a circle whose radius is 40% of the view size, around its centre. Hour 3
        // gives sin(π/2) = 1, so x = 0.9 × width; hour 9 gives 0.1 × width; hours 0 and 6 keep x
        // at the centre.
        return knob.getWidth() / 2f + (float) Math.sin(Math.PI * hour / 6) * knob.getWidth() * 0.4f;
    }

    private static float clockY(View knob, int hour) {
        // Cosine is subtracted because screen y grows downward: hour 0 gives y = 0.1 × height at
        // the top, hour 6 gives 0.9 × height, and hours 3 and 9 stay at the vertical centre.
        return knob.getHeight() / 2f - (float) Math.cos(Math.PI * hour / 6) * knob.getHeight() * 0.4f;
    }

    private static void click(View page, int id) {
        page.findViewById(id).performClick();
        // 30 ms of idle time lets the click's send reach the speaker before the caller asserts.
        idleFor(30);
    }

    private static String labels(View page, int[] ids) {
        StringBuilder text = new StringBuilder();
        for (int id : ids) {
            // Labels are joined with single spaces and trimmed, so eight zero labels read "0 0 0 0
            // 0 0 0 0".
            text.append(((TextView) page.findViewById(id)).getText()).append(' ');
        }
        return text.toString().trim();
    }

    @Test
    public void opensOnTheMusicPageAndTheTabsSwitchPages() {
        ViewPager pager = effect.findViewById(R.id.container);
        // Index 1 is the music page and index 0 the mic page. Visibility is checked with
        // getGlobalVisibleRect because both fragments stay attached while off-screen.
        assertEquals(1, pager.getCurrentItem());
        assertEquals("Music", pages.getTabAt(pages.getSelectedTabPosition()).getText());
        assertTrue(page(VoiceEffectFragment.class).getGlobalVisibleRect(new Rect()));
        assertFalse(page(MicEffectFragment.class).getGlobalVisibleRect(new Rect()));

        micPage();
        assertEquals(0, pager.getCurrentItem());
        assertTrue(page(MicEffectFragment.class).getGlobalVisibleRect(new Rect()));
        assertFalse(page(VoiceEffectFragment.class).getGlobalVisibleRect(new Rect()));
    }

    @Test
    public void volumeKnobTakesTheSpeakersMaxAndVolumeAndTurningSetsIt() {
        KnobsControlView volume = page(VoiceEffectFragment.class).findViewById(R.id.control_0);
        assertEquals(40, volume.getMaxValue());
        assertEquals(22, volume.getValue());
        // 12 o'clock is the middle of the arc, 3 o'clock 225 of its 270 degrees
        turn(volume, 0, 3);
        idleFor(50);
        // With max 40, 225/270 of the arc is 33.3, which gives 33; the 09 03 00 01 frame carries
        // it as its last byte, and the knob shows the same value.
        assertEquals(33, speaker.volume);
        assertArrayEquals(new int[]{0x09, 0x03, 0x00, 0x01, 33}, speaker.last(0x09, 0x03));
        assertEquals(33, volume.getValue());
    }

    @Test
    public void bassAndTrebleKnobsAndTheirButtonsSetThem() {
        View music = page(VoiceEffectFragment.class);
        click(music, R.id.btn_add_1);
        assertEquals(9, speaker.bass);
        click(music, R.id.btn_minus_2);
        assertEquals(7, speaker.treble);
        // Bass lifted at 3 o'clock (225/270 of the arc) gives 20 and treble lifted at 9 o'clock
        // (45/270) gives 4, both consistent with a span of 24 steps; bass goes out in 07 01 01 and
        // treble in 07 01 02.
        turn(music.findViewById(R.id.control_1), 0, 3);
        idleFor(30);
        assertArrayEquals(new int[]{0x07, 0x01, 0x01, 20}, speaker.last(0x07, 0x01, 0x01));
        turn(music.findViewById(R.id.control_2), 0, 9);
        idleFor(30);
        assertArrayEquals(new int[]{0x07, 0x01, 0x02, 4}, speaker.last(0x07, 0x01, 0x02));
        assertEquals(20, speaker.bass);
        assertEquals(4, speaker.treble);
    }

    @Test
    public void presetTabsSendTheirIndex() {
        TabLayout presets = page(VoiceEffectFragment.class).findViewById(R.id.tablayout);
        // 0 comes last so that tab is picked after another one, not while it may still be the
        // selected tab; each pick sends 07 01 03 with the tab index, and the speaker stores it as
        // eqPreset.
        for (int index : new int[]{1, 2, 3, 4, 5, 0}) {
            presets.getTabAt(index).view.performClick();
            idleFor(30);
            assertArrayEquals(new int[]{0x07, 0x01, 0x03, index}, speaker.last(0x07, 0x01, 0x03));
            assertEquals(index, speaker.eqPreset);
        }
    }

    @Test
    public void musicEqBarsSendAllEightBandsAndResetSendsZeros() {
        View music = page(VoiceEffectFragment.class);
        for (int band = 0; band < 8; band++) {
            // Progress band × 3 runs from 0 to 21, and the app sends progress minus 12: band 0
            // goes out as -12 (0xF4 as an unsigned byte) and band 7 as 9.
            Finger.slide(music.<SeekBar>findViewById(MUSIC_BARS[band]), band * 3, true);
        }
        idleFor(30);
        // All eight bands arrive in one 07 00 04 frame, with negatives as two's-complement bytes.
        assertArrayEquals(new int[]{0x07, 0x00, 0x04, 0xF4, 0xF7, 0xFA, 0xFD, 0, 3, 6, 9}, speaker.last(0x07, 0x00, 0x04));
        assertArrayEquals(new int[]{0xF4, 0xF7, 0xFA, 0xFD, 0, 3, 6, 9}, speaker.musicEq);
        assertEquals("-12 -9 -6 -3 0 3 6 9", labels(music, MUSIC_LABELS));

        // Reset zeroes every band both on the speaker and in the labels.
        click(music, R.id.btn_reset);
        assertArrayEquals(new int[8], speaker.musicEq);
        assertEquals("0 0 0 0 0 0 0 0", labels(music, MUSIC_LABELS));
    }

    @Test
    public void micKnobsButtonsAndTheSpeakersMicReports() {
        View mic = micPage();
        // Single-level reports under 07 01 carry an index and a level; the knob values asserted
        // next tie index 0 to the mic, 2 to echo and 3 to guitar.
        speaker.report(0x07, 0x01, 0, 10);
        speaker.report(0x07, 0x01, 2, 6);
        speaker.report(0x07, 0x01, 3, 4);
        idleFor(30);
        KnobsControlView micKnob = mic.findViewById(R.id.control_0);
        KnobsControlView echo = mic.findViewById(R.id.control_1);
        KnobsControlView guitar = mic.findViewById(R.id.control_2);
        assertEquals("10 6 4", micKnob.getValue() + " " + echo.getValue() + " " + guitar.getValue());

        // Each press moves its level by one, so 10, 6, 4 become 11, 5, 5.
        click(mic, R.id.btn_add_0);
        click(mic, R.id.btn_minus_1);
        click(mic, R.id.btn_add_2);
        assertEquals("11 5 5", speaker.mic + " " + speaker.echo + " " + speaker.guitar);

        // Levels follow where the finger lifts, not the values the buttons just set. Echo at 12
        // o'clock, the arc midpoint, gives 12; guitar at 9 o'clock gives 4, as the treble knob
        // does.
        turn(micKnob, 0, 3);
        turn(echo, 3, 0);
        turn(guitar, 0, 9);
        idleFor(30);
        assertEquals("13 12 4", speaker.mic + " " + speaker.echo + " " + speaker.guitar);
        // The echo level goes out in a 07 00 02 frame.
        assertArrayEquals(new int[]{0x07, 0x00, 0x02, 12}, speaker.last(0x07, 0x00, 0x02));
        assertEquals("13 12 4", micKnob.getValue() + " " + echo.getValue() + " " + guitar.getValue());
    }

    @Test
    public void micKnobsOpenAtTheLevelsTheSpeakerReportedBefore() {
        // all levels: mic 10, echo 6, guitar 4
        speaker.report(0x07, 0xFF, 22, 12, 12, 10, 6, 4, 0, 0);
        idleFor(30);
        // A fresh screen is started after the report, so its knobs must open at the levels the app
        // kept, not from a live update; pages is refreshed because micPage uses it.
        effect = start(SoundEffectActivity.class);
        idle();
        pages = effect.findViewById(R.id.tablayout);
        View mic = micPage();
        assertEquals("10 6 4", mic.<KnobsControlView>findViewById(R.id.control_0).getValue() + " "
                + mic.<KnobsControlView>findViewById(R.id.control_1).getValue() + " "
                + mic.<KnobsControlView>findViewById(R.id.control_2).getValue());
    }

    @Test
    public void micEqFourBandsAndReset() {
        View mic = micPage();
        // Same offset of 12 as the music bars: 5, 10, 17 and 24 become -7, -2, 5 and 12, sent in
        // one 07 01 05 frame as 0xF9, 0xFE, 5, 12.
        int[] progress = {5, 10, 17, 24};
        for (int band = 0; band < 4; band++) {
            Finger.slide(mic.<SeekBar>findViewById(MIC_BARS[band]), progress[band], true);
        }
        idleFor(30);
        assertArrayEquals(new int[]{0x07, 0x01, 0x05, 0xF9, 0xFE, 5, 12}, speaker.last(0x07, 0x01, 0x05));
        assertEquals("-7 -2 5 12", labels(mic, MIC_LABELS));

        click(mic, R.id.btn_reset);
        assertArrayEquals(new int[4], speaker.micEq);
        assertEquals("0 0 0 0", labels(mic, MIC_LABELS));
    }

    @Test
    public void effectToggleFollowsClicksAndTheSpeaker() {
        View mic = micPage();
        // The first click selects the toggle and sends 1 in 07 01 01; the second clears it and
        // sends 0.
        View toggle = mic.findViewById(R.id.tablayout_btn_0);
        click(mic, R.id.tablayout_btn_0);
        assertTrue(toggle.isSelected());
        assertArrayEquals(new int[]{0x07, 0x01, 0x01, 1}, speaker.last(0x07, 0x01, 0x01));
        click(mic, R.id.tablayout_btn_0);
        assertFalse(toggle.isSelected());
        assertArrayEquals(new int[]{0x07, 0x01, 0x01, 0}, speaker.last(0x07, 0x01, 0x01));

        // all levels, with the mic effect on
        speaker.report(0x07, 0xFF, 22, 12, 12, 8, 6, 4, 1, 0);
        // The byte after the guitar level in this all-levels report is 1, and that alone must turn
        // the toggle selected, with no click.
        idleFor(30);
        assertTrue(toggle.isSelected());
    }

    @Test
    public void dspButtonOpensTheDspScreen() {
        click(micPage(), R.id.tablayout_btn_1);
        next(effect, SoundEffectDSPActivity.class);
    }

    @Test
    public void dspSwitchesTabsAndBarsSendTheirFrames() {
        // The DSP screen is started directly here, not through the effect screen.
        SoundEffectDSPActivity dsp = start(SoundEffectDSPActivity.class);
        idle();
        click(dsp, R.id.dsp_magic_switch);
        click(dsp, R.id.dsp_mix_switch);
        click(dsp, R.id.verb_switch);
        idleFor(30);
        // the stand-in keys DSP values by group.parameter, the group flag frame by its group
        assertEquals("1 1 1", speaker.dsp.get("0.0") + " " + speaker.dsp.get("1.0") + " " + speaker.dsp.get("group2"));

        TabLayout voices = dsp.findViewById(R.id.dsp_magic_tablayout);
        // Each voice tab sends 07 01 04 01 01 followed by its index; 0 is picked last, after
        // another tab.
        for (int voice : new int[]{1, 2, 3, 4, 0}) {
            voices.getTabAt(voice).view.performClick();
            idleFor(30);
            assertArrayEquals(new int[]{0x07, 0x01, 0x04, 0x01, 0x01, voice}, speaker.last(0x07, 0x01, 0x04, 0x01, 0x01));
        }

        int[] bars = {R.id.dsp_magic_value_seekbar, R.id.dsp_mix_value_seekbar, R.id.dsp_mix_inteval_seekbar};
        int[] labels = {R.id.dsp_magic_value_text, R.id.dsp_mix_value_text, R.id.dsp_mix_interval_value_text};
        String[] keys = {"1.2", "0.1", "0.2"};
        // Unlike the EQ bars, these bars send and show their progress unchanged: slid to 5, 9 and
        // 16, the stored values and the labels read 5, 9 and 16.
        int[] values = {5, 9, 16};
        for (int i = 0; i < 3; i++) {
            Finger.slide(dsp.<SeekBar>findViewById(bars[i]), values[i], false);
            idleFor(30);
            // Paired by index: key 1.2 holds the magic value, 0.1 the mix value and 0.2 the mix
            // interval.
            assertEquals(values[i], (int) speaker.dsp.get(keys[i]));
            assertEquals(String.valueOf(values[i]), dsp.<TextView>findViewById(labels[i]).getText().toString());
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void foregroundLinearLayoutDrawsItsForegroundOverItsChildren() {
        // The Material view needs a themed context; native graphics mode makes draw write real
        // pixels into the bitmap.
        ContextThemeWrapper context = new ContextThemeWrapper(app, R.style.AppTheme);
        ForegroundLinearLayout layout = new ForegroundLinearLayout(context,
                Robolectric.buildAttributeSet().addAttribute(android.R.attr.foreground, "#80FF0000").build());
        View child = new View(context);
        child.setBackgroundColor(Color.BLUE);
        layout.addView(child, new ViewGroup.LayoutParams(20, 20));
        layout.measure(View.MeasureSpec.makeMeasureSpec(40, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(40, View.MeasureSpec.EXACTLY));
        // The child is 20 by 20 inside a 40 by 40 layout, so pixel (10, 10) lies over the child
        // and (30, 30) beside it.
        layout.layout(0, 0, 40, 40);
        Bitmap bitmap = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        layout.draw(new Canvas(bitmap));

        int overChild = bitmap.getPixel(10, 10);
        int besideChild = bitmap.getPixel(30, 30);
        // Over the child, the half-transparent red mixes with blue, so both channels exceed 100.
        // Beside it only red shows and blue stays 0, which shows the foreground covers the whole
        // layout and is drawn after the children.
        assertTrue(Color.red(overChild) > 100 && Color.blue(overChild) > 100);
        assertTrue(Color.red(besideChild) > 100 && Color.blue(besideChild) == 0);
    }

    // Rules the jobs rest on.
    @Test
    public void pagesSwipeOnlyWithSlideOn() {
        SlideCtrlViewPager pager = effect.findViewById(R.id.container);
        // The drag starts on the first child of the volume knob's parent. A rightward drag of 80%
        // of the pager width leaves the pager on page 1 while slide is off, and moves it to page 0
        // after setSlide(true).
        View label = ((ViewGroup) page(VoiceEffectFragment.class).findViewById(R.id.control_0).getParent()).getChildAt(0);
        float x = label.getWidth() / 2f, y = label.getHeight() / 2f;
        Finger.drag(label, x, y, x + pager.getWidth() * 0.8f, y);
        idle();
        assertEquals(1, pager.getCurrentItem());
        pager.setSlide(true);
        Finger.drag(label, x, y, x + pager.getWidth() * 0.8f, y);
        idle();
        assertEquals(0, pager.getCurrentItem());
    }

    @Test
    public void knobStopsAtItsRangeEnds() {
        View music = page(VoiceEffectFragment.class);
        KnobsControlView volume = music.findViewById(R.id.control_0);
        // past 3 o'clock into the gap at the bottom: the max end, not the min
        turn(volume, 3, 5);
        click(music, R.id.btn_add_0);
        assertEquals(40, volume.getValue());
        assertEquals(40, speaker.volume);
        turn(volume, 9, 7);
        click(music, R.id.btn_minus_0);
        assertEquals(0, volume.getValue());
        assertEquals(0, speaker.volume);
    }

    @Test
    public void eqBarDragSendsOnReleaseOnlyAndLabelsFollowTheRelease() {
        View music = page(VoiceEffectFragment.class);
        VerticalSeekBar bar = music.findViewById(R.id.seekbar_0);
        // Counts the 07 00 04 frames already sent, so the checks below see only sends from this
        // drag.
        int sent = speaker.frames(0x07, 0x00, 0x04).size();
        float x = bar.getWidth() / 2f;
        // The touch starts at the y for progress 12, shown as label 0, and moves to the y for
        // progress 22.
        Finger.touch(bar, ACTION_DOWN, x, Finger.at(bar, 12, true));
        Finger.touch(bar, ACTION_MOVE, x, Finger.at(bar, 22, true));
        idleFor(30);
        assertEquals(22, bar.getProgress());
        // While the finger is down, progress already reads 22, yet no frame has been sent and the
        // label still shows 0.
        assertEquals(sent, speaker.frames(0x07, 0x00, 0x04).size());
        assertEquals("0", labels(music, new int[]{R.id.seekbar_value_0}));
        Finger.touch(bar, ACTION_UP, x, Finger.at(bar, 22, true));
        idleFor(30);
        // The release sends exactly one frame, and the label updates to 22 − 12 = 10.
        assertEquals(sent + 1, speaker.frames(0x07, 0x00, 0x04).size());
        assertEquals("10", labels(music, new int[]{R.id.seekbar_value_0}));
    }
}
