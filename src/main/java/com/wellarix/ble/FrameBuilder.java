/*
 * Builds fixed-length command frames as new byte arrays, through static methods that share no
 * state. Each builder writes the header, a count byte equal to the array length minus three,
 * command bytes and any payload, and only then calls checksum, because it reads the slots already
 * filled. Sixteen-bit payloads go through lowByte and highByte and are sent low byte first, while
 * bytesToInt and bytesToShort join big-endian bytes into an unsigned value. The two EQ builders
 * return null instead of a frame when the band array has the wrong size.
 */
package com.wellarix.ble;

/**
 * 字节帧构造器。
 * <p>
 * 每一帧以 0xAB 开头，末字节 CHECK 为前面所有字节累加和的低字节。
 * </p>
 */
public class FrameBuilder {

  /**
   * As an int this is 171; the (byte) cast in every builder stores it as -85, the same bits.
   */
  private static final int HEADER = 0xAB;

  public static int header() {
    return HEADER;
  }

  /**
   * Returns bits 8 to 15 for values above 0xFF and 0 otherwise, which includes every negative
   * value: 0x1234 gives 0x12, 0x12345 gives 0x23 and -1 gives 0.
   */
  public static int highByte(int value) {
    if (value <= 0xFF) {
      return 0;
    }
    return (value & 0xFF00) >> 8;
  }

  public static int lowByte(int value) {
    // Keeps bits 0 to 7, so 0x1234 gives 0x34 and -1 gives 0xFF.
    return value & 0xFF;
  }

  // 累加除最后一个字节外的所有字节（最后一位留给校验）
  public static int checksum(byte[] buffer) {
    // An empty or one-byte buffer skips the loop and gives 0.
    int total = 0;
    for (int i = 0; i < buffer.length - 1; i++) {
      // Masking reads each byte as 0..255; without it the header byte -85 would lower the sum
      // instead of adding 171.
      total += buffer[i] & 0xFF;
    }
    // The full sum is returned, and builders keep only its low byte through the byte cast, so a
    // sum of 0x1B7 is written as 0xB7. buildMediaStatusQuery sums 0xAB + 0x02 + 0x09 + 0x01 = 0xB7.
    return total;
  }

  /**
   * Big-endian: 0x01, 0x02, 0x03, 0x04 give 0x01020304. Masking stops a negative byte from filling
   * the upper bits with ones, but a b0 of 0xFF still makes the int negative.
   */
  public static int bytesToInt(byte b0, byte b1, byte b2, byte b3) {
    return ((b0 & 0xFF) << 24) | ((b1 & 0xFF) << 16) | ((b2 & 0xFF) << 8) | (b3 & 0xFF);
  }

  public static int bytesToShort(byte high, byte low) {
    // High goes to bits 8 to 15, so 0x12, 0x34 give 0x1234 and the result always lies in 0..65535.
    return ((high & 0xFF) << 8) | (low & 0xFF);
  }

  private static byte encodeSignedByte(int value) {
    // A non-negative value keeps its low byte, so 200 gives 0xC8; a negative value is complemented
    // and incremented, so -3 gives 0xFD, the same bits as a plain byte cast.
    return (value >= 0) ? (byte) (value & 0xFF) : (byte) (~(byte) Math.abs(value) + 1);
  }

  public static boolean hasMinLength(byte[] data, int minLen, int header, int marker, int len) {
    // True when data holds at least minLen bytes; a null array throws NullPointerException.
    return data.length >= minLen;
  }

  public static byte[] buildFastForwardFrame() {
    byte[] buffer = new byte[6];
    buffer[0] = (byte) header();
    buffer[1] = (byte) 0x03;
    // Builders with 0x09 in byte 2 are told apart by byte 3: 0x00 buildFileListFrame, 0x01
    // buildMediaStatusQuery, 0x02 buildTrackInfoQuery, 0x03 play, pause and volume, 0x04
    // buildPlayModeFrame, 0x05 buildPlayTrackFrame, 0x06 seek and play time, 0x07 fast forward and
    // rewind.
    buffer[2] = (byte) 0x09;
    buffer[3] = (byte) 0x07;
    buffer[4] = 0x00;
    // Sum 0xAB + 0x03 + 0x09 + 0x07 + 0x00 = 0xBE fits in one byte, so it is written unchanged.
    buffer[5] = (byte) checksum(buffer);
    return buffer;
  }

