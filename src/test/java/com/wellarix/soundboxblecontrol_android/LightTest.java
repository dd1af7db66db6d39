/*
 * Drives the light screen and checks the frames the speaker receives: 0D 02 for colours from the
 * wheels and presets, 0D 03 for brightness, 0D 01 for power and 0D 04 for scenarios. Speaker
 * reports (0D 00) must move the bar and power button back. Each test begins in openLight, which
 * connects, starts LightCtrlActivity and waits for the wheels. After every touch the test idles
 * the looper, so frames have reached the speaker before their counts or last values are read.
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
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;
import com.wellarix.soundboxblecontrol_android.activity.LightCtrlActivity;
import com.wellarix.soundboxblecontrol_android.activity.LightScenarioActivity;
import com.wellarix.soundboxblecontrol_android.activity.views.SquareContainer;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The light screen and its scenarios, against the speaker stand-in.
 */
@Config(qualifiers = "w360dp-h640dp")
public class LightTest extends AppTestBase {

    private LightCtrlActivity light;
    private TabLayout tabs;

    @Before
    public void openLight() {
        connectSpeaker();
        light = start(LightCtrlActivity.class);
        // Tab 0 shows the colour wheel, the colour presets and the scenario button. Tab 1 shows
        // the white wheel and the white presets and hides the scenario button.
        tabs = light.findViewById(R.id.color_type_select);
        // the wheels take their padding 10 ms after they are made
        idleFor(20);
    }

    /**
     * Both pickers hold a child with id img_color_rang. Searching inside the picker's own id picks
     * the ring of that wheel.
     */
    private View ring(int pickerId) {
        return light.findViewById(pickerId).findViewById(R.id.img_color_rang);
    }

    // The colour the ring image has under this point of the ring view, as a 0D 02 frame.
    private static int[] colourAt(View ring, float x, float y) {
        Bitmap bitmap = ((BitmapDrawable) ((ImageView) ring).getDrawable()).getBitmap();
        // Scales view coordinates by bitmap size over view size. For example, a 300 px view over a
        // 600 px bitmap maps x = 150.7 to column 150 * 600 / 300 = 300. The cast to int applies to
        // x before the multiply, and integer division drops any remainder.
        int pixel = bitmap.getPixel((int) x * bitmap.getWidth() / ring.getWidth(), (int) y * bitmap.getHeight() / ring.getHeight());
        return new int[]{0x0D, 0x02, Color.red(pixel), Color.green(pixel), Color.blue(pixel)};
    }

    @Test
    public void wheelSendsTheColourUnderTheFingerRateLimitedWhileMovingAndOnRelease() {
        View ring = ring(R.id.color_picker);
        // c is the centre on both axes, so the ring view is taken to be square. c + 40 lies on the
        // ring, since that touch sends a frame.
        float c = ring.getWidth() / 2f;
        Finger.touch(ring, ACTION_DOWN, c + 40, c);
        idle();
        // ACTION_DOWN sends a frame at once. The MOVE straight after it sends nothing, so the
        // count stays at 1.
        assertEquals(1, speaker.frames(0x0D, 0x02).size());
        Finger.touch(ring, ACTION_MOVE, c + 50, c);
        idle();
        assertEquals(1, speaker.frames(0x0D, 0x02).size());
        // After 300 ms of looper time, a MOVE may send again.
        idleFor(300);
        Finger.touch(ring, ACTION_MOVE, c + 60, c + 10);
        idle();
        assertEquals(2, speaker.frames(0x0D, 0x02).size());
        // Releasing sends the final point as well, making three frames. The last one must carry
        // the pixel under (c + 60, c + 10).
        Finger.touch(ring, ACTION_UP, c + 60, c + 10);
        idleFor(30);
        assertEquals(3, speaker.frames(0x0D, 0x02).size());
        int[] colour = colourAt(ring, c + 60, c + 10);
        assertArrayEquals(colour, speaker.last(0x0D, 0x02));
        // The speaker keeps the received colour in its red, green and blue fields. Comparing
        // packed rgb values checks all three together.
        assertEquals(Color.rgb(colour[2], colour[3], colour[4]), Color.rgb(speaker.red, speaker.green, speaker.blue));
        // the cursor stands under the finger
        View cursor = light.findViewById(R.id.img_picker);
        int[] at = new int[2], finger = new int[2];
        cursor.getLocationInWindow(at);
        ring.getLocationInWindow(finger);
        // The cursor's centre, in window coordinates, must sit within 1 px of the finger's point
        // on the ring.
        assertEquals(finger[0] + c + 60, at[0] + cursor.getWidth() / 2f, 1);
        assertEquals(finger[1] + c + 10, at[1] + cursor.getHeight() / 2f, 1);
    }

    @Test
    public void tabsSwitchBetweenColourAndWhiteWheelAndHideScenariosOnWhite() {
        View scenario = light.findViewById(R.id.light_btn_scenario);
        tabs.getTabAt(1).view.performClick();
        idle();
        assertEquals(View.INVISIBLE, scenario.getVisibility());
        View white = ring(R.id.color_picker_white);
        float c = white.getWidth() / 2f;
        // The same point, 30 px above the centre, has different colours on the two wheels. So the
        // last frame shows which wheel's colour was sent.
        int[] whiteColour = colourAt(white, c, c - 30);
        int[] colour = colourAt(ring(R.id.color_picker), c, c - 30);
        assertFalse(Arrays.equals(colour, whiteColour));
        // A drag whose start and end are the same point acts as a tap at that point.
        Finger.drag(white, c, c - 30, c, c - 30);
        idleFor(30);
        assertArrayEquals(whiteColour, speaker.last(0x0D, 0x02));

        tabs.getTabAt(0).view.performClick();
        idle();
        assertEquals(View.VISIBLE, scenario.getVisibility());
        // After switching back to tab 0, the same touch must now send the colour wheel's colour,
        // not the white one.
        Finger.drag(white, c, c - 30, c, c - 30);
        idleFor(30);
        assertArrayEquals(colour, speaker.last(0x0D, 0x02));
    }

