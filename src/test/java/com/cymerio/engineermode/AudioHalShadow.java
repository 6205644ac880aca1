package com.cymerio.engineermode;

import android.media.AudioManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowAudioManager;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The phone's audio HAL behind AudioManager.setParameters/getParameters, one for the whole phone
 * (Robolectric refuses "key=value" without a trailing ';' and answers every get with null).
 * setParameters takes the pairs with or without the ';' and keeps the last value told for each
 * key (parameter(key)). getParameters answers what the HAL measures or reports, from a reply
 * table: the file named by the Java system property "engineermode.audio.replies", one line a
 * key, the key and the HAL's answer separated by a tab, read at each call; a key not in it gets
 * "" (nothing to report).
 */
@Implements(AudioManager.class)
public class AudioHalShadow extends ShadowAudioManager {
    public static final String REPLIES_PROPERTY = "engineermode.audio.replies";

    private static final Map<String, String> TOLD = new HashMap<>();

    @Implementation
    @Override
    protected void setParameters(String keyValuePairs) {
        super.setParameters(keyValuePairs.endsWith(";") ? keyValuePairs : keyValuePairs + ";");
        for (String pair : keyValuePairs.split(";")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                synchronized (TOLD) {
                    TOLD.put(pair.substring(0, eq), pair.substring(eq + 1));
                }
            }
        }
    }

    @Implementation
    @Override
    protected String getParameters(String keys) {
        String table = System.getProperty(REPLIES_PROPERTY);
        if (table == null) {
            return "";
        }
        try (BufferedReader reader = new BufferedReader(new FileReader(table))) {
            String line;
            while ((line = reader.readLine()) != null) {
                int tab = line.indexOf('\t');
                if (tab > 0 && line.substring(0, tab).equals(keys)) {
                    return line.substring(tab + 1);
                }
            }
        } catch (IOException e) {
            return "";
        }
        return "";
    }

    /** The value the app last set for the key, or null. */
    public static String parameter(String key) {
        synchronized (TOLD) {
            return TOLD.get(key);
        }
    }

    @Resetter
    public static void reset() {
        ShadowAudioManager.reset();
        synchronized (TOLD) {
            TOLD.clear();
        }
    }
}
