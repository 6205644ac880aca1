package com.valravel.handsetdev.lib.gtocosupdatemanager;

import android.content.Context;

import java.io.File;
import java.util.LinkedHashMap;

/**
 * The COS (the SE's operating system) update manager: loads a multiscript file, tells whether it
 * holds an update for the SE's platform and COS version, and runs it.
 */
public interface ICOSUpdateManager {

	/**
	 * Loads the multiscript file and reads the SE's platform id through the SE media.
	 */
	void initialize(Context applicationContext, File multiscriptFile, ICOSUpdateManagerSEMedia SEMedia) throws COSUpdateManagerException;

	/**
	 * True when the file holds a script for the platform and the SE's current COS version.
	 */
	boolean isUpdateAvailable() throws COSUpdateManagerException;

	/**
	 * 1 when the update ran, 0 when there was nothing to run, -1 on failure.
	 */
	int doUpdate();

	int getCOSVersion() throws COSUpdateManagerException;

	void release() throws COSUpdateManagerException;

	LinkedHashMap<String, String> getCOSUpdateManagerInfo();
}
