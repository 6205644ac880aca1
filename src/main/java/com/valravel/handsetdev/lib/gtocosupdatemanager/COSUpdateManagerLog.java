package com.valravel.handsetdev.lib.gtocosupdatemanager;

import android.util.Log;

/**
 * The <code>ICOSUpdateManagerLog</code> implementation for the COSUpdateManager library.
 * This implementation uses Android Log class to print log messages
 * @see {@link ICOSUpdateManagerLog}
 */
class COSUpdateManagerLog implements ICOSUpdateManagerLog {

	@Override
	public void writeLogMessage(int level, String message) {
		// The level goes straight to Log.println, so the callers' 2, 4, 5 and 6 are Android's
		// VERBOSE, INFO, WARN and ERROR priorities.
		Log.println(level, "[GTOCOSUpdateManager]", message);
	}
}
