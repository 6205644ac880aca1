package com.welrotec.handsetdev.se.script;

import com.welrotec.handsetdev.se.core.ESIMPatchScriptException;
import com.welrotec.handsetdev.se.core.ILogPatcher;
import com.welrotec.handsetdev.se.core.semedia.ISEMedia;
import com.welrotec.handsetdev.se.core.semedia.SEMediaException;
import com.welrotec.handsetdev.se.script.extension.ESIMPatchScriptCommandResult;
import com.welrotec.handsetdev.se.script.extension.ESIMPatchScriptSequenceResult;
import com.welrotec.handsetdev.se.script.extension.ESIMPatchScriptWorkerReport;
import com.welrotec.handsetdev.se.script.extension.ESIMPatchScriptWorkerReportSequenceResult;
import com.welrotec.handsetdev.se.script.extension.IESIMPatchScriptWorkerCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Execute a ESIM-PATCH script.
 */
public class ESIMPatchScriptWorker
{
    /**
     * {@code ESIMPatchScript} object to execute.
     */
    private ESIMPatchScript _patchScript = null;

    /**
     * log patcher
     */
    private ILogPatcher _logPatcher = null;

    /**
     * Callback used for communicate between script worker and an upper layer (for instance a HMI of the "script patch" component)
     */
    private IESIMPatchScriptWorkerCallback _patchScriptWorkerCallback = null;

    /**
     * Component used to communicate with the smart card used to execute the ESIM-PATCH script.
     */
    private ISEMedia _patchScriptSmartCard = null;

    /**
     * Flag used to stop the script execution.
     */
    private boolean _scriptTerminated = false;

    /**
     * Object used to match responses.
     */
    private ESIMPatchScriptCommandResponseMatcher _patchScriptCommandResponseMatcher = new ESIMPatchScriptCommandResponseMatcher();

    /**
     * Returned value given by script execution.
     */
    private ESIMPatchScriptWorkerReport _scriptWorkerReport = null;


    /**
     * Script context : Max number of loop for each sequence
     */
    private int _maxExecutionSequence = 3;


    /**
     * Start the execution of a patch script.
     *
     * @param patchScript             {@code ESIMPatchScript} object to execute.
     * @param patchScriptSmartCard    Component used to communicate with the smart card used to execute the ESIM-PATCH script.
     * @param logPatcher              log patcher
     * @param patchScriptWorkerCallback Callback used for communicate between script worker and an upper layer (for instance a HMI of the "script patch" component)
     *                                  (called with the following events: script start, sequence start,...)
     * @return Returned value given by script execution.
     */
    public boolean executeScript(ESIMPatchScript patchScript,
                                 ISEMedia patchScriptSmartCard,
                                 ILogPatcher logPatcher,
                                 IESIMPatchScriptWorkerCallback patchScriptWorkerCallback) throws ESIMPatchScriptWorkerException
    {
        // Stays false on both exception paths. The normal-termination callback always passes true,
        // so only this return value tells whether every recorded result was Passed.
        boolean executedSuccessfully = false;

        // The log patcher is checked before the other arguments because the debug line below needs
        // it.
        if(logPatcher == null)
        {
            throw new ESIMPatchScriptWorkerException("ILogPatcher component is null");
        }
        _logPatcher = logPatcher;

        _logPatcher.writeDebug("[ESIMPatchScriptWorker] executeScript(...)");


        /*
         * check input data
         */
        if(patchScript == null)
        {
            throw new ESIMPatchScriptWorkerException("ESIMPatchScript component is null");
        }
        if(logPatcher == null)
        {
            throw new ESIMPatchScriptWorkerException("ILogPatcher component is null");
        }
        if(patchScriptWorkerCallback == null)
        {
            throw new ESIMPatchScriptWorkerException("IESIMPatchScriptWorkerCallback component is null");
        }
        if(patchScriptSmartCard == null)
        {
            throw new ESIMPatchScriptWorkerException("ISEMedia component is null");
        }

        /* save no-null parameters in private variables */
        _patchScript = patchScript;
        // The remaining fields are only assigned once every argument has passed its null check.
        _logPatcher = logPatcher;
        _patchScriptWorkerCallback = patchScriptWorkerCallback;
        _patchScriptSmartCard = patchScriptSmartCard;


        /*
         * Script execution
         */
        try
        {
            /* create a new script report for the current script execution */
            _scriptWorkerReport = new ESIMPatchScriptWorkerReport();

            /* Callback START */
            patchScriptWorkerCallback.scriptWorkerCallbackExecutionStarted();

            /* Running script */
            executeScript();

            /* Create script report */
            executedSuccessfully = isScriptReportOK(_scriptWorkerReport);

            /* Callback END (normal termination)*/
            patchScriptWorkerCallback.scriptWorkerCallbackExecutionTerminated(true,_scriptWorkerReport);
        }
        catch(ESIMPatchScriptWorkerException patchScriptWorkerException)
        {
            // Both catch paths report an abnormal termination with the report as filled so far,
            // which can already hold results of sequences that ran before the failure. The reader
            // cleanup in executeScript() is skipped on these paths.
            _logPatcher.writeInfo("ESIMXMLPatchScriptWorkerException detected during execution of script: " + patchScriptWorkerException.getMessage());

            /* Callback END (abnormal termination)*/
            patchScriptWorkerCallback.scriptWorkerCallbackExecutionTerminated(false,_scriptWorkerReport);
        }
        catch(ESIMPatchScriptException patchScriptException)
        {
            _logPatcher.writeInfo("ESIMXMLPatchScriptException detected during execution of script: " + patchScriptException.getMessage());

            /* Callback END (abnormal termination)*/
            patchScriptWorkerCallback.scriptWorkerCallbackExecutionTerminated(false,_scriptWorkerReport);
        }

        /* return value */
        return executedSuccessfully;
    }

