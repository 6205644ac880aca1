package com.cymerio.engineermode.wifi.wifitest;

/**
 * Holds one test channel's settings as loaded from the channel file, plus its live test state. The
 * public fields are shared by the list adapter, the test thread and the save step.
 */
public class WifiTestChannel {
    public int id;
    public String name;
    /**
     * The value "1" puts this channel in the adapter's first column; any other value puts it in
     * the second.
     */
    public String antenna;
    public String freq;
    public String channel;
    public String rate;
    public String power;
    public int wlanMode;
    public int phy = -1;
    public int state = -2; // WIFI_CHANNEL_INIT = -2; WIFI_CHANNEL_TEST_FAIL = -1 ; WIFI_CHANNEL_TEST_SUCCESS = 0;
                           // WIFI_TEST_SUCCESS = 1;
    public boolean enable = true;

    @Override
    public String toString() {
        return "WifiTestChannel{" + "id=" + id + ", name='" + name + '\'' + ", antenna='" + antenna + '\'' + ", wlanMode='"
                + wlanMode + '\'' + ", freq='" + freq + '\'' + ", channel='" + channel + '\'' + ", rate='" + rate + '\''
                + ", power='" + power + '\'' + ", phy='" + phy + '\'' + ", state='" + state + '\'' + ", enable='" + enable + '\''
                + '}';
    }
}
