package com.welrotec.handsetdev.se.script;

import com.welrotec.handsetdev.se.core.ESIMPatchScriptException;
import com.welrotec.handsetdev.se.core.ILogPatcher;

import java.util.ArrayList;
import java.util.List;

/**
 * <b>Role: Utility Class.</b>
 * <ul>
 * <li> Provide functions used for to analyze the eSIM Patch Script content .</li>
 * </ul>
 * <br/><br/>
 */
public class ESIMPatchScriptUtil {

    /**
     * Optional. When null, all logging is skipped and the result is the same.
     */
    private ILogPatcher _logPatcher = null;

    public void setLogPatcher(ILogPatcher logPatcher) {
        _logPatcher = logPatcher;
    }

    /**
     * Identify the unused sequences
     *
     * @param eSIMPatchScript script to use
     * @return List of the unused sequences (string list)
     * @throws ESIMPatchScriptException invalid ESIMPatchScript/data
     */
    public List<String> getUnusedSequenceNameList(ESIMPatchScript eSIMPatchScript) throws ESIMPatchScriptException {


        // Define return data
        List<String> sequenceNameUnusedList = new ArrayList<String>();

        // Build a list of sequence used
        List<String> sequenceNameUsedList   = new ArrayList<String>();

        writeLogMessage("ESIMPatchScriptUtil.getUnusedSequenceNameList()");

        // Check if the minimal data are present
        if (!eSIMPatchScript.isMinimalDataPresent()) {
            // Checked before any traversal, so an incomplete script fails without a partial
            // result.
            throw new ESIMPatchScriptException("ESIMPatchScript does not contains minimal data !");
        }

        /////////////////////////////////////////////////////////////////////////////////////
        // Step 1/3
        //  - Build a list of sequence name from the ESIMPatchScriptInit content
        /////////////////////////////////////////////////////////////////////////////////////
        writeLogMessage("Do step 1 ... ");

        // Initialize the list
        List<String> sequenceNameToBeUsedList = new ArrayList<String>();

        // Retrieve the responselist from the the ESIMPatchScriptInit SwitchCommand - Open or TransmitApdu
        ESIMPatchScriptInit scriptInit = eSIMPatchScript.getPatchScriptInit();

        IESIMPatchScriptSwitchCommand scriptSwitchCommand = scriptInit.getSwitchCommand();
        if (scriptSwitchCommand instanceof ESIMPatchScriptSwitchCommandOpen
                || scriptSwitchCommand instanceof ESIMPatchScriptSwitchCommandTransmitApdu)
        {
            List<ESIMPatchScriptSwitchCommandResponse> scriptSwitchCommandOpenResponseList =
                    (scriptSwitchCommand instanceof ESIMPatchScriptSwitchCommandOpen)
                    ? ((ESIMPatchScriptSwitchCommandOpen) scriptSwitchCommand).getResponseList()
                    : ((ESIMPatchScriptSwitchCommandTransmitApdu) scriptSwitchCommand).getResponseList();
            for (ESIMPatchScriptSwitchCommandResponse scriptSwitchCommandOpenResponse : scriptSwitchCommandOpenResponseList) {
                // Names are added as given, with no duplicate check. A name listed in two
                // responses is simply visited twice.
                sequenceNameToBeUsedList.add(scriptSwitchCommandOpenResponse.getOnMatchSequence());
                writeLogMessage(
                        "Adding '" + scriptSwitchCommandOpenResponse.getOnMatchSequence() + "' to sequenceNameToBeUsedList");
            }
        }

        /////////////////////////////////////////////////////////////////////////////////////
        // Step 2/3
        //  - Parse the sequence names list & identify the content of onSuccessSequenceName / onErrorSequenceName
        //    for each .
        /////////////////////////////////////////////////////////////////////////////////////
        writeLogMessage("Do step 2 ... ");

        // Retrieve the list of sequences
        List<ESIMPatchScriptSequence> scriptSequenceList = eSIMPatchScript.getPatchScriptSequenceList();


        // Breadth-first walk. Each name moves to the used list before its successors are queued.
        // The used/queued checks below stop cycles, such as A onSuccess B and B onError A, from
        // looping forever. remove(Object) drops the first occurrence, which is index 0.
        while (sequenceNameToBeUsedList.size() > 0) {

            String currentSequenceName = sequenceNameToBeUsedList.get(0);
            sequenceNameToBeUsedList.remove(currentSequenceName);
            sequenceNameUsedList.add(currentSequenceName);

            // Check if the sequence name is defined in the sequence list
            writeLogMessage("Searching '" + currentSequenceName + "'");
            // No break after a match, so if several sequences share a name, the successors of all
            // of them are followed. A name with no defined sequence still ends up in the used
            // list.
            for (ESIMPatchScriptSequence scriptSequence : scriptSequenceList) {
                if (scriptSequence.getSequenceName().compareTo(currentSequenceName) == 0) {
                    writeLogMessage("Sequence name found => check if onSuccess & onError sequence name exist ... ");

                    // Get the sequence name mentionned as onSuccess
                    String onSuccessSequenceName = scriptSequence.getOnSuccessSequenceName();
                    // A null successor ends this branch of the walk.
                    if (onSuccessSequenceName != null) {
                        writeLogMessage("onSuccessSequenceName defined : '" + onSuccessSequenceName + "' ...");

                        // Add the sequence to the analysis if it not already present after check
                        if (!sequenceNameUsedList.contains(onSuccessSequenceName)
                                && !sequenceNameToBeUsedList.contains(onSuccessSequenceName)) {
                            writeLogMessage(
                                    "Adding '" + onSuccessSequenceName + "' to sequenceNameToBeUsedList");
                            sequenceNameToBeUsedList.add(onSuccessSequenceName);
                        }
                    }

                    // Get the sequence name mentionned as onError
                    String onErrorSequenceName = scriptSequence.getOnErrorSequenceName();
                    if (onErrorSequenceName != null) {
                        writeLogMessage("onErrorSequenceName defined : '" + onErrorSequenceName + "' ...");

                        // Add the sequence to the analysis if it not already present after check
                        if (!sequenceNameUsedList.contains(onErrorSequenceName)
                                && !sequenceNameToBeUsedList.contains(onErrorSequenceName)) {
                            writeLogMessage(
                                    "Adding '" + onErrorSequenceName + "' to sequenceNameToBeUsedList");
                            sequenceNameToBeUsedList.add(onErrorSequenceName);
                        }
                    }

                }
            }
        }

        /////////////////////////////////////////////////////////////////////////////////////
        // Step 3/3
        //  - Parse the sequence names defined only to identify the one which are not used
        /////////////////////////////////////////////////////////////////////////////////////
        writeLogMessage("Do step 3 ... ");

        // Check all the sequence name
        for (ESIMPatchScriptSequence scriptSequence : scriptSequenceList) {
            // Output follows the order of the sequence list. An unreachable name defined twice is
            // reported twice.
            String currentSequenceName = scriptSequence.getSequenceName();
            if (!sequenceNameUsedList.contains(currentSequenceName)) {
                sequenceNameUnusedList.add(currentSequenceName);
            }
        }

        // Log the result if logger defined
        if (_logPatcher != null) {

            _logPatcher.writeDebug("Dumping information ...");

            _logPatcher.writeDebug("List of sequenceNameUsedList : " + ((sequenceNameUsedList.size() > 0) ? sequenceNameUsedList.size() + " items" : "empty"));
            if (sequenceNameUsedList.size() > 0) {
                for (String sequenceName : sequenceNameUsedList) {
                    _logPatcher.writeDebug("  - " + sequenceName);
                }
            }

            _logPatcher.writeDebug("List of sequenceNameUnusedList : " + ((sequenceNameUnusedList.size() > 0) ? sequenceNameUnusedList.size() + " items" : "empty"));
            if (sequenceNameUnusedList.size() > 0) {
                for (String sequenceName : sequenceNameUnusedList) {
                    _logPatcher.writeDebug("  - " + sequenceName);
                }
            }

        }

        // Example: sequences A, B, C, D; the Open responses name A; A onSuccess B; B onError A.
        // Used is [A, B], so [C, D] is returned.
        return sequenceNameUnusedList;
    }

    private void writeLogMessage(String message) {
        if (_logPatcher != null) {
            _logPatcher.writeDebug(message);
        }
    }


}
