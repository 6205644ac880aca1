/*
 * Turns raw antenna-state values from modem replies into summary strings for display.
 * getSummaryForNSA maps one byte to a localized "NSA:" label by exact match; the byte's high
 * nibble holds an LTE state and its low nibble an NR state. setSummaryFor234G parses an
 * "ok"-prefixed decimal reply, decodes its bits through getAntennaDefaultStatus and returns a
 * "2/3/4G:" label or "error". parseOkNumber applies the same reply parsing by itself and returns
 * null instead of a string. All members are static and keep no state, and the string lookups need
 * a Context.
 */
package com.cymerio.engineermode;

import android.content.Context;

import com.cymerio.engineermode.utils.LogUtil;

public class DpdtUtils {
    private static final String TAG = "DpdtUtils";
    /**
     * Per-network states: 0 is free switching and 1–4 pick lock config0–config3. The LTE and NR
     * sets use the same numbers.
     */
    public static final int NSA_LTE_FREE = 0;
    public static final int NSA_LTE_LOCK_CONFIG0 = 1;
    public static final int NSA_LTE_LOCK_CONFIG1 = 2;
    public static final int NSA_LTE_LOCK_CONFIG2 = 3;
    public static final int NSA_LTE_LOCK_CONFIG3 = 4;
    public static final int NSA_NR_FREE = 0;
    public static final int NSA_NR_LOCK_CONFIG0 = 1;
    public static final int NSA_NR_LOCK_CONFIG1 = 2;
    public static final int NSA_NR_LOCK_CONFIG2 = 3;
    public static final int NSA_NR_LOCK_CONFIG3 = 4;
    //unsigned int:8, lte:4, nr:4
    public static final int LTE_FREE_SWITCH_AND_NR_FREE_SWITCH = 0x0;
    /**
     * In each nibble, free is 0 and a lock config clears exactly one of the four bits: config0
     * clears bit 0 (0xE), config1 bit 1 (0xD), config2 bit 2 (0xB) and config3 bit 3 (0x7). For
     * example, LTE config1 with NR config2 is 0xD0 | 0xB = 0xDB.
     */
    public static final int LTE_FREE_SWITCH_AND_NR_LOCK_CONFIG0 = 0xE;
    public static final int LTE_FREE_SWITCH_AND_NR_LOCK_CONFIG1 = 0xD;
    public static final int LTE_FREE_SWITCH_AND_NR_LOCK_CONFIG2 = 0xB;
    public static final int LTE_FREE_SWITCH_AND_NR_LOCK_CONFIG3 = 0x7;
    public static final int LTE_LOCK_CONFIG0_AND_NR_FREE_SWITCH = 0xE0;
    public static final int LTE_LOCK_CONFIG0_AND_NR_LOCK_CONFIG0 = 0xEE;
    public static final int LTE_LOCK_CONFIG0_AND_NR_LOCK_CONFIG1 = 0xED;
    public static final int LTE_LOCK_CONFIG0_AND_NR_LOCK_CONFIG2 = 0xEB;
    public static final int LTE_LOCK_CONFIG0_AND_NR_LOCK_CONFIG3 = 0xE7;
    public static final int LTE_LOCK_CONFIG1_AND_NR_FREE_SWITCH = 0xD0;
    public static final int LTE_LOCK_CONFIG1_AND_NR_LOCK_CONFIG0 = 0xDE;
    public static final int LTE_LOCK_CONFIG1_AND_NR_LOCK_CONFIG1 = 0xDD;
    public static final int LTE_LOCK_CONFIG1_AND_NR_LOCK_CONFIG2 = 0xDB;
    public static final int LTE_LOCK_CONFIG1_AND_NR_LOCK_CONFIG3 = 0xD7;
    public static final int LTE_LOCK_CONFIG2_AND_NR_FREE_SWITCH = 0xB0;
    public static final int LTE_LOCK_CONFIG2_AND_NR_LOCK_CONFIG0 = 0xBE;
    public static final int LTE_LOCK_CONFIG2_AND_NR_LOCK_CONFIG1 = 0xBD;
    public static final int LTE_LOCK_CONFIG2_AND_NR_LOCK_CONFIG2 = 0xBB;
    public static final int LTE_LOCK_CONFIG2_AND_NR_LOCK_CONFIG3 = 0xB7;
    public static final int LTE_LOCK_CONFIG3_AND_NR_FREE_SWITCH = 0x70;
    public static final int LTE_LOCK_CONFIG3_AND_NR_LOCK_CONFIG0 = 0x7E;
    public static final int LTE_LOCK_CONFIG3_AND_NR_LOCK_CONFIG1 = 0x7D;
    public static final int LTE_LOCK_CONFIG3_AND_NR_LOCK_CONFIG2 = 0x7B;
    public static final int LTE_LOCK_CONFIG3_AND_NR_LOCK_CONFIG3 = 0x77;
    /**
     * All bits are set; getSummaryForNSA gives this value the same "NSA:null" label as any
     * unmatched value.
     */
    public static final int LTE_AND_NR_NULL = 0xFF;
    /**
     * These are sequential codes for the 25 combinations. The five NR-free pairs take 0x86–0x8A in
     * LTE free, config0–config3 order, and the twenty NR-locked pairs follow from 0x8B to 0x9E,
     * grouped by LTE state first.
     */
    public static final int FLAG_LTE_FREE_SWITCH_AND_NR_FREE_SWITCH = 0x86;
    public static final int FLAG_LTE_FREE_SWITCH_AND_NR_LOCK_CONFIG0 = 0x8B;
    public static final int FLAG_LTE_FREE_SWITCH_AND_NR_LOCK_CONFIG1 = 0x8C;
    public static final int FLAG_LTE_FREE_SWITCH_AND_NR_LOCK_CONFIG2 = 0x8D;
    public static final int FLAG_LTE_FREE_SWITCH_AND_NR_LOCK_CONFIG3 = 0x8E;
    public static final int FLAG_LTE_LOCK_CONFIG0_AND_NR_FREE_SWITCH = 0x87;
    public static final int FLAG_LTE_LOCK_CONFIG0_AND_NR_LOCK_CONFIG0 = 0x8F;
    public static final int FLAG_LTE_LOCK_CONFIG0_AND_NR_LOCK_CONFIG1 = 0x90;
    public static final int FLAG_LTE_LOCK_CONFIG0_AND_NR_LOCK_CONFIG2 = 0x91;
    public static final int FLAG_LTE_LOCK_CONFIG0_AND_NR_LOCK_CONFIG3 = 0x92;
    public static final int FLAG_LTE_LOCK_CONFIG1_AND_NR_FREE_SWITCH = 0x88;
    public static final int FLAG_LTE_LOCK_CONFIG1_AND_NR_LOCK_CONFIG0 = 0x93;
    public static final int FLAG_LTE_LOCK_CONFIG1_AND_NR_LOCK_CONFIG1 = 0x94;
    public static final int FLAG_LTE_LOCK_CONFIG1_AND_NR_LOCK_CONFIG2 = 0x95;
    public static final int FLAG_LTE_LOCK_CONFIG1_AND_NR_LOCK_CONFIG3 = 0x96;
    public static final int FLAG_LTE_LOCK_CONFIG2_AND_NR_FREE_SWITCH = 0x89;
    public static final int FLAG_LTE_LOCK_CONFIG2_AND_NR_LOCK_CONFIG0 = 0x97;
    public static final int FLAG_LTE_LOCK_CONFIG2_AND_NR_LOCK_CONFIG1 = 0x98;
    public static final int FLAG_LTE_LOCK_CONFIG2_AND_NR_LOCK_CONFIG2 = 0x99;
    public static final int FLAG_LTE_LOCK_CONFIG2_AND_NR_LOCK_CONFIG3 = 0x9A;
    public static final int FLAG_LTE_LOCK_CONFIG3_AND_NR_FREE_SWITCH = 0x8A;
    public static final int FLAG_LTE_LOCK_CONFIG3_AND_NR_LOCK_CONFIG0 = 0x9B;
    public static final int FLAG_LTE_LOCK_CONFIG3_AND_NR_LOCK_CONFIG1 = 0x9C;
    public static final int FLAG_LTE_LOCK_CONFIG3_AND_NR_LOCK_CONFIG2 = 0x9D;
    public static final int FLAG_LTE_LOCK_CONFIG3_AND_NR_LOCK_CONFIG3 = 0x9E;

