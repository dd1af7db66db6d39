/*
 * Lets the user pick a BLE device and returns its address to the calling activity. Each onResume
 * checks the runtime permissions that scanning needs, which depend on the Android version. The
 * screen then shows either a permission prompt or the scan view with BleManager's device list.
 * Tapping the scan view initializes BleManager and starts a scan. Scan and list events arrive
 * through onEventMainThread, which also connects or rescans when an add-device event is posted.
 * Choosing a device removes it from BleManager's list, may send a function query to the current
 * connection, and finishes with result code 2 carrying the address. Media keys become MusicService
 * actions while that service runs.
 */
package com.wellarix.soundboxblecontrol_android.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.wellarix.ble.BleDeviceHandler;
import com.wellarix.ble.FrameBuilder;
import com.wellarix.ble2.BleDevice;
import com.wellarix.ble2.BleManager;
import com.wellarix.event.BleEvent;
import com.wellarix.event.EventSender;
import com.wellarix.soundboxblecontrol_android.R;
import com.wellarix.soundboxblecontrol_android.activity.adapter.DeviceListAdapter;
import com.wellarix.soundboxblecontrol_android.activity.views.ZWaitView;
import com.wellarix.soundboxblecontrol_android.music.MusicManager;
import com.wellarix.soundboxblecontrol_android.service.MusicService;
import com.wellarix.soundboxblecontrol_android.util.AndroidVersion;
import com.wellarix.soundboxblecontrol_android.util.ToastHelper;

import java.util.ArrayList;
import java.util.List;

import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;

