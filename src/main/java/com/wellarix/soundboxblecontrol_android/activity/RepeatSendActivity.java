/*
 * Base for screens that resend a command while it is held and that hide a view after a pause. Both
 * loops run on main-looper Handlers. sendRepeatedly and scheduleHide each keep only their latest
 * Runnable, so a new call replaces the old one. onCreate adds the instance to BaseApplication's
 * list, and onDestroy removes it after clearing both pending Runnables, so nothing fires on a
 * destroyed screen.
 */
package com.wellarix.soundboxblecontrol_android.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;

import com.wellarix.ble2.BleDevice;
import com.wellarix.ble2.BleManager;
import com.wellarix.soundboxblecontrol_android.BaseApplication;

import java.util.Map;

public class RepeatSendActivity extends BaseBleActivity {
    /**
     * Drives the resend loop; it is set to null in onDestroy.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Runs only the delayed hide posted by scheduleHide.
     */
    private Handler delayHandler = new Handler(Looper.getMainLooper());
    private Runnable hideRunnable = null;
    private int hideDelayMs = 3000;

    /**
     * Same lookup as the base class: returns null when no device is known for the current address
     * or the key is missing.
     */
    @Override
    protected Object getDeviceValue(String key)
    {

        String address = BleManager.getInstance().getCurrentAddress();
        BleDevice device = BleManager.getInstance().getDevice(address);
        Object obj = null;
        if (device != null)
        {
            Map objects = device.getObjects();
            obj = objects.get(key);
        }
        return obj;
    }
    /**
     * Any pending hide is cancelled first, so only the latest call's 3000 ms delay counts. With
     * cancel true, the view just stays as it is.
     */
    protected void scheduleHide(final View view,boolean cancel)
    {
        if (delayHandler!=null&&hideRunnable!=null){
            delayHandler.removeCallbacks(hideRunnable);
            hideRunnable = null;
        }
        if (!cancel) {
            hideRunnable = new Runnable() {
                @Override
                public void run() {
                    // A view that is already INVISIBLE or GONE is left as it is.
                    if(view.getVisibility()==View.VISIBLE) view.setVisibility(View.INVISIBLE);
                }
            };
            delayHandler.postDelayed(hideRunnable, hideDelayMs);
        }
    }
    @Override
    protected void sendData(byte[] bytes)
    {

        String address = BleManager.getInstance().getCurrentAddress();
        BleDevice device = BleManager.getInstance().getDevice(address);
        if (device != null)
        {
            // The bytes are dropped when no device is known.
            BleManager.getInstance().writeData(device, bytes);
        }
    }
    Runnable sendRunnable = null;
    /**
     * Without cancel, the bytes go out at once and then every 300 ms, because the runnable posts
     * itself again; a loop already running gives way to the new one. With cancel, the loop stops
     * and the bytes are written one last time.
     */
    protected void sendRepeatedly(final byte[] bytes,Boolean needCancel)
    {
        if (!needCancel) {
            mainHandler.removeCallbacks(sendRunnable);
            sendRunnable = new Runnable() {
                @Override
                public void run() {
                    sendData(bytes);
                    // Posting after the write makes the 300 ms count from this write, so writes
                    // are spaced at least 300 ms apart.
                    mainHandler.postDelayed(sendRunnable,300);
                }
            };
            // The first write happens on the next main-loop turn, not within this call.
            mainHandler.post(sendRunnable);
        }else{
            if (mainHandler!=null){
                mainHandler.removeCallbacks(sendRunnable);
            }
            sendRunnable = null;
            // The bytes passed with the cancel call are written once more after the loop stops.
            sendData(bytes);
        }
    }


    @Override
    protected void sendPacket(byte[] bytes)
    {
        String address = BleManager.getInstance().getCurrentAddress();
        BleDevice device = BleManager.getInstance().getDevice(address);
        if (device != null)
        {
            BleManager.getInstance().sendData(device, bytes);
        }
    }

    @Override
    public void backClick(View view)
    {
        finish();
    }
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Paired with removeActivity in onDestroy.
        BaseApplication.getInstance().addActivity(this);

    }

    @Override
    protected void onDestroy()
    {
        // Both loops stop before destruction completes, so no write or hide runs afterwards.
        if (delayHandler!=null){
            delayHandler.removeCallbacks(hideRunnable);
            hideRunnable=null;
        }
        if (mainHandler!=null){
            mainHandler.removeCallbacks(sendRunnable);
            mainHandler=null;
        }
        sendRunnable = null;

        BaseApplication.getInstance().removeActivity(this);
        super.onDestroy();

    }
    @Override
    public void onEvent(Message msg) { }


    @Override
    public void onEventAsync(Message msg) { }




    @Override
    protected void onPause() {
        super.onPause();

    }

    @Override
    protected void onResume() {
        super.onResume();

    }

}
