/*
 * Runs an XML script of APDU actions against a secure element. parseXml reads each action element,
 * with its select, key and apdu children, into an ordered map keyed by id. For each action that
 * has commands, onExec selects the target AID and sends the commands in order. When the action
 * asks for a secure channel, keys come from the key's encryption mode, possibly diversified with
 * the SEID taken from the CPLC, and each non-SELECT command is authenticated and MAC-wrapped
 * through a GP instance; otherwise commands go to the card as they are.
 */
package com.vivo.ese.gp;

import android.content.Context;
import android.text.TextUtils;

import com.cymerio.engineermode.nfc.Command;
import com.cymerio.engineermode.nfc.Content;
import com.cymerio.engineermode.nfc.SeCardSdk;
import com.cymerio.engineermode.nfc.SeResult;
import com.vivo.ese.exception.GPError;
import com.vivo.ese.gp.bean.Apduaction;
import com.vivo.ese.gp.bean.Apducmd;
import com.vivo.ese.gp.bean.Apdukey;
import com.vivo.ese.gp.bean.Apduselect;
import com.vivo.ese.gp.card.Card;
import com.vivo.ese.gp.card.RPDU;
import com.vivo.ese.gp.handler.BaseHandler;
import com.vivo.ese.gp.util.CryptoUtil;
import com.vivo.ese.util.AesUtil;
import com.vivo.ese.util.ApduUtil;
import com.vivo.ese.util.LogUtil;
import com.vivo.ese.util.ValueUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.crypto.Cipher;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import vivo.util.VLog;

public class XMLApduExcutor extends BaseHandler {

    private String TAG = "samsung_ese";

    private GP gp;

    private String xmlPath = null;

    private Context context = null;

    /**
     * Key handed to AesUtil.des when the script's key value is stored encrypted (modes 0 and 1).
     */
    private String sign = null;

    /**
     * parseXml starts fresh instances of these for every action it reads.
     */
    private Apduselect apduselect = new Apduselect();
    private Apdukey apdukey = new Apdukey();
    private Apducmd apducmd = new Apducmd();
    private Apduaction apduaction = new Apduaction();

    public XMLApduExcutor(Context c, String path, String s) {
        context = c;
        xmlPath = path;
        sign = s;
    }

