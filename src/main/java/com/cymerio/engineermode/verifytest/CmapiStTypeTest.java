/*
 * Lets a tester set and read a mode value over AppFeature.sendMessage. The three set buttons call
 * setStatus with 1, 2 and 3, which sends "cmapi_st_staus:set:" plus the number and shows a toast
 * based on whether the reply is "ok". The get button sends "cmapi_st_staus:get" and puts the raw
 * reply in the text view. Nothing is cached, so the shown value only changes when get is tapped.
 */
package com.cymerio.engineermode.verifytest;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.cymerio.engineermode.AppFeature;
import com.cymerio.engineermode.R;

public class CmapiStTypeTest extends Activity {
    public static final String TAG = CmapiStTypeTest.class.getSimpleName();

    private Button mBtStatusSet1;
    private Button mBtStatusSet2;
    private Button mBtStatusSet3;

    private Button mBtStatusGet;

    private TextView mTxtStatusGet;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cmapi_st_type_test);

        mBtStatusSet1 = (Button) findViewById(R.id.bt_status_set_CMAPI_QST_MODE_ENABLE);
        mBtStatusSet2 = (Button) findViewById(R.id.bt_status_set_CMAPI_QST_MODE_DISABLE);
        mBtStatusSet3 = (Button) findViewById(R.id.bt_status_set_CMAPI_QST_MODE_PEAK_EXPOSURE);

        mBtStatusGet = (Button) findViewById(R.id.bt_status_get);

        mTxtStatusGet = (TextView) findViewById(R.id.id_txt_status_get);

        // The button with the ENABLE id sends 1, the DISABLE id 2, and the PEAK_EXPOSURE id 3.
        mBtStatusSet1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setStatus(1);
            }
        });

        mBtStatusSet2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setStatus(2);
            }
        });

        mBtStatusSet3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setStatus(3);
            }
        });

        mBtStatusGet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mTxtStatusGet.setText(getStatus());
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Builds the request by appending the number, so setStatus(3) sends "cmapi_st_staus:set:3". It
     * returns true only when the reply is non-null and equals "ok", and false otherwise, after
     * showing the matching toast.
     */
    private boolean setStatus(int status) {
        Log.d(TAG,"setStatus...status="+status);
        String msg = "cmapi_st_staus:" + "set:" + status;
        String rsp = AppFeature.sendMessage(msg);
        if(null!=rsp&&rsp.equals("ok")) {
            Toast.makeText(CmapiStTypeTest.this, R.string.enable_success,
                    Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(CmapiStTypeTest.this, R.string.enable_failed,
                    Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    /**
     * Returns the reply as received, including null, after logging it; the caller displays it
     * unchanged.
     */
    private String getStatus() {
        String msg = "cmapi_st_staus:" + "get";
        String rsp = AppFeature.sendMessage(msg);
        Log.d(TAG,"getStatus...rsp="+rsp);
        return rsp;
    }
}
