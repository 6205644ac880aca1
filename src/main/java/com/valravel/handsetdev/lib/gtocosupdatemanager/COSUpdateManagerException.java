/*
 * Checked exception for update manager failures, carrying a message and optionally the exception
 * that caused it.
 */
package com.valravel.handsetdev.lib.gtocosupdatemanager;

public class COSUpdateManagerException extends Exception {

    public COSUpdateManagerException(String info) {
        super(info);
    }

   public COSUpdateManagerException(String info, Exception e) {
        super(info, e);
    }
}
