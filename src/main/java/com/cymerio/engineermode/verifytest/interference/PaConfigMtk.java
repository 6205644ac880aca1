/*
 * Holds one PA entry made of a type, band, channel, power and time, set once by the constructor.
 */
package com.cymerio.engineermode.verifytest.interference;

public class PaConfigMtk {
    private String type;
    private String band;
    private int channel;
    private int power;
    private int time;

    public PaConfigMtk(String type, String band, int channel, int power, int time) {
        this.type = type;
        this.band = band;
        this.channel = channel;
        this.power = power;
        this.time = time;
    }

    @Override
    public String toString() {
        // Joins the fields in order with " ," and wraps them in brackets, e.g. "[TX ,B1 ,100 ,23
        // ,5]".
        String retString = null;
        retString = type + " ,";
        retString += band + " ,";
        retString += channel + " ,";
        retString += power + " ,";
        retString += time;
        return "[" + retString + "]";
    }
}
