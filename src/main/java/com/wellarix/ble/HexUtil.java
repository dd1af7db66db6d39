package com.wellarix.ble;

/**
 * Writes bytes as hex for the log, e.g. "AB 03 05 B3". Null gives an empty string.
 */
public class HexUtil {

    public static String toHex(byte[] data) {
        if (data == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (byte b : data) {
            if (sb.length() > 0) {
                sb.append(' ');
            }
            sb.append(String.format("%02X", b & 0xFF));
        }
        return sb.toString();
    }
}
