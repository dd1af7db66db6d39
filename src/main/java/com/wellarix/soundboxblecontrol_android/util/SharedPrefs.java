package com.wellarix.soundboxblecontrol_android.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;

/**
* 持久化存储
*/
public class SharedPrefs {
    private static final String TAG = "SharedPrefs";

    private static HashMap cache = new HashMap();


    private final String prefName = "music_ab";

    private SharedPrefs() {
    }

    /**
     * commit() writes before returning; its boolean result is ignored.
     */
    public static void putInt(final Context context, final String fileName ,final String key,final int value) {
        SharedPreferences prefFile = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefFile.edit();
        editor.putInt(key, value);
        editor.commit();
    }

    /**
     * Returns defValue when the file or entry does not exist yet.
     */
    public static int getInt(final Context context,final String fileName,String key,int defValue)
    {
        SharedPreferences prefFile = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
        return prefFile.getInt(key, defValue);
    }
}
