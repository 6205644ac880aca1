package com.welrotec.handsetdev.se.script.extension;

/**
 * <b>Role: ESIMServiceErrorCodeHelper Result.</b>
 * <ul>
 * <li> Present the ERROR Code values </li>
 * </ul>
 */
public class ESIMServiceErrorCodeHelper {

    public static ESIMServiceErrorCode getESIMServiceErrorCode(int fromValue) {

        ESIMServiceErrorCode result = ESIMServiceErrorCode.UNKNOWN_ERROR;

        for (ESIMServiceErrorCode status : ESIMServiceErrorCode.values()) {
            if (status.ordinal() == fromValue) {
                result = status;
                break;
            }
        }

        return result;
    }

}