  public static byte[] buildRecordFrame(boolean recording) {
    byte[] buffer = new byte[6];
    int idx = 0;
    buffer[idx++] = (byte) header();
    buffer[idx++] = (byte) 0x03;
    buffer[idx++] = (byte) 0x0A;
    buffer[idx++] = 0x00;
    // True gives 0xAB + 0x03 + 0x0A + 0x00 + 0x01 = 0xB9 as the checksum.
    buffer[idx++] = (byte) (recording ? 0x01 : 0x00);
    buffer[idx] = (byte) checksum(buffer);
    return buffer;
  }

  public static byte[] buildFastRewindFrame() {
    byte[] buffer = new byte[6];
    buffer[0] = (byte) header();
    buffer[1] = (byte) 0x03;
    buffer[2] = (byte) 0x09;
    buffer[3] = (byte) 0x07;
    // Identical to buildFastForwardFrame except byte 4 is 0x01.
    buffer[4] = 0x01;
    // The extra 0x01 raises the checksum to 0xBF, one above the fast-forward frame.
    buffer[5] = (byte) checksum(buffer);
    return buffer;
  }

  public static byte[] buildMagicVoiceSwitchFrame(boolean on) {
    byte[] buffer = new byte[9];
    int idx = 0;
    buffer[idx++] = (byte) header();
    buffer[idx++] = (byte) 0x06;
    buffer[idx++] = (byte) 0x07;
    buffer[idx++] = (byte) 0x01;
    buffer[idx++] = (byte) 0x04;
    buffer[idx++] = 0x00;
    buffer[idx++] = 0x00;
    // Differs from buildMixSwitchFrame only in byte 5, which is 0x00 here and 0x01 there.
    buffer[idx++] = (byte) (on ? 0x01 : 0x00);
    buffer[idx] = (byte) checksum(buffer);
    return buffer;
  }

  public static byte[] buildFmScanStartFrame() {
    byte[] buffer = new byte[6];
    int idx = 0;
    buffer[idx++] = (byte) header();
    buffer[idx++] = (byte) 0x03;
    buffer[idx++] = (byte) 0x08;
    // Builders with 0x08 in byte 2 are told apart by byte 3: 0x01 buildFmChannelFrame, 0x02
    // buildFmFrequencyFrame, 0x03 scan start and stop, 0x04 buildFmStationsQuery, 0x05
    // buildFmInfoQuery.
    buffer[idx++] = (byte) 0x03;
    buffer[idx++] = (byte) 0x01;
    buffer[idx] = (byte) checksum(buffer);
    return buffer;
  }

  public static byte[] buildAlarm3Frame(boolean on, int hour, int minute) {
    byte[] buffer = new byte[8];
    int idx = 0;
    buffer[idx++] = (byte) header();
    buffer[idx++] = (byte) 0x05;
    buffer[idx++] = (byte) 0x0C;
    buffer[idx++] = (byte) 0x05;
    buffer[idx++] = (byte) (on ? 0x01 : 0x00);
    // The cast keeps the low 8 bits with no range check, so an hour of 300 would go out as 0x2C.
    buffer[idx++] = (byte) hour;
    buffer[idx++] = (byte) minute;
    buffer[idx] = (byte) checksum(buffer);
    return buffer;
  }

  public static byte[] buildPlayPauseFrame(boolean play) {
    byte[] buffer = new byte[8];
    int idx = 0;
    buffer[idx++] = (byte) header();
    buffer[idx++] = (byte) 0x05;
    buffer[idx++] = (byte) 0x09;
    buffer[idx++] = (byte) 0x03;
    // Play sends 0x02 and pause sends 0x01, unlike the 0x01/0x00 used by the other boolean frames.
    buffer[idx++] = (byte) (play ? 0x02 : 0x01);
    // Bytes 5 and 6 stay zero whether play or pause is chosen.
    buffer[idx++] = 0x00;
    buffer[idx++] = 0x00;
    buffer[idx] = (byte) checksum(buffer);
    return buffer;
  }

