package com.wellarix.ble;

/**
 * 字节帧构造器。
 * <p>
 * 每一帧以 0xAB 开头，末字节 CHECK 为前面所有字节累加和的低字节。
 * </p>
 */
public class FrameBuilder {

  /**
   * First byte of every frame here. Each builder writes all its fields before computing the
   * checksum into the final slot, so the checksum line must stay last.
   */
  private static final int HEADER = 0xAB;

  public static int header() {
    return HEADER;
  }

  public static int highByte(int value) {
    // Every value up to 0xFF, negatives included, gives 0. Above that only bits 8–15 are kept:
    // 0x1234 gives 0x12 and 0x12345 gives 0x23.
    if (value <= 0xFF) {
      return 0;
    }
    return (value & 0xFF00) >> 8;
  }

  public static int lowByte(int value) {
    // Keeps bits 0–7 only: 0x1234 gives 0x34 and -1 gives 0xFF.
    return value & 0xFF;
  }

  // 累加除最后一个字节外的所有字节（最后一位留给校验）
  public static int checksum(byte[] buffer) {
    int total = 0;
    // The final slot is skipped, so its content when this runs does not matter. A buffer of length
    // 0 or 1 gives 0.
    for (int i = 0; i < buffer.length - 1; i++) {
      total += buffer[i] & 0xFF;
    }
    // The full sum is returned, and builders keep only its low byte through the byte cast, so a
    // sum of 0x1B7 is written as 0xB7. buildSensorQuery sums 0xAB + 0x02 + 0x09 + 0x01 = 0xB7.
    return total;
  }

  public static int bytesToInt(byte b0, byte b1, byte b2, byte b3) {
    // Big-endian: b0 is the most significant byte, so 0x12, 0x34, 0x56, 0x78 give 0x12345678.
    // Masking stops sign extension, and a b0 of 0x80 or more makes the result negative.
    return ((b0 & 0xFF) << 24) | ((b1 & 0xFF) << 16) | ((b2 & 0xFF) << 8) | (b3 & 0xFF);
  }

  public static int bytesToShort(byte high, byte low) {
    // The result lies in 0..65535, so 0xFF, 0xFE gives 65534 rather than a negative number.
    return ((high & 0xFF) << 8) | (low & 0xFF);
  }

  private static byte encodeSignedByte(int value) {
    // Non-negative values keep their low byte. Negative ones take the two's complement of the
    // magnitude's byte: -5 gives 0xFB, the same as (byte) -5.
    return (value >= 0) ? (byte) (value & 0xFF) : (byte) (~(byte) Math.abs(value) + 1);
  }

  public static boolean hasMinLength(byte[] data, int minLen, int header, int marker, int len) {
    return data.length >= minLen;
  }

  public static byte[] buildAlarmQuery() {
    byte[] buffer = new byte[6];
    buffer[0] = (byte) header();
    // Byte 1 counts the bytes between it and the checksum. This 6-byte frame has three.
    buffer[1] = (byte) 0x03;
    buffer[2] = (byte) 0x09;
    buffer[3] = (byte) 0x07;
    buffer[4] = 0x00;
    buffer[5] = (byte) checksum(buffer);
    return buffer;
  }

  public static byte[] buildLockFrame(boolean locked) {
    byte[] buffer = new byte[6];
    int idx = 0;
    buffer[idx++] = (byte) header();
    buffer[idx++] = (byte) 0x03;
    buffer[idx++] = (byte) 0x0A;
    buffer[idx++] = 0x00;
    buffer[idx++] = (byte) (locked ? 0x01 : 0x00);
    buffer[idx] = (byte) checksum(buffer);
    return buffer;
  }

  public static byte[] buildClearQuery() {
    byte[] buffer = new byte[6];
    buffer[0] = (byte) header();
    buffer[1] = (byte) 0x03;
    buffer[2] = (byte) 0x09;
    buffer[3] = (byte) 0x07;
    // Identical to buildAlarmQuery except byte 4 is 0x01.
    buffer[4] = 0x01;
    buffer[5] = (byte) checksum(buffer);
    return buffer;
  }

