/*
 * Process-wide singleton holding the app context, the CPLC and a per-AID map of key-set pairs.
 * initAppCtx must run before CardChnMgr first builds its channel, and the CPLC must be set before
 * a BaseHandler is built, since both read the values once.
 */
package com.vivo.ese.gp.common;

import android.content.Context;

import com.vivo.ese.gp.keyset.KeySet;

import java.util.HashMap;
import java.util.Map;

public class SeCache {
    private static SeCache instance = null;
    private Context appCtx;
    private String cplc;
    private Map<String, KeySets> mKeySetmap = new HashMap<>();
    public void initAppCtx(Context ctx){
        appCtx = ctx;
    }


    public static SeCache get()
    {
        // The second null check under the class lock stops two threads from each creating an
        // instance.
        if (instance == null) {
            synchronized (SeCache.class) {
                if (instance == null) {
                    instance = new SeCache();
                }
            }
        }
        return instance;
    }

    public String getCplc() {
        return cplc;
    }

    public void setCplc(String cplc) {
        this.cplc = cplc;
    }

    public Context getAppCtx() {
        return appCtx;
    }

    public void fixKeySetUsage(String aid, int hasputkey){
        KeySets keySets = mKeySetmap.get(aid);
        if(keySets == null) {
            return;
        }
        // Only a positive hasputkey switches the pair: origin key marked 0, new key 1; an AID with
        // no entry is ignored.
        if(hasputkey >0) {
            // switch usage from the original key to the new key
            keySets.originKey.setInuse(0);
            keySets.newKey.setInuse(1);
        }
    }
    class KeySets {
        KeySet originKey;
        KeySet newKey;
    }
}
