/*
 * Shows and edits a camera's SMTP settings over an AV channel whose id arrives as the "cid" intent
 * extra. Each onStart launches a background thread that requests the settings with 0xf045 and then
 * polls for replies. A 0xf046 reply fills the form on the UI thread and arms the submit button. A
 * later 0xf048 reply closes the progress dialog and reports the outcome. The received 408-byte
 * record is kept and edited in place on submit, so bytes the form does not cover go back to the
 * camera as they came; onStop interrupts the thread, which ends at its next check.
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

import java.util.Arrays;

public class PIC_SMTP_SettingsActivity extends AppCompatActivity {

    /**
     * Created anew in each onStart and dropped in onStop; onStop relies on onStart having set it.
     */
    private ThreadRecvIOCtrlData threadRecvIOCtrlData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pic__smtp__settings);
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.d("mark0703", "PIC_SMTP_SettingsActivity -> onStart");

        // A fresh thread is needed on every start because a Thread that has run cannot be started
        // again.
        threadRecvIOCtrlData = new ThreadRecvIOCtrlData();
        // Defaults to -1 when the extra is absent, and run() then exits before sending anything.
        threadRecvIOCtrlData.cid = getIntent().getIntExtra("cid", -1);
        threadRecvIOCtrlData.start();
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.d("mark0703", "PIC_SMTP_SettingsActivity -> onStop");

        // This only sets the interrupt flag; the loop notices it at its next isInterrupted check
        // or when its one-second sleep throws, so the thread may keep running briefly after
        // onStop.
        threadRecvIOCtrlData.interrupt();
        threadRecvIOCtrlData = null;
    }

    /**
     * Runs the whole request and reply exchange for one channel; its fields are read by the
     * UI-thread runnables and the submit listener it posts.
     */
    private class ThreadRecvIOCtrlData extends Thread {

        /**
         * Set by the activity before start(); a negative value makes run() return at once.
         */
        public int cid;

        /**
         * Created and dismissed only on the UI thread: the submit listener opens it, and the
         * result handler or a failed submit closes it.
         */
        private ProgressDialog progressDialog;

        /**
         * The last settings record received, 408 bytes long; submit overwrites its fields and
         * sends this same array, which is always filled first because the submit listener is
         * installed only after a 0xf046 reply.
         */
        private byte[] respSmtpSettings;

        @Override
        public void run() {
            super.run();

            if (cid < 0) {
                Log.d("mark0703", "threadRecvIOCtrlData cancel with wrong cid: " + String.valueOf(cid));
                return ;
            }

            // send get smtp params
            int avSndRet = AVAPIs.avSendIOCtrl(cid, 0xf045, new byte[8], 8);
            Log.d("mark0703", "send cmd get smtp args -> " + String.valueOf(avSndRet));
            // A negative return means the request was not sent, so no reply would arrive and the
            // thread ends.
            if (avSndRet < 0) {
                Log.d("mark0703", "threadRecvIOCtrlData cancel because send req failed");
                return ;
            }

            Log.d("mark0703", "ThreadRecvIOCtrlData START ----------------");

            // One-element array so avRecvIOCtrl can hand back the reply type.
            int[] type = new int[1];
            // 1024 bytes, large enough for the 408-byte settings record copied out below.
            byte[] buf = new byte[1024];

            while(true) {
                if (isInterrupted())
                    break ;

                // Waits up to 1000 ms; a positive return is a received message whose type lands in
                // type[0], and a zero return is ignored by every branch below.
                int avRcvRet = AVAPIs.avRecvIOCtrl(cid, type, buf, buf.length, 1000);
                Log.d("mark0703", "avRecvIOCtrl -> ret "
                        + String.valueOf(avRcvRet)
                        + ", type "
                        + Integer.toHexString(type[0]));

                // On an error return the thread waits a second before polling again; an interrupt
                // during the sleep throws and the break ends the loop, which matters because the
                // throw clears the flag the top check reads.
                if (avRcvRet < 0) {
                    try {
                        Thread.sleep(1000);
                    } catch (Exception e) {
                        e.printStackTrace();
                        break;
                    }
                }

                // The result code sits at offset 4: 0 means success, and any other value appears
                // in the message, e.g. 3 gives "Submit Failed 3".
                if (avRcvRet > 0 && type[0] == 0xf048) { // submit result
                    // Read here on the worker thread because buf is overwritten by the next
                    // receive, possibly before the runnable runs.
                    final int result = PIC_Application.byteArrayToInt_Little(buf, 4);

                    // Views and the dialog are only touched on the UI thread, so the outcome is
                    // posted there.
                    PIC_SMTP_SettingsActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Null when no submit is pending, so a result with no open dialog just
                            // shows its message.
                            if (progressDialog != null) {
                                progressDialog.dismiss();
                                progressDialog = null;
                            }

                            if (result == 0) {
                                Snackbar.make(
                                        PIC_SMTP_SettingsActivity.this.findViewById(R.id.btn1807041020),
                                        "Submit Success",
                                        Snackbar.LENGTH_LONG).show();
                            } else {
                                Snackbar.make(
                                        PIC_SMTP_SettingsActivity.this.findViewById(R.id.btn1807041020),
                                        "Submit Failed " + String.valueOf(result),
                                        Snackbar.LENGTH_LONG).show();
                            }
                        }
                    });
                }

                if (avRcvRet > 0 && type[0] == 0xf046) { // smtp resp
                    // Copied out of buf because the next receive overwrites buf, while this record
                    // is still needed by the UI runnable and by every later submit.
                    respSmtpSettings = new byte[408];
                    System.arraycopy(buf, 0, respSmtpSettings, 0, respSmtpSettings.length);

                    PIC_SMTP_SettingsActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Record layout: user name 8..40, sender 40..104, receivers 104..168,
                            // 168..232 and 232..296, server 296..328, port 328, auth 332, second
                            // user name 336..368, password 368..400, an int at 400 and ssl at 404.
                            int ssl = PIC_Application.byteArrayToInt_Little(respSmtpSettings, 404);
                            int port = PIC_Application.byteArrayToInt_Little(respSmtpSettings, 328);
                            int auth = PIC_Application.byteArrayToInt_Little(respSmtpSettings, 332);

                            // Each copy below fills the whole temp array, so reusing it leaves no
                            // bytes from the previous field.
                            byte[] tmp32 = new byte[32];
                            byte[] tmp64 = new byte[64];

                            System.arraycopy(respSmtpSettings, 8, tmp32, 0, 32);
                            // trim() drops every leading and trailing character up to space,
                            // including the zero bytes that pad each fixed field; new String
                            // decodes with the platform default charset.
                            String respUserNm = (new String(tmp32)).trim();

                            System.arraycopy(respSmtpSettings, 40, tmp64, 0, 64);
                            String respSender = (new String(tmp64)).trim();

                            System.arraycopy(respSmtpSettings, 104, tmp64, 0, 64);
                            String respRecvr1 = (new String(tmp64)).trim();

                            System.arraycopy(respSmtpSettings, 168, tmp64, 0, 64);
                            String respRecvr2 = (new String(tmp64)).trim();

                            System.arraycopy(respSmtpSettings, 232, tmp64, 0, 64);
                            String respRecvr3 = (new String(tmp64)).trim();

                            System.arraycopy(respSmtpSettings, 296, tmp32, 0, 32);
                            String respServer = (new String(tmp32)).trim();

                            System.arraycopy(respSmtpSettings, 336, tmp32, 0, 32);
                            String respUserNm2 = (new String(tmp32)).trim();

                            System.arraycopy(respSmtpSettings, 368, tmp32, 0, 32);
                            String respPassWd = (new String(tmp32)).trim();

                            Log.d("mark0704", "smtp resp -> ["
                                        + respUserNm + ","
                                        + respSender + ","
                                        + respRecvr1 + ","
                                        + respRecvr2 + ","
                                        + respRecvr3 + ","
                                        + respServer + ","
                                        + respUserNm2 + ","
                                        + respPassWd + ","
                                        + String.valueOf(ssl) + ","
                                        + String.valueOf(port) + ","
                                        + String.valueOf(auth)
                                        + "]");

                            // The edit texts are final so the submit listener below can read their
                            // current text.
                            ProgressBar pbFetching = PIC_SMTP_SettingsActivity.this.findViewById(R.id.pb1807041005);
                            final EditText etServer = PIC_SMTP_SettingsActivity.this.findViewById(R.id.et1807041007);
                            final EditText etServerPort = PIC_SMTP_SettingsActivity.this.findViewById(R.id.et1807041008);
                            final EditText etUserName = PIC_SMTP_SettingsActivity.this.findViewById(R.id.et1807041012);
                            final EditText etPassWord = PIC_SMTP_SettingsActivity.this.findViewById(R.id.et1807041013);
                            final EditText etSender = PIC_SMTP_SettingsActivity.this.findViewById(R.id.et1807041016);
                            final EditText etRecevicer1 = PIC_SMTP_SettingsActivity.this.findViewById(R.id.et1807041017);
                            final EditText etRecevicer2 = PIC_SMTP_SettingsActivity.this.findViewById(R.id.et1807041018);
                            final EditText etRecevicer3 = PIC_SMTP_SettingsActivity.this.findViewById(R.id.et1807041019);
                            RadioButton rbSslOff = PIC_SMTP_SettingsActivity.this.findViewById(R.id.rb1807041009);
                            RadioButton rbSslOn = PIC_SMTP_SettingsActivity.this.findViewById(R.id.rb1807041010);
                            RadioButton rbAuthOff = PIC_SMTP_SettingsActivity.this.findViewById(R.id.rb1807041014);
                            RadioButton rbAuthOn= PIC_SMTP_SettingsActivity.this.findViewById(R.id.rb1807041015);
                            Button btnSubmit = PIC_SMTP_SettingsActivity.this.findViewById(R.id.btn1807041020);

                            pbFetching.setVisibility(View.GONE);

                            etServer.setText(respServer);
                            // The port shows as a decimal number, e.g. 25, and is parsed back on
                            // submit.
                            etServerPort.setText(String.valueOf(port));
                            // The form's user name comes from the field at 336..368; on submit the
                            // typed name is written to both that field and the one at 8..40.
                            etUserName.setText(respUserNm2);
                            etPassWord.setText(respPassWd);
                            etSender.setText(respSender);
                            etRecevicer1.setText(respRecvr1);
                            etRecevicer2.setText(respRecvr2);
                            etRecevicer3.setText(respRecvr3);

                            // An ssl value other than 0 or 1 checks neither button, and submit
                            // then sends 0.
                            if (ssl == 0)
                                rbSslOff.setChecked(true);
                            if (ssl == 1)
                                rbSslOn.setChecked(true);

                            // Likewise, an auth value outside 0 and 1 checks neither button and
                            // submit sends 0.
                            if (auth == 0)
                                rbAuthOff.setChecked(true);
                            if (auth == 1)
                                rbAuthOn.setChecked(true);

                            // Set each time a settings reply arrives, replacing any earlier
                            // listener; all of them edit the same respSmtpSettings array.
                            btnSubmit.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // Stays open until a 0xf048 reply, an invalid port or a failed
                                    // send dismisses it.
                                    progressDialog = new ProgressDialog(PIC_SMTP_SettingsActivity.this);
                                    progressDialog.show();

                                    String server = etServer.getText().toString();
                                    String serverPort = etServerPort.getText().toString();
                                    String userName = etUserName.getText().toString();
                                    String passWord = etPassWord.getText().toString();
                                    String sender = etSender.getText().toString();
                                    String receive1 = etRecevicer1.getText().toString();
                                    String receive2 = etRecevicer2.getText().toString();
                                    String receive3 = etRecevicer3.getText().toString();
                                    // Only a checked rbSslOn sends 1; otherwise, including when
                                    // neither button is checked, 0 is sent.
                                    int sslOn_Off = rbSslOn.isChecked() ? 1 : 0;
                                    int authOn_Off = rbAuthOn.isChecked() ? 1 : 0;

                                    byte[] tmpTmp;

                                    // clear each fixed-size field before writing so shorter values leave no stale bytes,
                                    // and cut longer values at the field's size
                                    tmpTmp = userName.getBytes();
                                    Arrays.fill(respSmtpSettings, 8, 40, (byte) 0);
                                    System.arraycopy(tmpTmp, 0, respSmtpSettings, 8, Math.min(tmpTmp.length, 32));

                                    tmpTmp = sender.getBytes();
                                    Arrays.fill(respSmtpSettings, 40, 104, (byte) 0);
                                    System.arraycopy(tmpTmp, 0, respSmtpSettings, 40, Math.min(tmpTmp.length, 64));

                                    tmpTmp = receive1.getBytes();
                                    Arrays.fill(respSmtpSettings, 104, 168, (byte) 0);
                                    System.arraycopy(tmpTmp, 0, respSmtpSettings, 104, Math.min(tmpTmp.length, 64));

                                    tmpTmp = receive2.getBytes();
                                    Arrays.fill(respSmtpSettings, 168, 232, (byte) 0);
                                    System.arraycopy(tmpTmp, 0, respSmtpSettings, 168, Math.min(tmpTmp.length, 64));

                                    tmpTmp = receive3.getBytes();
                                    Arrays.fill(respSmtpSettings, 232, 296, (byte) 0);
                                    System.arraycopy(tmpTmp, 0, respSmtpSettings, 232, Math.min(tmpTmp.length, 64));

                                    tmpTmp = server.getBytes();
                                    Arrays.fill(respSmtpSettings, 296, 328, (byte) 0);
                                    System.arraycopy(tmpTmp, 0, respSmtpSettings, 296, Math.min(tmpTmp.length, 32));

                                    // The same typed user name fills the second name field too.
                                    tmpTmp = userName.getBytes();
                                    Arrays.fill(respSmtpSettings, 336, 368, (byte) 0);
                                    System.arraycopy(tmpTmp, 0, respSmtpSettings, 336, Math.min(tmpTmp.length, 32));

                                    tmpTmp = passWord.getBytes();
                                    Arrays.fill(respSmtpSettings, 368, 400, (byte) 0);
                                    System.arraycopy(tmpTmp, 0, respSmtpSettings, 368, Math.min(tmpTmp.length, 32));

                                    // An empty or non-numeric port is refused and nothing is sent.
                                    try {
                                        tmpTmp = PIC_Application.intToByteArray_Little(Integer.parseInt(serverPort));
                                    } catch (NumberFormatException e) {
                                        progressDialog.dismiss();
                                        progressDialog = null;
                                        Snackbar.make(view, "Submit Failed, invalid port", Snackbar.LENGTH_LONG).show();
                                        return;
                                    }
                                    // Four bytes at offset 328, e.g. "587" parsed to 587 and
                                    // converted by intToByteArray_Little.
                                    System.arraycopy(tmpTmp, 0, respSmtpSettings, 328, 4);

                                    tmpTmp = PIC_Application.intToByteArray_Little(authOn_Off);
                                    System.arraycopy(tmpTmp, 0, respSmtpSettings, 332, 4);

                                    tmpTmp = PIC_Application.intToByteArray_Little(sslOn_Off);
                                    System.arraycopy(tmpTmp, 0, respSmtpSettings, 404, 4);

                                    // Sends all 408 bytes, including bytes 0..7 and 400..403
                                    // unchanged from the camera's reply; this call is made on the
                                    // UI thread.
                                    int avSndRet = AVAPIs.avSendIOCtrl(cid, 0xf047, respSmtpSettings, respSmtpSettings.length);
                                    Log.d("mark0704", "send cmd set smtp args -> " + String.valueOf(avSndRet));
                                    // On failure no 0xf048 reply will come to close the dialog,
                                    // so the failure is shown here.
                                    if (avSndRet < 0) {
                                        Log.d("mark0704", "threadRecvIOCtrlData cancel because send req failed");
                                        progressDialog.dismiss();
                                        progressDialog = null;
                                        Snackbar.make(view, "Submit Failed " + String.valueOf(avSndRet), Snackbar.LENGTH_LONG).show();
                                        return ;
                                    }
                                }
                            });
                        }
                    });
                }
            }

            // Reached only through one of the two breaks in the loop.
            Log.d("mark0703", "ThreadRecvIOCtrlData END ------------------");
        }
    }
}