  public static byte[] buildMediaStatusQuery() {
    byte[] buffer = new byte[5];
    buffer[0] = (byte) header();
    buffer[1] = (byte) 0x02;
    buffer[2] = (byte) 0x09;
    buffer[3] = (byte) 0x01;
    buffer[4] = (byte) checksum(buffer);
    return buffer;
  }

  public static byte[] buildVolumeFrame(int volume) {
    byte[] buffer = new byte[8];
    int idx = 0;
    buffer[idx++] = (byte) header();
    buffer[idx++] = (byte) 0x05;
    buffer[idx++] = (byte) 0x09;
    buffer[idx++] = (byte) 0x03;
    // Shares the 0x09, 0x03 prefix with buildPlayPauseFrame. A byte 4 of 0x00 followed by 0x01 is
    // what separates it from the play and pause frames.
    buffer[idx++] = 0x00;
    buffer[idx++] = 0x01;
    // Cast without a mask, which stores the same low 8 bits that & 0xFF would.
    buffer[idx++] = (byte) volume;
    buffer[idx] = (byte) checksum(buffer);
    return buffer;
  }

  public static byte[] buildTrackInfoQuery() {
    byte[] buffer = new byte[5];
    int idx = 0;
    buffer[idx++] = (byte) header();
    buffer[idx++] = (byte) 0x02;
    buffer[idx++] = (byte) 0x09;
    buffer[idx++] = (byte) 0x02;
    buffer[idx] = (byte) checksum(buffer);
    return buffer;
  }

  public static byte[] buildAlarm1Frame(boolean on, int hour, int minute) {
    byte[] buffer = new byte[8];
    int idx = 0;
    buffer[idx++] = (byte) header();
    buffer[idx++] = (byte) 0x05;
    buffer[idx++] = (byte) 0x0C;
    // Frames with 0x0C in byte 2 are told apart by byte 3: 0x01 buildLightTimerFrame, 0x02
    // buildMusicTimerFrame, 0x03 this one, 0x04 buildAlarm2Frame, 0x05 buildAlarm3Frame.
    buffer[idx++] = (byte) 0x03;
    buffer[idx++] = (byte) (on ? 0x01 : 0x00);
    buffer[idx++] = (byte) hour;
    buffer[idx++] = (byte) minute;
    buffer[idx] = (byte) checksum(buffer);
    return buffer;
  }

  public static byte[] buildMicLevelFrame(int channel, int level) {
    byte[] buffer = new byte[7];
    int idx = 0;
    buffer[idx++] = (byte) header();
    buffer[idx++] = (byte) 0x04;
    buffer[idx++] = (byte) 0x07;
    // Differs from buildMusicLevelFrame only here, with 0x00 in byte 3 instead of 0x01.
    buffer[idx++] = 0x00;
    // Each value is masked to one byte, so a channel of 256 sends 0x00.
    buffer[idx++] = (byte) (channel & 0xFF);
    buffer[idx++] = (byte) (level & 0xFF);
    buffer[idx] = (byte) checksum(buffer);
    return buffer;
  }

  public static byte[] buildMicFirstFrame(boolean micFirst) {
    byte[] buffer = new byte[7];
    int idx = 0;
    buffer[idx++] = (byte) header();
    buffer[idx++] = (byte) 0x04;
    buffer[idx++] = (byte) 0x07;
    // With this 0x01 the bytes equal buildMusicLevelFrame(1, 1) when micFirst is true and
    // buildMusicLevelFrame(1, 0) when false.
    buffer[idx++] = (byte) 0x01;
    buffer[idx++] = (byte) 0x01;
    buffer[idx++] = (byte) (micFirst ? 0x01 : 0x00);
    buffer[idx] = (byte) checksum(buffer);
    return buffer;
  }

  public static byte[] buildUsbModeFrame() {
    byte[] buffer = new byte[6];
    int idx = 0;
    buffer[idx++] = (byte) header();
    buffer[idx++] = (byte) 0x03;
    buffer[idx++] = (byte) 0x06;
    buffer[idx++] = (byte) 0x05;
    // The 0x06, 0x05 prefix is shared by buildBluetoothModeFrame (0x00), buildAuxModeFrame
    // (0x01), buildFmModeFrame (0x02), this frame (0x03) and buildTfCardModeFrame (0x04). Byte 4
    // alone tells them apart.
    buffer[idx++] = (byte) 0x03;
    buffer[idx] = (byte) checksum(buffer);
    return buffer;
  }

