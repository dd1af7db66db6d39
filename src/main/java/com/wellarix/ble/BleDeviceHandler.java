/*
 * Turns the notification frames of a BLE device into per-device state and app-wide notices, and
 * supplies the scan, naming and lifecycle hooks that the shared handler base calls. Each frame
 * passes through handleReceivedData. It checks a fixed header byte, switches on the command byte
 * at data[2] and, in most branches, on a sub-type at data[3]. It then writes the parsed values
 * into the device's object map under string keys and sends a MessageCode so listeners can read
 * those keys again. FM station lists and file names can arrive over several frames; they build up
 * in a list or map cached on the device between calls, so those frames must be handled in the
 * order they arrive. Scan, connect and disconnect callbacks are forwarded as BleEvent posts. A
 * connect also schedules query frames two seconds later, and a disconnect clears the object map.
 */
package com.wellarix.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;
import android.util.Log;

import com.wellarix.ble2.BleDevice;
import com.wellarix.ble2.BleManager;
import com.wellarix.ble.core.handler.DeviceHandlerBase;
import com.wellarix.event.BleEvent;
import com.wellarix.event.EventSender;
import com.wellarix.soundboxblecontrol_android.model.DeviceNameDecoder;
import com.wellarix.soundboxblecontrol_android.util.MessageCode;
import com.wellarix.soundboxblecontrol_android.util.MessageSender;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

/**
 * The only field is the log tag. Every parsed value is stored on the BleDevice passed in, through
 * getObjects() or putObject/getObject, so no state here is tied to one device.
 */
public class BleDeviceHandler extends DeviceHandlerBase {

    private static final String TAG = "BleDeviceHandler";

    /**
     * The characteristic and service ids are 8-character hex strings rather than full 36-character
     * UUID strings; write, notify and service ids all use this short form.
     */
    @Override
    public String getWriteUuid() {
        return "0000ff13";
    }

    @Override
    public String getNotifyUuid() {
        return "0000ff14";
    }

    /**
     * Returning null leaves buildScanFilters with no UUIDs to turn into filters, so it returns
     * null and matchesDevice's name check does the selecting.
     */
    @Override
    public UUID[] getScanServiceUuids() {
        return null;
    }

    @Override
    public String getServiceUuid() {
        return "0000ff12";
    }

    /**
     * The prefix is also the default display name through defaultName, so changing it affects both
     * which scanned devices match and what unnamed devices are called.
     */
    public String getDeviceNamePrefix() {
        return "Bluetrum";
    }
    /**
     * Ignores its argument; every device gets the same default name, equal to the name prefix.
     */
    private String defaultName(BleDevice device) {
        return getDeviceNamePrefix();
    }

    @Override
    public int getPriority() {
        return 1;
    }

    // 初始化设备名称。
    @Override
    public void initDeviceName(BleDevice device) {
        // A null device is ignored.
        if (device != null) {
            // 初始化默认名称
            String name = defaultName(device);
            // 获取设备名称
            String currentName = device.getValue("name", "");
            // Only a missing or whitespace-only name is replaced, so a name already stored in the
            // device's values is kept.
            if (currentName == null || currentName.trim().equals("")) {
                // 设置默认名称
                device.putValue("name", name);
            }
        }
    }

