package com.wellarix.standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * STAND-IN for the Bluetooth LE speaker (a device, not rebuilt here). It drives Robolectric's
 * Bluetooth shadows so the app's own code runs unchanged: it advertises as "Bluetrum Speaker",
 * accepts the GATT connection, offers service ff12 with ff13 (write) and ff14 (notify), records
 * every frame the app writes and answers as ../shared/PROTOCOL.md says, from its own state.
 * Answers arrive LATENCY_MS after the frame (the air time), through the main looper; a test
 * idles the looper for them. Entering the USB or TF source reports the track after MOUNT_MS.
 */
public class SpeakerStandIn {

    public static final String ADDRESS = "C0:FF:EE:00:12:34";
    public static final String NAME = "Bluetrum Speaker";
    public static final long LATENCY_MS = 20;
    public static final long MOUNT_MS = 300;
    public static final long SCAN_STEP_MS = 200;

    private static final UUID SERVICE = uuid("ff12");
    private static final UUID WRITE = uuid("ff13");
    private static final UUID NOTIFY = uuid("ff14");
    private static final UUID CCC = uuid("2902");

    public static final int SOURCE_BT = 0, SOURCE_AUX = 1, SOURCE_FM = 2, SOURCE_USB = 3, SOURCE_TF = 4;

    // The speaker's state; public so a test can set it up or read what the app changed.
    public int functions = 0x000400E0; // FM (32), AUX (64) and Bluetooth (128) recording, AUX recording view
    public int source = SOURCE_BT;
    public int volumeMax = 32, volume = 16, bass = 12, treble = 12, eqPreset = 0;
    public int mic = 8, echo = 6, guitar = 4, micFirst = 0;
    public int[] musicEq = new int[8], micEq = new int[4];
    public final Map<String, Integer> dsp = new HashMap<>();
    public List<Integer> stations = new ArrayList<>(Arrays.asList(8750, 10110, 10570));
    public List<Integer> onAir = new ArrayList<>(Arrays.asList(9010, 9580, 10390));
    public int channel = 2, frequency = 10110;
    public boolean scanning, recording, recordPlaying, auxPlaying = true;
    public int recordTime;
    public List<String> usbFiles = new ArrayList<>(Arrays.asList("Morning.mp3", "Río.mp3", "Zebra.mp3"));
    public List<String> tfFiles = new ArrayList<>(Arrays.asList("Card One.mp3", "Card Two.mp3"));
    public int track = 1, trackTime, trackLength = 180, playStatus = 2, playMode = 0;
    public final int[][] timers = {{0}, {1, 7, 30, 22, 0}, {0, 8, 0, 9, 0}, {1, 6, 45}, {0, 12, 0}, {1, 21, 15}};
    public int[] clock;
    public boolean lightOn = true;
    public int red = 255, green = 255, blue = 255, brightness = 9, scenario = 0;

    private final List<byte[]> frames = new ArrayList<>();
    private final Handler air = new Handler(Looper.getMainLooper());
    private final BluetoothAdapter adapter;
    private final BluetoothDevice device;
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private BluetoothGattCharacteristic notify;

    /**
     * Turns the phone's Bluetooth on and puts the speaker in range.
     */
    public SpeakerStandIn() {
        adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        device = adapter.getRemoteDevice(ADDRESS);
        shadowOf(device).setName(NAME);
        shadowOf(device).setGattConnectionInterceptor(this::accept);
    }

    /**
     * Shows the speaker's advertisement to every scan the app is running.
     */
    public void advertise() {
        byte[] adv = {0x02, 0x01, 0x06};
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(adv), -50, 0L);
        for (ScanCallback callback : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
    }

    /**
     * The speaker drops the link (switched off or out of range).
     */
    public void dropLink() {
        shadowOf(gatt).notifyDisconnection(ADDRESS);
    }

    public boolean isConnected() {
        return gatt != null && shadowOf(gatt).isConnected();
    }

    /**
     * Every frame the app wrote, in order.
     */
    public List<byte[]> frames() {
        return frames;
    }

