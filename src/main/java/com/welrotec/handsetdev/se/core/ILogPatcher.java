package com.welrotec.handsetdev.se.core;

/**
 * Callback interface for logging purpose. 
 *
 */
public interface ILogPatcher {

	/** Priority constant for VERBOSE messages; same value as Log.VERBOSE. */
    public static final int VERBOSE = 2;

    /** Priority constant for DEBUG messages; same value as Log.DEBUG. */
    public static final int DEBUG = 3;

    /** Priority constant for INFO messages; same value as Log.INFO. */
    public static final int INFO = 4;

    /** Priority constant for WARNING messages; same value as Log.WARN. */
    public static final int WARN = 5;

    /** Priority constant for ERROR messages; same value as Log.ERROR. */
    public static final int ERROR = 6;
	
	/**
	 * Open a log session
	 * @param tag A string that identifies the session. 
	 */
	public void open(String tag);
	
	/**
	 * Close a log session
	 */
	public void close();
	
	/**
	 * Log a message with the VERBOSE level
	 * @param msg 
	 */
	public void writeVerbose(String msg);
	
	/**
	 * Log a message with the DEBUG level
	 * @param msg
	 */
	public void writeDebug(String msg);
	
	/**
	 * Log a message with the INFO level
	 * @param msg
	 */
	public void writeInfo(String msg);
	
	/**
	 * Log a message with the WARNING level
	 * @param msg
	 */
	public void writeWarning(String msg);
	
	/**
	 * Log a message with the ERROR level
	 * @param msg
	 */
	public void writeError(String msg);
	
	/**
	 * Log a message with the provided priority 
	 * @param priority the log level
	 * @param msg
	 */
	public void write(int priority,String msg);
	
	/**
	 * Log a message with the provided priority and tag
	 * @param priority the log level
	 * @param tag A string associated to the message
	 * @param msg
	 */
	public void write(int priority,String tag,String msg);
	
}