    @Override
    public void handleReceivedData(BleDevice device, byte[] data) {
        // Logs the hex dump before the null and length checks, so even dropped frames appear in
        // the log.
        Log.e(TAG, "deviceReceiveDatawithDevice:" + HexUtil.toHex(data));

        // A frame needs its header, length and command bytes (indices 0 to 2) before anything is
        // read; null or shorter input returns without touching the device.
        if (device == null || data == null) {
            return;
        }
        //如果数据长度小于3，则认为数据错误
        if (data.length < 3) {
            return;
        }
        //设置更新时间戳
        device.setTimestamp(System.currentTimeMillis());
        //读取名称，默认值为“设备”
        device.getValue("name", "设备");

        //如果数据第一个字节不为0xAB，则认为数据错误
        if ((data[0] & 0xFF) != FrameBuilder.header()) {
            return;
        }
        //数据长度
        int len = data[1] & 0xFF;
        //获取命令码
        int cmdCode = data[2] & 0xFF;
        // data[1] is held as len and read only by the FM station-list length check. The timestamp
        // above is set before the header test, so a frame with a bad header still refreshes it,
        // and an unknown command byte falls out of the switch with only that change made.
        switch (cmdCode) {
            case 0x05:
                // The capability report reads up to data[9], so it needs at least 10 bytes.
                if (data.length < 10) {
                    return;
                }
                // Bytes 3 to 5 form the low 24 bits with data[3] lowest: data[3]=0x01,
                // data[4]=0x02 and data[5]=0x03 give 0x030201, and with data[6]=0x00 the OR on the
                // next line leaves 0x030201.
                int supportedFunctionMask = ((data[5] & 0xFF) << 16) | ((data[4] & 0xFF) << 8) | (data[3] & 0xFF);
                supportedFunctionMask = ((data[6] << 24) | supportedFunctionMask);
                //支持的功能能力值
                int currentSource = data[7] & 0xFF;//蓝牙0x00；AUX 0x01  FM 0x02 USB 0x03   TF卡 0x04
                int volumeMax = data[8] & 0xFF;//最大音量值。
                int volumeCurrent = data[9] & 0xFF;//当前音量值。
                // These *_temp keys are also written by commands 0x07 and 0x09, so whichever frame
                // arrives last sets the value listeners read.
                device.getObjects().put("key_music_volume_max_temp", volumeMax);
                device.getObjects().put("key_music_volume_current_temp", volumeCurrent);
                device.getObjects().put("key_func_supported", supportedFunctionMask);

                // Three notices go out in order: capabilities, then the current source, then
                // volume. A source byte above 0x04 sends no source notice, but the volume notice
                // still follows.
                MessageSender.sendMessage(MessageCode.AB_MAIN_SUPPORTED_FUNCTION.getCode());
                if (currentSource == 0x03) {
                    MessageSender.sendMessage(MessageCode.AB_MAIN_TO_U.getCode());
                } else if (currentSource == 0x04) {
                    MessageSender.sendMessage(MessageCode.AB_MAIN_TO_TFCARD.getCode());
                } else if (currentSource == 0x02) {
                    MessageSender.sendMessage(MessageCode.AB_MAIN_TO_FM.getCode());
                } else if (currentSource == 0x01) {
                    MessageSender.sendMessage(MessageCode.AB_MAIN_TO_AUX.getCode());
                } else if (currentSource == 0x00) {
                    MessageSender.sendMessage(MessageCode.AB_MAIN_TO_BT.getCode());
                }
                MessageSender.sendMessage(MessageCode.AB_VOLUME_INFO.getCode());
                break;
            //FM电台信息
            case 0x08:
                // data[3] selects the station list (0x04), channel (0x01), frequency (0x02), scan
                // state (0x03) or summary (0x05). Each sub-type checks its own minimum length, and
                // a sub-type that is unknown or too short just breaks with no message.
                if (data.length < 4) {
                    return;
                }
                int cmd2_music = data[3] & 0xFF;
                if (cmd2_music == 0x04) {
                    MessageCode code;
                    // There are two gates: at least 6 bytes so that data[4] and data[5] exist, and
                    // FrameBuilder.hasMinLength, which is given the last byte of the frame.
                    // Failing either gate only logs.
                    if (data.length >= 6 && FrameBuilder.hasMinLength(data, 9, 3, data.length - 1, data[data.length - 1] & 0xFF)) {
                        // The station list is a single ArrayList cached under key_radios_temp,
                        // created on first use and shared with sub-types 0x02 and 0x03, which
                        // append to it and clear it.
                        List<Integer> totalMusicArray = (List<Integer>) device.getObject("key_radios_temp");
                        if (totalMusicArray == null) {
                            totalMusicArray = new ArrayList<Integer>();
                            device.putObject("key_radios_temp", totalMusicArray);
                        }

                        //当前包ID，其中bit0为1时，清空之前缓存数据，重新开始缓存。
                        int packetIndex = data[4] & 0xFF;
                        // The packet byte is a bit set. Bit0 marks a first packet and empties the
                        // cache. Bit1 or bit2 mark later packets, and bit2 also marks the last
                        // one.
                        if ((packetIndex & 0x01) == 0x01) {
                            totalMusicArray.clear();
                        } else {
                            //bit1或bit2为1但缓存为空，则认为数据丢失
                            if (((packetIndex & 0x02) == 0x02) || ((packetIndex & 0x04) == 0x04)) {
                                // A later packet that finds the cache empty means the first packet
                                // was missed, so the frame is dropped rather than building a list
                                // that lacks its start.
                                if (totalMusicArray.size() == 0) {
                                    Log.e(TAG, "电台列表传输数据丢失！");
                                    return;
                                }
                            }
                        }

                        //电台数据字节数的一半
                        int postLen = data[5] & 0xFF;
                        // data[5] counts stations; each station takes two bytes, so postLen is the
                        // payload size in bytes.
                        postLen = postLen * 2;
                        //校验数据长度是否正确
                        if ((postLen + 7) == (len + 3) && data.length >= postLen + 6) {
                            // The check above comes down to data[1] == postLen + 4. For example,
                            // data[5]=2 gives postLen 4, which passes only when data[1] is 8 and
                            // the frame holds at least 10 bytes.
                            for (int i = 0; i < postLen; i += 2) {
                                // Stations start at data[6], and the higher-index byte is passed
                                // first: i=0 reads data[7] and data[6], and i=2 reads data[9] and
                                // data[8].
                                int temp = FrameBuilder.bytesToShort(data[5 + 1 + (i + 1)], data[5 + 1 + i]);
                                totalMusicArray.add(temp);
                                code = MessageCode.AB_FM_REFRESH_RADIOS;
                                MessageSender.sendMessage(code.getCode(), device.getAddress());
                            }
                            // Devices are saved after every accepted packet, not only after the
                            // last one.
                            BleManager.getInstance().saveDevices();
                            // Only the packet with bit2 set sends one more refresh and then
                            // queries FM info from the device.
                            if ((packetIndex & 0x04) == 0x04) {
                                code = MessageCode.AB_FM_REFRESH_RADIOS;
                                MessageSender.sendMessage(code.getCode(), device.getAddress());
                                BleManager.getInstance().sendData(device,
                                        FrameBuilder.buildFmInfoQuery());
                            }
                        } else {
                            Log.e(TAG, "长度验证不通过!");
                        }
                    } else {
                        Log.e(TAG, "长度或校验码验证不通过!");
                    }
                } else if (cmd2_music == 0x01 && data.length >= 5) {//1-> FM电台频道更新
                    // The channel is stored and also sent as the message argument, together with
                    // the device address.
                    int channel = data[4] & 0xFF;
                    device.getObjects().put("key_fm_current_fre_channel", channel);
                    MessageSender.sendMessage(MessageCode.AB_FM_REFRESH_RADIOINFO.getCode(), channel, device.getAddress());
                } else if (cmd2_music == 0x02 && data.length >= 6) {
                    // The frequency is two bytes, with data[5] passed first and data[4] second.
                    int frequency = FrameBuilder.bytesToShort(data[5], data[4]);
                    device.getObjects().put("key_fm_current_fre", frequency);
                    MessageSender.sendMessage(MessageCode.AB_FM_REFRESH_RADIOINFO.getCode(), frequency, device.getAddress());
                    Integer status = (Integer) device.getObjects().get("key_fm_scan_status");
                    if (status == null) {
                        status = 0;
                    }
                    // While sub-type 0x03 has set the scan status to 1, each frequency report is
                    // appended to the station list, so a scan builds the list one frequency at a
                    // time. With no status stored, the status counts as 0 and nothing is appended.
                    if (status == 1) {
                        List<Integer> totalMusicArray = (List<Integer>) device.getObject("key_radios_temp");
                        if (totalMusicArray == null) {
                            totalMusicArray = new ArrayList<Integer>();
                            device.putObject("key_radios_temp", totalMusicArray);
                        }
                        totalMusicArray.add(frequency);
                        MessageCode code = MessageCode.AB_FM_REFRESH_RADIOS;
                        MessageSender.sendMessage(code.getCode(), device.getAddress());
                    }
                } else if (cmd2_music == 0x03 && data.length >= 5) {//3-> 搜台状态更新---> 0关闭 , 1开启
                    // Starting a scan empties the station list before the reports come in, while
                    // stopping keeps it. Any other value leaves the stored status unchanged but is
                    // still broadcast below.
                    int state = data[4] & 0xFF;
                    if (state == 0x01) {
                        device.getObjects().put("key_fm_scan_status", state);
                        List<Integer> totalMusicArray = (List<Integer>) device.getObject("key_radios_temp");
                        if (totalMusicArray == null) {
                            totalMusicArray = new ArrayList<Integer>();
                            device.putObject("key_radios_temp", totalMusicArray);
                        }
                        totalMusicArray.clear();
                        MessageSender.sendMessage(MessageCode.AB_FM_REFRESH_RADIOS.getCode(), device.getAddress());
                        Log.e(TAG, "搜台 开");
                    } else if (state == 0x00) {
                        device.getObjects().put("key_fm_scan_status", state);
                        Log.e(TAG, "搜台 关闭");
                    }
                    MessageSender.sendMessage(MessageCode.AB_FM_REFRESH_SCAN_STATUS.getCode(), state, device.getAddress());
                } else if (cmd2_music == 0x05 && data.length >= 10) {
                    // Summary layout: data[4] total stations, data[5] current channel, data[6..7]
                    // frequency with data[7] passed first, data[9] recording flag; data[8] is not
                    // read.
                    int curChannel = data[5] & 0xFF;
                    int totalChannel = data[4] & 0xFF;//电台总数
                    int curFreq = FrameBuilder.bytesToShort(data[7], data[6]);//当前频点值
                    if ((data[9] & 0xFF) == 0x01) {
                        device.getObjects().put("key_record_status", true);
                    } else {
                        device.getObjects().put("key_record_status", false);
                    }
                    MessageSender.sendMessage(MessageCode.AB_RECORD_STATUS.getCode());

                    device.getObjects().put("key_fm_current_fre_channel", curChannel);
                    device.getObjects().put("key_fm_current_fre", curFreq);
                    device.getObjects().put("key_fm_total_fre", totalChannel);
                    MessageCode code = MessageCode.AB_FM_REFRESH_RADIOINFO;
                    MessageSender.sendMessage(code.getCode());
                }
                break;
            //选择模块信息
            case 0x06:
                // Only data[3] == 0x05 is handled; any other value breaks without a message.
                if (data.length < 5) {
                    return;
                }
                int cmd2_6 = data[3] & 0xFF;
                int cmd2_6_music = data[4] & 0xFF;
                //4-> TF  3->UDISK
                if (cmd2_6 == 0x05) {
                    MessageCode code;
                    // Switching to USB disk (0x03) or TF card (0x04) empties the file-name map
                    // that command 0x09 sub-type 0x00 fills, so names from the previous medium are
                    // dropped. These two cases send AB_REFRESH_MUSICS once before the source
                    // notice and once more after the branch.
                    if (cmd2_6_music == 0x03) {
                        HashMap<Integer, DeviceNameDecoder> musicHashMap = (HashMap<Integer, DeviceNameDecoder>) device.getObject("key_musics_temp");
                        if (musicHashMap == null) {
                            musicHashMap = new HashMap<Integer, DeviceNameDecoder>();
                            device.putObject("key_musics_temp", musicHashMap);
                        }
                        musicHashMap.clear();
                        MessageSender.sendMessage(MessageCode.AB_REFRESH_MUSICS.getCode());
                        MessageSender.sendMessage(MessageCode.AB_MAIN_TO_U.getCode());
                        code = MessageCode.AB_REFRESH_MUSICS;
                    } else if (cmd2_6_music == 0x04) {
                        HashMap<Integer, DeviceNameDecoder> musicHashMap = (HashMap<Integer, DeviceNameDecoder>) device.getObject("key_musics_temp");
                        if (musicHashMap == null) {
                            musicHashMap = new HashMap<Integer, DeviceNameDecoder>();
                            device.putObject("key_musics_temp", musicHashMap);
                        }
                        musicHashMap.clear();
                        MessageSender.sendMessage(MessageCode.AB_REFRESH_MUSICS.getCode());
                        MessageSender.sendMessage(MessageCode.AB_MAIN_TO_TFCARD.getCode());
                        code = MessageCode.AB_REFRESH_MUSICS;
                    } else if (cmd2_6_music == 0x02) {
                        code = MessageCode.AB_MAIN_TO_FM;
                    } else if (cmd2_6_music == 0x01) {
                        code = MessageCode.AB_MAIN_TO_AUX;
                    } else if (cmd2_6_music == 0x00) {
                        code = MessageCode.AB_MAIN_TO_BT;
                    } else if (cmd2_6_music == 0x05) {
                        code = MessageCode.AB_MAIN_TO_DEFAULT;
                    } else {
                        // A source value outside 0x00 to 0x05 returns with no notice.
                        return;
                    }
                    MessageSender.sendMessage(code.getCode());
                }
                break;
            case 0x07:
                //先判断Data[3]   如果为0x00，则为音频更新消息
                if (data.length < 5) {
                    return;
                }
                // data[3] picks the group (0x00 music, 0x01 mic, 0xFF all) and data[4] the item
                // within it. The value byte data[5] is read only after a branch has checked for 6
                // bytes.
                int msgId = data[3] & 0xFF;
                int volumeIndex = data[4] & 0xFF;
                if (msgId == 0x00 && data.length >= 6) {
                    //如果为音频更新消息，Data[4]为音量类型，Data[5]为对应的值。
                    int audioValue = data[5] & 0xFF;
                    MessageCode code;
                    if (volumeIndex == 0x00) {
                        //更新音量
                        device.getObjects().put("key_music_volume_current_temp", audioValue);
                        code = MessageCode.AB_VOLUME_INFO;
                    } else if (volumeIndex == 0x01) {
                        //更新低音
                        device.getObjects().put("key_music_volume_bass_current_temp", audioValue);
                        code = MessageCode.AB_VOLUME_BASS_INFO;
                    } else if (volumeIndex == 0x02) {
                        //更新高音
                        device.getObjects().put("key_music_volume_treble_current_temp", audioValue);
                        code = MessageCode.AB_VOLUME_TREBLE_INFO;
                    } else if (volumeIndex == 0x03) {
                        //更新EQ模式索引
                        device.getObjects().put("key_music_effectEQ_index_current_temp", audioValue);
                        code = MessageCode.AB_VOLUME_EQ_INDEX_INFO;
                    } else {
                        return;
                    }
                    MessageSender.sendMessage(code.getCode());
                } else if (msgId == 0x01 && data.length >= 6) {
                    //麦克风/乐器音量
                    int audioValue = data[5] & 0xFF;
                    MessageCode code;
                    // In the mic group item 0x01 is ignored, echo is announced with
                    // AB_MIC_VOLUME_BASS_INFO and guitar with AB_MIC_VOLUME_TREBLE_INFO, so
                    // listeners of those codes must read the mic keys.
                    if (volumeIndex == 0x00) {
                        //更新麦克风音量
                        device.getObjects().put("key_mic_volume_current_temp", audioValue);
                        code = MessageCode.AB_MIC_VOLUME_INFO;
                    } else if (volumeIndex == 0x01) {
                        //不处理
                        return;
                    } else if (volumeIndex == 0x02) {
                        //更新麦克风回声程度
                        device.getObjects().put("key_mic_volume_echo_current_temp", audioValue);
                        code = MessageCode.AB_MIC_VOLUME_BASS_INFO;
                    } else if (volumeIndex == 0x03) {
                        //更新吉他音量
                        device.getObjects().put("key_mic_volume_guitar_current_temp", audioValue);
                        code = MessageCode.AB_MIC_VOLUME_TREBLE_INFO;
                    } else {
                        return;
                    }
                    MessageSender.sendMessage(code.getCode());
                } else if (msgId == 0xFF && data.length >= 10) {
                    //全部音频信息更新
                    int allA = data[4] & 0xFF;
                    int allB = data[5] & 0xFF;
                    int allC = data[6] & 0xFF;
                    int allD = data[7] & 0xFF;
                    int allE = data[8] & 0xFF;
                    int allF = data[9] & 0xFF;
                    device.getObjects().put("key_music_volume_current_temp", allA);
                    device.getObjects().put("key_music_volume_bass_current_temp", allB);
                    device.getObjects().put("key_music_volume_treble_current_temp", allC);
                    device.getObjects().put("key_mic_volume_current_temp", allD);
                    device.getObjects().put("key_mic_volume_echo_current_temp", allE);
                    device.getObjects().put("key_mic_volume_guitar_current_temp", allF);
                    // data[10] and data[11] are optional and default to 0. A 10-byte frame stores
                    // 0 for both, and an 11-byte frame stores data[10] and an EQ index of 0.
                    int micFirst = 0;
                    if (data.length >= 11) {
                        micFirst = data[10] & 0xFF;
                    }
                    device.getObjects().put("key_mic_first_temp", micFirst);
                    int eqIdx = 0;
                    if (data.length >= 12) {
                        eqIdx = data[11] & 0xFF;
                    }
                    device.getObjects().put("key_music_effectEQ_index_current_temp", eqIdx);
                    MessageSender.sendMessage(MessageCode.AB_VOLUME_INFO.getCode());
                    MessageSender.sendMessage(MessageCode.AB_VOLUME_BASS_INFO.getCode());
                    MessageSender.sendMessage(MessageCode.AB_VOLUME_TREBLE_INFO.getCode());
                    MessageSender.sendMessage(MessageCode.AB_MIC_VOLUME_INFO.getCode());
                    MessageSender.sendMessage(MessageCode.AB_MIC_VOLUME_BASS_INFO.getCode());
                    MessageSender.sendMessage(MessageCode.AB_MIC_VOLUME_TREBLE_INFO.getCode());
                    MessageCode code = MessageCode.AB_VOLUME_EQ_INDEX_INFO;
                    MessageSender.sendMessage(code.getCode());
                    // Returns straight after all seven notices; no further step is needed for this
                    // group.
                    return;
                } else {
                    // Any other group id, or a frame too short for its group, is dropped with no
                    // notice.
                    return;
                }

                break;
            case 0x09:
                if (data.length < 4) {
                    return;
                }
                // data[3] picks availability (0x01), playback summary (0x02), play status (0x03),
                // play mode (0x04), file-name fragment (0x00), track index (0x05) or progress
                // (0x06). Each has its own length gate.
                int type = data[3] & 0xFF;
                if (type == 0x01 && data.length >= 7) {
                    int hasU = data[4] & 0xFF;
                    int hasTf = data[5] & 0xFF;
                    int hasAux = data[6] & 0xFF;
                    // Each availability flag is true only when its byte is exactly 1. No message
                    // is sent, so listeners learn of it only when they next read the keys.
                    device.getObjects().put("key_status_udisk_temp", hasU == 1);
                    device.getObjects().put("key_status_tfcard_temp", hasTf == 1);
                    device.getObjects().put("key_status_aux_temp", hasAux == 1);
                } else if (type == 0x02 && data.length >= 14) {
                    // Layout: index data[4..5], total data[6..7], elapsed data[8..9], duration
                    // data[10..11], each passed to bytesToShort with the higher-index byte first;
                    // then play status data[12] and mode data[13].
                    int currentIndex = FrameBuilder.bytesToShort(data[5], data[4]);

                    int totalIndex = FrameBuilder.bytesToShort(data[7], data[6]);

                    int durationS = FrameBuilder.bytesToShort(data[9], data[8]);

                    int totalDurationS = FrameBuilder.bytesToShort(data[11], data[10]);

                    //data[12] 播放状态
                    int playStatus = data[12] & 0xFF;
                    //data[13] 播放模式
                    int playMode = data[13] & 0xFF;
                    // A status other than 1 or 2 leaves the stored play status unchanged; the
                    // remaining fields are still stored and announced.
                    if (playStatus == 0x01) {
                        device.getObjects().put("key_music_play_status_temp", 0x01);
                    } else if (playStatus == 0x02) {
                        device.getObjects().put("key_music_play_status_temp", 0x02);
                    }
                    Log.e(TAG,"当前歌曲序号:" + currentIndex + "   总数:" + totalIndex + "   当前歌曲时间进度:" + durationS + "  当前歌曲时间:" + totalDurationS);

                    device.getObjects().put("key_music_index_temp", currentIndex);
                    device.getObjects().put("key_music_total_temp", totalIndex);
                    device.getObjects().put("key_music_current_time_temp", durationS);
                    device.getObjects().put("key_music_time_temp", totalDurationS);
                    device.getObjects().put("key_music_play_mode_temp", playMode);
                    MessageSender.sendMessage(MessageCode.AB_REFRESH_MUSIC_PLAYBACK_MODE.getCode(), device.getAddress());
                    MessageSender.sendMessage(MessageCode.AB_REFRESH_MUSIC_INFO.getCode(), device.getAddress());
                    // After each summary the handler asks for file-list entries 1 through
                    // totalIndex. This goes out through writeData, while the other requests in
                    // this class use sendData.
                    BleManager.getInstance().writeData(device, FrameBuilder.buildFileListFrame(1, totalIndex));
                } else if (type == 0x03 && data.length >= 7) {
                    int playStatus = data[4] & 0xFF;
                    int volumeValid = data[5] & 0xFF;
                    int volume = data[6] & 0xFF;
                    // The volume is stored and announced only when the valid byte is exactly 1.
                    if (volumeValid == 0x01) {//有效，相应的值会更新
                        device.getObjects().put("key_music_volume_current_temp", volume);
                        MessageSender.sendMessage(MessageCode.AB_VOLUME_INFO.getCode());
                    }
                    if (playStatus == 0x01) {
                        device.getObjects().put("key_music_play_status_temp", 0x01);
                    } else if (playStatus == 0x02) {
                        device.getObjects().put("key_music_play_status_temp", 0x02);
                    } else {
                        // An unknown status returns after any volume update but before
                        // AB_REFRESH_MUSIC_PLAYBACK.
                        return;
                    }
                    MessageSender.sendMessage(MessageCode.AB_REFRESH_MUSIC_PLAYBACK.getCode());
                } else if (type == 0x04 && data.length >= 5) {
                    int playMode = data[4] & 0xFF;
                    device.getObjects().put("key_music_play_mode_temp", playMode);
                    MessageSender.sendMessage(MessageCode.AB_REFRESH_MUSIC_PLAYMODE.getCode());
                } else if (type == 0x00 && data.length >= 9) {//USB TF卡文件列表更新返回
                    // The file-name map is cached under key_musics_temp and keyed by file index.
                    // It is created on first use and emptied by command 0x06 when the source
                    // changes to USB disk or TF card.
                    HashMap<Integer, DeviceNameDecoder> musicHashMap = (HashMap<Integer, DeviceNameDecoder>) device.getObject("key_musics_temp");
                    if (musicHashMap == null) {
                        musicHashMap = new HashMap<Integer, DeviceNameDecoder>();
                        device.putObject("key_musics_temp", musicHashMap);
                    }

                    int fileType = data[4] & 0xFF;
                    int encodeType = data[5] & 0xFF;
                    int fileIndex = FrameBuilder.bytesToShort(data[7], data[6]);
                    // Fragments for a file index already in the map reuse its decoder, so a name
                    // sent over several frames builds up in one object.
                    DeviceNameDecoder decoder = musicHashMap.get(fileIndex);
                    if (decoder == null) {
                        decoder = new DeviceNameDecoder();
                    }

                    // The copy runs from data[8] up to but not including the last byte. A 12-byte
                    // frame copies data[8..10], 3 bytes; a 9-byte frame copies nothing.
                    int encodeLen = data.length - 9;
                    byte[] encode = new byte[encodeLen];
                    System.arraycopy(data, 8, encode, 0, encodeLen);
                    decoder.setIndex(fileIndex);
                    decoder.setEncoding(encodeType);
                    // A decoder that an earlier bit2 frame marked complete starts over with
                    // setBytes, so a resent name replaces the old one instead of extending it;
                    // otherwise the fragment is appended.
                    if(decoder.isComplete()){
                        decoder.setBytes(encode);
                    } else {
                        decoder.appendBytes(encode);
                    }
                    decoder.setArtist("");
                    musicHashMap.put(fileIndex, decoder);
                    // The map is saved with every fragment, before the completion flags below are
                    // applied.
                    BleManager.getInstance().saveDevices();
                    // Bit0 and bit1 mark a fragment that is not the last, so the next frame for
                    // this index appends. Bit2 marks the last fragment and wins when bits are
                    // combined.
                    if ((fileType & 0x01) == 0x01) {
                        decoder.setComplete(false);
                    }
                    if ((fileType & 0x02) == 0x02) {
                        decoder.setComplete(false);
                    }
                    // Only a frame with bit2 set notifies listeners; a fragment without it returns
                    // silently and waits for the rest.
                    if ((fileType & 0x04) == 0x04) {
                        decoder.setComplete(true);
                    } else {
                        return;
                    }

                    MessageSender.sendMessage(MessageCode.AB_REFRESH_MUSICS.getCode(), device.getAddress());
                } else if (type == 0x05 && data.length >= 6) {
                    // The track index is data[4..5] with data[5] passed first. It updates only
                    // key_music_index_temp.
                    int currentIndex = FrameBuilder.bytesToShort(data[5], data[4]);
                    Log.e(TAG,"当前歌曲序号:" + currentIndex);
                    device.getObjects().put("key_music_index_temp", currentIndex);
                    MessageSender.sendMessage(MessageCode.AB_REFRESH_MUSIC_INFO_PLAYINDEX.getCode(), device.getAddress());
                } else if (type == 0x06 && data.length >= 10) {
                    // Layout: elapsed data[4..5], duration data[6..7], index data[8..9], each with
                    // the higher-index byte passed first.
                    int durationS = FrameBuilder.bytesToShort(data[5], data[4]);

                    int totalDurationS = FrameBuilder.bytesToShort(data[7], data[6]);

                    int currentIndex = FrameBuilder.bytesToShort(data[9], data[8]);
                    Log.e(TAG,"当前歌曲时间:" + durationS);
                    device.getObjects().put("key_music_current_time_temp", durationS);
                    device.getObjects().put("key_music_time_temp", totalDurationS);
                    device.getObjects().put("key_music_index_temp", currentIndex);
                    MessageSender.sendMessage(MessageCode.AB_REFRESH_MUSIC_INFO_1.getCode(), device.getAddress());
                    // Type 0x06 always stores play status 0x02, whatever was stored before, and
                    // then announces playback.
                    device.getObjects().put("key_music_play_status_temp", 0x02);
                    MessageSender.sendMessage(MessageCode.AB_REFRESH_MUSIC_PLAYBACK.getCode());
                }

                break;
            case 0x0A:
                if (data.length < 4) {
                    return;
                }
                // data[3] selects recording state (0x00), recording time (0x01),
                // recording-playback state (0x02) or playback time (0x03). Sub-types that are
                // unknown or too short break with no message.
                int tp = data[3] & 0xFF;
                if (tp == 0x00 && data.length >= 5) {
                    // Any byte other than 1 counts as not recording.
                    if ((data[4] & 0xFF) == 0x01) {
                        device.getObjects().put("key_record_status", true);
                    } else {
                        device.getObjects().put("key_record_status", false);
                    }
                    MessageSender.sendMessage(MessageCode.AB_RECORD_STATUS.getCode());
                } else if (tp == 0x01 && data.length >= 8) {
                    // The four bytes data[4..7] make the time, passed with the highest index
                    // first.
                    int time = FrameBuilder.bytesToInt(data[7], data[6], data[5], data[4]);
                    device.getObjects().put("key_record_time", time);
                    MessageSender.sendMessage(MessageCode.AB_RECORD_TIME.getCode());
                } else if (tp == 0x02 && data.length >= 5) {
                    if ((data[4] & 0xFF) == 0x01) {
                        device.getObjects().put("key_record_play_status", true);
                    } else {
                        device.getObjects().put("key_record_play_status", false);
                    }
                    MessageSender.sendMessage(MessageCode.AB_RECORD_PLAY_STATUS.getCode());
                } else if (tp == 0x03 && data.length >= 8) {
                    int time = FrameBuilder.bytesToInt(data[7], data[6], data[5], data[4]);
                    device.getObjects().put("key_record_play_time", time);
                    // Only the playback-time notice carries the value as its argument; the other
                    // three send the bare code.
                    MessageSender.sendMessage(MessageCode.AB_RECORD_PLAY_TIME.getCode(), time);
                }
                break;
            case 0x0B:
                if (data.length < 4) {
                    return;
                }
                // Only sub-type 0 with at least 6 bytes is handled.
                int tp2 = data[3] & 0xFF;
                if (tp2 == 0x0 && data.length >= 6) {
                    int aux_play = data[4] & 0xFF;
                    int record = data[5] & 0xFF;
                    // AUX playback counts as active only for the value 2. Recording uses 1 and 2
                    // as opposite states, and any other value leaves both record flags as they
                    // were.
                    if (aux_play == 0x02) {
                        device.getObjects().put("key_aux_play_status", true);
                    } else {
                        device.getObjects().put("key_aux_play_status", false);
                    }
                    //录制状态
                    if (record == 0x01) {
                        device.getObjects().put("key_record_status", true);
                        device.getObjects().put("key_record_play_status", false);
                    } else if (record == 0x02) {
                        device.getObjects().put("key_record_status", false);
                        device.getObjects().put("key_record_play_status", true);
                    }
                } else {
                    // Other sub-types and short frames return before AB_AUX_PLAY_AND_RECORD_STATUS
                    // is sent.
                    return;
                }
                MessageSender.sendMessage(MessageCode.AB_AUX_PLAY_AND_RECORD_STATUS.getCode());
                break;
            case 0x0C:
                if (data.length < 4) {
                    return;
                }
                // Sub-type 0 is parsed the same way as command 0x0B; sub-types 1 to 5 carry timer
                // settings.
                int tp3 = data[3] & 0xFF;
                if (tp3 == 0x0 && data.length >= 6) {
                    int aux_play = data[4] & 0xFF;
                    int record = data[5] & 0xFF;
                    //播放AUX状态
                    if (aux_play == 0x02) {
                        device.getObjects().put("key_aux_play_status", true);
                    } else {
                        device.getObjects().put("key_aux_play_status", false);
                    }
                    //录制状态
                    if (record == 0x01) {
                        device.getObjects().put("key_record_status", true);
                        device.getObjects().put("key_record_play_status", false);
                    } else if (record == 0x02) {
                        device.getObjects().put("key_record_status", false);
                        device.getObjects().put("key_record_play_status", true);
                    }
                } else {
                    // Reaching this branch with sub-type 0 means the frame was shorter than 6
                    // bytes, so it is dropped.
                    int t = data[3] & 0xFF;
                    if (t == 0x00) {
                        return;
                    } else if (t == 0x01) {
                        //全彩灯
                        int one = data[4] & 0xFF;
                        // Timer layout: data[4] is the on flag, stored as its raw byte, then the
                        // on hour and on minute; light and music also carry the off hour and off
                        // minute at data[7] and data[8].
                        int isOnHour = data[5] & 0xFF;
                        int isOnMin = data[6] & 0xFF;
                        int isOffHour = data[7] & 0xFF;
                        int isOffMin = data[8] & 0xFF;

                        device.getObjects().put("key_timer_light_isOn", one);
                        device.getObjects().put("key_timer_light_hourOfOn", isOnHour);
                        device.getObjects().put("key_timer_light_minOfOn", isOnMin);
                        device.getObjects().put("key_timer_light_hourOfOff", isOffHour);
                        device.getObjects().put("key_timer_light_minOfOff", isOffMin);
                    } else if (t == 0x02) {
                        //音乐
                        int one = data[4] & 0xFF;
                        int isOnHour = data[5] & 0xFF;
                        int isOnMin = data[6] & 0xFF;
                        int isOffHour = data[7] & 0xFF;
                        int isOffMin = data[8] & 0xFF;

                        device.getObjects().put("key_timer_music_isOn", one);
                        device.getObjects().put("key_timer_music_hourOfOn", isOnHour);
                        device.getObjects().put("key_timer_music_minOfOn", isOnMin);
                        device.getObjects().put("key_timer_music_hourOfOff", isOffHour);
                        device.getObjects().put("key_timer_music_minOfOff", isOffMin);
                    } else if (t == 0x03) {
                        //闹钟1
                        int one = data[4] & 0xFF;
                        // Alarms 1 to 3 share one layout of on flag, hour and minute; their keys
                        // differ only in the alarm number.
                        int isOnHour = data[5] & 0xFF;
                        int isOnMin = data[6] & 0xFF;

                        device.getObjects().put("key_timer_alarm1_isOn", one);
                        device.getObjects().put("key_timer_alarm1_hour", isOnHour);
                        device.getObjects().put("key_timer_alarm1_min", isOnMin);
                    } else if (t == 0x04) {
                        //闹钟2
                        int one = data[4] & 0xFF;
                        int isOnHour = data[5] & 0xFF;
                        int isOnMin = data[6] & 0xFF;

                        device.getObjects().put("key_timer_alarm2_isOn", one);
                        device.getObjects().put("key_timer_alarm2_hour", isOnHour);
                        device.getObjects().put("key_timer_alarm2_min", isOnMin);
                    } else if (t == 0x05) {
                        //闹钟3
                        int one = data[4] & 0xFF;
                        int isOnHour = data[5] & 0xFF;
                        int isOnMin = data[6] & 0xFF;

                        device.getObjects().put("key_timer_alarm3_isOn", one);
                        device.getObjects().put("key_timer_alarm3_hour", isOnHour);
                        device.getObjects().put("key_timer_alarm3_min", isOnMin);
                    } else {
                        return;
                    }
                    // Every timer sub-type returns after AB_REFRESH_TIMER_INFO, so only sub-type 0
                    // reaches the AUX and record notice below.
                    MessageSender.sendMessage(MessageCode.AB_REFRESH_TIMER_INFO.getCode());
                    return;
                }
                MessageSender.sendMessage(MessageCode.AB_AUX_PLAY_AND_RECORD_STATUS.getCode());
                break;
            case 0x0D:
                if (data.length < 4) {
                    return;
                }
                int tp4 = data[3] & 0xFF;
                //红蓝绿  亮度   场景
                if(tp4 == 0x00 && data.length >= 10){
                    Log.e(TAG,"type:" + tp4);
                    // Layout: data[4] power, data[5..7] red, green and blue, data[8] brightness,
                    // data[9] scene index.
                    int p1 = data[4] & 0xFF;
                    int r = data[5] & 0xFF;
                    int g = data[6] & 0xFF;
                    int b = data[7] & 0xFF;
                    int brightness = data[8] & 0xFF;
                    int scenario = data[9] & 0xFF;

                    // Power counts as on only when the byte is exactly 1; the other values are
                    // stored as raw bytes.
                    device.getObjects().put("key_light_power_status", p1 == 0x01);
                    device.getObjects().put("key_light_color_r", r);
                    device.getObjects().put("key_light_color_g", g);
                    device.getObjects().put("key_light_color_b", b);
                    device.getObjects().put("key_light_color_brightness", brightness);
                    device.getObjects().put("key_light_scenario_index", scenario);

                    MessageSender.sendMessage(MessageCode.AB_REFRESH_LIGHT_INFO.getCode(), device.getAddress());
                } else {
                    return;
                }
                break;
        }

    }

