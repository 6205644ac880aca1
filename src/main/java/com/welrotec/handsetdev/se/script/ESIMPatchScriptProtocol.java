package com.welrotec.handsetdev.se.script;

/**
 * Protocol of the script commands (<context><protocol> of the format 2.x).
 */
public enum ESIMPatchScriptProtocol
{
    UNKNOWN,
    APDU
}
