package com.vivo.ese.channel;

import com.vivo.ese.exception.SeCardException;

public interface IApduChannel {

    /**
     * Sends one hex APDU on the open channel and returns the hex response.
     */
    String transmit(String apduCommand) throws SeCardException;

    String openChannel(String aid) throws SeCardException;

    void closeChannel();

    void release();
}
