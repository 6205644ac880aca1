package com.cymerio.engineermode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.PowerManager;
import android.os.SystemProperties;
import android.widget.EditText;
import android.widget.Spinner;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.InetAddress;

/** The WLAN and Bluetooth list of the quality tests, its RF test screens, the Wi-Fi broadcasts. */
public class WlanBtScreensTest extends RadioTestBase {

    /** The verify entry, then its password prompt answered with this text. */
    private Activity wlanAndBt(String password) {
        secretCode("iqoo_secret_code://558");
        tap(app.getString(R.string.engineer_verify_test));
        tap(app.getString(R.string.verify_tab_2));
        tap(app.getString(R.string.wifi_and_bt));
        editField(dialog().getWindow().getDecorView()).setText(password);
        return tap("OK");
    }

    private static EditText editField(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText field = editField(((ViewGroup) view).getChildAt(i));
            if (field != null) {
                return field;
            }
        }
        return null;
    }

    /** A Qualcomm phone, with Wi-Fi and Bluetooth off as the RF tests need them. */
    private void qcomRadiosOff() {
        SystemProperties.set("ro.hardware", "qcom");
        ((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(false);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
    }

    @Test
    public void aWrongPasswordClosesTheList() {
        assertNotEquals(WlanAndBtTestScreen.class, wlanAndBt("0000").getClass());
        assertEquals(WlanAndBtTestScreen.class, wlanAndBt("1234").getClass());
    }

    @Test
    public void bluetoothChainAndContinuousTxGoToTheHal() throws Exception {
        qcomRadiosOff();
        wlanAndBt("1234");
        tap(app.getString(R.string.bluetooth_chain));
        tap("Dual");
        assertTrue(sent.contains("executeCmd /system/bin/bdt choosechain 2"));
        assertTrue(shown(top()).contains("Dual"));

        tap(app.getString(R.string.bt_tx_continuous));
        tap("High channel");
        waitFor(() -> sent.contains("enter_bt_tx_continuous"));
        assertEquals("high", SystemProperties.get("persist.sys.bt.channel"));
        // A second run needs a stop first.
        sent.clear();
        tap(app.getString(R.string.bt_tx_continuous));
        tap("Low channel");
        assertEquals(app.getString(R.string.bt_tx_flag_error), ShadowToast.getTextOfLatestToast());
        tap(app.getString(R.string.bt_tx_continuous));
        tap("stop");
        waitFor(() -> sent.contains("exit_bt_test_mode"));
        assertEquals(1, sent.size());
    }

    @Test
    public void powerSaveSwitchWritesThePropertyAndReloadsTheDriver() {
        qcomRadiosOff();
        wlanAndBt("1234");
        tap(app.getString(R.string.wlan_nopowersave));
        assertEquals("1", SystemProperties.get("debug.wlan.nopowersave"));
        tap(app.getString(R.string.wlan_nopowersave));
        assertEquals("0", SystemProperties.get("debug.wlan.nopowersave"));
        assertEquals(2, sent.stream().filter("reload_wlan_driver"::equals).count());
    }

    @Test
    public void wlanChainRestartsThePhoneWithIt() {
        wlanAndBt("1234");
        tap(app.getString(R.string.wlan_chain));
        tap("chain1");
        assertEquals("chain1", SystemProperties.get("persist.sys.wlan.chain"));
        assertTrue(shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE))
                .getRebootReasons().contains("reboot"));
    }

    @Test
    public void wcnScreenEmitsAndReceivesOnTheChosenChannel() throws Exception {
        qcomRadiosOff();
        SystemProperties.set("persist.sys.wifipck", "987");
        wlanAndBt("1234");
        Activity screen = tap(app.getString(R.string.wlan_test_wcn));
        waitFor(() -> sent.contains("wifi_init"));
        ((Spinner) screen.findViewById(R.id.wifi_type)).setSelection(3); // 11a
        idle();
        ((Spinner) screen.findViewById(R.id.power)).setSelection(4);
        idle();
        tap(app.getString(R.string.wlan_emit));
        waitFor(() -> sent.contains("emit 36 11A_6_MBPS 16 normal"));
        assertFalse(screen.findViewById(R.id.btn_receive).isEnabled());
        tap(app.getString(R.string.wlan_emit_stop));
        tap(app.getString(R.string.wlan_receive));
        waitFor(() -> sent.contains("receive 36"));
        tap(app.getString(R.string.wlan_receive_stop));
        waitFor(() -> shown(screen).contains("987"));
    }

    @Test
    public void wcnScreenAsksToTurnWifiOffFirst() {
        SystemProperties.set("ro.hardware", "qcom");
        ((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(true);
        wlanAndBt("1234");
        tap(app.getString(R.string.wlan_test_wcn));
        assertTrue(texts(dialog().getWindow().getDecorView()).contains(app.getString(R.string.notice_wifi)));
        assertEquals(WlanAndBtTestScreen.class, tap("OK").getClass());
        assertFalse(sent.contains("wifi_init"));
    }

    @Test
    public void qcaScreenSendsMyftmCommandLines() throws Exception {
        qcomRadiosOff();
        wlanAndBt("1234");
        SystemProperties.set("ro.vivo.product.platform", "SM8250");
        Activity screen = tap(app.getString(R.string.wlan_test_qca));
        ((Spinner) screen.findViewById(R.id.wifi_frequence)).setSelection(21); // 5180 MHz
        ((Spinner) screen.findViewById(R.id.wifi_data_rate)).setSelection(9); // rate 12
        ((Spinner) screen.findViewById(R.id.wifi_wlan_mode)).setSelection(8); // mode 10
        ((Spinner) screen.findViewById(R.id.wifi_tx_power)).setSelection(18);
        idle();
        tap(app.getString(R.string.wlan_emit));
        String emit = "myftm -J -I 0 --gI 2 --nss 1 --rateBw 9 -k 1 -r 12 -f 5180 -c 0 -p 18 -a 1"
                + " -X 00:03:7F:44:55:72 -Y 00:03:7F:44:55:71 -N 00:03:7F:44:55:73";
        assertTrue(sent.toString(), sent.contains("emit " + emit + " -t 3"));
        tap(app.getString(R.string.wlan_emit_stop));
        assertTrue(sent.contains("emit_stop " + emit + " -t 0"));
        screen.finish();
        follow();
        waitFor(() -> sent.contains("exit_wifi_test"));
    }

    @Test
    public void btScreenEntersTheTestModeAndSetsTheChain() throws Exception {
        qcomRadiosOff();
        SystemProperties.set("bluetooth.bdt.vivodut", "true");
        wlanAndBt("1234");
        Activity screen = tap(app.getString(R.string.bt_test));
        waitFor(() -> "Start bdt test OK".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(sent.contains("enter_bt_test_mode"));
        tap(app.getString(R.string.settings) + " chain1");
        assertTrue(sent.contains("executeCmd /system/bin/bdt choosechain 1"));
        tap(app.getString(R.string.settings) + " enter_hpm_mode");
        assertEquals("level10", SystemProperties.get("bluetooth.hpm.level"));
        screen.finish();
        follow();
        assertTrue(sent.contains("exit_bt_test_mode"));
    }

    @Test
    public void connWifiBroadcastJoinsTheNetworkAndDisconnectLeavesIt() throws Exception {
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName("192.168.0.7"));
        shadowOf(wifi).setConnectionInfo(info);
        broadcast(new Intent("bbk.intent.action.CONNWIFI").putExtra("ssid", "factory").putExtra("pwd", "secret1"));
        waitFor(() -> !wifi.getConfiguredNetworks().isEmpty());
        WifiConfiguration network = wifi.getConfiguredNetworks().get(0);
        assertEquals("\"factory\"", network.SSID);
        assertEquals("\"secret1\"", network.preSharedKey);

        broadcast(new Intent("bbk.intent.action.DISCONNWIFI"));
        assertTrue(wifi.getConfiguredNetworks().isEmpty());
        assertFalse(wifi.isWifiEnabled());
    }
}
