/*
 * Stand-in for the vendor display-state service ("vivo_display_state", a device service of phones
 * with an always-on display; not in AOSP): a module registers under a name and gets its id, says
 * whether it has content to show, and asks for a display state (off, dozing, on...). Here the
 * requests are logged: there is no panel to switch.
 */
package android.hardware.display;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class VivoDisplayStateManager {
    private static final String TAG = "VivoDisplayStateManager";
    private final List<String> mModules = new ArrayList<>();

    public int registerModule(int displayId, String name) {
        if (!mModules.contains(name)) {
            mModules.add(name);
        }
        return mModules.indexOf(name) + 1;
    }

    public void notifyContentState(int displayId, int moduleId, boolean hasContent) {
        Log.d(TAG, "display " + displayId + ": module " + moduleId + " has content " + hasContent);
    }

    public void requestDisplayState(int displayId, int moduleId, int state, int reason) {
        Log.d(TAG, "display " + displayId + ": module " + moduleId + " requests state " + state);
    }
}