    @Test
    public void eachPresetButtonSendsItsColour() {
        // pressed counts the buttons across both panels. Each press must add exactly one 0D 02
        // frame, so the frame count equals the 11 buttons.
        int pressed = 0;
        for (int tab = 0; tab < 2; tab++) {
            tabs.getTabAt(tab).view.performClick();
            idle();
            ViewGroup panel = light.findViewById(tab == 0 ? R.id.sel_panel_colors : R.id.sel_panel_white);
            assertEquals(View.VISIBLE, panel.getVisibility());
            for (int i = 0; i < panel.getChildCount(); i++, pressed++) {
                View button = panel.getChildAt(i);
                button.performClick();
                idleFor(30);
                // Each preset button's ColorDrawable background is the colour the speaker must
                // hold after the press.
                assertEquals(((ColorDrawable) button.getBackground()).getColor(), Color.rgb(speaker.red, speaker.green, speaker.blue));
            }
        }
        assertEquals(11, pressed);
        assertEquals(pressed, speaker.frames(0x0D, 0x02).size());
    }

    @Test
    public void brightnessBarSendsItsLevel() {
        SeekBar bar = light.findViewById(R.id.light_brightness_seekbar);
        Finger.slide(bar, 12, false);
        idleFor(30);
        // The level travels as the third value of the 0D 03 frame.
        assertArrayEquals(new int[]{0x0D, 0x03, 12}, speaker.last(0x0D, 0x03));
        assertEquals(12, speaker.brightness);
        assertEquals(12, bar.getProgress());
    }

    @Test
    public void powerTogglesAndTheSpeakersLightReportSetsBarAndPower() {
        View power = light.findViewById(R.id.btn_power);
        SeekBar bar = light.findViewById(R.id.light_brightness_seekbar);
        power.performClick();
        idleFor(30);
        // The first click turns the light off with 0D 01 0. While the light is off, the power
        // button shows as selected.
        assertArrayEquals(new int[]{0x0D, 0x01, 0}, speaker.last(0x0D, 0x01));
        assertFalse(speaker.lightOn);
        assertTrue(power.isSelected());
        power.performClick();
        idleFor(30);
        assertTrue(speaker.lightOn);
        assertFalse(power.isSelected());

        // the speaker's own light button: off, brightness 3
        speaker.report(0x0D, 0x00, 0, 10, 20, 30, 3, 0);
        idleFor(30);
        assertEquals(3, bar.getProgress());
        assertTrue(power.isSelected());
        // The first value after 0D 00 is the on/off flag and the fifth is the brightness. Here the
        // light is on with brightness 15, so the bar reads 15 and power is unselected.
        speaker.report(0x0D, 0x00, 1, 10, 20, 30, 15, 0);
        idleFor(30);
        assertEquals(15, bar.getProgress());
        assertFalse(power.isSelected());
    }

    @Test
    public void scenarioButtonOpensTwelveNamedTilesAndATapSendsItsPosition() {
        click(light, R.id.light_btn_scenario);
        LightScenarioActivity scenes = next(light, LightScenarioActivity.class);
        idle();
        GridView grid = scenes.findViewById(R.id.grid_view);
        List<String> names = new ArrayList<>();
        // The names are read from the grid's laid-out children. So all twelve tiles must fit on
        // the w360dp-h640dp screen set by @Config.
        for (int i = 0; i < grid.getChildCount(); i++) {
            names.add(((TextView) grid.getChildAt(i).findViewById(R.id.scenario_item_name)).getText().toString());
        }
        assertEquals(Arrays.asList("Rainbow Breath", "Rainbow", "Heartbeat Breathing", "Red Breathing",
                "Green Breathing", "Blue Breathing", "Alerter", "Stars", "Diffuse Colour Breathing", "Green Heart",
                "Mountain", "Music"), names);

        // Tiles 7, 0 and 11 cover a middle tile and both ends. Each tap must send 0D 04 with the
        // tile's position, and the speaker stores it as scenario.
        for (int tile : new int[]{7, 0, 11}) {
            View view = grid.getChildAt(tile);
            Finger.drag(view, view.getWidth() / 2f, view.getHeight() / 2f, view.getWidth() / 2f, view.getHeight() / 2f);
            idleFor(200);
            assertArrayEquals(new int[]{0x0D, 0x04, tile}, speaker.last(0x0D, 0x04));
            assertEquals(tile, speaker.scenario);
        }
    }

    // Rules the wheel rests on.
    @Test
    public void squareTakesTheSmallerSideWhateverTheModes() {
        SquareContainer square = new SquareContainer(light, null);
        // Width is EXACTLY 300 and height AT_MOST 1000. The result 300x300 shows the smaller side
        // wins.
        square.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST));
        assertEquals("300x300", square.getMeasuredWidth() + "x" + square.getMeasuredHeight());
    }

    @Test
    public void wheelIgnoresTouchesOffTheRing() {
        View ring = ring(R.id.color_picker);
        // (2, 2) is a corner of the square view, off the ring, and x = -20 lies left of the view.
        // Neither touch may send a colour frame.
        Finger.drag(ring, 2, 2, 2, 2);
        Finger.drag(ring, -20, ring.getHeight() / 2f, -20, ring.getHeight() / 2f);
        idleFor(30);
        assertEquals(0, speaker.frames(0x0D, 0x02).size());
    }
}
