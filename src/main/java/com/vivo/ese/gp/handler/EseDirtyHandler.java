/*
 * Classifies an eSE as clean, dirty or unknown from its CPLC and card replies. check fills the
 * checker list once, takes the first checker whose checkcplc regex matches the whole CPLC, and
 * returns its onCheck result, or -1 when none matches. Three checkers read a 16-bit count through
 * the ISD with 80CAFF2100 and compare it with fixed limits; the fourth sums two counts read with
 * 80CA00C1 and, when nonzero, tries two AID selects. All traffic goes through the given
 * ApduHandler; some helpers close its channel on failure and the 4250 checker closes it when done.
 */
package com.vivo.ese.gp.handler;

import com.cymerio.engineermode.nfc.ApduHandler;
import com.cymerio.engineermode.nfc.Content;
import com.cymerio.engineermode.nfc.SeCardException;
import com.vivo.ese.util.ApduUtil;
import com.vivo.ese.util.LogUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class EseDirtyHandler {
    public static final int ESESTATUS_CLEAN = 0;
    public static final int ESESTATUS_DIRTY = 1;
    public static final int ESESTATUS_UNKNOW = -1;

    /**
     * checkcplc decides whether a checker applies to a CPLC; onCheck runs only on the checker
     * check picks.
     */
    interface IEseDirtyCheck {
        boolean checkcplc(String cplc);
        //return ESESTATUS_CLEAN/ESESTATUS_DIRTY/ESESTATUS_UNKNOW
        int onCheck(ApduHandler apduHandler);
    }

    List<IEseDirtyCheck> mCheckers = new ArrayList<>();

    private void init() {
        // The size guard stops repeated check calls on one instance from adding the four checkers
        // again; list order decides which checker wins.
        if(mCheckers.size() <= 0) {
            mCheckers.add(new Pn80tCheck());
            mCheckers.add(new SamsungCheck());
            mCheckers.add(new Sn100tCheck());
            mCheckers.add(new Sn110tCheck());
        }
    }

    /**
     *
     * @param cplc
     * @param apduHandler
     * @return ESESTATUS_CLEAN/ESESTATUS_DIRTY/ESESTATUS_UNKNOW
     */
    public int check(String cplc, ApduHandler apduHandler) {
        init();
        IEseDirtyCheck sameType = null;
        // The first match wins; the three 4790 patterns differ only in their last six hex digits,
        // and the 4250 pattern accepts any CPLC with that prefix.
        for(IEseDirtyCheck check : mCheckers) {
            if (check.checkcplc(cplc)) {
                sameType = check;
                break;
            }
        }

        if(sameType != null){
            return sameType.onCheck(apduHandler);
        } else {
            // -1 equals ESESTATUS_UNKNOW, so an unrecognised CPLC reads as unknown.
            return -1;
        }
    }

    private int getNxpSdCount(ApduHandler apduHandler) {
        int nCount = 0;
        //选择ISD
        Content mContent = new Content("A000000151000000", "80CAFF2100");
        try {
            apduHandler.executeApdu(mContent);
            // Hex characters 10 to 13 of the result form the count, e.g. 0013 there gives 19.
            nCount = Integer.parseInt(mContent.quickResult().substring(10, 14), 16);
        } catch (Exception e) {
            e.printStackTrace();
           /*出错返回-1
            */
            apduHandler.closeChannel();
            // -1 fails every limit the three count checkers use, so a failed read classifies as
            // dirty.
            return -1;
        }
        return nCount;
    }

    private int getSamsungCount(ApduHandler apduHandler) {
        int nCount = 0;

        Content scp02 = new Content("A000000151000000", "80CA00C1");
        Content scp03 = new Content("A0000003330053440121561126241000", "80CA00C1");

        try {
            apduHandler.executeApduKeep(scp02);
            // Hex characters 4 to 7 of each reply are parsed as a count and masked to the range 0
            // to 0xFFFF.
            int nCountScp02 = Integer.parseInt(scp02.quickResult().substring(4, 8), 16) & 0xFFFF;
            apduHandler.executeApduKeep(scp03);

            int nCountScp03 = Integer.parseInt(scp03.quickResult().substring(4, 8), 16) & 0XFFFF;
            // The sum is shifted left 16 bits, e.g. counts 2 and 1 give 3 << 16 = 196608; onCheck
            // treats only a 0 result as clean.
            int nTempCount = (nCountScp02+nCountScp03) << 16;
            nCount = nTempCount ;
        } catch (Exception e) {
            e.printStackTrace();
            // -1 is nonzero, so a failed read sends onCheck on to the AID select check, never
            // straight to clean.
            nCount = -1;
        }

        return nCount;
    }

    private boolean isVivoAndSnbSDExist(ApduHandler apduHandler) {
        boolean ret = false;
        Content select = new Content();
        // Both SELECT commands share one Content; ret is true only if executeApduKeep returns and
        // isSucceed holds, and a SeCardException gives false.
        select.addCommand(ApduUtil.selectAid("A0000003B0414D53442053425400"));
        select.addCommand(ApduUtil.selectAid("A000005649564F5F414D53443000"));
        try {
            apduHandler.executeApduKeep(select);
            if(select.isSucceed()) ret = true;
        } catch (SeCardException e) {
            e.printStackTrace();
            ret = false;
        }
        LogUtil.log("Exist VIVO and SNB SD: "+ret);
        return ret;
    }

    class Pn80tCheck implements IEseDirtyCheck {

        /**
         * 返回个数不是19则为脏
         * @param apduHandler
         * @return
         */
        @Override
        public int onCheck(ApduHandler apduHandler) {
            int count = getNxpSdCount(apduHandler);
            LogUtil.log("Pn80t, count: "+count);
            // Clean only at exactly 19; any other count, -1 from a failed read included, is dirty.
            return count != 19 ? ESESTATUS_DIRTY : ESESTATUS_CLEAN;
        }

        @Override
        public boolean checkcplc(String cplc) {
            // Pattern.matches needs the whole CPLC to match, so it must start with 4790 and end
            // with 545633.
            return Pattern.matches("^4790.*545633$", cplc);
        }
    }

    class Sn110tCheck implements IEseDirtyCheck {

        private boolean checkDeletedAid(ApduHandler apduHandler) {
            Content mContent = new Content();
            mContent.addCommand("00A4040010A0000003965453000000010150000001");
            try {
                apduHandler.executeApdu(mContent);
            } catch (Exception e) {
                e.printStackTrace();
                apduHandler.closeChannel();
                LogUtil.log("FormatMarkAid not found");
                return false;
            }

            // A select that throws nothing but is not reported as succeeded is handled like a
            // thrown error: channel closed, false returned.
            if(!mContent.isSucceed()){
                apduHandler.closeChannel();
                LogUtil.log("FormatMarkAid not found");
                return false;
            }

            LogUtil.log("FormatMarkAid found");
            return true;
        }

        /**
         * return ESESTATUS_CLEAN/ESESTATUS_DIRTY
         * @param apduHandler
         * @return
         */
        @Override
        public int onCheck(ApduHandler apduHandler) {
            int count = getNxpSdCount(apduHandler);
            LogUtil.log("Sn110t, count: "+count);
            // The count is read before the select, so a failed count read has already closed the
            // channel when checkDeletedAid runs. With the AID found the limit is 19, otherwise 15;
            // e.g. a count of 17 is clean with it and dirty without.
            if(checkDeletedAid(apduHandler)) {
                //如果找到了AID A0000003965453000000010150000001，允许的个数上限为19
                return count >= 0 && count <= 19 ? ESESTATUS_CLEAN : ESESTATUS_DIRTY;
            } else {
                return count >= 0 && count <= 15 ? ESESTATUS_CLEAN : ESESTATUS_DIRTY;
            }
        }

        @Override
        public boolean checkcplc(String cplc) {
            return Pattern.matches("^4790.*355834$", cplc);
        }
    }

    class Sn100tCheck implements IEseDirtyCheck {

        /**
         * 如果0xff2100的返回值不等于15则为脏
         * @param apduHandler
         * @return
         */
        @Override
        public int onCheck(ApduHandler apduHandler) {
            int count = getNxpSdCount(apduHandler);
            LogUtil.log("Sn100t, count: "+count);
            // Clean only at exactly 15; -1 or any other count is dirty.
            return count != 15 ? ESESTATUS_DIRTY : ESESTATUS_CLEAN;
        }

        @Override
        public boolean checkcplc(String cplc) {
            return Pattern.matches("^4790.*354647$", cplc);
        }
    }

    class SamsungCheck implements IEseDirtyCheck {
        /**
         * 计数为0则为干净；否则SNB和VIVO SD都存在则为脏，不存在则未知
         * @param apduHandler
         * @return
         */
        @Override
        public int onCheck(ApduHandler apduHandler) {
            int count = getSamsungCount(apduHandler);
            LogUtil.log("Samsung, count: "+count);
            int ret = ESESTATUS_UNKNOW;
            // A 0 result is clean with no further APDU; any other value, -1 included, is dirty
            // only if the two-AID select succeeds, otherwise unknown.
            if(count == 0) ret = ESESTATUS_CLEAN;
            else {
                ret = isVivoAndSnbSDExist(apduHandler) ? ESESTATUS_DIRTY : ESESTATUS_UNKNOW;
            }
            // Closed here on every path because neither getSamsungCount nor the select helper
            // calls closeChannel.
            apduHandler.closeChannel();
            LogUtil.log("Samsung ese status:"+ret);
            return ret;
        }

        @Override
        public boolean checkcplc(String cplc) {
            // Matches any CPLC that starts with 4250, whatever follows.
            return Pattern.matches("^4250.*", cplc);
        }
    }
}