    /**
     * Traced through getAntennaDefaultStatus, 0xA0 has bit 6 clear, bit 5 set and bits 2–3 zero.
     * It therefore decodes to status 0 on most models and to 1 when the model contains "PD1950".
     */
    public static final int LOCK_DOWN = 0xA0;//0b 10100000

    /**
     * 根据NSA模式返回summary
     */
    public static String getSummaryForNSA(int val159, Context ctx) {
        LogUtil.d(TAG, "setSummaryForNSA : val159 = " + val159);
        String StrNas = null;
        // Matching is on the whole value, not per nibble. So 0xED gives the LTE config0/NR config1
        // label, while a value such as 0x1E, whose combination is not listed, falls to default.
        switch (val159) {
            // Free/free leaves StrNas null, so callers get null rather than a label for 0 and must
            // handle it. 0xFF and unknown values give "NSA:null" instead.
            case LTE_FREE_SWITCH_AND_NR_FREE_SWITCH:
                break;
            case LTE_FREE_SWITCH_AND_NR_LOCK_CONFIG0:
                StrNas = "NSA:" + ctx.getString(R.string.lte_free_nr_lock_config0);
                break;
            case LTE_FREE_SWITCH_AND_NR_LOCK_CONFIG1:
                StrNas = "NSA:" + ctx.getString(R.string.lte_free_nr_lock_config1);
                break;
            case LTE_FREE_SWITCH_AND_NR_LOCK_CONFIG2:
                StrNas = "NSA:" + ctx.getString(R.string.lte_free_nr_lock_config2);
                break;
            case LTE_FREE_SWITCH_AND_NR_LOCK_CONFIG3:
                StrNas = "NSA:" + ctx.getString(R.string.lte_free_nr_lock_config3);
                break;
            case LTE_LOCK_CONFIG0_AND_NR_FREE_SWITCH:
                StrNas = "NSA:" + ctx.getString(R.string.lte_lock_config0_nr_free);
                break;
            case LTE_LOCK_CONFIG1_AND_NR_FREE_SWITCH:
                StrNas = "NSA:" + ctx.getString(R.string.lte_lock_config1_nr_free);
                break;
            case LTE_LOCK_CONFIG2_AND_NR_FREE_SWITCH:
                StrNas = "NSA:" + ctx.getString(R.string.lte_lock_config2_nr_free);
                break;
            case LTE_LOCK_CONFIG3_AND_NR_FREE_SWITCH:
                StrNas = "NSA:" + ctx.getString(R.string.lte_lock_config3_nr_free);
                break;
            case LTE_LOCK_CONFIG0_AND_NR_LOCK_CONFIG0:
                StrNas = "NSA:" + ctx.getString(R.string.lte_lock_config0_nr_lock_config0);
                break;
            case LTE_LOCK_CONFIG0_AND_NR_LOCK_CONFIG1:
                StrNas = "NSA:" + ctx.getString(R.string.lte_lock_config0_nr_lock_config1);
                break;
            case LTE_LOCK_CONFIG0_AND_NR_LOCK_CONFIG2:
                StrNas = "NSA:" + ctx.getString(R.string.lte_lock_config0_nr_lock_config2);
                break;
            case LTE_LOCK_CONFIG0_AND_NR_LOCK_CONFIG3:
                StrNas = "NSA:" + ctx.getString(R.string.lte_lock_config0_nr_lock_config3);
                break;
            case LTE_LOCK_CONFIG1_AND_NR_LOCK_CONFIG0:
                StrNas = "NSA:" + ctx.getString(R.string.lte_lock_config1_nr_lock_config0);
                break;
            case LTE_LOCK_CONFIG1_AND_NR_LOCK_CONFIG1:
                StrNas = "NSA:" + ctx.getString(R.string.lte_lock_config1_nr_lock_config1);
                break;
            case LTE_LOCK_CONFIG1_AND_NR_LOCK_CONFIG2:
                StrNas = "NSA:" + ctx.getString(R.string.lte_lock_config1_nr_lock_config2);
                break;
            case LTE_LOCK_CONFIG1_AND_NR_LOCK_CONFIG3:
                StrNas = "NSA:" + ctx.getString(R.string.lte_lock_config1_nr_lock_config3);
                break;
            case LTE_LOCK_CONFIG2_AND_NR_LOCK_CONFIG0:
                StrNas = "NSA:" + ctx.getString(R.string.lte_lock_config2_nr_lock_config0);
                break;
            case LTE_LOCK_CONFIG2_AND_NR_LOCK_CONFIG1:
                StrNas = "NSA:" + ctx.getString(R.string.lte_lock_config2_nr_lock_config1);
                break;
            case LTE_LOCK_CONFIG2_AND_NR_LOCK_CONFIG2:
                StrNas = "NSA:" + ctx.getString(R.string.lte_lock_config2_nr_lock_config2);
                break;
            case LTE_LOCK_CONFIG2_AND_NR_LOCK_CONFIG3:
                StrNas = "NSA:" + ctx.getString(R.string.lte_lock_config2_nr_lock_config3);
                break;
            case LTE_LOCK_CONFIG3_AND_NR_LOCK_CONFIG0:
                StrNas = "NSA:" + ctx.getString(R.string.lte_lock_config3_nr_lock_config0);
                break;
            case LTE_LOCK_CONFIG3_AND_NR_LOCK_CONFIG1:
                StrNas = "NSA:" + ctx.getString(R.string.lte_lock_config3_nr_lock_config1);
                break;
            case LTE_LOCK_CONFIG3_AND_NR_LOCK_CONFIG2:
                StrNas = "NSA:" + ctx.getString(R.string.lte_lock_config3_nr_lock_config2);
                break;
            case LTE_LOCK_CONFIG3_AND_NR_LOCK_CONFIG3:
                StrNas = "NSA:" + ctx.getString(R.string.lte_lock_config3_nr_lock_config3);
                break;
            case LTE_AND_NR_NULL:
                StrNas = "NSA:null";
                break;

            default:
                StrNas = "NSA:null";
                break;
        }
        LogUtil.d(TAG, "getSummaryForNSA: StrNas = " + StrNas);
        return StrNas;
    }