    /**
     * The frames whose bytes after the length start with these bytes, e.g. (0x09, 0x05).
     */
    public List<byte[]> frames(int... command) {
        List<byte[]> found = new ArrayList<>();
        for (byte[] frame : frames) {
            if (startsWith(frame, command)) {
                found.add(frame);
            }
        }
        return found;
    }

    /**
     * The bytes after the length of the last frame starting with this command, without the
     * checksum; null when none was written.
     */
    public int[] last(int... command) {
        List<byte[]> found = frames(command);
        return found.isEmpty() ? null : body(found.get(found.size() - 1));
    }

    public static int[] body(byte[] frame) {
        int[] body = new int[frame.length - 3];
        for (int i = 0; i < body.length; i++) {
            body[i] = frame[i + 2] & 0xFF;
        }
        return body;
    }

    /**
     * Sends a report of the speaker's own (after the air time): the bytes after the length.
     */
    public void report(int... body) {
        final byte[] frame = frame(body);
        air.postDelayed(() -> {
            if (isConnected()) {
                app.onCharacteristicChanged(gatt, notify, frame);
            }
        }, LATENCY_MS);
    }

    /**
     * Sends a report at once from another thread, as a phone's Bluetooth stack does (a Binder
     * thread), and waits until that thread has handed it to the app.
     */
    public void reportFromStack(int... body) throws InterruptedException {
        final byte[] frame = frame(body);
        Thread binder = new Thread(() -> app.onCharacteristicChanged(gatt, notify, frame));
        binder.start();
        binder.join();
    }