  public static byte[] buildToggleFrame(boolean enable) {
    byte[] buffer = new byte[9];
    int idx = 0;
    buffer[idx++] = (byte) header();
    buffer[idx++] = (byte) 0x06;
    buffer[idx++] = (byte) 0x07;
    buffer[idx++] = (byte) 0x01;
    buffer[idx++] = (byte) 0x04;
    buffer[idx++] = 0x00;
    buffer[idx++] = 0x00;
    // Differs from buildEnableFrame only in byte 5, which is 0x00 here and 0x01 there.
    buffer[idx++] = (byte) (enable ? 0x01 : 0x00);
    buffer[idx] = (byte) checksum(buffer);
    return buffer;
  }

  public static byte[] buildCountQuery() {
    byte[] buffer = new byte[6];
    int idx = 0;
    buffer[idx++] = (byte) header();
    buffer[idx++] = (byte) 0x03;
    buffer[idx++] = (byte) 0x08;
    buffer[idx++] = (byte) 0x03;
    buffer[idx++] = (byte) 0x01;
    buffer[idx] = (byte) checksum(buffer);
    return buffer;
  }

  public static byte[] buildEnableTripleFrame(boolean enable, int v2, int v3) {
    byte[] buffer = new byte[8];
    int idx = 0;
    buffer[idx++] = (byte) header();
    buffer[idx++] = (byte) 0x05;
    buffer[idx++] = (byte) 0x0C;
    buffer[idx++] = (byte) 0x05;
    buffer[idx++] = (byte) (enable ? 0x01 : 0x00);
    // The byte cast keeps only the low 8 bits, so 300 is sent as 0x2C.
    buffer[idx++] = (byte) v2;
    buffer[idx++] = (byte) v3;
    buffer[idx] = (byte) checksum(buffer);
    return buffer;
  }

  public static byte[] buildPowerFrame(boolean on) {
    byte[] buffer = new byte[8];
    int idx = 0;
    buffer[idx++] = (byte) header();
    buffer[idx++] = (byte) 0x05;
    buffer[idx++] = (byte) 0x09;
    buffer[idx++] = (byte) 0x03;
    // On sends 0x02 and off sends 0x01, unlike the 0x01/0x00 used by the other boolean frames.
    buffer[idx++] = (byte) (on ? 0x02 : 0x01);
    buffer[idx++] = 0x00;
    buffer[idx++] = 0x00;
    buffer[idx] = (byte) checksum(buffer);
    return buffer;
  }

  public static byte[] buildSensorQuery() {
    byte[] buffer = new byte[5];
    buffer[0] = (byte) header();
    buffer[1] = (byte) 0x02;
    buffer[2] = (byte) 0x09;
    buffer[3] = (byte) 0x01;
    buffer[4] = (byte) checksum(buffer);
    return buffer;
  }

  public static byte[] buildTimerFrame(int value) {
    byte[] buffer = new byte[8];
    int idx = 0;
    buffer[idx++] = (byte) header();
    buffer[idx++] = (byte) 0x05;
    buffer[idx++] = (byte) 0x09;
    buffer[idx++] = (byte) 0x03;
    // Shares the 0x09, 0x03 prefix with buildPowerFrame. A byte 4 of 0x00 followed by 0x01 is what
    // separates it from the power frames.
    buffer[idx++] = 0x00;
    buffer[idx++] = 0x01;
    buffer[idx++] = (byte) value;
    buffer[idx] = (byte) checksum(buffer);
    return buffer;
  }

  public static byte[] buildQueryFrame() {
    byte[] buffer = new byte[5];
    int idx = 0;
    buffer[idx++] = (byte) header();
    buffer[idx++] = (byte) 0x02;
    buffer[idx++] = (byte) 0x09;
    buffer[idx++] = (byte) 0x02;
    buffer[idx] = (byte) checksum(buffer);
    return buffer;
  }

