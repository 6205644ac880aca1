/*
 * Reads the card operating system version and platform identifier from a secure element. Each read
 * opens a channel on an AID, sends one command APDU and checks the status word at the end of the
 * hex response. On success it pulls one tagged value out of the TLV data in front of that status
 * word. Both reads go through openConnectionWithSE and transmitApduToSE, which delegate to the
 * injected ISEMedia. Failures are logged as warnings and end in a null result instead of an
 * exception, and the connection is closed afterwards only when the caller asks for it.
 */
package com.valravel.handsetdev.lib.gtocosupdatemanager;

import android.util.Log;

import com.welrotec.handsetdev.hdlib.convertor.StringConvertor;
import com.welrotec.handsetdev.hdlib.tlv.InvalidTLVException;
import com.welrotec.handsetdev.hdlib.tlv.TLV;
import com.welrotec.handsetdev.hdlib.tlv.TLVParser;
import com.welrotec.handsetdev.se.core.semedia.ISEMedia;
import com.welrotec.handsetdev.se.core.semedia.SEMediaException;

import java.util.Locale;

/**
 * Implementation of {@link ICOSUpdateManagerSEContext} interface with dependency injection of external
 * {@link ISEMedia} see-media
 */
abstract class AbstractCOSUpdateManagerSEContext implements ICOSUpdateManagerSEContext {

    /**
     * Shared by every method; when null, the open, close and transmit methods throw
     * SEMediaException and isOpenedConnectionWithSE returns false.
     */
    protected ISEMedia _seMedia;
    /**
     * Optional log sink; when null, writeLogMessage drops every message, so logging never changes
     * behaviour.
     */
    protected ICOSUpdateManagerLog _COSUpdateManagerLog;

    /**
     * Class Constructor
     *
     * @param seMedia   {@link ISEMedia} instance (no ISEMedia management performed in this class)
     * @param COSUpdateManagerLog (optional) {@link ICOSUpdateManagerLog} which handle GTOCOSUpdate log messages
     */
    public AbstractCOSUpdateManagerSEContext(ISEMedia seMedia,ICOSUpdateManagerLog COSUpdateManagerLog) {
        _seMedia = seMedia;
        _COSUpdateManagerLog = COSUpdateManagerLog;

    }

