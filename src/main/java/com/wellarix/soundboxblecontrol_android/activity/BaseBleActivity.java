/*
 * Shared base for the app's BLE screens: it finds the device at BleManager's current address,
 * writes to it, and reads values stored on the device object. While started, each instance is
 * registered on the default EventBus. onEventMainThread turns mode-change codes into a screen
 * switch followed by a status query, and shows toasts for tip, connect and disconnect events. A
 * Bluetooth-off event opens the system enable prompt only while the screen is resumed, at most
 * once per 4 s, and an accepted prompt schedules a rescan 1 s later.
 */
package com.wellarix.soundboxblecontrol_android.activity;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;

import com.wellarix.ble.FrameBuilder;
import com.wellarix.ble2.BleDevice;
import com.wellarix.ble2.BleManager;
import com.wellarix.event.BleEvent;
import com.wellarix.soundboxblecontrol_android.BaseApplication;
import com.wellarix.soundboxblecontrol_android.R;
import com.wellarix.soundboxblecontrol_android.music.MusicManager;
import com.wellarix.soundboxblecontrol_android.service.MusicService;
import com.wellarix.soundboxblecontrol_android.util.MessageCode;
import com.wellarix.soundboxblecontrol_android.util.ServiceUtils;
import com.wellarix.soundboxblecontrol_android.util.ToastHelper;

import de.greenrobot.event.EventBus;

import java.util.Map;

public class BaseBleActivity  extends Activity {
    private static final String logTag = "BaseBleActivity";
    /**
     * Screen started for the AUX mode code; subclasses may assign another class.
     */
    protected Class interfaceActivityClass = InterfaceActivity.class;
    private boolean isResumed = false;
    private Class pendingActivityClass = null;
    private long lastRequestTime = 0;
    /**
     * Minimum gap used by isIntervalElapsed, kept per instance.
     */
    private int clickIntervalMs = 300;
    /**
     * Static, so the 100 ms gate in isActionAllowed is shared by every instance of this class and
     * its subclasses.
     */
    protected static long lastActionTime = 0;
    /**
     * Time of the last enable request or prompt result; requestBluetoothEnable ignores calls
     * within 4000 ms of it.
     */
    protected long lastBluetoothRequestTime =  0;
    protected Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Runs 1 s after the user accepts the enable prompt: it restamps the throttle time, restarts
     * the scan by stopping and then starting it, and calls close on the manager.
     */
    private Runnable reconnectRunnable = new Runnable() {
        @Override
        public void run() {
            lastBluetoothRequestTime = System.currentTimeMillis();
            BleManager.getInstance().stopScan();
            BleManager.getInstance().startScan();
            BleManager.getInstance().close();
        }
    };

    /**
     * Returns null when no device is known for the current address or the key is absent; callers
     * cast the result themselves.
     */
    protected Object getDeviceValue(String key)
    {
        String address=BleManager.getInstance().getCurrentAddress();
        BleDevice device = BleManager.getInstance().getDevice(address);
        Object obj= null;
        if (device != null)
        {
            Map objects = device.getObjects();
            obj = objects.get(key);
        }
        return obj;
    }
    protected void updateLastActionTime() {
        lastActionTime = System.currentTimeMillis();
    }

    /**
     * When no device is known for the current address, the bytes are dropped without notice.
     */
    protected void sendData(byte[] data)
    {
        String address = BleManager.getInstance().getCurrentAddress();
        BleDevice device = BleManager.getInstance().getDevice(address);
        if (device != null)
        {
            BleManager.getInstance().writeData(device, data);
        }
    }

    /**
     * When not connected, every function reports true. Example: supported is 0x00000005 and
     * function is 0x01000000; the high bit is clear, so the mask becomes 0x7F000005 and the test
     * passes. Function 0x00000002 fails because bit 1 is not set.
     */
    protected boolean isFunctionSupported(int function)
    {
        if (isConnected())
        {
            Integer supported = (Integer) getDeviceValue("key_func_supported");
            // While connected, a missing value means no function is supported.
            if (supported == null) {
                return false;
            }
            int mask = supported;
            // without the high bit, bits 24-30 count as supported
            if ((mask & 0x80000000) == 0) {
                mask=mask|0x7f000000;
            }
            return (mask & function) == function;
        }

        return true;
    }

    protected void sendPacket(byte[] data)
    {
        String address = BleManager.getInstance().getCurrentAddress();
        BleDevice device = BleManager.getInstance().getDevice(address);
        if (device != null)
        {
            BleManager.getInstance().sendData(device, data);
        }
    }

