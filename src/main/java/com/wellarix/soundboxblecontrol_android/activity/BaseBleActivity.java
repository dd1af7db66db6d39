package com.wellarix.soundboxblecontrol_android.activity;

import android.app.Activity;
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

/**
 * Shared base for the control screens. It resolves the current device from its address, throttles
 * actions, and moves between mode screens when the device reports a mode change.
 */
public class BaseBleActivity  extends Activity {
    private static final String logTag = "BaseBleActivity";
    protected Class interfaceActivityClass = InterfaceActivity.class;
    private boolean isResumed = false;
    private Class pendingActivityClass = null;
    private long lastRequestTime = 0;
    private int clickIntervalMs = 300;
    /**
     * Static, so the 100 ms window in isActionAllowed is shared by every activity. A switch
     * started on one screen blocks another screen for that time.
     */
    protected static long lastActionTime = 0;
    protected long lastBluetoothRequestTime =  0;
    protected Handler handler = new Handler(Looper.getMainLooper());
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
     * Returns null when there is no current device or the key is missing.
     */
    protected Object getDeviceValue(String paramString)
    {
        String str=BleManager.getInstance().getCurrentAddress();
        BleDevice localBleDevice = BleManager.getInstance().getDevice(str);
        Object obj= null;
        if (localBleDevice != null)
        {
            BleDevice localBleDevice2 =localBleDevice;
            Map localMap = localBleDevice2.getObjects();;
            obj = localMap.get(paramString);
        }
        return obj;
    }
    protected void updateLastActionTime() {
        lastActionTime = System.currentTimeMillis();
    }

    protected void sendData(byte[] data)
    {
        String str = BleManager.getInstance().getCurrentAddress();
        BleDevice localBleDevice = BleManager.getInstance().getDevice(str);
        if (localBleDevice != null)
        {
            BleManager.getInstance().writeData(localBleDevice, data);
        }
    }

    /**
     * When no device is connected, every function counts as supported. Example: a stored value of
     * 0x00000005 has no high bit, so it becomes 0x7F000005, and asking for 0x01000000 returns
     * true. A value of 0x80000005 keeps bits 24-30 as sent, so that same request returns false.
     */
    protected boolean isFunctionSupported(int paramInt)
    {
        boolean isConnected =isConnected();
        if (isConnected)
        {
            Integer supported = (Integer) getDeviceValue("key_func_supported");
            if (supported == null) {
                return false;
            }
            int temp = supported;
            // without the high bit, bits 24-30 count as supported
            if ((temp & 0x80000000) == 0) {
                temp=temp|0x7f000000;
            }
            // All requested bits must be set. One missing bit makes a multi-bit request false.
            return (temp & paramInt) == paramInt;
        }

        return true;
    }

    protected void sendPacket(byte[] data)
    {
        String str = BleManager.getInstance().getCurrentAddress();
        BleDevice localBleDevice = BleManager.getInstance().getDevice(str);
        if (localBleDevice != null)
        {
            BleManager.getInstance().sendData(localBleDevice, data);
        }
    }

    /**
     * Allowed only when more than 100 ms have passed since the last allowed action. The timestamp
     * is updated only on success, so rejected calls do not extend the wait.
     */
    protected boolean isActionAllowed() {
        if (System.currentTimeMillis() - lastActionTime > 100) {
            updateLastActionTime();
            return true;
        } else {
            return false;
        }
    }
    public void backClick(View paramView)
    {
        finish();
    }

    protected void pauseMusicPlayback(){
        MusicManager.getInstance().setPlaying(false);
        Intent intentMusic = new Intent(BaseBleActivity.this, MusicService.class);
        intentMusic.setAction("KEY_ACTION_PLAYER_PAUSE");
        startService(intentMusic);
    }
    public boolean isConnected()
    {
        String str = BleManager.getInstance().getCurrentAddress();
        BleDevice localBleDevice = BleManager.getInstance().getDevice(str);
        int i;
        if ((localBleDevice != null) && (localBleDevice.getState() == BleDevice.ConnectionState.connected)) {
            i = 1;
        }else{
            i = 0;
        }
        return (i != 0);
    }

    public boolean isBleConnected()
    {
        String str = BleManager.getInstance().getCurrentAddress();
        BleDevice localBleDevice = BleManager.getInstance().getDevice(str);
        boolean bool = (localBleDevice != null) && (localBleDevice.getState() == BleDevice.ConnectionState.connected);
        return bool;
    }

    protected boolean isMusicServiceRunning() {
        return ServiceUtils.isServiceRunning(getApplicationContext(),"com.wellarix.soundboxblecontrol_android.service.MusicService");
    }

