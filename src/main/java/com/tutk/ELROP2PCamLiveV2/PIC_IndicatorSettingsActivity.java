/*
 * Reads and sets a camera's indicator mode over an AV channel whose id comes from the launching
 * intent. On each start a worker thread sends a read request and then polls replies until the
 * screen stops and interrupts it. A mode reply checks the matching radio button and registers a
 * group listener. Each later selection sends a set command and opens a progress dialog, which the
 * worker closes when the confirmation reply arrives.
 */
package com.tutk.ELROP2PCamLiveV2;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.tutk.IOTC.AVAPIs;

import java.nio.ByteBuffer;

public class PIC_IndicatorSettingsActivity extends AppCompatActivity {

    /**
     * Set by a selection and cleared by the confirmation reply or a failed send; null when nothing
     * is pending.
     */
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pic__indicator_settings);
    }

    private ThreadRecvIOCtrlData threadRecvIOCtrlData;

    @Override
    protected void onStart() {
        super.onStart();

        threadRecvIOCtrlData = new ThreadRecvIOCtrlData();
        // A missing extra gives -1 and the worker stops before sending.
        threadRecvIOCtrlData.cid = getIntent().getIntExtra("cid", -1);
        threadRecvIOCtrlData.start();

    }

    @Override
    protected void onStop() {
        super.onStop();

        // Ends the poll loop at its next check or during the retry sleep.
        threadRecvIOCtrlData.interrupt();
        threadRecvIOCtrlData = null;
    }


    private class ThreadRecvIOCtrlData extends Thread {

        public int cid;

        @Override
        public void run() {
            super.run();

            if (cid < 0) {
                Log.d("mark0525", "threadRecvIOCtrlData cancel with wrong cid: " + String.valueOf(cid));
                return;
            }

            //send cmd to get LED mode
            ByteBuffer reqBuf = ByteBuffer.allocate(8);
            // The read request is 8 zero bytes; a failed send ends the worker, so the progress bar
            // is never hidden.
            int ret_sendIOCtrl = AVAPIs.avSendIOCtrl(cid, 0xF00D, reqBuf.array(), reqBuf.array().length);
            Log.d("mark0629", "send cmd get indicator mode -> "+ String.valueOf(ret_sendIOCtrl));
            if (ret_sendIOCtrl < 0) {
                Log.d("mark0628", "threadRecvIOCtrlData cancel because send req failed");
                return;
            }

            Log.d("mark0607", "ThreadRecvIOCtrlData START ----------------");

            int[] type = new int[1];
            byte[] recvBuf = new byte[1024];
            while (!isInterrupted()) {
                // Waits up to 1000 ms per call before the interruption check runs again.
                int ret_recvIOCtrl = AVAPIs.avRecvIOCtrl(cid, type, recvBuf, recvBuf.length, 1000);
                Log.d("mark0607", "avRecvIOCtrl -> ret "+ String.valueOf(ret_recvIOCtrl) + ", type " + Integer.toHexString(type[0]));

                // An interrupt during this sleep throws and clears the flag, so breaking here is
                // how the loop ends in that case.
                if (ret_recvIOCtrl < 0) {
                    try {
                        Thread.sleep(1000);
                    } catch (Exception e) {
                        e.printStackTrace();
                        break;
                    }
                }

                // Requires ret >= 0 so that a failed call's stale type is ignored; an empty
                // confirmation still counts.
                if (ret_recvIOCtrl >= 0 && type[0] == 0xF010) { //recv cmd updated succed
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (progressDialog != null) {
                                progressDialog.dismiss();
                                progressDialog = null;
                            }

                            Toast.makeText(PIC_IndicatorSettingsActivity.this, "Set Succeeded", Toast.LENGTH_LONG).show();
                        }
                    });
                }

                // The mode reply must have data; the mode is taken from its first 4 bytes.
                if (ret_recvIOCtrl > 0 && type[0] == 0xF00E) { //recv cmd to get LED mode succed;
                    final int mode = PIC_Application.byteArrayToInt_Little(recvBuf, 0);
                    Log.d("mark0711", "recv cmd get indicator mode -> "+ String.valueOf(mode));

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ProgressBar pb = findViewById(R.id.pb1807111544);
                            pb.setVisibility(View.GONE);

                            final RadioButton rbOff = findViewById(R.id.rb1807111547);
                            final RadioButton rbRap = findViewById(R.id.rb1807111545);
                            final RadioButton rbSlw = findViewById(R.id.rb1807111546);
                            // Mode 0 checks rbRap, 1 checks rbSlw and 2 checks rbOff; other values
                            // check nothing.
                            if (mode == 0) {
                                rbRap.setChecked(true);
                            }
                            if (mode == 1) {
                                rbSlw.setChecked(true);
                            }
                            if (mode == 2) {
                                rbOff.setChecked(true);
                            }


                            RadioGroup rg = findViewById(R.id.rg1807111548);
                            // On the first reply no listener exists yet while the current mode is
                            // checked, so showing it sends no set command.
                            rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                                @Override
                                public void onCheckedChanged(RadioGroup group, int checkedId) {
                                    // An id matching none of the three buttons keeps mode 0.
                                    int mode = 0;
                                    if (checkedId == rbRap.getId())
                                        mode = 0;
                                    if (checkedId == rbSlw.getId())
                                        mode = 1;
                                    if (checkedId == rbOff.getId())
                                        mode = 2;

                                    // Closed by the worker's confirmation branch or by the failure
                                    // branch below.
                                    progressDialog = new ProgressDialog(PIC_IndicatorSettingsActivity.this);
                                    progressDialog.show();


                                    // The set command is 12 bytes: the mode in the first 4, the
                                    // other 8 left zero.
                                    byte[] buf = new byte[12];
                                    byte[] buf1 = PIC_Application.intToByteArray_Little(mode);
                                    System.arraycopy(buf1, 0, buf, 0, 4);
                                    int ret_sendIOCtrl = AVAPIs.avSendIOCtrl(cid, 0xF00F, buf, buf.length);
                                    Log.d("mark0711", "send cmd set indicator mode -> "+ String.valueOf(ret_sendIOCtrl));
                                    // No reply will come to close the dialog, so the failure is shown here.
                                    if (ret_sendIOCtrl < 0) {
                                        progressDialog.dismiss();
                                        progressDialog = null;
                                        Toast.makeText(PIC_IndicatorSettingsActivity.this, "Set Failed " + String.valueOf(ret_sendIOCtrl), Toast.LENGTH_LONG).show();
                                    }

                                }
                            });
                        }
                    });

                }


            }

            // Logged once the loop ends by interrupt or by a broken sleep.
            Log.d("mark0607", "ThreadRecvIOCtrlData END ------------------");
        }
    }
}