    /**
     * Throws GPError when the script cannot be read or has no action, when a key value is empty,
     * when authentication fails, or on the first failed command; actions run one after another, so
     * what earlier actions did on the card stays when a later one fails.
     */
    @Override
    protected void onExec(Card card) throws GPError {

        Map<String, Apduaction> map = parseXml();
        if ((map == null) || map.isEmpty()) {
            throw new GPError("parse file fail");
        }

        String sEnc = null;
        String sMac = null;
        String sDek = null;

        // The CPLC is read once for all actions; only modes 1 and 3 use it, for the SEID.
        String cplc = (String) SeCardSdk.getCplc().getData();

        // Actions run in the order they appear in the file.
        for(String id:map.keySet()){

            // A repeated id replaces the earlier action's content but keeps its original place, as
            // LinkedHashMap does when a key is put again.
            Apduaction mAction = map.get(id);
            Apduselect mSelect = mAction.getApduselect();
            Apdukey mKey = mAction.getApdukey();
            Apducmd mCmd = mAction.getApducmd();

             // An action without apdu elements is skipped whole, including its SELECT of
             // targetAID.
             if(mCmd.getCmdList().size()>0){

                 List<String> cmds = mCmd.getCmdList();

                 Content content = new Content();
                 for(String cmd:cmds){
                     content.addCommand(cmd);
                 }

                 // seResult starts at code 0; a failing command sets 400902 and breaks out, and
                 // the checks after the loop turn that into a GPError.
                 SeResult<Content> seResult = new SeResult<Content>();
                 seResult.setData(content);
                 seResult.setResult_code(0);
                 seResult.setResult_msg("success");

                 // The target application is selected before any command, and so before INITIALIZE
                 // UPDATE when a secure channel follows.
                 card.select(mSelect.getTargetAid());

                 if(mSelect.isBuildsc()){

                         String keys  = mKey.getValue();

                         int encryption = mKey.getEncryption();

                         //密钥对应的密钥版本
                         String keyVer = mKey.getKeyver();

                         // An empty key value throws GPError after the target SELECT but before
                         // any command of this action is sent.
                         if(!(keys.isEmpty())){

                              // Mode 0 splits three dash-separated keys and decrypts each with
                              // sign (2 is Cipher.DECRYPT_MODE); 1 decrypts one master key and
                              // diversifies it; 2 uses three plain keys; 3 diversifies a plain
                              // master key. Any other mode only logs, leaving sEnc, sMac and sDek
                              // as an earlier action set them, or null for the first.
                              switch (encryption){
                                 case 0:
                                     String[] tmpKey = keys.split("-");
                                     // Up to four parts pass and a fourth is ignored; fewer than
                                     // three make the array access below throw
                                     // ArrayIndexOutOfBoundsException.
                                     if(tmpKey.length>4) {
                                         VLog.e(TAG, "the key in xml is illegal");
                                         throw new GPError("the key in xml is illegal");
                                     }
                                     sEnc = AesUtil.des(tmpKey[0], sign, 2);
                                     sMac = AesUtil.des(tmpKey[1], sign, 2);
                                     sDek = AesUtil.des(tmpKey[2], sign, 2);
                                     break;
                                 case 1:
                                     //xml中的密钥已加密，先解密，再以解密后的密钥为基础进行分散
                                     String miKey = AesUtil.des(keys, sign, Cipher.DECRYPT_MODE);
                                     // Key types 1, 2 and 3 diversify the master key into the ENC,
                                     // MAC and DEK keys; see desAlgCommon.
                                     sEnc = desAlgCommon(cplc, miKey, 1);
                                     sMac = desAlgCommon(cplc, miKey, 2);
                                     sDek = desAlgCommon(cplc, miKey, 3);
                                     break;
                                 case 2:
                                     String[] tmpKeyV2 = keys.split("-");
                                     if(tmpKeyV2.length>4) {
                                         VLog.e(TAG, "the key in xml is illegal");
                                         throw new GPError("the key in xml is illegal");
                                     }
                                     sEnc = tmpKeyV2[0];
                                     sMac = tmpKeyV2[1];
                                     sDek = tmpKeyV2[2];
                                     break;
                                 case 3:
                                     sEnc = desAlgCommon(cplc, keys, 1);
                                     sMac = desAlgCommon(cplc, keys, 2);
                                     sDek = desAlgCommon(cplc, keys, 3);
                                     break;
                                 default:
                                     VLog.e(TAG, "the key type in xml is illegal,please check again!");
                             }

                             // Level 01 asks for C-MAC only, so wrap adds a MAC but never encrypts
                             // the data field; this GP instance stays in the field and serves
                             // every command of the action.
                             this.gp = new GP(sEnc, sMac, sDek, keyVer, "01", card);

                         }else{
                             LogUtil.log("the Authentication key is null");
                             throw new GPError("the Authentication key is null");
                         }

                         // A command equal to this string that has no checker skips the status
                         // check.
                         String skipCmd = "FFFFFFFFFF";
                         for (Command command : content.getCommandList()) {

                             String rspApdu;

                             // SELECT by AID goes through card.select unwrapped; the AID starts
                             // after the 5-byte header, that is, after the Lc byte, and is Lc bytes
                             // long, so a trailing Le is left out.
                             if (command.getCommand().toUpperCase().startsWith("00A40400")) {
                                 // Example: 00A4040008A000000151000000 has Lc 08, so the AID is
                                 // characters 10 to 26, A000000151000000, and the trailing 00 is
                                 // cut off; Math.min keeps the end inside a command shorter than
                                 // its Lc claims.
                                 String aid = command.getCommand().substring("00A40400".length() + 2,
                                         Math.min(command.getCommand().length(), "00A40400".length() + 2
                                         + Integer.parseInt(command.getCommand().substring("00A40400".length(), "00A40400".length() + 2), 16) * 2));
                                 rspApdu = card.select(aid).getRPDU();
                             } else{

                                 if(gp == null){
                                     VLog.e(TAG, "gp is null");
                                     return;
                                 }

                                 // auth runs before every non-SELECT command, so each one gets a
                                 // fresh INITIALIZE UPDATE and EXTERNAL AUTHENTICATE with new
                                 // challenges, new session keys and a counter back at zero.
                                 if (!gp.auth()) {
                                     VLog.e(TAG, "gp Authentication is failure!");
                                     throw new GPError("gp Authentication is failure!");
                                 }

                                 // gp.send MAC-wraps the command at level 01 and returns the
                                 // card's response, read as hex through getRPDU.
                                 rspApdu = gp.send(command.getCommand()).getRPDU();
                             }
                             command.setResult(rspApdu);
                             LogUtil.log("apdu rsp :" + rspApdu);
                             // An empty response fails the action; break leaves the remaining
                             // commands unsent.
                             if (TextUtils.isEmpty(rspApdu)) {
                                 seResult.setResult_code(400902);
                                 seResult.setResult_msg("异常错误");
                                 content.setSucceed(false);
                                 break;
                             } else {
                                 // Pattern.matches needs the whole response to match, so a checker
                                 // such as .*9000 accepts any data ending in 9000, while 9000
                                 // alone accepts only a bare status word; with no checker,
                                 // ApduUtil.execSuc decides.
                                 String regex = command.getChecker();
                                 if (!ValueUtil.isEmpty(regex)) {
                                     if (!Pattern.matches(regex, rspApdu)) {
                                         seResult.setResult_code(400902);
                                         seResult.setResult_msg("异常错误");
                                         content.setSucceed(false);
                                         break;
                                     }
                                 } else if (!command.getCommand().equals(skipCmd)) {
                                     if (!ApduUtil.execSuc(rspApdu)) {
                                         seResult.setResult_code(400902);
                                         seResult.setResult_msg("异常错误");
                                         content.setSucceed(false);
                                         break;
                                     }
                                 }

                                 // Progress and success move on only after a command passes, so
                                 // after a break the progress is that of the last command that
                                 // passed.
                                 content.setProgress(command.getProgress());
                                 content.setSucceed(true);
                             }
                         }

                         if (seResult.getResult_code() == 400903) {
                             LogUtil.log(TAG, " because basic channel in use,shutdown seservice ");
                             return;
                         }

                         if (seResult.getResult_code() == 400925) {
                             LogUtil.loge(TAG, " because service not connected to system,shutdown seservice ");
                             return;
                         }
                         // A failed command set 400902 above; its message becomes the GPError,
                         // which also stops the later actions.
                         if (seResult.getResult_code() == 400902) {
                             throw new GPError(seResult.getResult_msg());
                         }
                         LogUtil.log("return SeResult");
                     }else {

                         // Without a secure channel, commands other than SELECT go straight to the
                         // card with no authentication and no MAC, under the same response checks
                         // as above.
                         for (Command command : content.getCommandList()) {

                             String rspApdu;
                             if (command.getCommand().toUpperCase().startsWith("00A40400")) {
                                 String aid = command.getCommand().substring("00A40400".length() + 2,
                                         Math.min(command.getCommand().length(), "00A40400".length() + 2
                                         + Integer.parseInt(command.getCommand().substring("00A40400".length(), "00A40400".length() + 2), 16) * 2));
                                 RPDU rpdu = card.select(aid);
                                 rspApdu = rpdu.getRPDU();
                             } else {
                                 RPDU rpdu = card.send(command.getCommand());
                                 rspApdu = rpdu.getRPDU();
                             }
                             command.setResult(rspApdu);
                             LogUtil.log("apdu rsp :" + rspApdu);
                             if (TextUtils.isEmpty(rspApdu)) {
                                 seResult.setResult_code(400902);
                                 seResult.setResult_msg("异常错误");
                                 content.setSucceed(false);
                                 break;
                             } else {
                                 String regex = command.getChecker();
                                 if (!ValueUtil.isEmpty(regex)) {
                                     if (!Pattern.matches(regex, rspApdu)) {
                                         seResult.setResult_code(400902);
                                         seResult.setResult_msg("异常错误");
                                         content.setSucceed(false);
                                         break;
                                     }
                                 } else if (!command.getCommand().equals("FFFFFFFFFF")) {
                                     if (!ApduUtil.execSuc(rspApdu)) {
                                         seResult.setResult_code(400902);
                                         seResult.setResult_msg("异常错误");
                                         content.setSucceed(false);
                                         break;
                                     }
                                 }
                                 content.setProgress(command.getProgress());
                                 content.setSucceed(true);
                             }
                         }

                         if (seResult.getResult_code() == 400903) {
                             LogUtil.log(TAG, " because basic channel in use,shutdown seservice ");
                             return;
                         }

                         if (seResult.getResult_code() == 400925) {
                             LogUtil.loge(TAG, " because service not connected to system,shutdown seservice ");
                             return;
                         }
                         if (seResult.getResult_code() == 400902) {
                             throw new GPError(seResult.getResult_msg());
                         }
                     }
             }
        }

    }