    /**
     * Check if the report given by the script execution is OK.
     *
     * @param scriptWorkerReport report given by script execution
     * @return report {@code true} if report is OK, {@code false} otherwise.
     */
    private boolean isScriptReportOK(ESIMPatchScriptWorkerReport scriptWorkerReport)
    {
        boolean isOk;

        _logPatcher.writeDebug("[ESIMPatchScriptWorker] isScriptReportOK()");

        try
        {
            // Every recorded result must be Passed. The first Failed, NotApplicable, Unknown or
            // null result ends the checks through the catch below. A script that took an onError
            // branch at any point is therefore reported as not OK, even if a later sequence
            // passed.
            isOk = true;

            /*
             * <init> part
             */
            /* get ESIMPatchScriptSequenceResult for <init> part */
            ESIMPatchScriptSequenceResult patchScriptInitSequenceResult = scriptWorkerReport.getInitSequenceResult();
            if(patchScriptInitSequenceResult == null)
            {
                throw new ESIMPatchScriptException("ESIMPatchScriptSequenceResult not exist");
            }
            /* check for "Failed" case */
            if(patchScriptInitSequenceResult == ESIMPatchScriptSequenceResult.Failed)
            {
                throw new ESIMPatchScriptException("ESIMPatchScriptSequenceResult status is Failed");
            }
            /* check for "NotApplicable" case */
            if(patchScriptInitSequenceResult == ESIMPatchScriptSequenceResult.NotApplicable)
            {
                throw new ESIMPatchScriptException("ESIMPatchScriptSequenceResult status is NotApplicable");
            }

            /* we should have now "Passed" case (exception if other case) */
            if(patchScriptInitSequenceResult != ESIMPatchScriptSequenceResult.Passed)
            {
                throw new ESIMPatchScriptException("ESIMPatchScriptSequenceResult status is not equal to Passed");
            }
            _logPatcher.writeDebug("report of <init> sequence is ok");

            /*
             * <sequence> part ...
             */
            /* get sequence results for <sequence> part */
            List<ESIMPatchScriptWorkerReportSequenceResult> patchScriptWorkerReportSequenceResultList = scriptWorkerReport.getSequenceResultList();
            // A null result list is accepted, so a script that stopped after <init> is judged on
            // the init result alone.
            if(patchScriptWorkerReportSequenceResultList != null)
            {
                for(ESIMPatchScriptWorkerReportSequenceResult scriptWorkerReportSequenceResult : patchScriptWorkerReportSequenceResultList)
                {
                    if(scriptWorkerReportSequenceResult == null)
                    {
                       throw new ESIMPatchScriptException("ESIMPatchScriptWorkerReportSequenceResult object is null");
                    }

                    /* get ESIMPatchScriptSequenceResult for current <sequence> part */
                    ESIMPatchScriptSequenceResult patchScriptSequenceResult = scriptWorkerReportSequenceResult.getSequenceResult();
                    if(patchScriptSequenceResult == null)
                    {
                        throw new ESIMPatchScriptException("ESIMPatchScriptSequenceResult (for <" + scriptWorkerReportSequenceResult.getSequenceName() + "> sequence) not exist");
                    }
                    /* check for "Failed" case */
                    if(patchScriptSequenceResult == ESIMPatchScriptSequenceResult.Failed)
                    {
                        throw new ESIMPatchScriptException("ESIMPatchScriptSequenceResult status (for <" + scriptWorkerReportSequenceResult.getSequenceName() + "> sequence) is Failed");
                    }
                    /* check for "NotApplicable" case */
                    if(patchScriptSequenceResult == ESIMPatchScriptSequenceResult.NotApplicable)
                    {
                        throw new ESIMPatchScriptException("ESIMPatchScriptSequenceResult status (for <" + scriptWorkerReportSequenceResult.getSequenceName() + "> sequence) is NotApplicable");
                    }

                    /* we should have now "Passed" case (exception if other case) */
                    if(patchScriptSequenceResult != ESIMPatchScriptSequenceResult.Passed)
                    {
                        throw new ESIMPatchScriptException("ESIMPatchScriptSequenceResult status (for <" + scriptWorkerReportSequenceResult.getSequenceName() + "> sequence) is not equal to Passed");
                    }

                    _logPatcher.writeDebug(String.format("report of <%s> sequence is ok", scriptWorkerReportSequenceResult.getSequenceName()));
                }
            }
        }
        catch(ESIMPatchScriptException patchScriptException)
        {
            /* any detected problem in the report comes here */
            _logPatcher.writeWarning(patchScriptException.getMessage() + " => Script report is not OK");
            isOk = false;
        }

        _logPatcher.writeDebug("isScriptReportOK() => script execution : " + ((isOk == true) ? "no error detected" : "error detected"));

        /* return value */
        return isOk;
    }

    /**
     * Execute script.
     *
     * @throws ESIMPatchScriptException Signal an error.
     */
    private void executeScript() throws ESIMPatchScriptException
    {
        _logPatcher.writeVerbose("[ESIMPatchScriptWorker] executeScript()");

        /*
         * Check component
         */
            /* check if the reader has already been initialized (at least one time) */
        if(_patchScriptSmartCard.isInitialized() == false)
        {
            // The reader must have been initialized beforehand, since this worker never
            // initializes it. The exception ends the run through the catch in the public
            // executeScript(...).
            throw new ESIMPatchScriptException("Reader not initialized !");
        }

        /*
         * Get script context
         */
        _logPatcher.writeInfo("Reading script context ..."); 
        ESIMPatchScriptContext patchScriptContext = _patchScript.getPatchScriptContext();
        if(patchScriptContext != null )
        {
            // The script context replaces the default of 3 without a range check. A limit of 0 or
            // less makes the first sequence fail the limit check before it ever runs.
            _maxExecutionSequence = patchScriptContext.getMaxExecutionSequence();
            _logPatcher.writeInfo("maxExecutionSequence=" + _maxExecutionSequence);
        }
        else
        {
            _logPatcher.writeInfo("no script context used");
        }
        
        /*
         * Execute part
         */
        _logPatcher.writeInfo("[SCRIPT] Starting execution ...");
        // A null name comes either from a failed init part or from a switch-command with no
        // matching response, and in both cases no sequence runs. In the second case the init
        // result is still Passed, so with no sequence results the report counts as OK.
        String switchToSequenceName = executeScriptInitPart();
        if(switchToSequenceName != null)
        {
            executeScriptSequencePart(switchToSequenceName);
        }

        /* if normal termination (no exception), reset reader */
        _logPatcher.writeInfo("Do reader cleanup ...");
        // Reached only when nothing above threw; an exception leaves any open connection as it is.
        if(_patchScriptSmartCard.isConnected())
        {
            _logPatcher.writeInfo("Reader is connected => closing automatically connection ...");
            _patchScriptSmartCard.closeConnection();
        }

        _logPatcher.writeInfo("execution of script terminated normally...");
    }