    /**
     * Per-instance 300 ms gate. Uses >=, so a call exactly 300 ms later passes.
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
        lastBluetoothRequestTime = System.currentTimeMillis();
        if (!BleManager.getInstance().isEnabled()){
            Intent localIntent = new Intent("android.bluetooth.adapter.action.REQUEST_ENABLE");
            startActivityForResult(localIntent, 3333);
        }


    }

    @Override
    protected void onActivityResult(int requestCode, int paramInt2, Intent data)
    {
        super.onActivityResult(requestCode, paramInt2, data);
        // 3333 must match the request code used in requestBluetoothEnable.
        if (requestCode == 3333)
        {
            lastBluetoothRequestTime = System.currentTimeMillis();
            Log.e(logTag,"resultCode:"+paramInt2);
            // 0 is RESULT_CANCELED. If the user declines, this screen is closed.
            if (paramInt2 == 0) {
                finish();//关闭当前活动
            }else{
                // Removing first leaves at most one scan pending, even when several results arrive
                // within a second.
                handler.removeCallbacks(reconnectRunnable);
                handler.postDelayed(reconnectRunnable, 1000);
            }



        }
    }
    @Override
    protected void onCreate(Bundle paramBundle)
    {
        super.onCreate(paramBundle);
    }
    @Override
    protected void onDestroy()
    {
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        super.onDestroy();
    }



    public void onEvent(Message paramMessage) { }


    public void onEventAsync(Message paramMessage) { }


    public void onEventBackgroundThread(Message paramMessage) { }


    public void onEventMainThread(Message paramMessage)
    {
        byte[] data;

        Intent localIntent2;
        // Sent before the screen switch below, while the top activity is still the U or TF card
        // screen being left.
        if (((paramMessage.what == MessageCode.AB_MAIN_TO_FM.getCode()) || (paramMessage.what == MessageCode.AB_MAIN_TO_AUX.getCode())
                || (paramMessage.what == MessageCode.AB_MAIN_TO_BT.getCode()))
                &&((BaseApplication.getInstance().getTopActivity() instanceof  UActivity) ||(BaseApplication.getInstance().getTopActivity() instanceof TFCardActivity)))
        {
            data = FrameBuilder.buildFileListFrame(0, 0);
            sendData(data);
        }

        if (paramMessage.what == MessageCode.AB_MAIN_TO_U.getCode())
        {
            // A null top activity also counts as not being on the target screen.
            if( BaseApplication.getInstance().getTopActivity()==null || !(BaseApplication.getInstance().getTopActivity() instanceof UActivity)) {
                // When throttled, this returns before the query below, so nothing is sent for that
                // message.
                if(!isActionAllowed()) return;
                pauseMusicPlayback();
                BaseApplication.getInstance().finishAll();
                localIntent2 = new Intent(this, UActivity.class);
                startActivity(localIntent2);
            }
            // The query goes out even when already on the target screen, so that screen refreshes
            // from the device.
            data = FrameBuilder.buildLevelsQuery();
            sendPacket(data);
        }else if (paramMessage.what == MessageCode.AB_MAIN_TO_TFCARD.getCode())
        {
            if( BaseApplication.getInstance().getTopActivity()==null || !(BaseApplication.getInstance().getTopActivity() instanceof TFCardActivity)) {
                if(!isActionAllowed()) return;
                pauseMusicPlayback();
                BaseApplication.getInstance().finishAll();
                localIntent2 = new Intent(this, TFCardActivity.class);
                startActivity(localIntent2);

            }
            data = FrameBuilder.buildLevelsQuery();
            sendPacket(data);
        }else if (paramMessage.what == MessageCode.AB_MAIN_TO_FM.getCode())
        {
            if( BaseApplication.getInstance().getTopActivity()==null || !(BaseApplication.getInstance().getTopActivity() instanceof FMActivity)) {
                if(!isActionAllowed()) return;
                pauseMusicPlayback();
                BaseApplication.getInstance().finishAll();
                localIntent2 = new Intent(this, FMActivity.class);
                startActivity(localIntent2);
            }
            data = FrameBuilder.buildFmStationsQuery();
            sendPacket(data);
        }else if (paramMessage.what == MessageCode.AB_MAIN_TO_AUX.getCode())
        {
            if( BaseApplication.getInstance().getTopActivity()==null || !(BaseApplication.getInstance().getTopActivity() instanceof InterfaceActivity)) {
                if(!isActionAllowed()) return;
                pauseMusicPlayback();
                BaseApplication.getInstance().finishAll();
                Log.e(logTag,"startActivity:InterfaceActivity:"+lastActionTime);
                localIntent2 = new Intent(this, interfaceActivityClass);
                startActivity(localIntent2);
            }
            data = FrameBuilder.buildAuxStatusQuery();
            sendPacket(data);
        }else if (paramMessage.what == MessageCode.AB_MAIN_TO_BT.getCode())
        {
            // Unlike the other modes, this does not pause local music and sends no query.
            if( BaseApplication.getInstance().getTopActivity()==null || !(BaseApplication.getInstance().getTopActivity() instanceof MusicActivity)) {
                if(!isActionAllowed()) return;
                BaseApplication.getInstance().finishAll();
                localIntent2 = new Intent(this, MusicActivity.class);
                startActivity(localIntent2);
            }
        }else if (paramMessage.what == BleEvent.BLE_TOAST_TIP.getCode()){
            String name = (String)paramMessage.obj;
            // Null or blank names produce no toast.
            if(name!=null&&!name.trim().equals("")) {
                ToastHelper.show(getApplicationContext(),name);
            }
        }else if (paramMessage.what == BleEvent.BLE_DEVICE_CONNECTED.getCode()){
            String name = (String)paramMessage.obj;
            if(name!=null&&!name.trim().equals("")) {
                ToastHelper.show(getApplicationContext(),getResources().getString(R.string.tip_ble_connected,name));
            }
        }else if (paramMessage.what == BleEvent.BLE_DEVICE_DISCONNECTED.getCode()){
            String name = (String)paramMessage.obj;
            if(name!=null&&!name.trim().equals("")) {
                ToastHelper.show(getApplicationContext(),getResources().getString(R.string.tip_ble_disconnected,name));

            }
        }

        // Every registered activity gets this message. Only the resumed one prompts, so the system
        // dialog opens once and never from the background.
        if(paramMessage.what==BleEvent.BLE_ISENABLE_NO.getCode()&&isResumed){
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
        // Only re-delivers a start to a service that is already running. It never starts the
        // service here.
        if( isMusicServiceRunning()){
            Intent intent1 = new Intent(this, MusicService.class);
            startService(intent1);
        }
    }



    @Override
    protected void onStart() {
        super.onStart();
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }



}
