/*
 * Defines a single callback that receives its result as a Bundle.
 */
package com.cymerio.engineermode.batterydebug;

import android.os.Bundle;

public interface CallbackBundle {
    void callback(Bundle bundle);
}
