/*
 * Runs the FM receiver hardware behind an AIDL binder so that other components can switch the
 * radio on or off, tune it and read signal strength. onCreate opens an FmReceiver on a device node
 * and registers fmCallbacks. The binder stub forwards each remote call to initFm, fmOff, tune or
 * getRssi. initFm enables the receiver with a fixed band configuration and then starts audio
 * routing through AudioManager parameters. Receiver events come back asynchronously through the
 * callback adaptor. The callbacks share mReceiver, mFMOn and mRssi with the command methods, and
 * the RSSI result is handed over through mEventWaitLock.
 */
package com.cymerio.engineermode.fm;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.AudioSystem;
import android.os.Binder;
import android.os.IBinder;

import com.cymerio.engineermode.utils.LogUtil;

import qcom.fmradio.FmConfig;
import qcom.fmradio.FmReceiver;
import qcom.fmradio.FmRxEvCallbacksAdaptor;
import qcom.fmradio.FmRxRdsData;

public class FMService extends Service {
    private static final String LOGTAG = "factory/FMService";
    private FmReceiver mReceiver = null;
    private FmRxRdsData mFMRxRDSData = null;
    /**
     * Set true by a tune-status event and false by a disable event or a handled reset; the reset
     * callback only acts while this is true.
     */
    private boolean mFMOn = false;
    private Context mContext = null;
    private static final String FMRADIO_DEVICE_FD_STRING = "/dev/radio0";
    /**
     * Monitor that getRssi waits on and that the FmRxGetStationParam callback notifies to hand
     * over a fresh RSSI value.
     */
    private Object mEventWaitLock = new Object();
    /**
     * Written by the station-parameter callback and read by getRssi; getRssi presets it to -1
     * before each request.
     */
    private int mRssi = 0;

    static {
        LogUtil.d(LOGTAG, "Loading FM-JNI Library");
        // Runs once, when the class is first loaded, so the native library is present before
        // onCreate constructs the FmReceiver.
        System.loadLibrary("qcomfm_jni");
    }

    @Override
    public IBinder onBind(Intent intent) {
        LogUtil.d(LOGTAG, "onBind:" + intent);
        // Returns the AIDL stub rather than an FMBinder, so clients must go through
        // FMInterface.Stub.asInterface as FmRadio does.
        return mBinder;
    }

    /**
     * Local binder whose getService returns this service instance itself, for callers in the same
     * process.
     */
    public class FMBinder extends Binder {
        public FMService getService() {
            LogUtil.d(LOGTAG, "getService");
            return FMService.this;
        }
    }

