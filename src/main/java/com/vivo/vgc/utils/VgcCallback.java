/*
 * Base for IVgcCallback binder stubs. Subclasses implement onCallback. The static helpers rebuild
 * a map from a Bundle that carries names and values as two parallel arrays under MAP_KEY_NAME and
 * MAP_VALUE_NAME.
 */
package com.vivo.vgc.utils;

import android.os.Bundle;
import android.util.ArrayMap;

import vivo.app.vgc.IVgcCallback;

public abstract class VgcCallback extends IVgcCallback.Stub {
    public static final String MAP_KEY_NAME = "map_name_set";
    public static final String MAP_VALUE_NAME = "map_value_set";

    @Override
    public abstract void onCallback(Bundle param);

    public static ArrayMap<String, String> getStringMapFromBundle(Bundle param) {
        ArrayMap<String, String> map = new ArrayMap<String, String>();
        String[] nameList = param.getStringArray(VgcCallback.MAP_KEY_NAME);
        String[] valueList = param.getStringArray(VgcCallback.MAP_VALUE_NAME);
        // Entries pair by index, so names {a,b} with values {x,y} give a→x and b→y. A missing
        // array or unequal lengths gives null, not a partial map. A repeated name keeps its last
        // value.
        if (nameList != null && valueList != null && nameList.length == valueList.length) {
            for (int i = 0; i < nameList.length; i++) {
                map.put(nameList[i], valueList[i]);
            }
            return map;
        }
        return null;
    }

    public static ArrayMap<String, Integer> getIntegerMapFromBundle(Bundle param) {
        ArrayMap<String, Integer> map = new ArrayMap<String, Integer>();
        String[] nameList = param.getStringArray(VgcCallback.MAP_KEY_NAME);
        // The values must have been put as an int array. Bundle.getIntArray returns null for
        // another type, and that makes the result null.
        int[] valueList = param.getIntArray(VgcCallback.MAP_VALUE_NAME);
        if (nameList != null && valueList != null && nameList.length == valueList.length) {
            for (int i = 0; i < nameList.length; i++) {
                map.put(nameList[i], Integer.valueOf(valueList[i]));
            }
            return map;
        }
        return null;
    }
}
