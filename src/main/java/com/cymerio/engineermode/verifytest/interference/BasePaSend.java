/*
 * Abstract transmitter control: report sending and band state, open or close a named band, and
 * pick an antenna by number.
 */
package com.cymerio.engineermode.verifytest.interference;

public abstract class BasePaSend {
    protected static final long DELAY_CMD_END = 5 * 1000;

    public abstract boolean isSending();

    public abstract boolean isBandOpened();

    public abstract void openBand(final String band);

    public abstract void closeBand(final String band);

    public abstract void setAntenna(final int number);
}
