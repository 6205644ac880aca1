/*
 * Stand-in for the vendor's fingerprint configuration class, which only the vendor's phones have.
 * getModuleType names the fingerprint module of the phone; here it is read from the system
 * property "engineermode.fingerprint.module" (empty when the property is not set).
 */
package com.vivo.fingerprint;

import android.os.SystemProperties;

public class FingerprintConfig {

    public static String getModuleType() {
        return SystemProperties.get("engineermode.fingerprint.module", "");
    }
}
