/*
 * Switches an audio effect on or off and reads its state back through AudioManager parameter
 * strings, using one of two protocols picked by AppFeature.getSolution(). For "QCOM", the state is
 * a little-endian int encoded as padding-free Base64 inside a fixed set of calibration key/value
 * pairs. Writing and reading share the static helpers b64encode, getValueByKey and
 * getDecodedParams. For other solutions a single "VAFX_SP_Enable=0|1" pair is written and parsed.
 */
package com.cymerio.engineermode.audio;

import android.content.Context;
import android.media.AudioManager;
import android.util.Base64;

import com.cymerio.engineermode.AppFeature;
import com.cymerio.engineermode.utils.LogUtil;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.StringTokenizer;

public class VafxspSwitch {
    private static final String TAG = "VafxspSwitch";
    private static final String TAG_VAFXSP_ENABLE="VAFX_SP_Enable";
    private AudioManager mAM = null;

    public VafxspSwitch(Context context){
        mAM = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    /*Creates base64 encoded kvpair values*/
    public static String b64encode(int params) {
        // Packs the int as four little-endian bytes. For example, 1 becomes 01 00 00 00, which
        // encodes to "AQAAAA" because padding and line wrapping are turned off.
        ByteBuffer byteParams = ByteBuffer.allocateDirect(4);
        byteParams.order(ByteOrder.LITTLE_ENDIAN);
        byteParams.putInt(params);
        byte [] bparams = new byte [4];
        for(int i=0; i <4 ; i++)
            bparams[i] = byteParams.get(i);
        return Base64.encodeToString(bparams, Base64.NO_PADDING | Base64.NO_WRAP);
    }

    /*Get back the values from base64 encoded decoded value*/
    public static int[] getDecodedParams(String keyvalue) {
        byte [] decParams = Base64.decode(keyvalue,Base64.NO_PADDING | Base64.NO_WRAP);
        ByteBuffer byteParams = ByteBuffer.allocateDirect(decParams.length);
        byteParams.order(ByteOrder.LITTLE_ENDIAN);
        // The array has one slot per decoded byte, but each int uses four bytes, so only the first
        // length/4 slots are filled and the rest stay 0.
        int[] iParams = new int[decParams.length];
        byteParams.put(decParams);
        int len = 0;
        // Reads an int at every fourth byte offset using absolute gets, so the buffer position
        // after put() does not matter.
        for(int i=0; i< byteParams.limit(); i+=4) {
            iParams[len] = byteParams.getInt(i);
            len = len + 1;
        }
        return iParams;
    }

    /*Get the value for a key from a semicolon-separated key=value list*/
    public static String getValueByKey(String key, String keyValuePairs){
        // Keys are matched case-insensitively and the first match wins. Only the text between the
        // first and second '=' is returned, so a value must not contain '='; the padding-free
        // output of b64encode meets this. For example, key "cal_data" in "a=1;cal_data=AQAAAA"
        // gives "AQAAAA".
        String[] sparams = keyValuePairs.split(";");
        for(int i = 0; i < sparams.length; i++) {
            String[] res = sparams[i].split("=");
            if(res != null && res.length > 1) {
                if(res[0].equalsIgnoreCase(key))
                    return res[1];
            }
        }
        return "";
    }

    public void enableSPAudioFX(boolean en){
        // The QCOM path writes the calibration pairs with a value of 1 or 0, and other solutions
        // set the single enable key.
        if("QCOM".equals(AppFeature.getSolution())) {
            if (en) {
                SendAcdb(1);
            } else {
                SendAcdb(0);
            }
        } else {
            mAM.setParameters(TAG_VAFXSP_ENABLE+"="+(en?1:0));
        }
    }

    private void SendAcdb(int va){
        // key1 and key2 differ only in cal_persist (0, then 1); each ends with "cal_data=" so the
        // encoded value can be appended.
        String key1 =
                "cal_persist=0"+";"+
                "cal_devid=2"+";"+
                "cal_apptype=0x00011130"+";"+
                "cal_caltype=0"+";"+
                "cal_samplerate=48000"+";"+
                "cal_topoid=0x10023001"+";"+
                "cal_moduleid=0x10021001"+";"+
                "cal_paramid=0x10020000"+";"+
                "cal_data=";
        String key2 =
                "cal_persist=1"+";"+
                "cal_devid=2"+";"+
                "cal_apptype=0x00011130"+";"+
                "cal_caltype=0"+";"+
                "cal_samplerate=48000"+";"+
                "cal_topoid=0x10023001"+";"+
                "cal_moduleid=0x10021001"+";"+
                "cal_paramid=0x10020000"+";"+
                "cal_data=";
        String value = b64encode(va);

        LogUtil.d(TAG, va+" b64encode> "+value);

        key1+=value;
        key2+=value;

        // Both variants are sent, in order; the read in isSPAudioFXEnabled queries only the
        // cal_persist=1 set.
        mAM.setParameters(key1);
        mAM.setParameters(key2);
    }

    public boolean isSPAudioFXEnabled() {
        try {
            if("QCOM".equals(AppFeature.getSolution())){
                String result = mAM.getParameters("cal_persist=1"+";"+
                        "cal_devid=2"+";"+
                        "cal_apptype=0x00011130"+";"+
                        "cal_caltype=0"+";"+
                        "cal_samplerate=48000"+";"+
                        "cal_topoid=0x10023001"+";"+
                        "cal_moduleid=0x10021001"+";"+
                        "cal_paramid=0x10020000"+";"+
                        "cal_data");
                // Enabled only when the first decoded int is exactly 1, which matches SendAcdb(1).
                int[] ret = getDecodedParams(getValueByKey("cal_data",result));
                if(ret[0]==1){
                    return true;
                }else{
                    return false;
                }
            } else {
                String result = mAM.getParameters(TAG_VAFXSP_ENABLE);
                // A reply such as "VAFX_SP_Enable=1" splits into two tokens and returns true. The
                // tag comparison is case-sensitive, and any token count other than two gives
                // false.
                StringTokenizer st = new StringTokenizer(result, "=");
                if (st.countTokens() != 2) {
                    //Expected two tokens, malformated string
                    LogUtil.d(TAG, "isSPAudioFXEnabled: malformated string " + result);
                } else {
                    String tag = st.nextToken();
                    if (tag.equals(TAG_VAFXSP_ENABLE)) {
                        String value = st.nextToken();
                        return (1 == Integer.parseInt(value) ? true : false);
                    }
                }
                return false;
            }
        } catch (Exception e){
            e.printStackTrace();
            return false;
        }
    }
}
