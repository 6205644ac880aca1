/*
 * Stand-in for the vendor FM library's event callbacks (see FmReceiver): the events the stand-in
 * receiver reports, each a no-op that FMService's subclass overrides.
 */
package qcom.fmradio;

public class FmRxEvCallbacksAdaptor {
    public void FmRxEvEnableReceiver() {
    }

    public void FmRxEvDisableReceiver() {
    }

    public void FmRxEvRadioTuneStatus(int frequency) {
    }

    public void FmRxGetStationParam(int val, int status) {
    }
}