    /**
     * Execute the <init> part of the script.
     *
     * @return This method returns the first sequence name to execute,
     * or null if <init> part execution fail
     * @throws ESIMPatchScriptException Signal an error.
     */
    private String executeScriptInitPart() throws ESIMPatchScriptException
    {
        /*
         * execution init part
         */
        _logPatcher.writeVerbose("[ESIMPatchScriptWorker] executeScriptInitPart()");

        // Passed by default so that a missing or empty command list still lets the switch-command
        // run.
        ESIMPatchScriptCommandResult verdict = ESIMPatchScriptCommandResult.Passed;

        /* get init part object */
        ESIMPatchScriptInit scriptInit = _patchScript.getPatchScriptInit();


        _patchScriptWorkerCallback.scriptWorkerCallbackInitSequenceStarted();

        /* output of the init part of the script (null = no sequence name found/used) */
        String switchToSequenceName = null;

        /* result of the init part of the script (init part is equivalent to a sequence) */
        ESIMPatchScriptSequenceResult scriptSequenceResult = ESIMPatchScriptSequenceResult.Unknown;

        _logPatcher.writeInfo("[SCRIPT] running <init> sequence ... ");
        // Only ESIMPatchScriptWorkerException is handled here. Other exceptions leave the method
        // without recording an init result and without the init terminated callback.
        try
        {
            /* treat patchScriptCommandList  */
            List<IESIMPatchScriptCommand> scripInitCommandList = scriptInit.getCommandList();
            if(scripInitCommandList != null)
            {
                _logPatcher.writeInfo("Count init <command>  =" + scripInitCommandList.size());

                if(scripInitCommandList.size() > 0)
                {
                    for(IESIMPatchScriptCommand scriptInitCommand : scripInitCommandList)
                    {
                        verdict = executeCommand(scriptInitCommand);
                        // The first command that does not pass stops the init part. Unlike
                        // sequences, init ignores the command's verdict tag: any Failed result
                        // marks init Failed.
                        if(verdict != ESIMPatchScriptCommandResult.Passed)
                        {
                            break;
                        }
                    }
                }
            }
            else
            {
                _logPatcher.writeInfo("No init <command> present");
            }

            /* treat <init><switch-command> */
            if(verdict == ESIMPatchScriptCommandResult.Passed)
            {
                _logPatcher.writeInfo("Running switch-command ...");

                IESIMPatchScriptSwitchCommand scriptSwitchCommand = scriptInit.getSwitchCommand();
                // The switch-command runs only after every init command passed, and its result
                // names the first sequence.
                switchToSequenceName = executeSwitchCommand(scriptSwitchCommand);
            }

            /* init sequence part is equivalent to a "sequence" */
            scriptSequenceResult = (verdict == ESIMPatchScriptCommandResult.Passed) ? ESIMPatchScriptSequenceResult.Passed : ESIMPatchScriptSequenceResult.Failed;
        }
        catch(ESIMPatchScriptWorkerException eSIMPatchScriptWorkerException)
        {
            _logPatcher.writeInfo("[ESIMPatchScriptWorker] executeScriptInitPart() => ESIMPatchScriptWorkerException : " + eSIMPatchScriptWorkerException.getMessage());
            // A worker exception, such as a wrapped failure of the switch Open, marks init Failed
            // and leaves no sequence to run, without aborting the script.
            scriptSequenceResult = ESIMPatchScriptSequenceResult.Failed;
            switchToSequenceName = null; /* null = no sequence name returned */
        }

        /* the sequence counter is not used for the InitSequence */

        /* add the result of InitSequence */
        _scriptWorkerReport.setInitSequenceResult(scriptSequenceResult);

        // Called on every path that reaches here, after the report already holds the init result.
        _patchScriptWorkerCallback.scriptWorkerCallbackInitSequenceTerminated(scriptSequenceResult);


        return switchToSequenceName;
    }

