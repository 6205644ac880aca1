package com.valravel.handsetdev.lib.gtocosupdatemanager;

import com.welrotec.handsetdev.se.core.semedia.ISEMedia;

/**
 * The <code>AbstractCOSUpdateManagerSEContext</code> implementation of the COSUpdateManager library
 */
public class COSUpdateManagerSEContext extends AbstractCOSUpdateManagerSEContext {

	//--------------------------------------------------
	private final String GEMACTIVATE_AID		= "A000000030FF555001";
	private final String GTOTEST_AID 		= "A000000018308005006563686F00";	
	private final String SDPATCH_AID_01	= "A00000001810010801000000BAFE02";	
	private final String _apduReadCosVersion = "80CA00FD00";
	private final String _apduReadCOSPlatformId = "80CA00FE00";
	//--------------------------------------------------
	private String _cosVersion_AID = GEMACTIVATE_AID;
	private String _cosPlatformId_AID = GEMACTIVATE_AID;
	
	
	//########################
	// CONSTRUCTORS
	//########################
	/**
	 * 
	 * @param semedia
	 * @param log
	 */
	public COSUpdateManagerSEContext(ISEMedia semedia, ICOSUpdateManagerLog log) {
		super(semedia, log);
	}
	
	/**
	 * 
	 * @param semedia
	 * @param log
	 * @param configuration : configuration to use to access SE <br>
	 * <ul>
	 * 	<li>0   => standard configuration </li>
	 *  <li>1   => use tests applet </li>
	 *  <li>2   => also for test purpose : use SD applet to read COS version only </li>
	 *  <li>3   => also for test purpose : use GEMACTIVATE AID to read COS version and SDPATCH_AID_01 to read platform id </li>
	 *  <li>4   => also for test purpose : use SDPATCH_AID_01 to read COS version  </li>
	 * </ul>
	 */
	public COSUpdateManagerSEContext(ISEMedia semedia, ICOSUpdateManagerLog log, int configuration) {
		super(semedia, log);
		
		//configuration parameter management
		writeDebugLogMessage("COSUpdateManagerSEContext => using configuration number : " + configuration) ;
		// Configuration 0 equals the defaults. Values outside 0 to 4 only log a warning and keep
		// the defaults, never failing construction.
		switch (configuration) {
		case 0: // standard conf ( same as configuration 'none')
			_cosVersion_AID = GEMACTIVATE_AID; 
			_cosPlatformId_AID = GEMACTIVATE_AID; 
			break;
		case 1: // use tests applet
			_cosVersion_AID = GTOTEST_AID; 
			_cosPlatformId_AID = GTOTEST_AID; 
			break;
		case 2: // use SD applet for reader COSversion only
			_cosVersion_AID = SDPATCH_AID_01; 
			_cosPlatformId_AID = GEMACTIVATE_AID; 
			break;
		case 3: // use gemactivate to read COSVersion and SD patch to read platform id
			_cosVersion_AID = GEMACTIVATE_AID;
			_cosPlatformId_AID = SDPATCH_AID_01; 
			break;
		case 4: // use SD patch to read COSVersion 
			_cosVersion_AID = SDPATCH_AID_01;
			_cosPlatformId_AID = SDPATCH_AID_01; 
			break;
		default:
			writeWarningLogMessage("-> requested configuration not supported");
			break;
		}
	}

	
	//########################
	// ABSTRACT IMPLEMENTATION
	//########################
	@Override
	public String readCOSVersion() {
		// The version and the platform id can come from different applets. Configuration 3, for
		// example, reads the version through GEMACTIVATE_AID but the platform id through
		// SDPATCH_AID_01.
		return super.readCOSVersion(_cosVersion_AID, _apduReadCosVersion, true);
	}

	@Override
	public String readCOSPlatformId() {
		return super.readCOSPlatformId(_cosPlatformId_AID, _apduReadCOSPlatformId, true);
	}
}
