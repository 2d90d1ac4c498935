/*
 * Shows and edits a camera's motion alarm settings over the AV channel whose id arrives as the
 * "cid" intent extra. Each onStart spawns a worker thread that requests the motion detection
 * record and then polls for replies. When a reply arrives, the thread keeps the raw 84-byte record
 * and, on the UI thread, checks the radio buttons for sensitivity, email linkage and FTP, then
 * attaches listeners. Each listener patches its own field in that stored record and sends the
 * whole record back as a set request, so every change also resends the other fields as last
 * received. onStop interrupts the thread.
 */
package com.tutk.ELROP2PCamLiveV2;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.tutk.IOTC.AVAPIs;

public class PIC_AlarmSettingsActivity extends AppCompatActivity {

    /**
     * Sends one request and then runs a receive loop on the channel in cid, which must be set
     * before start(). The thread stays in the loop until interrupted, so any later matching reply
     * refreshes the UI again.
     */
    private class ThreadRecvIOCtrlData extends Thread {

        public int cid;
        /**
         * Holds the last 84-byte record received. This thread writes it, and listeners on the UI
         * thread patch and resend it. It is null until the first reply, which is why listeners are
         * attached only after it is filled.
         */
        private byte[] respMotionDetect;

        @Override
        public void run() {
            super.run();
            // -1 is what onStart stores when the intent has no "cid" extra, and the thread then
            // ends without sending anything.
            if (cid < 0) {
                Log.d("mark0702", "threadRecvIOCtrlData cancel with wrong cid: " + String.valueOf(cid));
                return;
            }

            // 806: get motion detect request
            int retSend = AVAPIs.avSendIOCtrl(cid, 806, new byte[8], 8);
            Log.d("mark0702", "send cmd get motion detect -> " + String.valueOf(retSend));
            if (retSend < 0) {
                Log.d("mark0702", "threadRecvIOCtrlData cancel because send req failed");
                return;
            }

            Log.d("mark0702", "ThreadRecvIOCtrlData START ----------------");
            int[] recvType = new int[1];
            byte[] buf = new byte[1024];
            while (!isInterrupted())
            {
                // Waits up to 1000 ms for a control message. A negative return is treated as no
                // message, and a positive one is checked for type 807 and later compared against
                // 32.
                int retRecv = AVAPIs.avRecvIOCtrl(cid, recvType, buf, 1024, 1000);
                Log.d("mark0701", "avRecvIOCtrl -> ret " + String.valueOf(retRecv) + ", type " + Integer.toHexString(recvType[0]));

                // After a failed receive the thread sleeps a second before retrying. An interrupt
                // from onStop during this sleep throws, which ends the loop at once instead of at
                // the next isInterrupted check.
                if (retRecv < 0) {
                    try {
                        sleep(1000);
                    } catch (Exception e) {
                        e.printStackTrace();
                        break;
                    }
                }

                // 807: get motion detect response
                if (retRecv > 0 && recvType[0] == 807) {
                    // The first 84 bytes of buf become the stored record. Sensitivity sits at
                    // offset 4 and the email switch at offset 8, both as little-endian ints.
                    respMotionDetect = new byte[84];
                    System.arraycopy(buf, 0, respMotionDetect, 0, 84);
                    int sensi = PIC_Application.byteArrayToInt_Little(respMotionDetect, 4);
                    int linkageEmailEnable = PIC_Application.byteArrayToInt_Little(respMotionDetect, 8);
                    Log.d("mark0702", "get cmd resp Motion Detect -> " + String.valueOf(retRecv) + ", sensi:" + String.valueOf(sensi));

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // update ui
                            ProgressBar pb = findViewById(R.id.pb1807021435);
                            pb.setVisibility(View.GONE);

                            // sensitivity item
                            RadioButton rbLvlOff = findViewById(R.id.rb1807021428);
                            RadioButton rbLvlLow = findViewById(R.id.rb1807021429);
                            RadioButton rbLvlMid = findViewById(R.id.rb1807021430);
                            RadioButton rbLvlHig = findViewById(R.id.rb1807021431);

                            // show cur motion sensitivity
                            if (sensi == 0)        rbLvlOff.setChecked(true);
                            // The sensitivity value maps to a level: 0 is off, 1 to 25 low, 26 to
                            // 50 mid and above 50 high. For example, 40 checks the mid button, and
                            // a negative value checks none.
                            if (sensi > 0 && sensi <= 25)    rbLvlLow.setChecked(true);
                            if (sensi > 25 && sensi <= 50)   rbLvlMid.setChecked(true);
                            if (sensi > 50)        rbLvlHig.setChecked(true);

                            // set sensitivity change listener
                            RadioGroup rgMotion = findViewById(R.id.rg1807021438);
                            // On the first reply the listener is attached after the current level
                            // is checked, so showing that level does not send a set request.
                            rgMotion.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                                @Override
                                public void onCheckedChanged(RadioGroup radioGroup, int id) {
                                    // Each button writes a fixed value: 0, 25, 50 or 75. Each
                                    // value reads back into its own range, 75 as high and 25 as
                                    // low, so the display round-trips. For example, choosing mid
                                    // writes 50.
                                    int newSensi = 0;
                                    if (rbLvlOff.getId() == id)    newSensi = 0;
                                    if (rbLvlLow.getId() == id)    newSensi = 25;
                                    if (rbLvlMid.getId() == id)    newSensi = 50;
                                    if (rbLvlHig.getId() == id)    newSensi = 75;

                                    // The four little-endian bytes replace offsets 4 to 7 of the
                                    // stored record, the other fields keep their received values,
                                    // and all 84 bytes are sent.
                                    byte[] sensi_bufin = PIC_Application.intToByteArray_Little(newSensi);
                                    System.arraycopy(sensi_bufin, 0, respMotionDetect, 4, 4);
                                    // 804: set motion detect request
                                    int retSend = AVAPIs.avSendIOCtrl(cid, 804, respMotionDetect, 84);
                                    Log.d("mark0702", "send cmd(set motion) -> " + String.valueOf(retSend));
                                }
                            });

                            // linkage email enable item
                            ProgressBar pbLinkEmail = findViewById(R.id.pb1807021515);
                            pbLinkEmail.setVisibility(View.GONE);

                            // email item
                            RadioButton rbLinkEmailOff = findViewById(R.id.rb1807021519);
                            RadioButton rbLinkEmailsOn = findViewById(R.id.rb1807021520);

                            // show cur linkage email enable
                            if (linkageEmailEnable == 0) rbLinkEmailOff.setChecked(true);
                            // Only 0 and 1 are shown, so any other value leaves both email buttons
                            // unchecked.
                            if (linkageEmailEnable == 1) rbLinkEmailsOn.setChecked(true);

                            // set email enable change listener
                            rgMotion = findViewById(R.id.rg1807021523);
                            // The variable is reused for the email group, and each group keeps the
                            // listener it was given.
                            rgMotion.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                                @Override
                                public void onCheckedChanged(RadioGroup radioGroup, int id) {
                                    int enable = 0;
                                    if (rbLinkEmailOff.getId() == id)   enable = 0;
                                    if (rbLinkEmailsOn.getId() == id)   enable = 1;

                                    byte[] bufin = PIC_Application.intToByteArray_Little(enable);
                                    System.arraycopy(bufin, 0, respMotionDetect, 8, 4);
                                    int retSend = AVAPIs.avSendIOCtrl(cid, 804, respMotionDetect, 84);
                                    Log.d("mark0702", "send cmd(set motion linkage email) -> " + String.valueOf(retSend));
                                }
                            });
                        }
                    });

                    // The FTP field at offset 20 is read only when the reply is at least 32 bytes.
                    if (retRecv >= 32) {
                        // parsing ftp protocol
                        int ftpProtocol = PIC_Application.byteArrayToInt_Little(buf, 20);
                        // This reads buf rather than the stored record, but both hold the same
                        // bytes at offset 20 for this reply.
                        Log.d("mark0702", "get ftp enable -> " + String.valueOf(ftpProtocol));

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ProgressBar pbLinkFtp = findViewById(R.id.pb1807021535);
                                pbLinkFtp.setVisibility(View.GONE);

                                // ftp item
                                RadioButton rbLinkFtpOff = findViewById(R.id.rb1807021533);
                                RadioButton rbLinkFtpsOn = findViewById(R.id.rb1807021534);

                                // show cur ftp protocol
                                if (ftpProtocol == 0)   rbLinkFtpOff.setChecked(true);
                                if (ftpProtocol == 1)   rbLinkFtpsOn.setChecked(true);

                                // set ftp enable change listener
                                RadioGroup rgFtp = findViewById(R.id.rg1807021537);
                                rgFtp.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                                    @Override
                                    public void onCheckedChanged(RadioGroup radioGroup, int id) {
                                        int enable = 0;
                                        if (rbLinkFtpOff.getId() == id)   enable = 0;
                                        if (rbLinkFtpsOn.getId() == id)   enable = 1;

                                        byte[] bufin = PIC_Application.intToByteArray_Little(enable);
                                        // FTP uses the same set command and the same stored
                                        // record, patching offset 20.
                                        System.arraycopy(bufin, 0, respMotionDetect, 20, 4);
                                        int retSend = AVAPIs.avSendIOCtrl(cid, 804, respMotionDetect, 84);
                                        Log.d("mark0702", "send cmd(set motion linkage email) -> " + String.valueOf(retSend));
                                    }
                                });
                            }
                        });
                    }
                }
            }

            Log.d("mark0702", "ThreadRecvIOCtrlData END ------------------");
        }
    }

    /**
     * The thread is replaced on each onStart and dropped on onStop.
     */
    private ThreadRecvIOCtrlData threadRecvIOCtrlData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pic__alarm_settings);
    }

    public void actionSmtpSettings(View view) {
        Intent intent = new Intent(PIC_AlarmSettingsActivity.this, PIC_SMTP_SettingsActivity.class);
        // Forwards this activity's channel id, or -1 if it had none, and then finishes so that
        // going back does not return here.
        intent.putExtra("cid", getIntent().getIntExtra("cid", -1));
        startActivity(intent);
        finish();
    }

    public void actionFtpSettings(View view) {
        Intent intent = new Intent(PIC_AlarmSettingsActivity.this, PIC_FTP_SettingsActivity.class);
        intent.putExtra("cid", getIntent().getIntExtra("cid", -1));
        startActivity(intent);
        finish();
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.d("mark0702", "PIC_AlarmSettingsActivity -> onStart");

        threadRecvIOCtrlData = new ThreadRecvIOCtrlData();
        // cid is assigned before start so that run() reads the intended value.
        threadRecvIOCtrlData.cid = getIntent().getIntExtra("cid", -1);
        threadRecvIOCtrlData.start();
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.d("mark0702", "PIC_AlarmSettingsActivity -> onStop");

        // The thread ends only when the loop next checks the flag or when it is interrupted during
        // its sleep.
        threadRecvIOCtrlData.interrupt();
        threadRecvIOCtrlData = null;
    }
}
