/*
 * Collects raw name bytes, possibly over several appendBytes calls, and turns them into a String
 * according to an encoding flag. Flag 0x01 treats the bytes as two-byte units whose halves are
 * swapped before decoding with the charset named UNICODE. Flag 0x00 decodes them as ASCII, and any
 * other flag returns the text No Name. The bytes must be fully collected and the flag set before
 * decodeName is called.
 */
package com.wellarix.soundboxblecontrol_android.model;

import android.util.Log;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

public class DeviceNameDecoder {

    private static final String TAG = "DeviceNameDecoder";
    private int encoding;
    private int index;
    private boolean complete;
    private int duration;
    private String title;
    private String path;
    private String artist;
    /**
     * Grows with each appendBytes call; only setBytes clears it.
     */
    private List<Byte> bytes = new ArrayList<Byte>();

    /**
     * Both decoding branches log the text at error level and then decode the same array again for
     * the return value.
     */
    public String decodeName() {
        byte[] data = new byte[bytes.size()];
        if(encoding == 0x01) {
            // swap each byte pair before decoding
            for(int i=0; i<data.length-1; i+=2) {
                data[i] = bytes.get(i+1);
                data[i+1] = bytes.get(i);
            }
            Log.e(TAG, "getName  UNICODE:" + new String(data, Charset.forName("unicode")));
            return new String(data, Charset.forName("UNICODE"));
        } else if(encoding == 0x00) {
            for(int i=0; i<data.length; i++) {
                data[i] = bytes.get(i);
            }
            Log.e(TAG, "getName  ASCII:" + new String(data, Charset.forName("ascii")));
            return new String(data, Charset.forName("ASCII"));
        }
        return "No Name";
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setComplete(boolean complete) {
        this.complete = complete;
    }

    /**
     * Clears before appending, so a null or empty array leaves the buffer empty.
     */
    public void setBytes(byte[] bytes) {
        this.bytes.clear();
        appendBytes(bytes);
    }

    public int getIndex() {
        return index;
    }

    public void setPath(String path) {
        this.path = path;
    }

    /**
     * Null or empty input is ignored; the other bytes are boxed and added one at a time in order.
     */
    public void appendBytes(byte[] b)  {
        if(b != null  && b.length > 0) {
            for (int i = 0; i < b.length; i++) {
                this.bytes.add(b[i]);
            }
        }
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setEncoding(int encoding) {
        this.encoding = encoding;
    }

    public boolean isComplete()
    {
        return complete;
    }

    public void setArtist(String artist) {
        this.artist = artist;
    }

    public String getTitle() {
        return title;
    }

    public String getPath()
    {
        return path;
    }


}
