package com.vivo.ese.channel;

import android.content.Context;

import com.vivo.ese.bean.Content;
import com.vivo.ese.exception.SeCardException;

public interface IApduHandler {
    /**
     * Runs commands then closes the channel; executeApduKeep leaves it open.
     */
    void executeApdu(Content command) throws SeCardException;

    void executeApduKeep(Content command) throws SeCardException;

    void closeChannel() throws SeCardException;

    void release();

    void initContext(Context context);
}
