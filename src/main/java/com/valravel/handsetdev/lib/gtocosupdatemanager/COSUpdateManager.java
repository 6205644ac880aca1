package com.valravel.handsetdev.lib.gtocosupdatemanager;

import android.content.Context;

import com.welrotec.handsetdev.hdlib.convertor.StringConvertor;
import com.welrotec.handsetdev.se.multiscript.IMultiscriptPatchSystemCall;

import java.io.File;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The <code>ICOSUpdateManager</code> thales Operating System update manager implementation
 * @see {@link ICOSUpdateManager}
 */
public class COSUpdateManager implements ICOSUpdateManager {

	//##############################
	//# CONSTANTS
	//##############################
	public static String COS_UPDATE_MANAGER_PARAM_SECONTEXT_CONFIG = "COS_UPDATE_MANAGER_SECONTEXT_CONFIG";
	private static String COS_UPDATE_MANAGER_EXTRA_PARAM_LOG_KEY = "COS_UPDATE_MANAGER_EX_LOG";
	private static String COS_UPDATE_MANAGER_EXTRA_PARAM_SYSTEM_CALL_KEY = "COS_UPDATE_MANAGER_EX_SYSTEM_CALL";
	
	//##############################
	//# ATTRIBUTES
	//##############################
	/**
	 * Log instance used by the <code>COSUpdateManager</code> to generate log
	 */
	private ICOSUpdateManagerLog _COSUpdateManagerLog = null;
	/**
	 * multiscriptPatchSystemCall instance, currently not used
	 */
	private IMultiscriptPatchSystemCall _multiscriptPatchSystemCall = null;
	/**
	 * {@link ICOSUpdateManagerTask} instance used to execute COSUpdateManager functionalities
	 */
	private ICOSUpdateManagerTask _COSUpdateManagerTask = null;
	/**
	 * Store the Current COSVersion
	 */
	private int _currentCOSVersion = -1;
	/**
	 *  Store the Current Platform Id, will be written by initialize function
	 */
	private String _platformId = null;
	/**
	 * COSUpdateManager intialisation parameters
	 */
	private Map<String, Object> _parameters = null;
	/**
	 * Represent the SE context configuration to use, if set
	 */
	private Integer _SEContextConfig = null;
	/**
	 * Store the result of <code>isUpdateAvailable</code> function
	 */
	private boolean _isUpdateAvailable = false;