  public static byte[] buildFmInfoQuery() {
    byte[] buffer = new byte[5];
    int idx = 0;
    buffer[idx++] = (byte) header();
    buffer[idx++] = (byte) 0x02;
    buffer[idx++] = (byte) 0x08;
    buffer[idx++] = (byte) 0x05;
    buffer[idx] = (byte) checksum(buffer);
    return buffer;
  }

  public static byte[] buildLightTimerFrame(
      boolean on, int onHour, int onMinute, int offHour, int offMinute) {
    byte[] buffer = new byte[10];
    int idx = 0;
    buffer[idx++] = (byte) header();
    buffer[idx++] = (byte) 0x07;
    buffer[idx++] = (byte) 0x0C;
    buffer[idx++] = (byte) 0x01;
    // The flag comes before both times: onHour and onMinute fill bytes 5 and 6, offHour and
    // offMinute bytes 7 and 8, each cast to one byte.
    buffer[idx++] = (byte) (on ? 0x01 : 0x00);
    buffer[idx++] = (byte) onHour;
    buffer[idx++] = (byte) onMinute;
    buffer[idx++] = (byte) offHour;
    buffer[idx++] = (byte) offMinute;
    buffer[idx] = (byte) checksum(buffer);
    return buffer;
  }

  public static byte[] buildLightQuery() {
    byte[] buffer = new byte[5];
    int idx = 0;
    buffer[idx++] = (byte) header();
    buffer[idx++] = (byte) 0x02;
    buffer[idx++] = (byte) 0x0D;
    buffer[idx++] = 0x00;
    buffer[idx] = (byte) checksum(buffer);
    return buffer;
  }

  public static byte[] buildMixSwitchFrame(boolean on) {
    byte[] buffer = new byte[9];
    int idx = 0;
    buffer[idx++] = (byte) header();
    buffer[idx++] = (byte) 0x06;
    buffer[idx++] = (byte) 0x07;
    buffer[idx++] = (byte) 0x01;
    buffer[idx++] = (byte) 0x04;
    buffer[idx++] = (byte) 0x01;
    buffer[idx++] = 0x00;
    buffer[idx++] = (byte) (on ? 0x01 : 0x00);
    buffer[idx] = (byte) checksum(buffer);
    return buffer;
  }

  public static byte[] buildTfCardModeFrame() {
    byte[] buffer = new byte[6];
    int idx = 0;
    buffer[idx++] = (byte) header();
    buffer[idx++] = (byte) 0x03;
    buffer[idx++] = (byte) 0x06;
    buffer[idx++] = (byte) 0x05;
    buffer[idx++] = (byte) 0x04;
    buffer[idx] = (byte) checksum(buffer);
    return buffer;
  }

  public static byte[] buildMusicLevelFrame(int select, int level) {
    byte[] buffer = new byte[7];
    int idx = 0;
    buffer[idx++] = (byte) header();
    buffer[idx++] = (byte) 0x04;
    buffer[idx++] = (byte) 0x07;
    buffer[idx++] = (byte) 0x01;
    // Both arguments are masked, so only their low bytes reach bytes 4 and 5.
    buffer[idx++] = (byte) (select & 0xFF);
    buffer[idx++] = (byte) (level & 0xFF);
    buffer[idx] = (byte) checksum(buffer);
    return buffer;
  }

  public static byte[] buildFmFrequencyFrame(int frequency) {
    byte[] buffer = new byte[7];
    int idx = 0;
    buffer[idx++] = (byte) header();
    buffer[idx++] = (byte) 0x04;
    buffer[idx++] = (byte) 0x08;
    buffer[idx++] = (byte) 0x02;
    // Little-endian: frequency 0x0123 goes out as 0x23 then 0x01. Bits above 16 are dropped, and
    // values up to 0xFF send 0 as the high byte.
    buffer[idx++] = (byte) lowByte(frequency);
    buffer[idx++] = (byte) highByte(frequency);
    buffer[idx] = (byte) checksum(buffer);
    return buffer;
  }

