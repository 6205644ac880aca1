/*
 * Stand-in for the vendor FM library's RDS data (see FmReceiver, which receives no RDS): the
 * getters FMService logs, with nothing received.
 */
package qcom.fmradio;

public class FmRxRdsData {
    public int getPrgmId() {
        return 0;
    }

    public int getPrgmType() {
        return 0;
    }

    public String getPrgmServices() {
        return "";
    }

    public String getRadioText() {
        return "";
    }

    public int getTagNums() {
        return 0;
    }

    public int getTagCode(int index) {
        return 0;
    }

    public String getTagValue(int index) {
        return "";
    }
}
