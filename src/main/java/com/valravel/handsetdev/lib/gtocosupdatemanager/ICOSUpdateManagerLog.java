package com.valravel.handsetdev.lib.gtocosupdatemanager;

import android.util.Log;

/**
 * Log output of the COSUpdateManager library; the levels are android.util.Log priorities.
 */
public interface ICOSUpdateManagerLog {
	int LOG_MESSAGE_DEBUG = Log.DEBUG;
	int LOG_MESSAGE_INFO = Log.INFO;
	int LOG_MESSAGE_WARN = Log.WARN;

	void writeLogMessage(int level, String message);
}
