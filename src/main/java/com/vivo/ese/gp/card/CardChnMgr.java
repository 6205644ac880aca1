/*
 * Lazily builds one OMAPChannel from SeCache's app context and returns that same instance on later
 * calls.
 */
package com.vivo.ese.gp.card;

import com.vivo.ese.gp.common.SeCache;

public class CardChnMgr {
    private static ICardChannel mCurChannel = null;
    public static ICardChannel getChannel(){
        if(mCurChannel == null){
            mCurChannel = new OMAPChannel(SeCache.get().getAppCtx());
        }
        return mCurChannel;
    }
}
