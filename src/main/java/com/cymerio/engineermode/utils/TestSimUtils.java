/*
 * Keeps per-slot counters in the phone number field of two SIM slots, reading and writing that
 * field through a telephony API call routed via AndroidVersionControlUtils. The constructor first
 * finds whether both slots hold cards, then checks both IMSIs against test prefixes and resets any
 * slot whose stored number is not eight characters to "00000000". The public methods then read,
 * increment or zero the five-digit use field or the three-digit repair field of each slot,
 * splicing the other field back in before writing the whole eight-character string. Increments and
 * the use-count reset need both the two-card state and the test-SIM flag, while the repair reset
 * needs only the two-card state.
 */
package com.cymerio.engineermode.utils;

import android.content.Context;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.android.internal.telephony.VivoTelephonyApiParams;

import java.lang.reflect.Method;
import java.util.ArrayList;

/**
 * Keeps counters in the phone number field of test SIMs: the first five digits
 * hold the use count, the last three the repair count.
 */
public class TestSimUtils {

    public static ArrayList<String> mResult;
    /**
     * Set to true only by initImsi, when both slots carry test IMSIs; the increment and use-reset
     * methods do nothing without it.
     */
    public boolean isTestSim;
    /**
     * True only when getSimState reports cards in both slots; almost every read and write is
     * skipped otherwise.
     */
    public boolean isDoubleCard = false;
    private Context mContext = null;
    public boolean noSim = false;

    static {
        mResult = new ArrayList<String>();
    }

    public TestSimUtils(Context context) {
        isTestSim = false;
        mContext = context;
        // Must run before initUI, since initImsi and initSim both check isDoubleCard and would
        // otherwise always see false.
        if (getSimState().equals("SIM1SIM2")) {
            isDoubleCard = true;
        }
        initUI();
    }

    /**
     * Probes slots 0 and 1 through the hidden hasIccCard(int) by reflection and builds "SIM1",
     * "SIM2", "SIM1SIM2" or "" from the slots that report a card.
     */
    public String getSimState() {
        String simstate = "";
        try {
            TelephonyManager mTelephonyManager = TelephonyManager.getDefault();
            Class<?> mTelephonyManagerClass = Class.forName("android.telephony.TelephonyManager");
            Method getSimStateGemini = mTelephonyManagerClass.getDeclaredMethod("hasIccCard", new Class[]{int.class});
            boolean result = ((Boolean) getSimStateGemini.invoke(mTelephonyManager, new Object[]{Integer.valueOf(0)})).booleanValue();
            boolean result1 = ((Boolean) getSimStateGemini.invoke(mTelephonyManager, new Object[]{Integer.valueOf(1)})).booleanValue();
            if (result) {
                simstate = simstate + "SIM1";
            } else {
                simstate = simstate + "";
            }
            if (result1) {
                simstate = simstate + "SIM2";
            } else {
                simstate = simstate + "";
            }
            return simstate;
        } catch (Exception ex) {
            ex.printStackTrace();
            // This fallback never equals "SIM1SIM2", so a failed probe leaves the object in
            // single-card mode.
            return "\"\",\"\"";
        }
    }

    private void initUI() {
        initImsi();
        initSim();
    }

    /**
     * Any slot whose number is not exactly eight characters is rewritten as all zeros, so the
     * fixed substring(0,5) and substring(5,8) cuts elsewhere have eight characters to work on.
     */
    private void initSim() {
        if (!this.noSim && this.isDoubleCard) {
            String phone1 = getPhoneNumber(0);
            String phone2 = getPhoneNumber(1);
            if (phone1.length() != 8 || phone1.equals("未知")) {
                setPhoneNumber(0, "00000000");
                setPhoneNumber(0, "00000000");
            }
            if (phone2.length() != 8 || phone2.equals("未知")) {
                setPhoneNumber(1, "00000000");
                setPhoneNumber(1, "00000000");
            }
        }
    }

