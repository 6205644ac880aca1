/*
 * Stand-in for the vendor telephony framework's parameter bag (not in AOSP): a command tag and
 * named values, handed to the telephony service's vendor call and returned with its answer.
 */
package com.android.internal.telephony;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class VivoTelephonyApiParams {
    private final String mCommand;
    private final Map<String, Object> mValues = new HashMap<>();

    public VivoTelephonyApiParams(String command) {
        mCommand = command;
    }

    public void put(String key, int value) {
        mValues.put(key, value);
    }

    public void put(String key, String value) {
        mValues.put(key, value);
    }

    public void put(String key, Object value) {
        mValues.put(key, value);
    }

    public void putStringArrayList(String key, ArrayList<String> value) {
        mValues.put(key, value);
    }

    public Object getAsObject(String key) {
        return mValues.get(key);
    }

    public String getAsString(String key) {
        Object value = mValues.get(key);
        return value == null ? null : value.toString();
    }
}
