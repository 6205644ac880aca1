/*
 * Maps an int to the sequence result constant with that ordinal by a linear scan of values(),
 * returning Unknown for any int no constant has, so an out-of-range value read from a parcel never
 * throws.
 */
package com.welrotec.handsetdev.se.script.extension;

/**
 * <b>Role: ESIMPatchScriptSequenceResultHelper Result.</b>
 * <ul>
 * <li> Present the ESIMPatchScriptSequenceResult values </li>
 * </ul>
 */
public class ESIMPatchScriptSequenceResultHelper {

    public static ESIMPatchScriptSequenceResult getESIMPatchScriptSequenceResult(int fromValue) {

        ESIMPatchScriptSequenceResult result = ESIMPatchScriptSequenceResult.Unknown;

        for (ESIMPatchScriptSequenceResult status : ESIMPatchScriptSequenceResult.values()) {
            if (status.ordinal() == fromValue) {
                result = status;
                break;
            }
        }

        return result;
    }

}