    /**
     * Returns "error" unless the reply starts with "ok" and the text from index 3 parses as an
     * int. Index 2 is skipped as a separator, so "ok 96" yields 96.
     */
    public static String setSummaryFor234G(String nsa_dpdt8, Context ctx){
        LogUtil.d(TAG, "setSummaryFor234G: nsa_dpdt8 = " + nsa_dpdt8);
        String Str234G = "error";
        if (nsa_dpdt8 != null && nsa_dpdt8.startsWith("ok")) {
            // A reply of just "ok", or a tail that is not a decimal int, returns "error".
            int antennaCode;
            try {
                // For "ok5" the substring is empty and parseInt throws NumberFormatException, so a
                // single digit with no separator also ends in "error".
                antennaCode = Integer.parseInt(nsa_dpdt8.substring(3));
            } catch (IndexOutOfBoundsException | NumberFormatException e) {
                LogUtil.d(TAG, "setSummaryFor234G: bad reply");
                return Str234G;
            }
            // Example: 96 is 0b1100000 with bit 6 set, so it gives status 4 and the switch-on
            // label. 32 (bit 5 only) gives the up-lock label, or the down-lock label on PD1950.
            int defaultStatus = getAntennaDefaultStatus(antennaCode);
            LogUtil.d(TAG, "defaultStatus: " + defaultStatus);
            if (defaultStatus == 0) {
                Str234G = "2/3/4G:" + ctx.getString(R.string.antenna_up_lock);
            } else if (defaultStatus == 1) {
                Str234G = "2/3/4G:" + ctx.getString(R.string.antenna_down_lock);
            } else if (defaultStatus == 2){
                Str234G = "2/3/4G:" + ctx.getString(R.string.antenna_config2);
            } else if (defaultStatus == 3){
                Str234G = "2/3/4G:" + ctx.getString(R.string.antenna_config3);
            } else if (defaultStatus == 4){
                Str234G = "2/3/4G:" + ctx.getString(R.string.antenna_switch_on);
            } else {
                LogUtil.d(TAG, "setSummaryFor234G:not found");
            }
        } 
        return Str234G;
    }

