/*
 * Stand-in for the vendor's display colour manager (only the vendor's phones have it): the active
 * colour mode of the screen (1 is the eye-protection mode, 0 the normal one) and the mode the
 * screen starts in. getInstanceWithCallBack hands the one instance to the callback, as the phone
 * does once its service is bound. The modes are kept in memory.
 */
package vivo.common;

import android.app.Application;
import android.content.Context;

public class FtColorManager {
    private static final FtColorManager sInstance = new FtColorManager();

    private int mActiveMode;
    private int mDefaultMode;

    public interface CallBack {
        void onCallBack(FtColorManager manager);
    }

    public static void getInstanceWithCallBack(Context context, Application application, CallBack callBack) {
        callBack.onCallBack(sInstance);
    }

    public int getActiveMode() {
        return mActiveMode;
    }

    /** Returns 0 when the mode is set. */
    public int setActiveModeWithAm(int mode) {
        mActiveMode = mode;
        return 0;
    }

    public void setDefaultMode(int mode) {
        mDefaultMode = mode;
    }
}