    @Override
    public void onMessage(String message) {

    }

    // 蓝牙状态更新通知。
    @Override
    public void onBluetoothEnabledChanged(boolean isEnable) {
        // Bluetooth on/off goes out through MessageSender, while the scan and connection callbacks
        // below use EventSender, so listeners must watch the matching channel.
        MessageSender.sendMessage(isEnable ? BleEvent.BLE_ISENABLE_YES.getCode() : BleEvent.BLE_ISENABLE_NO.getCode());
    }

    // 提示超过可以使用的设备数量。
    @Override
    public void onMaxDeviceReached() {
        EventSender.post(BleEvent.BLE_TOAST_TIP.getCode(), "超出可使用的设备数量!");
    }

    @Override
    public boolean matchesDevice(BluetoothDevice device, byte[] manufacture) {
        // 获取蓝牙名称
        String deviceName = device.getName();
        // 获取前缀
        String prefix = getDeviceNamePrefix();
        // A null prefix is treated as empty, which matches any named device; a device with no name
        // never matches.
        if (deviceName != null && deviceName.startsWith(prefix == null ? "" : prefix)) {
            if (BleManager.getInstance().getDevice(device.getAddress()) != null) {

            }
            return true;
        }

        return false;
    }

    @Override
    public void onScanStart() {
        EventSender.post(BleEvent.BLE_SCAN_START.getCode());
    }

