package com.wellarix.ble.core.handler;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.wellarix.ble2.BleDevice;
import com.wellarix.event.MapStore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The Bluetooth LE core behind BleManager: scanning, the device list, one GATT connection at a
 * time, writes and notifications, and the saved device store.
 *
 * getInstance() is the one core object. It hands every event to the DeviceListener given to
 * initialize. BleDeviceHandler extends this class only for the listener's default bodies; the
 * core fields of such a listener object stay unused.
 *
 * Everything that touches the list or reaches the listener runs on the main looper: Bluetooth
 * callbacks are posted there first.
 */
@SuppressLint("MissingPermission")
public class DeviceHandlerBase implements DeviceListenerHolder, DeviceListenerHolder.DeviceListener {

    private static final String TAG = "DeviceHandlerBase";
    // A scan ends by itself after this time.
    private static final long SCAN_PERIOD = 10000;
    // A frame of sendData's queue that the stack refused (busy) is tried again after this time.
    private static final long WRITE_RETRY_DELAY = 20;
    // The file MapStore keeps the saved devices in, and their key: address -> values map.
    private static final String STORE_FILE = "ble_wellarix";
    private static final String STORE_KEY = "devices";
    // Client characteristic configuration descriptor, written to turn notifications on.
    private static final UUID CCC_DESCRIPTOR = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private static DeviceHandlerBase instance;

    private Context context;
    private Context receiverContext;
    private DeviceListener listener;
    private BluetoothAdapter adapter;
    private final List<BleDevice> devices = new ArrayList<BleDevice>();
    private String currentAddress;
    private boolean scanning = false;
    private final LinkedList<QueuedFrame> writeQueue = new LinkedList<QueuedFrame>();
    private boolean writing = false;
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Created on the first call; later calls return the same object.
     */
    public static DeviceHandlerBase getInstance() {
        if (instance == null) {
            instance = new DeviceHandlerBase();
        }
        return instance;
    }

    /**
     * Keeps the listener and the application context, replacing those of an earlier call; the
     * device list stays. The on/off receiver is registered once per application. Returns whether
     * the phone has Bluetooth.
     */
    public boolean initialize(Context context, DeviceListener listener) {
        this.context = context.getApplicationContext();
        this.listener = listener;
        BluetoothManager manager = (BluetoothManager) this.context.getSystemService(Context.BLUETOOTH_SERVICE);
        adapter = manager == null ? null : manager.getAdapter();
        if (receiverContext != this.context) {
            this.context.registerReceiver(stateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
            receiverContext = this.context;
        }
        return adapter != null;
    }

    public boolean isEnabled() {
        return adapter != null && adapter.isEnabled();
    }

    /**
     * Starts an LE scan that stops by itself after SCAN_PERIOD. A call while scanning restarts
     * that time. Does nothing while Bluetooth is off.
     */
    public void startScan() {
        if (!isEnabled()) {
            return;
        }
        BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
        if (scanner == null) {
            return;
        }
        if (!scanning) {
            ScanSettings settings = new ScanSettings.Builder()
                    .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                    .build();
            scanner.startScan(listener.buildScanFilters(), settings, scanCallback);
            scanning = true;
        }
        handler.removeCallbacks(scanTimeout);
        handler.postDelayed(scanTimeout, SCAN_PERIOD);
        listener.onScanStart();
    }

    /**
     * Ends a running scan and tells the listener once; does nothing when no scan runs.
     */
    public void stopScan() {
        handler.removeCallbacks(scanTimeout);
        if (!scanning) {
            return;
        }
        scanning = false;
        // The scanner refuses (throws) while Bluetooth is off; the scan has stopped then anyway.
        BluetoothLeScanner scanner = isEnabled() ? adapter.getBluetoothLeScanner() : null;
        if (scanner != null) {
            scanner.stopScan(scanCallback);
        }
        listener.onScanEnd();
    }

    /**
     * Connects one speaker at a time: while another device is connected or connecting, the
     * listener hears onMaxDeviceReached. An address not in the list is taken from the adapter.
     */
    public void connect(String address) {
        if (adapter == null || address == null) {
            return;
        }
        BleDevice device = getDevice(address);
        if (device != null && (device.getState() == BleDevice.ConnectionState.connected
                || device.getState() == BleDevice.ConnectionState.connecting)) {
            return;
        }
        for (BleDevice other : devices) {
            if (other.getState() == BleDevice.ConnectionState.connected
                    || other.getState() == BleDevice.ConnectionState.connecting) {
                listener.onMaxDeviceReached();
                return;
            }
        }
        if (device == null) {
            device = new BleDevice();
            device.updateDevice(adapter.getRemoteDevice(address));
            devices.add(device);
        }
        device.setState(BleDevice.ConnectionState.connecting);
        currentAddress = address;
        BluetoothGatt gatt;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            gatt = device.getDevice().connectGatt(context, false, gattCallback, BluetoothDevice.TRANSPORT_LE);
        } else {
            gatt = device.getDevice().connectGatt(context, false, gattCallback);
        }
        device.setGatt(gatt);
        listener.onListUpdated();
    }