    /**
     * Execute the <sequence> part of the script.
     *
     * @param sequenceName name of the sequence to execute (this parameter is necessary output of <init> part).
     * @throws ESIMPatchScriptException Signal an error.
     */
    private void executeScriptSequencePart(String sequenceName) throws ESIMPatchScriptException
    {
        _logPatcher.writeVerbose("[ESIMPatchScriptWorker] executeScriptSequencePart()");

        /*
         * exit if no sequence name is sent (<init> switch crash)
         */
        if(sequenceName == null)
        {
            // An early return leaves no sequence results in the report.
            return;
        }


        /*
         * used when count max loop in executing ESIM-PATCH script
         */
        List<String> sequenceRunnedList = new ArrayList<>();
        /* occurrence table used to check for "max loop" error */
        Map<String, Integer> sequenceOccurenceMap = new HashMap<>();



        /* first sequence name to run */
        String nextSequenceName = sequenceName;

        _logPatcher.writeDebug(String.format("Starting with sequence '%s'", sequenceName));


        // Each pass runs one sequence and then follows its onSuccess or onError name. A set
        // _scriptTerminated flag makes the method return without an exception, leaving the report
        // as filled so far.
        while(true)
        {
            /* stop execution if required */
            if(_scriptTerminated == true)
            {
                /* leave method execution (abort with no exception) */
                return;
            }

            /* get the number of execution of this <sequence> */
            int countSequenceExecution = 0;
            if(sequenceOccurenceMap.containsKey(nextSequenceName))
            {
                countSequenceExecution = sequenceOccurenceMap.get(nextSequenceName);
            }

            /* Object <sequence> */
            ESIMPatchScriptSequence scriptSequence = getScriptSequence(nextSequenceName);
            // An unknown name throws before the limit check, after earlier sequences have already
            // recorded their results.
            if(scriptSequence == null)
            {
                throw new ESIMPatchScriptException("Unable to found sequence '" + nextSequenceName + "'");
            }


            // With the default limit of 3, a sequence may run three times. A fourth entry records
            // a Failed result for it and throws, which ends the script. For example, a sequence A
            // whose onError routes back to A runs three times and then stops here.
            if(countSequenceExecution >= _maxExecutionSequence)
            {
                /* add a failed result for this sequence */
                _scriptWorkerReport.addSequenceResult(nextSequenceName, ESIMPatchScriptSequenceResult.Failed, null, null);

                throw new ESIMPatchScriptException("Sequence '" + nextSequenceName + "' executed too many time");
            }

            sequenceRunnedList.add(nextSequenceName);

            nextSequenceName = executeScriptSequence(scriptSequence);

            countSequenceExecution++;
            // The count is stored under the executed sequence's own name, because nextSequenceName
            // already holds the following sequence once executeScriptSequence has returned.
            sequenceOccurenceMap.put(scriptSequence.getSequenceName(), countSequenceExecution);

            /* occurrence table dump in V level */
            _logPatcher.writeVerbose("Dump sequence usage :");
            // The usage dump is skipped at 15 or more distinct sequences to keep the verbose log
            // bounded.
            if(sequenceOccurenceMap.size() < 15)
            {
                for (String mapKey : sequenceOccurenceMap.keySet())
                {
                    _logPatcher.writeVerbose(String.format(Locale.ENGLISH, "sequence <%s> runned %d time(s)", mapKey, sequenceOccurenceMap.get(mapKey)));
                }
            }
            else
            {
                _logPatcher.writeVerbose("too many sequence (" + sequenceOccurenceMap.size() + ")" + " => dump aborted");
            }

            // A null name means the last sequence defined no next sequence for its verdict, which
            // ends the script normally.
            if(nextSequenceName == null)
            {
                break;
            }
        }
        _logPatcher.writeDebug("Script execution terminated (No next sequence)");
    }

    /**
     * Execute a sequence <sequence>.
     *
     * @param scriptSequence object describing the <sequence> to execute.
     * @return This method returns the sequence name to execute. If this output is null this means the end of script is reached
     * (no defined sequence name).
     * @throws ESIMPatchScriptException Signal an error.
     */
    private String executeScriptSequence(ESIMPatchScriptSequence scriptSequence) throws ESIMPatchScriptException
    {
        _logPatcher.writeVerbose("[ESIMPatchScriptWorker] executeScriptSequence()");

        _logPatcher.writeDebug(String.format("[SCRIPT] ---  Sequence '%s' ----", scriptSequence.getSequenceName()));

        _patchScriptWorkerCallback.scriptWorkerCallbackSequenceStarted(scriptSequence.getSequenceName());

        /* get list of commands */
        List<IESIMPatchScriptCommand> patchScriptCommandList = scriptSequence.getSequenceCommandList();

        /* execute commands */
        ESIMPatchScriptCommandResult result = ESIMPatchScriptCommandResult.Failed;
        // Starts as Passed so that a sequence with an empty command list counts as successful and
        // follows onSuccess.
        ESIMPatchScriptSequenceResult scriptSequenceResult = ESIMPatchScriptSequenceResult.Passed;
        for(IESIMPatchScriptCommand patchScriptCommand : patchScriptCommandList)
        {
            /* execute command and get result of the command */
            ESIMPatchScriptCommandResult resultCommand = executeCommand(patchScriptCommand);

            if(resultCommand == ESIMPatchScriptCommandResult.Passed)
            {
                /* current command is successful => sequence is Ok */
            }
            else if(resultCommand == ESIMPatchScriptCommandResult.Failed)
            {
                /* check if current command is configured to apply verdict */
                if(patchScriptCommand.isApplyVerdict() == true)
                {
                    _logPatcher.writeDebug("Applying 'Failed' verdict ...");
                    scriptSequenceResult = ESIMPatchScriptSequenceResult.Failed;
                }
                else
                {
                    _logPatcher.writeWarning("'Failed' verdict transformed to 'N/A' because verdict tag is set to 'no' ");
                    // A failed command with its verdict tag off still routes to the onError
                    // sequence. Only the recorded result changes, and isScriptReportOK rejects
                    // NotApplicable just as it rejects Failed.
                    scriptSequenceResult = ESIMPatchScriptSequenceResult.NotApplicable;
                }
            }
            else
            {
                // Any command result other than Passed or Failed makes the sequence Unknown. The
                // switch below then picks no next sequence, so the script ends after this
                // sequence, and the report check later rejects the Unknown result.
                scriptSequenceResult = ESIMPatchScriptSequenceResult.Unknown;
            }

            /* if current command is not successful => exit current sequence */
            if(resultCommand != ESIMPatchScriptCommandResult.Passed)
            {
                // The first command that does not pass ends the sequence and the remaining
                // commands are skipped, so the verdict reflects that one command.
                break;
            }
        }
        _logPatcher.writeDebug("[SCRIPT] Sequence verdict : " + scriptSequenceResult);



        /* name of file sequence to use */
        String nextScriptSequence = null;

        /* this variable is set for build the report */
        String attributeForNextSequenceSelection = null;

        /* determine sequence to execute */
        switch(scriptSequenceResult)
        {
            /* "Passed" case == "Result OK" */
            case Passed:
                _logPatcher.writeDebug("Using 'OnSuccess' sequence name");
                attributeForNextSequenceSelection = "onSuccess";
                nextScriptSequence = scriptSequence.getOnSuccessSequenceName();
                break;

            /* "Failed"/"NotApplicable" case == "Results NOK" */
            case Failed:
            case NotApplicable:
                _logPatcher.writeDebug("using 'OnError' sequence name");
                attributeForNextSequenceSelection = "onError";
                // Failed and NotApplicable both follow onError; a null name here ends the script.
                nextScriptSequence = scriptSequence.getOnErrorSequenceName();
                break;

            /* should never come here */
            default:
                /* nothing to do */
                break;
        }

        /*
         * display next sequence name to run (or not)
         */
        if(nextScriptSequence != null)
        {
            _logPatcher.writeDebug(String.format("[SCRIPT] next sequence ('%s' used) => '%s'", attributeForNextSequenceSelection, nextScriptSequence));
        }
        else
        {
            _logPatcher.writeDebug("[SCRIPT] No next sequence defined");
        }

        /* add current sequence result */
        _scriptWorkerReport.addSequenceResult(scriptSequence.getSequenceName(), scriptSequenceResult, attributeForNextSequenceSelection, nextScriptSequence);

        // Fired after the result has been recorded in the report.
        _patchScriptWorkerCallback.scriptWorkerCallbackSequenceTerminated(scriptSequenceResult);

        /* return value */
        return nextScriptSequence;
    }

