/*
 * Sets up the sound-effect screen: a microphone-effect page and a music voice-effect page in a
 * pager below fixed tabs. The pager receives setSlide(false) and setSmoothScroll(false), and the
 * tabs are built from the pager adapter. The second tab is selected when the screen starts. Each
 * onResume looks up the BleDevice at BleManager's current address and keeps it in bleDevice.
 */
package com.wellarix.soundboxblecontrol_android.activity;

import android.graphics.Color;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.google.android.material.tabs.TabLayout;
import com.wellarix.ble2.BleDevice;
import com.wellarix.ble2.BleManager;
import com.wellarix.soundboxblecontrol_android.R;
import com.wellarix.soundboxblecontrol_android.activity.adapter.TabPagerAdapter;
import com.wellarix.soundboxblecontrol_android.activity.fragment.MicEffectFragment;
import com.wellarix.soundboxblecontrol_android.activity.fragment.VoiceEffectFragment;
import com.wellarix.soundboxblecontrol_android.activity.views.SlideCtrlViewPager;

import java.util.ArrayList;

public class SoundEffectActivity extends BluetoothEnableActivity {

    private BleDevice bleDevice;

    private TabLayout tabLayout;
    private SlideCtrlViewPager viewPager;

    private static final String TAG = "SoundEffectActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_effect);

        tabLayout = findViewById(R.id.tablayout);
        ArrayList<String> tabTitles = new ArrayList<>();
        tabTitles.add(getResources().getString(R.string.voice_mic));
        tabTitles.add(getResources().getString(R.string.voice_music));

        // Order must match tabTitles: index 0 is the microphone page and index 1 is the music
        // page.
        ArrayList<Fragment> fragments = new ArrayList<>();
        fragments.add(new MicEffectFragment());
        fragments.add(new VoiceEffectFragment());

        viewPager = findViewById(R.id.container);
        viewPager.setSlide(false);
        viewPager.setSmoothScroll(false);
        viewPager.setAdapter(new TabPagerAdapter(getSupportFragmentManager(), tabTitles, fragments));
        // Tabs are created from the pager adapter, so getTabAt below depends on this call coming
        // first.
        tabLayout.setupWithViewPager(viewPager);
        /** 选中颜色 */
        tabLayout.setSelectedTabIndicatorColor(Color.parseColor("#0099b9"));  //定义选中条颜色
        tabLayout.setTabTextColors(Color.BLACK, Color.parseColor("#0099b9"));
        /** 文字是否自适应宽度 */
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        /** 设置Tab标签超出宽度是否可滚动 */
        tabLayout.setTabMode(TabLayout.MODE_FIXED);

        // Index 1 is the VoiceEffectFragment page, so the music tab is open first.
        TabLayout.Tab tab = tabLayout.getTabAt(1);
        tab.select();
    }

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
        // The lookup runs on every resume, so a device connected from another screen is picked up
        // on return.
        String address = BleManager.getInstance().getCurrentAddress();
        bleDevice = BleManager.getInstance().getDevice(address);
    }
}
