/*
 * Base fragment whose helpers act on BleManager's current device. writeBytes goes through
 * writeData and writeBytesCompat through sendData, and both do nothing when no device is found.
 * canSend spaces sends by 300 ms. The fragment registers with the default EventBus in onStart and
 * unregisters in onDestroy. The empty handlers are there for subclasses to override.
 */
package com.wellarix.soundboxblecontrol_android.activity.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import androidx.fragment.app.Fragment;

import com.wellarix.ble2.BleDevice;
import com.wellarix.ble2.BleManager;

import de.greenrobot.event.EventBus;

public class BleFragment extends Fragment {

    private static final String TAG = "BleFragment";

    /**
     * Does nothing when the current address has no known device.
     */
    protected void writeBytes(byte[] data) {
        String address = BleManager.getInstance().getCurrentAddress();
        BleDevice device = BleManager.getInstance().getDevice(address);
        if (device != null) {
            BleManager.getInstance().writeData(device, data);
        }
    }

	private long lastSendTime = 0;
	private int minInterval = 300;
	private Handler handler = new Handler(Looper.getMainLooper());
	private Runnable delayedTask = null;


	/**
	 * Returns true only when at least 300 ms have passed since the last accepted send, and records
	 * the time only on success. Calls at t, t+200 and t+350 give true, false and true.
	 */
	public boolean canSend() {
		long time = System.currentTimeMillis();
		if(time - lastSendTime >= minInterval) {
			lastSendTime = time;
			return true;
		}else {
			return false;
		}
	}

	/**
     * 得到蓝牙连接状态
     * @return true if is connected
     */
    public boolean isConnected() {
        String address = BleManager.getInstance().getCurrentAddress();
        BleDevice device = BleManager.getInstance().getDevice(address);
        if (device != null) {
            if (device != null && device.getState() == BleDevice.ConnectionState.connected) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }
	private int timeout = 3000;
	private Handler timeoutHandler = new Handler(Looper.getMainLooper());
	Runnable timeoutTask = null;

    protected void writeBytesCompat(byte[] data) {
        String address = BleManager.getInstance().getCurrentAddress();
        BleDevice device = BleManager.getInstance().getDevice(address);
        if (device != null) {
            BleManager.getInstance().sendData(device, data);
        }
    }

    /**
     * Returns null when there is no current device. Otherwise it returns whatever the device's
     * objects hold for the key.
     */
    protected Object getProperty(String key) {
        String address = BleManager.getInstance().getCurrentAddress();
        BleDevice device = BleManager.getInstance().getDevice(address);
        Object value = null;
        if (device != null) {
            value = device.getObjects().get(key);
        }
        return value;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The isRegistered check is needed because onStart runs each time the fragment starts
        // again, and greenrobot EventBus throws if the same subscriber registers twice.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    /**
     * EventBus 2 picks handlers by method name: onEvent runs on the posting thread,
     * onEventMainThread on the main thread, onEventBackgroundThread on a background thread and
     * onEventAsync on a separate thread. Registration needs at least one of these handlers, so
     * subclasses override only the ones they use.
     */
    public void onEvent(Message event) {

    }

    public void onEventAsync(Message event) {

    }

    public void onEventBackgroundThread(Message event) {

    }

    public void onEventMainThread(Message event) {

    }

    @Override
    public void onDestroy() {
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        super.onDestroy();
    }
}