    /**
     * Execute a switch command.
     *
     * @param scriptSwitchCommand {@code ESIMPatchScriptSwitchCommand} object.
     * @return This method returns the sequence name to execute (null if no matching is constated).<br>
     * The matching will occur only if a coherent pair (switch commande + response) is found. <br>
     * If no coherent pair is found, the sequence name return will be a Null value.<br>
     * A warning will be log. <br>This Null value will stop the script during the init step.
     * @throws ESIMPatchScriptException Signal an error.
     */
    private String executeSwitchCommand(IESIMPatchScriptSwitchCommand scriptSwitchCommand) throws ESIMPatchScriptException
    {
        _logPatcher.writeVerbose("[ESIMPatchScriptWorker] executeSwitchCommand()");

        /* output of this function */
        String switchToSequenceName = null;

        /* boolean flag indicating if the command has been executed */
        boolean commandStarted = false;

        // An object of neither switch-command type, null included, runs nothing, fires no callback
        // and returns null, which ends the script after init.
        try
        {

        /*
         * check if object is one of the two existing <switch-command> (TransmitApdu/Open)
         */
        if(scriptSwitchCommand instanceof ESIMPatchScriptSwitchCommandOpen)
        {
            commandStarted = true;
            switchToSequenceName = executeSwitchCommandOpen((ESIMPatchScriptSwitchCommandOpen) scriptSwitchCommand);
        }
        if(scriptSwitchCommand instanceof ESIMPatchScriptSwitchCommandTransmitApdu)
        {
            commandStarted = true;
            switchToSequenceName = executeSwitchCommandTransmitApdu((ESIMPatchScriptSwitchCommandTransmitApdu) scriptSwitchCommand);
        }


        /* if no matching command found (switch command does not exist ?) */
        if(switchToSequenceName == null)
        {
            /* script is terminated */
            _logPatcher.writeWarning("No matching response. Script stopped during init step.");
        }


        /* call callback after the command has been executed */
        if(commandStarted == true)
        {
            // Passed when a response matched and gave a sequence name, NotApplicable otherwise.
            _patchScriptWorkerCallback.scriptWorkerCallbackSwitchCommandTerminated((switchToSequenceName != null) ? ESIMPatchScriptCommandResult.Passed : ESIMPatchScriptCommandResult.NotApplicable);
        }

            /* return value */
        return switchToSequenceName;
        }
        catch(Exception exception)
        {
            /* force application of callback exception for pure exception output */
            if(commandStarted == true)
            {
                // The callback reports Failed before the exception leaves; the rethrow keeps the
                // original exception type.
                _patchScriptWorkerCallback.scriptWorkerCallbackSwitchCommandTerminated(ESIMPatchScriptCommandResult.Failed);
            }
            /* propagate exception */
            throw exception;
        }
    }

    /**
     * Execute a switch command "Open".
     *
     * @param scriptSwitchCommandOpen {@code ESIMPatchScriptSwitchCommandOpen} object.
     * @return This method returns the sequence name to execute (null if no matching is constated).
     * @throws ESIMPatchScriptWorkerException Signal an error (problem of format for instance).
     * @throws SEMediaException Signal an error (error during communication with smart card for instance).
     */
    private String executeSwitchCommandOpen(ESIMPatchScriptSwitchCommandOpen scriptSwitchCommandOpen) throws
                                                                                                       ESIMPatchScriptWorkerException,
                                                                                                       SEMediaException
    {
        _logPatcher.writeVerbose("[ESIMPatchScriptWorker] executeSwitchCommandOpen()");

        String switchToSequenceName = null;

        String response;
        // Any exception while closing, calling back or opening is turned into
        // ESIMPatchScriptWorkerException. The init part catches that type to mark init Failed
        // instead of aborting the script. Only the message of the original exception reaches the
        // log.
        try
        {
            /* close currently opening connection (if required) */
            if(_patchScriptSmartCard.isConnected())
            {
                _logPatcher.writeDebug("[SCRIPT] >>> Closing opened connection (before opening another)");
                _patchScriptSmartCard.closeConnection();
            }

            /* Callback that command is started and transmitted data */
            _patchScriptWorkerCallback.scriptWorkerCallbackSwitchCommandStarted("Switch open", scriptSwitchCommandOpen.getDescription());

            /* get AID */
            String aid = scriptSwitchCommandOpen.getAID();

            /* sending aid */
            _logPatcher.writeDebug(String.format("[SCRIPT] >>> Opening connection with '%s' AID ", aid));


            /* open connection */
            response = _patchScriptSmartCard.openConnection(aid);
        }
        catch(Exception exception)
        {
            _logPatcher.writeWarning("[SCRIPT] >>> Exception when opening connection : " + exception.getMessage());
            throw new ESIMPatchScriptWorkerException("Exception detected when executing SwitchCommandOpen");
        }

        /* check for null response */
        if(response == null)
        {
            // A null response also raises a worker exception, so it too marks init Failed.
            throw new ESIMPatchScriptWorkerException("Invalid response when executing SwitchCommandOpen");
        }

        _logPatcher.writeDebug(String.format("[SCRIPT] >>> Connection response : %s", response));
        _logPatcher.writeVerbose(String.format("openConnection() return '%s'", response));


        /* get all response of the object */
        List<ESIMPatchScriptSwitchCommandResponse> switchCommandResponseList = scriptSwitchCommandOpen.getResponseList();
        _logPatcher.writeVerbose(String.format(Locale.ENGLISH, "Checking with %d responses registered : ", switchCommandResponseList.size()));
        // Responses are tried in list order and the first match wins, so an earlier entry hides
        // later entries that would also match.
        for(ESIMPatchScriptSwitchCommandResponse switchCommandResponse : switchCommandResponseList)
        {
            /* Check with expected outcome */
            _logPatcher.writeVerbose(String.format(Locale.ENGLISH, "Checking with '%s' response ... ", switchCommandResponse.getResponseExpected()));
            if(isResponseMatching(response, switchCommandResponse.getResponseExpected()) == true)
            {
                _logPatcher.writeDebug(String.format(Locale.ENGLISH, "matching response => switch to sequence '%s'", switchCommandResponse.getOnMatchSequence()));
                switchToSequenceName = switchCommandResponse.getOnMatchSequence();
                break;
            }
        }

        /* return value */
        return switchToSequenceName;
    }