    /**
     * Strictly more than 100 ms must pass since the last accepted action, and each accepted call
     * restamps the time. Example: after an action accepted at 1000, a call at 1050 is refused and
     * one at 1101 passes.
     */
    protected boolean isActionAllowed() {
        if (System.currentTimeMillis() - lastActionTime > 100) {
            updateLastActionTime();
            return true;
        } else {
            return false;
        }
    }
    public void backClick(View view)
    {
        finish();
    }

    /**
     * Clears the shared playing flag before asking MusicService to pause.
     */
    protected void pauseMusicPlayback(){
        MusicManager.getInstance().setPlaying(false);
        Intent intentMusic = new Intent(BaseBleActivity.this, MusicService.class);
        intentMusic.setAction("KEY_ACTION_PLAYER_PAUSE");
        startService(intentMusic);
    }
    public boolean isConnected()
    {
        String address = BleManager.getInstance().getCurrentAddress();
        BleDevice device = BleManager.getInstance().getDevice(address);
        // A known device in any state other than connected counts as not connected.
        return (device != null) && (device.getState() == BleDevice.ConnectionState.connected);
    }

    public boolean isBleConnected()
    {
        return isConnected();
    }

    protected boolean isMusicServiceRunning() {
        return ServiceUtils.isServiceRunning(getApplicationContext(),"com.wellarix.soundboxblecontrol_android.service.MusicService");
    }

    /**
     * Needs at least 300 ms since the last accepted call (>=, unlike the strict test in
     * isActionAllowed); only accepted calls restamp the time.
     */
    public boolean isIntervalElapsed()
    {
        if (System.currentTimeMillis() - this.lastRequestTime >= this.clickIntervalMs) {
            this.lastRequestTime = System.currentTimeMillis();
            return true;
        }
        return false;
    }

    public void requestBluetoothEnable()
    {
        //防止重复打开蓝牙
        if(System.currentTimeMillis()-lastBluetoothRequestTime<4000L) return;
        Log.e(logTag,"turnOnBluetooth");
        // The time is stamped before the enabled check, so a call that finds Bluetooth already on
        // still blocks further calls for 4 s.
        lastBluetoothRequestTime = System.currentTimeMillis();
        if (!BleManager.getInstance().isEnabled()){
            Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            // 3333 is the request code matched in onActivityResult.
            startActivityForResult(intent, 3333);
        }


    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 3333)
        {
            // Restamping here stops a Bluetooth-off event that arrives right after the prompt
            // closes from reopening it within 4 s.
            lastBluetoothRequestTime = System.currentTimeMillis();
            Log.e(logTag,"resultCode:"+resultCode);
            // If the user declines, this screen is closed.
            if (resultCode == RESULT_CANCELED) {
                finish();//关闭当前活动
            }else{
                // Removing the callback first leaves at most one pending rescan when results
                // arrive close together.
                handler.removeCallbacks(reconnectRunnable);
                handler.postDelayed(reconnectRunnable, 1000);
            }



        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }
    @Override
    protected void onDestroy()
    {
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        super.onDestroy();
    }



    /**
     * Empty handlers for the other EventBus delivery modes; subclasses may override them.
     */
    public void onEvent(Message msg) { }


    public void onEventAsync(Message msg) { }


    public void onEventBackgroundThread(Message msg) { }


