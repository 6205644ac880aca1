package com.valravel.handsetdev.lib.gtocosupdatemanager;

import com.welrotec.handsetdev.se.core.semedia.SEMediaException;

/**
 * The SE as the update sees it: a connection to one applet and the reads of the COS platform id
 * and version.
 */
public interface ICOSUpdateManagerSEContext {

	boolean isOpenedConnectionWithSE();

	String openConnectionWithSE(String aid) throws SEMediaException;

	void closeConnectionWithSE() throws SEMediaException;

	String transmitApduToSE(String apduC) throws SEMediaException;

	/**
	 * Null when it can not be read.
	 */
	String readCOSPlatformId();

	/**
	 * Null when it can not be read.
	 */
	String readCOSVersion();
}
