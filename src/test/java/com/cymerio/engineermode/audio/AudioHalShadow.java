package com.cymerio.engineermode.audio;

import android.media.AudioManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowAudioManager;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The phone's audio HAL parameters, one table for the whole phone: setParameters takes
 * "key=value" pairs with or without the ';' that Robolectric insists on, and getParameters
 * answers "key=value" for each key it holds ("" for none), as the HAL does. A test gives the
 * HAL's measurements by setting them.
 */
@Implements(AudioManager.class)
public class AudioHalShadow extends ShadowAudioManager {
    private static final Map<String, String> PARAMETERS = new LinkedHashMap<>();

    @Implementation
    @Override
    protected void setParameters(String keyValuePairs) {
        for (String pair : keyValuePairs.split(";")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                synchronized (PARAMETERS) {
                    PARAMETERS.put(pair.substring(0, eq), pair.substring(eq + 1));
                }
            }
        }
    }

    @Implementation
    @Override
    protected String getParameters(String keys) {
        StringBuilder out = new StringBuilder();
        for (String key : keys.split(";")) {
            String value;
            synchronized (PARAMETERS) {
                value = PARAMETERS.get(key);
            }
            if (value != null) {
                out.append(out.length() > 0 ? ";" : "").append(key).append('=').append(value);
            }
        }
        return out.toString();
    }

    /** The value the phone's audio HAL holds for the key, or null. */
    public static String parameter(String key) {
        synchronized (PARAMETERS) {
            return PARAMETERS.get(key);
        }
    }

    @Resetter
    public static void reset() {
        ShadowAudioManager.reset();
        synchronized (PARAMETERS) {
            PARAMETERS.clear();
        }
    }
}
