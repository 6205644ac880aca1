/*
 * Stand-in for the vendor FM receiver library (a device: the FM tuner chip behind /dev/radio0 and
 * its JNI library), with the members FMService calls. enable and disable switch the receiver and
 * report it through the callbacks, setStation reports the tuned frequency, and getRssi reports the
 * signal strength through FmRxGetStationParam: the value of the Java system property
 * "engineermode.fm.rssi" (the signal the run gives the radio), 0 (no station) when it is not set.
 * No RDS data is ever received, and a search finds no station.
 */
package qcom.fmradio;

import android.content.Context;

public class FmReceiver {
    public static final String RSSI_PROPERTY = "engineermode.fm.rssi";

    private final FmRxEvCallbacksAdaptor mCallbacks;
    private boolean mInternalAntenna;

    public FmReceiver(String devicePath, FmRxEvCallbacksAdaptor callbacks) {
        mCallbacks = callbacks;
    }

    public boolean enable(FmConfig config, Context context) {
        mCallbacks.FmRxEvEnableReceiver();
        return true;
    }

    public boolean disable(Context context) {
        mCallbacks.FmRxEvDisableReceiver();
        return true;
    }

    public void setStation(int frequency) {
        mCallbacks.FmRxEvRadioTuneStatus(frequency);
    }

    public int getRssi() {
        int rssi = Integer.getInteger(RSSI_PROPERTY, 0);
        mCallbacks.FmRxGetStationParam(rssi, 0);
        return 0;
    }

    public void searchStations(int mode, int dwellPeriod, int direction) {
    }

    public boolean setPowerMode(int powerMode) {
        return true;
    }

    public boolean registerRdsGroupProcessing(int groups) {
        return true;
    }

    public boolean setInternalAntenna(boolean internal) {
        mInternalAntenna = internal;
        return true;
    }

    public boolean getInternalAntenna() {
        return mInternalAntenna;
    }

    public boolean enableAFjump(boolean enable) {
        return true;
    }

    public boolean setStereoMode(boolean stereo) {
        return true;
    }

    public void setRawRdsGrpMask() {
    }

    public void reset() {
    }

    public void getAFInfo() {
    }

    public FmRxRdsData getPSInfo() {
        return null;
    }

    public FmRxRdsData getRTInfo() {
        return null;
    }

    public FmRxRdsData getRTPlusInfo() {
        return null;
    }

    public FmRxRdsData getERTInfo() {
        return null;
    }

    public FmRxRdsData getECCInfo() {
        return null;
    }
}