    /**
     * Execute a switch command "transmitApdu".
     *
     * @param scriptSwitchCommandTransmitApdu {@code ESIMPatchScriptSwitchCommandTransmitApdu} object.
     * @return This method returns the sequence name to execute (null if no matching is constated).
     * @throws ESIMPatchScriptWorkerException Signal an error (problem of format for instance).
     * @throws SEMediaException Signal an error (error during communication with smart card for instance).
     */
    private String executeSwitchCommandTransmitApdu(ESIMPatchScriptSwitchCommandTransmitApdu scriptSwitchCommandTransmitApdu) throws ESIMPatchScriptWorkerException, SEMediaException
    {
        _logPatcher.writeVerbose("[ESIMPatchScriptWorker] executeSwitchCommandTransmitApdu()");

        String switchToSequenceName = null;

        /* Callback that command is started and transmitted data */
        _patchScriptWorkerCallback.scriptWorkerCallbackSwitchCommandStarted("Switch transmitApdu", scriptSwitchCommandTransmitApdu.getDescription());

        /* get APDU-C */
        String apduCommand = scriptSwitchCommandTransmitApdu.getApduCommand();
        _logPatcher.writeDebug(String.format(Locale.ENGLISH, "[SCRIPT] >>> APDU-C : %s", apduCommand));

        /* sending TransmitApdu to card */
        String response = _patchScriptSmartCard.transmitApdu(apduCommand);
        // A null APDU response marks init Failed through the worker exception. A SEMediaException
        // from transmitApdu is not wrapped here.
        if(response == null)
        {
            throw new ESIMPatchScriptWorkerException("Invalid response when executing SwitchCommandTransmitApdu");
        }
        _logPatcher.writeDebug(String.format(Locale.ENGLISH, "[SCRIPT] >>> APDU-R : %s", response));

        /* get all response of the object */
        boolean responseMatch = false;
        List<ESIMPatchScriptSwitchCommandResponse> switchCommandResponseList = scriptSwitchCommandTransmitApdu.getResponseList();
        // Responses are tried in list order and the first match wins.
        for(ESIMPatchScriptSwitchCommandResponse switchCommandResponse : switchCommandResponseList)
        {
            /* testing current response with expected one */
            if(isResponseMatching(response, switchCommandResponse.getResponseExpected()) == true)
            {
                switchToSequenceName = switchCommandResponse.getOnMatchSequence();
                // A matching entry whose target name is null still returns null, so this flag, not
                // the name, decides whether the no-match warning is logged.
                responseMatch = true;
                break;
            }
        }
        if(responseMatch == false)
        {
            /* if we come here, there is a problem in the ESIM-PATCH script (but or apdu error, or apdu response to add in matching table ...) */
            _logPatcher.writeWarning("No matching response for <switch-transmit> command");
        }

        /* return value */
        return switchToSequenceName;
    }