public class BleScanActivity extends RepeatSendActivity implements DeviceListAdapter.DeviceClickListener,
        EasyPermissions.PermissionCallbacks {

    private final static String TAG = BleScanActivity.class.getSimpleName();

    private ListView deviceList;
    private DeviceListAdapter deviceAdapter;

    private ViewGroup permissionLayout;
    private Button grantPermissionButton;

    private ZWaitView scanView;
    /**
     * Set by refreshDeviceList, which gives the adapter the same list, so the item-selection
     * callback can index into it by position.
     */
    private List<BleDevice> devices;

    /**
     * The outcome comes back through onRequestPermissionsResult, which forwards it to the Granted
     * and Denied callbacks below.
     */
    public static void askPermissions(Activity activity, String rationale, int requestCode, String[] perms) {
        EasyPermissions.requestPermissions(activity, rationale, requestCode, perms);
    }

    /**
     * With requestPermission false, as called from onResume, it only checks permissions and
     * updates the UI. The grant button passes true so the system request is shown as well.
     */
    private void updatePermissionUi(boolean requestPermission) {
        // A one-element array, so the anonymous ArrayList initializer below can append to it; a
        // plain local String would have to be effectively final.
        final String[] requestRationale = {""};
        TextView locationText = (TextView) findViewById(R.id.location_text_view);
        TextView btText = (TextView) findViewById(R.id.bluetooth_text_view);
        // On Android 12 and later the Bluetooth scan and connect permissions are requested and the
        // location explanation is hidden. On older versions the two location permissions are
        // requested and the Bluetooth text is hidden instead.
        String[] perms = new ArrayList<String>() {{
            if (AndroidVersion.isAtLeastAndroid12()) {
                add(Manifest.permission.BLUETOOTH_SCAN);
                add(Manifest.permission.BLUETOOTH_CONNECT);
                requestRationale[0] += getString(R.string.permission_bluetooth_description);

                locationText.setVisibility(View.GONE);
                btText.setVisibility(View.VISIBLE);
            } else {
                add(Manifest.permission.ACCESS_FINE_LOCATION);
                add(Manifest.permission.ACCESS_COARSE_LOCATION);
                requestRationale[0] += getString(R.string.permission_location_description);

                locationText.setVisibility(View.VISIBLE);
                btText.setVisibility(View.GONE);
            }
        }}.toArray(new String[0]);

        // hasPermissions is true only when every listed permission is granted, so one missing
        // permission is enough to show the permission layout.
        if (EasyPermissions.hasPermissions(this, perms)) {
            showScanView();
        } else {
            scanView.setVisibility(View.GONE);
            permissionLayout.setVisibility(View.VISIBLE);
            if (requestPermission) {
                // The request code is echoed back to the callbacks, and neither of them reads it.
                askPermissions(this, requestRationale[0], 666, perms);
            }
        }
    }

    /**
     * Replaces the cached list with BleManager's current one and hands that same reference to the
     * adapter.
     */
    private void refreshDeviceList() {
        devices = BleManager.getInstance().getDevices();
        deviceAdapter.setDevices(devices);
    }


    private void showScanView() {
        permissionLayout.setVisibility(View.GONE);
        scanView.setVisibility(View.VISIBLE);

        refreshDeviceList();
    }

    /**
     * Order here: initialize a new handler, restore saved devices, and, if any device is reported
     * connected, remove the first one by address and start a scan. close is then called in every
     * case before the scan view is shown.
     */
    @Override
    public void onPermissionsGranted(int i, List<String> list) {
        ToastHelper.show(this, getResources().getString(R.string.tip_Permission_Granted));
        BleManager.getInstance().initialize(this, new BleDeviceHandler());
        BleManager.getInstance().restoreDevices();
        List<BleDevice> cDevices = BleManager.getInstance().getConnectedDevices();


        if (cDevices.size() > 0) {
            BleManager.getInstance().removeDevice(cDevices.get(0).getAddress());
            BleManager.getInstance().startScan();
        }
        BleManager.getInstance().close();
        showScanView();
    }

    /**
     * A permission denied with "don't ask again" can only be granted from the app settings screen,
     * so the settings dialog is offered when any such permission is in the list.
     */
    @Override
    public void onPermissionsDenied(int i, List<String> list) {
        ToastHelper.show(this, getResources().getString(R.string.tip_Permission_Denied));
        if (EasyPermissions.somePermissionPermanentlyDenied(this, list)) {
            new AppSettingsDialog.Builder(this).build().show();
        }
    }

    /**
     * Called for taps through the adapter's DeviceClickListener. The address is removed from
     * BleManager's list first. The function query is sent only when both isConnected and
     * isBleConnected hold, and it goes to the device at the current address, not to the selected
     * one.
     */
    @Override
    public void onDeviceSelected(String address) {
        BleManager.getInstance().removeDevice(address);
        if (isConnected()) {
            if (isBleConnected()) {
                BleDevice bleDevice = BleManager.getInstance().getDevice(BleManager.getInstance().getCurrentAddress());
                BleManager.getInstance().writeData(bleDevice, FrameBuilder.buildFunctionQuery());
            }
        }

        Intent resultData = new Intent();
        resultData.putExtra("idString", address);
        // The caller receives result code 2 with the address in the idString extra.
        setResult(2, resultData);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_ble_scan);

        deviceList = (ListView) findViewById(R.id.list_dev);
        deviceAdapter = new DeviceListAdapter(this);
        deviceAdapter.setOnDeviceClickListener(this);
        deviceList.setAdapter(deviceAdapter);
        // Fires on item selection rather than touch taps. It first posts an add-device event,
        // which onEventMainThread turns into a connect or a scan, and then returns the selection
        // the same way a tap does.
        deviceList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int index, long arg3) {
                // devices is null until the first refreshDeviceList, and a selection before then
                // is ignored.
                if (devices != null) {
                    BleDevice device = devices.get(index);
                    EventSender.post(BleEvent.BLE_ADD_DEVICE_CONNECT.getCode(), device.getAddress());
                    onDeviceSelected(device.getAddress());
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        permissionLayout = (ViewGroup) findViewById(R.id.permission_layout);
        grantPermissionButton = (Button) findViewById(R.id.grant_permission_button);
        grantPermissionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                updatePermissionUi(true);
            }
        });

        scanView = (ZWaitView) findViewById(R.id.ble_scan);
        // Each tap posts a list-refresh event, then initializes BleManager with a new
        // BleDeviceHandler and starts a scan.
        scanView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EventSender.post(BleEvent.BLE_UPDATE_DEVICE_LIST.getCode());
                BleManager.getInstance().initialize(BleScanActivity.this, new BleDeviceHandler());
                BleManager.getInstance().startScan();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onEventAsync(Message msg) {

    }

    /**
     * Runs on the UI thread. Scan start and scan end drive the loading animation, device-info
     * updates are ignored, and any code not listed here goes to the superclass handler.
     */
    @Override
    public void onEventMainThread(Message msg) {
        if (msg.what == BleEvent.BLE_SCAN_START.getCode()) {
            scanView.startLoading();
        } else if (msg.what == BleEvent.BLE_SCAN_END.getCode()) {
            scanView.stopLoading();
        } else if (msg.what == BleEvent.BLE_UPDATE_DEVICE_INFO.getCode()) {
        } else if (msg.what == BleEvent.BLE_UPDATE_DEVICE_LIST.getCode()) {
            refreshDeviceList();
        } else if (msg.what == BleEvent.BLE_DELETE_DEVICE.getCode()) {
            BleManager.getInstance().removeDevice((String) msg.obj);
        } else if (msg.what == BleEvent.BLE_ADD_DEVICE_CONNECT.getCode()) {
            // A non-null address that BleManager already lists is connected directly; in every
            // other case, including a null payload, a new scan starts.
            String address = (String) msg.obj;
            if (address != null && BleManager.getInstance().getDevice(address) != null) {
                BleManager.getInstance().connect(address);
            } else {
                BleManager.getInstance().startScan();
            }
        } else {
            super.onEventMainThread(msg);
        }
    }

    /**
     * Music actions run only while the music service is running. Every branch returns the
     * superclass result, so whether the key is consumed is left to it.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                if (isMusicServiceRunning()) {
                    Log.e(TAG, "KEYCODE_MEDIA_PREVIOUS");
                    // Previous passes true to computeNextIndex and next passes false. The index is
                    // stored in MusicManager before the service is asked to play from it.
                    MusicManager.getInstance().setPlayIndex(MusicManager.getInstance().computeNextIndex(true));
                    Intent intent = new Intent(this, MusicService.class);
                    intent.setAction("KEY_ACTION_PLAYER_START_WITH_PLAYINDEX");
                    startService(intent);
                }
                return super.onKeyDown(keyCode, event);
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                // Play/pause is only logged and sends nothing to the service.
                Log.e(TAG, "KEYCODE_MEDIA_PLAY_PAUSE");
                return super.onKeyDown(keyCode, event);
            case KeyEvent.KEYCODE_MEDIA_PLAY:
                if (isMusicServiceRunning()) {
                    Log.e(TAG, "KEYCODE_MEDIA_PLAY");
                    // The playing flag is updated before the service request is sent.
                    MusicManager.getInstance().setPlaying(true);
                    Intent intent = new Intent(this, MusicService.class);
                    intent.setAction("KEY_ACTION_PLAYER_START");
                    startService(intent);
                }

                return super.onKeyDown(keyCode, event);
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                if (isMusicServiceRunning()) {
                    Log.e(TAG, "KEYCODE_MEDIA_PAUSE");
                    MusicManager.getInstance().setPlaying(false);
                    Intent intent = new Intent(this, MusicService.class);
                    intent.setAction("KEY_ACTION_PLAYER_PAUSE");
                    startService(intent);
                }
                return super.onKeyDown(keyCode, event);
            case KeyEvent.KEYCODE_MEDIA_NEXT:
                if (isMusicServiceRunning()) {
                    Log.e(TAG, "KEYCODE_MEDIA_NEXT");
                    MusicManager.getInstance().setPlayIndex(MusicManager.getInstance().computeNextIndex(false));
                    Intent intent = new Intent(this, MusicService.class);
                    intent.setAction("KEY_ACTION_PLAYER_START_WITH_PLAYINDEX");
                    startService(intent);
                }
                return super.onKeyDown(keyCode, event);
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Forwarding to EasyPermissions is what triggers onPermissionsGranted or onPermissionsDenied.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    /**
     * Rechecks permissions each time the screen returns, for example after the settings dialog,
     * without prompting again.
     */
    @Override
    protected void onResume() {
        super.onResume();
        updatePermissionUi(false);
    }
}
