/*
 * Changes the password of the camera on one AV channel and waits for the camera's reply. onStart
 * launches a receive thread on the "cid" extra and onStop interrupts it. actionSubmit checks the
 * three fields, packs the old and new passwords into a 64-byte payload, sends it, and leaves a
 * progress dialog open. When a 819 reply reports result 0, the thread stores the new password in
 * every node on that channel and in the cameras table, then dismisses the dialog and reports the
 * outcome on the UI thread. actionSubmit depends on the thread from onStart, because it hands the
 * new password to it.
 */
package com.tutk.ELROP2PCamLiveV2;

import android.app.ProgressDialog;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.tutk.IOTC.AVAPIs;

public class PIC_ChangeCameraPasswordActivity extends AppCompatActivity {

    /**
     * Shown by actionSubmit and dismissed by the reply or by a failed send.
     */
    private ProgressDialog progressDialog;
    /**
     * Created in onStart and cleared in onStop, so a thread exists only while the activity is
     * started.
     */
    private ThreadRecvIOCtrlData threadRecvIOCtrlData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pic_change_camera_password);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // A new thread is made on every start, since a finished Thread cannot be started again.
        this.threadRecvIOCtrlData = new ThreadRecvIOCtrlData();
        this.threadRecvIOCtrlData.cid = getIntent().getIntExtra("cid", -1);
        this.threadRecvIOCtrlData.start();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The interrupt ends the loop at its next check, or during the sleep through the caught
        // exception.
        this.threadRecvIOCtrlData.interrupt();
        this.threadRecvIOCtrlData = null;
    }

    public void actionSubmit(View v) {
        EditText editTextOldPassword = findViewById(R.id.et1806271403);
        EditText editTextNewPassword = findViewById(R.id.et1806271404);
        EditText editTextConfirmNewPassword = findViewById(R.id.et1806271405);
        TextView textViewMessage = findViewById(R.id.tv1806271410);

        // The message is cleared so only the current attempt's error shows.
        textViewMessage.setText("");

        // All three values are trimmed, and the checks below stop at the first failure.
        String old_pwd = editTextOldPassword.getText().toString().trim();
        String new_pwd = editTextNewPassword.getText().toString().trim();
        String cfm_pwd = editTextConfirmNewPassword.getText().toString().trim();

        Log.d("mark0627", "action Sumbit");

        if(old_pwd.isEmpty()) {
            textViewMessage.setText("Error, old password is required");
            return;
        }

        if(new_pwd.isEmpty()) {
            textViewMessage.setText("Error, new password is required");
            return;
        }

        if(cfm_pwd.isEmpty()) {
            textViewMessage.setText("Error, confirm new password is required");
            return;
        }

        if(!new_pwd.equals(cfm_pwd)) {
            textViewMessage.setText("Error, new passwords not match");
            return;
        }

        // -1 when no channel id was passed.
        int cid = getIntent().getIntExtra("cid", -1);

        this.progressDialog = new ProgressDialog(this);
        this.progressDialog.show();

        /* en-us: old password in bytes 0..31, new password in bytes 32..63 */
        byte[] data = new byte[64];

        // Set before sending so the thread already has the new password when the reply arrives.
        this.threadRecvIOCtrlData.newPassword = new_pwd;
        // Bytes use the platform default charset. Each password is cut to 32 bytes and the rest of
        // its half stays zero, e.g. "abc" fills bytes 0..2 and leaves 3..31 zero.
        byte[] oldBytes = old_pwd.getBytes();
        byte[] newBytes = new_pwd.getBytes();
        System.arraycopy(oldBytes, 0, data, 0, Math.min(oldBytes.length, 32));
        System.arraycopy(newBytes, 0, data, 32, Math.min(newBytes.length, 32));
        
        /* en-us: 818 = change password request */
        int ret = AVAPIs.avSendIOCtrl(cid, 818, data, data.length);
        Log.d("mark0627", "send cmd change password -> " + String.valueOf(ret));
        // No response will come to close the dialog, so the failure is shown here.
        if (ret < 0) {
            this.progressDialog.dismiss();
            textViewMessage.setText("Error, failed to change the password, " + String.valueOf(ret));
        }

    }

    /**
     * en-us: store the new password into the sqlite
     * */
    private void sqlStoreNewPassword(String uid, String new_password) {
        // Opens the database file, updates every cameras row with this uid and closes it again; no
        // matching row means no change.
        String dbPath = getFilesDir().toString() + "/app180516.db";
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(dbPath, null);
        String sql = "UPDATE cameras SET pwd = ? WHERE uid = ?";
        db.execSQL(sql, new Object[] {new_password, uid});
        db.close();
        Log.d("mark0524", "sqlite(" + sql + ")");
    }

    private class ThreadRecvIOCtrlData extends Thread {
        /**
         * Set before start, and not changed afterwards.
         */
        public int cid;
        public String newPassword;

        @Override
        public void run() {
            super.run();

            // With a negative channel id (the -1 default) the thread ends at once, so no reply is
            // ever processed.
            if(this.cid < 0) {
                Log.d("mark0525", "ThreadRecvFrameData cancel with wrong cid: " + String.valueOf(this.cid));
                return;
            }

            Log.d("mark0607", "ThreadRecvIOCtrlData START ----------------");

            int[] pIOCtrlType = new int[1];
            byte[] pIOCtrlbuf = new byte[1024];

            while(!isInterrupted()) {
                // Waits up to 1000 ms for a message. A negative result is followed by a one-second
                // pause before the next try, and 0 is ignored.
                int ret = AVAPIs.avRecvIOCtrl(this.cid, pIOCtrlType, pIOCtrlbuf, pIOCtrlbuf.length, 1000);
                Log.d("mark0607", "avRecvIOCtrl -> ret " + String.valueOf(ret));
                if(ret < 0) {
                    try {
                        // An interrupt during this sleep throws; the catch leaves the loop.
                        Thread.sleep(1000);
                    } catch (Exception e) {
                        e.printStackTrace();
                        break;
                    }
                    continue;
                }

                if(ret > 0) {
                    /* en-us: 819 = change password response */
                    if(pIOCtrlType[0] == 819) {
                        // The result code is read as a little-endian int from the first four bytes
                        // of the reply.
                        int argResult = PIC_Application.byteArrayToInt_Little(pIOCtrlbuf, 0);
                        Log.d("mark0627", "recv cmd change password -> " + String.valueOf(argResult));

                        if(argResult == 0) {
                            PIC_Application pApp = ((PIC_Application)getApplication());
                            // Every node on this channel is updated, not just the first one.
                            for(int i=0; i<pApp.mCameraList.size(); i++) {
                                PIC_CameraNode pNode = pApp.mCameraList.get(i);
                                if(pNode.cid == cid) {
                                    pNode.cam_password = this.newPassword;
                                    // The database write runs on this worker thread.
                                    sqlStoreNewPassword(pNode.cam_uid, this.newPassword);
                                    Log.d("mark0627", "new password saved");
                                }
                            }
                        }

                        // The dialog and Snackbar are touched only on the UI thread. The null
                        // check covers a reply that arrives without a prior submit.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Button button = findViewById(R.id.btn1806271530);

                                if(PIC_ChangeCameraPasswordActivity.this.progressDialog != null) {
                                    PIC_ChangeCameraPasswordActivity.this.progressDialog.dismiss();
                                }

                                if(argResult == 0) {
                                    Snackbar.make(button, "the password is successfully changed", Snackbar.LENGTH_LONG).show();
                                }
                                else {
                                    Snackbar.make(button, "Error, failed to change the password, " + String.valueOf(argResult), Snackbar.LENGTH_LONG).show();
                                }
                            }
                        });
                    }
                }
            }

            Log.d("mark0607", "ThreadRecvIOCtrlData END ------------------");

        }
    }
}
