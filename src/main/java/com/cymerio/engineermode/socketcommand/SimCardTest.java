/*
 * Runs one numbered SIM test command and returns a text reply that starts with ok, error1 or
 * defeated. command first builds a TestSimUtils for the context. It returns the not-found reply
 * unless noSim is false and both isTestSim and isDoubleCard hold. Commands 0 and 1 write or read
 * use counts and 2 clears them; commands 3 and 4 write or read repair counts and 5 clears those.
 * Each reply is built by slicing fixed-width digit fields out of the returned string and stripping
 * their leading zeros.
 */
package com.cymerio.engineermode.socketcommand;

import android.content.Context;

import com.cymerio.engineermode.utils.LogUtil;
import com.cymerio.engineermode.utils.TestSimUtils;

public class SimCardTest {

    private static final String LOGTAG = SimCardTest.class.getSimpleName();

    private Context mContext;

    public SimCardTest(Context context) {
        mContext = context;

    }

    /**
     * Parses a decimal string. Non-numeric text throws NumberFormatException, and the catch in
     * command turns that into the initialize-and-retry reply.
     */
    public int format(String str) {
        int i = Integer.parseInt(str);
        return i;
    }

    public String command(String cmdLine) {
        // A new helper is built on each call, so SIM presence is checked again for every command.
        TestSimUtils mTestSimUtils = new TestSimUtils(mContext);
        if (!mTestSimUtils.noSim && mTestSimUtils.isTestSim && mTestSimUtils.isDoubleCard) {
            try {
                LogUtil.d(LOGTAG, "SimTest()");
                String sim_use;
                String sim1use = "00000";
                String sim2use = "00000";
                String Rsim1use = "00000";
                String Rsim2use = "00000";
                String speed;
                String speed_limit;

                if ("sim_card_test 0".equals(cmdLine)) {
                    //write
                    sim_use = mTestSimUtils.write2Sim();
                    // The write reply holds two five-digit fields. For example, "0001200034"
                    // splits into 00012 and 00034 and is reported as sim1use:12;sim2use:34.
                    sim1use = sim_use.substring(0, 5);
                    sim2use = sim_use.substring(5, 10);
                    // Parsed from the zero-padded field, because ^0* can strip every digit of
                    // 00000 and leave nothing to parse.
                    int Bsim1use = format(sim1use);
                    Rsim1use = sim1use.replaceFirst("^0*", "");
                    // ^0+(?=.) keeps the last digit, so 00000 becomes 0 and can still be parsed.
                    sim2use = sim2use.replaceFirst("^0+(?=.)", "");
                    int Bsim2use = format(sim2use);
                    // Success needs both counts under 10000. Otherwise the reply names which
                    // counts reached 10000, testing for both before testing each one alone.
                    if (Bsim1use >= 0 && Bsim1use < 10000 && Bsim2use >= 0 && Bsim2use < 10000) {
                        return "ok=sim1use:" + Rsim1use + ";sim2use:" + sim2use;
                    } else if (Bsim1use >= 10000 && Bsim2use >= 10000) {
                        return "error1=Sim1 and Sim2 use overrun :" + sim_use;
                    } else if (Bsim2use >= 10000) {
                        return "error1=Sim2 card use overrun :" + sim2use;
                    } else if (Bsim1use >= 10000) {
                        return "error1=Sim1 card use overrun :" + Rsim1use;
                    } else {
                        return "ok";
                    }
                } else if ("sim_card_test 1".equals(cmdLine)) {
                    //read
                    sim_use = mTestSimUtils.readUseCountFromSim();
                    Rsim1use = sim_use.substring(0, 5);
                    Rsim1use = Rsim1use.replaceFirst("^0*", "");
                    // A reply longer than five characters carries a second count at offsets 8 to
                    // 13. A reply of five characters is a single count, checked against 10000.
                    if (sim_use.length() > 5) {
                        /* muliti sim use record. */
                        sim2use = sim_use.substring(8, 13);
                        sim2use = sim2use.replaceFirst("^0*", "");
                        return "ok=sim1use:" + Rsim1use + ";sim2use:" + sim2use;
                    } else {
                        /* single sim use record */
                        int usesum = format(sim_use);
                        if (usesum < 10000) {
                            return "ok=use:" + Rsim1use;
                        } else {
                            return "Sim card use overrun :" + sim_use + "=error1";
                        }
                    }
                } else if ("sim_card_test 2".equals(cmdLine)) {
                    // clean
                    speed = mTestSimUtils.cleanSimUse();
                    // Commas are removed before parsing, so "0,0" parses as 0. Only 0 is reported
                    // as cleared.
                    speed = speed.replaceAll(",", "");
                    int i = format(speed);
                    if (i == 0) {
                        return "ok=use:0";
                    } else {
                        return "defeated=error1";
                    }
                } else if ("sim_card_test 3".equals(cmdLine)) {
                    sim_use = mTestSimUtils.writeRepair();
                    // Repair counts are two three-digit fields. For example, "002001" gives
                    // sim1_rep:2;sim2_rep:1, and ok requires both to be below 5.
                    sim1use = sim_use.substring(0, 3);
                    sim2use = sim_use.substring(3, 6);
                    sim1use = sim1use.replaceFirst("^0+(?=.)", "");
                    sim2use = sim2use.replaceFirst("^0+(?=.)", "");
                    int Bsim1use = format(sim1use);
                    int Bsim2use = format(sim2use);
                    if (Bsim1use < 5 && Bsim2use < 5) {
                        return "ok=sim1_rep:" + sim1use + ";sim2_rep:" + sim2use;
                    } else {
                        return "error1=Sim1 or Sim2 Limited!! :\nsim1_rep:" + sim1use + ";sim2_rep:" + sim2use;
                    }
                } else if ("sim_card_test 4".equals(cmdLine)) {
                    sim_use = mTestSimUtils.readRepairCount();
                    Rsim1use = sim_use.substring(0, 3);
                    Rsim2use = sim_use.substring(3, 6);
                    Rsim1use = Rsim1use.replaceFirst("^0+(?=.)", "");
                    Rsim2use = Rsim2use.replaceFirst("^0+(?=.)", "");
                    int Brsim1use = format(Rsim1use);
                    int Brsim2use = format(Rsim2use);
                    // Here the error reply needs both counts at 5 or more; if either count is
                    // below 5, ok is returned.
                    if (Brsim1use >= 5 && Brsim2use >= 5) {
                        return "error1=Sim1 or Sim2 Limited!! :\nsim1_rep:" + Rsim1use + ";sim2_rep:" + Rsim2use;
                    } else {
                        return "ok=sim1_rep:" + Rsim1use + ";sim2_rep:" + Rsim2use;
                    }
                } else if ("sim_card_test 5".equals(cmdLine)) {
                    speed_limit = mTestSimUtils.cleanRepair();
                    String repairCount = speed_limit.replaceAll(",", "");
                    int j = format(repairCount);
                    if (j == 0) {
                        return "ok=rep:0";
                    } else {
                        return "error1=" + speed_limit + "defeated";
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Reached when the command text matches none of the six forms, or when any step above
            // throws, for example on a reply too short for substring.
            return "error1=The SIM card is detected but needs to be initialized to retry";
        }
        return "error1=Not found TEST SIM CARD";
    }

}
