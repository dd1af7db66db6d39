/*
 * Shows a light control screen with two tabs, coloured and white, each with its own color picker,
 * plus a brightness bar, a power toggle, preset color buttons and a button that opens
 * LightScenarioActivity. User actions become FrameBuilder frames and go out through sendData or
 * sendPacket from RepeatSendActivity. Continuous gestures, such as picker and bar drags, are gated
 * by isIntervalElapsed, while final selections and button taps are sent without that check. In the
 * other direction, refreshLightState reads the current BleManager device's object map on resume
 * and on an AB_REFRESH_LIGHT_INFO message, and copies brightness and power into the controls.
 */
package com.wellarix.soundboxblecontrol_android.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.google.android.material.tabs.TabLayout;
import com.wellarix.ble.FrameBuilder;
import com.wellarix.ble2.BleDevice;
import com.wellarix.ble2.BleManager;
import com.wellarix.soundboxblecontrol_android.R;
import com.wellarix.soundboxblecontrol_android.activity.views.ColorPickerView;
import com.wellarix.soundboxblecontrol_android.util.MessageCode;

public class LightCtrlActivity extends RepeatSendActivity {

    private TabLayout tabLayout;
    private View colorPanel;
    private View whitePanel;
    /**
     * A single cursor image shared by both pickers; onCreate finds it before initColorPickers
     * hands it to them.
     */
    private ImageView pickerImage;
    private ColorPickerView colorPicker;
    private ColorPickerView whiteColorPicker;
    private SeekBar brightnessSeekBar;
    /**
     * Selected means the light is off: refreshLightState sets it to !power, and powerBtnClick
     * sends !isSelected().
     */
    private ImageButton powerButton;
    private ImageButton scenarioButton;