  public static byte[] buildMixValueFrame(int value) {
    byte[] buffer = new byte[9];
    int idx = 0;
    buffer[idx++] = (byte) header();
    buffer[idx++] = (byte) 0x06;
    buffer[idx++] = (byte) 0x07;
    buffer[idx++] = (byte) 0x01;
    buffer[idx++] = (byte) 0x04;
    buffer[idx++] = 0x00;
    buffer[idx++] = (byte) 0x01;
    // Same layout as buildMagicVoiceFrame apart from byte 5, which is 0x00 here and 0x01 there.
    buffer[idx++] = (byte) (value & 0xFF);
    buffer[idx] = (byte) checksum(buffer);
    return buffer;
  }

  public static byte[] buildAuxModeFrame() {
    byte[] buffer = new byte[6];
    int idx = 0;
    buffer[idx++] = (byte) header();
    buffer[idx++] = (byte) 0x03;
    buffer[idx++] = (byte) 0x06;
    buffer[idx++] = (byte) 0x05;
    buffer[idx++] = 0x01;
    buffer[idx] = (byte) checksum(buffer);
    return buffer;
  }

  public static byte[] buildBrightnessFrame(int brightness) {
    byte[] buffer = new byte[6];
    int idx = 0;
    buffer[idx++] = (byte) header();
    buffer[idx++] = (byte) 0x03;
    buffer[idx++] = (byte) 0x0D;
    buffer[idx++] = (byte) 0x03;
    // Frames with 0x0D in byte 2 and 0x03 in byte 1 are told apart by byte 3: 0x01 power, 0x03
    // brightness, 0x04 scenario.
    buffer[idx++] = (byte) (brightness & 0xFF);
    buffer[idx] = (byte) checksum(buffer);
    return buffer;
  }

  public static byte[] buildPlayModeFrame(int mode) {
    byte[] buffer = new byte[6];
    int idx = 0;
    buffer[idx++] = (byte) header();
    buffer[idx++] = (byte) 0x03;
    buffer[idx++] = (byte) 0x09;
    buffer[idx++] = (byte) 0x04;
    // One byte of mode; a value above 255 keeps only its low 8 bits.
    buffer[idx++] = (byte) mode;
    buffer[idx] = (byte) checksum(buffer);
    return buffer;
  }

  public static byte[] buildFmModeFrame() {
    byte[] buffer = new byte[6];
    int idx = 0;
    buffer[idx++] = (byte) header();
    buffer[idx++] = (byte) 0x03;
    buffer[idx++] = (byte) 0x06;
    buffer[idx++] = (byte) 0x05;
    buffer[idx++] = (byte) 0x02;
    buffer[idx] = (byte) checksum(buffer);
    return buffer;
  }

  public static byte[] buildBluetoothModeFrame() {
    byte[] buffer = new byte[6];
    int idx = 0;
    buffer[idx++] = (byte) header();
    buffer[idx++] = (byte) 0x03;
    buffer[idx++] = (byte) 0x06;
    buffer[idx++] = (byte) 0x05;
    // The 0x00 payload still takes a slot counted by byte 1, and the checksum is 0xAB + 0x03 +
    // 0x06 + 0x05 = 0xB9.
    buffer[idx++] = 0x00;
    buffer[idx] = (byte) checksum(buffer);
    return buffer;
  }

  public static byte[] buildAuxStatusQuery() {
    byte[] buffer = new byte[5];
    buffer[0] = (byte) header();
    buffer[1] = (byte) 0x02;
    buffer[2] = (byte) 0x0B;
    buffer[3] = 0x00;
    buffer[4] = (byte) checksum(buffer);
    return buffer;
  }

  public static byte[] buildFmChannelFrame(int channel) {
    byte[] buffer = new byte[6];
    int idx = 0;
    buffer[idx++] = (byte) header();
    buffer[idx++] = (byte) 0x03;
    buffer[idx++] = (byte) 0x08;
    buffer[idx++] = (byte) 0x01;
    // A single byte, so unlike the frequency frame no high byte is sent.
    buffer[idx++] = (byte) channel;
    buffer[idx] = (byte) checksum(buffer);
    return buffer;
  }

  public static byte[] buildSeekFrame(int second) {
    byte[] buffer = new byte[7];
    int idx = 0;
    buffer[idx++] = (byte) header();
    buffer[idx++] = (byte) 0x04;
    buffer[idx++] = (byte) 0x09;
    buffer[idx++] = (byte) 0x06;
    // Low byte first, like buildFmFrequencyFrame, so 0x0A0B is sent as 0x0B, 0x0A.
    buffer[idx++] = (byte) lowByte(second);
    buffer[idx++] = (byte) highByte(second);
    buffer[idx] = (byte) checksum(buffer);
    return buffer;
  }

