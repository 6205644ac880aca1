/*
 * Loads a multiscript patch file, keeps the scripts whose platform id matches the secure
 * element's, and runs the script chosen by version against the secure element, then checks the
 * worker's report. The expected call order is: the constructor with a log, optional
 * setExternalSystemCall and setSEContextConfiguration, initSEContext, readPlatformId or
 * readCOSVersion, loadMultiscriptFile, generateScriptListForPlatformId,
 * isScriptAvailableForCOSVersion, and executeScript. initSEContext creates the log and media
 * wrappers that executeScript later hands to the script worker. The inner callback writes the
 * execution report back into this object's _scriptWorkerReport, and executeScript then reads it.
 */
package com.valravel.handsetdev.lib.gtocosupdatemanager;

import com.welrotec.handsetdev.hdlib.convertor.StringConvertor;
import com.welrotec.handsetdev.se.core.ESIMPatchScriptException;
import com.welrotec.handsetdev.se.core.ILogPatcher;
import com.welrotec.handsetdev.se.core.semedia.ISEMedia;
import com.welrotec.handsetdev.se.core.semedia.SEMediaException;
import com.welrotec.handsetdev.se.multiscript.IMultiscriptPatch;
import com.welrotec.handsetdev.se.multiscript.IMultiscriptPatchSEOrigin;
import com.welrotec.handsetdev.se.multiscript.IMultiscriptPatchScript;
import com.welrotec.handsetdev.se.multiscript.IMultiscriptPatchScriptMetadata;
import com.welrotec.handsetdev.se.multiscript.IMultiscriptPatchSystemCall;
import com.welrotec.handsetdev.se.multiscript.MultiscriptPatchException;
import com.welrotec.handsetdev.se.multiscript.MultiscriptPatchLoader;
import com.welrotec.handsetdev.se.script.ESIMPatchScript;
import com.welrotec.handsetdev.se.script.ESIMPatchScriptLoader;
import com.welrotec.handsetdev.se.script.ESIMPatchScriptWorker;
import com.welrotec.handsetdev.se.script.extension.ESIMPatchScriptCommandResult;
import com.welrotec.handsetdev.se.script.extension.ESIMPatchScriptSequenceResult;
import com.welrotec.handsetdev.se.script.extension.ESIMPatchScriptWorkerReport;
import com.welrotec.handsetdev.se.script.extension.ESIMPatchScriptWorkerReportSequenceResult;
import com.welrotec.handsetdev.se.script.extension.IESIMPatchScriptWorkerCallback;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class COSUpdateManagerTask implements ICOSUpdateManagerTask {
	/**
	 * Every method logs through this log before doing anything else, so the constructor refuses
	 * null.
	 */
	private ICOSUpdateManagerLog _COSUpdateManagerLog = null;
	/**
	 * Null until initSEContext succeeds; readPlatformId and readCOSVersion throw while it is null.
	 */
	private ICOSUpdateManagerSEContext _COSUpdateManagerSEContext = null;

	/**
	 * Created by initSEContext around the caller's media and passed to the script worker by
	 * executeScript, so initSEContext must run before executeScript.
	 */
	private ISEMedia _seMedia = null;

	/**
	 * Wrapper around _COSUpdateManagerLog, built and opened by initSEContext and shared by the
	 * script loader, the worker and the callback.
	 */
	private ILogPatcher _logPatcher = null;
	/**
	 * Result of the last successful parse in loadMultiscriptFile; each call to that method resets
	 * it to null first.
	 */
	private IMultiscriptPatch _multiscriptComponent = null;
	/**
	 * Scripts for the current platform, keyed by the int that StringConvertor.parseHexaValue
	 * returns for each script's patch version; rebuilt on each generateScriptListForPlatformId
	 * call.
	 */
	private Map<Integer, IMultiscriptPatchScript> _scriptsForPlatformId = null;
	/**
	 * Written only by ScriptWorkerBasicCallback when execution ends, and read by executeScript
	 * afterwards.
	 */
	private ESIMPatchScriptWorkerReport _scriptWorkerReport = null;
	/**
	 * When left null, loadMultiscriptFile installs a fresh COSUpdateManagerSystemCall on the
	 * loader instead.
	 */
	private IMultiscriptPatchSystemCall _externalSystemCall = null;
	/**
	 * Boxed so that null can mean "never set", which makes initSEContext use the default SE
	 * context constructor.
	 */
	private Integer _seContextConfiguration = null;
	
	/**
	 * Package-private, so instances are created by other code in this package; a null log raises
	 * NullPointerException at once rather than on the first logging call.
	 */
	COSUpdateManagerTask(ICOSUpdateManagerLog COSUpdateManagerLog) {
		if (COSUpdateManagerLog == null)
			throw new NullPointerException("COSUpdateManagerTask -> Log component is null");
		else {
			_COSUpdateManagerLog = COSUpdateManagerLog;
		}
	}

	// ==================== public interface method ====================

	@Override
	public void setExternalSystemCall(IMultiscriptPatchSystemCall externalSystemCall) {
		_COSUpdateManagerLog.writeLogMessage(ICOSUpdateManagerLog.LOG_MESSAGE_INFO, "COSUpdateManagerTask::setExternalSystemCall()");
		// Only read by loadMultiscriptFile, so it must be set before that call to take effect.
		_externalSystemCall = externalSystemCall;
	}
	
	@Override
	public void setSEContextConfiguration(int seContextconfiguration) {
		_COSUpdateManagerLog.writeLogMessage(ICOSUpdateManagerLog.LOG_MESSAGE_INFO, "COSUpdateManagerTask::setSEContextConfiguration()");
		// Only read by initSEContext, so a value set after that call has no effect until
		// initSEContext runs again.
		_seContextConfiguration = seContextconfiguration;
	}

	@Override
	public void loadMultiscriptFile(File multiscriptFile) throws COSUpdateManagerException {
		_COSUpdateManagerLog.writeLogMessage(ICOSUpdateManagerLog.LOG_MESSAGE_INFO, "COSUpdateManagerTask::loadMultiscriptFile()");
		// Clearing the script, platform list and report first means a failed load leaves no list
		// or report from a previous file to be used by mistake.
		_multiscriptComponent = null;
		_scriptsForPlatformId = null;
		_scriptWorkerReport = null;
		_COSUpdateManagerLog.writeLogMessage(ICOSUpdateManagerLog.LOG_MESSAGE_INFO, "Multiscript file : " + multiscriptFile.getAbsolutePath());
		// The checks run in order: existence, then read permission, then regular file with
		// non-zero length, so a directory or empty file ends with the generic "Invalid multiscript
		// file" error.
		if (!multiscriptFile.exists()) {
			throw new COSUpdateManagerException("Invalid multiscript file (file not exist) !");
		} else {
			if (!multiscriptFile.canRead()) {
				throw new COSUpdateManagerException("Unable to read multiscript file !");
			} else {
				if (!multiscriptFile.isFile() || multiscriptFile.length() == 0) {
					throw new COSUpdateManagerException("Invalid multiscript file  !");
				} else {
					try {
						// Fill Multiscript logger with specific wrapper
						MultiscriptLoggerWrapper multiscriptLoggerWrapper = new MultiscriptLoggerWrapper(_COSUpdateManagerLog);

						MultiscriptPatchLoader multiscriptLoader = new MultiscriptPatchLoader(multiscriptLoggerWrapper);

						// Set specific SystemCall
						if (_externalSystemCall == null) {
							_COSUpdateManagerLog.writeLogMessage(ICOSUpdateManagerLog.LOG_MESSAGE_INFO, "Using default COSUpdateManagerSystemCall");
							// A new default system call is created on every load; no instance is
							// kept between calls.
							multiscriptLoader.setMultiscriptPatchSystemCall(new COSUpdateManagerSystemCall());
						} else {
							_COSUpdateManagerLog.writeLogMessage(ICOSUpdateManagerLog.LOG_MESSAGE_INFO, "Using external MultiscriptPatchSystemCall");
							multiscriptLoader.setMultiscriptPatchSystemCall(_externalSystemCall);
						}

						// open/close the file outside the method load()
						FileInputStream multiscriptFileInputStream = new FileInputStream(multiscriptFile);

						_COSUpdateManagerLog.writeLogMessage(ICOSUpdateManagerLog.LOG_MESSAGE_DEBUG, "Loading COSPatch file stream on memory ...");
						// A failure here goes to the MultiscriptPatchException handler below,
						// which skips the close that follows.
						_multiscriptComponent = multiscriptLoader.load(multiscriptFileInputStream, false);
						try {
							// A failed close is only logged as a warning, because the content has
							// already been read into _multiscriptComponent.
							multiscriptFileInputStream.close();
						} catch (IOException e) {
							_COSUpdateManagerLog.writeLogMessage(ICOSUpdateManagerLog.LOG_MESSAGE_WARN, "IOException:" + e.getMessage());
						}

						_COSUpdateManagerLog.writeLogMessage(ICOSUpdateManagerLog.LOG_MESSAGE_DEBUG, "Multiscript : " + ((_multiscriptComponent != null) ? _multiscriptComponent.getCountScript() + " script(s)" : "not loaded"));
					} catch (FileNotFoundException e) {
						_COSUpdateManagerLog.writeLogMessage(ICOSUpdateManagerLog.LOG_MESSAGE_WARN, "FileNotFoundException : " + e.getMessage());
						throw new COSUpdateManagerException("Unable to open multiscript file");
					} catch (MultiscriptPatchException e) {
						_COSUpdateManagerLog.writeLogMessage(ICOSUpdateManagerLog.LOG_MESSAGE_WARN, "MultiscriptPatchException : " + e.getMessage());
						throw new COSUpdateManagerException("Unable to load multiscript file");
					}
					// A parse that returns null or no scripts is reported as bad content; in the
					// zero-script case _multiscriptComponent stays set, and a later
					// generateScriptListForPlatformId then finds no match and returns false.
					if (_multiscriptComponent == null || _multiscriptComponent.getCountScript() == 0) {
						throw new COSUpdateManagerException("Incorrect multiscript file content");
					}
				}
			}
		}
	}

	@Override
	public boolean generateScriptListForPlatformId(String platformId) throws COSUpdateManagerException {
		_COSUpdateManagerLog.writeLogMessage(ICOSUpdateManagerLog.LOG_MESSAGE_INFO, "COSUpdateManagerTask::generateScriptListForPlatformId()");
		// Becomes true only when at least one script's platform id matches.
		boolean generateScriptListForPlatformIdOK = false;

		// Null and empty ids are rejected before the loaded-file check, so a missing id is
		// reported even when no file is loaded.
		if (platformId == null || platformId.length() == 0)
			throw new COSUpdateManagerException("Invalid platformId");

		if (_multiscriptComponent == null)
			throw new COSUpdateManagerException("COSUpdate file not loaded ");
		try {
			// search if one or more script in multiscript compliant with platformId
			int scriptCount = _multiscriptComponent.getCountScript();

			_COSUpdateManagerLog.writeLogMessage(ICOSUpdateManagerLog.LOG_MESSAGE_DEBUG, String.format(Locale.ENGLISH, "%d script(s) present on COSUpdate file : ", scriptCount));

			// create a new list of scipt compliants with platform Id
			_scriptsForPlatformId = new HashMap<Integer, IMultiscriptPatchScript>();

			// Any MultiscriptPatchException inside the loop ends the call, and the new map stays
			// assigned with the entries added before the failure.
			for (int i = 0; i < scriptCount; i++) {
				IMultiscriptPatchScript currentScript = _multiscriptComponent.getScript(i);
				IMultiscriptPatchScriptMetadata currentScriptInformation = currentScript.getMetadata();
				IMultiscriptPatchSEOrigin currentScriptCOSOrigin = currentScriptInformation.getSEOrigin();
				String scriptPlatformId = currentScriptCOSOrigin.getPlatformId();
				String scriptVersion =  currentScriptCOSOrigin.getPatchVersion();
				// The parsed version becomes the map key and also the value callers later pass as
				// expectedCOSVersion to isScriptAvailableForCOSVersion and executeScript.
				int scriptVersionValue = StringConvertor.parseHexaValue(scriptVersion);

				_COSUpdateManagerLog.writeLogMessage(ICOSUpdateManagerLog.LOG_MESSAGE_DEBUG, String.format(Locale.ENGLISH, " - script[%d] '%s' => platformId:%s - version:%s", Integer.valueOf(i), currentScript.getScriptName(), scriptPlatformId, scriptVersion));

				// The match ignores case, so a device id "ab12" selects a script tagged "AB12"; a
				// null script id never matches.
				if (platformId.equalsIgnoreCase(scriptPlatformId)) {
					// adding platformId to compliant list
					_COSUpdateManagerLog.writeLogMessage(ICOSUpdateManagerLog.LOG_MESSAGE_DEBUG, "script matching with PlatformId -> adding it on the list");
					// Scripts that give the same version key overwrite each other, so if scripts 0
					// and 3 both give 5, only script 3 remains under key 5.
					_scriptsForPlatformId.put(scriptVersionValue, currentScript);
				} else {
					_COSUpdateManagerLog.writeLogMessage(ICOSUpdateManagerLog.LOG_MESSAGE_DEBUG, "script not matching with PlatformId");
				}				
			}

		} catch (MultiscriptPatchException e) {
			e.printStackTrace();
			throw new COSUpdateManagerException("Error detected when searching if one or more script compliant with the platform :" + e.getMessage());
		}
		// The null test is defensive; after a normal loop the map is always non-null, so the
		// result depends on its size.
		generateScriptListForPlatformIdOK = (_scriptsForPlatformId != null && _scriptsForPlatformId.size() > 0);

		_COSUpdateManagerLog.writeLogMessage(ICOSUpdateManagerLog.LOG_MESSAGE_INFO, "COSUpdateManagerTask::generateScriptListForPlatformId() return " + generateScriptListForPlatformIdOK);
		return generateScriptListForPlatformIdOK;
	}

	@Override
	/**
	 * Execute the script necessary to go to the expected COSVersion
	 * @param expectedCOSVersion
	 * @throws COSUpdateManagerException
	 */
	public void executeScript(int expectedCOSVersion) throws COSUpdateManagerException {
		_COSUpdateManagerLog.writeLogMessage(ICOSUpdateManagerLog.LOG_MESSAGE_INFO, "COSUpdateManagerTask::executeScript()");
		// Clearing the report first means the check below sees only the report that the callback
		// delivers for this run.
		_scriptWorkerReport = null;

		// is the selected COSVersion exist on list?
		if (!_scriptsForPlatformId.containsKey(expectedCOSVersion)) {
			throw new COSUpdateManagerException("No script for this COSVersion");
		}

		// retrieve the script to apply to expectedCOS version
		IMultiscriptPatchScript currentScript = _scriptsForPlatformId.get(expectedCOSVersion);

		// retrieve name of extracted script
		String scriptName = currentScript.getScriptName();
		_COSUpdateManagerLog.writeLogMessage(ICOSUpdateManagerLog.LOG_MESSAGE_DEBUG, "Extracting script '" + ((scriptName != null) ? scriptName : "") + "' ...");

		// extract script content
		byte[] scriptContent = currentScript.getScriptContent();

		// extract metadata of this script
		IMultiscriptPatchScriptMetadata currentScriptInformation = currentScript.getMetadata();
		_COSUpdateManagerLog.writeLogMessage(ICOSUpdateManagerLog.LOG_MESSAGE_DEBUG, "Script version : " + currentScriptInformation.getScriptVersion());
		_COSUpdateManagerLog.writeLogMessage(ICOSUpdateManagerLog.LOG_MESSAGE_DEBUG, "Script description : " + currentScriptInformation.getScriptDescription());
		_COSUpdateManagerLog.writeLogMessage(ICOSUpdateManagerLog.LOG_MESSAGE_DEBUG, "Script size : " + scriptContent.length + " bytes");

		// load script content on a ByteArrayInputStream
		ByteArrayInputStream scriptFileInputStream = new ByteArrayInputStream(scriptContent);

		// Load (import) the patch file
		ESIMPatchScriptLoader loader = new ESIMPatchScriptLoader(_logPatcher);
		ESIMPatchScript esimPatchScript;
		try {
			// Any exception from the loader is replaced by a fixed message, so the cause shows
			// only if the loader logged it through _logPatcher.
			esimPatchScript = loader.loadXMLPatch(scriptFileInputStream, false);
		} catch (Exception e) {
			throw new COSUpdateManagerException("Exception when loading XML script");
		}
		if (esimPatchScript == null)
			throw new COSUpdateManagerException("Unable to load script");

		_COSUpdateManagerLog.writeLogMessage(ICOSUpdateManagerLog.LOG_MESSAGE_DEBUG, "Script loaded successfully");

		// executing the pacth
		ESIMPatchScriptWorker worker = new ESIMPatchScriptWorker();
		// The callback is an inner instance, so it can store the final report into this task's
		// _scriptWorkerReport.
		IESIMPatchScriptWorkerCallback scriptWorkerCallBack = new ScriptWorkerBasicCallback(_logPatcher);
		try {
			// When the worker returns, it is expected to have fired
			// scriptWorkerCallbackExecutionTerminated; if it did not, the next check fails with
			// "Script report not available".
			worker.executeScript(esimPatchScript, _seMedia, _logPatcher, scriptWorkerCallBack);
		} catch (Exception e) {
			throw new COSUpdateManagerException("Exception during script execution : " + e.getMessage());
		}

		_COSUpdateManagerLog.writeLogMessage(ICOSUpdateManagerLog.LOG_MESSAGE_DEBUG, "Analyzing script report execution ...");
		if (_scriptWorkerReport == null)
			throw new COSUpdateManagerException("Script report not available");

		// Execution that raises no exception still fails here unless the init sequence and the
		// last reported sequence both ended as Passed.
		boolean scriptExecutionPassed = isScriptExecutionReportOK(_scriptWorkerReport);
		if (!scriptExecutionPassed)
			throw new COSUpdateManagerException("Report failed");
		_COSUpdateManagerLog.writeLogMessage(ICOSUpdateManagerLog.LOG_MESSAGE_DEBUG, "Script report is OK");

		_COSUpdateManagerLog.writeLogMessage(ICOSUpdateManagerLog.LOG_MESSAGE_INFO, "COSUpdateManagerTask::executeScript() terminated");
	}

	
	@Override
	public boolean isScriptAvailableForCOSVersion(int expectedCOSVersion) throws COSUpdateManagerException {
		_COSUpdateManagerLog.writeLogMessage(ICOSUpdateManagerLog.LOG_MESSAGE_INFO, "COSUpdateManagerTask::isScriptAvailableForCOSVersion()");

		boolean isScriptAvailable = false;

		// Null-safe: before any list is generated this returns false rather than throwing.
		if (_scriptsForPlatformId != null && _scriptsForPlatformId.containsKey(expectedCOSVersion)) {
			isScriptAvailable = true;
		}

		_COSUpdateManagerLog.writeLogMessage(ICOSUpdateManagerLog.LOG_MESSAGE_INFO, "COSUpdateManagerTask::isScriptAvailableForCOSVersion() return " + isScriptAvailable);
		return isScriptAvailable;
	}

	@Override
	public void initSEContext(ICOSUpdateManagerSEMedia COSUpdateManagerSEMedia) throws COSUpdateManagerException {
		_COSUpdateManagerLog.writeLogMessage(ICOSUpdateManagerLog.LOG_MESSAGE_INFO, "COSUpdateManagerTask::initSEContext()");

		try {
			// wrappers objects
			_logPatcher = new LogPatcherWrapper(_COSUpdateManagerLog);
			// Opening with a null tag makes LogPatcherWrapper forward messages without a prefix.
			_logPatcher.open(null);

			_seMedia = new SEMediaWrapper(COSUpdateManagerSEMedia,_logPatcher);
			// Both initialize arguments are null; the wrapper around the caller's media receives
			// them unchanged.
			_seMedia.initialize(null, null);

			// Update internal SE Context Object
			if (_seContextConfiguration == null) {
				_COSUpdateManagerLog.writeLogMessage(ICOSUpdateManagerLog.LOG_MESSAGE_INFO, "using default configuration for SEContext");
				_COSUpdateManagerSEContext = new COSUpdateManagerSEContext(_seMedia, _COSUpdateManagerLog);
			}
			else {
				_COSUpdateManagerLog.writeLogMessage(ICOSUpdateManagerLog.LOG_MESSAGE_INFO, "using specific configuration for SEContext");
				_COSUpdateManagerSEContext = new COSUpdateManagerSEContext(_seMedia, _COSUpdateManagerLog, _seContextConfiguration);
			}
		} catch (SEMediaException e) {
			e.printStackTrace();
			throw new COSUpdateManagerException("SEMediaException during initSEContext() : " + e.getMessage());
		}
	}

	@Override
	public String readPlatformId() throws COSUpdateManagerException {
		_COSUpdateManagerLog.writeLogMessage(ICOSUpdateManagerLog.LOG_MESSAGE_INFO, "COSUpdateManagerTask::readPlatformId()");
		// Requires a successful initSEContext; a null or empty platform id from the SE context is
		// also turned into an exception.
		if (_COSUpdateManagerSEContext == null)
			throw new COSUpdateManagerException("_cosUpdateSEContext is null");

		String platformId = _COSUpdateManagerSEContext.readCOSPlatformId();
		if (platformId == null || platformId.isEmpty())
			throw new COSUpdateManagerException("Unable to retrieve COS PlatformId");

		return platformId;
	}

	@Override
	public String readCOSVersion() throws COSUpdateManagerException {
		_COSUpdateManagerLog.writeLogMessage(ICOSUpdateManagerLog.LOG_MESSAGE_INFO, "COSUpdateManagerTask::readCOSVersion()");
		if (_COSUpdateManagerSEContext == null)
			throw new COSUpdateManagerException("_cosUpdateSEContext is null");

		// A null or empty version is rejected the same way as an empty platform id in
		// readPlatformId.
		String cosVersion = _COSUpdateManagerSEContext.readCOSVersion();
		if (cosVersion == null || cosVersion.isEmpty())
			throw new COSUpdateManagerException("Unable to retrieve COS PlatformId");

		return cosVersion;
	}

	@Override
	public boolean startSEMedia() {
		_COSUpdateManagerLog.writeLogMessage(ICOSUpdateManagerLog.LOG_MESSAGE_INFO, "COSUpdateManagerTask::startSEMedia()");
		// Performs no media action and always returns true; media setup happens in initSEContext.
		return true;
	}

	@Override
	public void stopSEMedia() {
		// Only logs; the media wrapper is neither closed nor released here.
		_COSUpdateManagerLog.writeLogMessage(ICOSUpdateManagerLog.LOG_MESSAGE_INFO, "COSUpdateManagerTask::stopSEMedia()");
	}

	/**
	 * Analyse the report of COSUpdate script Execution.
	 *
	 * @param scriptWorkerReport
	 * @return true if no error is detected in the report, false otherwise
	 */
	private boolean isScriptExecutionReportOK(ESIMPatchScriptWorkerReport scriptWorkerReport) {
		_COSUpdateManagerLog.writeLogMessage(ICOSUpdateManagerLog.LOG_MESSAGE_INFO, "COSUpdateManagerTask::isScriptExecutionReportOK()");

		// Each check below throws ESIMPatchScriptException, and the catch at the end turns it into
		// a warning and a false result, so the exceptions never leave this method.
		boolean scriptResult = true;
		try {
			// Get result for compliant sequence <init>
			ESIMPatchScriptSequenceResult esimPatchScriptSequenceResult = scriptWorkerReport.getInitSequenceResult();
			// The init sequence must be exactly Passed; null, Failed, NotApplicable and any other
			// value each give their own message.
			if (null == esimPatchScriptSequenceResult)
				throw new ESIMPatchScriptException("ESIMPatchScriptSequenceResult (for initCOSUpdate sequence) not exist");
			else if (ESIMPatchScriptSequenceResult.Failed == esimPatchScriptSequenceResult)
				throw new ESIMPatchScriptException("ESIMPatchScriptSequenceResult status (for initCOSUpdate sequence) is Failed");
			else if (ESIMPatchScriptSequenceResult.NotApplicable == esimPatchScriptSequenceResult)
				throw new ESIMPatchScriptException("ESIMPatchScriptSequenceResult status (for initCOSUpdate sequence) is NotApplicable");
			else if (ESIMPatchScriptSequenceResult.Passed != esimPatchScriptSequenceResult)
				throw new ESIMPatchScriptException("ESIMPatchScriptSequenceResult status (for initCOSUpdate sequence) is not equal to Passed");

			_COSUpdateManagerLog.writeLogMessage(ICOSUpdateManagerLog.LOG_MESSAGE_DEBUG, "report of <init> sequence is ok");

			// Get the result of the last sequence
			List<ESIMPatchScriptWorkerReportSequenceResult> listeSESIMPatchScriptWorkerReportSequenceResult = scriptWorkerReport.getSequenceResultList();
			// Only the last entry of the list is checked, so for [A Passed, B Failed, C Passed]
			// the result is true; a null or empty list leaves the init check as the only
			// condition.
			if (null != listeSESIMPatchScriptWorkerReportSequenceResult && listeSESIMPatchScriptWorkerReportSequenceResult.size() >= 1) {
				ESIMPatchScriptWorkerReportSequenceResult esimPatchScriptWorkerReportSequenceResult = listeSESIMPatchScriptWorkerReportSequenceResult.get(listeSESIMPatchScriptWorkerReportSequenceResult.size() - 1);
				if (null == esimPatchScriptWorkerReportSequenceResult)
					throw new ESIMPatchScriptException("ESIMPatchScriptWorkerReportSequenceResult object is null");

				// The checks for the last sequence repeat the init checks, with the sequence name
				// added to each message.
				esimPatchScriptSequenceResult = esimPatchScriptWorkerReportSequenceResult.getSequenceResult();
				if (null == esimPatchScriptSequenceResult)
					throw new ESIMPatchScriptException("ESIMPatchScriptSequenceResult (for <" + esimPatchScriptWorkerReportSequenceResult.getSequenceName() + "> sequence) not exist");
				else if (ESIMPatchScriptSequenceResult.Failed == esimPatchScriptSequenceResult)
					throw new ESIMPatchScriptException("ESIMPatchScriptSequenceResult status (for <" + esimPatchScriptWorkerReportSequenceResult.getSequenceName() + "> sequence) is Failed");
				else if (ESIMPatchScriptSequenceResult.NotApplicable == esimPatchScriptSequenceResult)
					throw new ESIMPatchScriptException("ESIMPatchScriptSequenceResult status (for <" + esimPatchScriptWorkerReportSequenceResult.getSequenceName() + "> sequence) is NotApplicable");
				else if (ESIMPatchScriptSequenceResult.Passed != esimPatchScriptSequenceResult)
					throw new ESIMPatchScriptException("ESIMPatchScriptSequenceResult status (for <" + esimPatchScriptWorkerReportSequenceResult.getSequenceName() + "> sequence) is not equal to Passed");

				_COSUpdateManagerLog.writeLogMessage(ICOSUpdateManagerLog.LOG_MESSAGE_DEBUG, String.format("report of <%s> sequence is ok", esimPatchScriptWorkerReportSequenceResult.getSequenceName()));
			}
		} catch (ESIMPatchScriptException e) {
			_COSUpdateManagerLog.writeLogMessage(ICOSUpdateManagerLog.LOG_MESSAGE_WARN, e.getMessage() + " => Patch report is not OK");
			scriptResult = false;
		}
		_COSUpdateManagerLog.writeLogMessage(ICOSUpdateManagerLog.LOG_MESSAGE_INFO, "COSUpdateManagerTask::isScriptExecutionReportOK() => script execution : " + (scriptResult ? "no error detected" : "error detected"));
		return scriptResult;
	}

	/**
	 * Non-static, so it can assign the enclosing task's _scriptWorkerReport; every other event is
	 * only written to the log at debug level.
	 */
	class ScriptWorkerBasicCallback implements IESIMPatchScriptWorkerCallback {

		/**
		 * Hides the outer field of the same name; it holds the patcher given to the constructor,
		 * which executeScript passes as the task's current one.
		 */
		private ILogPatcher _logPatcher;

		ScriptWorkerBasicCallback(ILogPatcher logPatcher) {
			_logPatcher = logPatcher;
		}

		@Override
		public void scriptWorkerCallbackExecutionStarted() {
			_logPatcher.writeDebug("EVT scriptWorkerCallbackExecutionStarted ");
		}

		@Override
		public void scriptWorkerCallbackInitSequenceStarted() {
			_logPatcher.writeDebug("EVT scriptWorkerCallbackInitSequenceStarted ");
		}

		@Override
		public void scriptWorkerCallbackInitSequenceTerminated(ESIMPatchScriptSequenceResult sequenceResult) {
			_logPatcher.writeDebug("EVT scriptWorkerCallbackInitSequenceTerminated (sequenceResult=>" + sequenceResult + ")");
		}

		@Override
		public void scriptWorkerCallbackSequenceStarted(String sequenceName) {
			_logPatcher.writeDebug("EVT scriptWorkerCallbackSequenceStarted (sequenceName=" + sequenceName + ")");

		}

		@Override
		public void scriptWorkerCallbackSequenceTerminated(ESIMPatchScriptSequenceResult sequenceResult) {
			_logPatcher.writeDebug("EVT scriptWorkerCallbackSequenceTerminated (sequenceResult=>" + sequenceResult + ")");
		}

		@Override
		public void scriptWorkerCallbackSwitchCommandStarted(String switchCommandType, String switchCommandDescription) {
			_logPatcher.writeDebug("EVT scriptWorkerCallbackSwitchCommandStarted (switchCommandType=" + switchCommandType + ")");
		}

		@Override
		public void scriptWorkerCallbackSwitchCommandTerminated(ESIMPatchScriptCommandResult commandResult) {
			_logPatcher.writeDebug("EVT scriptWorkerCallbackSwitchCommandTerminated (CommandResult=>" + commandResult + ")");
		}

		@Override
		public void scriptWorkerCallbackCommandStarted(String commandType, String commandDescription) {
			_logPatcher.writeDebug("EVT scriptWorkerCallbackCommandStarted (commandType=" + commandType + ")");
		}

		@Override
		public void scriptWorkerCallbackCommandTerminated(ESIMPatchScriptCommandResult commandResult) {
			_logPatcher.writeDebug("EVT scriptWorkerCallbackCommandTerminated (commandResult=>" + commandResult + ")");
		}

		@Override
		public void scriptWorkerCallbackExecutionTerminated(boolean terminatedNormally, ESIMPatchScriptWorkerReport patchScriptWorkerReport) {
			_logPatcher.writeDebug("EVT scriptWorkerCallbackExecutionTerminated (terminatedNormally=" + terminatedNormally + ")");
			// The report is stored whether or not terminatedNormally is true, so a report from an
			// abnormal end is still checked by isScriptExecutionReportOK.
			_scriptWorkerReport = patchScriptWorkerReport;
		}
	}

	// --------------------------------------------------------------------------------------------

	class LogPatcherWrapper implements ILogPatcher {
		private boolean _opened = false;
		private String _defaultTag = null;
		private ICOSUpdateManagerLog _COSUpdateManagerLog = null;

		LogPatcherWrapper(ICOSUpdateManagerLog COSUpdateManagerLog) {
			_COSUpdateManagerLog = COSUpdateManagerLog;
		}

		@Override
		public void open(String defaultTag) {
			if (!_opened) {
				// The tag is set only on the first open after construction or close, so a second
				// open with a different tag is ignored.
				_defaultTag = defaultTag;
				_opened = true;
			}
		}
		@Override
		public void write(int priority, String tag, String msg) {
			// The LOG_FILTER_* priority is passed unchanged to writeLogMessage, with no mapping to
			// the LOG_MESSAGE_* values used elsewhere in the task.
			if (_opened && _COSUpdateManagerLog != null) {
				// A non-null tag is joined to the message with one space, so tag "SE" and message
				// "ok" are logged as "SE ok".
				if(tag!=null) _COSUpdateManagerLog.writeLogMessage(priority, tag + " " + msg);
				else _COSUpdateManagerLog.writeLogMessage(priority, msg);
			}
		}
		@Override
		public void write(int priority, String msg) {
			// Uses the tag fixed at open, which is null when initSEContext opened the wrapper.
			write(priority, _defaultTag, msg);
		}

		@Override
		public void writeVerbose(String msg) {
			write(LOG_FILTER_VERBOSE, msg);
		}

		@Override
		public void writeDebug(String msg) {
			write(LOG_FILTER_DEBUG, msg);
		}

		@Override
		public void writeInfo(String msg) {
			write(LOG_FILTER_INFO, msg);
		}

		@Override
		public void writeWarning(String msg) {
			write(LOG_FILTER_WARN, msg);
		}

		@Override
		public void writeError(String msg) {
			write(LOG_FILTER_ERROR, msg);
		}

		@Override
		public void close() {
			// The tag is kept, but the next open replaces it because _opened is now false.
			_opened = false;
		}
	}

}
