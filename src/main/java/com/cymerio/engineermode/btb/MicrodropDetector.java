/*
 * Finds two near-zero-g runs of the expected length, spaced the expected interval apart, in a
 * stream of vertical acceleration samples, using a five-state machine driven by write(double). The
 * timestamped write resamples irregular readings to the configured rate by linear interpolation
 * before feeding them in. All millisecond settings become sample counts through time2Count, so the
 * frequency must match the real feed rate.
 */
package com.cymerio.engineermode.btb;

public class MicrodropDetector {
    public static final String version = "201805290915";

    public static final int IDLE = 0;
    public static final int ZEROG_COUNTING = 1;
    public static final int REDUCE_COUNTING = 2;
    public static final int MICRODROP_COUNTING = 3;
    public static final int MICRODROP_DETECTED = 4;

    private int samplingFrequency; // unit = Hz
    private int zeroGTime; // unit = ms
    private int intervalTime; // unit = ms
    private int errorTimeZ; // unit = ms
    private int errorTimeI; // unit = ms
    private int state;
    private int dormancy;
    private int pointer;
    /**
     * Pointer value at the last matched run; it starts at 0, so the first interval is measured
     * from the start of the stream.
     */
    private int lastMicrodropPointer;
    private int measureCounter;
    private int MicrodropCounter;

    private double lastAccelerationZ;
    private double lastValue;
    private long lastTimestamp;
    private long lastSampleTimestamp;

    public MicrodropDetector(int samplingFrequency, int zeroGTime, int intervalTime, int errorTimeZ, int errorTimeI) {
	this.samplingFrequency	= samplingFrequency;
	this.zeroGTime		= zeroGTime;
	this.intervalTime	= intervalTime;
	this.errorTimeZ		= errorTimeZ;
	this.errorTimeI		= errorTimeI;

	dormancy			= 0;
	pointer 			= 0;
	measureCounter 		= 0;
	MicrodropCounter 	= 0;
	lastAccelerationZ 	= 0;
	lastTimestamp 		= 0;
	lastSampleTimestamp	= 0;
    }

    /**
     * The multiply comes before the integer divide, so 100 Hz and 150 ms give 15 rather than 0.
     */
    public int time2Count(int time) {
	return (samplingFrequency * time / 1000);
    }

    public void setSamplingFrequency(int frequency) {
	samplingFrequency = frequency;
    }

    public int getSamplingFrequency() {
	return samplingFrequency;
    }

    public void setZeroGTime(int time) {
	zeroGTime = time;
    }

    public int getZeroGTime() {
	return zeroGTime;
    }

    public void setErrorTimeZ(int time) {
	errorTimeZ = time;
    }

    public int getErrorTimeZ() {
	return errorTimeZ;
    }

    public void setErrorTimeI(int time) {
	errorTimeI = time;
    }

    public int getErrorTimeI() {
	return errorTimeI;
    }

    private boolean detectZeroGTime() {
	// measureCounter is one less than the number of zero-g samples, because the first one resets
	// it to 0; at 100 Hz, 150 ms with 80 ms tolerance accepts 7 to 23.
	if (measureCounter >= time2Count(zeroGTime - errorTimeZ)
		&& measureCounter <= time2Count(zeroGTime + errorTimeZ)) {
	    return true;
	}
	return false;
    }

    private boolean detectIntervalTime() {
	// Samples since the last matched run; at 100 Hz, 1700 ms with 500 ms tolerance accepts 120 to
	// 220.
	final int	intervalCounter	= pointer - lastMicrodropPointer;

	// interval outside the tolerance window
	if (intervalCounter < time2Count(intervalTime - errorTimeI)
		|| intervalCounter > time2Count(intervalTime + errorTimeI)) {
	    return false;
	}

	return true;

    }

    public int write(double valueZ) {
	// normalized
	final double	diviation	= (valueZ / 9.8 - 1);

	switch (state) {
	    case MICRODROP_COUNTING:
	    case MICRODROP_DETECTED:
	    case IDLE:
		state = IDLE;
		if (dormancy > 0) {
		    dormancy--;
		} else if (diviation < -0.7 && diviation > -1.3) {
		    measureCounter = 0;
		    state = ZEROG_COUNTING;
		}
		break;

	    case ZEROG_COUNTING:
		if (diviation < -0.7 && diviation > -1.3) {
		    measureCounter++;
		} else {
		    state = REDUCE_COUNTING;
		}
		break;

	    case REDUCE_COUNTING:
		// Runs on the sample after the zero-g run ends; that sample's own value is not examined.
		if (detectZeroGTime()) {
		    dormancy = 20;
		    if (detectIntervalTime()) {
			// The second run in a valid interval reports detection and leaves lastMicrodropPointer
			// at the first run, while an invalid interval restarts the pair at 1.
			if (++MicrodropCounter >= 2) {
			    MicrodropCounter = 0;
			    state = MICRODROP_DETECTED;
			    break;
			}
		    } else {
			MicrodropCounter = 1;
		    } 
		    lastMicrodropPointer = pointer;
		    state = MICRODROP_COUNTING;
		} else {
		    state = IDLE;
		}
		break;

	    default:
		state = IDLE;
		break;
	}

	pointer++;
	return state;
    }

    public int write(double[] valueZ) {
        int state_tmp = this.state;
	// A detection from an earlier call is not reported again; once any sample in the batch reaches
	// MICRODROP_DETECTED the return value holds it while the rest are still consumed, and an empty
	// array returns this starting value.
	int state = (this.state == MicrodropDetector.MICRODROP_DETECTED) ? MicrodropDetector.IDLE : this.state;
	for (int i = 0; i < valueZ.length; i++) {
	    state_tmp = write(valueZ[i]);
	    if (state != MicrodropDetector.MICRODROP_DETECTED)
		state = state_tmp;
	}
	return state;
    }

    public int write(long timestamp, double valueZ) {
	int	state_tmp = this.state;
	int	state	= this.state;

	// Zero means no reference yet: the reading is fed raw and becomes the resampling origin.
	if (0 == lastSampleTimestamp) {
	    state_tmp = write(valueZ);
	    state = state_tmp;
	    lastSampleTimestamp = timestamp;
	} else if  (lastSampleTimestamp + 1000d <= timestamp) {
	    lastSampleTimestamp = 0;
	} else if  (lastSampleTimestamp + 1000d/samplingFrequency <= timestamp) {
	    state = (this.state == MicrodropDetector.MICRODROP_DETECTED) ? MicrodropDetector.IDLE : this.state;
	    while (lastSampleTimestamp + 1000d/samplingFrequency <= timestamp) {
		lastSampleTimestamp += 1000d/samplingFrequency;

		// linear interpolation at the re-sampling point
		final double sampleValueZ = lastAccelerationZ
		    + (valueZ - lastAccelerationZ)
		    * (lastSampleTimestamp - lastTimestamp)
		    / (timestamp - lastTimestamp);

		state_tmp = write(sampleValueZ);
		if (state != MicrodropDetector.MICRODROP_DETECTED)
		    state = state_tmp;
	    }
	}
	lastAccelerationZ = valueZ;
	lastTimestamp = timestamp;
	return state;
    }

    public int read() {
	return state;
    }

}