  public static byte[] buildLightPowerFrame(boolean on) {
    byte[] buffer = new byte[6];
    int idx = 0;
    buffer[idx++] = (byte) header();
    buffer[idx++] = (byte) 0x03;
    buffer[idx++] = (byte) 0x0D;
    buffer[idx++] = (byte) 0x01;
    // On gives 0xAB + 0x03 + 0x0D + 0x01 + 0x01 = 0xBD as the checksum.
    buffer[idx++] = (byte) (on ? 0x01 : 0x00);
    buffer[idx] = (byte) checksum(buffer);
    return buffer;
  }

  public static byte[] buildMixIntervalFrame(int interval) {
    byte[] buffer = new byte[9];
    int idx = 0;
    buffer[idx++] = (byte) header();
    buffer[idx++] = (byte) 0x06;
    buffer[idx++] = (byte) 0x07;
    buffer[idx++] = (byte) 0x01;
    buffer[idx++] = (byte) 0x04;
    buffer[idx++] = 0x00;
    // Differs from buildMixValueFrame only in byte 6, 0x02 instead of 0x01.
    buffer[idx++] = (byte) 0x02;
    buffer[idx++] = (byte) (interval & 0xFF);
    buffer[idx] = (byte) checksum(buffer);
    return buffer;
  }

  public static byte[] buildLevelsQuery() {
    byte[] buffer = new byte[5];
    buffer[0] = (byte) header();
    buffer[1] = (byte) 0x02;
    buffer[2] = (byte) 0x07;
    buffer[3] = (byte) 0x02;
    buffer[4] = (byte) checksum(buffer);
    return buffer;
  }

  public static byte[] buildLightScenarioFrame(int scenario) {
    byte[] buffer = new byte[6];
    int idx = 0;
    buffer[idx++] = (byte) header();
    buffer[idx++] = (byte) 0x03;
    buffer[idx++] = (byte) 0x0D;
    buffer[idx++] = (byte) 0x04;
    // Masked to one byte, so 0x104 sends 0x04.
    buffer[idx++] = (byte) (scenario & 0xFF);
    buffer[idx] = (byte) checksum(buffer);
    return buffer;
  }

  public static byte[] buildMusicTimerFrame(
      boolean on, int onHour, int onMinute, int offHour, int offMinute) {
    byte[] buffer = new byte[10];
    int idx = 0;
    buffer[idx++] = (byte) header();
    buffer[idx++] = (byte) 0x07;
    buffer[idx++] = (byte) 0x0C;
    // Same layout as buildLightTimerFrame, with the flag first and then the on and off times.
    buffer[idx++] = (byte) 0x02;
    buffer[idx++] = (byte) (on ? 0x01 : 0x00);
    buffer[idx++] = (byte) onHour;
    buffer[idx++] = (byte) onMinute;
    buffer[idx++] = (byte) offHour;
    buffer[idx++] = (byte) offMinute;
    buffer[idx] = (byte) checksum(buffer);
    return buffer;
  }

  public static byte[] buildAlarm2Frame(boolean on, int hour, int minute) {
    byte[] buffer = new byte[8];
    int idx = 0;
    buffer[idx++] = (byte) header();
    buffer[idx++] = (byte) 0x05;
    buffer[idx++] = (byte) 0x0C;
    buffer[idx++] = (byte) 0x04;
    buffer[idx++] = (byte) (on ? 0x01 : 0x00);
    buffer[idx++] = (byte) hour;
    buffer[idx++] = (byte) minute;
    buffer[idx] = (byte) checksum(buffer);
    return buffer;
  }

  public static byte[] buildFunctionQuery() {
    // The shortest frame: one command byte, so byte 1 is 0x01 and the checksum is 0xAB + 0x01 +
    // 0x05 = 0xB1.
    byte[] data = new byte[4];
    int idx = 0;
    data[idx++] = (byte) header();
    data[idx++] = (byte) 0x01;
    data[idx++] = (byte) 0x05;
    data[idx] = (byte) checksum(data);
    return data;
  }

