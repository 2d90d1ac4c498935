/*
 * Reads and sets a camera's recording mode over an AV channel given by the "cid" intent extra.
 * Each onStart starts a thread that sends a 0x0312 request and then polls for replies. A 0x0313
 * reply checks the matching radio button, hides the progress bar and arms the radio group, so that
 * each change sends a 0x0310 set request. A 0x0311 reply closes the progress dialog and reports
 * the result, and onStop interrupts the thread.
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

public class PIC_SimpleRecordModeActivity extends AppCompatActivity {

    /**
     * Replaced in every onStart and cleared in onStop.
     */
    private ThreadRecvIOCtrlData threadRecvIOCtrlData;
    /**
     * Touched only on the UI thread: opened for each set request, closed by its reply or by a
     * failed send.
     */
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pic__simple_record_mode);
    }

    @Override
    protected void onStart() {
        super.onStart();

        threadRecvIOCtrlData = new ThreadRecvIOCtrlData();
        threadRecvIOCtrlData.cid = getIntent().getIntExtra("cid", -1);
        threadRecvIOCtrlData.start();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The thread ends at its next interrupt check or when its retry sleep is interrupted.
        threadRecvIOCtrlData.interrupt();
        threadRecvIOCtrlData = null;
    }

    private class ThreadRecvIOCtrlData extends Thread {

        public int cid;

        @Override
        public void run() {
            super.run();

            // A missing extra gives -1, which ends the thread before any request is sent.
            if (cid < 0) {
                Log.d("mark0525", "threadRecvIOCtrlData cancel with wrong cid: " + String.valueOf(cid));
                return ;
            }

            // Eight zero bytes make up the get request; if the send fails the thread ends, since
            // no reply would come.
            int avSndRet = AVAPIs.avSendIOCtrl(cid, 0x0312, new byte[8], 8);
            Log.d("mark0629", "send cmd get recording mode -> " + String.valueOf(avSndRet));
            if (avSndRet < 0) {
                Log.d("mark0628", "threadRecvIOCtrlData cancel because send req failed");
                return ;
            }

            Log.d("mark0607", "ThreadRecvIOCtrlData START ----------------");

            int[] type = new int[1];
            byte[] buf = new byte[1024];

            while(true) {
                if (isInterrupted())
                    break ;

                // Waits up to 1000 ms for a reply, with its type returned in type[0]; a zero
                // return matches no branch.
                int avRcvRet = AVAPIs.avRecvIOCtrl(cid, type, buf, buf.length, 1000);
                Log.d("mark0607", "avRecvIOCtrl -> ret "
                        + String.valueOf(avRcvRet)
                        + ", type "
                        + Integer.toHexString(type[0]));

                // An interrupt during this sleep throws, and the break then ends the loop, because
                // the exception clears the interrupt flag the top check reads.
                if (avRcvRet < 0) {
                    try {
                        Thread.sleep(1000);
                    } catch (Exception e) {
                        e.printStackTrace();
                        break;
                    }
                }

                // Set reply: its result is at offset 0, and 0 means success.
                if (avRcvRet > 0 && type[0] == 0x0311) {
                    // Read before posting because buf is reused by the next receive.
                    final int result = PIC_Application.byteArrayToInt_Little(buf, 0);
                    PIC_SimpleRecordModeActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (progressDialog != null) {
                                progressDialog.dismiss();
                                progressDialog = null;
                            }

                            if (result == 0)
                                Toast.makeText(PIC_SimpleRecordModeActivity.this, "Set Succeeded", Toast.LENGTH_LONG).show();
                            else
                                Toast.makeText(PIC_SimpleRecordModeActivity.this, "Set Failed", Toast.LENGTH_LONG).show();
                        }
                    });

                }

                if (avRcvRet > 0 && type[0] == 0x0313) {
                    // Get reply: the mode is at offset 4, e.g. 2 checks rbAlm; values outside 0..2
                    // check no button.
                    final int mode = PIC_Application.byteArrayToInt_Little(buf, 4);
                    Log.d("mark0711", "recv cmd get recording mode -> " + String.valueOf(mode));

                    // Views may only be changed on the UI thread, so the result is applied there.
                    PIC_SimpleRecordModeActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            RadioButton rbOff = PIC_SimpleRecordModeActivity.this.findViewById(R.id.rb1807111428);
                            RadioButton rbAlm = PIC_SimpleRecordModeActivity.this.findViewById(R.id.rb1807111426);
                            RadioButton rbFul = PIC_SimpleRecordModeActivity.this.findViewById(R.id.rb1807111427);

                            if (mode == 0)
                                rbOff.setChecked(true);
                            if (mode == 1)
                                rbFul.setChecked(true);
                            if (mode == 2)
                                rbAlm.setChecked(true);

                            ProgressBar pbFetching = PIC_SimpleRecordModeActivity.this.findViewById(R.id.pb1807111426);
                            pbFetching.setVisibility(View.GONE);

                            RadioGroup rgMode = PIC_SimpleRecordModeActivity.this.findViewById(R.id.rg1807111439);
                            // The listener is installed only after the radios show the camera's
                            // mode, so the setChecked calls for the first reply do not send a set
                            // request.
                            rgMode.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                                @Override
                                public void onCheckedChanged(RadioGroup radioGroup, int i) {
                                    // Stays 0 if the checked id matches none of the three buttons.
                                    int checkedMode = 0;

                                    if (i == rbOff.getId()) checkedMode = 0;
                                    if (i == rbFul.getId()) checkedMode = 1;
                                    if (i == rbAlm.getId()) checkedMode = 2;

                                    // The mode goes in bytes 4..7 of a 12-byte request and the
                                    // rest stay zero, e.g. checking rbFul writes 1 there.
                                    byte[] sndBuf = new byte[12];
                                    System.arraycopy(PIC_Application.intToByteArray_Little(checkedMode), 0, sndBuf, 4, 4);

                                    // The dialog is closed by a 0x0311 reply, or here when the send
                                    // fails and no reply will come.
                                    progressDialog = new ProgressDialog(PIC_SimpleRecordModeActivity.this);
                                    progressDialog.show();
                                    int ret = AVAPIs.avSendIOCtrl(cid, 0x0310, sndBuf, sndBuf.length);
                                    Log.d("mark0711", "send set recording mode -> " + String.valueOf(ret));
                                    if (ret < 0) {
                                        progressDialog.dismiss();
                                        progressDialog = null;
                                        Toast.makeText(PIC_SimpleRecordModeActivity.this, "Set Failed " + String.valueOf(ret), Toast.LENGTH_LONG).show();
                                    }
                                }
                            });
                        }
                    });

                }
            }

            Log.d("mark0607", "ThreadRecvIOCtrlData END ------------------");
        }
    }
}