    /**
     * Pull-parses the script: an action start tag resets the four holder objects, select, key and
     * apdu tags fill them from attributes, and the action end tag stores the action under its id.
     * Returns null when the file is missing or reading or parsing fails, and an empty map when no
     * action element closes. Namespace processing is off, so a prefixed tag name does not match;
     * unknown tags and attributes are ignored.
     */
    protected Map<String, Apduaction> parseXml() {
        File file = new File(xmlPath);

        if (file.exists()) {

            try {
                InputStreamReader reader = new FileReader(file);

                XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                XmlPullParser parser = factory.newPullParser();
                parser.setInput(reader);
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                int event = parser.getEventType();
                List<String> apduList = new ArrayList<>();
                String tmpCmd;
                Map<String, Apduaction> map = new LinkedHashMap<>();
                while (event != XmlPullParser.END_DOCUMENT) {
                    switch (event) {
                        case XmlPullParser.START_TAG:
                            String tag = parser.getName();
                            if ("action".equals(tag)) {
                                apduaction = new Apduaction();
                                apduselect = new Apduselect();
                                apdukey = new Apdukey();
                                apducmd = new Apducmd();
                                // A new list for each action keeps one action's commands out of
                                // the next.
                                apduList = new ArrayList<>();
                                apducmd.setCmdList(apduList);
                                for (int i = 0; i < parser.getAttributeCount(); i++) {
                                    if ("description".equals(parser.getAttributeName(i))) {
                                        apduaction.setDescription(parser.getAttributeValue(i));
                                    }
                                    if ("id".equals(parser.getAttributeName(i))) {
                                        apduaction.setId(parser.getAttributeValue(i));
                                    }
                                }
                            } else if ("select".equals(tag)) {
                                for (int i = 0; i < parser.getAttributeCount(); i++) {
                                    if ("buildsc".equals(parser.getAttributeName(i))) {
                                        // Boolean.valueOf gives true only for true in any letter
                                        // case; any other value means no secure channel.
                                        apduselect.setBuildsc(Boolean.valueOf(parser.getAttributeValue(i)));
                                    }
                                    if ("targetAID".equals(parser.getAttributeName(i))) {
                                        apduselect.setTargetAid(parser.getAttributeValue(i));
                                    }
                                }
                            } else if ("key".equals(tag)) {
                                for (int i = 0; i < parser.getAttributeCount(); i++) {
                                    if ("encryption".equals(parser.getAttributeName(i))) {
                                        // A non-numeric encryption value throws
                                        // NumberFormatException, which none of the catches below
                                        // handle, so it leaves parseXml.
                                        apdukey.setEncryption(Integer.valueOf(parser.getAttributeValue(i)));
                                    }
                                    if ("value".equals(parser.getAttributeName(i))) {
                                        apdukey.setValue(parser.getAttributeValue(i));
                                    }
                                    if ("keyver".equals(parser.getAttributeName(i))) {
                                        apdukey.setKeyver(parser.getAttributeValue(i));
                                    }
                                }
                            } else if ("apdu".equals(tag)) {
                                for (int i = 0; i < parser.getAttributeCount(); i++) {
                                    if ("cmd".equals(parser.getAttributeName(i))) {
                                        tmpCmd = parser.getAttributeValue(i);
                                        // Each apdu element adds its cmd in document order, so
                                        // several apdu elements make up one action's command
                                        // sequence.
                                        apduList.add(tmpCmd);
                                    }
                                }
                                apducmd.setCmdList(apduList);
                            }
                            break;
                        case XmlPullParser.END_TAG:
                            if ("action".equals(parser.getName())) {
                                apduaction.setApduselect(apduselect);
                                apduaction.setApdukey(apdukey);
                                apduaction.setApducmd(apducmd);
                                // The holders are attached only here, so an action's content
                                // counts only once its element closes.
                                map.put(apduaction.getId(), apduaction);
                            }
                            break;
                        default:
                            break;
                    }
                    event = parser.next();
                }

                return map;
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (XmlPullParserException e) {
                e.printStackTrace();
            }

        }

        return null;

    }


    /**
     * For keytype 2, the SEID is CPLC hex characters 24 to 36 (bytes 12 to 17), and the data
     * becomes SEID, F002, SEID, 0F02: 32 hex digits, or 16 bytes, two 3DES blocks, encrypted in
     * ECB mode under the given key to give the diversified key.
     */
    private String desAlgCommon(String cplc, String key, int keytype){
        // 从CPLC中截取6字节的SEID
        String seid = cplc.substring(24,36);
        // 拼接规则：SEID[6Byte]+"F00"+keytype+SEID[6Byte]+"0F0"+keytype，然后做3DES加密处理
        String sFormat = "%sF00" + keytype + "%s0F0" + keytype;
        String data = String.format(sFormat, seid, seid);
        String result = encryptBySoft(key, data);
        return result;
    }


    /**
     * Returns null when encryption throws, after only logging it; a null key then makes GP's
     * session-key step return an empty cryptogram, so authentication ends in GPError.
     */
    private String encryptBySoft(String key, String data) {
        String result = null;
        try {
            result = CryptoUtil.encryptByECB3Des(key, data);
        } catch (Exception e) {
            LogUtil.loge(TAG, "encryptBySoft()." + e);
        }
        return result;
    }



}
