/*
 * Adapts the Android OMAPI secure element API to ICOSUpdateManagerSEMedia, so that the update
 * manager can exchange hex APDU strings with a card. initialize binds an SEService and blocks on a
 * semaphore until onConnected releases it. openConnection then picks a reader by name prefix,
 * opens a session and a logical channel on the given AID, and keeps the select response.
 * transmitApdu sends commands over that channel; closeConnection or reset closes channel and
 * session, and destroy shuts the service down. The _isInitialized and _isConnected flags enforce
 * this order, and the methods throw SEMediaException when called out of it.
 */
package com.vivo.ese.cosupdate;

import android.content.Context;
import android.content.ContextWrapper;
import android.se.omapi.Channel;
import android.se.omapi.Reader;
import android.se.omapi.SEService;
import android.se.omapi.Session;

import com.welrotec.handsetdev.hdlib.convertor.StringConvertor;
import com.welrotec.handsetdev.se.core.semedia.SEMediaException;
import com.valravel.handsetdev.lib.gtocosupdatemanager.ICOSUpdateManagerSEMedia;

import java.io.IOException;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.concurrent.Executor;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import vivo.util.VLog;

/**
 * 
 * This class implements the interface
 * ICOSUpdateManagerSEMedia which provides the communication way with
 * the card to use for CosUpdate. CosUpdate uses this interface to
 * send/receive APDUs to/from the card through the Open Mobile API (OMAPI).
 * The method openConnection() opens a session on the selected reader and a
 * logical channel on the given AID:
 * <BR>    this._reader.openSession();
 * <BR>    this._channel = this._session.openLogicalChannel(aid);
 * 
 */
