package com.welrotec.handsetdev.se.script.extension;

/**
 * <b>Role: ESIMService error code.</b>
 * <ul>
 * <li> Present the ERROR Code values </li>
 * </ul>
 */
public enum ESIMServiceErrorCode {
    UNKNOWN_ERROR
}
