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
     * key names the preferences file and k the entry inside it. commit() writes before returning;
     * its boolean result is ignored.
     */
    public static void putInt(final Context context, final String key ,final String k,final int v) {
        SharedPreferences prefFile = context.getSharedPreferences(key, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefFile.edit();
        editor.putInt(k, v);
        editor.commit();
    }

    /**
     * Returns v when the file or entry k does not exist yet.
     */
    public static int getInt2(final Context context,final String key,String k,int v)
    {
        SharedPreferences prefFile = context.getSharedPreferences(key, Context.MODE_PRIVATE);
        return prefFile.getInt(k, v);
    }
}