    /**
     * Asks the GATT to disconnect; the state change arrives through the GATT callback.
     */
    public void disconnect(String address) {
        BleDevice device = getDevice(address);
        if (device != null && device.getGatt() != null) {
            device.getGatt().disconnect();
        }
    }

    /**
     * Disconnects and closes the device and forgets it; a connected one is reported disconnected.
     */
    public void removeDevice(String address) {
        BleDevice device = getDevice(address);
        if (device == null) {
            return;
        }
        boolean wasConnected = device.getState() == BleDevice.ConnectionState.connected;
        release(device);
        devices.remove(device);
        if (address.equals(currentAddress)) {
            currentAddress = null;
        }
        if (wasConnected) {
            listener.onDeviceDisconnected(device);
        }
        listener.onListUpdated();
    }

    /**
     * Closes the GATT of every device that is not connected; a connection still being made is
     * given up, so the device can be tapped again.
     */
    public void close() {
        for (BleDevice device : devices) {
            if (device.getState() != BleDevice.ConnectionState.connected && device.getGatt() != null) {
                device.getGatt().close();
                device.setGatt(null);
                if (device.getState() == BleDevice.ConnectionState.connecting) {
                    device.setState(BleDevice.ConnectionState.disconnect);
                }
            }
        }
    }

    /**
     * Disconnects and forgets every device.
     */
    public void reset() {
        for (BleDevice device : devices) {
            release(device);
        }
        devices.clear();
        writeQueue.clear();
        writing = false;
        currentAddress = null;
    }

    /**
     * Writes at once. While another write is pending the stack refuses it, and the frame is lost.
     */
    public void writeData(BleDevice device, byte[] data) {
        write(device, data);
    }

    /**
     * Queues the frame. The queue writes one frame at a time, the next when onCharacteristicWrite
     * reports the last, so every frame is written in order.
     */
    public void sendData(BleDevice device, byte[] data) {
        if (device == null || device.getWriteCharacteristic() == null) {
            return;
        }
        writeQueue.add(new QueuedFrame(device, data));
        if (!writing) {
            writeNext();
        }
    }

    /**
     * The live list the device list shows.
     */
    public List<BleDevice> getDevices() {
        return devices;
    }

    public List<BleDevice> getConnectedDevices() {
        List<BleDevice> connected = new ArrayList<BleDevice>();
        for (BleDevice device : devices) {
            if (device.getState() == BleDevice.ConnectionState.connected) {
                connected.add(device);
            }
        }
        return connected;
    }

    /**
     * Null when the address is not in the list.
     */
    public BleDevice getDevice(String address) {
        for (BleDevice device : devices) {
            if (address != null && address.equals(device.getAddress())) {
                return device;
            }
        }
        return null;
    }

    /**
     * The address last connected to; null before the first connect or once that device is removed.
     */
    public String getCurrentAddress() {
        return currentAddress;
    }

    /**
     * Saves the values ("name", "key_index") of every device in the list, keyed by address.
     */
    public void saveDevices() {
        if (context == null) {
            return;
        }
        HashMap<String, HashMap<String, Object>> saved = new HashMap<String, HashMap<String, Object>>();
        for (BleDevice device : devices) {
            saved.put(device.getAddress(), device.getValues());
        }
        try {
            MapStore.putMap(context, STORE_FILE, STORE_KEY, saved);
        } catch (Exception e) {
            Log.e(TAG, "saveDevices: " + e.getMessage());
        }
    }

    /**
     * Brings saved devices that are not in the list back, disconnected, so a tap connects them.
     */
    @SuppressWarnings("unchecked")
    public void restoreDevices() {
        if (context == null || adapter == null) {
            return;
        }
        HashMap<String, HashMap<String, Object>> saved = MapStore.getMap(context, STORE_FILE, STORE_KEY);
        if (saved != null) {
            for (Map.Entry<String, HashMap<String, Object>> entry : saved.entrySet()) {
                if (getDevice(entry.getKey()) == null) {
                    BleDevice device = new BleDevice(entry.getValue(), entry.getKey());
                    device.updateDevice(adapter.getRemoteDevice(entry.getKey()));
                    device.setState(BleDevice.ConnectionState.disconnect);
                    devices.add(device);
                }
            }
        }
        listener.onListRefreshed();
    }