    @Override
    public void onDeviceRefresh(BleDevice device) {
        // The refresh stamps the current time and saves all devices before posting the list
        // update.
        device.setTimestamp(System.currentTimeMillis());
        BleManager.getInstance().saveDevices();

        EventSender.post(BleEvent.BLE_UPDATE_DEVICE_LIST.getCode());
    }

    @Override
    public void onListRefreshed() {
        EventSender.post(BleEvent.BLE_UPDATE_DEVICE_LIST.getCode());
    }

    @Override
    public void onListUpdated() {
        EventSender.post(BleEvent.BLE_UPDATE_DEVICE_LIST.getCode());
    }

    @Override
    public void onScanEnd() {
        EventSender.post(BleEvent.BLE_SCAN_END.getCode());
    }

    @Override
    public void assignNewId(BleDevice device) {
        // The new id is one more than the highest keyIndex among connected devices. Ids 1 and 3
        // give 4, and no connected devices give 1. Devices that are known but not connected are
        // not compared.
        long maxId = 0;
        for (BleDevice dev : BleManager.getInstance().getConnectedDevices()) {
            if (maxId < dev.getKeyIndex()) {
                maxId = dev.getKeyIndex();
            }
        }

        device.setKeyIndex(maxId + 1);
        BleManager.getInstance().saveDevices();
    }

