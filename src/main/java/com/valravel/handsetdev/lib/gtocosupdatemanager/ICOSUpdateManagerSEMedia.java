package com.valravel.handsetdev.lib.gtocosupdatemanager;

import com.welrotec.handsetdev.se.core.semedia.SEMediaException;

/**
 * The way to the SE that the user of the library gives it (e.g. OMAPI): APDUs as hex text.
 */
public interface ICOSUpdateManagerSEMedia {

	void startSEMedia() throws SEMediaException;

	void stopSEMedia() throws SEMediaException;

	void initialize() throws SEMediaException;

	void destroy() throws SEMediaException;

	void reset() throws SEMediaException;

	/**
	 * Opens a channel to the applet of this AID; returns the answer to its selection.
	 */
	String openConnection(String aid) throws SEMediaException;

	void closeConnection() throws SEMediaException;

	/**
	 * The response APDU, status word included.
	 */
	String transmitApdu(String apduCommandC) throws SEMediaException;
}
