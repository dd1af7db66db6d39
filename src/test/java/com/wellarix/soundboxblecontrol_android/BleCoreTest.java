/*
 * Checks, on Robolectric's main looper with virtual time, how the app reacts when Bluetooth is
 * switched off under an open screen, plus core rules the screens rely on: one speaker at a time,
 * queued versus immediate writes, and notifications handled on the main thread. Each test drives
 * BleManager directly or through a started activity, then checks frames the SpeakerStandIn speaker
 * received, toasts, posted events or activity results.
 */
package com.wellarix.soundboxblecontrol_android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Message;

import com.wellarix.ble.BleDeviceHandler;
import com.wellarix.ble.FrameBuilder;
import com.wellarix.ble2.BleDevice;
import com.wellarix.ble2.BleManager;
import com.wellarix.event.BleEvent;
import com.wellarix.soundboxblecontrol_android.activity.BluetoothEnableActivity;
import com.wellarix.soundboxblecontrol_android.activity.MainActivity;
import com.wellarix.standin.SpeakerStandIn;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import de.greenrobot.event.EventBus;

/**
 * Bluetooth turned off under a screen, and the core's rules the screens rest on.
 */
public class BleCoreTest extends AppTestBase {

    @Test
    public void bluetoothOffAsksOnceAndEnablingScansAfterOneSecond() {
        BleManager.getInstance().initialize(app, new BleDeviceHandler());
        MainActivity main = start(MainActivity.class);
        // The looper's clock starts near 0: let it pass the 4 s guard against asking twice.
        idleFor(4000);
        // Registered after the 4 s idle, so only events from the switch-off onward are recorded.
        Events events = new Events();
        EventBus.getDefault().register(events);

        bluetoothOff();
        // The second switch-off falls inside the guard, so exactly one enable request is started;
        // the null check below proves there is no second one.
        bluetoothOff();
        IntentForResult asked = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, asked.intent.getAction());
        assertNull(shadowOf(main).getNextStartedActivityForResult());

        // The adapter must read as enabled before the result arrives, as it would once the user
        // agreed.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(main).receiveResult(asked.intent, Activity.RESULT_OK, null);
        // The scan starts about one second after the result: not yet at 900 ms, but by 1100 ms.
        idleFor(900);
        assertFalse(events.codes.contains(BleEvent.BLE_SCAN_START.getCode()));
        idleFor(200);
        assertTrue(events.codes.contains(BleEvent.BLE_SCAN_START.getCode()));
        // and the scan keeps running
        assertFalse(events.codes.contains(BleEvent.BLE_SCAN_END.getCode()));
        assertFalse(main.isFinishing());
    }

    @Test
    public void decliningBluetoothClosesTheScreen() {
        BleManager.getInstance().initialize(app, new BleDeviceHandler());
        BluetoothEnableActivity screen = start(BluetoothEnableActivity.class);
        idleFor(4000);
        bluetoothOff();
        IntentForResult asked = shadowOf(screen).getNextStartedActivityForResult();
        assertNotNull(asked);
        shadowOf(screen).receiveResult(asked.intent, Activity.RESULT_CANCELED, null);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void secondSpeakerIsRefusedWhileOneIsConnected() {
        connectSpeaker();
        start(MainActivity.class);
        // With one speaker connected, connecting another address only toasts and creates no device
        // record for it.
        BleManager.getInstance().connect("C0:FF:EE:00:56:78");
        assertEquals("超出可使用的设备数量!", ShadowToast.getTextOfLatestToast());
        assertNull(BleManager.getInstance().getDevice("C0:FF:EE:00:56:78"));
    }

    @Test
    public void sendDataQueuesInOrderWhileWriteDataWritesAtOnce() {
        connectSpeaker();
        BleDevice device = BleManager.getInstance().getDevice(SpeakerStandIn.ADDRESS);
        List<byte[]> frames = speaker.frames();
        int before = frames.size();
        byte[] first = FrameBuilder.buildFunctionQuery(), second = FrameBuilder.buildFmInfoQuery();
        byte[] now = FrameBuilder.buildMediaStatusQuery();
        // Right after these calls two frames have arrived, the first queued one and the immediate
        // write; the second queued one follows once the looper runs, giving the order first, now,
        // second.
        BleManager.getInstance().sendData(device, first);
        BleManager.getInstance().sendData(device, second);
        BleManager.getInstance().writeData(device, now);
        assertEquals(before + 2, frames.size());
        idleFor(50);
        assertArrayEquals(first, frames.get(before));
        assertArrayEquals(now, frames.get(before + 1));
        assertArrayEquals(second, frames.get(before + 2));
    }

    @Test
    public void notificationReachesHandlerOnMainThread() throws Exception {
        connectSpeaker();
        BleDevice device = BleManager.getInstance().getDevice(SpeakerStandIn.ADDRESS);
        // Right after the report the stored volume still reads its earlier 16; only once the main
        // looper runs does the handler store 25.
        speaker.reportFromStack(0x05, 0xE0, 0x00, 0x04, 0x00, SpeakerStandIn.SOURCE_BT, 32, 25);
        assertEquals(16, device.getObject("key_music_volume_current_temp"));
        idle();
        assertEquals(25, device.getObject("key_music_volume_current_temp"));
    }

    private void bluetoothOff() {
        // The adapter is disabled before the broadcast so the app sees Bluetooth off when it
        // checks; idle() delivers the broadcast.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        idle();
    }

    // Records the app's events, as a screen that listens to them would see them.
    public static class Events {
        final List<Integer> codes = new ArrayList<>();

        /**
         * EventBus 2 finds this method by its name and calls it on the main thread for each posted
         * Message; only the what code is kept.
         */
        public void onEventMainThread(Message msg) {
            codes.add(msg.what);
        }
    }
}
