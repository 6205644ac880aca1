package com.cymerio.engineermode.wifi.wifitest;

/**
 * Holds the test parameters. timeout is the per-channel wait in seconds, trigger is the number of
 * passing signal readings needed in a row, and failCoutinue and reboot steer WifiTestThread after
 * failures and at the end.
 */
public class WifiTestSetting {
    public int timeout;
    public boolean failCoutinue;
    public int trigger;
    public boolean scpcMode;
    public boolean reboot;

    @Override
    public String toString() {
        return "WifiTestSetting{" + "timeout=" + timeout + ", failCoutinue='" + failCoutinue + '\'' + ", trigger='" + trigger
                + '\'' + ", scpcMode='" + scpcMode + '\'' + ", reboot='" + reboot + '\'' + '}';
    }
}
