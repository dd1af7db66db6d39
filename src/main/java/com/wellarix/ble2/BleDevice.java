/*
 * Holds what the app keeps for one BLE peripheral: its Android device and GATT handles, address,
 * name, connection state, timestamp, the write and notify characteristics, and two string-keyed
 * maps of extra data. A device is built either from a live GATT handle or from a saved values map
 * plus an address, and every constructor starts it in the disable state. The values map holds
 * typed entries that getters read back with casts: key_index as a Long and other keys as Strings.
 * The objects map holds arbitrary runtime objects. Callers change the instance directly through
 * its setters, and the class does no Bluetooth work itself.
 */
package com.wellarix.ble2;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import java.util.HashMap;

public class BleDevice {
    private static final String TAG = "BleDevice";
    private String address;
    private BluetoothDevice device;
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic gattCharacteristic;
    private String name;
    private ConnectionState state;
    private long timestamp;
    /**
     * Reads through getValue cast to String and getKeyIndex casts key_index to Long, so storing
     * another type under a key makes the matching getter throw ClassCastException.
     */
    private HashMap<String, Object> values = new HashMap<String, Object>();
    /**
     * Runtime-only objects of any type; getObject returns null for a name that was never put.
     */
    private HashMap<String, Object> objects = new HashMap<String, Object>();
    private BluetoothGattCharacteristic writeCharacteristic;
    private BluetoothGattCharacteristic notifyCharacteristic;

    public enum ConnectionState{
        connecting, connected, disconnect, disable, dovered;
    }
    public BleDevice() {
        this.gattCharacteristic = null;
        this.writeCharacteristic = null;
        this.notifyCharacteristic = null;
        this.state = ConnectionState.disable;
    }
    /**
     * Device, address and name all come from the GATT handle, so gatt must not be null or this
     * throws NullPointerException.
     */
    public BleDevice(BluetoothGatt gatt) {
        this.gattCharacteristic = null;
        this.writeCharacteristic = null;
        this.notifyCharacteristic = null;
        this.state = ConnectionState.disable;
        this.gatt = gatt;
        this.device = gatt.getDevice();
        this.address = this.device.getAddress();
        this.name = this.device.getName();
    }
    /**
     * Keeps the caller's map itself, not a copy, so later edits through either reference are seen
     * by both; device, gatt and name stay null until set.
     */
    public BleDevice(HashMap<String, Object> values, String address) {
        this.gattCharacteristic = null;
        this.writeCharacteristic = null;
        this.notifyCharacteristic = null;
        this.state = ConnectionState.disable;
        this.values = values;
        this.address = address;
    }

    /**
     * The long is boxed to a Long, which is the type getKeyIndex casts back to.
     */
    public void setKeyIndex(long index) {
        this.values.put("key_index", index);
    }

    /**
     * Returns 0 when no key_index is stored, as on a device built with an empty map.
     */
    public long getKeyIndex() {
        Long index = (Long)this.values.get("key_index");
        if (index == null) {
            return 0;
        } else {
            return index;
        }
    }

    public void setState(ConnectionState state) {
        this.state = state;
    }
    /**
     * Replaces device, address and name together so they describe the same device, whereas
     * setDevice changes only the handle.
     */
    public void updateDevice(BluetoothDevice valueDevice) {
        this.device = valueDevice;
        this.address = valueDevice.getAddress();
        this.name = valueDevice.getName();
    }

    public void putObject(String name, Object value) {
        this.objects.put(name, value);

    }

    public void putValue(String name, String value) {
        this.values.put(name, value);
    }

    /**
     * Falls back to defVal only when the key is absent or mapped to null; for example,
     * getValue("x", "n/a") on an empty map returns "n/a".
     */
    public String getValue(String name, String defVal) {
        String value = (String)this.values.get(name);
        if (value != null) {
            defVal = value;
        }

        return defVal;
    }

    public Object getObject(String name) {
        return this.objects.get(name);
    }

    public ConnectionState getState() {
        return this.state;
    }
    public String getAddress() {
        return address;
    }
    public BluetoothDevice getDevice() {
        return device;
    }
    public BluetoothGatt getGatt() {
        return gatt;
    }
    public void setGatt(BluetoothGatt gatt) {
        this.gatt = gatt;
    }
    public String getName() {
        return name;
    }
    public BluetoothGattCharacteristic getNotifyCharacteristic() {
        return notifyCharacteristic;
    }
    public void setNotifyCharacteristic(BluetoothGattCharacteristic notifyCharacteristic) {
        this.notifyCharacteristic = notifyCharacteristic;
    }
    public BluetoothGattCharacteristic getWriteCharacteristic() {
        return writeCharacteristic;
    }
    public void setWriteCharacteristic(BluetoothGattCharacteristic writeCharacteristic) {
        this.writeCharacteristic = writeCharacteristic;
    }
    public long getTimestamp() {
        return this.timestamp;

    }

    /**
     * Returns the live map, so edits by the caller change this device's stored values directly.
     */
    public HashMap<String, Object> getValues() {
        return this.values;
    }

    public HashMap<String, Object> getObjects() {
        return this.objects;
    }

    public void setGattCharacteristic(BluetoothGattCharacteristic gattCharacteristic) {
        this.gattCharacteristic = gattCharacteristic;
    }
    public void setTimestamp(long time) {
        this.timestamp = time;
    }

    public void setDevice(BluetoothDevice device) {
        this.device = device;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setName(String name) {
        this.name = name;
    }
}
