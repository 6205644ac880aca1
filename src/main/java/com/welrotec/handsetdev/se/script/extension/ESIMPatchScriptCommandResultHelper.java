/*
 * Maps an int to the result constant whose ordinal equals it by scanning values() in order,
 * falling back to NotApplicable when none matches, so 0 yields Passed and 7 or -1 yields
 * NotApplicable.
 */
package com.welrotec.handsetdev.se.script.extension;

/**
 * <b>Role: ESIMPatchScriptCommandResultHelper Result.</b>
 * <ul>
 * <li> Present the getESIMPatchScriptCommandResult values </li>
 * </ul>
 */
public class ESIMPatchScriptCommandResultHelper {

    public static ESIMPatchScriptCommandResult getESIMPatchScriptCommandResult(int fromValue) {

        ESIMPatchScriptCommandResult result = ESIMPatchScriptCommandResult.NotApplicable;

        for (ESIMPatchScriptCommandResult status : ESIMPatchScriptCommandResult.values()) {
            if (status.ordinal() == fromValue) {
                result = status;
                break;
            }
        }

        return result;
    }

}
