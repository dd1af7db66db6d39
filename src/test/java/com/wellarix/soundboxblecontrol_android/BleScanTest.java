/*
 * Checks the scan screen against the SpeakerStandIn speaker: the permission panel shown until scan
 * and connect permissions are granted, the scan spinner, picking a found speaker whose address
 * goes back to the home screen to connect, swipe-to-delete of a connected speaker, and a saved
 * speaker restored after the core singleton is cleared. Helpers open the scan screen from home,
 * hand its result back as the system would, and read list rows after a short looper run so the
 * list has laid them out.
 */
package com.wellarix.soundboxblecontrol_android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.wellarix.ble.BleDeviceHandler;
import com.wellarix.ble.core.handler.DeviceHandlerBase;
import com.wellarix.ble2.BleDevice;
import com.wellarix.ble2.BleManager;
import com.wellarix.soundboxblecontrol_android.activity.BleScanActivity;
import com.wellarix.soundboxblecontrol_android.activity.MainActivity;
import com.wellarix.standin.SpeakerStandIn;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;

/**
 * Finding, connecting and deleting a speaker on the scan screen.
 */
public class BleScanTest extends AppTestBase {

    /**
     * The two runtime permissions the scan screen asks for; tests deny or grant them on the
     * application shadow, overriding the grant made in the shared set-up.
     */
    private static final String[] BT = {Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT};

    // A phone is in touch mode once the user has tapped; out of it the list selects its first
    // row by itself, and selecting a row picks that device.
    @Before
    public void touchMode() {
        // Set before each test so the list keeps no selection and only explicit clicks pick a
        // device.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
    }

