/*
 * Runs a GlobalPlatform SCP03 secure channel over a Card and then secures commands with it.
 * authbykey sends INITIALIZE UPDATE with a random host challenge, reads the card challenge and
 * cryptogram from the reply, and derives S-ENC and S-MAC in calSessionKeySCP03. It checks the card
 * cryptogram, then sends EXTERNAL AUTHENTICATE with the host cryptogram and a C-MAC. send goes
 * through wrap, which relies on those session keys, on the MAC chaining value initVectScp03 and on
 * sequencecounter, so a successful authbykey must come before any send at level 01 or 03.
 */
package com.vivo.ese.gp;

import android.text.TextUtils;

import com.vivo.ese.exception.GPError;
import com.vivo.ese.gp.card.Card;
import com.vivo.ese.gp.card.RPDU;
import com.vivo.ese.gp.common.SeCache;
import com.vivo.ese.gp.util.SCP03Util;
import com.vivo.ese.util.ByteUtil;
import com.vivo.ese.util.LogUtil;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import vivo.util.VLog;

public class GP {
    private String sEnc = "";
    private String sMac = "";
    private String sDek = "";
    private String sNewEnc = "";
    private String sNewMac = "";
    private String sNewDek = "";
    private String sKeyver = "";
    private String sCurAid = "";

    private String sHostchallenge = "";
    private String sCardchallenge = "";
    private String s_senc = "";
    private String s_smac = "";
    private String s_sdek = "";
    private String initVect = "";
    private String initVectScp03 = "00000000000000000000000000000000";
    private String securelevel = "";
    private String securechannelprotocol = "";
    /**
     * SCP03 command encryption counter: zero after EXTERNAL AUTHENTICATE, one more for each command
     * sent at security level 03.
     */
    private Integer sequencecounter = 0;
    private Card card;

    public GP(String sEnc, String sMac, String sDek, String sKeyver, String securelevel, Card card) {
        this.sEnc = sEnc;
        this.sMac = sMac;
        this.sDek = sDek;
        this.sKeyver = sKeyver;
        this.card = card;
        this.securelevel = securelevel;
    }

    /**
     * Rewrites a plain APDU hex string into its secure-messaging form for the current security
     * level and sends it; at level 00 it goes as it is. The regex is handed to the card unchanged.
     */
    private RPDU wrap(String apdu, String regex) throws GPError {

        String send = apdu;

        if (this.securelevel.equals("01") || this.securelevel.equals("03")) {
           // At level 01, 80E2000003AABBCC starts as 84E20000 with sTmp AABBCC; the original Lc
           // byte is dropped because it is rebuilt below to include the MAC.
           send = "84" + apdu.substring(2, 8);
           // Calculate C-MAC
           String sTmp = apdu.substring(10);
           if (this.securelevel.equals("03")) {
               // SCP03 encrypts the data field first and MACs the encrypted form. The counter moves
               // on for every command; an empty data field is sent as it is.
               sequencecounter++;
               if (!sTmp.isEmpty()) {
                   sTmp = encryptScp03(sTmp);
               }
           }
           // Lc counts the data plus the 8-byte MAC: the 3 bytes above give 0B at level 01, while
           // at level 03 they are padded and encrypted to 16 bytes, giving 18.
           send += String.format("%02X", (sTmp.length() / 2) + 8);//Data field
           send += sTmp;
           String mac = null;
           if( securechannelprotocol.equals("03")){
               // The previous chaining value feeds calAesMac and the result replaces it; its first
               // 16 hex digits are the 8-byte MAC that is sent, so commands must reach the card in
               // the order they were wrapped.
               initVectScp03 = SCP03Util.calAesMac(this.s_smac, send, initVectScp03);
               mac = initVectScp03.substring(0, 16);

           }
            send += mac;
        }

        final RPDU rpdu = card.send(send, regex);

        return rpdu;
    }

    /**
     * SCP03 command encryption: pads with 80 then 00 up to a multiple of 16 bytes (5 data bytes
     * become 16, and 16 become 32), then AES-CBC under S-ENC with the ICV AES(S-ENC, counter), the
     * counter as a 16-byte block.
     */
    private String encryptScp03(String data) throws GPError {
        data += "80";
        while ((data.length() % 32) > 0) {
            data += "00";
        }
        try {
            SecretKeySpec key = new SecretKeySpec(ByteUtil.toByteArray(this.s_senc), "AES");
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, key);
            // The counter as 32 hex digits (counter 1 is 31 zeros then 1) is the single block that
            // ECB turns into the ICV.
            byte[] icv = cipher.doFinal(ByteUtil.toByteArray(String.format("%032X", sequencecounter)));
            cipher = Cipher.getInstance("AES/CBC/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(icv));
            return ByteUtil.toHexString(cipher.doFinal(ByteUtil.toByteArray(data)));
        } catch (GeneralSecurityException e) {
            throw new GPError("encrypt fail:" + e);
        }
    }