    /**
     * Each stub method delegates directly to the matching service method. Incoming AIDL calls run
     * on binder threads, so sGetRssi holds the calling thread for up to 200 ms while getRssi
     * waits.
     */
    private FMInterface.Stub mBinder = new FMInterface.Stub() {

        @Override
        public boolean sFmOn() {
            return initFm();
        }

        @Override
        public boolean sFmOff() {
            return fmOff();
        }

        @Override
        public boolean sTune(int frequency) {
            return tune(frequency);
        }

        @Override
        public int sGetRssi() {
            return getRssi();
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        mContext = this;
        try {
            LogUtil.d(LOGTAG, "create FmReceiver");
            // If construction throws, mReceiver stays null. Then initFm returns false, tune
            // returns false and getRssi returns -1 after its timeout.
            mReceiver = new FmReceiver(FMRADIO_DEVICE_FD_STRING, fmCallbacks);
            LogUtil.d(LOGTAG, "create FmReceiver ++");
        } catch (Exception e) {
            LogUtil.d(LOGTAG, "FmReceiver service not available!", e);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        LogUtil.d(LOGTAG, "onStartCommand:" + intent);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {

    }

    /**
     * Returns true as soon as enable succeeds. The statuses of the later steps are only logged.
     * Only onCreate creates a receiver, so once this method or fmOff has set mReceiver to null,
     * the service has to be created anew before this can succeed again.
     */
    private boolean initFm() {
        if (mReceiver == null) {
            LogUtil.d(LOGTAG, "mReceiver null");
            return false;
        }
        try {
            FmConfig config = new FmConfig();
            config.setRadioBand(4);
            config.setEmphasis(1);
            config.setChSpacing(2);
            config.setRdsStd(1);
            // The limits are in the same units as the frequency later passed to tune, for example
            // 98100 for the log line "98.1".
            config.setLowerLimit(87500);
            config.setUpperLimit(108000);
            LogUtil.d(LOGTAG, "fmOn: RadioBand   :" + config.getRadioBand());
            LogUtil.d(LOGTAG, "fmOn: Emphasis    :" + config.getEmphasis());
            LogUtil.d(LOGTAG, "fmOn: ChSpacing   :" + config.getChSpacing());
            LogUtil.d(LOGTAG, "fmOn: RdsStd      :" + config.getRdsStd());
            LogUtil.d(LOGTAG, "fmOn: LowerLimit  :" + config.getLowerLimit());
            LogUtil.d(LOGTAG, "fmOn: UpperLimit  :" + config.getUpperLimit());

            // Everything after this depends on the receiver being enabled, which is why the
            // failure branch below does no further hardware setup.
            boolean bStatus = mReceiver.enable(config, mContext);
            LogUtil.d(LOGTAG, "mReceiver.enable done, Status :" + bStatus);
            if (bStatus) {
                // Order matters: normal power mode is restored before audio routing starts, and
                // RDS group processing and AF jumping are set up only after the receiver is on.
                bStatus = setLowPowerMode(false);
                LogUtil.d(LOGTAG, "setLowPowerMode done, Status :" + bStatus);
                startFM();
                bStatus = mReceiver.registerRdsGroupProcessing(15);
                LogUtil.d(LOGTAG, "registerRdsGroupProcessing done, Status :" + bStatus);
                bStatus = enableAutoAF(true);
                LogUtil.d(LOGTAG, "enableAutoAF done, Status :" + bStatus);
                bStatus = mReceiver.setInternalAntenna(false);
                LogUtil.d(LOGTAG, "setInternalAntenna done, Status :" + bStatus);
                boolean mInternalAntennaAvailable = mReceiver.getInternalAntenna();
                LogUtil.d(LOGTAG, "getInternalAntenna: " + mInternalAntennaAvailable);
                return true;
            } else {
                // The receiver reference is dropped and the FM audio path is released, so the
                // service holds no half-enabled state.
                mReceiver = null;
                stopFM();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Returns false when there is no receiver or the call throws; true selects power mode 1 and
     * false selects mode 0.
     */
    public boolean setLowPowerMode(boolean bLowPower) {
        boolean bCommandSent = false;
        try {
            if (mReceiver != null) {
                LogUtil.d(LOGTAG, "setLowPowerMode: " + bLowPower);
                if (bLowPower) {
                    bCommandSent = mReceiver.setPowerMode(1);
                } else {
                    bCommandSent = mReceiver.setPowerMode(0);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bCommandSent;
    }

    /**
     * stopFM runs even when there is no receiver, so the audio path is released in every case. The
     * result is true only if disable reports success.
     */
    public boolean fmOff() {
        boolean bStatus = false;
        try {
            stopFM();
            if (mReceiver != null) {
                LogUtil.d(LOGTAG, "mReceiver prepare disable");
                bStatus = mReceiver.disable(mContext);
                LogUtil.d(LOGTAG, "mReceiver.disable done, Status :" + bStatus);
                // Clearing the reference makes every later command a no-op that returns false,
                // until a new receiver exists.
                mReceiver = null;
            } else {
                LogUtil.d(LOGTAG, "current mReceiver is null");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bStatus;
    }

    /**
     * Configures the audio HAL for FM playback through key=value strings passed to
     * AudioManager.setParameters. Any exception is printed and swallowed, so initFm still reports
     * success.
     */
    private void startFM() {
        try {
            LogUtil.d(LOGTAG, "Audio source set it as headset");
            AudioSystem.setForceUse(AudioSystem.FOR_MEDIA, AudioSystem.FORCE_NONE);
            AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            // (1 << 20) | (1 << 2) evaluates to 1048580. The same value is used for both
            // fm_routing and handle_fm.
            int mAudioDeviceType = ((1 << 20) | (1 << 2));
            String hardwareLoopbackStatus = audioManager.getParameters("fm_status");
            LogUtil.d(LOGTAG, " FM hardwareLoopback Status = " + hardwareLoopbackStatus);
            // When the fm_status reply contains "1", a routing request is sent first, before the
            // handle_fm request below.
            if (hardwareLoopbackStatus.contains("1")) {
                LogUtil.d(LOGTAG, " FM HardwareLoopBack Active, disable it first and enable again");
                mAudioDeviceType = (1 << 20) | (1 << 2);
                String keyValPairs = new String("fm_routing=" + mAudioDeviceType);
                LogUtil.d(LOGTAG, "keyValPairs = " + keyValPairs);
                audioManager.setParameters(keyValPairs);
            }
            mAudioDeviceType = ((1 << 20) | (1 << 2));
            // The FM volume is set from the current music-stream index before handle_fm is sent,
            // so playback starts at the level the user already has.
            int mCurrentVolumeIndex = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            setFMVolume(mCurrentVolumeIndex);
            String keyValPairs = new String("handle_fm=" + mAudioDeviceType);
            LogUtil.d(LOGTAG, "keyValPairs = " + keyValPairs);
            audioManager.setParameters(keyValPairs);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Converts the music stream's decibel level at the given index into a linear gain and passes
     * it to the audio HAL as fm_volume.
     */
    private void setFMVolume(int mCurrentVolumeIndex) {
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        float dBvolume = audioManager.getStreamVolumeDb(AudioManager.STREAM_MUSIC,
                mCurrentVolumeIndex, 4);
        // 0.115129 is ln(10)/20, so exp(0.115129 * dB) equals 10^(dB/20). For example, -20 dB
        // gives exp(-2.3026), about 0.1, and 0 dB gives 1.0.
        float volume = (float) Math.exp((float) (0.115129f * dBvolume));
        LogUtil.d(LOGTAG, "setFMVolume mCurrentVolumeIndex = " + mCurrentVolumeIndex + " volume = "
                + volume);
        String keyValPairs = new String("fm_volume=" + volume);
        LogUtil.d(LOGTAG, "keyValPairs = " + keyValPairs);
        audioManager.setParameters(keyValPairs);
    }

    /**
     * Sends handle_fm with only bit 2 set (value 4), without the bit-20 flag that startFM adds.
     * Exceptions are swallowed, so callers never see a failure.
     */
    private void stopFM() {
        String keyValPairs;
        try {
            AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            LogUtil.d(LOGTAG, "FMRadio: Requesting to stop FM");
            int mAudioDeviceType = (1 << 2);
            keyValPairs = new String("handle_fm=" + mAudioDeviceType);
            LogUtil.d(LOGTAG, "keyValPairs = " + keyValPairs);
            audioManager.setParameters(keyValPairs);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Returns true once setStation has been called without throwing. The result of setStation
     * itself is not checked, and the actual tuning is reported later through
     * FmRxEvRadioTuneStatus.
     */
    public boolean tune(int frequency) {
        boolean bCommandSent = false;
        // Used only for logging. For example, 98100 becomes 98.1.
        double doubleFrequency = frequency / 1000.0;
        try {
            LogUtil.d(LOGTAG, "tuneRadio:  " + doubleFrequency);
            if (mReceiver != null) {
                mReceiver.setStation(frequency);
                bCommandSent = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bCommandSent;
    }

    /**
     * Request-and-wait handshake. It resets mRssi, asks the receiver for the RSSI, then waits up
     * to 200 ms for FmRxGetStationParam to store the value. It returns -1 if no positive value
     * arrives in time, and also when there is no receiver.
     */
    public int getRssi() {
        int ret = 0;
        try {
            // The reset comes before the request, so a value left over from an earlier call can
            // never be returned.
            mRssi = -1;
            if (mReceiver != null) {
                // The direct return value is only logged; the value that is returned comes from
                // the callback.
                ret = mReceiver.getRssi();
                LogUtil.d(LOGTAG, "getRssi ret: " + ret);
            }
            synchronized (mEventWaitLock) {
                LogUtil.d(LOGTAG, "waiting for FW event");
                // The notify is not tied to a condition. If the callback fires before this wait
                // begins, the wait runs the full 200 ms, but mRssi already holds the new value and
                // is still returned.
                mEventWaitLock.wait(200);
            }
            LogUtil.d(LOGTAG, "getRssi mRssi: " + mRssi);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return mRssi;
    }

    /**
     * Starts an asynchronous station search. The true/false argument chooses the direction through
     * the last searchStations argument (1 up, 0 down), and completion arrives as
     * FmRxEvSearchComplete.
     */
    public boolean seek(boolean up) {
        boolean bCommandSent = false;
        try {
            if (mReceiver != null) {
                if (up) {
                    LogUtil.d(LOGTAG, "seek:  Up");
                    mReceiver.searchStations(0, 1, 1);
                } else {
                    LogUtil.d(LOGTAG, "seek:  Down");
                    mReceiver.searchStations(0, 1, 0);
                }
                bCommandSent = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bCommandSent;
    }

    /**
     * Turns automatic alternate-frequency jumping on or off. Returns false when there is no
     * receiver or the call throws.
     */
    public boolean enableAutoAF(boolean bEnable) {
        boolean bCommandSent = false;
        try {
            if (mReceiver != null) {
                LogUtil.d(LOGTAG, "enableAutoAF: " + bEnable);
                bCommandSent = mReceiver.enableAFjump(bEnable);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bCommandSent;
    }

    /**
     * Receiver events are delivered here. Most handlers only log; the rest update shared state or
     * pull RDS data from the receiver as the matching event arrives.
     */
    private FmRxEvCallbacksAdaptor fmCallbacks = new FmRxEvCallbacksAdaptor() {
        public void FmRxEvEnableReceiver() {
            LogUtil.d(LOGTAG, "FmRxEvEnableReceiver");
            // Raw RDS group masking is set up as soon as the receiver reports it is enabled.
            mReceiver.setRawRdsGrpMask();
        }

        public void FmRxEvDisableReceiver() {
            LogUtil.d(LOGTAG, "FmRxEvDisableReceiver");
            mFMOn = false;
        }

        public void FmRxEvRadioReset() {
            LogUtil.d(LOGTAG, "FmRxEvRadioReset");
            try {
                // The reset is handled only after a tune-status event has marked the radio on. The
                // receiver is then dropped, so later commands return false.
                if (mFMOn) {
                    LogUtil.d(LOGTAG, "FM Radio reset");
                    if (mReceiver != null) {
                        mReceiver.reset();
                        mReceiver = null;
                        mFMOn = false;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        public void FmRxEvConfigReceiver() {
            LogUtil.d(LOGTAG, "FmRxEvConfigReceiver");
        }

        public void FmRxEvMuteModeSet() {
            LogUtil.d(LOGTAG, "FmRxEvMuteModeSet");
        }

        public void FmRxEvStereoModeSet() {
            LogUtil.d(LOGTAG, "FmRxEvStereoModeSet");
        }

        public void FmRxEvRadioStationSet() {
            LogUtil.d(LOGTAG, "FmRxEvRadioStationSet");
        }

        public void FmRxEvPowerModeSet() {
            LogUtil.d(LOGTAG, "FmRxEvPowerModeSet");
        }

        public void FmRxEvSetSignalThreshold() {
            LogUtil.d(LOGTAG, "FmRxEvSetSignalThreshold");
        }

        public void FmRxEvRadioTuneStatus(int frequency) {
            LogUtil.d(LOGTAG, "FmRxEvRadioTuneStatus: Tuned Frequency: " + frequency);
            // A completed tune is the only event that marks the radio as on.
            mFMOn = true;
            try {
                if (mReceiver != null) {
                    boolean bEnable = false;
                    LogUtil.d(LOGTAG, "enableStereo: " + bEnable);
                    // Stereo is requested off, so reception stays mono; the returned status
                    // overwrites bEnable and is only logged.
                    bEnable = mReceiver.setStereoMode(bEnable);
                    LogUtil.d(LOGTAG, "enableStereo: " + bEnable);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        public void FmRxEvStationParameters() {
            LogUtil.d(LOGTAG, "FmRxEvStationParameters");
        }

        public void FmRxEvRdsLockStatus(boolean bRDSSupported) {
            LogUtil.d(LOGTAG, "FmRxEvRdsLockStatus: " + bRDSSupported);
        }

        public void FmRxEvStereoStatus(boolean stereo) {
            LogUtil.d(LOGTAG, "FmRxEvStereoStatus: " + stereo);
        }

        public void FmRxEvServiceAvailable(boolean signal) {
            LogUtil.d(LOGTAG, "FmRxEvServiceAvailable");
            if (signal) {
                LogUtil.d(LOGTAG,
                        "FmRxEvServiceAvailable: Tuned frequency is above signal threshold level");
            } else {
                LogUtil.d(LOGTAG,
                        "FmRxEvServiceAvailable: Tuned frequency is below signal threshold level");
            }
        }

        public void FmRxEvGetSignalThreshold(int val, int status) {
            LogUtil.d(LOGTAG, "FmRxEvGetSignalThreshold");
        }

        public void FmRxEvGetChDetThreshold(int val, int status) {
            LogUtil.e(LOGTAG, "FmRxEvGetChDetThreshold");
        }

        public void FmRxEvSetChDetThreshold(int status) {
            LogUtil.e(LOGTAG, "FmRxEvSetChDetThreshold");
        }

        public void FmRxEvDefDataRead(int val, int status) {
            LogUtil.e(LOGTAG, "FmRxEvDefDataRead");
        }

        public void FmRxEvDefDataWrite(int status) {
            LogUtil.e(LOGTAG, "FmRxEvDefDataWrite");
        }

        public void FmRxEvGetBlend(int val, int status) {
            LogUtil.e(LOGTAG, "FmRxEvGetBlend");
        }

        public void FmRxEvSetBlend(int status) {
            LogUtil.e(LOGTAG, "FmRxEvSetBlend");
        }

        // This is the other half of getRssi's handshake. A non-positive val is ignored, so mRssi
        // stays -1 and getRssi reports -1.
        public void FmRxGetStationParam(int val, int status) {
            LogUtil.i(LOGTAG, "FmRxGetStationParam:(" + val + "," + status + ")");
            try {
                if (val > 0) {
                    mRssi = val;
                }
                synchronized (mEventWaitLock) {
                    // Notifies even when val was ignored, so getRssi stops waiting early instead
                    // of running the full timeout.
                    mEventWaitLock.notify();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        public void FmRxGetStationDbgParam(int val, int status) {

        }

        public void FmRxEvSearchInProgress() {
            LogUtil.d(LOGTAG, "FmRxEvSearchInProgress");
        }

        public void FmRxEvSearchRdsInProgress() {
            LogUtil.d(LOGTAG, "FmRxEvSearchRdsInProgress");
        }

        public void FmRxEvSearchListInProgress() {
            LogUtil.d(LOGTAG, "FmRxEvSearchListInProgress");
        }

        public void FmRxEvSearchComplete(int frequency) {
            LogUtil.d(LOGTAG, "FmRxEvSearchComplete: Tuned Frequency: " + frequency);
        }

        public void FmRxEvSearchRdsComplete() {
            LogUtil.d(LOGTAG, "FmRxEvSearchRdsComplete");
        }

        public void FmRxEvSearchListComplete() {
            LogUtil.d(LOGTAG, "FmRxEvSearchListComplete");
        }

        public void FmRxEvSearchCancelled() {
            LogUtil.d(LOGTAG, "FmRxEvSearchCancelled: Cancelled the on-going search operation.");
        }

        public void FmRxEvRdsGroupData() {
            LogUtil.d(LOGTAG, "FmRxEvRdsGroupData");
        }

        // Fetches the program service data after the event and logs its PI, PTY and PS fields. The
        // fetched object is kept in mFMRxRDSData.
        public void FmRxEvRdsPsInfo() {
            LogUtil.d(LOGTAG, "FmRxEvRdsPsInfo: ");
            try {
                if (mReceiver != null) {
                    mFMRxRDSData = mReceiver.getPSInfo();
                    if (null != mFMRxRDSData) {
                        LogUtil.d(LOGTAG, "PI: [" + mFMRxRDSData.getPrgmId() + "]");
                        LogUtil.d(LOGTAG, "PTY: [" + mFMRxRDSData.getPrgmType() + "]");
                        LogUtil.d(LOGTAG, "PS: [" + mFMRxRDSData.getPrgmServices() + "]");
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        public void FmRxEvRdsRtInfo() {
            LogUtil.d(LOGTAG, "FmRxEvRdsRtInfo");
            try {
                if (mReceiver != null) {
                    mFMRxRDSData = mReceiver.getRTInfo();
                    if (null != mFMRxRDSData) {
                        LogUtil.d(LOGTAG, "PI: [" + mFMRxRDSData.getPrgmId() + "]");
                        LogUtil.d(LOGTAG, "PTY: [" + mFMRxRDSData.getPrgmType() + "]");
                        LogUtil.d(LOGTAG, "RT: [" + mFMRxRDSData.getRadioText() + "]");
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        public void FmRxEvRdsAfInfo() {
            LogUtil.d(LOGTAG, "FmRxEvRdsAfInfo");
            try {
                if (mReceiver != null) {
                    mReceiver.getAFInfo();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Logs up to two RT+ tags. A count of 1 logs tag 1 only, a count of 2 logs both, and
        // larger counts log only tag 1.
        public void FmRxEvRTPlus() {
            LogUtil.d(LOGTAG, "FmRxEvRTPlusInfo");
            try {
                if (mReceiver != null) {
                    mFMRxRDSData = mReceiver.getRTPlusInfo();
                    int tag_nums = mFMRxRDSData.getTagNums();
                    if (tag_nums >= 1) {
                        LogUtil.d(LOGTAG, "tag1 is: " + mFMRxRDSData.getTagCode(1) + "value: "
                                + mFMRxRDSData.getTagValue(1));
                    }
                    if (tag_nums == 2) {
                        LogUtil.d(LOGTAG, "tag2 is: " + mFMRxRDSData.getTagCode(2) + "value: "
                                + mFMRxRDSData.getTagValue(2));
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        public void FmRxEvERTInfo() {
            LogUtil.d(LOGTAG, "FmRxEvERTInfo");
            try {
                if (mReceiver != null) {
                    // The ERT data is stored but not logged; the ECC handler below does the same.
                    mFMRxRDSData = mReceiver.getERTInfo();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        public void FmRxEvECCInfo() {
            LogUtil.d(LOGTAG, "FmRxEvECCInfo");
            try {
                if (mReceiver != null) {
                    mFMRxRDSData = mReceiver.getECCInfo();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        public void FmRxEvRdsPiMatchAvailable() {
            LogUtil.d(LOGTAG, "FmRxEvRdsPiMatchAvailable");
        }

        public void FmRxEvRdsGroupOptionsSet() {
            LogUtil.d(LOGTAG, "FmRxEvRdsGroupOptionsSet");
        }

        public void FmRxEvRdsProcRegDone() {
            LogUtil.d(LOGTAG, "FmRxEvRdsProcRegDone");
        }

        public void FmRxEvRdsPiMatchRegDone() {
            LogUtil.d(LOGTAG, "FmRxEvRdsPiMatchRegDone");
        }

        public void FmRxEvEnableSlimbus(int status) {
            LogUtil.e(LOGTAG, "FmRxEvEnableSlimbus status = " + status);
        }

        public void FmRxEvEnableSoftMute(int status) {
            LogUtil.e(LOGTAG, "FmRxEvEnableSoftMute status = " + status);
        }
    };

}
