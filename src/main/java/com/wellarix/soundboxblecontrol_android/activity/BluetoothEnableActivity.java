/*
 * Stand-alone screen that, while resumed, answers the Bluetooth-off bus event by opening the
 * system enable prompt, at most once per 4 s. Declining closes the screen, while accepting
 * schedules a scan start and a BleManager close call 1 s later. When Bluetooth is already on at
 * request time, the scan and close run at once instead. EventBus registration spans onStart to
 * onDestroy, and isResumed keeps instances that are not in front from prompting.
 */
package com.wellarix.soundboxblecontrol_android.activity;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;

import androidx.appcompat.app.AppCompatActivity;

import com.wellarix.ble2.BleManager;
import com.wellarix.event.BleEvent;

import de.greenrobot.event.EventBus;

public class BluetoothEnableActivity extends AppCompatActivity {
    private static final String logTag = "BluetoothEnableActivity";
    private boolean isResumed = false;
    private long lastRequestTime = 0;
    private int retryIntervalMs = 300;
    protected long lastBluetoothRequestTime =  0;
    protected Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Unlike the base class version, this does not stop the scan before starting it.
     */
    private Runnable reconnectRunnable = new Runnable() {
        @Override
        public void run() {
            lastBluetoothRequestTime = System.currentTimeMillis();
            BleManager.getInstance().startScan();
            BleManager.getInstance().close();
        }
    };




    public void backClick(View view)
    {
        finish();
    }


    public void requestBluetoothEnable()
    {
        //防止重复打开蓝牙
        if(System.currentTimeMillis()-lastBluetoothRequestTime<4000L) return;
        // The time is stamped before the enabled check, so the direct scan path is throttled to
        // once per 4 s as well.
        lastBluetoothRequestTime = System.currentTimeMillis();
        if (!BleManager.getInstance().isEnabled()){
            Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(intent, 3333);
        }else{
            BleManager.getInstance().startScan();
            BleManager.getInstance().close();
        }

    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 3333)
        {
            // Restamped so an off event right after the result cannot reopen the prompt for 4 s.
            lastBluetoothRequestTime = System.currentTimeMillis();
            Log.e(logTag,"resultCode:"+resultCode);
            // Declining closes this screen.
            if (resultCode == RESULT_CANCELED) {
                finish();//关闭当前活动
            }else{
                // Keeps at most one rescan pending.
                handler.removeCallbacks(reconnectRunnable);
                handler.postDelayed(reconnectRunnable, 1000);
            }



        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // It must be requested before any content view is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Hidden when present, so the screen shows no action bar.
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }



    }


    public void onEvent(Message msg) { }


    public void onEventAsync(Message msg) { }

    public void onEventBackgroundThread(Message msg) { }

    public void onEventMainThread(Message msg)
    {
        // Only the resumed instance prompts, although instances that are stopped but not yet
        // destroyed stay registered.
        if(msg.what==BleEvent.BLE_ISENABLE_NO.getCode()&&isResumed){
            requestBluetoothEnable();
        }
    }

    @Override
    protected void onDestroy()
    {
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        super.onDestroy();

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
    }



    @Override
    protected void onStart() {
        super.onStart();
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }




}