    /**
     * Returns the first four characters of the converted FD tag value when the status word is 9000
     * and the value is exactly 4 bytes long. It returns "0000" when the status word is 6A88, and
     * null in every other case, including caught exceptions. Passing closeConnection as false
     * leaves the channel open for further APDUs.
     */
    public String readCOSVersion(String AID, String apduReadCosVersion, boolean closeConnection) {
        String COSVersion = null;
        writeDebugLogMessage("AbstractCOSUpdateManagerSEContext::readCOSVersion()");

        try {
            String sOpenResponse;
            String reponseApduHexString;

            writeDebugLogMessage("openConnectionWithSE() ...");
            sOpenResponse = openConnectionWithSE(AID);
            writeDebugLogMessage("  openConnectionWithSE("+AID+") => "+sOpenResponse);

            writeDebugLogMessage("transmitApduToSE("+apduReadCosVersion+") ...");
            reponseApduHexString = transmitApduToSE(apduReadCosVersion);
            writeDebugLogMessage("  transmitApduToSE() => "+reponseApduHexString);

            if (reponseApduHexString.length() >= 4) {
                // The status word is the last two bytes of the response, so its last four hex
                // characters; for "FD04010203049000" this gives "9000", and the data
                // "FD0401020304" is what gets parsed.
                String sw = reponseApduHexString.substring(reponseApduHexString.length() - 4);
                writeDebugLogMessage("SW=" + sw);
                if (sw.compareToIgnoreCase("9000") == 0) {
                    //extract FD tag if data contains FD Tag
                    if (reponseApduHexString.length() > 4) {
                        // The status word is stripped before parsing, so the parser only sees the
                        // TLV data field.
                        TLVParser tlvParser = new TLVParser(reponseApduHexString.substring(0, reponseApduHexString.length() - 4));
                        TLV tlvm = tlvParser.getTLV(0xFD);
                        if (tlvm != null) {
                            // Only a 4-byte value is accepted. The version keeps just the first
                            // four characters of its converted string, so a value 01 02 03 04 that
                            // converts to "01020304" yields "0102".
                            if (tlvm.getLength() == 4) {
                                writeDebugLogMessage("Valid F4 tag detected => extracting version information ...");
                                byte [] cosVersionBytes = tlvm.getValue();
                                String fullCosVersion = StringConvertor.bytesToStringWithoutSpace(cosVersionBytes);
                                COSVersion = fullCosVersion.substring(0,4);
                                writeDebugLogMessage("COS Version : " + COSVersion);
                            } else {
                                writeWarningLogMessage("Invalid data size for FD Tag");
                            }
                        } else {
                            writeWarningLogMessage("FD Tag not found on APDU response");
                        }
                    } else {
                        writeWarningLogMessage("No data present on APDU response");
                    }
                } else if (sw.compareToIgnoreCase("6A88") == 0) {
                    // 6A88 is the ISO 7816-4 status for referenced data not found; here it is not
                    // treated as an error but mapped to the default version "0000".
                    writeWarningLogMessage("FD Tag not defined (SW=6A.88) => Using '0000' as COS Version ");
                    COSVersion = "0000";
                } else {
                    writeWarningLogMessage("Incorrect APDU Response (SW not equal to 90.00)");
                }
            } else {
                writeWarningLogMessage("APDU Response does not contains SW");
            }

        } catch (InvalidTLVException e) {
            // Parse and media errors are swallowed here, so COSVersion stays null and the caller
            // only sees the failure as a null return.
            writeWarningLogMessage("InvalidTLVException :=> "+e.getMessage());
            e.printStackTrace();
        } catch (SEMediaException e) {
            writeWarningLogMessage("SEMediaException :=> "+e.getMessage());
            e.printStackTrace();
        } finally {
            // Runs on success and on any caught failure; closing is attempted only while the media
            // reports a live connection, and a failure to close is logged without changing the
            // returned value.
            if (closeConnection) {
                try {
                    //Try to close connection in all cases
                    if ((null != _seMedia) && (_seMedia.isConnected())){
                        _seMedia.closeConnection();
                    }
                } catch (SEMediaException e) {
                    writeWarningLogMessage("SEMediaException when closing Connection :=> "+e.getMessage());
                    e.printStackTrace();
                }
            }
        }
        writeDebugLogMessage("GTOCOSUpdate::readCOSVersion() : cosVersion=" + COSVersion);
        return COSVersion;
    }

    /**
     * Same open, transmit and parse flow as readCOSVersion but for tag FE, and with no special
     * status word besides 9000. Any value of at least 21 bytes is converted whole, with no
     * truncation, and a shorter value or a missing tag gives null.
     */
    public String readCOSPlatformId(String AID, String apduReadCOSPlatformId, boolean closeConnection) {
        String COSPlatformId = null;
        writeDebugLogMessage("AbstractCOSUpdateManagerSEContext::readCOSPlatformId()");


        try {
            String sOpenResponse;
            String responseApduHexString;

            writeDebugLogMessage("openConnectionWithSE() ...");
            sOpenResponse = openConnectionWithSE(AID);
            writeDebugLogMessage("  openConnectionWithSE("+AID+") => "+sOpenResponse);

            writeDebugLogMessage("transmitApduToSE("+apduReadCOSPlatformId+") ...");
            responseApduHexString = transmitApduToSE(apduReadCOSPlatformId);
            writeDebugLogMessage("  transmitApduToSE() => "+responseApduHexString);

            // A null response is rejected here before the status word is taken from the end of the
            // string.
            if ( (responseApduHexString != null) && (responseApduHexString.length() >= 4) ) {
                //Extract SW from Response Apdu
                String sw = responseApduHexString.substring(responseApduHexString.length() - 4);
                writeDebugLogMessage("SW="+sw);

                //if SW = 9000
                if (sw.equalsIgnoreCase("9000")) {
                    // Extract data from response Apdu
                    if (responseApduHexString.length() > 4) {
                        String responseApduHexStringTlv = responseApduHexString.substring(0,responseApduHexString.length()-4);
                        //extract FE Tagged data from Data field
                        TLVParser tlvParser = new TLVParser(responseApduHexStringTlv);
                        TLV tlvm = tlvParser.getTLV(0xFE);
                        if (tlvm!=null) {
                            //extract platform Id value from tagFE
                            if (tlvm.getLength()>=21) {
                                writeDebugLogMessage("Valid FE tag detected => extracting version information ...");
                                byte [] bytesPlatformId = tlvm.getValue();
                                // The converted string of the whole tag value becomes the result;
                                // for a 21-byte value this is the conversion of all 21 bytes.
                                COSPlatformId = StringConvertor.bytesToStringWithoutSpace(bytesPlatformId);
                                writeDebugLogMessage("COS Platform Id : " + COSPlatformId);
                            } else {
                                writeWarningLogMessage("Invalid data size for FE Tag");
                            }
                        } else {
                            writeWarningLogMessage("FE Tag not found on APDU response");
                        }
                    } else {
                        writeWarningLogMessage("No data present on APDU response");
                    }
                } else {
                    writeWarningLogMessage("SW is not equal to 90.00");
                }
            } else {
                writeWarningLogMessage("APDU Response does not contains SW");
            }

        } catch (InvalidTLVException e) {
            writeWarningLogMessage("InvalidTLVException :=> "+e.getMessage());
            e.printStackTrace();

        } catch (SEMediaException e) {
            writeWarningLogMessage("SEMediaException :=> "+e.getMessage());
            e.printStackTrace();

        } finally {
            if (closeConnection) {
                try {
                    //Try to close connection in all cases
                    if ((null != _seMedia) && (_seMedia.isConnected())){
                        _seMedia.closeConnection();
                    }
                } catch (SEMediaException e) {
                    writeWarningLogMessage("SEMediaException when closing Connection :=> "+e.getMessage());
                    e.printStackTrace();
                }
            }
        }
        writeDebugLogMessage("AbstractCOSUpdateManagerSEContext::readCOSPlatformId() : cosPlatformId=" + COSPlatformId);
        return COSPlatformId;
    }

