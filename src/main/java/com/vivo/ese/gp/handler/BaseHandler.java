/*
 * Template for card work: exec creates a Card, runs the subclass's onExec, then powers off if
 * poweron reported success.
 */
package com.vivo.ese.gp.handler;

import com.vivo.ese.exception.GPError;
import com.vivo.ese.gp.card.Card;
import com.vivo.ese.gp.common.SeCache;

public abstract class BaseHandler {
    protected String cplc;
    public BaseHandler() {
        // The CPLC is read from SeCache once, when the handler is built.
        cplc = SeCache.get().getCplc();
    }

    public int exec() {
        boolean poweronSuc = true;
        int errno = 0;
        Card card = new Card();
        poweronSuc = card.poweron();

        try {
            onExec(card);
        } catch (GPError gpError) {
            gpError.printStackTrace();
            // Only GPError is caught and mapped to -1; 0 means onExec finished.
            errno = -1;
        }

        if(poweronSuc) {
            card.poweroff();
        }

        return errno;
    }

    protected abstract void onExec(Card card) throws GPError;
}
