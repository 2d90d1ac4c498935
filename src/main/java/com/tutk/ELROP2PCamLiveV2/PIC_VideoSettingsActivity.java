/*
 * Reads three video settings from a device over an IOTC AV channel and lets the user change them
 * with radio groups. On each onStart a background thread takes the channel id from the "cid"
 * intent extra and sends get requests of types 802, 882 and 866. It then polls for replies. Each
 * recognised reply (803, 883 or 867) is copied into a field, and the UI thread hides a progress
 * bar, checks the button for byte 4 and installs a listener that sends the buffer back as a set
 * request (800, 880 or 864). onStop interrupts the thread, and the next onStart sends fresh
 * requests.
 */
package com.tutk.ELROP2PCamLiveV2;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.tutk.IOTC.AVAPIs;

public class PIC_VideoSettingsActivity extends AppCompatActivity {
    /**
     * Each of these fields holds the last reply of its kind, and byte 4 carries the chosen
     * setting. The receiver thread writes them and the UI-thread listeners read them when the user
     * clicks, so a later reply replaces the buffer that a click sends.
     */
    private byte[] respQulity;
    private byte[] respEnvironment;
    private byte[] respOrientation;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pic__video_settings);
    }
    @Override
    protected void onStart()
    {
        super.onStart();

        // A new thread is made for every visible period; when the extra is absent the id is -1,
        // which run() rejects.
        threadRecvIOCtrlData = new ThreadRecvIOCtrlData();
        threadRecvIOCtrlData.cid = getIntent().getIntExtra("cid", -1);
        threadRecvIOCtrlData.start();
    }
    @Override
    protected void onStop()
    {
        super.onStop();
        // The loop checks the interrupt flag once per pass, and an interrupt during its sleep
        // breaks the loop, so the thread ends soon after this call rather than at once.
        threadRecvIOCtrlData.interrupt();
        threadRecvIOCtrlData = null;
    }
    private ThreadRecvIOCtrlData threadRecvIOCtrlData;
    private class ThreadRecvIOCtrlData extends Thread
    {
        public int cid;
        @Override
        public void run()
        {
            super.run();

            // Guards against the -1 default from a missing "cid" extra or any other negative id;
            // nothing is sent and the progress bars stay shown.
            if(cid < 0)
            {
                Log.d("mark0525", "threadRecvIOCtrlData cancel with wrong cid: " + String.valueOf(cid));
                return;
            }

            /*==================== get image quality(BEGIN) ====================*/
            byte[] send_buf = new byte[8];
            // Sends an all-zero 8-byte request. A negative result ends the thread here, so the
            // later requests are not sent and no reply is awaited.
            int send_ans = AVAPIs.avSendIOCtrl(cid, 802, send_buf, 8);
            Log.d("mark0628", "send cmd get stream quality -> " + String.valueOf(send_ans));
            if(send_ans < 0)
            {
                Log.d("mark0628", "threadRecvIOCtrlData cancel because send req failed");
                return;
            }
            /*==================== get image quality(END) ====================*/


            /*==================== get image flip(BEGIN) ====================*/
            send_buf = new byte[8];
            send_ans = AVAPIs.avSendIOCtrl(cid, 882, send_buf, 8);
            Log.d("mark0629", "send cmd get stream flip -> " + String.valueOf(send_ans));
            if(send_ans < 0)
            {
                Log.d("mark0628", "threadRecvIOCtrlData cancel because send req failed");
                return;
            }
            /*==================== get image flip(END) ====================*/


            /*==================== get environment(BEGIN) ====================*/
            send_buf = new byte[8];
            send_ans = AVAPIs.avSendIOCtrl(cid, 866, send_buf, 8);
            Log.d("mark0629", "send cmd get environment -> " + String.valueOf(send_ans));
            if(send_ans < 0)
            {
                Log.d("mark0628", "threadRecvIOCtrlData cancel because send req failed");
                return;
            }
            /*==================== get environment(END) ====================*/


            Log.d("mark0607", "ThreadRecvIOCtrlData START ----------------");

            // actual_type is a one-element out parameter that avRecvIOCtrl fills with the reply
            // type. recv_buf is reused on every pass, so each handler below copies what it needs
            // before posting to the UI thread.
            int[] actual_type = new int[1];
            byte[] recv_buf = new byte[1024];

            while (!isInterrupted())
            {
                int recv_ans = AVAPIs.avRecvIOCtrl(cid, actual_type, recv_buf, 1024, 1000);
                Log.d("mark0607", "avRecvIOCtrl -> ret " + String.valueOf(recv_ans) + ", type " + Integer.toHexString(actual_type[0]));

                // A negative result means no reply was read; the thread waits a second before
                // polling again, and the type checks below are skipped because they require a
                // positive result.
                if(recv_ans < 0)
                {
                    try
                    {
                        sleep(1000);
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                        break;
                    }
                }

                // stream quality response
                if(recv_ans > 0 && actual_type[0] == 803)
                {
                    // Only the first 32 bytes are kept. This is the same length that is later sent
                    // back with type 800, so bytes other than byte 4 are returned as the device
                    // gave them.
                    respQulity = new byte[32];
                    System.arraycopy(recv_buf, 0, respQulity, 0, 32);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run()
                        {
                            PIC_VideoSettingsActivity.this.findViewById(R.id.pb1806291457).setVisibility(View.GONE);
                            RadioButton rbMax = PIC_VideoSettingsActivity.this.findViewById(R.id.rb1806291501);
                            RadioButton rbHig = PIC_VideoSettingsActivity.this.findViewById(R.id.rb1806291502);
                            RadioButton rbMid = PIC_VideoSettingsActivity.this.findViewById(R.id.rb1806291503);
                            RadioButton rbLow = PIC_VideoSettingsActivity.this.findViewById(R.id.rb1806291504);
                            RadioButton rbMin = PIC_VideoSettingsActivity.this.findViewById(R.id.rb1806291505);
                            // Values 1 to 5 select one button each; any other value leaves the
                            // group as it was. On a repeated reply the earlier listener is still
                            // attached here, so a change of checked button also sends a set
                            // request.
                            if (respQulity[4] == 1) rbMax.setChecked(true);
                            if (respQulity[4] == 2) rbHig.setChecked(true);
                            if (respQulity[4] == 3) rbMid.setChecked(true);
                            if (respQulity[4] == 4) rbLow.setChecked(true);
                            if (respQulity[4] == 5) rbMin.setChecked(true);

                            ((RadioGroup)PIC_VideoSettingsActivity.this.findViewById(R.id.rg1806291523)).setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                                @Override
                                public void onCheckedChanged(RadioGroup radioGroup, int i)
                                {
                                    // Maps the checked id back to a value. For example, choosing
                                    // the third button sets byte 4 to 3 and sends all 32 bytes as
                                    // type 800 on the same channel.
                                    if (rbMax.getId() == i) respQulity[4] = 1;
                                    if (rbHig.getId() == i) respQulity[4] = 2;
                                    if (rbMid.getId() == i) respQulity[4] = 3;
                                    if (rbLow.getId() == i) respQulity[4] = 4;
                                    if (rbMin.getId() == i) respQulity[4] = 5;
                                    int send_ans = AVAPIs.avSendIOCtrl(cid, 800, respQulity, 32);
                                    Log.d("mark0629", "send cmd(set quality) -> " + String.valueOf(send_ans));
                                }
                            });
                        }
                    });
                }

                // flip / mirror response
                if(recv_ans > 0 && actual_type[0] == 883)
                {
                    // The orientation reply is kept at 8 bytes, the length that is sent back with
                    // type 880.
                    respOrientation = new byte[8];
                    System.arraycopy(recv_buf, 0, respOrientation, 0, 8);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run()
                        {
                            PIC_VideoSettingsActivity.this.findViewById(R.id.pb1806291458).setVisibility(View.GONE);
                            RadioButton rbNormal = PIC_VideoSettingsActivity.this.findViewById(R.id.rb1806291510);
                            RadioButton rbFlip__ = PIC_VideoSettingsActivity.this.findViewById(R.id.rb1806291511);
                            RadioButton rbMirror = PIC_VideoSettingsActivity.this.findViewById(R.id.rb1806291512);
                            RadioButton rbFlipMi = PIC_VideoSettingsActivity.this.findViewById(R.id.rb1806291513);
                            // Byte 4 values 0 to 3 map to the four buttons; any other value checks
                            // none.
                            if (respOrientation[4] == 0) rbNormal.setChecked(true);
                            if (respOrientation[4] == 1) rbFlip__.setChecked(true);
                            if (respOrientation[4] == 2) rbMirror.setChecked(true);
                            if (respOrientation[4] == 3) rbFlipMi.setChecked(true);

                            ((RadioGroup)PIC_VideoSettingsActivity.this.findViewById(R.id.rg1906291524)).setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                                @Override
                                public void onCheckedChanged(RadioGroup radioGroup, int i) {
                                    // For example, choosing the third button stores 2 in byte 4,
                                    // and the 8-byte buffer goes out as type 880.
                                    if (rbNormal.getId() == i) respOrientation[4] = 0;
                                    if (rbFlip__.getId() == i) respOrientation[4] = 1;
                                    if (rbMirror.getId() == i) respOrientation[4] = 2;
                                    if (rbFlipMi.getId() == i) respOrientation[4] = 3;
                                    int send_ans = AVAPIs.avSendIOCtrl(cid, 880, respOrientation, 8);
                                    Log.d("mark0629", "send cmd(set orientation) -> " + String.valueOf(send_ans));
                                }
                            });
                        }
                    });
                }

                // environment response
                if(recv_ans > 0 && actual_type[0] == 867)
                {
                    // The environment reply is kept at 8 bytes, the length that is sent back with
                    // type 864.
                    respEnvironment = new byte[8];
                    System.arraycopy(recv_buf, 0, respEnvironment, 0, 8);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run()
                        {
                            PIC_VideoSettingsActivity.this.findViewById(R.id.pb1806291459).setVisibility(View.GONE);
                            RadioButton rb50Hz = PIC_VideoSettingsActivity.this.findViewById(R.id.rb1806291516);
                            RadioButton rb60Hz = PIC_VideoSettingsActivity.this.findViewById(R.id.rb1806291517);
                            RadioButton rbOutD = PIC_VideoSettingsActivity.this.findViewById(R.id.rb1806291518);
                            // Byte 4 values 0 to 2 map to the three buttons; any other value
                            // checks none.
                            if (respEnvironment[4] == 0) rb50Hz.setChecked(true);
                            if (respEnvironment[4] == 1) rb60Hz.setChecked(true);
                            if (respEnvironment[4] == 2) rbOutD.setChecked(true);

                            ((RadioGroup)PIC_VideoSettingsActivity.this.findViewById(R.id.rg1806291525)).setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                                @Override
                                public void onCheckedChanged(RadioGroup radioGroup, int i) {
                                    // For example, choosing the second button stores 1 in byte 4,
                                    // and the buffer goes out as type 864.
                                    if (rb50Hz.getId() == i) respEnvironment[4] = 0;
                                    if (rb60Hz.getId() == i) respEnvironment[4] = 1;
                                    if (rbOutD.getId() == i) respEnvironment[4] = 2;
                                    int send_ans = AVAPIs.avSendIOCtrl(cid, 864, respEnvironment, 8);
                                    Log.d("mark0629", "send cmd(set environment) -> " + String.valueOf(send_ans));
                                }
                            });
                        }
                    });
                }

            }

            // Reached after an interrupt is seen at the top of the loop or arrives during the
            // sleep.
            Log.d("mark0607", "ThreadRecvIOCtrlData END ------------------");
        }
    }
}
