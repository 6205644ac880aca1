/*
 * Snapshots storage health for the device's UFS or eMMC chip from sysfs nodes. The constructor
 * calls update(), which uses the UFS nodes when /sys/ufs/ufsid exists and the eMMC nodes
 * otherwise. It reads them through readStringFromFile and readIntFromFile and stores the CID,
 * end-of-life state, two lifetime values, manufacturer and firmware version. The getters return
 * that snapshot until update() runs again, and because mCID is static, getCID reflects the latest
 * update of any instance.
 */
package com.cymerio.engineermode.utils;

import java.io.BufferedReader;
import java.io.FileReader;

public class IDiskInfo {

    /**
     * The sEMMC* and sFile* constants name nodes under this directory; the UFS set below lives
     * under /sys/ufs.
     */
    static final String sEMMCDevicePath = "/sys/class/block/mmcblk0/device";
    static final String sEMMCID = "cid";
    static final String sEMMCLifeTime = "dev_left_time";
    static final String sEMMCLifeTimeA = "dev_left_time_a";
    static final String sEMMCLifeTimeB = "dev_left_time_b";
    static final String sFileManfidInfo = "manfid";
    static final String sFileFirmware_versionInfo = "firmware_version";

    static final String sUFSDevicePath = "/sys/ufs";
    static final String sUFSID = "ufsid";
    static final String sUFSLifeTime = "pre_end_life";
    static final String sUFSLifeTimeA = "life_time_a";
    static final String sUFSLifeTimeB = "life_time_b";

    private int mLifeTimeA;
    private int mLifeTimeB;
    private ManufactureInfo mManufacture;
    /**
     * Static, unlike the other fields, so every instance and the static getCID see the CID from
     * the most recent update.
     */
    private static String mCID;
    private String mFW_version;

    public enum ManufactureInfo {
        Toshiba, Samsung, Hynix, Micron, Unkonwn;
    }

    public enum EOLInfo {
        Normal, Warning, Urgent, Unkonwn;
    }

    private EOLInfo mEOLInfo;

    private final String TAG = "IDiskInfo";

    public IDiskInfo() {
        update();
    }

    /**
     * Returns the node's first line: "" when the node cannot be opened and null when it is empty.
     */
    public String readStringFromFile(String file) {
        FileReader fr = null;
        BufferedReader br = null;
        String val = "";

        try {
            fr = new FileReader(file);
            br = new BufferedReader(fr);
            val = br.readLine();
        } catch (Exception e) {
            // unreadable node: keep the empty default
        } finally {
            FileUtil.closeQuietly(br);
            FileUtil.closeQuietly(fr);
        }
        return val;
    }

