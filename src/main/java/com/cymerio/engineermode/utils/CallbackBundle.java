/*
 * Declares a single-method callback that delivers an Android Bundle.
 */
package com.cymerio.engineermode.utils;

import android.os.Bundle;

public interface CallbackBundle {
    void callback(Bundle b);
}