  public static byte[] buildMusicEqFrame(int[] bands) {
    // Returns null rather than throwing for a null array or any length other than eight, so a
    // caller has to check the result before use.
    if (bands == null || bands.length != 8) {
      return null;
    }
    // 14 bytes are five fixed bytes, eight bands and the checksum. The 0x0B in byte 1 counts the
    // eleven bytes in between.
    byte[] data = new byte[14];
    int idx = 0;
    data[idx++] = (byte) header();
    data[idx++] = (byte) 0x0B;
    data[idx++] = (byte) 0x07;
    data[idx++] = 0x00;
    data[idx++] = (byte) 0x04;

    for (int band : bands) {
      // Masking puts each band in 0..255, so -1 and 255 both send 0xFF.
      data[idx++] = encodeSignedByte(band & 0xFF);
    }

    // With every band at 0xFF the sum is 0xAB + 0x0B + 0x07 + 0x00 + 0x04 + 8 × 0xFF = 0x8B9, and
    // the cast writes 0xB9.
    data[idx] = (byte) checksum(data);
    return data;
  }

  public static byte[] buildMicEqFrame(int[] bands) {
    // Exactly four bands; null or any other length gives null, as in buildMusicEqFrame.
    if (bands == null || bands.length != 4) {
      return null;
    }
    // 10 bytes are five fixed bytes, four bands and the checksum. The 0x07 in byte 1 counts the
    // seven in between.
    byte[] message = new byte[10];
    int idx = 0;
    message[idx++] = (byte) header();
    message[idx++] = (byte) 0x07;
    message[idx++] = (byte) 0x07;
    message[idx++] = (byte) 0x01;
    // Bytes 3 and 4 are 0x01, 0x05 here against 0x00, 0x04 in the music EQ frame.
    message[idx++] = (byte) 0x05;

    for (int band : bands) {
      message[idx++] = encodeSignedByte(band & 0xFF);
    }

    message[idx] = (byte) checksum(message);
    return message;
  }

  public static byte[] buildLightColorFrame(int r, int g, int b) {
    byte[] buffer = new byte[8];
    int idx = 0;
    buffer[idx++] = (byte) header();
    buffer[idx++] = (byte) 0x05;
    buffer[idx++] = (byte) 0x0D;
    buffer[idx++] = (byte) 0x02;
    // Red, green and blue fill bytes 4 to 6 in that order; an all-zero colour gives checksum 0xBF.
    buffer[idx++] = (byte) (r & 0xFF);
    buffer[idx++] = (byte) (g & 0xFF);
    buffer[idx++] = (byte) (b & 0xFF);
    buffer[idx] = (byte) checksum(buffer);
    return buffer;
  }

  public static byte[] buildClockFrame(
      int year, int month, int day, int hour, int minute, int second) {
    byte[] buffer = new byte[11];
    int idx = 0;
    buffer[idx++] = (byte) header();
    buffer[idx++] = (byte) 0x08;
    buffer[idx++] = (byte) 0x0C;
    buffer[idx++] = 0x00;
    // Cast like the other fields, so only the low 8 bits of year are sent; 300 would go out as
    // 0x2C.
    buffer[idx++] = (byte) year;
    buffer[idx++] = (byte) month;
    buffer[idx++] = (byte) day;
    buffer[idx++] = (byte) hour;
    buffer[idx++] = (byte) minute;
    buffer[idx++] = (byte) second;
    buffer[idx] = (byte) checksum(buffer);
    return buffer;
  }

  public static byte[] buildFileListFrame(int first, int last) {
    byte[] buffer = new byte[9];
    int idx = 0;
    buffer[idx++] = (byte) header();
    buffer[idx++] = (byte) 0x06;
    buffer[idx++] = (byte) 0x09;
    buffer[idx++] = 0x00;
    // Each word goes out low byte first: first = 0x0102 and last = 0x0304 give 0x02, 0x01, 0x04,
    // 0x03.
    buffer[idx++] = (byte) lowByte(first);
    buffer[idx++] = (byte) highByte(first);
    buffer[idx++] = (byte) lowByte(last);
    buffer[idx++] = (byte) highByte(last);
    buffer[idx] = (byte) checksum(buffer);
    return buffer;
  }

