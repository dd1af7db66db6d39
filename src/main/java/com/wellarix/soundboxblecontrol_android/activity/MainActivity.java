package com.wellarix.soundboxblecontrol_android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.wellarix.ble.FrameBuilder;
import com.wellarix.ble2.BleManager;
import com.wellarix.soundboxblecontrol_android.R;

/**
 * Home screen after the agreement: connects a speaker, switches its source and opens the light,
 * effect, timer and settings screens. It is not in the application's list, so a mode switch
 * finishes the mode screens above it and leaves this one.
 */
public class MainActivity extends BaseBleActivity {

    // BleScanActivity answers with result code 2 and the chosen address as "idString".
    private static final int REQUEST_SCAN = 1001;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_main);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_SCAN && resultCode == 2) {
            BleManager.getInstance().connect(data.getStringExtra("idString"));
        }
    }

    public void connectClick(View view) {
        startActivityForResult(new Intent(this, BleScanActivity.class), REQUEST_SCAN);
    }

    /**
     * Source buttons: the speaker reports the new source, and BaseBleActivity opens its screen.
     */
    public void bluetoothClick(View view) {
        sendData(FrameBuilder.buildBluetoothModeFrame());
    }

    public void auxClick(View view) {
        sendData(FrameBuilder.buildAuxModeFrame());
    }

    public void fmClick(View view) {
        sendData(FrameBuilder.buildFmModeFrame());
    }

    public void usbClick(View view) {
        sendData(FrameBuilder.buildUsbModeFrame());
    }

    public void tfCardClick(View view) {
        sendData(FrameBuilder.buildTfCardModeFrame());
    }

    public void lightClick(View view) {
        startActivity(new Intent(this, LightCtrlActivity.class));
    }

    public void effectClick(View view) {
        startActivity(new Intent(this, SoundEffectActivity.class));
    }

    public void timerClick(View view) {
        startActivity(new Intent(this, TimerActivity.class));
    }

    public void settingsClick(View view) {
        startActivity(new Intent(this, SettingsActivity.class));
    }
}