    private static final String TAG = "LightCtrlActivity";


    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        refreshLightState();
    }

    /**
     * Wires both pickers the same way. While the cursor moves, onColorChanged sends a color frame
     * only when isIntervalElapsed() is true, so fast drags skip frames. onColorSelected always
     * sends the final color with sendPacket. Requires pickerImage to be set already.
     */
    private void initColorPickers() {
        // 彩色
        colorPicker = (ColorPickerView) findViewById(R.id.color_picker);
        colorPicker.setCursorView(this, pickerImage, 25);
        colorPicker.setColorChangedListener(new ColorPickerView.ColorChangedListener() {
            @Override
            public void onColorChanged(int r, int g, int b) {
                if (isIntervalElapsed()) {
                    byte[] data = FrameBuilder.buildLightColorFrame(r, g, b);
                    sendData(data);
                }
            }

            @Override
            public void onColorSelected(int r, int g, int b) {
                byte[] data = FrameBuilder.buildLightColorFrame(r, g, b);
                sendPacket(data);
            }
        });
        // 白光
        whiteColorPicker = (ColorPickerView) findViewById(R.id.color_picker_white);
        whiteColorPicker.setCursorView(this, pickerImage, 25);
        whiteColorPicker.setColorChangedListener(new ColorPickerView.ColorChangedListener() {
            @Override
            public void onColorChanged(int r, int g, int b) {
                if (isIntervalElapsed()) {
                    byte[] data = FrameBuilder.buildLightColorFrame(r, g, b);
                    sendData(data);
                }
            }

            @Override
            public void onColorSelected(int r, int g, int b) {
                byte[] data = FrameBuilder.buildLightColorFrame(r, g, b);
                sendPacket(data);
            }
        });
    }

    /**
     * Pulls the last known light state of the current device from its object map. A missing device
     * or missing keys leave the controls as they are. A value of the wrong type under a key would
     * throw ClassCastException at its cast.
     */
    private void refreshLightState() {

        String address = BleManager.getInstance().getCurrentAddress();
        BleDevice device = BleManager.getInstance().getDevice(address);

        if (device != null) {
            Boolean power = (Boolean)device.getObjects().get("key_light_power_status");
            Integer ir = (Integer)device.getObjects().get("key_light_color_r");
            Integer ig = (Integer)device.getObjects().get("key_light_color_g");
            Integer ib = (Integer)device.getObjects().get("key_light_color_b");
            Integer iBright = (Integer)device.getObjects().get("key_light_color_brightness");
            Integer iColorIndex = (Integer)device.getObjects().get("key_light_color_index");
            Integer iScenarioIndex = (Integer)device.getObjects().get("key_light_scenario_index");

            // The bar is only touched when the value differs. setProgress from code calls
            // onProgressChanged with fromUser false, so this update sends no frame back to the
            // device.
            if (iBright != null && iBright != brightnessSeekBar.getProgress()) {
                brightnessSeekBar.setProgress(iBright);
            }
            if (power != null) {
                // selected state marks the light as off
                powerButton.setSelected(!power);
            }
        }
    }

    @Override
    public void onEventMainThread(Message msg) {
        // The cast throws if msg.obj is not a String; a null passes and is rejected by the check
        // below.
        String address = (String)msg.obj;

        // All three conditions must hold; any other message code is ignored by this screen.
        if (msg.what == MessageCode.AB_REFRESH_LIGHT_INFO.getCode() && address != null && isConnected()) {
            refreshLightState();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_lightctrl);

        colorPanel = findViewById(R.id.sel_panel_colors);
        whitePanel = findViewById(R.id.sel_panel_white);
        scenarioButton = (ImageButton)findViewById(R.id.light_btn_scenario);

        tabLayout = (TabLayout)findViewById(R.id.color_type_select);
        tabLayout.setSelectedTabIndicatorColor(Color.parseColor("#0099b9"));
        tabLayout.setTabTextColors(getResources().getColor(R.color.color_Light_Select_Tab_unselected), Color.parseColor("#0099b9"));
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        tabLayout.setTabMode(TabLayout.MODE_FIXED);

        // Tab tags 0 and 1 mirror the positions updateColorPanel tests; the colors tab starts
        // selected.
        tabLayout.addTab(tabLayout.newTab().setText(getText(R.string.light_type_colors)).setTag(Integer.valueOf(0)), 0, true);
        tabLayout.addTab(tabLayout.newTab().setText(getText(R.string.light_type_white)).setTag(Integer.valueOf(1)), 1, false);
        // The listener is added after the tabs, so the initial selection never reaches it; that is
        // why updateColorPanel is also called at the end of onCreate.
        tabLayout.addOnTabSelectedListener(new TabLayout.BaseOnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                Integer t = (Integer) tab.getTag();
                if (t != null) {
                    t.intValue();
                    // updateColorPanel reads the selected position from tabLayout, not from this
                    // tag.
                    updateColorPanel();
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });

        powerButton = (ImageButton)findViewById(R.id.btn_power);
        pickerImage = (ImageView)findViewById(R.id.img_picker);
        brightnessSeekBar = (SeekBar)findViewById(R.id.light_brightness_seekbar);
        // setMin exists only from API 26; 0 is already the default minimum, so older devices get
        // the same 0..16 range.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            brightnessSeekBar.setMin(0);
        }
        brightnessSeekBar.setMax(16);
        // This value holds until refreshLightState loads the device's brightness in onResume.
        brightnessSeekBar.setProgress(7);
        brightnessSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Always sends the released position, so the final value reaches the device even
                // if the interval check skipped the last drag step.
                byte[] data = FrameBuilder.buildBrightnessFrame(seekBar.getProgress());
                sendPacket(data);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                // Programmatic setProgress calls arrive with fromUser false and are not echoed
                // back as frames.
                if (fromUser) {
                    if (isIntervalElapsed()) {
                        byte[] data = FrameBuilder.buildBrightnessFrame(progress);
                        sendData(data);
                    }
                }
            }
        });


        // Order matters: the pickers must exist before updateColorPanel sets their visibility.
        initColorPickers();
        updateColorPanel();
    }

    /**
     * Position 0 shows the color picker, color presets and scenario button; position 1 shows the
     * white picker and presets. INVISIBLE keeps the layout space of the hidden views. Any other
     * position, such as -1 with no tab selected, leaves visibility unchanged.
     */
    public void updateColorPanel() {

        if (tabLayout.getSelectedTabPosition() == 0) {
            colorPicker.setVisibility(View.VISIBLE);
            whiteColorPicker.setVisibility(View.INVISIBLE);
            scenarioButton.setVisibility(View.VISIBLE);

            whitePanel.setVisibility(View.INVISIBLE);
            colorPanel.setVisibility(View.VISIBLE);
        } else if (tabLayout.getSelectedTabPosition() == 1) {
            colorPicker.setVisibility(View.INVISIBLE);
            whiteColorPicker.setVisibility(View.VISIBLE);
            scenarioButton.setVisibility(View.INVISIBLE);

            whitePanel.setVisibility(View.VISIBLE);
            colorPanel.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Each preset handler sends one fixed RGB triple with sendData and no interval check; this one
     * sends 255, 0, 0.
     */
    public void redBtnClick(View view) {
        byte[] data = FrameBuilder.buildLightColorFrame(255, 0, 0);
        sendData(data);
    }

    public void orangeBtnClick(View view) {
        byte[] data = FrameBuilder.buildLightColorFrame(255, 127, 0);
        sendData(data);
    }

    public void yellowBtnClick(View view) {
        byte[] data = FrameBuilder.buildLightColorFrame(255, 255, 0);
        sendData(data);
    }

    public void greenBtnClick(View view) {
        byte[] data = FrameBuilder.buildLightColorFrame(0, 255, 0);
        sendData(data);
    }

    public void blueBtnClick(View view) {
        byte[] data = FrameBuilder.buildLightColorFrame(0, 0, 255);
        sendData(data);
    }

    public void purpleBtnClick(View view) {
        byte[] data = FrameBuilder.buildLightColorFrame(171, 0, 255);
        sendData(data);
    }

    /**
     * The white presets also send fixed triples; only white1 sends full 255, 255, 255.
     */
    public void white4BtnClick(View view) {
        byte[] data = FrameBuilder.buildLightColorFrame(240, 129, 12);
        sendData(data);
    }

    public void white3BtnClick(View view) {
        byte[] data = FrameBuilder.buildLightColorFrame(244, 156, 3);
        sendData(data);
    }

    public void white2BtnClick(View view) {
        byte[] data = FrameBuilder.buildLightColorFrame(254, 217, 72);
        sendData(data);
    }

    public void white1BtnClick(View view) {
        byte[] data = FrameBuilder.buildLightColorFrame(255, 255, 255);
        sendData(data);
    }

    public void white0BtnClick(View view) {
        byte[] data = FrameBuilder.buildLightColorFrame(229, 228, 255);
        sendData(data);
    }

    /**
     * Flips the button first, then sends the new state. From unselected (on), a click selects it
     * and sends false, which turns the light off.
     */
    public void powerBtnClick(View view) {
        powerButton.setSelected(!powerButton.isSelected());
        byte[] data = FrameBuilder.buildLightPowerFrame(!powerButton.isSelected());
        sendData(data);
    }

    /**
     * Opens the scenario grid. This screen stays on the back stack, so returning triggers onResume
     * and a state refresh.
     */
    public void scenaioBtnClick(View view) {
        Intent intent = new Intent(this, LightScenarioActivity.class);
        startActivity(intent);
    }
}