    public void onEventMainThread(Message msg)
    {
        byte[] data;

        Intent intent;
        // Leaving the U or TF card screen for FM, AUX or BT first sends a file list frame with
        // both arguments 0, before the switch below.
        if (((msg.what == MessageCode.AB_MAIN_TO_FM.getCode()) || (msg.what == MessageCode.AB_MAIN_TO_AUX.getCode())
                || (msg.what == MessageCode.AB_MAIN_TO_BT.getCode()))
                &&((BaseApplication.getInstance().getTopActivity() instanceof  UActivity) ||(BaseApplication.getInstance().getTopActivity() instanceof TFCardActivity)))
        {
            data = FrameBuilder.buildFileListFrame(0, 0);
            sendData(data);
        }

        if (msg.what == MessageCode.AB_MAIN_TO_U.getCode())
        {
            // The switch only happens when the U screen is not on top. The 100 ms gate must then
            // pass, or the handler returns without sending the query. After that, music pauses,
            // tracked activities finish and the U screen starts. If it is already on top, only the
            // levels query goes out.
            if( BaseApplication.getInstance().getTopActivity()==null || !(BaseApplication.getInstance().getTopActivity() instanceof UActivity)) {
                if(!isActionAllowed()) return;
                pauseMusicPlayback();
                BaseApplication.getInstance().finishAll();
                intent = new Intent(this, UActivity.class);
                startActivity(intent);
            }
            data = FrameBuilder.buildLevelsQuery();
            sendPacket(data);
        }else if (msg.what == MessageCode.AB_MAIN_TO_TFCARD.getCode())
        {
            if( BaseApplication.getInstance().getTopActivity()==null || !(BaseApplication.getInstance().getTopActivity() instanceof TFCardActivity)) {
                if(!isActionAllowed()) return;
                pauseMusicPlayback();
                BaseApplication.getInstance().finishAll();
                intent = new Intent(this, TFCardActivity.class);
                startActivity(intent);

            }
            data = FrameBuilder.buildLevelsQuery();
            sendPacket(data);
        }else if (msg.what == MessageCode.AB_MAIN_TO_FM.getCode())
        {
            // Follows the same pattern as the U case, ending with an FM stations query.
            if( BaseApplication.getInstance().getTopActivity()==null || !(BaseApplication.getInstance().getTopActivity() instanceof FMActivity)) {
                if(!isActionAllowed()) return;
                pauseMusicPlayback();
                BaseApplication.getInstance().finishAll();
                intent = new Intent(this, FMActivity.class);
                startActivity(intent);
            }
            data = FrameBuilder.buildFmStationsQuery();
            sendPacket(data);
        }else if (msg.what == MessageCode.AB_MAIN_TO_AUX.getCode())
        {
            // The on-top test uses InterfaceActivity, while the screen started comes from
            // interfaceActivityClass.
            if( BaseApplication.getInstance().getTopActivity()==null || !(BaseApplication.getInstance().getTopActivity() instanceof InterfaceActivity)) {
                if(!isActionAllowed()) return;
                pauseMusicPlayback();
                BaseApplication.getInstance().finishAll();
                Log.e(logTag,"startActivity:InterfaceActivity:"+lastActionTime);
                intent = new Intent(this, interfaceActivityClass);
                startActivity(intent);
            }
            data = FrameBuilder.buildAuxStatusQuery();
            sendPacket(data);
        }else if (msg.what == MessageCode.AB_MAIN_TO_BT.getCode())
        {
            // Unlike the other modes, music is not paused and no query packet is sent.
            if( BaseApplication.getInstance().getTopActivity()==null || !(BaseApplication.getInstance().getTopActivity() instanceof MusicActivity)) {
                if(!isActionAllowed()) return;
                BaseApplication.getInstance().finishAll();
                intent = new Intent(this, MusicActivity.class);
                startActivity(intent);
            }
        }else if (msg.what == BleEvent.BLE_TOAST_TIP.getCode()){
            // msg.obj must be a String here; null or blank text shows no toast.
            String name = (String)msg.obj;
            if(name!=null&&!name.trim().equals("")) {
                ToastHelper.show(getApplicationContext(),name);
            }
        }else if (msg.what == BleEvent.BLE_DEVICE_CONNECTED.getCode()){
            String name = (String)msg.obj;
            if(name!=null&&!name.trim().equals("")) {
                // The device name fills the connected string resource.
                ToastHelper.show(getApplicationContext(),getResources().getString(R.string.tip_ble_connected,name));
            }
        }else if (msg.what == BleEvent.BLE_DEVICE_DISCONNECTED.getCode()){
            String name = (String)msg.obj;
            if(name!=null&&!name.trim().equals("")) {
                ToastHelper.show(getApplicationContext(),getResources().getString(R.string.tip_ble_disconnected,name));

            }
        }

        // Checked after the chain, so it applies to any code; isResumed limits the prompt to the
        // foreground screen.
        if(msg.what==BleEvent.BLE_ISENABLE_NO.getCode()&&isResumed){
           requestBluetoothEnable();
       }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();
        isResumed = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        isResumed = true;
        // When MusicService is already running, it is started again, with no action, on each
        // resume.
        if( isMusicServiceRunning()){
            startService(new Intent(this, MusicService.class));
        }
    }



    @Override
    protected void onStart() {
        super.onStart();
        // Registration lasts from onStart until onDestroy, so events still arrive while the screen
        // is stopped; the guard avoids registering twice on restart.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }



}
