/*
 * Card channel contract: power on, close, and exchange hex APDU strings.
 */
package com.vivo.ese.gp.card;

public interface ICardChannel {
    boolean poweron();
    void close();
    String transmit(String apdu);
}
