package com.valravel.handsetdev.lib.gtocosupdatemanager;

import android.util.Log;

import com.welrotec.handsetdev.se.multiscript.IMultiscriptPatchSystemCall;

import java.io.File;

/**
 * The steps of a COS update that COSUpdateManager runs: the multiscript file, the scripts for the
 * SE's platform, the SE context and the run of one script.
 */
public interface ICOSUpdateManagerTask {
	/**
	 * Levels of the script engines' log, android.util.Log priorities.
	 */
	int LOG_FILTER_VERBOSE = Log.VERBOSE;
	int LOG_FILTER_DEBUG = Log.DEBUG;
	int LOG_FILTER_INFO = Log.INFO;
	int LOG_FILTER_WARN = Log.WARN;
	int LOG_FILTER_ERROR = Log.ERROR;

	void setExternalSystemCall(IMultiscriptPatchSystemCall externalSystemCall);

	void setSEContextConfiguration(int seContextconfiguration);

	void loadMultiscriptFile(File multiscriptFile) throws COSUpdateManagerException;

	boolean generateScriptListForPlatformId(String platformId) throws COSUpdateManagerException;

	void executeScript(int expectedCOSVersion) throws COSUpdateManagerException;

	boolean isScriptAvailableForCOSVersion(int expectedCOSVersion) throws COSUpdateManagerException;

	void initSEContext(ICOSUpdateManagerSEMedia COSUpdateManagerSEMedia) throws COSUpdateManagerException;

	String readPlatformId() throws COSUpdateManagerException;

	String readCOSVersion() throws COSUpdateManagerException;

	boolean startSEMedia();

	void stopSEMedia();
}
