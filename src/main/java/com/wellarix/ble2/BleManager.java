/*
 * Gives the rest of the app one entry point for BLE work: every method forwards its arguments
 * unchanged to the DeviceHandlerBase singleton and returns that handler's result as is. BleManager
 * keeps no state beyond its own lazily created instance, so the device list, scanning and
 * connections all live in the handler. Any required order of calls, such as initializing before
 * scanning, is therefore decided by the handler and its callers, not here.
 */
package com.wellarix.ble2;

import android.annotation.SuppressLint;
import android.content.Context;

import com.wellarix.ble.core.handler.DeviceHandlerBase;

import java.util.List;

@SuppressLint("NewApi")
public class BleManager {

    private static final String TAG = "BleManager";
    /**
     * Created on the first getInstance call and then reused, because the field is static.
     */
    private static BleManager instance;

    public static BleManager getInstance() {
        if (instance == null) {
            instance = new BleManager();
        }
        return instance;
    }

    /**
     * BleScanActivity treats a null result from this lookup as an address the handler does not
     * know.
     */
    public BleDevice getDevice(String address) {
        return DeviceHandlerBase.getInstance().getDevice(address);
    }

    /**
     * 发送
     */
    public void writeData(BleDevice device, byte[] data) {
        DeviceHandlerBase.getInstance().writeData(device, data);
    }

    /**
     * Registers the listener for handler callbacks; the boolean comes straight from the handler.
     */
    public boolean initialize(Context context, DeviceHandlerBase.DeviceListener listener) {
        return DeviceHandlerBase.getInstance().initialize(context, listener);
    }

    public void close() {
        DeviceHandlerBase.getInstance().close();
    }

    public void sendData(BleDevice device, byte[] data) {
        DeviceHandlerBase.getInstance().sendData(device, data);
    }

    public void connect(String address) {
        DeviceHandlerBase.getInstance().connect(address);
    }

    public void stopScan() {
        DeviceHandlerBase.getInstance().stopScan();
    }

    public void disconnect(String address) {
        DeviceHandlerBase.getInstance().disconnect(address);
    }

    public void removeDevice(String address) {
        DeviceHandlerBase.getInstance().removeDevice(address);
    }

    public boolean isEnabled() {
        return DeviceHandlerBase.getInstance().isEnabled();
    }

    public void startScan() {
        DeviceHandlerBase.getInstance().startScan();
    }

    public List<BleDevice> getDevices() {
        return DeviceHandlerBase.getInstance().getDevices();
    }

    public List<BleDevice> getConnectedDevices() {
        return DeviceHandlerBase.getInstance().getConnectedDevices();
    }

    public void reset() {
        DeviceHandlerBase.getInstance().reset();
    }

    public void saveDevices() {
        DeviceHandlerBase.getInstance().saveDevices();
    }

    public void restoreDevices() {
        DeviceHandlerBase.getInstance().restoreDevices();
    }

    /**
     * BleScanActivity passes this address to getDevice to reach the device that is currently
     * active.
     */
    public String getCurrentAddress() {
        return DeviceHandlerBase.getInstance().getCurrentAddress();
    }
}
