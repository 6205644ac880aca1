package com.welrotec.handsetdev.se.core.semedia;

/**
 * @brief Listener interface for the instance of ISEMedia (must be used by the concrete object which implements ISEMedia interface)
 * @note Instance of this interface are needed internally by the Android test mechanism
 * @see ISEMedia
 */
public interface ISEMediaListener {
	/**
	 * Called in before/after pairs around open, close and transmit. The close hooks carry no APDU.
	 */
	public void smartCardListener_beforeOpenConnection(byte[] apdu);
	public void smartCardListener_afterOpenConnection(byte[] apdu);
	public void smartCardListener_beforeCloseConnection();
	public void smartCardListener_afterCloseConnection();
	public void smartCardListener_beforeTransmitApdu(final byte[] apdu);
	public void smartCardListener_afterTransmitApdu(final byte[] apdu);
}
