package com.welrotec.handsetdev.se.core.semedia;

import android.content.Context;

import java.util.Map;

/**
 * Interface that groups together the following elements  
 * - the way to establish a connection with the SE
 * - the way to reset the SE
 * @see ISEMediaListener
 *
 */
public interface ISEMedia {
	
	/**
	 * Provide the generic android context class to use when connecting to a service if needed  
	 * @param context The Android context used to establish the connection
	 * @param parameters a collection of parameter,value String pairs to establish connection 
	 * @throws SEMediaException
	 * @note this method is not mandatory. If the SE is not a service no context is needed 
	 */
	public void initialize(Context context, Map<String,String> parameters) throws SEMediaException;

	/**
	 * @brief Try to open a connection with a specific applet loaded on the eSE
	 * @param appletIdentifier Applet identifier
	 * @throws SEMediaException
	 * @return an information string (not mandatory)
	 * @note: It implies that only one connection is handled at once
	 * @note: an attempt to open a new connection while one is already established should throw an exception 
	 */
	public String openConnection(String appletIdentifier) throws SEMediaException;
	/**
	 * @brief Try to close an existing connection 
	 * @throws SEMediaException
	 * @note: It implies that only one connection is handled at once
	 * @note: an attempt to close the connection without a valid connection should throw an exception 
	 */
	public void closeConnection() throws SEMediaException;
	/**
	 * @brief Trigger a reset of the eSE and a close of the active connection if any
	 * @throws SEMediaException
	 */
	public void reset() throws SEMediaException;
	/**
	 * @brief Send the command apdu through an open connection
	 * @param capdu String containing the apdu
	 * @return a String containing the Response apdu from the android tester 
	 * @throws SEMediaException
	 * @note: It implies that only one connection is handled at once
	 * @note: an attempt to send an apdu without a valid connection should throw an exception 
	 */
	public String transmitApdu(String capdu) throws SEMediaException;
	/**
	 * @brief Destroy the instance of the ISEMedia (e.g. to unbind service etc..)
	 * @throws SEMediaException
	 */
	public void destroy() throws SEMediaException;
	/**
	 * @brief Method for optional SEMedia listener integration. 
	 * @param listener SEMediaListener instance or null
	 */
	public void setSEMediaListener(ISEMediaListener listener);
	/**
	 * @brief Getter for initialization information.
	 * @return true when initialized.
	 */
	public boolean isInitialized();
	/**
	 * @brief getter for connection status.
	 * @return true when connected.
	 */
	public boolean isConnected();
}