    @Override
    public void onDeviceDisconnected(BleDevice device) {
        // Clearing the object map drops every value stored through getObjects(), so nothing parsed
        // before the disconnect stays under those keys. The disconnect event then carries the
        // device name.
        device.getObjects().clear();
        EventSender.post(BleEvent.BLE_UPDATE_DEVICE_INFO.getCode(), device.getAddress());
        EventSender.post(BleEvent.BLE_UPDATE_DEVICE_LIST.getCode());
        EventSender.post(BleEvent.BLE_DEVICE_DISCONNECTED.getCode(), device.getName());
    }

    @Override
    public void onDeviceConnected(final BleDevice device) {
        EventSender.post(BleEvent.BLE_DEVICE_CONNECTED.getCode(), device.getName());
        // Both queries are posted to the main looper and sent 2000 ms after the connect event, the
        // function query first and then the FM station query.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                BleManager.getInstance().sendData(device, FrameBuilder.buildFunctionQuery());
                BleManager.getInstance().sendData(device, FrameBuilder.buildFmStationsQuery());
            }
        }, 2000);
    }

    @Override
    public List<ScanFilter> buildScanFilters() {
        // Below API 21 (LOLLIPOP), where ScanFilter is unavailable, this returns null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            List<ScanFilter> filters = null;
            UUID[] serviceUuids = getScanServiceUuids();
            if (serviceUuids != null) {
                filters = new ArrayList<>();
                ScanFilter filter;
                ParcelUuid uuid;
                for (UUID serviceUuid : serviceUuids) {
                    // Each service UUID becomes one ScanFilter; Android passes a scan result that
                    // matches any filter in the list.
                    uuid = ParcelUuid.fromString(serviceUuid.toString());
                    filter = new ScanFilter.Builder().setServiceUuid(uuid).build();
                    filters.add(filter);
                }
            }
            return filters;
        }

        return null;
    }


}
