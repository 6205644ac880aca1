/*
 * Runs a gyroscope X-axis check started by a button. Each run collects 200 readings of
 * event.values[0], averages the last 100, converts the average from radians to degrees and shows
 * pass or fail. The button only raises the calibration flag; onSensorChanged keeps the sample
 * count and running sum, and clears all three when a run ends. Readings arrive only between
 * onResume and onPause. Pausing keeps count and adcTest, so a resumed run carries on where it
 * stopped.
 */
package com.cymerio.engineermode.sensor;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.cymerio.engineermode.R;
import com.cymerio.engineermode.utils.LogUtil;

public class GyroscopeXCheck extends Activity implements SensorEventListener {
  
	private final String TAG= "GyroscopeXCheck";	
	
	private TextView Gyroscope_result;
	private SensorManager sensorManager=null;
	private Button button_test;
	/**
	 * Sum of samples 100 through 199 of the current run, in the gyroscope's radians per second.
	 */
	private float adcTest=0;
	private int count=0;
	private boolean calibration=false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.gyroscope_xyzcheck);
		
	    sensorManager=(SensorManager)getSystemService(Context.SENSOR_SERVICE);
	    
	    Gyroscope_result=(TextView)findViewById(R.id.Gyroscope_result);
		
		button_test=(Button)findViewById(R.id.Gyroscope_test);
		
	    Gyroscope_result.setText(" ");
		
		button_test.setOnClickListener(test_start);
		LogUtil.d(TAG, "Create");
	}

	@Override
	protected void onResume() {
		super.onResume();
		sensorManager.registerListener(this,
				sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE),
				SensorManager.SENSOR_DELAY_NORMAL);
		
		LogUtil.d(TAG, "Resume");
	}

	@Override
	protected void onPause() {
		super.onPause();
		sensorManager.unregisterListener(this);	
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		synchronized (this) {
			if (event.sensor.getType() == Sensor.TYPE_GYROSCOPE) {
				
				float adc=event.values[0];				
				if(calibration){
					LogUtil.d(TAG, "calibration,  count  "+ calibration +count);
					// count here is the number of samples taken before this one, so the progress
					// shown runs from 0 to 199.
					Gyroscope_result.setText(adc+"\n("+count+"/200)");
					// average only the last 100 of 200 samples, converted to degrees
					if(count>=100){						
						adcTest+=adc;
					}
					count++;
					if(count==200){
						// Example: 100 samples of 1.5708 sum to 157.08 and average 1.5708; times
						// 180/π that is about 90, which passes. Both ends of the 80 to 100 window
						// fail.
						float adcAverage=adcTest/100*180/3.1415926f;
						LogUtil.d(TAG, "adcAverage  "+ adcAverage);
						if (adcAverage < 100 && adcAverage > 80) {
							Gyroscope_result.setText(getString(R.string.test_success) + "\n" + adcAverage);
						} else {
							Gyroscope_result.setText(getString(R.string.test_fail)+"\n"+adcAverage);		
						}
						// Resetting all three lets the next button press start a fresh run of 200.
						calibration=false;
						count=0;
						adcTest=0;
					}
				}

			}
		}
		
	}
	
	private View.OnClickListener test_start	= new View.OnClickListener() {

		@Override
		public void onClick(View v) {
		
		    calibration=true;
		    LogUtil.d(TAG, "test_start calibration:"+calibration); 
		
	    }
		};
	
}
