/*
 * Stand-in for the vendor multi-display service ("multidisplay", found on phones with two
 * screens; not in AOSP): which display has the focus, and a request to move it.
 */
package android.multidisplay;

public class MultiDisplayManager {
    private int mFocusedDisplayId;

    public int getFocusedDisplayId() {
        return mFocusedDisplayId;
    }

    public void requestMultiDisplayState(int mode) {
        mFocusedDisplayId = mode;
    }
}
