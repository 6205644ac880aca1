/*
 * Holds one PA configuration entry: a type, a band and three integers named rgi, time and state.
 * Entries are built by the field constructor, by the empty constructor plus setters, or by the
 * string constructor parsing a bracketed text line.
 */
package com.cymerio.engineermode.verifytest.interference;

public class PaConfig {
    private String mType;
    private String mBand;
    private int mRgi;
    private int mTime;
    private int mState;

    public PaConfig() {
        super();
    }

    public PaConfig(String type, String band, int rgi, int time, int state) {
        super();
        mType = type;
        mBand = band;
        mRgi = rgi;
        mTime = time;
        mState = state;
    }

    /**
     * Drops the first and last characters, splits on commas and trims each part: "[TX, B1, 10, 20,
     * 1]" gives type TX, band B1, rgi 10, time 20 and state 1. Fewer than five parts throws
     * ArrayIndexOutOfBoundsException, and a non-integer in the last three throws
     * NumberFormatException. Parts after the fifth are ignored.
     */
    public PaConfig(String readline) {
        String[] vars = readline.substring(1, readline.length() - 1).split(",");
        mType = vars[0].trim();
        mBand = vars[1].trim();
        mRgi = Integer.parseInt(vars[2].trim());
        mTime = Integer.parseInt(vars[3].trim());
        mState = Integer.parseInt(vars[4].trim());
    }

    public String getmType() {
        return mType;
    }

    public void setmType(String mType) {
        this.mType = mType;
    }

    public String getmBand() {
        return mBand;
    }

    public void setmBand(String mBand) {
        this.mBand = mBand;
    }

    public int getmRgi() {
        return mRgi;
    }

    public void setmRgi(int mRgi) {
        this.mRgi = mRgi;
    }

    public int getmTime() {
        return mTime;
    }

    public void setmTime(int mTime) {
        this.mTime = mTime;
    }

    public int getmState() {
        return mState;
    }

    public void setmState(int mState) {
        this.mState = mState;
    }

    @Override
    public String toString() {
        return "PaConfig{" +
                "mType='" + mType + '\'' +
                ", mBand='" + mBand + '\'' +
                ", mRgi=" + mRgi +
                ", mTime=" + mTime +
                ", mState=" + mState +
                '}';
    }
}
