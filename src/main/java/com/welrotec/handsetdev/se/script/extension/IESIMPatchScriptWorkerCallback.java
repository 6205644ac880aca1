package com.welrotec.handsetdev.se.script.extension;

/**
 * Observer of a worker run. The init sequence and its switch command have their own start and end
 * callbacks, apart from ordinary sequences and commands. The final callback carries the overall
 * success flag together with the ESIMPatchScriptWorkerReport, which holds the init result and the
 * ordered per-sequence results.
 */
public interface IESIMPatchScriptWorkerCallback {

    /**
     * Method called to inform observer that the execution has started
     */
    void scriptWorkerCallbackExecutionStarted();

    /**
     * Method called to inform observer that the execution has terminated
     *
     * @param programSuccess        boolean, true for a success and false for an error
     * @param workerReport          object to use to report the eSIM Patch Script Worker activity
     */
    void scriptWorkerCallbackExecutionTerminated(boolean programSuccess, ESIMPatchScriptWorkerReport workerReport);

    /**
     * Method called to inform observer that the sequence (init one) has started
     */
    void scriptWorkerCallbackInitSequenceStarted();

    /**
     * Method called to inform observer that the sequence (init one) has terminated
     *
     * @param scriptSequenceResult   result of the init sequence
     */
    void scriptWorkerCallbackInitSequenceTerminated(ESIMPatchScriptSequenceResult scriptSequenceResult);

    /**
     * Method called to inform observer that the switch (init one) has started
     */
    void scriptWorkerCallbackSwitchCommandStarted(String description, String command);

    /**
     * Method called to inform observer that the switch (init one) has terminated
     *
     * @param scriptSwitchCommandResult    result of the switch operation (init sequence)
     */
    void scriptWorkerCallbackSwitchCommandTerminated(ESIMPatchScriptCommandResult scriptSwitchCommandResult);

    /**
     * Method called to inform observer that the sequence has started
     *
     * @param sequenceName
     */
    void scriptWorkerCallbackSequenceStarted(String sequenceName);

    /**
     * Method called to inform observer that the sequence has terminated
     *
     * @param scriptSequenceResult
     */
    void scriptWorkerCallbackSequenceTerminated(ESIMPatchScriptSequenceResult scriptSequenceResult);

    /**
     * Method called to inform observer that the command has started
     *
     * @param description   string
     * @param command   string, Hex String of the command to be executed
     */
    void scriptWorkerCallbackCommandStarted(String description, String command);

    /**
     * Method called to inform observer that the command has terminated
     *
     * @param scriptResult result of the operation (do not push error information)
     */
    void scriptWorkerCallbackCommandTerminated(ESIMPatchScriptCommandResult scriptResult);

}
