/*
 * Stand-in for the vendor FM library's receiver settings (see FmReceiver): band, de-emphasis,
 * channel spacing, RDS standard and the band limits in kHz.
 */
package qcom.fmradio;

public class FmConfig {
    private int mRadioBand;
    private int mEmphasis;
    private int mChSpacing;
    private int mRdsStd;
    private int mLowerLimit;
    private int mUpperLimit;

    public int getRadioBand() {
        return mRadioBand;
    }

    public void setRadioBand(int radioBand) {
        mRadioBand = radioBand;
    }

    public int getEmphasis() {
        return mEmphasis;
    }

    public void setEmphasis(int emphasis) {
        mEmphasis = emphasis;
    }

    public int getChSpacing() {
        return mChSpacing;
    }

    public void setChSpacing(int chSpacing) {
        mChSpacing = chSpacing;
    }

    public int getRdsStd() {
        return mRdsStd;
    }

    public void setRdsStd(int rdsStd) {
        mRdsStd = rdsStd;
    }

    public int getLowerLimit() {
        return mLowerLimit;
    }

    public void setLowerLimit(int lowerLimit) {
        mLowerLimit = lowerLimit;
    }

    public int getUpperLimit() {
        return mUpperLimit;
    }

    public void setUpperLimit(int upperLimit) {
        mUpperLimit = upperLimit;
    }
}