    /**
     * Both IMSIs must pass isTestImsi; since an empty IMSI passes, one empty slot plus one
     * test-prefixed slot still sets the flag, but two empty slots do not.
     */
    private void initImsi() {
        if (this.isDoubleCard) {
            ArrayList<String> imsis = new ArrayList<String>();
            imsis = readImsi();
            // readImsi yields either no entries or exactly two, so fewer than two means the IMSIs
            // could not be read.
            if (imsis.size() < 2) {
                this.isTestSim = false;
                return;
            }
            String imsi1 = imsis.get(0);
            String imsi2 = imsis.get(1);
            if (TextUtils.isEmpty(imsi1) && TextUtils.isEmpty(imsi2)) {
                this.isTestSim = false;
                return;
            }
            boolean isTestImsi1 = isTestImsi(imsi1);
            boolean isTestImsi2 = isTestImsi(imsi2);
            if (isTestImsi1 && isTestImsi2) {
                this.isTestSim = true;
            }
        }
    }

    /**
     * Resolves each slot to its subscription id through SubscriptionManager.getSubId and reads
     * that subscription's IMSI, logging the first id of each slot.
     */
    private ArrayList<String> readImsi() {
        TelephonyManager telephonyManager = (TelephonyManager) this.mContext.getSystemService(Context.TELEPHONY_SERVICE);
        Class clazz = telephonyManager.getClass();
        ArrayList<String> imsis = new ArrayList<String>();
        try {
            // Only read the IMSIs when the per-subscription getter exists
            clazz.getDeclaredMethod("getSubscriberId", new Class[]{Integer.TYPE});
            try {
                SubscriptionManager.from(this.mContext);
                int[] sub1 = SubscriptionManager.getSubId(0);
                LogUtil.d("sub1...", String.valueOf(sub1[0]));
                int[] sub2 = SubscriptionManager.getSubId(1);
                LogUtil.d("sub2...", String.valueOf(sub2[0]));
                String imsi1 = telephonyManager.getSubscriberId(sub1[0]);
                String imsi2 = telephonyManager.getSubscriberId(sub2[0]);
                imsis.add(imsi1);
                imsis.add(imsi2);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }
        return imsis;
    }

    /**
     * An empty or null IMSI counts as a test card; otherwise the IMSI must start with one of the
     * listed prefixes.
     */
    private boolean isTestImsi(String imsi) {
        if (TextUtils.isEmpty(imsi)) {
            return true;
        }
        return imsi.startsWith("44201") || imsi.startsWith("46099") || imsi.startsWith("001") || imsi.startsWith("002") || imsi.startsWith("003") || imsi.startsWith("004") || imsi.startsWith("005") || imsi.startsWith("006") || imsi.startsWith("007") || imsi.startsWith("008") || imsi.startsWith("009") || imsi.startsWith("010") || imsi.startsWith("011") || imsi.startsWith("012");
    }

    /**
     * Returns the two three-digit repair fields joined, so slot 0 "00012002" and slot 1 "00007001"
     * give "002001"; the 300 ms pause follows initSim, which may have just rewritten a slot.
     */
    public String readRepairCount() {
        String result = "000";
        if (this.noSim || !this.isDoubleCard) {
            return result;
        }
        initSim();
        try {
            Thread.sleep(300);
            return readRepair();
        } catch (InterruptedException e) {
            e.printStackTrace();
            return result;
        }
    }

    /**
     * Returns whatever readUseFromSim yields, which is both full stored numbers concatenated, not
     * only their use fields.
     */
    public String readUseCountFromSim() {
        if (this.noSim) {
            return "00000";
        }
        try {
            initSim();
            Thread.sleep(300);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        String useCount = readUseFromSim();
        if (TextUtils.isEmpty(useCount)) {
            return "00000";
        }
        return useCount;
    }

    /**
     * Zeroes the repair field of each slot and returns the two old-position fields as "000,000";
     * the pause spaces out the two SIM writes.
     */
    public String cleanRepair() {
        String result = "000";
        if (!this.isDoubleCard) {
            return result;
        }
        String repair1 = "000";
        String repair2 = "000";
        try {
            repair1 = resetRepai(0);
            Thread.sleep(300);
            repair2 = resetRepai(1);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return repair1 + "," + repair2;
    }

    /**
     * Keeps the first five characters and appends "000", so "00012003" becomes "00012000"; the
     * returned slice is therefore always "000".
     */
    private String resetRepai(int slot) {
        String first_5_str = getPhoneNumber(slot).substring(0, 5);
        StringBuffer stringbuffer = new StringBuffer(first_5_str);
        StringBuffer sb = stringbuffer.insert(5, "000");
        String phone_str = sb.toString();
        String repair_str = phone_str.substring(5, 8);
        setPhoneNumber(slot, phone_str);
        return repair_str;
    }

    /**
     * Relies on both numbers being eight characters long; a shorter value makes substring throw,
     * and this method does not catch it.
     */
    private String readRepair() {
        String phoneNumber1 = getPhoneNumber(0);
        String phoneNumber2 = getPhoneNumber(1);
        String rep_sim1 = phoneNumber1.substring(5, 8);
        String rep_sim2 = phoneNumber2.substring(5, 8);
        return rep_sim1 + rep_sim2;
    }

    /**
     * Increments the repair field of slot 0, then of slot 1, returning the two three-digit results
     * joined.
     */
    public String writeRepair() {
        String repair1 = "";
        if (!this.isDoubleCard || !this.isTestSim) {
            return repair1;
        }
        try {
            Thread.sleep(300);
            initSim();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        String result = setRepaiCount(0);
        repair1 = setRepaiCount(1);
        return result + repair1;
    }

    /**
     * Zeroes the use field of both slots, keeping each repair field, and returns ten zeros from
     * the two five-digit resets.
     */
    public String cleanSimUse() {
        String result = "0000000000";
        if (!this.isDoubleCard || !this.isTestSim) {
            return result;
        }
        String result1 = resetSimUse(0);
        String result2 = resetSimUse(1);
        return result1 + result2;
    }

    /**
     * Prepends "00000" to the last three characters, so "00041002" becomes "00000002".
     */
    private String resetSimUse(int slot) {
        String last_3 = getPhoneNumber(slot).substring(5, 8);
        StringBuffer stringbuffer = new StringBuffer(last_3);
        StringBuffer sb = stringbuffer.insert(0, "00000");
        String phone_str = sb.toString();
        String usecount = phone_str.substring(0, 5);
        setPhoneNumber(slot, phone_str);
        return usecount;
    }

    /**
     * Without two cards the default of eight zeros is returned unchanged; with two cards the
     * result is the sixteen characters of both numbers.
     */
    private String readUseFromSim() {
        String useCount = "00000000";
        if (this.isDoubleCard) {
            String phoneNumber2 = "00000000";
            try {
                useCount = getPhoneNumber(0);
                phoneNumber2 = getPhoneNumber(1);
            } catch (Exception exception) {
                exception.printStackTrace();
            }
            useCount = useCount.concat(phoneNumber2);
        }
        if (useCount.equals("")) {
            useCount = "0000000000";
        }
        return useCount;
    }

    /**
     * Adds one to the use count of each slot and returns the two padded five-digit counts joined,
     * e.g. "0004200007".
     */
    public String write2Sim() {
        if (!this.isTestSim || !this.isDoubleCard) {
            return "00000";
        }
        try {
            initSim();
            Thread.sleep(300);
            String result1 = setUseCount(0);
            String result2 = setUseCount(1);
            return result1 + result2;
        } catch (Exception exception) {
            exception.printStackTrace();
            return "00000";
        }
    }

    /**
     * Any failure of the API call leaves the five-character default, which is too short for the
     * substring(5,8) cuts made by callers.
     */
    private String getPhoneNumber(int slot) {
        String number = "00000";
        try {
            VivoTelephonyApiParams params = new VivoTelephonyApiParams("API_TAG_getPhoneNumberFromSim");
            params.put("slot", Integer.valueOf(slot));
            number = AndroidVersionControlUtils.telephony_vivoTelephonyApi(params).getAsString("result");
        } catch (Exception e) {
        }
        return number;
    }

    /**
     * Example: "00041002" gives use 41, which becomes 42, is padded to "00042" and written back as
     * "00042002". A count outside 0 to 9999 returns "10000" without writing, and a non-numeric
     * field returns "00000".
     */
    private String setUseCount(int slot) {
        initSim();
        String phone = getPhoneNumber(slot);
        try {
            String usecount = phone.substring(0, 5);
            String repair = phone.substring(5, 8);
            int use = Integer.valueOf(usecount).intValue();
            if (use < 0 || use >= 10000) {
                return "10000";
            }
            use++;
            String use_str = String.valueOf(use);
            use_str = insertUseStr(use_str, use_str.length());
            usecount = use_str.concat(repair);
            setPhoneNumber(slot, usecount);
            return use_str;
        } catch (Exception exception) {
            return "00000";
        }
    }

    /**
     * Raises the repair field of this slot unless either slot already holds 5 or more. Because
     * slot 0 is written first, slot 1 sees the new value: with both at "004", slot 0 becomes "005"
     * and slot 1 returns its unchanged "004".
     */
    private String setRepaiCount(int slot) {
        String usecount2;
        try {
            VivoTelephonyApiParams params = new VivoTelephonyApiParams("API_TAG_getPhoneNumberFromSim");
            params.put("slot", Integer.valueOf(slot));
            AndroidVersionControlUtils.telephony_vivoTelephonyApi(params);
            String phone = getPhoneNumber(slot);
            if (slot == 0) {
                usecount2 = getPhoneNumber(1);
            } else {
                usecount2 = getPhoneNumber(0);
            }
            String repair = phone.substring(5, 8);
            String repair2 = usecount2.substring(5, 8);
            String usecount = phone.substring(0, 5);
            int itemRepair = Integer.valueOf(repair).intValue();
            int itemRepair2 = Integer.valueOf(repair2).intValue();
            if (itemRepair >= 5 || itemRepair2 >= 5) {
                return repair;
            }
            itemRepair++;
            String repair_str = String.valueOf(itemRepair);
            repair_str = insertRepairStr(repair_str, repair_str.length());
            usecount2 = usecount.concat(repair_str);
            setPhoneNumber(slot, usecount2);
            return repair_str;
        } catch (Exception exception) {
            // Also reached when either repair field is not numeric or either stored number is
            // shorter than eight characters.
            return "000";
        }
    }

    /**
     * Left-pads a one- or two-digit count to three digits, so "4" becomes "004"; any other length
     * yields "000".
     */
    private String insertRepairStr(String use_str, int len) {
        StringBuffer stringbuffer = new StringBuffer(use_str);
        StringBuffer sb;
        switch (len) {
            case 1:
                sb = stringbuffer.insert(0, "00");
                return sb.toString();
            case 2:
                sb = stringbuffer.insert(0, "0");
                return sb.toString();
            default:
                return "000";
        }
    }

    /**
     * Left-pads a count of one to four digits to five, so "42" becomes "00042", and keeps a
     * five-digit count as it is; longer input yields "00000".
     */
    private String insertUseStr(String use_str, int len) {
        StringBuffer stringbuffer = new StringBuffer(use_str);
        StringBuffer sb;
        switch (len) {
            case 1:
                sb = stringbuffer.insert(0, "0000");
                return sb.toString();
            case 2:
                sb = stringbuffer.insert(0, "000");
                return sb.toString();
            case 3:
                sb = stringbuffer.insert(0, "00");
                return sb.toString();
            case 4:
                sb = stringbuffer.insert(0, "0");
                return sb.toString();
            case 5:
                return use_str;
            default:
                return "00000";
        }
    }

    /**
     * Returns the API's result string, or an empty string if the call throws; none of the callers
     * use the returned value.
     */
    private String setPhoneNumber(int slot, String number) {
        String result = new String();
        try {
            VivoTelephonyApiParams params = new VivoTelephonyApiParams("API_TAG_setPhoneNumberToSim");
            params.put("slot", Integer.valueOf(slot));
            params.put("number", number);
            result = AndroidVersionControlUtils.telephony_vivoTelephonyApi(params).getAsString("result");
        } catch (Exception e) {
        }
        return result;
    }
}
