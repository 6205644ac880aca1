/*
 * Loads and saves a Wi-Fi self-test plan kept as XML at one fixed external-storage path. The
 * constructor parses that file once into mDocument. getWifiTestFromXml turns each wifiItem element
 * into a WifiTestChannel, and getWifiTestSettingForXml reads the first wifiSetting element and
 * also keeps it in mWifiTestSetting. saveWifiTestForXml recreates the file and rebuilds it line by
 * line, taking the setting line from that kept field, so the setting is written back only after
 * getWifiTestSettingForXml has run on the same instance. A save never refreshes mDocument, so
 * later reads still see the content parsed at construction.
 */
package com.cymerio.engineermode.wifi.wifitest;

import com.cymerio.engineermode.AppFeature;
import com.cymerio.engineermode.utils.LogUtil;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class WifiTestUtil {
    private static final String TAG = "WifiTestUtil";
    /**
     * Reading and writing share this path; each instance reads it once at construction and each
     * save overwrites it in full.
     */
    private static final String WIFI_TEST_FILE= "/sdcard/wifi_self_test/last_wifi_test.xml";
    private File mTestXmlFile = new File(WIFI_TEST_FILE);
    /**
     * Stays null when the file is missing or fails to parse; both read methods check for that and
     * return early.
     */
    private Document mDocument;
    /**
     * Set by getWifiTestSettingForXml and read by saveXmlSetting; it is the only link between
     * loading the setting and writing it back.
     */
    private WifiTestSetting mWifiTestSetting;

    public WifiTestUtil(){
        DocumentBuilderFactory domFactory =DocumentBuilderFactory.newInstance();
        // Reject DOCTYPE declarations where the parser supports it, otherwise keep entities unexpanded
        try {
            domFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        } catch (ParserConfigurationException e) {
            domFactory.setExpandEntityReferences(false);
        }

        // Declared outside the try so the finally block can reach the stream on both the success
        // and the failure path.
        InputStream is = null;
        try {
            DocumentBuilder builder = domFactory.newDocumentBuilder();
            is = new FileInputStream(mTestXmlFile);
            // Any failure here, including a rejected DOCTYPE, is only printed and leaves mDocument
            // null; getWifiTestFromXml then returns an empty list and getWifiTestSettingForXml
            // returns null.
            mDocument = builder.parse(is);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            AppFeature.closeQuietly(is);
        }
    }

    /**
     * Returns an empty list when there is no document or no wifiItem element, but null when any
     * single item fails to convert, so callers must handle both results.
     */
    public List<WifiTestChannel> getWifiTestFromXml(){
        List<WifiTestChannel> list = new ArrayList<WifiTestChannel>();
        if(mDocument == null){
            LogUtil.d(TAG,"mDocument null");
            return list;
        }
        NodeList wifiList = mDocument.getElementsByTagName("wifiItem");
        if(wifiList == null || wifiList.getLength() < 1){
            LogUtil.d(TAG,"wifiItem null");
            return list;
        }

        LogUtil.d(TAG,"wifiItem size:"+wifiList.getLength());
        int wifi_test_size = wifiList.getLength();
        try {
            // channel and phy are the only optional attributes. For any other missing attribute
            // getNamedItem returns null and the chained getTextContent call throws, which discards
            // the whole list rather than skipping that one item.
            for (int i = 0; i < wifi_test_size; i++) {
                Node childNode = wifiList.item(i);
                WifiTestChannel wifiTestChannel = new WifiTestChannel();
                NamedNodeMap nnm = childNode.getAttributes();// 获取标签属性

                // Integer.valueOf turns id="3" into 3, but throws on text such as "1.0" or "",
                // which also ends in the null return.
                wifiTestChannel.id = Integer.valueOf(nnm.getNamedItem("id").getTextContent());
                wifiTestChannel.name = nnm.getNamedItem("name").getTextContent();
                wifiTestChannel.antenna = nnm.getNamedItem("antenna").getTextContent();
                wifiTestChannel.freq = nnm.getNamedItem("freq").getTextContent();
                if (nnm.getNamedItem("channel") != null) {
                    wifiTestChannel.channel = nnm.getNamedItem("channel").getTextContent();
                }
                wifiTestChannel.rate = nnm.getNamedItem("rate").getTextContent();
                wifiTestChannel.power = nnm.getNamedItem("power").getTextContent();
                wifiTestChannel.wlanMode = Integer.valueOf(nnm.getNamedItem("wlanMode").getTextContent());
                if (nnm.getNamedItem("phy") != null) {
                    wifiTestChannel.phy = Integer.valueOf(nnm.getNamedItem("phy").getTextContent());
                }
                // Boolean.valueOf is true only for "true" in any letter case, so enable="TRUE"
                // gives true while enable="1" or "yes" silently gives false.
                wifiTestChannel.enable = Boolean.valueOf(nnm.getNamedItem("enable").getTextContent());
                LogUtil.d(TAG, wifiTestChannel.toString());
                list.add(wifiTestChannel);
            }
        }catch (Exception e){
            e.printStackTrace();
            return null;
        }
        return list;
    }

    /**
     * Returns null when there is no document, no wifiSetting element, or a missing or non-numeric
     * attribute. Only the first wifiSetting element is read.
     */
    public WifiTestSetting getWifiTestSettingForXml(){
        if(mDocument == null){
            LogUtil.e(TAG,"mDocument null");
            return null;
        }
        try{
            // The field is assigned before the attributes are read, so a failure partway returns
            // null while the field keeps the partly filled object, and a later save writes that
            // object's values.
            mWifiTestSetting = new WifiTestSetting();
            NodeList nodeList= mDocument.getElementsByTagName("wifiSetting");
            if(nodeList == null || nodeList.getLength() < 0){
                LogUtil.e(TAG,"nodeList wifiSetting null");
                return null;
            }

            // item(0) is null when no wifiSetting exists, so the getAttributes call throws into
            // the catch below and the method returns null.
            Node mNode= nodeList.item(0);
            NamedNodeMap nnm = mNode.getAttributes();// 获取标签属性
            mWifiTestSetting.failCoutinue = Boolean.valueOf(nnm.getNamedItem("failContinue").getTextContent());
            mWifiTestSetting.scpcMode= Boolean.valueOf(nnm.getNamedItem("scpcMode").getTextContent());
            mWifiTestSetting.reboot = Boolean.valueOf(nnm.getNamedItem("reboot").getTextContent());
            mWifiTestSetting.timeout= Integer.valueOf(nnm.getNamedItem("timeout").getTextContent());
            mWifiTestSetting.trigger= Integer.valueOf(nnm.getNamedItem("trigger").getTextContent());
            LogUtil.d(TAG,mWifiTestSetting.toString());
        }catch (Exception e){
            e.printStackTrace();
            return null;
        }
        return mWifiTestSetting;
    }
    /**
     * A null list is ignored. An empty list still rewrites the file with only the header, any
     * setting line and the closing tag. The four writes must run in this order because each one
     * appends to the end of the file.
     */
    public void saveWifiTestForXml(List<WifiTestChannel> wifiTestChannels){
        if(wifiTestChannels == null){
            return;
        }

        // createFile deletes any existing file first, so the previous contents are gone before the
        // new lines are written; if creation fails, nothing is written.
        if(!createFile(mTestXmlFile.getParentFile(),mTestXmlFile)){
            return;
        }
        saveXmlHead();
        saveXmlSetting();
        saveXmlTestItem(wifiTestChannels);
        saveXmlEnd();
    }

    /**
     * Returns true only when createNewFile reports a new file, which needs the directory to exist
     * after mkdirs and the old file to be gone. Every other outcome, including an exception,
     * returns false.
     */
    private boolean createFile(File dir,File file){
        if (dir == null || file == null){
            return false;
        }
        if(!dir.exists()){
            dir.mkdirs();
        }
        try {
            if (dir.exists()) {
                if (file.exists()) {
                    file.delete();
                }
                if (file.createNewFile()) {
                    LogUtil.d(TAG,"createFile success");
                    return true;
                }
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
        LogUtil.d(TAG,"createNewFile failed");
        return false;
    }

    private void saveXmlHead(){
        addToFile("<?xml version=\"1.0\"?>");
        addToFile("<wifiTestItems>");
    }

    /**
     * Writes nothing while mWifiTestSetting is null, that is, until getWifiTestSettingForXml gets
     * past its document check; the saved file then has no wifiSetting element, and loading it
     * yields a null setting.
     */
    private void saveXmlSetting(){
        if(mWifiTestSetting == null){
            return;
        }
        addToFile("\t<wifiSetting timeout=\""+mWifiTestSetting.timeout +"\" failContinue=\""
                +mWifiTestSetting.failCoutinue +"\" trigger=\""
                +mWifiTestSetting.trigger +"\" scpcMode=\""+mWifiTestSetting.scpcMode +"\" reboot=\""
                +mWifiTestSetting.reboot +"\"/>");
    }

    private void saveXmlTestItem(List<WifiTestChannel> wifiTestChannels){
        if(wifiTestChannels == null){
            return;
        }
        for(WifiTestChannel wifiTestChannel:wifiTestChannels){
            // channel and phy load as optional. channel is written only when it has a value, so
            // an unset one stays unset after a save.
            String channelAttr = wifiTestChannel.channel != null
                    ? "\" channel=\"" + wifiTestChannel.channel : "";
            // channelAttr begins with the quote that closes phy. With phy 2 and channel "36" this
            // writes phy="2" channel="36" freq=..., and with a null channel it writes phy="2"
            // freq=...; phy itself is always written. The attribute order differs from the read
            // order, which does not matter because loading looks attributes up by name.
            addToFile("\t<wifiItem id=\"" + wifiTestChannel.id + "\" name=\"" + wifiTestChannel.name
                    + "\" antenna=\""+wifiTestChannel.antenna +"\" wlanMode=\""
                    + wifiTestChannel.wlanMode+"\" phy=\""+wifiTestChannel.phy
                    + channelAttr +"\" freq=\""+wifiTestChannel.freq +"\" rate=\""
                    + wifiTestChannel.rate +"\" power=\""+wifiTestChannel.power +"\" enable=\""
                    +wifiTestChannel.enable +"\"/>");
        }
    }

    private void saveXmlEnd(){
        addToFile("</wifiTestItems>");
    }

    /**
     * Opens the file in append mode for each line and closes it again, adding a newline to every
     * line. The file must already exist, which createFile ensures. A write error is only printed,
     * so that line is lost while later lines are still attempted.
     */
    private void addToFile(String result){
        if(result == null || mTestXmlFile == null){
            return;
        }

        if (mTestXmlFile.exists()) {
            BufferedWriter bw = null;
            try {
                bw = new BufferedWriter(new FileWriter(mTestXmlFile,true));
                bw.write(result+"\n");
            } catch (Exception e) {
                e.printStackTrace();
            }finally {
                AppFeature.closeQuietly(bw);
            }
        } else {
            LogUtil.d(TAG,"addToFile "+mTestXmlFile.getAbsolutePath()+" not exists");
        }
    }

}