	/**
	 * Constructor of <code>COSUpdateManager</code> class
	 * @param parameters
	 *            Map containing some library initialization parameters. Currently, the only
	 *            parameter supported by the library is :<br/>
	 *            - <code>COS_UPDATE_MANAGER_PARAM_SECONTEXT_CONFIG : Integer SE context configuration</code><br/>
	 *            <br/>
	 *            Other unsupported parameters will be just ignored
	 */
	public COSUpdateManager(Map<String, Object> parameters) {
		// The entries are copied into a map owned by this instance, so later changes to the
		// caller's map have no effect; a null map gives an empty one.
		this._parameters = new HashMap<String, Object>();
		
		if (parameters != null) {
			this._parameters.putAll(parameters);
		}
		if (_COSUpdateManagerLog == null) {
			_COSUpdateManagerLog = new COSUpdateManagerLog();
		}
		if (_COSUpdateManagerLog == null) {
			throw new NullPointerException("COSUpdateManager -> Unable to initialize Log component");
		}
		_COSUpdateManagerLog.writeLogMessage(2, "COSUpdateManager::COSUpdateManager(...)");

		//if parameters map is set and contains an Integer as value for
		//COS_UPDATE_MANAGER_PARAM_SECONTEXT_CONFIG key then it will be used as SE context configuration
		if (_parameters != null && _parameters.containsKey(COS_UPDATE_MANAGER_PARAM_SECONTEXT_CONFIG)) {
			// Any non-Integer value, e.g. the String "1", is logged and ignored, and
			// setSEContextConfiguration is then never called.
			if(_parameters.get(COS_UPDATE_MANAGER_PARAM_SECONTEXT_CONFIG) instanceof Integer) {
				_SEContextConfig = (Integer)_parameters.get(COS_UPDATE_MANAGER_PARAM_SECONTEXT_CONFIG);
				_COSUpdateManagerLog.writeLogMessage(2, "Param["+COS_UPDATE_MANAGER_PARAM_SECONTEXT_CONFIG+"]="+_SEContextConfig);
			}
			else {
				_COSUpdateManagerLog.writeLogMessage(2, "Param["+COS_UPDATE_MANAGER_PARAM_SECONTEXT_CONFIG+"] is invalid");
			}			 
		}

		// Display library information in the log
		try {
			_COSUpdateManagerLog.writeLogMessage(4,"COSUpdateManager Library information : ");
			_COSUpdateManagerLog.writeLogMessage(4,"* Version : 0.5.0");
			_COSUpdateManagerLog.writeLogMessage(4,"* Version code : 1");
			_COSUpdateManagerLog.writeLogMessage(4,"* API Version : 1.0");

		} catch (Exception e) {
			_COSUpdateManagerLog.writeLogMessage(6,"Exception : " + e.getMessage());
			e.printStackTrace();
		}

		// Display dependencies information in the log
		 
		try {
			_COSUpdateManagerLog.writeLogMessage(4,"Component information : ");
			_COSUpdateManagerLog.writeLogMessage(4,"  * 'GTOSECore' version: 2.1.1.2");
			_COSUpdateManagerLog.writeLogMessage(4,"  * 'GTOSECoreMedia' version: 2.1.1.2");
			_COSUpdateManagerLog.writeLogMessage(4,"  * 'GTOSEMultiscript' version: 2.1.1.2");
			_COSUpdateManagerLog.writeLogMessage(4,"  * 'GTOSEScript' version: 2.1.1.2");
			_COSUpdateManagerLog.writeLogMessage(4,"  * 'GTOSEScriptExtension' version: 2.1.1.2");
			_COSUpdateManagerLog.writeLogMessage(4,"  * 'GTOHDLib' version: 1.1.0.6");
		} catch (Exception e) {
			_COSUpdateManagerLog.writeLogMessage(6,"Exception : " + e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * Default constructor of <code>COSUpdateManager</code> class which calls the other constructor with a null map.
	 */
	public COSUpdateManager() {
		this(null);
	}

	//##############################
	//# INTERFACE FUNCTIONS
	//##############################
	@Override
	public void initialize(Context applicationContext, File multiscriptFile, ICOSUpdateManagerSEMedia SEMedia) throws COSUpdateManagerException {
		_COSUpdateManagerLog.writeLogMessage(2,"COSUpdate::initialize()");
		COSUpdateManagerException exception = null;

		//Parameters checking
		if (applicationContext == null || multiscriptFile == null || SEMedia == null) {
			throw new COSUpdateManagerException("Invalid parameter !");
		}
		else if (_COSUpdateManagerTask != null){
			// Only one successful initialize per instance; release does not clear the task, so a
			// second call always throws.
			throw new COSUpdateManagerException("COSUpdateManagerTask already initialized !");
		}
		
		boolean startSEMedia=false;
		try {
			// Cached state is reset before anything can fail, so a failed initialize leaves no
			// stale version, platform id or availability flag.
			_currentCOSVersion = -1;
			_platformId = null;
			_isUpdateAvailable = false;

			_COSUpdateManagerTask = new COSUpdateManagerTask(_COSUpdateManagerLog);

			// This is only applied when the constructor received an Integer for the SE context
			// key.
			if (_SEContextConfig != null)
				_COSUpdateManagerTask.setSEContextConfiguration(_SEContextConfig);
			
			// load the script list before initializing SEContext
			_COSUpdateManagerTask.loadMultiscriptFile(multiscriptFile);

			// init the SEContext
			_COSUpdateManagerTask.initSEContext(SEMedia);
			
			//check SECommunication
			startSEMedia=_COSUpdateManagerTask.startSEMedia();
			if (startSEMedia == false)
				throw new COSUpdateManagerException("startSEMedia() return false => unable to communicate with SE");
				
			// Get the platformID
			_COSUpdateManagerTask.startSEMedia();
			_platformId = _COSUpdateManagerTask.readPlatformId();
			
		} catch (Exception e) {
			// Clearing the task makes isUpdateAvailable and doUpdate treat this instance as
			// uninitialized, and allows initialize to be called again.
			_COSUpdateManagerTask = null;
			if (e instanceof COSUpdateManagerException) {
				// Preserve the original exception
				// Let finally do a job
				exception = (COSUpdateManagerException)e;
			}
			else {
				exception = new COSUpdateManagerException("Unable to initialize COSUpdate component", e);
			}
		} finally {
			// stop a communication with SE
			if (startSEMedia) {
				if (_COSUpdateManagerTask != null) {
					_COSUpdateManagerTask.stopSEMedia();
				}
			}
			
			// The exception is thrown from finally so the SE media is stopped first. Every failure
			// reaches the caller as COSUpdateManagerException, and other exceptions are wrapped as
			// the cause.
			if(exception!=null)
				throw exception;
			
		}
	}

	@Override
	public boolean isUpdateAvailable() throws COSUpdateManagerException {
		_COSUpdateManagerLog.writeLogMessage(2,"COSUpdate::isUpdateAvailable()");
		
			// Reset first so that every failure path below returns false.
			_isUpdateAvailable = false;
			
		boolean startSEMedia=false;
		if (_COSUpdateManagerTask == null) {
			throw new COSUpdateManagerException("COSUpdateManagerTask not initialized !");
		}

		try {
			// Without a platform id from initialize, the result is false and the SE is never
			// contacted.
			if (_platformId != null) {
				// check if the COSFile contains scripts for this Platform Id
				boolean doesCosFileContainsPlatformId=_COSUpdateManagerTask.generateScriptListForPlatformId(_platformId);
				if (doesCosFileContainsPlatformId) {
					_COSUpdateManagerLog.writeLogMessage(4,"COSUpdate file contains one or more script(s) for this platform");
					//	init communication
					startSEMedia=_COSUpdateManagerTask.startSEMedia();
					if (startSEMedia == false)
						throw new COSUpdateManagerException("startSEMedia() return false => unable to communicate with SE");

					// get the current COS version
					_COSUpdateManagerLog.writeLogMessage(4,"Read COSVersion ...");
					String cosVersionStr = _COSUpdateManagerTask.readCOSVersion();
					_COSUpdateManagerLog.writeLogMessage(4,"COSVersion : " + cosVersionStr);
					// This cached version is what doUpdate starts from.
					_currentCOSVersion = StringConvertor.parseHexaValue(cosVersionStr);
					// check if scripts are available
					if (_COSUpdateManagerTask.isScriptAvailableForCOSVersion(_currentCOSVersion)) {
						_isUpdateAvailable= true;
					}
				}
			}
		} catch (Exception e) {
			// Failures are only logged; the caller sees false rather than an exception. The only
			// exception thrown is for a missing task.
			if (e instanceof COSUpdateManagerException) {
				_COSUpdateManagerLog.writeLogMessage(5,"COSUpdateManagerException detected : " + e.getMessage());
			}
			else {
				_COSUpdateManagerLog.writeLogMessage(5,"Exception detected : " + e.getMessage());
			}
			e.printStackTrace();
		} finally {
			// stop communication
			if (startSEMedia) {
				if (_COSUpdateManagerTask != null) {
					_COSUpdateManagerTask.stopSEMedia();
				}
			}
		}

		_COSUpdateManagerLog.writeLogMessage(2,"COSUpdateManager::isUpdateAvailable() return " + _isUpdateAvailable);
		return _isUpdateAvailable;
	}

	@Override
	public int doUpdate() {
		_COSUpdateManagerLog.writeLogMessage(2,"COSUpdate::doUpdate()");

		// The result is 1 when every script run advanced the version, 0 when no script matches the
		// current version, and -1 otherwise. This covers no task, version still -1, SE failure and
		// version mismatch. The method never throws.
		int result = -1;
		boolean startSEMedia=false;
		
		try {
			// This needs a prior isUpdateAvailable or getCOSVersion call that set the version;
			// until then it returns -1 without touching the SE.
			if (_COSUpdateManagerTask != null && (_currentCOSVersion != -1)) {
				//check if there are script to run for current version
				if(_COSUpdateManagerTask.isScriptAvailableForCOSVersion(_currentCOSVersion) ){
					//	init communication
					startSEMedia=_COSUpdateManagerTask.startSEMedia();
					if (startSEMedia == false)
						throw new COSUpdateManagerException("startSEMedia() return false => unable to communicate with SE");
					
					// Note: as there may be more than one update sequence to
					// perform
					// We need to run while a sequence can be run for
					// COSVersion
					do {
						// execute the script according to COS current version
						_COSUpdateManagerTask.executeScript(_currentCOSVersion);

						// verify the COSVersion has been incremented
						_COSUpdateManagerLog.writeLogMessage(4,"Read COSVersion (after script execution) ...");
						String cosVersion = _COSUpdateManagerTask.readCOSVersion();
						_COSUpdateManagerLog.writeLogMessage(4,"COSVersion : " + cosVersion);
						// Each script must raise the version by exactly one. Starting from 5, a
						// read of 6 is accepted and the loop runs again for 6. A read of 5 or 7
						// stops with -1 and keeps the last confirmed value, even if earlier steps
						// already succeeded.
						if (StringConvertor.parseHexaValue(cosVersion) == _currentCOSVersion + 1) {
							_currentCOSVersion++;
							result = 1;
						} else {
							_COSUpdateManagerLog.writeLogMessage(5,"Incorrect COSVersion after script execution !");

							result = -1;
							break;
						}
					}while(_COSUpdateManagerTask.isScriptAvailableForCOSVersion(_currentCOSVersion));
				} else{
					result = 0;
				}
			}

		} catch (Exception e) {
			if (e instanceof COSUpdateManagerException) {
				_COSUpdateManagerLog.writeLogMessage(5,"COSUpdateManagerException detected : " + e.getMessage());
			}
			else {
				_COSUpdateManagerLog.writeLogMessage(5,"Exception detected : " + e.getMessage());
			}
			e.printStackTrace();
			
			// An exception overrides any 1 already set by earlier successful steps.
			result = -1;
		} finally {
			// stop communication
			if (startSEMedia) {
				if (_COSUpdateManagerTask != null) {
					_COSUpdateManagerTask.stopSEMedia();
				}
			}
		}

		_COSUpdateManagerLog.writeLogMessage(2,"COSUpdateManager::doUpdate() return " + result);
		return result;
	}

	@Override
	public int getCOSVersion() throws COSUpdateManagerException {
		// Unlike isUpdateAvailable, failures here propagate. Non-COSUpdateManagerException errors
		// are wrapped, keeping their message.
		boolean startSEMedia=false;
		try {
			//	init communication
			startSEMedia=_COSUpdateManagerTask.startSEMedia();
			if (startSEMedia == false)
				throw new COSUpdateManagerException("startSEMedia() return false => unable to communicate with SE");

			_COSUpdateManagerLog.writeLogMessage(4,"Read COSVersion ...");
			String cosVersion = _COSUpdateManagerTask.readCOSVersion();
			// A null read sets the version to -1, which makes doUpdate return -1 until a later
			// read succeeds.
			if (cosVersion != null) {
				_COSUpdateManagerLog.writeLogMessage(4,"COSVersion : " + cosVersion);
				_currentCOSVersion = StringConvertor.parseHexaValue(cosVersion);
			} else {
				_COSUpdateManagerLog.writeLogMessage(5,"COSVersion : N/A");
				_currentCOSVersion = -1;
			}
		} catch (Exception e) {
			e.printStackTrace();
			if (e instanceof COSUpdateManagerException) {
				_COSUpdateManagerLog.writeLogMessage(5,"COSUpdateManagerException detected : " + e.getMessage());
				throw (COSUpdateManagerException) e;
			} else {
				_COSUpdateManagerLog.writeLogMessage(5,"Exception detected : " + e.getMessage());
				throw new COSUpdateManagerException(e.getMessage(), e);
			}
		} finally {
			// stop communication
			if (startSEMedia) {
				if (_COSUpdateManagerTask != null) {
					_COSUpdateManagerTask.stopSEMedia();
				}
			}
		}
		// The value is cached, so a following doUpdate starts from this version.
		return _currentCOSVersion;
	}

	/**
	 * Nothing is released, and the task stays set, so initialize still cannot be called again
	 * afterwards.
	 */
	@Override
	public void release() throws COSUpdateManagerException {
	}


	@Override
	public LinkedHashMap<String, String> getCOSUpdateManagerInfo() {
		// Insertion order is kept so callers iterate the keys in this order; a new map is built on
		// each call.
		LinkedHashMap<String, String> libInfo = new LinkedHashMap<String, String>();
		libInfo.put("COSUPDATEMANAGER_VERSION_NAME", "0.5.0");
		libInfo.put("COSUPDATEMANAGER_BUILD_TYPE", "release");
		libInfo.put("COSUPDATEMANAGER_API_VERSION", "1.0");
		return libInfo;
	}
}