    /**
     * Execute a ESIM-PATCH script command.<br>
     * Used to execute commands of a script sequence.<br>
     * The command to execute is not known, so a treatment according to the command type is performed.
     *
     * @param scriptCommand {@code IESIMPatchScriptCommand} object which contain a ESIM-PATCH script command.
     * @return This method returns the command result of the executed command (one ESIM-PATCH script command).
     * @throws ESIMPatchScriptException Signal an error.
     */
    private ESIMPatchScriptCommandResult executeCommand(IESIMPatchScriptCommand scriptCommand) throws ESIMPatchScriptException
    {
        _logPatcher.writeVerbose("[ESIMPatchScriptWorker] executeCommand(...)");


        _logPatcher.writeDebug("[SCRIPT] ---  Command ----");
        _logPatcher.writeDebug("[SCRIPT] Description: " + scriptCommand.getDescription());


        /* default verdict - is NOK */
        ESIMPatchScriptCommandResult verdict = ESIMPatchScriptCommandResult.Failed;
        ESIMPatchScriptCommandResult verdictCommand = ESIMPatchScriptCommandResult.Failed;

        /* the command executed depend on instance of "scriptCommand" */
        boolean isCommandExecuted = false;

        // A command of none of the four types runs nothing and returns Failed without any
        // callback.
        try
        {

            /* "Delay" command */
            if(scriptCommand instanceof ESIMPatchScriptCommandDelay)
            {
                _logPatcher.writeInfo("[SCRIPT] Delay command ... ");
                isCommandExecuted = true;
                verdictCommand = executeCommandDelay((ESIMPatchScriptCommandDelay) scriptCommand);
            }

            /* "Open" command */
            if(scriptCommand instanceof ESIMPatchScriptCommandOpen)
            {
                _logPatcher.writeInfo("[SCRIPT] Open command ... ");
                isCommandExecuted = true;
                verdictCommand = executeCommandOpen((ESIMPatchScriptCommandOpen) scriptCommand);
            }

            /* "Close" command */
            if(scriptCommand instanceof ESIMPatchScriptCommandClose)
            {
                _logPatcher.writeInfo("[SCRIPT] Close command ... ");
                isCommandExecuted = true;
                verdictCommand = executeCommandClose((ESIMPatchScriptCommandClose) scriptCommand);
            }

            /* "TransmitAPDU" command */
            if(scriptCommand instanceof ESIMPatchScriptCommandTransmitApdu)
            {
                _logPatcher.writeInfo("[SCRIPT] TransmitApdu command ... ");
                isCommandExecuted = true;
                verdictCommand = executeCommandTransmitApdu((ESIMPatchScriptCommandTransmitApdu) scriptCommand);
            }


            /* Callback result of the command */
            if(isCommandExecuted == true)
            {
                _logPatcher.writeInfo("[SCRIPT] Verdict : " + verdictCommand);
                verdict = verdictCommand;
                // The terminated callback fires once per executed command, after its verdict is
                // known.
                _patchScriptWorkerCallback.scriptWorkerCallbackCommandTerminated(verdictCommand);
            }
            else
            {
                /* command not executed => DO NOT CALL the callback */
                _logPatcher.writeInfo("[SCRIPT] command not executed");
            }

            /* return value */
            return verdict;
        }
        catch(Exception exception)
        {
            _logPatcher.writeError("[ESIMPatchScriptWorker] executeCommand(...) => Exception : " + exception.getMessage());

            /* force application of callback exception for pure exception output */
            if(isCommandExecuted == true)
            {
                // Failed is reported before the exception leaves; the rethrow keeps the original
                // exception type.
                _patchScriptWorkerCallback.scriptWorkerCallbackCommandTerminated(ESIMPatchScriptCommandResult.Failed);
            }
            /* propagate exception */
            throw exception;
        }
    }

    /**
     * Execute command "Open".
     *
     * @param scriptCommandOpen {@code ESIMPatchScriptCommandOpen} object.
     * @return This method returns the command result of "Open" command.
     * @throws ESIMPatchScriptException Signal an error (error during communication with the smart card for instance).
     */
    private ESIMPatchScriptCommandResult executeCommandOpen(ESIMPatchScriptCommandOpen scriptCommandOpen) throws ESIMPatchScriptException
    {
        _logPatcher.writeVerbose("[ESIMPatchScriptWorker] executeCommandOpen(...)");

        /* initial/default result */
        ESIMPatchScriptCommandResult verdict = ESIMPatchScriptCommandResult.Failed;

        /* close currently opening connection (if required) */
        if(_patchScriptSmartCard.isConnected())
        {
            _logPatcher.writeDebug("[SCRIPT] >>> Closing opened connection (before opening another)");
            _patchScriptSmartCard.closeConnection();
        }


        /* Callback that command is started and transmitted data */
        _patchScriptWorkerCallback.scriptWorkerCallbackCommandStarted("Open", scriptCommandOpen.getDescription());


        /* get AID */
        String aid = scriptCommandOpen.getAID();

        /* sending aid */
        _logPatcher.writeDebug(String.format("[SCRIPT] >>> Opening connection with '%s' AID ", aid));

        /* open connection */
        String connectionResponse = _patchScriptSmartCard.openConnection(aid);

        // openConnection is called outside any try block here, so its exceptions propagate
        // unchanged, unlike in the switch Open.
        _logPatcher.writeDebug(String.format("[SCRIPT] >>> Connection response : %s", connectionResponse));


        String expectedResponse = scriptCommandOpen.getExpectedResponse();
        _logPatcher.writeDebug(String.format(Locale.ENGLISH, "[SCRIPT] >>> Expected response : %s", expectedResponse));

        /* test if response matching */
        if(isResponseMatching(connectionResponse, expectedResponse) == true)
        {
            _logPatcher.writeVerbose("Response received matching with expected response");
            verdict = ESIMPatchScriptCommandResult.Passed;
        }
        else
        {
            _logPatcher.writeVerbose("Response received do not match with expected response");
        }

        return verdict;
    }

    /**
     * Execute command "Close".
     *
     * @param scriptCommandClose {@code ESIMPatchScriptCommandClose} object.
     * @return This method returns the command result of "Close" command.
     * @throws ESIMPatchScriptException Signal an error (error during communication with the smart card for instance).
     */
    private ESIMPatchScriptCommandResult executeCommandClose(ESIMPatchScriptCommandClose scriptCommandClose) throws ESIMPatchScriptException
    {
        _logPatcher.writeVerbose("[ESIMPatchScriptWorker] executeCommandClose(...)");

        ESIMPatchScriptCommandResult result = ESIMPatchScriptCommandResult.Failed;

        /* closing connection (WARNING we do not check response data) */
        _logPatcher.writeDebug("[SCRIPT] >>> Closing connection");

        /* Callback that command is started and transmitted data */
        _patchScriptWorkerCallback.scriptWorkerCallbackCommandStarted("Close", scriptCommandClose.getDescription());

        /* closing connection */
        _patchScriptSmartCard.closeConnection();

        /* At this point we do not check the response */
        ESIMPatchScriptCommandResult verdict = ESIMPatchScriptCommandResult.Passed;
        // The verdict is Passed whenever closeConnection returns; no response is checked.
        _logPatcher.writeDebug("[SCRIPT] >>> connection closed");

        return verdict;
    }

