package com.welrotec.handsetdev.se.script.extension;

/**
 * <b>Role: ESIMPatchScriptSequence Result.</b>
 * <ul>
 * <li> Present the ESIMPatchScriptSequenceResult values </li>
 * </ul>
 * The report parcels the ordinal, so the order of the constants must stay as it is.
 */
public enum ESIMPatchScriptSequenceResult {
    Passed,
    Failed,
    NotApplicable,
    Unknown
}
