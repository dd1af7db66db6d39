/*
 * Runs the same two tests once per source row. Each row gives the source number the speaker
 * reports, the home-screen button for it, the screen the app must open, and how many 07 02, 08 04
 * and 0B 00 frames the app sends after connecting. The first test goes from the home connect
 * button through the scan screen's result to the reported source's screen. The second connects
 * while the speaker plays another card source, then presses this row's button.
 */
package com.wellarix.soundboxblecontrol_android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.wellarix.soundboxblecontrol_android.activity.BleScanActivity;
import com.wellarix.soundboxblecontrol_android.activity.FMActivity;
import com.wellarix.soundboxblecontrol_android.activity.InterfaceActivity;
import com.wellarix.soundboxblecontrol_android.activity.MainActivity;
import com.wellarix.soundboxblecontrol_android.activity.MusicActivity;
import com.wellarix.soundboxblecontrol_android.activity.TFCardActivity;
import com.wellarix.soundboxblecontrol_android.activity.UActivity;
import com.wellarix.standin.SpeakerStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;
import java.util.Collection;

/**
 * Home screen and sources: for each of the five sources, connecting while the speaker plays it
 * and switching to it with its button open its screen.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class SourceScreenTest extends AppTestBase {

    /**
     * Each row's int array is compared in that frame order: FM's 2 means two 08 04 frames, and USB
     * and TF each send one 07 02.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "source {0}")
    public static Collection<Object[]> sources() {
        // source, its button, its screen, how often the app sent 07 02 / 08 04 / 0B 00 after connecting
        return Arrays.asList(new Object[][]{
                {SpeakerStandIn.SOURCE_BT, R.string.source_bluetooth, MusicActivity.class, new int[]{0, 1, 0}},
                {SpeakerStandIn.SOURCE_AUX, R.string.source_aux, InterfaceActivity.class, new int[]{0, 1, 1}},
                {SpeakerStandIn.SOURCE_FM, R.string.source_fm, FMActivity.class, new int[]{0, 2, 0}},
                {SpeakerStandIn.SOURCE_USB, R.string.source_usb, UActivity.class, new int[]{1, 1, 0}},
                {SpeakerStandIn.SOURCE_TF, R.string.source_tf, TFCardActivity.class, new int[]{1, 1, 0}},
        });
    }

    private final int source;
    private final int button;
    private final Class<? extends Activity> screen;
    private final int[] queries;

    /**
     * The runner calls this with one row's four values for each run.
     */
    public SourceScreenTest(int source, int button, Class<? extends Activity> screen, int[] queries) {
        this.source = source;
        this.button = button;
        this.screen = screen;
        this.queries = queries;
    }

    @Test
    public void connectingFromHomeOpensTheReportedSource() {
        speaker.source = source;
        MainActivity main = start(MainActivity.class);
        clickText(main, R.string.main_connect);
        // Connect must launch the scan screen for a result; the request is kept so the answer can
        // be delivered against it.
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(BleScanActivity.class.getName(), request.intent.getComponent().getClassName());

        // A scan on the scan screen sets up the Bluetooth core; the screen answers and closes.
        ActivityController<BleScanActivity> scan = Robolectric.buildActivity(BleScanActivity.class, request.intent).setup();
        click(scan.get(), R.id.ble_scan);
        scan.pause().stop().destroy();
        // The answer carries result code 2 and the speaker's address under idString, as a device
        // picked on the scan screen.
        shadowOf(main).receiveResult(request.intent, 2, new Intent().putExtra("idString", SpeakerStandIn.ADDRESS));
        // 2100 ms of idle covers the connection and the queries that follow it before anything is
        // checked.
        idleFor(2100);

        assertTrue(speaker.isConnected());
        // Exactly one 05 frame must be sent for the connection.
        assertEquals(1, speaker.frames(0x05).size());
        assertEquals(screen.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertArrayEquals(queries, new int[]{speaker.frames(0x07, 0x02).size(), speaker.frames(0x08, 0x04).size(),
                speaker.frames(0x0B, 0x00).size()});
    }

    @Test
    public void sourceButtonSwitchesAndFinishesThePreviousScreen() {
        // The speaker plays from the TF card (the USB disk when switching to the TF card).
        boolean toTf = source == SpeakerStandIn.SOURCE_TF;
        speaker.source = toTf ? SpeakerStandIn.SOURCE_USB : SpeakerStandIn.SOURCE_TF;
        MainActivity main = start(MainActivity.class);
        connectSpeaker();
        // Starting on the other card source means every row changes source, TF included.
        Class<? extends Activity> before = toTf ? UActivity.class : TFCardActivity.class;
        Activity previous = next(main, before);
        idleFor(200);

        // Pressing this row's button must set the speaker's source, open its screen and finish the
        // screen shown before.
        clickText(main, button);
        idleFor(30);

        assertEquals(source, speaker.source);
        assertEquals(screen.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(previous.isFinishing());
        // Only for source numbers below SOURCE_USB is the last 09 00 frame checked, and it must
        // carry four zero bytes after its header.
        if (source < SpeakerStandIn.SOURCE_USB) {
            assertArrayEquals(new int[]{0x09, 0x00, 0, 0, 0, 0}, speaker.last(0x09, 0x00));
        }
    }
}
