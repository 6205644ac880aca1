/*
 * Reads the modem's band-capability masks through a reflective telephony call and turns them into
 * a comma-separated list of supported radio bands. loadBandInfo drives the flow:
 * start_read_more_nv asks sendMiscInfo for a hex string, decodes 100 bytes, and
 * analysis_read_more_nv slices them into mask pairs per technology for two subscriptions. The
 * build methods report a band only when its bit is set in both masks of a pair. For subscription 0
 * they store the trimmed text in the *_STR fields and the bandInfos map, while subscription 1 is
 * only logged. filterBandInfo then joins those fields, keeps entries found in the inherited
 * supported list, and hands the result to the inherited callback.
 */
package com.cymerio.engineermode.utils;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.cymerio.engineermode.AppFeature;
import com.cymerio.engineermode.verifytest.interference.BaseBandInfo;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class BandInfo extends BaseBandInfo{
    private final String TAG = "BandInfo";

    /**
     * Command id that start_read_more_nv passes to sendMiscInfo, together with
     * MISC_INFO_DEFAULT_SEND_BUFFER as the payload, to request the band masks.
     */
    public static final int MISC_INFO_BAND_INFO_REQUEST = 32;
    public static final String MISC_INFO_DEFAULT_SEND_BUFFER = "empty";
    /**
     * Subscription 0 results. Each stays null until its build method runs, then holds the band
     * list without a trailing comma, or an empty string when no band matched.
     */
    String CDMA_STR = null,GSM_STR = null,LTE_STR = null;
    private final int  SUB0 = 0 ,  SUB1 =1;
    String TD_SCDMA_STR = null,W_CDMA_STR = null;
    /**
     * Maps "LTE", "TD-SCDMA", "W-CDMA", "CDMA" and "GSM" to their band lists, written only for
     * subscription 0 and only when the list is non-empty.
     */
    private HashMap<String,String> bandInfos = null;

    /**
     * Eight-byte mask slices for subscription 0. The build methods shift some of their bytes in
     * place, so those bytes are spent after one pass.
     */
    private byte[] mNv65633,mNv6828,mNv68468,mNv67311,mNv1877,mNv441_946_2954;

    /**
     * Subscription 1 slices. The 68468, 6828 and 1877 ones receive the same bytes as their
     * subscription 0 twins, while the other three come from their own offsets.
     */
    private byte[] mNv65633_sub1,mNv6828_sub1,mNv68468_sub1,mNv67311_sub1,mNv1877_sub1,mNv441_946_2954_sub1;

    Context mContext = null;

    public BandInfo(Context context) {
        mContext = context;
        bandInfos = new HashMap<>();
    }

    /**
     * Expects at least 74 bytes and does nothing but allocate zeroed arrays unless the first two
     * bytes are 0x7e, 0x7d. In that case every *_STR field keeps its earlier value.
     */
    private void analysis_read_more_nv(byte[] buffer){
        int i ;
        LogUtil.d(TAG,"buffer[0]="+buffer[0]+",,,buffer [1]="+buffer[1]);
        mNv6828 = new byte[4*2];
        mNv1877 = new byte[4*2];
        mNv65633 = new byte[4*2];
        mNv68468 = new byte[4*2];
        mNv67311 = new byte[4*2];
        mNv441_946_2954 = new byte[4*2];

        mNv6828_sub1 = new byte[4*2];
        mNv1877_sub1 = new byte[4*2];
        mNv68468_sub1 = new byte[4*2];
        mNv65633_sub1 = new byte[4*2];
        mNv67311_sub1 = new byte[4*2];
        mNv441_946_2954_sub1 = new byte[4*2];
        if((byte)0x7e==(byte)buffer[0] && (byte)0x7d == (byte)buffer[1]){
            // Layout by byte index: 2-9 65633, 10-17 68468, 18-25 67311, 26-33 6828, 34-41 1877,
            // 42-49 441_946_2954, 50-57 65633_sub1, 58-65 67311_sub1, 66-73 441_946_2954_sub1.
            // Bytes 74 and later are ignored. For example, buffer[12] lands in mNv68468[2].
            for(i=2;i<75-1;i++){
                if(i<10){
                    mNv65633[i-2]= buffer[i];
                }else if(i<18){
                    mNv68468[i-10]= buffer[i];
                    mNv68468_sub1[i-10]= buffer[i];
                }else if(i<26){
                    mNv67311[i-18]= buffer[i];
                }else if(i<34){
                    mNv6828[i-26]= buffer[i];
                    mNv6828_sub1[i-26]= buffer[i];
                }else if(i<42){
                    mNv1877[i-34]= buffer[i];
                    mNv1877_sub1[i-34]= buffer[i];
                }else if(i<50){
		    LogUtil.d(TAG,"mNv441_946_2954  buffer["+i+"] int  = "+(int)buffer[i]+"   unsignedint  "+(buffer[i] & 0xff));
                    mNv441_946_2954[i-42]=buffer[i];
                }else if(i<58){
		    LogUtil.d(TAG,"mNv65633_sub1  buffer["+i+"] int  = "+(int)buffer[i]+"   unsignedint  "+(buffer[i] & 0xff));
                    mNv65633_sub1[i-50]= buffer[i];
                }else if(i<66){
		    LogUtil.d(TAG,"mNv67311_sub1  buffer["+i+"] int  = "+(int)buffer[i]+"   unsignedint  "+(buffer[i] & 0xff));
                    mNv67311_sub1[i-58]= buffer[i];
                }else{
		    LogUtil.d(TAG,"mNv441_946_2954_sub1  buffer["+i+"] int  = "+(int)buffer[i]+"   unsignedint  "+(buffer[i] & 0xff));
                    mNv441_946_2954_sub1[i-66]=buffer[i];
                }
            }

            // Each slot has its own array, so the in-place shifting done for subscription 0 leaves
            // the subscription 1 copies intact.
            buildLteBand(mNv6828,mNv65633,SUB0);

            buildTdsBand(mNv68468,mNv67311,SUB0);

            buildWcdmaCdmaGSmBand(mNv1877,mNv441_946_2954,SUB0);

            buildLteBand(mNv6828_sub1,mNv65633_sub1,SUB1);

            buildTdsBand(mNv68468_sub1,mNv67311_sub1,SUB1);

            buildWcdmaCdmaGSmBand(mNv1877_sub1,mNv441_946_2954_sub1,SUB1);
        }
    }

    /**
     * Walks 64 mask bits, least significant first within each byte, and numbers them as LTE bands
     * 1 to 64. If byte 0 is 0x05 in both masks, bits 0 and 2 match, giving "LTE-B1,LTE-B3". Both
     * argument arrays are left shifted out on return.
     */
    private void buildLteBand (byte[] nv6828, byte[] nv65633,int sub){
        byte[]Nv6828,Nv65633;
        Nv6828=nv6828;
        Nv65633=nv65633;
        int j, tmp,i=1;
        byte b1,b2;
        StringBuffer lteband = new StringBuffer();
        for(tmp = 0; tmp<8; tmp++){
            for(j = 0;j<8;j++,i++){
                b1=(byte) (Nv6828[tmp]&0x01);
                b2=(byte) (Nv65633[tmp]&0x01);
                if (0 != (b1&b2)){
                    lteband.append("LTE-B").append(i).append(",");
                }
                LogUtil.d(TAG,"lteband = "+lteband.toString());
                // Arithmetic shift on a byte: after j shifts the low bit is still original bit j,
                // so sign extension of negative bytes does not change which bands are found.
                Nv6828[tmp]>>=1;
                Nv65633[tmp]>>=1;
            }
        }
        if(sub == SUB0){
            LogUtil.d(TAG,"LTE:\n"+lteband.toString());

            LTE_STR = lteband.toString();
            // Drops the trailing comma, so "LTE-B1,LTE-B3," becomes "LTE-B1,LTE-B3". An empty
            // result is stored as "" and left out of the map.
            if(LTE_STR!= null && LTE_STR.length()!=0){
                LTE_STR = LTE_STR.substring(0,LTE_STR.length()-1);
                bandInfos.put("LTE",LTE_STR);
            }
        }else if(SUB1 == sub){
            LogUtil.d(TAG,"LTE_SUB1:\n"+lteband.toString());
        }
    }

    /**
     * Same walk as buildLteBand, but numbering starts at 34, so bit 0 of byte 0 is TD-SCDMA-B34
     * and bit 5 of byte 0 is TD-SCDMA-B39.
     */
    private void buildTdsBand(byte[] nv68468, byte[] nv67311,int sub) {
        byte[]Nv68468,Nv67311;
        Nv68468=nv68468;
        Nv67311=nv67311;
        int j, tmp,i=34;
        byte b1,b2;
        StringBuffer tdsband = new StringBuffer();
        for(tmp = 0; tmp<8; tmp++){
            for(j = 0;j<8;j++,i++){
                b1=(byte) (Nv68468[tmp]&0x01);
                b2=(byte) (Nv67311[tmp]&0x01);
                if (0 != (b1&b2)){
                    tdsband.append("TD-SCDMA-B").append(i).append(",");
                }
                LogUtil.d(TAG,"tdsband = "+tdsband.toString());
                Nv68468[tmp]>>=1;
                Nv67311[tmp]>>=1;
            }
        }
        if(sub == SUB0){
            LogUtil.d(TAG,"TDS:\n"+tdsband.toString());

            TD_SCDMA_STR = tdsband.toString();
            if(TD_SCDMA_STR!= null && TD_SCDMA_STR.length()!=0){
                TD_SCDMA_STR = TD_SCDMA_STR.substring(0,TD_SCDMA_STR.length()-1);
                bandInfos.put("TD-SCDMA",TD_SCDMA_STR);
            }
        }else if(SUB1 == sub){
            LogUtil.d(TAG,"TDS_SUB1:\n"+tdsband.toString());
        }
    }

    private void buildWcdmaCdmaGSmBand(byte[] nv1877, byte[] nv441_946_2954,int sub){
        boolean gsm900flag=false,cdmaflag=false;
        byte[]Nv1877,Nv441_946_2954;
        Nv1877=nv1877;
        Nv441_946_2954=nv441_946_2954;
        int j;
        byte b1,b2;
        StringBuffer gsmband = new StringBuffer();
        StringBuffer cdmaband = new StringBuffer();
        StringBuffer wcdmaband = new StringBuffer();
        // Byte 0: bits 0 and 1 both mean CDMA BC0, and bit 7 is GSM1800. The byte is shifted in
        // place as it is read.
        for(j = 0;j<8;j++){
            b1=(byte) (Nv1877[0]&0x01);
            b2=(byte) (Nv441_946_2954[0]&0x01);

            if (0 != (b1&b2)){
                switch(j){
                case 0:
                    cdmaflag=true;
                    break;
                case 1:
                    cdmaflag=true;
                    break;
                case 7:
                    gsmband.append("GSM1800,"); //DCS 1800
                    break;
                default:
                    break;
                }
            }
            Nv1877[0] >>=1;
            Nv441_946_2954[0]>>=1;
        }
        // Byte 2, read from bit 0 upward: bit 3 GSM850, bit 4 GSM900, bit 5 GSM1900, bit 6
        // W-CDMA-B1, bit 7 W-CDMA-B2. Because j rises, GSM850 is appended before GSM1900.
        for(j = 0;j<8;j++){
            b1=(byte) (Nv1877[2] &0x01);
            b2=(byte) (Nv441_946_2954[2]&0x01);
            if (0 != (b1&b2)){
                switch(j){
                case 7:
                    wcdmaband.append("W-CDMA-B2,");
                    break;
                case 6:
                    wcdmaband.append("W-CDMA-B1,");
                    break;
                case 5:
                    gsmband.append("GSM1900,"); //PCS 1900
                    break;
                case 3:
                    gsmband.append("GSM850,"); //GSM 850
                    break;
                case 4:
                    gsm900flag=true;//EGSM 900
                    break;
                default:
                    break;
                }
            }
            Nv1877[2]>>=1;
            Nv441_946_2954[2]>>=1;

        }
        // Byte 1 is tested directly without shifting. Either of its low two bits marks GSM900.
        b1=(byte) (Nv1877[1]&0x01);
        b2=(byte) (Nv441_946_2954[1]&0x01); // EGSM 900
        if (0 != (b1&b2)){
            gsm900flag=true;
        }
        b1=(byte) ((Nv1877[1]>>1)&0x01);
        b2=(byte) ((Nv441_946_2954[1]>>1)&0x01); // EGSM 900
        if (0 != (b1&b2)){
            gsm900flag=true;
        }
        // Reads bit 2 of byte 3 for W-CDMA-B5. Bytes 1, 3 and 6 are never shifted, so these
        // single-bit reads see the original values.
        b1=(byte) ((Nv1877[5-2]>>(1+1))&0x01);
        b2=(byte) ((Nv441_946_2954[5-2]>>(1+1))&0x01);
        LogUtil.d(TAG,"b1 "+(5-2)+"="+b1+" b2 "+(5-2)+"="+b2);
        LogUtil.d(TAG,"b1&b2  "+(b1&b2));
        if (0 != (b1&b2)){
            wcdmaband.append("W-CDMA-B5,");
        }
        // Bit 1 of byte 6 marks W-CDMA-B8.
        b1=(byte) ((Nv1877[10-4]>>1)&0x01);
        b2=(byte) ((Nv441_946_2954[10-4]>>1)&0x01);
        LogUtil.d(TAG,"b1 "+(10-4)+"="+b1+" b2 "+(10-4)+"="+b2);
        LogUtil.d(TAG,"b1&b2  "+(b1&b2));

        if (0 != (b1&b2)){
            wcdmaband.append("W-CDMA-B8,");
        }
        // Added through flags so each appears once even when several bits match, and always at the
        // end of its list, for example "GSM1800,GSM850,GSM900".
        if(cdmaflag){
            cdmaband.append("BC0,");
        }
        if(gsm900flag){
            gsmband.append("GSM900,");
        }

        LogUtil.d(TAG,"wcdmaband = "+wcdmaband.toString());
        // These fields and map entries are written for SUB0 only. SUB1 is only logged.
        if(sub == SUB0){
        W_CDMA_STR = wcdmaband.toString();
        if(W_CDMA_STR != null && W_CDMA_STR.length()!=0){
            W_CDMA_STR =W_CDMA_STR.substring(0, W_CDMA_STR.length()-1);
            bandInfos.put("W-CDMA",W_CDMA_STR);
        }

        LogUtil.d(TAG,"cdmaband = "+cdmaband.toString());
        CDMA_STR = cdmaband.toString();
        if(CDMA_STR != null && CDMA_STR.length()!=0){
            CDMA_STR = CDMA_STR.substring(0,CDMA_STR.length()-1);
            bandInfos.put("CDMA",CDMA_STR);
        }

        LogUtil.d(TAG,"gsmband = "+gsmband.toString());
        GSM_STR = gsmband.toString();
        if(GSM_STR != null && GSM_STR.length()!=0){
            GSM_STR = GSM_STR.substring(0, GSM_STR.length()-1);
            bandInfos.put("GSM",GSM_STR);
        }
        }

        if(sub == SUB0){
            LogUtil.d(TAG,"GSM:\n"+gsmband.toString());
            LogUtil.d(TAG,"WCDMA:\n"+wcdmaband.toString());
            LogUtil.d(TAG,"CDMA:\n"+cdmaband.toString());
        }else if(SUB1 == sub){
            LogUtil.d(TAG,"GSM_SUB1:\n"+gsmband.toString());
            LogUtil.d(TAG,"WCDMA_SUB1:\n"+wcdmaband.toString());
            LogUtil.d(TAG,"CDMA_SUB1:\n"+cdmaband.toString());
        }
    }


    /**
     * Fetches the masks for subscription 0 only. Both subscriptions' data are expected in this one
     * response.
     */
    private void start_read_more_nv() {
        byte[] result =null;
        String  str=null;
        int tmp=0;
        str = sendMiscInfo(SUB0,MISC_INFO_BAND_INFO_REQUEST, MISC_INFO_DEFAULT_SEND_BUFFER);

        // 100 bytes need 200 hex characters. Characters past the first 200 are ignored, and a
        // shorter or null reply skips decoding entirely.
        if(str== null||str.length()< 200){
            LogUtil.d(TAG,"start_read_more_nv err  result=  "+str);
        } else {
            LogUtil.d(TAG,"start_read_more_nv     str=  "+str);
            result = new byte[100];
            int index=0;
            for(tmp=0; tmp<100; tmp++){
                String temp = str.substring(index,index +2);
                // Two hex digits per byte: "ff" parses to 255 and narrows to -1, "7e" to 126. A
                // non-hex pair throws NumberFormatException, which is not caught here.
                result[tmp] = Integer.valueOf(temp, 16).byteValue();
                LogUtil.d(TAG,"start_read_more_nv     result["+tmp+"] = "+Integer.toHexString(result[tmp])   +" value: "+result[tmp]);
                index+=2;
            }
            analysis_read_more_nv(result);
        }
    }

    /**
     * Works from the *_STR fields, so it reflects the latest completed read. It removes every
     * entry not present verbatim in mSupportBandList, then delivers what remains to
     * mResultCallBack if one is set.
     */
    public void filterBandInfo() {
        // This local list shadows the bandInfos map field.
        List<String> bandInfos = getBandList(getBandInfoStr());
        Iterator<String> bandInfoIterator = bandInfos.iterator();
        while (bandInfoIterator.hasNext()){
            if(!mSupportBandList.contains(bandInfoIterator.next())){
                bandInfoIterator.remove();
            }
        }
        if (mResultCallBack != null) {
            mResultCallBack.onResult(bandInfos);
        }
    }

    /**
     * Joins the groups in the order GSM, CDMA, TD-SCDMA, W-CDMA, LTE. Every group after GSM gets a
     * leading comma whether or not an earlier group was added, and two WiFi entries are always
     * appended last. Example: "GSM900,BC0,...,2.4 G WiFi,5.8 G WiFi".
     */
    public String getBandInfoStr() {
        StringBuilder strBuilder = new  StringBuilder();
        if(GSM_STR!=null){
            strBuilder.append(GSM_STR);
        }
        if(CDMA_STR != null){
            strBuilder.append(",");
            strBuilder.append(CDMA_STR);
        }
        if(TD_SCDMA_STR!=null){
            strBuilder.append(",");
            strBuilder.append(TD_SCDMA_STR);
        }
        if(W_CDMA_STR!=null){
            strBuilder.append(",");
            strBuilder.append(W_CDMA_STR);
        }
        if(LTE_STR!=null){
            strBuilder.append(",");
            strBuilder.append(LTE_STR);
        }
        // Adds two fixed 5G combination entries when the app's 5G feature flag is set.
        if(AppFeature.BBK_5G_SUPPORT){
            strBuilder.append(",");
            strBuilder.append("DC_3-n41,DC_3-n78");
        }
        strBuilder.append(",").append("2.4 G WiFi,5.8 G WiFi");
        LogUtil.d(TAG," getBandInfo : "+strBuilder.toString());
        return strBuilder.toString();
    }

    /**
     * Reading must come first because filterBandInfo only uses the fields that the read fills. If
     * the read fails, the filter still runs on the old or null fields.
     */
    @Override
    public void loadBandInfo() {
        start_read_more_nv();
        filterBandInfo();
    }

    /**
     * Builds a hidden telephony parameter object by reflection, calls the modem request through
     * the ITelephony binder, and returns its "response" string. Any exception along the chain is
     * printed and "" is returned, which start_read_more_nv treats as too short.
     */
    public String sendMiscInfo(int phoneId, int commandId, String buffer){
        String result="";
        int num = 0;
        Class clazz_VivoTelephoneApiParams = null;
        try {
            // Loads the class by name at run time, so a platform without it ends in the catch
            // block.
            clazz_VivoTelephoneApiParams= Class.forName("com.android.internal.telephony.VivoTelephonyApiParams");
            Constructor con = clazz_VivoTelephoneApiParams.getConstructor(String.class);
            String api_tag = "API_TAG_sendMiscInfo";
            Object params = con.newInstance(api_tag);
            Method m= clazz_VivoTelephoneApiParams.getDeclaredMethod("put",String.class,Object.class);
            m.invoke(params, "phoneId",phoneId);
            m.invoke(params, "commandId",commandId);
            m.invoke(params, "buffer",buffer);
            LogUtil.d(TAG,"sendmiscinfo  phoneId="+phoneId+",commandId="+commandId+",buffer="+buffer);
            // getITelephony is not public, so setAccessible is needed before invoking it.
            Method method = TelephonyManager.class.getDeclaredMethod("getITelephony", new Class<?>[] {});
            method.setAccessible(true);
            TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
            Object mITelephony = method.invoke(tm, new Object[] {});
            Object resultobj = null;
            Class<?> mITelephonyClass = mITelephony.getClass();
            Method mVivoTelephonyApi =mITelephonyClass.getMethod("vivoTelephonyApi",clazz_VivoTelephoneApiParams);
            resultobj=mVivoTelephonyApi.invoke(mITelephony, params);
            Method mGetAsObject = resultobj.getClass().getMethod("getAsObject", String.class);
            // The cast may yield null, which start_read_more_nv also rejects.
            result = (String) mGetAsObject.invoke(resultobj, "response");
        } catch (Exception e) {
            e.printStackTrace();
        }
        LogUtil.d(TAG,"1019 sendmiscinfo num :"+num+",result="+result);
        return result;
    }


}