    private void accept(BluetoothGatt newGatt) {
        gatt = newGatt;
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(WRITE,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        notify = new BluetoothGattCharacteristic(NOTIFY, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        notify.addDescriptor(new BluetoothGattDescriptor(CCC, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(write);
        service.addCharacteristic(notify);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(notify);
        app = shadow.getGattCallback();
        // Sits between the shadow and the app's callback to see each frame as it is written.
        shadow.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int state) {
                app.onConnectionStateChange(g, status, state);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                app.onServicesDiscovered(g, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
                app.onDescriptorWrite(g, d, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                byte[] frame = c.getValue().clone();
                frames.add(frame);
                app.onCharacteristicWrite(g, c, status);
                if (wellFormed(frame)) {
                    receive(body(frame));
                }
            }
        });
        shadow.notifyConnection(ADDRESS);
    }

    // One frame from the app: change the state, then report as the speaker does.
    private void receive(int[] b) {
        switch (b[0]) {
            case 0x05:
                report(0x05, functions & 0xFF, (functions >> 8) & 0xFF, (functions >> 16) & 0xFF,
                        (functions >> 24) & 0xFF, source, volumeMax, volume);
                break;
            case 0x06:
                selectSource(b[2]);
                break;
            case 0x07:
                levels(b);
                break;
            case 0x08:
                radio(b);
                break;
            case 0x09:
                player(b);
                break;
            case 0x0A:
                recording = b[2] == 1;
                recordPlaying = false;
                recordTime = 0;
                report(0x0A, 0x00, recording ? 1 : 0);
                report(0x0A, 0x01, 0, 0, 0, 0);
                break;
            case 0x0B:
                reportAux();
                break;
            case 0x0C:
                if (b[1] == 0) {
                    clock = Arrays.copyOfRange(b, 2, 8);
                    for (int type = 1; type <= 5; type++) {
                        reportTimer(type);
                    }
                } else {
                    timers[b[1]] = Arrays.copyOfRange(b, 2, b[1] <= 2 ? 7 : 5);
                    reportTimer(b[1]);
                }
                break;
            case 0x0D:
                light(b);
                break;
        }
    }

    private void selectSource(int newSource) {
        boolean media = newSource == SOURCE_USB || newSource == SOURCE_TF;
        if (media && newSource != source) {
            track = 1;
            trackTime = 0;
        }
        source = newSource;
        report(0x06, 0x05, source);
        if (media) {
            air.postDelayed(this::reportTrack, MOUNT_MS);
        }
    }

    private void levels(int[] b) {
        if (b[1] == 0x02) {
            // All levels; on USB or TF (whose screens ask this on entry) the track info too.
            report(0x07, 0xFF, volume, bass, treble, mic, echo, guitar, micFirst, eqPreset);
            reportTrack();
        } else if (b[1] == 0x00 && b[2] == 0x04) {
            musicEq = Arrays.copyOfRange(b, 3, 11);
        } else if (b[1] == 0x00) {
            // Mic levels: 0 mic, 2 echo, 3 guitar, reported as 07 01 k v.
            if (b[2] == 0) mic = b[3];
            if (b[2] == 2) echo = b[3];
            if (b[2] == 3) guitar = b[3];
            report(0x07, 0x01, b[2], b[3]);
        } else if (b[1] == 0x01 && b[2] == 0x04) {
            dsp.put(b.length > 5 ? b[3] + "." + b[4] : "group" + b[3], b.length > 5 ? b[5] : b[4]);
        } else if (b[1] == 0x01 && b[2] == 0x05) {
            micEq = Arrays.copyOfRange(b, 3, 7);
        } else if (b[1] == 0x01) {
            // Music levels: 1 bass, 2 treble, 3 EQ preset, reported as 07 00 k v.
            if (b[2] == 1) bass = b[3];
            if (b[2] == 2) treble = b[3];
            if (b[2] == 3) eqPreset = b[3];
            report(0x07, 0x00, b[2], b[3]);
        }
    }

    private void radio(int[] b) {
        switch (b[1]) {
            case 0x01:
                channel = b[2];
                frequency = stations.get(channel - 1);
                report(0x08, 0x01, channel);
                report(0x08, 0x02, frequency & 0xFF, frequency >> 8);
                break;
            case 0x02:
                frequency = b[2] | (b[3] << 8);
                report(0x08, 0x02, b[2], b[3]);
                break;
            case 0x03:
                scanning = b[2] == 1;
                report(0x08, 0x03, b[2]);
                if (scanning) {
                    stations = new ArrayList<>();
                    air.postDelayed(this::scanStep, SCAN_STEP_MS);
                }
                break;
            case 0x04:
                // The list in packets of two stations: bit 0 marks the first, bit 2 the last.
                for (int i = 0; i < Math.max(stations.size(), 1); i += 2) {
                    int n = Math.min(2, stations.size() - i);
                    int flags = (i == 0 ? 1 : 0) | (i + 2 >= stations.size() ? 4 : 0);
                    int[] packet = new int[4 + 2 * Math.max(n, 0)];
                    packet[0] = 0x08;
                    packet[1] = 0x04;
                    packet[2] = flags;
                    packet[3] = Math.max(n, 0);
                    for (int k = 0; k < n; k++) {
                        packet[4 + 2 * k] = stations.get(i + k) & 0xFF;
                        packet[5 + 2 * k] = stations.get(i + k) >> 8;
                    }
                    report(packet);
                }
                break;
            case 0x05:
                report(0x08, 0x05, stations.size(), channel, frequency & 0xFF, frequency >> 8, 0, recording ? 1 : 0);
                break;
        }
    }

    // The scan finds the next station on the air, or ends.
    private void scanStep() {
        if (!scanning) {
            return;
        }
        if (stations.size() < onAir.size()) {
            frequency = onAir.get(stations.size());
            stations.add(frequency);
            report(0x08, 0x02, frequency & 0xFF, frequency >> 8);
            air.postDelayed(this::scanStep, SCAN_STEP_MS);
        } else {
            scanning = false;
            channel = 1;
            report(0x08, 0x03, 0);
        }
    }

    private void player(int[] b) {
        List<String> files = source == SOURCE_TF ? tfFiles : usbFiles;
        switch (b[1]) {
            case 0x00:
                // File names a..b, each in one packet; names with other than ASCII go two bytes a
                // character, low byte first.
                int from = b[2] | (b[3] << 8), to = b[4] | (b[5] << 8);
                for (int i = Math.max(from, 1); from != 0 && i <= Math.min(to, files.size()); i++) {
                    String name = files.get(i - 1);
                    boolean ascii = StandardCharsets.US_ASCII.newEncoder().canEncode(name);
                    byte[] text = name.getBytes(ascii ? StandardCharsets.US_ASCII : StandardCharsets.UTF_16LE);
                    int[] packet = new int[6 + text.length];
                    packet[0] = 0x09;
                    packet[2] = 0x04;
                    packet[3] = ascii ? 0 : 1;
                    packet[4] = i & 0xFF;
                    packet[5] = i >> 8;
                    for (int k = 0; k < text.length; k++) {
                        packet[6 + k] = text[k] & 0xFF;
                    }
                    report(packet);
                }
                break;
            case 0x01:
                report(0x09, 0x01, 1, 1, 1);
                break;
            case 0x03:
                if (b[2] == 0 && b[3] == 1) {
                    volume = b[4];
                    report(0x07, 0x00, 0x00, volume);
                } else if (source == SOURCE_AUX) {
                    auxPlaying = b[2] == 2;
                    reportAux();
                } else {
                    playStatus = b[2];
                    report(0x09, 0x03, playStatus, 0, 0);
                }
                break;
            case 0x04:
                playMode = b[2];
                report(0x09, 0x04, playMode);
                break;
            case 0x05:
                track = b[2] | (b[3] << 8);
                trackTime = 0;
                playStatus = 2;
                report(0x09, 0x05, track & 0xFF, track >> 8);
                reportTime();
                break;
            case 0x06:
                trackTime = b[2] | (b[3] << 8);
                reportTime();
                break;
            case 0x07:
                trackTime = Math.max(0, Math.min(trackLength, trackTime + (b[2] == 0 ? 5 : -5)));
                reportTime();
                break;
        }
    }

    private void reportTrack() {
        if (source != SOURCE_USB && source != SOURCE_TF) {
            return;
        }
        int total = (source == SOURCE_TF ? tfFiles : usbFiles).size();
        report(0x09, 0x02, track & 0xFF, track >> 8, total & 0xFF, total >> 8, trackTime & 0xFF, trackTime >> 8,
                trackLength & 0xFF, trackLength >> 8, playStatus, playMode);
    }

    private void reportTime() {
        report(0x09, 0x06, trackTime & 0xFF, trackTime >> 8, trackLength & 0xFF, trackLength >> 8, track & 0xFF, track >> 8);
    }

    private void reportAux() {
        report(0x0B, 0x00, auxPlaying ? 2 : 1, recording ? 1 : recordPlaying ? 2 : 0);
    }

    private void reportTimer(int type) {
        int[] timer = timers[type];
        int[] body = new int[2 + timer.length];
        body[0] = 0x0C;
        body[1] = type;
        System.arraycopy(timer, 0, body, 2, timer.length);
        report(body);
    }

    private void light(int[] b) {
        if (b[1] == 0x01) lightOn = b[2] == 1;
        if (b[1] == 0x02) {
            red = b[2];
            green = b[3];
            blue = b[4];
        }
        if (b[1] == 0x03) brightness = b[2];
        if (b[1] == 0x04) scenario = b[2];
        report(0x0D, 0x00, lightOn ? 1 : 0, red, green, blue, brightness, scenario);
    }

    // The speaker drops a frame whose header, length byte or checksum does not match its bytes.
    private static boolean wellFormed(byte[] frame) {
        return frame.length >= 4 && Arrays.equals(frame, frame(body(frame)));
    }

    private static boolean startsWith(byte[] frame, int... command) {
        if (frame.length < command.length + 3) {
            return false;
        }
        for (int i = 0; i < command.length; i++) {
            if ((frame[i + 2] & 0xFF) != command[i]) {
                return false;
            }
        }
        return true;
    }

    // AB, the length of the body, the body, and the low byte of the sum of all before it.
    public static byte[] frame(int... body) {
        byte[] frame = new byte[body.length + 3];
        frame[0] = (byte) 0xAB;
        frame[1] = (byte) body.length;
        int sum = 0xAB + body.length;
        for (int i = 0; i < body.length; i++) {
            frame[i + 2] = (byte) body[i];
            sum += body[i] & 0xFF;
        }
        frame[frame.length - 1] = (byte) sum;
        return frame;
    }

    private static UUID uuid(String shortUuid) {
        return UUID.fromString("0000" + shortUuid + "-0000-1000-8000-00805f9b34fb");
    }
}
