package com.wellarix.soundboxblecontrol_android.util;

/**
 * Codes are grouped by feature in steps of 1000: 0x03e8 = 1000 (FM), 0x07d0 = 2000 (main), 0x0bbc
 * = 3000 (music), 0xfa0 = 4000 (recording), up to 0x2328 = 9000 (timer). New codes should stay
 * inside their group's range.
 */
public enum MessageCode {
    // BLE 相关
    BLE_EXCEPTION_OFF(0x01),        // 系统蓝牙设备关闭
    BLE_ISENABLE_YES(0x02),         // 系统蓝牙设备开启
    BLE_ISENABLE_NO(0x03),          // 系统蓝牙设备关闭


    // Fm 电台
    AB_FM_REFRESH_RADIOS(0x03e8),           // 更新电台列表
    AB_FM_REFRESH_RADIOINFO(0x03e9),        // 更新电台信息
    AB_FM_REFRESH_SCAN_STATUS(0x3ea),       // 更新扫描状态

    // 主界面
    AB_MAIN_SUPPORTED_FUNCTION(0x07d0),     // 获取支持的功能列表
    AB_MAIN_TO_FM(0x07d1),                  // 进入FM界面
    AB_MAIN_TO_U(0x07d2),                   // 进入U界面（播放U盘音乐）
    AB_MAIN_TO_TFCARD(0x07d3),              // 进入TF卡界面（播放TF卡音乐）
    AB_MAIN_TO_AUX(0x07d4),                 // 进入AUX界面
    AB_MAIN_TO_BT(0x07d5),                  // 进入蓝牙音频串流界面
    AB_MAIN_TO_DEFAULT(0x07d6),             // 进入缺省界面

    // 音乐播放
    AB_REFRESH_MUSICS(0x0bbc),              // 更新音乐列表
    AB_REFRESH_MUSIC_INFO(0x0bbd),           // 更新播放时段信息
    AB_REFRESH_MUSIC_INFO_1(0x0bbe),         // 更新播放时段信息
    AB_REFRESH_MUSIC_INFO_PLAYINDEX(0x0bbf),    // 更新当前播放id
    AB_REFRESH_MUSIC_PLAYBACK_MODE(0x0bc0),     // 更新播放模式
    AB_REFRESH_MUSIC_PLAYBACK(0x0bc1),          // 更新播放状态
    AB_REFRESH_MUSIC_PLAYMODE(0x0bc2),          // 更新播放模式

    // 录音
    AB_RECORD_STATUS(0xfa0),                // 录音状态
    AB_RECORD_TIME(0xfa1),                  // 录音时长
    AB_RECORD_PLAY_STATUS(0xfa2),            // 播放录音状态
    AB_RECORD_PLAY_TIME(0xfa3),           // 播放录音时的时常

    // AUX
    AB_AUX_PLAY_AND_RECORD_STATUS(0x1388),     // AUX是否播放和是否录音

    // 音量
    AB_VOLUME_INFO(0x1770),                 // 总音量信息
    AB_VOLUME_BASS_INFO(0x1771),                 // 低音信息
    AB_VOLUME_TREBLE_INFO(0x1772),                 // 高音信息

    AB_MIC_VOLUME_INFO(0x1773),                 // 麦克风音量信息
    AB_MIC_VOLUME_BASS_INFO(0x1774),                 // 麦克风低音信息
    AB_MIC_VOLUME_TREBLE_INFO(0x1775),                 // 麦克风高音信息
    AB_VOLUME_EQ_INDEX_INFO(0x1776),                // 均衡器ID

    // 蓝牙音乐
    AB_REFRESH_BT_MUSIC_LIST(0x1b58),             // 蓝牙音乐列表
    AB_REFRESH_BT_MUSIC_INFO(0x1b59),             // 蓝牙音乐信息

    // 指示灯
    AB_REFRESH_LIGHT_INFO(0x1f40),                  // 灯光信息

    // 定时器
    AB_REFRESH_TIMER_INFO(0x2328);                  // 定时器


    /**
     * The 0x00 default is always overwritten by the constructor.
     */
    private int code = 0x00;

    private MessageCode(int code) {
        this.code = code;
    }

    /**
     * This int is what goes into MessageSender's what argument.
     */
    public int getCode() {
        return this.code;
    }
}
