package com.wellarix.soundboxblecontrol_android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.wellarix.ble.BleDeviceHandler;
import com.wellarix.ble2.BleDevice;
import com.wellarix.soundboxblecontrol_android.model.DeviceNameDecoder;

import org.junit.Test;

import java.util.Map;

/**
 * How BleDeviceHandler reads the speaker's file names and what it refuses.
 */
public class MediaRulesTest extends AppTestBase {

    private final BleDeviceHandler handler = new BleDeviceHandler();
    private final BleDevice device = new BleDevice();

    @Test
    public void fileNamesDecodeBothEncodingsAndJoinTheirPieces() {
        // 09 00 type enc i i name: type bit 0 first piece, bit 2 last; enc 0 ASCII, 1 two bytes a character.
        handler.handleReceivedData(device, frame(0x09, 0x00, 0x04, 0, 1, 0, 'A', 'b'));
        handler.handleReceivedData(device, frame(0x09, 0x00, 0x01, 1, 2, 0, 'R', 0, 0xED, 0));
        handler.handleReceivedData(device, frame(0x09, 0x00, 0x04, 1, 2, 0, 'o', 0));
        assertEquals("Ab", name(1));
        assertEquals("Río", name(2));

        // A complete name sent again replaces the old one.
        handler.handleReceivedData(device, frame(0x09, 0x00, 0x04, 0, 1, 0, 'C'));
        assertEquals("C", name(1));
    }

    @Test
    public void shortOrForeignFramesChangeNothing() {
        handler.handleReceivedData(device, new byte[]{(byte) 0xAB, 0x01});
        byte[] foreign = frame(0x09, 0x05, 2, 0);
        foreign[0] = (byte) 0xAA;
        handler.handleReceivedData(device, foreign);
        // Track info without status and mode, a track report without its index.
        handler.handleReceivedData(device, frame(0x09, 0x02, 1, 0, 3, 0, 0, 0, 180, 0));
        handler.handleReceivedData(device, frame(0x09, 0x05));
        assertTrue(device.getObjects().isEmpty());
    }

    @SuppressWarnings("unchecked")
    private String name(int index) {
        return ((Map<Integer, DeviceNameDecoder>) device.getObject("key_musics_temp")).get(index).decodeName();
    }

    // AB, the length, the body and the low byte of the sum of all before it.
    private static byte[] frame(int... body) {
        byte[] frame = new byte[body.length + 3];
        frame[0] = (byte) 0xAB;
        frame[1] = (byte) body.length;
        int sum = 0xAB + body.length;
        for (int i = 0; i < body.length; i++) {
            frame[i + 2] = (byte) body[i];
            sum += body[i];
        }
        frame[frame.length - 1] = (byte) sum;
        return frame;
    }
}
