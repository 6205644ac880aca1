/*
 * Contract for RF test backends: Wi-Fi setup and teardown, transmit start and stop for a
 * WifiTestChannel, RF setup and teardown, and a float signal reading.
 */
package com.cymerio.engineermode.wifi.wifitest;

public abstract class RfInterface {
    public abstract boolean WifiInit();
    public abstract boolean WifiDeInit();
    public abstract boolean WifiSendCommand(WifiTestChannel ch);
    public abstract boolean WifiStopTx(WifiTestChannel ch);
    public abstract boolean RfInit();
    public abstract boolean RfDeInit();
    public abstract float RfgetSignal();
}
