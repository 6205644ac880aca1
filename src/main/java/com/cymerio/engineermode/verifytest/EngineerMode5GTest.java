/*
 * Drives a two-step dialog flow for choosing an NR test channel and then antennas. Each button
 * opens the channel list with its own antenna array and an isReceive flag. Picking any channel
 * opens a multi-choice antenna dialog, and that dialog's OK button sends the msg field through
 * AppFeature.sendMessage. msg is shared by every antenna dialog and is reset to null whenever one
 * opens.
 */
package com.cymerio.engineermode.verifytest;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.cymerio.engineermode.AppFeature;
import com.cymerio.engineermode.R;

public class EngineerMode5GTest extends Activity {

    private final String TAG = "EngineerMode5GTest";
    private Button nrReceiveBt, nrSendBt;

    private AlertDialog alertDialog;
    /**
     * Holds the command for the currently open antenna dialog; row taps write it and the OK button
     * reads it.
     */
    String msg;

    /**
     * Channel names are only shown; the index of the picked channel is not passed on.
     */
    private static final String[] nrChannelString = {
            "N1",
            "N2",
            "N3",
            "N4",
            "N5"
    };
    private static final String[] nrReceiveAntenna = {
            "PRx",
            "DRx",
            "PRxMIMO",
            "DRxMIMO",
            "ALL"
    };
    /**
     * Eight send rows; the send path builds no command from them, so msg stays null for send
     * dialogs.
     */
    private static final String[] nrSendAntenna = {
            "TX1 To PRx",
            "TX1 To DRx",
            "TX1 To PRxMIMO",
            "TX1 To DRxMIMO",
            "TX2 To PRx",
            "TX2 To DRx",
            "TX2 To PRxMIMO",
            "TX2 To DRxMIMO",
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.engineermode_5g_layout);

        nrReceiveBt = findViewById(R.id.nr_receive_bt);
        nrSendBt = findViewById(R.id.nr_send_bt);

        nrReceiveBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showChannelDialog(getString(R.string.nr_receive_channel_select), true, nrReceiveAntenna);
            }
        });
        nrSendBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showChannelDialog(getString(R.string.nr_send_channel_select), false, nrSendAntenna);
            }
        });
    }

    /**
     * isReceive and antennaSelect are captured by the listener and forwarded, so the antenna
     * dialog knows which list and mode it serves; every channel row leads to the same dialog.
     */
    private void showChannelDialog(String title, boolean isReceive, String[] antennaSelect) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setItems(nrChannelString, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                showAntennaSelectDialog(isReceive, antennaSelect);
            }
        });
        builder.setCancelable(true);
        builder.create().show();
    }

    private void showAntennaSelectDialog(boolean isReceive, String[] antennaSelect) {
        // Clearing msg here stops a command chosen in an earlier dialog from being sent by this
        // dialog's OK button.
        msg = null;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.nr_antenna_select));
        builder.setMultiChoiceItems(antennaSelect, null, new DialogInterface.OnMultiChoiceClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                // Any tap, checking or unchecking, overwrites msg with the row index plus one:
                // tapping DRx (index 1) gives "antenna_5g_select 2", and ALL (index 4) gives 5.
                // Only the last tap counts, whatever else is checked.
                if (isReceive) {
                    switch (which) {
                        case 0:
                            msg = "antenna_5g_select 1";
                            break;
                        case 1:
                            msg = "antenna_5g_select 2";
                            break;
                        case 2:
                            msg = "antenna_5g_select 3";
                            break;
                        case 3:
                            msg = "antenna_5g_select 4";
                            break;
                        case 4:
                            msg = "antenna_5g_select 5";
                            break;
                        default:
                            break;
                    }
                }
            }
        });
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Sends the command of the last receive row tapped in this dialog; with none, null,
                // which sends nothing.
                AppFeature.sendMessage(msg);
            }
        });
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.setCancelable(true);
        builder.create().show();
    }
}