    /**
     * Parses only the last two characters as hex, so "0x0B" and "0B" both give 11 and "0x000015"
     * gives 0x15. Values that are short, unreadable or not hex give 0.
     */
    public int readIntFromFile(String file) {
        String val;
        int ret = 0;
        try {
            val = readStringFromFile(file);
            if (val != null && !val.isEmpty() && val.length() >= 2) {
                ret = Integer.parseInt(val.substring(val.length() - 2, val.length()), 16);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    public void update() {
        int eolinfo;

        // UFS is chosen by the presence of its id node; anything else is read through the eMMC
        // paths.
        if (FileUtil.isFileExists("/sys/ufs/ufsid")) {
            // Get EOL value
            eolinfo = readIntFromFile(String.format("%s/%s", sUFSDevicePath, sUFSLifeTime));
            // Get CID
            mCID = readStringFromFile(String.format("%s/%s", sUFSDevicePath, sUFSID));
            // Get life time
            mLifeTimeA = readIntFromFile(String.format("%s/%s", sUFSDevicePath, sUFSLifeTimeA)) * 10 - 5;
            // Both lifetime readings are scaled as value*10-5, so 0x03 becomes 25 and an unread 0
            // becomes -5.
            mLifeTimeB = readIntFromFile(String.format("%s/%s", sUFSDevicePath, sUFSLifeTimeB)) * 10 - 5;

            // Manufacturer info
            String vendor = readStringFromFile("/sys/block/sda/device/vendor");
            // An empty vendor node reads as null and an unreadable one as "", and both end as
            // Unkonwn. Otherwise, matching is a case-insensitive substring test, checked in the
            // order shown.
            if (vendor == null) {
                mManufacture = ManufactureInfo.Unkonwn;
            } else {
                LogUtil.d(TAG, "vendor: " + vendor);
                vendor = vendor.toLowerCase();
                if (vendor.contains("samsung")) {
                    mManufacture = ManufactureInfo.Samsung;
                } else if (vendor.contains("toshiba")) {
                    mManufacture = ManufactureInfo.Toshiba;
                } else if (vendor.contains("hynix")) {
                    mManufacture = ManufactureInfo.Hynix;
                } else if (vendor.contains("micron")) {
                    mManufacture = ManufactureInfo.Micron;
                } else {
                    mManufacture = ManufactureInfo.Unkonwn;
                }
            }
            // Get Firmware_version
            mFW_version = readStringFromFile("sys/block/sda/device/rev");
        } else {
            // Get EOL value
            eolinfo = readIntFromFile(String.format("%s/%s", sEMMCDevicePath, sEMMCLifeTime));
            // Get CID
            mCID = readStringFromFile(String.format("%s/%s", sEMMCDevicePath, sEMMCID));
            // Get life time
            mLifeTimeA = readIntFromFile(String.format("%s/%s", sEMMCDevicePath, sEMMCLifeTimeA))
                    * 10 - 5;
            mLifeTimeB = readIntFromFile(String.format("%s/%s", sEMMCDevicePath, sEMMCLifeTimeB))
                    * 10 - 5;
            // Manufacturer info
            int id = readIntFromFile(String.format("%s/%s", sEMMCDevicePath,
                    sFileManfidInfo));
            // The manfid value, reduced to its last byte by readIntFromFile, selects the
            // manufacturer; 0x13 and 0xFE map to the same constant. The firmware version is read
            // only for recognized ids; other ids get the literal "unkonwn".
            switch (id) {
                case 0x11:
                    mManufacture = ManufactureInfo.Toshiba;
                    mFW_version = readStringFromFile(String.format("%s/%s", sEMMCDevicePath,
                            sFileFirmware_versionInfo));
                    break;
                case 0x13:
                    mManufacture = ManufactureInfo.Micron;
                    mFW_version = readStringFromFile(String.format("%s/%s", sEMMCDevicePath,
                            sFileFirmware_versionInfo));
                    break;
                case 0x15:
                    mManufacture = ManufactureInfo.Samsung;
                    mFW_version = readStringFromFile(String.format("%s/%s", sEMMCDevicePath,
                            sFileFirmware_versionInfo));
                    break;
                case 0x90:
                    mManufacture = ManufactureInfo.Hynix;
                    mFW_version = readStringFromFile(String.format("%s/%s", sEMMCDevicePath,
                            sFileFirmware_versionInfo));
                    break;
                case 0xFE:
                    mManufacture = ManufactureInfo.Micron;
                    mFW_version = readStringFromFile(String.format("%s/%s", sEMMCDevicePath,
                            sFileFirmware_versionInfo));
                    break;
                default:
                    mManufacture = ManufactureInfo.Unkonwn;
                    mFW_version = "unkonwn";
                    break;
            }
        }

        // End-of-life codes 1, 2 and 3 map to Normal, Warning and Urgent. A 0 from an unreadable
        // node, or any other value, maps to Unkonwn.
        switch (eolinfo) {
            case 0x1:
                mEOLInfo = EOLInfo.Normal;
                break;
            case 0x2:
                mEOLInfo = EOLInfo.Warning;
                break;
            case 0x3:
                mEOLInfo = EOLInfo.Urgent;
                break;
            default:
                mEOLInfo = EOLInfo.Unkonwn;
                break;
        }
    }

    public ManufactureInfo getManufacturer() {
        return mManufacture;
    }

    /**
     * Static accessor that returns null until some instance has been constructed.
     */
    public static String getCID() {
        return mCID;
    }

    public String getFW_version() {
        return mFW_version;
    }

    public int getLifeTimeA() {
        return mLifeTimeA;
    }

    public int getLifeTimeB() {
        return mLifeTimeB;
    }

    public EOLInfo getEolInfo() {
        return mEOLInfo;
    }

    /**
     * Leaves out the manufacturer and firmware version.
     */
    @Override
    public String toString() {
        return String.format(
                "DiskInfo{CID:%s, EOLInfo:%s, LifeTimeA:%d, LifeTimeB:%d}",
                mCID, mEOLInfo, mLifeTimeA, mLifeTimeB);
    }
}