  public static byte[] buildFlagPairFrame(boolean flag, int v1, int v2) {
    byte[] buffer = new byte[8];
    int idx = 0;
    buffer[idx++] = (byte) header();
    buffer[idx++] = (byte) 0x05;
    buffer[idx++] = (byte) 0x0C;
    // Frames with 0x0C in byte 2 are told apart by byte 3: 0x01 buildFlagQuadFrame, 0x02
    // buildModeQuadFrame, 0x03 this one, 0x04 buildModeFrame, 0x05 buildEnableTripleFrame.
    buffer[idx++] = (byte) 0x03;
    buffer[idx++] = (byte) (flag ? 0x01 : 0x00);
    buffer[idx++] = (byte) v1;
    buffer[idx++] = (byte) v2;
    buffer[idx] = (byte) checksum(buffer);
    return buffer;
  }

  public static byte[] buildLevelFrame(int v1, int v2) {
    byte[] buffer = new byte[7];
    int idx = 0;
    buffer[idx++] = (byte) header();
    buffer[idx++] = (byte) 0x04;
    buffer[idx++] = (byte) 0x07;
    buffer[idx++] = 0x00;
    // Masking and then casting give the same low byte, so values above 255 wrap.
    buffer[idx++] = (byte) (v1 & 0xFF);
    buffer[idx++] = (byte) (v2 & 0xFF);
    buffer[idx] = (byte) checksum(buffer);
    return buffer;
  }

  public static byte[] buildFlagFrame(boolean flag) {
    byte[] buffer = new byte[7];
    int idx = 0;
    buffer[idx++] = (byte) header();
    buffer[idx++] = (byte) 0x04;
    buffer[idx++] = (byte) 0x07;
    buffer[idx++] = (byte) 0x01;
    buffer[idx++] = (byte) 0x01;
    buffer[idx++] = (byte) (flag ? 0x01 : 0x00);
    buffer[idx] = (byte) checksum(buffer);
    return buffer;
  }

  public static byte[] buildStopFrame() {
    byte[] buffer = new byte[6];
    int idx = 0;
    buffer[idx++] = (byte) header();
    buffer[idx++] = (byte) 0x03;
    buffer[idx++] = (byte) 0x06;
    buffer[idx++] = (byte) 0x05;
    // The 0x06, 0x05 prefix is shared by buildMaskQuery (0x00), buildHomeFrame (0x01),
    // buildInfoQuery (0x02), this frame (0x03) and buildStartFrame (0x04). Byte 4 alone tells them
    // apart.
    buffer[idx++] = (byte) 0x03;
    buffer[idx] = (byte) checksum(buffer);
    return buffer;
  }

  public static byte[] buildVersionQuery() {
    byte[] buffer = new byte[5];
    int idx = 0;
    buffer[idx++] = (byte) header();
    buffer[idx++] = (byte) 0x02;
    buffer[idx++] = (byte) 0x08;
    buffer[idx++] = (byte) 0x05;
    buffer[idx] = (byte) checksum(buffer);
    return buffer;
  }

  public static byte[] buildFlagQuadFrame(boolean flag, int v1, int v2, int v3, int v4) {
    byte[] buffer = new byte[10];
    int idx = 0;
    buffer[idx++] = (byte) header();
    buffer[idx++] = (byte) 0x07;
    buffer[idx++] = (byte) 0x0C;
    buffer[idx++] = (byte) 0x01;
    buffer[idx++] = (byte) (flag ? 0x01 : 0x00);
    buffer[idx++] = (byte) v1;
    buffer[idx++] = (byte) v2;
    buffer[idx++] = (byte) v3;
    buffer[idx++] = (byte) v4;
    buffer[idx] = (byte) checksum(buffer);
    return buffer;
  }

  public static byte[] buildDumpQuery() {
    byte[] buffer = new byte[5];
    int idx = 0;
    buffer[idx++] = (byte) header();
    buffer[idx++] = (byte) 0x02;
    buffer[idx++] = (byte) 0x0D;
    buffer[idx++] = 0x00;
    buffer[idx] = (byte) checksum(buffer);
    return buffer;
  }