    /**
     * Execute command "Delay".
     *
     * @param scriptCommandDelay {@code ESIMPatchScriptCommandDelay} object.
     * @return This method returns the command result of "delay" command.
     * @throws ESIMPatchScriptException Signal an error during thread delay (InterruptedException caught).
     */
    private ESIMPatchScriptCommandResult executeCommandDelay(ESIMPatchScriptCommandDelay scriptCommandDelay) throws ESIMPatchScriptException
    {
        _logPatcher.writeVerbose("[ESIMPatchScriptWorker] executeCommandDelay(...)");

        ESIMPatchScriptCommandResult result = ESIMPatchScriptCommandResult.Failed;
        try
        {
            /* Callback that command is started and transmitted data */
            _patchScriptWorkerCallback.scriptWorkerCallbackCommandStarted("Delay", scriptCommandDelay.getDescription());

            int duration = scriptCommandDelay.getDuration();
            _logPatcher.writeDebug("Do a delay of '" + duration + "' ms");
            // Thread.sleep throws IllegalArgumentException for a negative duration, and that
            // exception is not caught here.
            Thread.sleep(duration);

            ESIMPatchScriptCommandResult verdict = ESIMPatchScriptCommandResult.Passed;

            return verdict;
        }
        catch(InterruptedException interruptedException)
        {
            // Interruption becomes an ESIMPatchScriptException, which neither the init part nor
            // the sequence loop catches, so the script ends through the catch in
            // executeScript(...).
            throw new ESIMPatchScriptException("Unable to execute correctly Delay command : " + interruptedException.getMessage(), interruptedException);
        }
    }

    /**
     * Execute command "TransmitAPDU".
     *
     * @param scriptCommandTransmitApdu {@code ESIMPatchScriptCommandTransmitApdu} object.
     * @return This method returns the command result of "TransmitAPDU" command.
     * @throws SEMediaException Signal an error (error during communication with the smart card for instance).
     */
    private ESIMPatchScriptCommandResult executeCommandTransmitApdu(ESIMPatchScriptCommandTransmitApdu scriptCommandTransmitApdu) throws SEMediaException
    {
        _logPatcher.writeVerbose("[ESIMPatchScriptWorker] executeCommandTransmitApdu(...)");

        /* initial/default verdict */
        ESIMPatchScriptCommandResult verdict = ESIMPatchScriptCommandResult.Failed;

        /* Callback that command is started and transmitted data */
        _patchScriptWorkerCallback.scriptWorkerCallbackCommandStarted("TransmitApdu", scriptCommandTransmitApdu.getDescription());

        /* get APDU-C */
        String apduCommand = scriptCommandTransmitApdu.getApduCommand();

        // A loop count of 0 or less sends nothing and leaves the verdict Failed. With a count of 3
        // the same APDU is sent up to three times, and every response must match.
        int loopCounter = scriptCommandTransmitApdu.getLoopCounter();

        /* expected outcome of the current command */
        String expectedApduResponse = scriptCommandTransmitApdu.getExpectedApduResponse();


        /* loop parsing */
        for(int i = 1; i <= loopCounter; i++)
        {
            /* print only if loop is greater than 1 */
            if(loopCounter > 1)
            {
                _logPatcher.writeVerbose(String.format(Locale.ENGLISH, "loop %d/%d", i, loopCounter));
            }

            _logPatcher.writeDebug(String.format(Locale.ENGLISH, "[SCRIPT] >>> APDU-C : %s", apduCommand));

            /* send APDU-C to SE */
            String apduResponse = _patchScriptSmartCard.transmitApdu(apduCommand);

            _logPatcher.writeDebug(String.format(Locale.ENGLISH, "[SCRIPT] >>> APDU-R : %s", apduResponse));
            _logPatcher.writeDebug(String.format(Locale.ENGLISH, "[SCRIPT] >>> Expected APDU-R : %s", expectedApduResponse));

            /* test if APDU-R matches the expected one */
            if(isResponseMatching(apduResponse, expectedApduResponse) == true)
            {
                _logPatcher.writeVerbose("APDU-R received matching with expected APDU-R");
                verdict = ESIMPatchScriptCommandResult.Passed;
            }
            else
            {
                // The expected response length is halved and logged as a byte count, two
                // characters per byte, so a 6-character string is shown as 3 bytes.
                _logPatcher.writeVerbose(String.format(Locale.ENGLISH, "APDU-R received do not match with expected APDU-R (%d bytes => %s)", expectedApduResponse.length() / 2, expectedApduResponse));
                verdict = ESIMPatchScriptCommandResult.Failed;
                break;
            }
        }

        return verdict;
    }

    /**
     * Get a sequence by this name.
     *
     * @param sequenceName name of the sequence to get.
     * @return This method returns the sequence.
     */
    private ESIMPatchScriptSequence getScriptSequence(String sequenceName)
    {
        _logPatcher.writeVerbose("[ESIMPatchScriptWorker] getScriptSequence(...)");

        /* result */
        ESIMPatchScriptSequence scriptSequence = null;

        /* get object <sequence> */
        List<ESIMPatchScriptSequence> patchScriptSequenceList = _patchScript.getPatchScriptSequenceList();

        /* loop on sequences */
        for(ESIMPatchScriptSequence patchScriptSequence : patchScriptSequenceList)
        {
            // Names are compared exactly and case-sensitively; when names are duplicated, the
            // first sequence in the list wins.
            if(patchScriptSequence.getSequenceName().compareTo(sequenceName) == 0)
            {
                /* sequence found */
                scriptSequence = patchScriptSequence;
                break;
            }
        }
        // Null when no sequence has that name; the caller turns that into an exception.
        return scriptSequence;
    }





    /**
     * Check if the response received match with the regular response expected.
     *
     * @param response         response received.
     * @param expectedResponse expected response
     * @return This method returns true if the response is match with the expected
     * response. Else it returns false.
     */
    private boolean isResponseMatching(String response, String expectedResponse)
    {
        // All response matching goes through this one shared matcher, so its rules apply alike to
        // switch responses, Open responses and APDU responses.
        return _patchScriptCommandResponseMatcher.isMatching(response, expectedResponse);
    }
}
