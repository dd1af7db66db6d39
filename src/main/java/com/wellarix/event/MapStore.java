/*
 * Persists a HashMap in SharedPreferences by Java-serializing it and storing the Base64 text under
 * a key, and reads it back by the reverse steps. Both methods take the preferences file name from
 * the caller, so a map only round-trips when putMap and getMap get the same file name and key.
 */
package com.wellarix.event;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;

public class MapStore {
    private static final String TAG = "MapStore";
    private final String fileName = "ble_wellarix";

    /**
     * Failures end in a null result: an IOException or ClassNotFoundException while reading the
     * object is swallowed, so callers must check for null.
     */
    public static HashMap getMap(Context c, String fileName, String key) {

        SharedPreferences sp = c.getSharedPreferences(fileName, Context.MODE_PRIVATE);

        String data = sp.getString(key, "");

        ByteArrayInputStream bais = new ByteArrayInputStream(Base64.decode(data.getBytes(), Base64.DEFAULT));

        ObjectInputStream ois;
        HashMap map = null;
        try {

            ois = new ObjectInputStream(bais);
            map = (HashMap) ois.readObject();

        } catch (IOException | ClassNotFoundException e) {

        }

        return map;
    }

    /**
     * A null map fails the instanceof check and throws. An IOException while serializing is only
     * printed, and the key keeps its previous value because putString is never reached.
     */
    public static void putMap(Context c, String fileName, String key, HashMap map) throws Exception {
        if (!(map instanceof Serializable)) {
            throw new Exception("Data must implements Serializable");
        }

        SharedPreferences sp = c.getSharedPreferences(fileName, Context.MODE_PRIVATE); // 创建sharepreferencrs
        SharedPreferences.Editor editor = sp.edit();

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        ObjectOutputStream oos;
        String objctData = null;
        try {
            oos = new ObjectOutputStream(baos);
            oos.writeObject(map);
            objctData = new String(Base64.encode(baos.toByteArray(), Base64.DEFAULT));

            editor.putString(key, objctData);
            // commit writes synchronously, so the data is stored by the time putMap returns.
            editor.commit();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
