/*
 * Sends reboot or reset requests to a camera over an AV channel and shows each in two steps:
 * whether the request was sent and whether the matching response came back. The channel id is the
 * cid extra of the starting intent. Each onStart starts a ThreadRecvIOCtrlData that polls for IO
 * control messages, and onStop interrupts it. The dialog handlers send on the UI thread and write
 * the first step, while the thread posts the second step to the UI thread.
 */
package com.tutk.ELROP2PCamLiveV2;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.tutk.IOTC.AVAPIs;

public class PIC_ReconnectRebootResetActivity extends AppCompatActivity {

    /**
     * Replaced on each start and set to null on stop, so each visible period has its own receiving
     * thread.
     */
    private ThreadRecvIOCtrlData threadRecvIOCtrlData;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pic__reconnect_reboot_reset);
    }

    @Override
    protected void onStart() {
        super.onStart();

        threadRecvIOCtrlData = new ThreadRecvIOCtrlData();
        // A missing extra gives -1, and the thread then ends at once without polling.
        threadRecvIOCtrlData.cid = getIntent().getIntExtra("cid", -1);
        threadRecvIOCtrlData.start();
    }

    @Override
    protected void onStop() {
        super.onStop();

        threadRecvIOCtrlData.interrupt();
        threadRecvIOCtrlData = null;
    }

    public void actionReboot(View v) {
        Log.d("mark0713", "actionReboot()");

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Reboot");
        builder.setMessage("Are you sure you want do this?");

        // The request is sent only after the user confirms with Yes; No just closes the dialog.
        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {

                int cid = getIntent().getIntExtra("cid", -1);
                // The payload is four zero bytes sent with length 4. A return of 0 shows ok, and
                // any other value is shown after the word failed.
                byte[] data = new byte[4];
                // reboot request
                int ret = AVAPIs.avSendIOCtrl(cid, 61604, data, 4);

                TextView tvRebootRequest = findViewById(R.id.tv1807131342);
                if (ret == 0) {
                    tvRebootRequest.setText("1. Send reboot command to camera" + " -> " + "ok");
                } else {
                    tvRebootRequest.setText("1. Send reboot command to camera" + " -> " + "failed " + String.valueOf(ret));
                }
            }
        });

        builder.setNegativeButton("No", null);
        builder.show();
    }

    public void actionReset(View v) {
        Log.d("mark0713", "actionReset()");

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Reset");
        builder.setMessage("Are you sure you want do this?");

        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {

                int cid = getIntent().getIntExtra("cid", -1);
                // The reset request takes the same steps as the reboot request, with its own type
                // and its own pair of text views.
                byte[] data = new byte[4];
                // reset request
                int ret = AVAPIs.avSendIOCtrl(cid, 61606, data, 4);

                TextView tvResetRequest = findViewById(R.id.tv1807131404);
                if (ret == 0) {
                    tvResetRequest.setText("1. Send reset command to camera" + " -> " + "ok");
                } else {
                    tvResetRequest.setText("1. Send reset command to camera" + " -> " + "failed " + String.valueOf(ret));
                }
            }
        });

        builder.setNegativeButton("No", null);
        builder.show();
    }

    private class ThreadRecvIOCtrlData extends Thread {

        /**
         * Must be set before start; a negative value makes run return before the loop.
         */
        public int cid;

        @Override
        public void run() {
            super.run();

            if (cid < 0) {
                Log.d("mark0525", "threadRecvIOCtrlData cancel with wrong cid: " + String.valueOf(cid));
                return;
            }

            Log.d("mark0607", "ThreadRecvIOCtrlData START ----------------");

            int type[] = new int[1];
            byte[] data = new byte[1024];


            while (!this.isInterrupted()) {

                // A return of 0 or more is taken as one received message, with its type in
                // type[0].
                int ret = AVAPIs.avRecvIOCtrl(cid, type, data, 1024, 1000);

                Log.d("mark0607", "avRecvIOCtrl -> ret " + String.valueOf(ret) + ", type " + Integer.toHexString(type[0]));

                // After a failed receive the thread sleeps a second before trying again. An
                // interrupt during that sleep throws and clears the flag, so the break is what
                // ends the loop then.
                if (ret < 0) {
                    try {
                        Thread.sleep(1000);
                    } catch (Exception e) {
                        e.printStackTrace();
                        break;
                    }
                }

                if (ret >= 0) {
                    // Only the reboot and reset response types change the screen; any other type
                    // is logged and dropped.
                    switch (type[0]) {

                        // reboot response
                        case 61605:
                            // Views may only be changed on the UI thread, so the text update is
                            // posted there.
                            PIC_ReconnectRebootResetActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    TextView tvRebootResponse = findViewById(R.id.tv1807131348);
                                    tvRebootResponse.setText("2. Wait for camera response" + " -> " + "ok");
                                }
                            });
                            break;

                        // reset response
                        case 61607:
                            PIC_ReconnectRebootResetActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    TextView tvResetResponse = findViewById(R.id.tv1807131405);
                                    tvResetResponse.setText("2. Wait for camera response" + " -> " + "ok");
                                }
                            });
                            break;
                    }
                }
            }

            Log.d("mark0607", "ThreadRecvIOCtrlData END ------------------");
        }
    }


}
