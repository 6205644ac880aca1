package com.valravel.handsetdev.lib.gtocosupdatemanager;

import android.content.Context;

import com.welrotec.handsetdev.se.core.ILogPatcher;
import com.welrotec.handsetdev.se.core.semedia.AbstractSEMedia;
import com.welrotec.handsetdev.se.core.semedia.ISEMediaListener;
import com.welrotec.handsetdev.se.core.semedia.SEMediaException;

import java.util.Map;

/**
 * The library user's {@link ICOSUpdateManagerSEMedia} as the {@link com.welrotec.handsetdev.se.core.semedia.ISEMedia}
 * that the script engines use. The context and parameters of initialize are not needed: the
 * media was built with its own. No caller sets a listener, so none is kept.
 */
class SEMediaWrapper extends AbstractSEMedia {
	private ICOSUpdateManagerSEMedia _COSUpdateManagerSEMedia = null;

	SEMediaWrapper(ICOSUpdateManagerSEMedia COSUpdateManagerSEMedia, ILogPatcher logPatcher) {
		super(logPatcher);
		_COSUpdateManagerSEMedia = COSUpdateManagerSEMedia;
	}

	@Override
	public void initialize(Context context, Map<String, String> parameters) throws SEMediaException {
		writeDebug("SEMediaWrapper::initialize()");
		_COSUpdateManagerSEMedia.initialize();
		_isInitialized = true;
	}

	@Override
	public String openConnection(String appletIdentifier) throws SEMediaException {
		writeDebug("SEMediaWrapper::openConnection(" + appletIdentifier + ")");
		String response = _COSUpdateManagerSEMedia.openConnection(appletIdentifier);
		_isConnected = true;
		return response;
	}

	@Override
	public void closeConnection() throws SEMediaException {
		writeDebug("SEMediaWrapper::closeConnection()");
		try {
			_COSUpdateManagerSEMedia.closeConnection();
		} finally {
			_isConnected = false;
		}
	}

	@Override
	public void reset() throws SEMediaException {
		writeDebug("SEMediaWrapper::reset()");
		try {
			_COSUpdateManagerSEMedia.reset();
		} finally {
			_isConnected = false;
		}
	}

	@Override
	public String transmitApdu(String capdu) throws SEMediaException {
		return _COSUpdateManagerSEMedia.transmitApdu(capdu);
	}

	@Override
	public void destroy() throws SEMediaException {
		writeDebug("SEMediaWrapper::destroy()");
		try {
			_COSUpdateManagerSEMedia.destroy();
		} finally {
			_isConnected = false;
			_isInitialized = false;
		}
	}

	@Override
	public void setSEMediaListener(ISEMediaListener listener) {
	}
}