public class OMAPISEMedia
    implements ICOSUpdateManagerSEMedia, SEService.OnConnectedListener {
    // CLASS VARIABLES
    private static String TAG = "OMAPISEMedia";

    /**
     * Bound in initialize and shut down in destroy; openConnection asks it for the readers.
     */
    private SEService _SEService = null;

    /**
     * Written only by onConnected and read by initialize after the semaphore wait, which tells a
     * real connection apart from a timeout.
     */
    private boolean _serviceConnected = false;
    /**
     * Created in initialize with its single permit already taken, so the wait there blocks until
     * onConnected releases a permit.
     */
    private Semaphore _mutexSEServiceReady = null;

    /**
     * Wrapped copy of the caller's context, used to bind the SEService; destroy sets it to null.
     */
    private Context _context = null;

    // Parameters List
    private Map<String, String> _extraParameters = null;

    // * Open Mobile Service
    private boolean _isInitialized = false;
    // Connection Status
    private boolean _isConnected = false;
    // When set, reopening the already selected AID returns the cached select response
    private boolean _manageConnectionWithSameAID = false;
    /**
     * AID and select response of the open channel, kept so that a repeated open of the same AID
     * can be recognized; both are cleared on close.
     */
    private String _aidSelected = null;
    private String _aidSelectedResponse = null;
    private int _logicalChannelUsed = 0;

    /**
     * Session, reader and channel of the current connection; openConnection sets them and
     * closeConnection nulls them again.
     */
    private Session _session = null;
    private Reader _reader = null;
    private Channel _channel = null;

    /**
     * Constructor of OMAPISEMedia
     * 
     * @param context
     *            : A Context object.
     * @param extraParameters
     *            : A Map<String,String> that contains the parameter which will
     *            be extract for the configuration. The following definition can
     *            be used:
     *            <UL>
     *            <LI>"readerName" => String which defines the
     *            prefix of the name of the reader that the user wants to use. This
     *            information is used to select the reader with Open Mobile. If
     *            it is not set, the first reader is checked.
     *            </UL>
     */
    OMAPISEMedia(Context context, Map<String, String> extraParameters) {

        // Package-private; only the readerName entry of extraParameters is read, and no service is
        // bound until initialize.
        this._context = new ContextWrapper(context);
        this._serviceConnected = false;

        this._extraParameters = extraParameters;

    }

    // #######################################################
    // Design and support of the
    // ICOSUpdateManagerSEMedia Interface
    // #######################################################

    @Override
    public void startSEMedia() throws SEMediaException {
        // Only logs; all OMAPI setup is done in initialize and openConnection.
        VLog.i(TAG, "OMAPISEMedia.startSEMedia() ");
    }

    @Override
    public void stopSEMedia() throws SEMediaException {
        // Only logs; teardown is done by closeConnection and destroy.
        VLog.i(TAG, "OMAPISEMedia.stopSEMedia() ");
    }

    @Override
    public void initialize() throws SEMediaException {
        VLog.i(TAG, "OMAPISEMedia.initialize() ");

        // A second initialize without a destroy in between is refused.
        if (this._isInitialized) {
            throw new SEMediaException("OMAPISEMedia.initialize() => OMAPI already initialized");
        }



        try {
            // Create Semaphore for the initialize
            this._mutexSEServiceReady = new Semaphore(1);
            // Taking the only permit here makes the tryAcquire below wait for onConnected instead
            // of succeeding at once.
            this._mutexSEServiceReady.acquire();
            VLog.i(TAG, "OMAPISEMedia.initialize() => creating SE Service component ...");
            // If onConnected runs before the wait below starts, the released permit is still
            // available and tryAcquire takes it at once.
            _SEService = new SEService( this._context,
                                       this._executor,
                               this        );
            VLog.i(TAG, "OMAPISEMedia.initialize() => Waiting SE Service is ready");
            // The boolean result is not checked; after ten seconds without onConnected, the
            // _serviceConnected test below turns the timeout into an SEMediaException.
            this._mutexSEServiceReady.tryAcquire(10, TimeUnit.SECONDS);
            VLog.i(TAG, "OMAPISEMedia.initialize() => SEService ready");

            if (!this._serviceConnected) {
                throw new SEMediaException("OMAPISEMedia.initialize() => Unable to be "
                                           + "connected to SEService");
            }

            // The SEService is connected
            this._isInitialized = true;
        } catch (InterruptedException ie) {
            // An interrupt during either wait ends up here; the flag stays false, so initialize
            // may be called again.
            this._SEService = null;
            this._mutexSEServiceReady = null;
            throw new SEMediaException("OMAPISEMedia.initialize() => Unable to initialize SEService "
                                       + "(timeout)");
        }
    }

    @Override
    public void destroy() throws SEMediaException {
        VLog.d(TAG, "OMAPISEMedia.destroy()");

        // Does nothing when not initialized, so destroy can be called more than once.
        if (this._isInitialized) {
            // Disconnect to the SecureElement
            try {
                if (this._isConnected) {
                    // The open connection is closed first, so channel and session are released
                    // before the service goes away.
                    closeConnection();
                }
                if (this._SEService != null) {
                    this._SEService.shutdown();
                }
            } catch (Exception e) {
                VLog.e(TAG, "OMAPISEMedia.destroy(...) : Exception detected => " + e.getMessage());
                e.printStackTrace();
            } finally {
                // These fields are cleared even if closing or shutdown failed, since that
                // exception was only logged above.
                this._serviceConnected = false;
                this._SEService = null;
                this._context = null;
            }
            this._isInitialized = false;
        }
    }

    @Override
    public void reset() throws SEMediaException {
        VLog.d(TAG, "OMAPISEMedia.reset()");

        // check Secure Element access
        if (!this._isInitialized) {
            throw new SEMediaException("SecureElementPatchScriptMediaOMAPI.reset() => Not "
                                       + "initialized");
        }
        // Disconnect to the SecureElement
        if (this._isConnected) {
            // Unlike destroy, reset keeps the SEService bound, so openConnection can be called
            // again right after.
            closeConnection();
        }
    }

    @Override
    public String openConnection(String aid) throws SEMediaException {
        // Returns the select response text for aid, opening a session and a logical channel on the
        // chosen reader when no connection exists yet.
        VLog.d(TAG, "OMAPISEMedia.openConnection()");

        // Check Valid aid
        if (aid == null) {
            throw new SEMediaException("OMAPISEMedia.openConnection() => null AID");
        }

        VLog.i(TAG, "OMAPISEMedia.openConnection aid= " + aid);
        // Check Open Mobile Service
        if (!this._isInitialized) {
            throw new SEMediaException("OMAPISEMedia.openConnection() => Not initialized");
        }
        byte[] byteAID = StringConvertor.hexStringToByteArray(aid);

        // Response of the AID selection
        String scriptExecutionReport = null;

        try {
            // A fresh connection is made only when none is open; the else branch below handles a
            // second call.
            if (!this._isConnected) {
                Reader[] readers = this._SEService.getReaders();
                if (readers.length == 0) {
                    VLog.i(TAG, "OMAPISEMedia.openConnection() => No reader available !");
                    throw new SEMediaException("No reader available !");
                }

                // Cleared so that a reader from an earlier connection cannot pass the null check
                // after the loop.
                this._reader = null;

                String readerNameSpace = null;

                // A missing or empty readerName means no prefix filter, so the first reader in the
                // list is the one examined.
                if (this._extraParameters != null
                    && this._extraParameters.containsKey("readerName")) {
                    readerNameSpace = this._extraParameters.get("readerName");
                }

                // Example with prefix eSE and readers SIM1, eSE1 and eSE2: SIM1 is skipped, eSE1
                // is examined and the loop stops, so if eSE1 has no secure element, eSE2 is never
                // tried and the call fails with No reader selected.
                for (Reader r : readers) {
                    VLog.i(TAG, "Reader found : '" + r.getName() + "' => SecureElement:"
                                + (r.isSecureElementPresent() ? "present" : "absent"));

                    if (this._reader == null) {
                        if ((readerNameSpace != null)
                            && (readerNameSpace.length() != 0)
                            && !r.getName().startsWith(readerNameSpace)) {
                            // Reader name does not match the prefix ==> next one
                            continue;
                        }

                        // Only the first matching reader is checked:
                        // it is selected if a Secure Element is present
                        if (r.isSecureElementPresent()) {
                            VLog.i(TAG, "Reader Selected : '" + r.getName() + "' (Secure Element "
                                        + "present)");
                            this._reader = r;
                        } else {
                            VLog.i(TAG, "Unable to select Reader '" + r.getName()
                                        + "' (No Secure Element present)");
                        }
                        break;
                    }
                }

                // Reached when no reader name matched the prefix, or when the one examined had no
                // secure element.
                if (this._reader == null) {
                    throw new SEMediaException("No reader selected !");
                }

                VLog.i(TAG, "Connecting to secure element reader '" + this._reader.getName()
                            + "' ...");

                // An IOException from openSession is turned into an SEMediaException by the outer
                // catch.
                this._session = this._reader.openSession();

                try {

                    // Each exception from opening the channel is wrapped into an SEMediaException
                    // whose message names the exception type, so the outer catches never see
                    // these.
                    this._channel = this._session.openLogicalChannel(byteAID);

                } catch (IllegalStateException ise) {
                    VLog.w(TAG,
                           "openConnection() failed: IllegalStateException=" + ise.getMessage());
                    throw new SEMediaException("Unable to Open Logical Channel with the reader "
                                               + "(IllegalStateException) !");
                } catch (IllegalArgumentException iae) {
                    VLog.w(TAG, "openConnection() failed: IllegalArgumentException="
                                + iae.getMessage());
                    throw new SEMediaException("Unable to Open Logical Channel with the reader "
                                               + "(IllegalArgumentException) !");
                } catch (SecurityException se) {
                    VLog.w(TAG,
                           "openConnection() failed: SecurityException=" + se.getMessage());
                    throw new SEMediaException("Unable to Open Logical Channel with the reader "
                                               + "(SecurityException) !");
                } catch (NoSuchElementException nsee) {
                    VLog.w(TAG,
                           "openConnection() failed: NoSuchElementException=" + nsee.getMessage());
                    throw new SEMediaException("Unable to Open Logical Channel with the reader "
                                               + "(NoSuchElementException) !");
                } catch (UnsupportedOperationException uoe) {
                    VLog.w(TAG, "openConnection() failed: UnsupportedOperationException="
                                + uoe.getMessage());
                    throw new SEMediaException("Unable to Open Logical Channel with the reader "
                                               + "(UnsupportedOperationException) !");
                } catch (Exception e) {
                    VLog.w(TAG,
                           "openConnection() failed: Exception=" + e.getMessage());
                    throw new SEMediaException("Unable to Open Logical Channel with the reader !");
                }

                // No channel was returned for this AID
                if (this._channel == null) {
                    VLog.w(TAG, "openConnection() failed: AID not found");
                    throw new SEMediaException("Unable to Open Logical Channel with the reader !");
                }

                // This response becomes the method's return value and is cached for a repeated
                // open of the same AID.
                byte[] channelResponse = this._channel.getSelectResponse();

                if (channelResponse == null) {
                    throw new SEMediaException("No response received when Open Logical Channel !");
                }

                // Else => The select of the AID is successful
                scriptExecutionReport = StringConvertor.bytesToString(channelResponse);

                VLog.w(TAG,
                       "OMAPISEMedia.openConnection() => Response = " + scriptExecutionReport);
                // Save the status information
                this._aidSelected = aid;
                this._aidSelectedResponse = scriptExecutionReport;
                // Marked connected only after the channel and its response were obtained;
                // transmitApdu relies on this flag to know that _channel is set.
                this._isConnected = true;

            } else {
                // Already connected
                if (!this._manageConnectionWithSameAID) {
                    // Return ERROR because optimization not used
                    if (aid.equalsIgnoreCase(this._aidSelected)) {
                        // The comparison ignores case, so aa01 and AA01 count as the same AID; in
                        // this branch both cases throw, and the caller must call closeConnection
                        // before opening another AID.
                        throw new SEMediaException("OMAPISEMedia.openConnection() => Already "
                                                   + "connected "
                                                   + "(same AID)");
                    } else {
                        throw new SEMediaException("OMAPISEMedia.openConnection() => Already "
                                                   + "connected (another AID)");
                    }
                } else {
                    if (aid.equalsIgnoreCase(this._aidSelected)) {
                        // A repeated open succeeds only with _manageConnectionWithSameAID set,
                        // returning the cached response without opening another channel.
                        scriptExecutionReport = this._aidSelectedResponse;
                        VLog.d(TAG, "OMAPISEMedia.openConnection() => Already "
                                    + "connected to this AID ");
                    } else {
                        // Return ERROR because another AID is selected
                        throw new SEMediaException("OMAPISEMedia.openConnection() => Already "
                                                   + "connected "
                                                   + "to another AID");
                    }
                }
            }

        } catch (NoSuchElementException noel) {
            VLog.w(TAG, "OMAPISEMedia.openConnection() => NoSuchElementException : "
                        + noel.getMessage());
            noel.printStackTrace();
            throw new SEMediaException("Unable to open Connection with the reader (AID not found)!");
        } catch (IOException ioe) {
            VLog.w(TAG,
                   "OMAPISEMedia.openConnection() => IOEXception : " + ioe.getMessage());
            ioe.printStackTrace();
            throw new SEMediaException("Unable to open Connection with the reader (IOException) !");
        } catch (IllegalArgumentException iae) {
            VLog.w(TAG, "OMAPISEMedia.openConnection() => IllegalArgumentException : "
                        + iae.getMessage());
            iae.printStackTrace();
            throw new SEMediaException("Unable to open Connection with the reader "
                                       + "(IllegalArgumentException) !");
        }

        return scriptExecutionReport;
    }

    @Override
    public void closeConnection() throws SEMediaException {
        VLog.w(TAG, "OMAPISEMedia.closeConnection() ");

        // Check Open Mobile Service
        if (!this._isInitialized) {
            throw new SEMediaException("OMAPISEMedia.closeConnection() => Not initialized");
        }

        // Check the connection status
        if (!this._isConnected) {
            throw new SEMediaException("OMAPISEMedia.closeConnection() => Not connected");
        }

        try {
            // Only an open logical channel is closed here; a basic channel is left as it is and
            // just forgotten below.
            if ((this._channel != null)
                && !this._channel.isBasicChannel() && this._channel.isOpen()) {
                VLog.w(TAG, "Closing Channel ...");
                this._channel.close();
            }

            this._channel = null;

            // Check the session
            if ((this._session != null) && !this._session.isClosed()) {
                VLog.w(TAG, "Closing session ...");
                this._session.close();
            }
        } catch (Exception e) {
            VLog.w(TAG, "OMAPISEMedia.closeConnection() => Exception : " + e.getMessage());
            e.printStackTrace();
            throw new SEMediaException("Unable to close properly OMAPISEMedia !");
        } finally {
            // Finally, clean locals variables
            this._session = null;
            // The finally block resets all connection state even when a close threw, so the next
            // openConnection starts a fresh session instead of hitting the already-connected
            // branch.
            this._reader = null;

            this._isConnected = false;
            this._aidSelected = null;
            this._aidSelectedResponse = null;
        }
    }

    @Override
    public String transmitApdu(String apduCommandC) throws SEMediaException {
        // Returns the card's response to one command; calls must come between a successful
        // openConnection and closeConnection.
        VLog.w(TAG, "OMAPISEMedia.transmitApdu() ");

        // Check valid command
        String apduResponse = null;
        if (apduCommandC == null) {
            throw new SEMediaException("SecureElementPatchScriptMediaOMAPI"
                                       + ".openConnection() => null AID");
        }
        // Check Open Mobile Service
        if (!this._isInitialized) {
            throw new SEMediaException("SecureElementPatchScriptMediaOMAPI.transmitApdu() "
                                       + "=> Not initialized");
        }

        // Checked after initialization, so a call before openConnection fails here rather than on
        // a null _channel.
        if (!this._isConnected) {
            throw new SEMediaException("SecureElementPatchScriptMediaOMAPI.transmitApdu() "
                                       + "=> Not connected");
        }

        try {
            // The command is converted from text here, so it must be hex, for example the CPLC
            // request 80CA9F7F00 from ApduConstants.
            byte[] apduCmd = StringConvertor.hexStringToByteArray(apduCommandC);
            byte[] channelResponse = this._channel.transmit(apduCmd);

            apduResponse = StringConvertor.bytesToStringWithoutSpace(channelResponse);

            VLog.w(TAG, "transmitApdu() APDU-R => " + apduResponse);
        } catch (IOException ioe) {
            // Only IOException is converted; other exceptions from transmit reach the caller
            // unchanged.
            VLog.w(TAG, "transmitApdu() => IOException : " + ioe.getMessage());
            ioe.printStackTrace();
            throw new SEMediaException("Unable to transmit APDU with the reader (IOException) !");
        }

        return apduResponse;
    }

    // ######################
    // OMAPI supports
    // ######################

    @Override
    public void onConnected() {
        // The reader lookup here only logs the count; its failures are swallowed, so the flag and
        // the release below always run.
        try {
            Reader[] readers = this._SEService.getReaders();
            if ((readers != null) && (readers.length != 0)) {
                VLog.w(TAG, "Reader found : " + readers.length);
            }
        } catch (Exception e) {
            VLog.w(TAG, "Exception detected : " + e.getMessage());
            e.printStackTrace();
        }

        // Release the semaphore
        this._serviceConnected = true;
        // The flag is written before the release, and a Semaphore release happens-before the
        // matching acquire, so initialize reads true once its wait returns.
        this._mutexSEServiceReady.release();
    }

    /**
     * Runs the SEService callbacks directly on the calling thread.
     */

    private Executor _executor = new Executor() {
        // _executor is a field initializer, so it already exists when initialize passes it to
        // SEService even though it is declared last; running the command synchronously means
        // onConnected executes on the thread that dispatches the callback.
        @Override
        public void execute(Runnable command) {

            command.run();
            VLog.i(TAG, "OMAPISEMedia => serviceConnected - Execution");
        }
    };
}