    // Disconnects and closes the device's GATT; what is still queued for it is dropped.
    private void release(BleDevice device) {
        if (device.getGatt() != null) {
            device.getGatt().disconnect();
            device.getGatt().close();
            device.setGatt(null);
        }
        device.setWriteCharacteristic(null);
        device.setNotifyCharacteristic(null);
        device.setState(BleDevice.ConnectionState.disconnect);
    }

    private boolean write(BleDevice device, byte[] data) {
        if (device == null || device.getGatt() == null || device.getWriteCharacteristic() == null) {
            return false;
        }
        BluetoothGattCharacteristic characteristic = device.getWriteCharacteristic();
        characteristic.setValue(data);
        characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
        return device.getGatt().writeCharacteristic(characteristic);
    }

    // Writes the next queued frame. A frame whose device lost its connection is dropped.
    private void writeNext() {
        handler.removeCallbacks(writeDone);
        writing = false;
        QueuedFrame frame;
        while ((frame = writeQueue.poll()) != null) {
            if (write(frame.device, frame.data)) {
                writing = true;
                return;
            }
            if (frame.device.getWriteCharacteristic() != null) {
                // Refused while another write is pending: the same frame again shortly.
                writeQueue.addFirst(frame);
                writing = true;
                handler.postDelayed(writeDone, WRITE_RETRY_DELAY);
                return;
            }
        }
    }

    private BleDevice findDevice(BluetoothGatt gatt) {
        for (BleDevice device : devices) {
            if (device.getGatt() == gatt) {
                return device;
            }
        }
        return null;
    }

    private void onConnectionStateChanged(BluetoothGatt gatt, int status, int newState) {
        BleDevice device = findDevice(gatt);
        if (device == null) {
            // The GATT of a device that was removed or closed meanwhile.
            gatt.close();
            return;
        }
        if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
            if (!gatt.discoverServices()) {
                gatt.disconnect();
            }
        } else if (status != BluetoothGatt.GATT_SUCCESS || newState == BluetoothProfile.STATE_DISCONNECTED) {
            release(device);
            // Drops the frames queued for it and frees the queue if its write was pending.
            writeNext();
            listener.onDeviceDisconnected(device);
        }
    }

    private void onServicesFound(BluetoothGatt gatt) {
        BleDevice device = findDevice(gatt);
        if (device == null) {
            return;
        }
        BluetoothGattCharacteristic writeCharacteristic = null;
        BluetoothGattCharacteristic notifyCharacteristic = null;
        for (BluetoothGattService service : gatt.getServices()) {
            if (!service.getUuid().toString().startsWith(listener.getServiceUuid())) {
                continue;
            }
            for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                String uuid = characteristic.getUuid().toString();
                if (uuid.startsWith(listener.getWriteUuid())) {
                    writeCharacteristic = characteristic;
                } else if (uuid.startsWith(listener.getNotifyUuid())) {
                    notifyCharacteristic = characteristic;
                }
            }
        }
        if (notifyCharacteristic != null) {
            gatt.setCharacteristicNotification(notifyCharacteristic, true);
            BluetoothGattDescriptor descriptor = notifyCharacteristic.getDescriptor(CCC_DESCRIPTOR);
            if (descriptor != null) {
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                gatt.writeDescriptor(descriptor);
            }
        }
        device.setWriteCharacteristic(writeCharacteristic);
        device.setNotifyCharacteristic(notifyCharacteristic);
        device.setState(BleDevice.ConnectionState.connected);
        if (device.getKeyIndex() == 0) {
            listener.assignNewId(device);
        }
        listener.onDeviceConnected(device);
        listener.onListUpdated();
    }

    private void onDataReceived(final BluetoothGatt gatt, final byte[] data) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                BleDevice device = findDevice(gatt);
                if (device != null) {
                    listener.handleReceivedData(device, data);
                }
            }
        });
    }

    // A found device that the listener accepts joins the list or refreshes its entry.
    private void onDeviceFound(ScanResult result) {
        BluetoothDevice found = result.getDevice();
        byte[] manufacture = null;
        ScanRecord record = result.getScanRecord();
        if (record != null && record.getManufacturerSpecificData().size() > 0) {
            manufacture = record.getManufacturerSpecificData().valueAt(0);
        }
        if (!listener.matchesDevice(found, manufacture)) {
            return;
        }
        BleDevice device = getDevice(found.getAddress());
        if (device == null) {
            device = new BleDevice();
            devices.add(device);
        }
        device.updateDevice(found);
        if (device.getState() != BleDevice.ConnectionState.connected
                && device.getState() != BleDevice.ConnectionState.connecting) {
            device.setState(BleDevice.ConnectionState.dovered);
        }
        listener.initDeviceName(device);
        listener.onDeviceRefresh(device);
    }

    private final Runnable scanTimeout = new Runnable() {
        @Override
        public void run() {
            stopScan();
        }
    };

    private final Runnable writeDone = new Runnable() {
        @Override
        public void run() {
            writeNext();
        }
    };

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, final ScanResult result) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    onDeviceFound(result);
                }
            });
        }
    };

    private final BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
            if (state == BluetoothAdapter.STATE_ON) {
                listener.onBluetoothEnabledChanged(true);
            } else if (state == BluetoothAdapter.STATE_OFF) {
                // Turning Bluetooth off ends a running scan.
                stopScan();
                listener.onBluetoothEnabledChanged(false);
            }
        }
    };

    // On a phone these come on a Binder thread; every event is handled on the main looper.
    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt, final int status, final int newState) {
            Log.d(TAG, "onConnectionStateChange status:" + status + " newState:" + newState);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    onConnectionStateChanged(gatt, status, newState);
                }
            });
        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt gatt, int status) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    onServicesFound(gatt);
                }
            });
        }

        // Posted, so the next write never starts inside the stack's call that reported this one.
        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            handler.post(writeDone);
        }

        // Before Android 13.
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            onDataReceived(gatt, characteristic.getValue());
        }

        // Android 13 and later call only this one (super would call the one above as well).
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
            onDataReceived(gatt, value);
        }
    };

    // One frame waiting in sendData's queue.
    private static class QueuedFrame {
        final BleDevice device;
        final byte[] data;

        QueuedFrame(BleDevice device, byte[] data) {
            this.device = device;
            this.data = data;
        }
    }

    // Plain listener defaults; BleDeviceHandler overrides what it needs.

    @Override
    public String getWriteUuid() {
        return null;
    }

    @Override
    public String getNotifyUuid() {
        return null;
    }

    @Override
    public String getServiceUuid() {
        return null;
    }

    @Override
    public UUID[] getScanServiceUuids() {
        return null;
    }

    @Override
    public int getPriority() {
        return 0;
    }

    @Override
    public void initDeviceName(BleDevice device) {
    }

    @Override
    public void handleReceivedData(BleDevice device, byte[] data) {
    }

    @Override
    public void onMessage(String message) {
    }

    @Override
    public void onBluetoothEnabledChanged(boolean isEnable) {
    }

    @Override
    public void onMaxDeviceReached() {
    }

    @Override
    public boolean matchesDevice(BluetoothDevice device, byte[] manufacture) {
        return false;
    }

    @Override
    public void onScanStart() {
    }

    @Override
    public void onScanEnd() {
    }

    @Override
    public void onDeviceRefresh(BleDevice device) {
    }

    @Override
    public void onListRefreshed() {
    }

    @Override
    public void onListUpdated() {
    }

    @Override
    public void assignNewId(BleDevice device) {
    }

    @Override
    public void onDeviceConnected(BleDevice device) {
    }

    @Override
    public void onDeviceDisconnected(BleDevice device) {
    }

    @Override
    public List<ScanFilter> buildScanFilters() {
        return null;
    }
}

