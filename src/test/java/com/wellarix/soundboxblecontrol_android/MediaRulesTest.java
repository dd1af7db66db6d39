package com.wellarix.soundboxblecontrol_android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.wellarix.ble.BleDeviceHandler;
import com.wellarix.ble2.BleDevice;
import com.wellarix.soundboxblecontrol_android.model.DeviceNameDecoder;
import com.wellarix.standin.SpeakerStandIn;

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
        handler.handleReceivedData(device, SpeakerStandIn.frame(0x09, 0x00, 0x04, 0, 1, 0, 'A', 'b'));
        handler.handleReceivedData(device, SpeakerStandIn.frame(0x09, 0x00, 0x01, 1, 2, 0, 'R', 0, 0xED, 0));
        handler.handleReceivedData(device, SpeakerStandIn.frame(0x09, 0x00, 0x04, 1, 2, 0, 'o', 0));
        assertEquals("Ab", name(1));
        assertEquals("Río", name(2));

        // A complete name sent again replaces the old one.
        handler.handleReceivedData(device, SpeakerStandIn.frame(0x09, 0x00, 0x04, 0, 1, 0, 'C'));
        assertEquals("C", name(1));
    }

    @Test
    public void shortOrForeignFramesChangeNothing() {
        handler.handleReceivedData(device, new byte[]{(byte) 0xAB, 0x01});
        byte[] foreign = SpeakerStandIn.frame(0x09, 0x05, 2, 0);
        foreign[0] = (byte) 0xAA;
        handler.handleReceivedData(device, foreign);
        // Track info without status and mode, a track report without its index.
        handler.handleReceivedData(device, SpeakerStandIn.frame(0x09, 0x02, 1, 0, 3, 0, 0, 0, 180, 0));
        handler.handleReceivedData(device, SpeakerStandIn.frame(0x09, 0x05));
        assertTrue(device.getObjects().isEmpty());
    }

    @SuppressWarnings("unchecked")
    private String name(int index) {
        return ((Map<Integer, DeviceNameDecoder>) device.getObject("key_musics_temp")).get(index).decodeName();
    }
}