    /**
     * 计算天线默认工作位置
     * @param antennaCode 天线状态值（10进制）
     * @return defaultStatus ，0:上锁, 1:下锁, 2:2/3/4G free_gpio2, 3:2/3/4G free_gpio3, 4:2/3/4G gpio_switch
     * Note:
     * 位 6 为 1 时为切换模式；否则位 5 为锁定功能开关，锁定时由位 2-3 判定上锁/下锁，未锁定时由位 4-5 判定自由模式
     */
    private static int getAntennaDefaultStatus(int antennaCode){
        // Bit 6 outranks every other bit: any code with it set, such as 0x60 or 0x7F, gives status
        // 4 whatever the lock bits say. Bits 0–1 and bit 7 never affect the result.
        int isSwitchOn = (antennaCode >> 6) & 0x01;
        int defaultStatus;// 0:上锁, 1:下锁, 2:2/3/4G free_gpio2, 3:2/3/4G free_gpio3, 4:2/3/4G gpio_switch
        if(isSwitchOn == 1){
            defaultStatus = 4;
        } else {
            int isDefaultLockOn = (antennaCode >> 5) & 0x01;// 1:开启锁定功能
            if(isDefaultLockOn == 1){
                // Only zero in bits 2–3 selects the first lock state, and 1, 2 or 3 all select the
                // other. So 0x24 (bits 2–3 = 1) gives 1, or 0 on PD1950.
                int lteNrDefaultStatus = (antennaCode >>2) & 0x03;// 默认工作状态判定
                if(lteNrDefaultStatus == 0x0){
                    // PD1950 机型的上锁/下锁含义与其他机型相反
                    if(AppFeature.getProductModel().contains("PD1950")){
                        defaultStatus = 1;
                    }else {
                        defaultStatus = 0;
                    }

                } else {
                    if(AppFeature.getProductModel().contains("PD1950")){
                        defaultStatus = 0;//上锁
                    }else {
                        defaultStatus = 1;
                    }
                }

            } else {
                    // Bit 5 is already known to be 0 here, so this two-bit field can only be 0 or
                    // 1 and bit 4 alone decides. 0x10 gives 3 and 0x00 gives 2.
                    int lteNrUsingMode = (antennaCode >>4) & 0x03;// 00:2/3/4G free_gpio2, 其他:2/3/4G free_gpio3
                if(lteNrUsingMode == 0x0){
                    defaultStatus = 2;
                } else {
                    defaultStatus = 3;
                }
            }
        }
        LogUtil.d(TAG, "defaultStatus: " + defaultStatus);
        return defaultStatus;
    }

    // Returns the number after "ok", or null when the reply is missing or malformed.
    static Integer parseOkNumber(String reply) {
        // Uses the same index-3 rule as setSummaryFor234G. "ok 32" gives 32, while "ok", "ok5" or
        // a non-numeric tail give null; a leading minus, as in "ok -1", parses as a negative
        // number.
        if (reply == null || !reply.startsWith("ok")) {
            return null;
        }
        try {
            return Integer.parseInt(reply.substring(3));
        } catch (NumberFormatException | IndexOutOfBoundsException e) {
            return null;
        }
    }
}
