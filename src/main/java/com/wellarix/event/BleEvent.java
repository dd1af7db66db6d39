package com.wellarix.event;

/**
 * Events of the Bluetooth core and the device list, posted as Message.what. They use their own
 * group, 0x2710 = 10000, above every MessageCode group, so the two never collide.
 */
public enum BleEvent {
    BLE_ISENABLE_YES(0x2710),           // Bluetooth turned on
    BLE_ISENABLE_NO(0x2711),            // Bluetooth turned off
    BLE_TOAST_TIP(0x2712),              // a tip to show, obj is the text
    BLE_SCAN_START(0x2713),             // a scan started
    BLE_SCAN_END(0x2714),               // the scan ended
    BLE_UPDATE_DEVICE_LIST(0x2715),     // the device list changed
    BLE_UPDATE_DEVICE_INFO(0x2716),     // one device changed, obj is its address
    BLE_DEVICE_CONNECTED(0x2717),       // a device connected, obj is its name
    BLE_DEVICE_DISCONNECTED(0x2718),    // a device disconnected, obj is its name
    BLE_ADD_DEVICE_CONNECT(0x2719),     // connect this device, obj is its address
    BLE_DELETE_DEVICE(0x271a);          // the user deleted a device, obj is its address

    private int code = 0x00;

    private BleEvent(int code) {
        this.code = code;
    }

    public int getCode() {
        return this.code;
    }
}
