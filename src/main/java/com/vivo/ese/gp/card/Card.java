/*
 * Wraps the shared card channel with APDU helpers that return RPDU objects or throw GPError. send
 * transmits hex through CardChnMgr's channel, parses the reply with an optional status-word regex,
 * follows a 61xx status with GET RESPONSE and rejects any reply whose status is false; select and
 * poweroff build on the same channel.
 */
package com.vivo.ese.gp.card;

import android.text.TextUtils;

import com.vivo.ese.exception.GPError;
import com.vivo.ese.util.ByteUtil;
import com.vivo.ese.util.LogUtil;

public class Card {
    public Card() {}

    public boolean poweron() {
        return true;
    }

    public boolean poweroff() {
        ICardChannel curChannel = CardChnMgr.getChannel();
        if (curChannel == null) {
            return false;
        } else {
            curChannel.close();
        }

        return true;
    }

    public RPDU send(String apdu) throws GPError {
        return send(apdu, "");
    }

    public RPDU select() throws GPError {
        return select(null);
    }

    public RPDU select(String _aid) throws GPError {
        String aid = _aid;
        // OMAPChannel turns any 00A40400 command into a newly opened logical channel for the AID,
        // so selecting replaces the current channel.
        if(TextUtils.isEmpty(_aid)) {
            aid = "A000000151000000";
        }
        return send("00A40400" + ByteUtil.LV(aid));
    }

    public RPDU send(String apdu, String regex) throws GPError {
        ICardChannel curChannel = CardChnMgr.getChannel();
        if (curChannel == null) {
           throw new GPError("channel is null");
        }
        String rapdu = "";

        LogUtil.log("apdu:" + apdu);

        rapdu = curChannel.transmit(apdu);
        RPDU ret = new RPDU(rapdu, regex);

        LogUtil.log("rpdu:" + ret.getRPDU());

        // SW1 61: more response data available, fetch it with GET RESPONSE
        if(ret.status == true){
            // A 61xx status means more data waits, e.g. 6110 sends 00C0000010; the GET RESPONSE
            // reply replaces ret and is judged by the default rule, not regex.
            if(ret.getSw().substring(0, 2).equals("61")){
                String sendValue = "00C0" + "0000" + ret.getSw().substring(2);
                ret = send(sendValue);
            }
        }

        // Covers 63xx and every status the rule or regex does not accept.
        if(ret.status == false){
            throw new GPError(ret.getRPDU());
        }

        return ret;
    }
}
