/*
 * Runs a gyroscope Y-axis check started by a button, using event.values[1]. Each run takes 200
 * readings, averages the last 100 and converts the average from radians to degrees. The result
 * passes only if it lies strictly between 80 and 100. The button only sets calibration;
 * onSensorChanged keeps count and adcTest and resets all three at the end of a run. Pausing
 * unregisters the listener but keeps a partial run's state.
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

public class GyroscopeYCheck extends Activity implements SensorEventListener {
	private final String TAG= "GyroscopeYCheck";
	private TextView Gyroscope_result;
	private SensorManager sensorManager=null;
	private Button button_test;
	private float adcTest=0;
	private int count=0;
	private boolean calibration=false;
	
    /**
     * Binds the shared gyroscope_xyzcheck layout and blanks the result text; the listener is not
     * registered until onResume.
     */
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

	

	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	public void onSensorChanged(SensorEvent event) {
		synchronized (this) {
			if (event.sensor.getType() == Sensor.TYPE_GYROSCOPE) {
				
				float adc=event.values[1];				
				if(calibration){
					// Shows the raw reading; the count shown is the number of samples already
					// taken, 0 to 199.
					Gyroscope_result.setText(adc+"\n("+count+"/200)");
					// average only the last 100 of 200 samples, converted to degrees
					if(count>=100){						
						adcTest+=adc;
					}
					count++;
					if(count==200){
						// Example: a sum of 157.08 over 100 samples gives 1.5708 rad/s, about 90
						// degrees, which passes.
						float adcAverage=adcTest/100*180/3.1415926f;
						if (adcAverage < 100 && adcAverage > 80) {
							Gyroscope_result.setText(getString(R.string.test_success) + "\n" + adcAverage);
						} else {
							Gyroscope_result.setText(getString(R.string.test_fail)+"\n"+adcAverage);		
						}
						calibration=false;
						count=0;
						adcTest=0;
					}
				}
			}
		}
		// This sits outside the synchronized block, so it logs every event, including those
		// outside a run.
		LogUtil.d(TAG, "SensorChanged");
		
	}
	
	private View.OnClickListener test_start	= new View.OnClickListener() {

		public void onClick(View v) {
		
		    calibration=true;
		    LogUtil.d(TAG, "test_start calibration:"+calibration); 
		
	    }
		};
	
}
