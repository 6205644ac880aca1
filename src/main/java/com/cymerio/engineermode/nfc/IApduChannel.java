/*
 * Channel contract that ApduHandler drives: openChannel takes an AID or "cplc", transmit takes
 * every other command, and closeChannel and release end the session.
 */
package com.cymerio.engineermode.nfc;

public interface IApduChannel {
     void closeChannel();

     String openChannel(String commandApdu)throws SeCardException;

     void release();

     String transmit(String apdu) throws SeCardException;
}
