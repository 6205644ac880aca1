package com.welrotec.handsetdev.se.multiscript;

/**
 * Type of a script of a multiscript patch (<GTOScript updateType>).
 */
public enum ScriptType {
	UNKNOWN,
	PATCH
}