    @Override
    public boolean isOpenedConnectionWithSE() {
        // Reports true only when media was injected and it says it is connected; it never throws,
        // unlike the methods that delegate to the media.
        return (null != _seMedia) && _seMedia.isConnected();
    }

    /**
     * Returns whatever the media gives back when opening a channel on the AID. The empty initial
     * response is never returned, because a null media throws before logging.
     */
    @Override
    public String openConnectionWithSE(String aid) throws SEMediaException {

        writeDebugLogMessage("AbstractCOSUpdateManagerSEContext::openConnectionWithSE()");
        writeDebugLogMessage(String.format(">>> Opening connection with '%s' AID ", aid));
        String response = "";

        if (null != _seMedia) {
            response = _seMedia.openConnection(aid);
        } else {
            throw new SEMediaException("seMedia is null");
        }

        writeDebugLogMessage(String.format(">>> Connection response : %s", response));
        return response;
    }

    /**
     * Unlike the finally blocks in the read methods, this closes without first checking
     * isConnected, so closing an already closed media goes straight to the media.
     */
    @Override
    public void closeConnectionWithSE() throws SEMediaException {

        writeDebugLogMessage("AbstractCOSUpdateManagerSEContext::closeConnectionWithSE()");
        writeDebugLogMessage(">>> Closing connection");

        if (null != _seMedia) {
            _seMedia.closeConnection();
        } else {
            throw new SEMediaException("seMedia is null");
        }
        writeDebugLogMessage(">>> connection closed");

    }

    /**
     * Sends a command APDU as a hex string and returns the media's response string unchanged,
     * including its trailing status word, which the read methods split off themselves.
     */
    @Override
    public String transmitApduToSE(String apduC) throws SEMediaException {

        writeDebugLogMessage("AbstractCOSUpdateManagerSEContext::transmitApduToSE()");
        // Locale.ENGLISH keeps the formatted log text independent of the device locale.
        writeDebugLogMessage(String.format(Locale.ENGLISH, ">>> APDU-C : %s", apduC));

        String apduR = "";

        if (null != _seMedia) {
            apduR = _seMedia.transmitApdu(apduC);
        } else {
            throw new SEMediaException("seMedia is null");
        }

        writeDebugLogMessage(String.format(Locale.ENGLISH, ">>> APDU-R : %s", apduR));

        return  apduR;
    }

    /**
     * Warning-level messages are used for every non-fatal failure path in the read methods.
     */
    protected void  writeWarningLogMessage(String message) {
        writeLogMessage(Log.WARN, message);
    }

    protected void  writeDebugLogMessage(String message) {
        writeLogMessage(Log.DEBUG, message);
    }
    /**
     * Priority takes Android Log constants (WARN or DEBUG above) and is passed through unchanged
     * to the optional log sink.
     */
    protected void  writeLogMessage(int priority, String message) {
        if (null != _COSUpdateManagerLog)
            _COSUpdateManagerLog.writeLogMessage(priority, message);
    }

}