    private RPDU wrap(String apdu) throws GPError {
        return wrap(apdu, "");
    }

    public RPDU send(String apdu) throws GPError {
        return wrap(apdu);
    }

    public Boolean auth() throws GPError {
        return authbykey(sEnc, sMac, sDek, sKeyver, securelevel);
    }

    public Boolean authbykey(String enckey, String mackey, String dekkey, String keyver, String securelevel) throws GPError {
        this.securelevel = securelevel;
        RPDU rpdu;
        String authdata;

        sHostchallenge = ByteUtil.genRandom(8);
        // P1 is the key version, P2 is 00, and Lc 08 sizes the host challenge at 8 bytes.
        rpdu = card.send("8050" + keyver + "0008" + sHostchallenge);
        authdata = rpdu.getResponse();
        // Hex offsets are twice byte offsets: reply byte 11 is the protocol, bytes 13 to 20 are
        // the card challenge, and bytes 21 to 28 are the card cryptogram.
        securechannelprotocol = authdata.substring(22, 24);
        // 仅支持 SCP03

        if( securechannelprotocol.equals("03")){
            sCardchallenge = authdata.substring(26, 42);
        }else{
            throw new GPError("不支持的SCP版本");
        }

        String sCardCryptogram = authdata.substring(42, 58);
        String input =  sHostchallenge + sCardchallenge ;
        VLog.d("ESE_SDK","authByKey,sHostchallenge:"+sHostchallenge+",sCardchallenge:"+sCardchallenge+",sCardCryptogram："+sCardCryptogram);
        // calSessionKeySCP03 also sets s_senc and s_smac, so when the replacement keys are tried,
        // their session keys are the ones that EXTERNAL AUTHENTICATE and wrap then use.
        String sTmpScp03 = calSessionKeySCP03(enckey, mackey, dekkey, input);

        if (!sCardCryptogram.equals(sTmpScp03)) {
            LogUtil.log("尝试使用替换密钥进行验证...");
            // An empty replacement key makes this an empty string, which cannot equal the 16-digit
            // cryptogram, so the GPError follows; a match is recorded in SeCache for sCurAid with
            // value 1.
            String sTmp= calSessionKeySCP03(sNewEnc, sNewMac, sNewDek, input);
            if (!sCardCryptogram.equalsIgnoreCase(sTmp)) {
                throw new GPError("卡片密文验证错误，没有可用的密钥");
            } else {
                SeCache.get().fixKeySetUsage(this.sCurAid, 1);
            }
        }

        String sHostcryptoram = SCP03Util.calKdf(s_smac, "01", input, 64);

        // P1 is the requested level; Lc 10 covers the 8-byte host cryptogram plus the 8-byte MAC
        // appended below.
        String extauthcmd = "8482" + securelevel + "0010" + sHostcryptoram;

        initVectScp03 = SCP03Util.calAesMac(this.s_smac, extauthcmd, initVectScp03);
        String mac = initVectScp03.substring(0, 16);

        // Reset before sending so that wrap's increment gives the first secured command counter 1.
        this.sequencecounter = 0;
        rpdu = card.send(extauthcmd + mac);
        return rpdu.status;
    }

    private String calSessionKeySCP03(String enc, String mac, String dek, String input) {
        if (TextUtils.isEmpty(enc) || TextUtils.isEmpty(mac) || TextUtils.isEmpty(dek)) {
            return "";
        }
        VLog.d("ESE_SDK","calSessionKeySCP03, input:"+input);
        // Key length in bits is four per hex digit, so a 32-digit key gives a 128-bit session key;
        // constant 04 derives S-ENC and 06 derives S-MAC, while the DEK is kept as given.
        this.s_senc = SCP03Util.calKdf(enc, "04", input, 4 * enc.length());
        VLog.d("ESE_SDK","calSessionKeySCP03,s_senc derived");
        this.s_smac = SCP03Util.calKdf(mac, "06", input, 4 * mac.length());
        VLog.d("ESE_SDK","calSessionKeySCP03,s_smac derived");
        this.s_sdek = dek;
        // Expected card cryptogram: 64 bits from S-MAC with constant 00, which the caller compares
        // with the card's.
        String sTemp = SCP03Util.calKdf(this.s_smac, "00", input, 64);
        VLog.d("ESE_SDK","calSessionKeySCP03,sTemp:"+sTemp);
        return sTemp;
    }
}
