/*
 * Selects the default AID, sends 80CAFF2100 and returns the count read from the reply, powering
 * off in the finally block.
 */
package com.vivo.ese.gp.handler;

import com.vivo.ese.exception.GPError;
import com.vivo.ese.gp.card.Card;
import com.vivo.ese.gp.card.RPDU;
import com.vivo.ese.util.LogUtil;

import vivo.util.VLog;

public class CalculatorSdCount {
    public static int exec() {

        int count = 0;
        Card card = new Card();

        card.poweron();
        try {
            card.select();
            RPDU rpdu = card.send("80CAFF2100");
            // Hex characters 10 to 13 of the response data are parsed, e.g. 0013 gives 19; on
            // GPError count stays 0.
            count = Integer.parseInt(rpdu.getResponse().substring(10, 14), 16);
            VLog.d("ESE_SDK", "eSE application and sd count:"+count);
        } catch (GPError gpError) {
            gpError.printStackTrace();
            LogUtil.log("Err:" + gpError.getMessage());
        } finally {
            card.poweroff();
        }
        return count;
    }
}