  public static byte[] buildReverbSwitchFrame(boolean on) {
    byte[] buffer = new byte[8];
    int idx = 0;
    buffer[idx++] = (byte) header();
    buffer[idx++] = (byte) 0x05;
    buffer[idx++] = (byte) 0x07;
    buffer[idx++] = (byte) 0x01;
    buffer[idx++] = (byte) 0x04;
    // Bytes 2 to 5 follow the 0x07, 0x01, 0x04 pattern of the 9-byte mix frames, but this frame is
    // one byte shorter, so the flag lands in byte 6.
    buffer[idx++] = (byte) 0x02;
    buffer[idx++] = (byte) (on ? 0x01 : 0x00);
    buffer[idx] = (byte) checksum(buffer);
    return buffer;
  }

  public static byte[] buildMagicVoiceFrame(int voice) {
    byte[] buffer = new byte[9];
    int idx = 0;
    buffer[idx++] = (byte) header();
    buffer[idx++] = (byte) 0x06;
    buffer[idx++] = (byte) 0x07;
    buffer[idx++] = (byte) 0x01;
    buffer[idx++] = (byte) 0x04;
    buffer[idx++] = (byte) 0x01;
    // Bytes 5 and 6 are 0x01, 0x01 here and 0x01, 0x02 in buildMagicValueFrame; every other byte
    // matches.
    buffer[idx++] = (byte) 0x01;
    buffer[idx++] = (byte) (voice & 0xFF);
    buffer[idx] = (byte) checksum(buffer);
    return buffer;
  }

  public static byte[] buildMagicValueFrame(int value) {
    byte[] buffer = new byte[9];
    int idx = 0;
    buffer[idx++] = (byte) header();
    buffer[idx++] = (byte) 0x06;
    buffer[idx++] = (byte) 0x07;
    buffer[idx++] = (byte) 0x01;
    buffer[idx++] = (byte) 0x04;
    buffer[idx++] = (byte) 0x01;
    buffer[idx++] = (byte) 0x02;
    // Masked to one byte, so 0x1FF sends 0xFF.
    buffer[idx++] = (byte) (value & 0xFF);
    buffer[idx] = (byte) checksum(buffer);
    return buffer;
  }

  public static byte[] buildPlayTrackFrame(int index) {
    byte[] buffer = new byte[7];
    int idx = 0;
    buffer[idx++] = (byte) header();
    buffer[idx++] = (byte) 0x04;
    buffer[idx++] = (byte) 0x09;
    // Same layout as buildSeekFrame except byte 3 is 0x05 instead of 0x06.
    buffer[idx++] = (byte) 0x05;
    // Index 0x0100 gives 0x00, 0x01, while 0x80 gives 0x80, 0x00, because highByte returns 0 up to
    // 0xFF.
    buffer[idx++] = (byte) lowByte(index);
    buffer[idx++] = (byte) highByte(index);
    buffer[idx] = (byte) checksum(buffer);
    return buffer;
  }

  public static byte[] buildFmScanStopFrame() {
    byte[] buffer = new byte[6];
    int idx = 0;
    buffer[idx++] = (byte) header();
    buffer[idx++] = (byte) 0x03;
    buffer[idx++] = (byte) 0x08;
    buffer[idx++] = (byte) 0x03;
    // Same as buildFmScanStartFrame except byte 4 is 0x00 instead of 0x01.
    buffer[idx++] = 0x00;
    buffer[idx] = (byte) checksum(buffer);
    return buffer;
  }

  public static byte[] buildFmStationsQuery() {
    byte[] buffer = new byte[5];
    buffer[0] = (byte) header();
    buffer[1] = (byte) 0x02;
    buffer[2] = (byte) 0x08;
    buffer[3] = (byte) 0x04;
    buffer[4] = (byte) checksum(buffer);
    return buffer;
  }

  public static byte[] buildPlayTimeQuery() {
    byte[] buffer = new byte[5];
    buffer[0] = (byte) header();
    buffer[1] = (byte) 0x02;
    buffer[2] = (byte) 0x09;
    // Shares byte 3 with buildSeekFrame but carries no payload, so byte 1 is 0x02.
    buffer[3] = (byte) 0x06;
    buffer[4] = (byte) checksum(buffer);
    return buffer;
  }
}