  public static byte[] buildEnableFrame(boolean enabled) {
    byte[] buffer = new byte[9];
    int idx = 0;
    buffer[idx++] = (byte) header();
    buffer[idx++] = (byte) 0x06;
    buffer[idx++] = (byte) 0x07;
    buffer[idx++] = (byte) 0x01;
    buffer[idx++] = (byte) 0x04;
    buffer[idx++] = (byte) 0x01;
    buffer[idx++] = 0x00;
    buffer[idx++] = (byte) (enabled ? 0x01 : 0x00);
    buffer[idx] = (byte) checksum(buffer);
    return buffer;
  }

  public static byte[] buildStartFrame() {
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

  public static byte[] buildPairFrame(int v1, int v2) {
    byte[] buffer = new byte[7];
    int idx = 0;
    buffer[idx++] = (byte) header();
    buffer[idx++] = (byte) 0x04;
    buffer[idx++] = (byte) 0x07;
    buffer[idx++] = (byte) 0x01;
    buffer[idx++] = (byte) (v1 & 0xFF);
    buffer[idx++] = (byte) (v2 & 0xFF);
    buffer[idx] = (byte) checksum(buffer);
    return buffer;
  }

  public static byte[] buildSpeedFrame(int speed) {
    byte[] buffer = new byte[7];
    int idx = 0;
    buffer[idx++] = (byte) header();
    buffer[idx++] = (byte) 0x04;
    buffer[idx++] = (byte) 0x08;
    buffer[idx++] = (byte) 0x02;
    // Little-endian: speed 0x0123 goes out as 0x23 then 0x01. Bits above 16 are dropped, and
    // values up to 0xFF send 0 as the high byte.
    buffer[idx++] = (byte) lowByte(speed);
    buffer[idx++] = (byte) highByte(speed);
    buffer[idx] = (byte) checksum(buffer);
    return buffer;
  }

  public static byte[] buildSelectFrame(int index) {
    byte[] buffer = new byte[9];
    int idx = 0;
    buffer[idx++] = (byte) header();
    buffer[idx++] = (byte) 0x06;
    buffer[idx++] = (byte) 0x07;
    buffer[idx++] = (byte) 0x01;
    buffer[idx++] = (byte) 0x04;
    buffer[idx++] = 0x00;
    buffer[idx++] = (byte) 0x01;
    // Same layout as buildAltSelectFrame apart from byte 5, which is 0x00 here and 0x01 there.
    buffer[idx++] = (byte) (index & 0xFF);
    buffer[idx] = (byte) checksum(buffer);
    return buffer;
  }

  public static byte[] buildHomeFrame() {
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

  public static byte[] buildDelayFrame(int value) {
    byte[] buffer = new byte[6];
    int idx = 0;
    buffer[idx++] = (byte) header();
    buffer[idx++] = (byte) 0x03;
    buffer[idx++] = (byte) 0x0D;
    buffer[idx++] = (byte) 0x03;
    // Frames with 0x0D in byte 2 and 0x03 in byte 1 are told apart by byte 3: 0x01 hold, 0x03
    // delay, 0x04 gain.
    buffer[idx++] = (byte) (value & 0xFF);
    buffer[idx] = (byte) checksum(buffer);
    return buffer;
  }

  public static byte[] buildMaskFrame(int value) {
    byte[] buffer = new byte[6];
    int idx = 0;
    buffer[idx++] = (byte) header();
    buffer[idx++] = (byte) 0x03;
    buffer[idx++] = (byte) 0x09;
    buffer[idx++] = (byte) 0x04;
    buffer[idx++] = (byte) value;
    buffer[idx] = (byte) checksum(buffer);
    return buffer;
  }

  public static byte[] buildInfoQuery() {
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

  public static byte[] buildMaskQuery() {
    byte[] buffer = new byte[6];
    int idx = 0;
    buffer[idx++] = (byte) header();
    buffer[idx++] = (byte) 0x03;
    buffer[idx++] = (byte) 0x06;
    buffer[idx++] = (byte) 0x05;
    buffer[idx++] = 0x00;
    buffer[idx] = (byte) checksum(buffer);
    return buffer;
  }

  public static byte[] buildSyncQuery() {
    byte[] buffer = new byte[5];
    buffer[0] = (byte) header();
    buffer[1] = (byte) 0x02;
    buffer[2] = (byte) 0x0B;
    buffer[3] = 0x00;
    buffer[4] = (byte) checksum(buffer);
    return buffer;
  }

  public static byte[] buildLevelSetFrame(int index) {
    byte[] buffer = new byte[6];
    int idx = 0;
    buffer[idx++] = (byte) header();
    buffer[idx++] = (byte) 0x03;
    buffer[idx++] = (byte) 0x08;
    buffer[idx++] = (byte) 0x01;
    buffer[idx++] = (byte) index;
    buffer[idx] = (byte) checksum(buffer);
    return buffer;
  }

  public static byte[] buildAddressFrame(int address) {
    byte[] buffer = new byte[7];
    int idx = 0;
    buffer[idx++] = (byte) header();
    buffer[idx++] = (byte) 0x04;
    buffer[idx++] = (byte) 0x09;
    buffer[idx++] = (byte) 0x06;
    // Low byte first, like buildSpeedFrame, so address 0x0A0B is sent as 0x0B, 0x0A.
    buffer[idx++] = (byte) lowByte(address);
    buffer[idx++] = (byte) highByte(address);
    buffer[idx] = (byte) checksum(buffer);
    return buffer;
  }

  public static byte[] buildHoldFrame(boolean hold) {
    byte[] buffer = new byte[6];
    int idx = 0;
    buffer[idx++] = (byte) header();
    buffer[idx++] = (byte) 0x03;
    buffer[idx++] = (byte) 0x0D;
    buffer[idx++] = (byte) 0x01;
    buffer[idx++] = (byte) (hold ? 0x01 : 0x00);
    buffer[idx] = (byte) checksum(buffer);
    return buffer;
  }

  public static byte[] buildCodeFrame(int code) {
    byte[] buffer = new byte[9];
    int idx = 0;
    buffer[idx++] = (byte) header();
    buffer[idx++] = (byte) 0x06;
    buffer[idx++] = (byte) 0x07;
    buffer[idx++] = (byte) 0x01;
    buffer[idx++] = (byte) 0x04;
    buffer[idx++] = 0x00;
    buffer[idx++] = (byte) 0x02;
    buffer[idx++] = (byte) (code & 0xFF);
    buffer[idx] = (byte) checksum(buffer);
    return buffer;
  }

  public static byte[] buildConfigQuery() {
    byte[] buffer = new byte[5];
    buffer[0] = (byte) header();
    buffer[1] = (byte) 0x02;
    buffer[2] = (byte) 0x07;
    buffer[3] = (byte) 0x02;
    buffer[4] = (byte) checksum(buffer);
    return buffer;
  }

  public static byte[] buildGainFrame(int value) {
    byte[] buffer = new byte[6];
    int idx = 0;
    buffer[idx++] = (byte) header();
    buffer[idx++] = (byte) 0x03;
    buffer[idx++] = (byte) 0x0D;
    buffer[idx++] = (byte) 0x04;
    buffer[idx++] = (byte) (value & 0xFF);
    buffer[idx] = (byte) checksum(buffer);
    return buffer;
  }

  public static byte[] buildModeQuadFrame(boolean flag, int v1, int v2, int v3, int v4) {
    byte[] buffer = new byte[10];
    int idx = 0;
    buffer[idx++] = (byte) header();
    buffer[idx++] = (byte) 0x07;
    buffer[idx++] = (byte) 0x0C;
    buffer[idx++] = (byte) 0x02;
    buffer[idx++] = (byte) (flag ? 0x01 : 0x00);
    buffer[idx++] = (byte) v1;
    buffer[idx++] = (byte) v2;
    buffer[idx++] = (byte) v3;
    buffer[idx++] = (byte) v4;
    buffer[idx] = (byte) checksum(buffer);
    return buffer;
  }

  public static byte[] buildModeFrame(boolean flag, int v1, int v2) {
    byte[] buffer = new byte[8];
    int idx = 0;
    buffer[idx++] = (byte) header();
    buffer[idx++] = (byte) 0x05;
    buffer[idx++] = (byte) 0x0C;
    buffer[idx++] = (byte) 0x04;
    buffer[idx++] = (byte) (flag ? 0x01 : 0x00);
    buffer[idx++] = (byte) v1;
    buffer[idx++] = (byte) v2;
    buffer[idx] = (byte) checksum(buffer);
    return buffer;
  }

  public static byte[] buildShortFrame() {
    byte[] data = new byte[4];
    int idx = 0;
    data[idx++] = (byte) header();
    data[idx++] = (byte) 0x01;
    data[idx++] = (byte) 0x05;
    // The smallest frame is 4 bytes: header, 0x01 count, one command byte, checksum.
    data[idx] = (byte) checksum(data);
    return data;
  }

  public static byte[] buildOctetFrame(int[] codes) {
    if (codes == null || codes.length != 8) {
      // Returns null, not an exception, for a missing array or any count other than eight. Callers
      // must check for it.
      return null;
    }
    // 14 bytes are five fixed bytes, eight codes and the checksum. The 0x0B in byte 1 counts the
    // eleven bytes in between.
    byte[] data = new byte[14];
    int idx = 0;
    data[idx++] = (byte) header();
    data[idx++] = (byte) 0x0B;
    data[idx++] = (byte) 0x07;
    data[idx++] = 0x00;
    data[idx++] = (byte) 0x04;

    for (int code : codes) {
      // Masking puts each code in 0..255, so -1 and 255 both send 0xFF.
      data[idx++] = encodeSignedByte(code & 0xFF);
    }

    data[idx] = (byte) checksum(data);
    return data;
  }

  public static byte[] buildQuadFrame(int[] values) {
    // Returns null for a missing array or any count other than four.
    if (values == null || values.length != 4) {
      return null;
    }
    // 10 bytes are five fixed bytes, four values and the checksum. The 0x07 in byte 1 counts the
    // seven in between.
    byte[] message = new byte[10];
    int idx = 0;
    message[idx++] = (byte) header();
    message[idx++] = (byte) 0x07;
    message[idx++] = (byte) 0x07;
    message[idx++] = (byte) 0x01;
    message[idx++] = (byte) 0x05;

    for (int value : values) {
      message[idx++] = encodeSignedByte(value & 0xFF);
    }

    message[idx] = (byte) checksum(message);
    return message;
  }

  public static byte[] buildTripleFrame(int v1, int v2, int v3) {
    byte[] buffer = new byte[8];
    int idx = 0;
    buffer[idx++] = (byte) header();
    buffer[idx++] = (byte) 0x05;
    buffer[idx++] = (byte) 0x0D;
    buffer[idx++] = (byte) 0x02;
    buffer[idx++] = (byte) (v1 & 0xFF);
    buffer[idx++] = (byte) (v2 & 0xFF);
    buffer[idx++] = (byte) (v3 & 0xFF);
    buffer[idx] = (byte) checksum(buffer);
    return buffer;
  }

  public static byte[] buildSextetFrame(int v1, int v2, int v3, int v4, int v5, int v6) {
    // 11 bytes are four fixed bytes, six values and the checksum. The 0x08 in byte 1 counts the
    // eight in between.
    byte[] buffer = new byte[11];
    int idx = 0;
    buffer[idx++] = (byte) header();
    buffer[idx++] = (byte) 0x08;
    buffer[idx++] = (byte) 0x0C;
    buffer[idx++] = 0x00;
    buffer[idx++] = (byte) v1;
    buffer[idx++] = (byte) v2;
    buffer[idx++] = (byte) v3;
    buffer[idx++] = (byte) v4;
    buffer[idx++] = (byte) v5;
    buffer[idx++] = (byte) v6;
    buffer[idx] = (byte) checksum(buffer);
    return buffer;
  }

  public static byte[] buildWordPairFrame(int first, int second) {
    byte[] buffer = new byte[9];
    int idx = 0;
    buffer[idx++] = (byte) header();
    buffer[idx++] = (byte) 0x06;
    buffer[idx++] = (byte) 0x09;
    buffer[idx++] = 0x00;
    // Each word goes out low byte first: first = 0x0102 and second = 0x0304 give 0x02, 0x01, 0x04,
    // 0x03.
    buffer[idx++] = (byte) lowByte(first);
    buffer[idx++] = (byte) highByte(first);
    buffer[idx++] = (byte) lowByte(second);
    buffer[idx++] = (byte) highByte(second);
    buffer[idx] = (byte) checksum(buffer);
    return buffer;
  }

  public static byte[] buildGroupFlagFrame(boolean flag) {
    byte[] buffer = new byte[8];
    int idx = 0;
    buffer[idx++] = (byte) header();
    buffer[idx++] = (byte) 0x05;
    buffer[idx++] = (byte) 0x07;
    buffer[idx++] = (byte) 0x01;
    buffer[idx++] = (byte) 0x04;
    buffer[idx++] = (byte) 0x02;
    buffer[idx++] = (byte) (flag ? 0x01 : 0x00);
    buffer[idx] = (byte) checksum(buffer);
    return buffer;
  }

  public static byte[] buildAltSelectFrame(int index) {
    byte[] buffer = new byte[9];
    int idx = 0;
    buffer[idx++] = (byte) header();
    buffer[idx++] = (byte) 0x06;
    buffer[idx++] = (byte) 0x07;
    buffer[idx++] = (byte) 0x01;
    buffer[idx++] = (byte) 0x04;
    buffer[idx++] = (byte) 0x01;
    buffer[idx++] = (byte) 0x01;
    buffer[idx++] = (byte) (index & 0xFF);
    buffer[idx] = (byte) checksum(buffer);
    return buffer;
  }

  public static byte[] buildAltCodeFrame(int code) {
    byte[] buffer = new byte[9];
    int idx = 0;
    buffer[idx++] = (byte) header();
    buffer[idx++] = (byte) 0x06;
    buffer[idx++] = (byte) 0x07;
    buffer[idx++] = (byte) 0x01;
    buffer[idx++] = (byte) 0x04;
    buffer[idx++] = (byte) 0x01;
    buffer[idx++] = (byte) 0x02;
    buffer[idx++] = (byte) (code & 0xFF);
    buffer[idx] = (byte) checksum(buffer);
    return buffer;
  }

  public static byte[] buildWordFrame(int value) {
    byte[] buffer = new byte[7];
    int idx = 0;
    buffer[idx++] = (byte) header();
    buffer[idx++] = (byte) 0x04;
    buffer[idx++] = (byte) 0x09;
    // Same layout as buildAddressFrame except byte 3 is 0x05 instead of 0x06.
    buffer[idx++] = (byte) 0x05;
    buffer[idx++] = (byte) lowByte(value);
    buffer[idx++] = (byte) highByte(value);
    buffer[idx] = (byte) checksum(buffer);
    return buffer;
  }

  public static byte[] buildCountDisableQuery() {
    byte[] buffer = new byte[6];
    int idx = 0;
    buffer[idx++] = (byte) header();
    buffer[idx++] = (byte) 0x03;
    buffer[idx++] = (byte) 0x08;
    buffer[idx++] = (byte) 0x03;
    // Same as buildCountQuery except byte 4 is 0x00 instead of 0x01.
    buffer[idx++] = 0x00;
    buffer[idx] = (byte) checksum(buffer);
    return buffer;
  }

  public static byte[] buildStatusQuery() {
    byte[] buffer = new byte[5];
    buffer[0] = (byte) header();
    buffer[1] = (byte) 0x02;
    buffer[2] = (byte) 0x08;
    buffer[3] = (byte) 0x04;
    buffer[4] = (byte) checksum(buffer);
    return buffer;
  }

  public static byte[] buildAddressQuery() {
    byte[] buffer = new byte[5];
    buffer[0] = (byte) header();
    buffer[1] = (byte) 0x02;
    buffer[2] = (byte) 0x09;
    buffer[3] = (byte) 0x06;
    buffer[4] = (byte) checksum(buffer);
    return buffer;
  }
}