    @Test
    public void permissionsAskedThenDeniedOrGranted() {
        shadowOf(app).denyPermissions(BT);
        BleScanActivity scan = start(BleScanActivity.class);
        View permissions = scan.findViewById(R.id.permission_layout);
        assertEquals(View.VISIBLE, permissions.getVisibility());
        assertEquals(View.GONE, scan.findViewById(R.id.ble_scan).getVisibility());

        click(scan, R.id.grant_permission_button);
        ShadowActivity.PermissionsRequest asked = shadowOf(scan).getLastRequestedPermission();
        assertNotNull(asked);
        // The dialog result is delivered by hand; two denials must toast and leave the panel
        // shown.
        scan.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertEquals("Permission denied", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, permissions.getVisibility());

        click(scan, R.id.grant_permission_button);
        // The grant is made before the result is delivered so the app's permission state matches
        // the result; the first request's code and permission list are reused.
        shadowOf(app).grantPermissions(BT);
        scan.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertEquals(View.GONE, permissions.getVisibility());
        assertEquals(View.VISIBLE, scan.findViewById(R.id.ble_scan).getVisibility());
        assertEquals(View.VISIBLE, scan.findViewById(R.id.list_dev).getVisibility());
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void scanShowsSpinnerAndFoundSpeaker() {
        BleScanActivity scan = start(BleScanActivity.class);
        // the layout's 18sp, at 2 pixels a dp
        assertEquals(36, ((TextView) ((ViewGroup) scan.findViewById(R.id.ble_scan)).getChildAt(1)).getTextSize(), 0.5);
        click(scan, R.id.ble_scan);
        View spinner = ((ViewGroup) scan.findViewById(R.id.ble_scan)).getChildAt(0);
        assertEquals(View.VISIBLE, spinner.getVisibility());
        assertNotNull(spinner.getAnimation());

        // One looper run after advertising puts the speaker in row 0 as Found; the 10 s idle lets
        // the scan end, which hides the spinner and clears its animation.
        speaker.advertise();
        idle();
        assertEquals("Found", status(row(scan, 0)));
        idleFor(10000);
        assertEquals(View.INVISIBLE, spinner.getVisibility());
        assertNull(spinner.getAnimation());
    }

    @Test
    public void tappingFoundSpeakerReturnsItAndHomeConnects() {
        MainActivity main = start(MainActivity.class);
        BleScanActivity scan = openScan(main);
        click(scan, R.id.ble_scan);
        speaker.advertise();
        idle();
        row(scan, 0).findViewById(R.id.dev_container).performClick();
        assertTrue(scan.isFinishing());
        // Choosing a row finishes the screen with result code 2 and the speaker's address under
        // "idString".
        assertEquals(2, shadowOf(scan).getResultCode());
        assertEquals(SpeakerStandIn.ADDRESS, shadowOf(scan).getResultIntent().getStringExtra("idString"));

        returnResult(main, scan);
        assertTrue(speaker.isConnected());
        assertEquals(SpeakerStandIn.NAME + " connected", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void swipeAndDeleteDisconnectsAndEmptiesList() {
        connectSpeaker();
        BleScanActivity scan = start(BleScanActivity.class);
        idle();
        View row = row(scan, 0);
        assertEquals("Connected", status(row));
        ListView list = scan.findViewById(R.id.list_dev);
        // The finger starts 10 px from the row's right edge at mid-height and moves left in 20 px
        // steps to 400 px, entering through the window as Finger.touch does; 300 ms then lets the
        // swipe settle so the right-side menu shows.
        int y = row.getHeight() / 2, x = row.getWidth() - 10;
        Finger.touch(list, MotionEvent.ACTION_DOWN, x, y);
        for (int dx = 20; dx <= 400; dx += 20) {
            Finger.touch(list, MotionEvent.ACTION_MOVE, x - dx, y);
        }
        Finger.touch(list, MotionEvent.ACTION_UP, x - 400, y);
        idleFor(300);
        assertEquals(View.VISIBLE, row.findViewById(R.id.device_right).getVisibility());

        // Delete disconnects the speaker and drops it from the list, so the adapter holds no rows.
        row.findViewById(R.id.delete_right).performClick();
        idle();
        assertEquals(SpeakerStandIn.NAME + " disconnected", ShadowToast.getTextOfLatestToast());
        assertEquals(0, list.getAdapter().getCount());
        assertFalse(speaker.isConnected());
    }

    @Test
    public void savedSpeakerComesBackAfterRestart() throws Exception {
        connectSpeaker();
        // Saving, clearing the DeviceHandlerBase instance and initialising again acts as an app
        // restart; restoreDevices brings the speaker back as a disconnected entry whose saved name
        // the list shows.
        BleManager.getInstance().saveDevices();
        Field core = DeviceHandlerBase.class.getDeclaredField("instance");
        core.setAccessible(true);
        core.set(null, null);
        BleManager.getInstance().initialize(app, new BleDeviceHandler());
        BleManager.getInstance().restoreDevices();

        MainActivity main = start(MainActivity.class);
        BleScanActivity scan = openScan(main);
        assertEquals(BleDevice.ConnectionState.disconnect, BleManager.getInstance().getDevice(SpeakerStandIn.ADDRESS).getState());
        assertEquals(SpeakerStandIn.NAME, ((TextView) row(scan, 0).findViewById(R.id.dev_name)).getText().toString());
        // The restored entry takes the same result path as a freshly found speaker and connects.
        row(scan, 0).findViewById(R.id.dev_container).performClick();
        returnResult(main, scan);
        assertTrue(speaker.isConnected());
    }

    private BleScanActivity openScan(MainActivity main) {
        ArrayList<View> found = new ArrayList<>();
        // The connect control has no id, so it is found by its text; the first match is clicked
        // and next() checks the scan screen was started.
        main.getWindow().getDecorView().findViewsWithText(found, main.getString(R.string.main_connect), View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
        return next(main, BleScanActivity.class);
    }

    // Hands the scan screen's result to the home screen, as the system does once it has finished.
    private static void returnResult(MainActivity main, BleScanActivity scan) {
        // The scan screen's starting intent is passed as the request, with its result code and
        // data; 50 ms lets the home screen act on it.
        shadowOf(main).receiveResult(scan.getIntent(), shadowOf(scan).getResultCode(), shadowOf(scan).getResultIntent());
        idleFor(50);
    }

    private static View row(BleScanActivity scan, int index) {
        // A short looper run lets the list lay out its rows; getChildAt counts visible children,
        // so index 0 is the first row on screen.
        idleFor(20);
        View row = ((ListView) scan.findViewById(R.id.list_dev)).getChildAt(index);
        assertNotNull("no row " + index, row);
        return row;
    }

    private static String status(View row) {
        // Reads Found for a scanned speaker and Connected for a linked one.
        return ((TextView) row.findViewById(R.id.dev_status)).getText().toString();
    }
}