/**
 * Home of DeviceHandlerBase.DeviceListener. DeviceHandlerBase implements the listener, and a class
 * cannot implement a type nested in itself (cyclic inheritance), so the listener is declared here
 * and DeviceHandlerBase inherits it: callers still name it DeviceHandlerBase.DeviceListener.
 */
interface DeviceListenerHolder {

    /**
     * What the core asks of and tells the app. Every call comes on the main looper.
     */
    interface DeviceListener {
        // UUID prefixes ("0000ff13") of the write and notify characteristics and their service.
        String getWriteUuid();

        String getNotifyUuid();

        String getServiceUuid();

        UUID[] getScanServiceUuids();

        int getPriority();

        // Gives a device its default "name" value.
        void initDeviceName(BleDevice device);

        // One notification of a connected device.
        void handleReceivedData(BleDevice device, byte[] data);

        void onMessage(String message);

        void onBluetoothEnabledChanged(boolean isEnable);

        // connect was asked while another device is connected or connecting.
        void onMaxDeviceReached();

        // Whether a scanned device (with its first manufacturer data, or null) is one of ours.
        boolean matchesDevice(BluetoothDevice device, byte[] manufacture);

        void onScanStart();

        void onScanEnd();

        // A scan found the device again or for the first time.
        void onDeviceRefresh(BleDevice device);

        // restoreDevices brought saved devices back.
        void onListRefreshed();

        // A device was added, removed or changed its connection state.
        void onListUpdated();

        // Called once a device without a key index has connected.
        void assignNewId(BleDevice device);

        void onDeviceConnected(BleDevice device);

        void onDeviceDisconnected(BleDevice device);

        // Filters for the LE scan; null scans for every device.
        List<ScanFilter> buildScanFilters();
    }
}
