/*
 * Detects sustained vibration in a stream of samples by tracking alternating peaks and troughs
 * whose swing is larger than intensity. Each write(double) call updates the extremes and adds the
 * samples between qualifying swings to measureCounter. Once that total passes time2Count(minTime)
 * it reports VIBRATION_DETECTED, and the next write re-initialises. Every setter calls reset(), so
 * changing a parameter drops any detection in progress. write(double[]) feeds its samples through
 * the single-sample write in order.
 */
package com.cymerio.engineermode.btb;

public class VibrationDetector {

    private static final String TAG = "VibrationDetector";

    public static final int IDLE = 0;

    public static final int VIBRATION_COUNTING = 1;

    public static final int VIBRATION_DETECTED = 2;

    private int state;

    private static final int peakNum = 10;

    private int samplingFrequency;//unit Hz

    private int period;			  //unit 0.1ms

    private int intensity;

    private int minTime;

    private int pointer;       //counts of processed signals

    private int periodCounter; //counter to count signals within a vibration period

    private int peakCounter;   //counter of valid vibration peaks

    private int peakPointer;   //the position pointer of the last reference peak

    private int measureCounter;//time counter during one vibration detection

    /**
     * Not cleared by reset(). The constructor's 0 is handled like -1, by the branch that waits for
     * a rising sample.
     */
    private int movingDirection; //1: up moving, -1: down moving

    private double maxExtreme;

    private double minExtreme;

    private double lastValue;

    public VibrationDetector(int samplingFrequency,int vibrationFrequency,int intensity,int minTime) {
        this.samplingFrequency = samplingFrequency;
        this.period = 10000/vibrationFrequency;
        this.intensity = intensity;
        this.minTime = minTime;
        this.movingDirection = IDLE;
        reset();
    }

    //unit Hz
    public void setSamplingFrequency(int frequency)
    {
    	samplingFrequency = frequency;
    	reset();
    }

    public int getSamplingFrequency()
    {
    	return samplingFrequency;
    }

    //unit Hz
    public void setVibrationFrequency(int frequency)
    {
    	period = 10000/frequency;
    	reset();
    }

    //unit Hz
    public int getVibrationFrequency()
    {
    	// period is stored by integer division, so the value read back can differ from the one
    	// set: 300 Hz gives period 33, which reads back as 303.
    	return 10000/ period;
    }

    public void setIntensity(int intensity)
    {
    	this.intensity = intensity;
    	reset();
    }

    public int getIntensity()
    {
    	return intensity;
    }

    public void setMinTime(int time)  {
        this.minTime = time;
        reset();
    }

    public int getMinTime() {
        return minTime;
    }

    public void reset() {
        maxExtreme = 0;
        minExtreme = 0;
        lastValue = 0;
        pointer = 0;
        peakPointer = 0;
        peakCounter = 0;
        periodCounter = 0;
        measureCounter = 0;
        state = IDLE;
    }


    /**
     * Converts time to a sample count by integer math. At 1000 Hz sampling a period of 100 gives
     * 100 samples, and any time under 1000/samplingFrequency gives 0.
     */
    public int time2Count(int time)
    {
        return samplingFrequency * time/1000;
    }

    /**
     * A detection is reported for one call only, because the next call re-initialises. Gaps are
     * counted in samples: with time2Count(period) at 100, going more than 100 samples without a
     * qualifying swing or a refreshed reference peak restarts counting.
     */
    public int write(double value) {
    	//Re-init the detector at the first sample, after a detection, or when a vibration period was missed.
    	if(pointer == 0 || state == VIBRATION_DETECTED ||
    			periodCounter > time2Count(period) || pointer-peakPointer > time2Count(period)) {

    		state = IDLE;
		    peakPointer = pointer;

    		//re-init the detector
    		maxExtreme = value;
    		minExtreme = value;
    		peakCounter = 0;
    		periodCounter = 0;
    		measureCounter = 0;
    	}

        // A rise after lastValue means lastValue was a trough. It counts only when it is below
        // minExtreme and the drop from maxExtreme exceeds intensity, for example max 5, trough 1
        // and intensity 3.
        if(movingDirection != 1) {//up moving
            if (value - lastValue > 0) {
                if (lastValue < minExtreme) {
                    if (maxExtreme - lastValue > intensity) {
                        measureCounter = measureCounter + periodCounter;
                        periodCounter = 0;//reset the period counter
                        // Lowering maxExtreme to the trough lets the next higher sample raise it
                        // again, so the following peak is measured from this trough.
                        maxExtreme = lastValue;
                        state = VIBRATION_COUNTING;
                    }
                    minExtreme = lastValue;
                }
                movingDirection = 1;
            }
        }else{//down moving
            if (lastValue - value > 0) {
                if (lastValue > maxExtreme) {
                    if (lastValue - minExtreme > intensity) {
                        measureCounter = measureCounter + periodCounter;
                        periodCounter = 0;//reset the period counter
                        minExtreme = lastValue;
                        state = VIBRATION_COUNTING;
                    }
                    maxExtreme = lastValue;
                }

			    // Counts every falling turn, qualifying or not. The test below scales the average
			    // spacing by peakNum: with 30 samples since peakPointer and peakCounter 2, 30*10/3
			    // is 100, which is not below a count of 100, so the reference peak is kept.
			    ++peakCounter;
			    if((pointer - peakPointer)*peakNum/(peakCounter + 1) < time2Count(period)) {
				    peakPointer = pointer;
				    peakCounter = 0;
			    }

			    movingDirection = -1;
            }
        }

	    if(measureCounter > time2Count(minTime)) state = VIBRATION_DETECTED;

        lastValue = value;
        periodCounter++;
        pointer++;
        return state;
    }

    public int write(double[] value)
    {
        // temp starts as the state before the call and only ever changes to VIBRATION_DETECTED.
        // The array call therefore reports a detection seen at any sample, even though the next
        // sample clears it.
        int temp = state;
        int ret = state;
        for(int i=0;i<value.length;i++)
        {
            ret = write(value[i]);
            if(temp != ret)
                if(ret == VIBRATION_DETECTED)
                    temp = VIBRATION_DETECTED;
        }
        return temp;
    }

    public int read()
    {
        return state;
    }
}
