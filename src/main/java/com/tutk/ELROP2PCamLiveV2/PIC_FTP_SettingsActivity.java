/*
 * Shows and edits a camera's FTP upload settings over an AV channel whose id comes from the
 * launching intent. Each time the screen starts, a worker thread sends a read request, then polls
 * for replies until the screen stops and interrupts it. A settings reply fills the form and arms
 * the submit button. The button writes the edited values back into the same reply buffer and sends
 * it. A later confirmation reply, picked up by the same worker loop, closes the progress dialog
 * that the click opened.
 */
package com.tutk.ELROP2PCamLiveV2;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RadioButton;

import com.tutk.IOTC.AVAPIs;

import java.nio.ByteBuffer;
import java.util.Arrays;

public class PIC_FTP_SettingsActivity extends AppCompatActivity {

    /**
     * Opened by the submit click and closed either by the confirmation reply or by a failed send;
     * null means no submit is waiting, which is why the reply handler checks it first.
     */
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pic__ftp__settings);
    }

    /**
     * Holds one worker per visible period: onStart makes a new one and onStop interrupts and drops
     * it, so each return to the screen sends a fresh read request.
     */
    private ThreadRecvIOCtrlData threadRecvIOCtrlData;

    @Override
    protected void onStart() {
        super.onStart();

        Log.d("mark0704", "PIC_FTP_SettingsActivity -> onStart");

        threadRecvIOCtrlData = new ThreadRecvIOCtrlData();
        // Missing extra gives -1, and the worker then ends at once without sending anything.
        threadRecvIOCtrlData.cid = getIntent().getIntExtra("cid", -1);
        threadRecvIOCtrlData.start();

    }

    @Override
    protected void onStop() {
        super.onStop();

        Log.d("mark0704", "PIC_FTP_SettingsActivity -> onStop");

        // The worker sees this at its next loop check, or at once if it is sleeping after a failed
        // receive.
        threadRecvIOCtrlData.interrupt();
        threadRecvIOCtrlData = null;
    }


    private class ThreadRecvIOCtrlData extends Thread {

        public int cid;

        /**
         * Keeps the last 268-byte settings reply. It is written on the worker thread and later
         * edited in place and sent back from the UI thread, so bytes 0 to 3 go back exactly as
         * received.
         */
        private byte[] respFtpSettings;

        @Override
        public void run() {
            super.run();

            if (cid < 0) {
                Log.d("mark0704", "threadRecvIOCtrlData cancel with wrong cid: " + String.valueOf(cid));
                return;
            }

            //send cmd to get ftp args;
            ByteBuffer reqBuf = ByteBuffer.allocate(8);
            // The request is 8 zero bytes; if sending fails the worker ends before polling, so the
            // progress bar stays up and no form values appear.
            int ret_sendIOCtrl = AVAPIs.avSendIOCtrl(cid, 0xF049, reqBuf.array(), reqBuf.array().length);
            Log.d("mark0704", "send cmd get ftp args -> "+ String.valueOf(ret_sendIOCtrl));
            if (ret_sendIOCtrl < 0) {
                Log.d("mark0704", "threadRecvIOCtrlData cancel because send req failed");
                return;
            }

            Log.d("mark0704", "ThreadRecvIOCtrlData START ----------------");

            int[] type = new int[1];
            byte[] recvBuf = new byte[1024];
            while (!isInterrupted()) {
                // Each call waits up to 1000 ms, so an interrupt is noticed within about that time
                // when no data arrives.
                int ret_recvIOCtrl = AVAPIs.avRecvIOCtrl(cid, type, recvBuf, recvBuf.length, 1000);
                Log.d("mark0704", "avRecvIOCtrl -> ret "+ String.valueOf(ret_recvIOCtrl) + ", type " + Integer.toHexString(type[0]));

                // After an error it waits a second before retrying; an interrupt during the sleep
                // throws and clears the flag, so the break is what ends the loop.
                if (ret_recvIOCtrl < 0) {
                    try {
                        Thread.sleep(1000);
                    } catch (Exception e) {
                        e.printStackTrace();
                        break;
                    }
                }

                // The ret check keeps a failed call's leftover type from being acted on; the
                // confirmation needs no payload, so a zero-length reply counts.
                if (ret_recvIOCtrl >= 0 && type[0] == 0xF04C) { //recv cmd update succed
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (progressDialog != null) {
                                progressDialog.dismiss();
                                progressDialog = null;
                            }

                            Button button = findViewById(R.id.btn1807041549);
                            Snackbar.make(button, "Submit Success", Snackbar.LENGTH_LONG).show();
                        }
                    });
                }

                // A settings reply must carry data; the first 268 bytes of the receive buffer are
                // kept whatever length was returned.
                if (ret_recvIOCtrl > 0 && type[0] == 0xF04A) { //recv ftp args;
                    respFtpSettings = new byte[268];
                    System.arraycopy(recvBuf, 0, respFtpSettings, 0, respFtpSettings.length);

                    byte[] buf = new byte[64];
                    // Layout: server in 4..67, port in 68..71, user in 72..135, password in
                    // 136..199, path in 200..263, mode in 264..267.
                    System.arraycopy(respFtpSettings, 4, buf, 0, buf.length);

                    // trim drops every char up to U+0020, including the zero padding, so "ftp.x"
                    // followed by 59 zero bytes becomes "ftp.x"; leading or trailing spaces in a
                    // real value are lost too.
                    final String server = new String(buf).trim();

                    System.arraycopy(respFtpSettings, 72, buf, 0, buf.length);
                    final String user = new String(buf).trim();

                    System.arraycopy(respFtpSettings, 136, buf, 0, buf.length);
                    final String pswd = new String(buf).trim();

                    System.arraycopy(respFtpSettings, 200, buf, 0, buf.length);
                    final String path = new String(buf).trim();

                    final int port = PIC_Application.byteArrayToInt_Little(respFtpSettings, 68);

                    final int mode = PIC_Application.byteArrayToInt_Little(respFtpSettings, 264);

                    Log.d("mark0704", "resp ftp[" + server + "," + user + ",***," + path + "," + String.valueOf(port) + "," + String.valueOf(mode) +"]");


                    // The form is filled on the main thread from final copies taken here, so the
                    // worker can go on reusing recvBuf.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ProgressBar pb = findViewById(R.id.pb1807041505);
                            pb.setVisibility(View.GONE);

                            final EditText etServer = findViewById(R.id.et1807041507);
                            etServer.setText(server);

                            final EditText etPort = findViewById(R.id.et1807041509);
                            etPort.setText(String.valueOf(port));

                            final EditText etUser = findViewById(R.id.et1807041512);
                            etUser.setText(user);

                            final EditText etPswd = findViewById(R.id.et1807041513);
                            etPswd.setText(pswd);

                            final EditText etPath = findViewById(R.id.et1807041514);
                            etPath.setText(path);

                            final RadioButton rbPORT = findViewById(R.id.rb1807041515);
                            final RadioButton rbPASV = findViewById(R.id.rb1807041516);
                            // Mode 0 checks PORT and 1 checks PASV; any other value leaves the
                            // buttons as the layout set them.
                            if (mode == 0)
                                rbPORT.setChecked(true);
                            if (mode == 1)
                                rbPASV.setChecked(true);

                            Button button = findViewById(R.id.btn1807041549);
                            // The listener is only set once a reply has filled respFtpSettings, so
                            // a click never edits a null buffer; a later reply replaces both the
                            // buffer and this listener.
                            button.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    progressDialog = new ProgressDialog(PIC_FTP_SettingsActivity.this);
                                    progressDialog.show();

                                    String server = etServer.getText().toString();
                                    String user = etUser.getText().toString();
                                    String pswd = etPswd.getText().toString();
                                    String path = etPath.getText().toString();
                                    int port;
                                    try {
                                        port = Integer.parseInt(etPort.getText().toString());
                                    } catch (NumberFormatException e) {
                                        // An empty or non-numeric port is refused and nothing is sent.
                                        progressDialog.dismiss();
                                        progressDialog = null;
                                        Snackbar.make(v, "Submit Failed, invalid port", Snackbar.LENGTH_LONG).show();
                                        return;
                                    }
                                    // With neither button checked the mode sent is 0.
                                    int mode = 0;
                                    if (rbPORT.isChecked())
                                        mode = 0;
                                    if (rbPASV.isChecked())
                                        mode = 1;

                                    // clear the old text fields so shorter values leave no stale bytes
                                    Arrays.fill(respFtpSettings, 4, 68, (byte) 0);
                                    // Port and mode bytes are not cleared because their full 4
                                    // bytes are overwritten below.
                                    Arrays.fill(respFtpSettings, 72, 264, (byte) 0);

                                    byte[] buf1 = server.getBytes();
                                    // Bytes use the default charset and are cut at 64 bytes, so a
                                    // non-ASCII name may hit the limit sooner than 64 characters,
                                    // and a value of exactly 64 bytes has no zero after it.
                                    System.arraycopy(buf1, 0, respFtpSettings, 4, Math.min(buf1.length, 64));

                                    buf1 = PIC_Application.intToByteArray_Little(port);
                                    System.arraycopy(buf1, 0, respFtpSettings, 68, 4);

                                    buf1 = user.getBytes();
                                    System.arraycopy(buf1, 0, respFtpSettings, 72, Math.min(buf1.length, 64));

                                    buf1 = pswd.getBytes();
                                    System.arraycopy(buf1, 0, respFtpSettings, 136, Math.min(buf1.length, 64));

                                    buf1 = path.getBytes();
                                    System.arraycopy(buf1, 0, respFtpSettings, 200, Math.min(buf1.length, 64));

                                    buf1 = PIC_Application.intToByteArray_Little(mode);
                                    System.arraycopy(buf1, 0, respFtpSettings, 264, 4);

                                    // The send runs on the UI thread; success is only known when
                                    // the worker loop receives the confirmation type and closes
                                    // the dialog.
                                    int ret_sendCmd = AVAPIs.avSendIOCtrl(cid, 0xF04B, respFtpSettings, respFtpSettings.length);
                                    Log.d("mark0704", "send cmd set ftp args -> "+ String.valueOf(ret_sendCmd));
                                    if (ret_sendCmd < 0) {
                                        Log.d("mark0704", "threadRecvIOCtrlData cancel because send req failed");
                                        // No reply will come to close the dialog, so the failure is shown here.
                                        progressDialog.dismiss();
                                        progressDialog = null;
                                        Snackbar.make(v, "Submit Failed " + String.valueOf(ret_sendCmd), Snackbar.LENGTH_LONG).show();
                                    }
                                }
                            });

                        }
                    });


                }
            }


            // Reached after an interrupt ends the loop or after the sleep is broken off.
            Log.d("mark0704", "ThreadRecvIOCtrlData END ------------------");
        }
    }
}
