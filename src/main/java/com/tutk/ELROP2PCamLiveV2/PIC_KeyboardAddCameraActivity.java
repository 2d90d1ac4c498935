/*
 * Adds a camera from a typed UID and password. On submit it checks the input and the known camera
 * list, opens a session and an AV client channel, and then saves the camera. If the password
 * equals "000000", it instead shows a panel where a new password must be set over the open
 * channel. Saving writes a row to a local SQLite table, adds a node holding the live session and
 * channel ids to the application's list, and moves on to the tab screen. sid, cid, uid and pwd are
 * fields because actionSubmit, actionSubmita and CameraListadd share them in that order.
 */
package com.tutk.ELROP2PCamLiveV2;

import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tutk.IOTC.AVAPIs;
import com.tutk.IOTC.IOTCAPIs;

public class PIC_KeyboardAddCameraActivity extends AppCompatActivity {

    private EditText etUID, etPWD;
    private PIC_Application application;

    /**
     * Session id from the UID connect; kept open on success and handed to the saved camera node.
     */
    private int sid;
    /**
     * AV channel id; the password-change command and the saved node both use it.
     */
    private int cid;
    private int gid;

    private String uid;
    private String pwd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pic__keyboard_add_camera);
        
        // Locks this screen to portrait.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        etPWD = findViewById(R.id.et1805120917);
        etUID = findViewById(R.id.et1805111125);

        String read_uid = getIntent().getStringExtra("uid");
        Log.d("mark0511", "get arg " + read_uid);

        // A UID passed in by the caller only pre-fills the field; the user still submits it.
        if (read_uid != null) {
            etUID.setText(read_uid);
        }

    }

    public void actionSubmit(View view) {
        // The UID is trimmed and upper-cased before every check, so later comparisons use that
        // form.
        uid = etUID.getText().toString().trim().toUpperCase();
        pwd = etPWD.getText().toString().trim();

        Log.d("mark0512", "actionSubmit("+uid+",***)");

        InputMethodManager imm = (InputMethodManager) getSystemService(Service.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(etUID.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(etPWD.getWindowToken(), 0);

        Button targetButton = findViewById(R.id.btn1805141019);

        // Exactly 20 characters are required; for example, 19 or 21 are refused before any network
        // call.
        if (uid.length() != 20) {
            Snackbar.make(targetButton, getString(R.string.warn_operation_failed) + ",\n" +getString(R.string.warn_uid_invalid), Snackbar.LENGTH_LONG).show();
            return;
        }

        if (pwd.length() == 0) {
            Snackbar.make(targetButton, getString(R.string.warn_operation_failed) + ",\n" +getString(R.string.warn_empty_password), Snackbar.LENGTH_LONG).show();
            return;
        }

        // Assigned before any path that reaches CameraListadd, which needs it.
        application = (PIC_Application) getApplication();

        // The match is exact and case-sensitive, so a stored UID in lower case would not block the
        // upper-cased input.
        for (PIC_CameraNode item : application.mCameraList) {
            if (item.cam_uid.equals(uid)) {
                Snackbar.make(targetButton, getString(R.string.warn_operation_failed) + ",\n" +getString(R.string.warn_camera_exists), Snackbar.LENGTH_LONG).show();
                Log.d("mark0514", "camera_loadCheckOk() -> failed, already exist");
                return;
            }
        }

        gid = IOTCAPIs.IOTC_Get_SessionID();
        // A negative result means no session was opened, so there is nothing to close before
        // returning.
        sid = IOTCAPIs.IOTC_Connect_ByUID_Parallel(uid, gid);
        Log.d("mark0512", "IOTC_Connect("+uid+","+String.valueOf(gid)+") -> "+ String.valueOf(sid));
        if (sid < 0) {
            Snackbar.make(targetButton, getString(R.string.warn_connect_failed) + ", "+ String.valueOf(sid), Snackbar.LENGTH_LONG).show();
            return;
        }

        int[] resend = new int[1];
        int[] srvType = new int[1];
        // Logs in as "admin" with the typed password; srvType and resend are out-parameters that
        // are read nowhere here.
        cid = AVAPIs.avClientStart2(sid, "admin", pwd, 7, srvType, 0, resend);
        Log.d("mark0512", "avClientStart2(***) -> "+ String.valueOf(cid));
        if (cid < 0) {
            if (cid == -20009) //wrong account or password
                Snackbar.make(targetButton, getString(R.string.warn_connect_failed) + ",\n" + getString(R.string.warn_wrong_password), Snackbar.LENGTH_LONG).show();
            else
                Snackbar.make(targetButton, getString(R.string.warn_connect_failed) + ", "+ String.valueOf(cid), Snackbar.LENGTH_LONG).show();

            // Closing the session here leaves cid negative, so the block below is skipped and only
            // the log line runs.
            IOTCAPIs.IOTC_Session_Close(sid);
        }

if(cid >=0){
                        // With this password nothing is saved yet: the confirm button is hidden,
                        // the new-password panel is shown, and the session stays open for
                        // actionSubmita.
                        if(pwd.equals("000000")){
                  Button btnConfirm = findViewById(R.id.btn1805141019);
        btnConfirm.setVisibility(View.GONE);
        LinearLayout linp = findViewById(R.id.newlinpass);
        linp.setVisibility(View.VISIBLE); return;} else { CameraListadd(); 
            }
}

        Log.d("mark0512", "IOTC_Session_Closed");

    }

        /**
         * Reachable only from the panel shown after a successful connect, so cid is a live channel
         * here.
         */
        public void actionSubmita(View view) {
        //new pwd

                EditText etoold = findViewById(R.id.et1805120917);
                EditText etnewpass = findViewById(R.id.et1805111125a);
        EditText etconfirmpass = findViewById(R.id.et1805120917a);

          final TextView tverror= findViewById(R.id.textView38);

          tverror.setText("");

                String str_oold = etoold.getText().toString().trim();
                String str_newpass = etnewpass.getText().toString().trim();
                String str_confirmpass = etconfirmpass.getText().toString().trim();

                Log.d("mark0627", "action Sumbit(***,***,***)");

// The checks run in order and stop at the first error, showing it in tverror.
if(str_newpass.isEmpty()){tverror.setText("Error, new password is required");return;}
if(str_confirmpass.isEmpty()){tverror.setText("Error, confirm new password is required");return;}
if(!(str_newpass.equals(str_confirmpass))){tverror.setText("Error, new passwords not match");return;}

            //change password
                byte[] buf = new byte[64];
                // The 64-byte command holds the old password in 0..31 and the new one in 32..63,
                // each cut to 32 bytes and zero-padded.
                byte[] strbuf = str_oold.getBytes();
                System.arraycopy(strbuf, 0, buf, 0, Math.min(strbuf.length, 32));
                strbuf = str_newpass.getBytes();
                System.arraycopy(strbuf, 0, buf, 32, Math.min(strbuf.length, 32));

            // No reply is awaited; a non-negative send result is taken as success.
            int ret_sendIOCtrl = AVAPIs.avSendIOCtrl(cid, 0x0332, buf, buf.length);
            Log.d("mark0627", "send cmd change password -> "+ String.valueOf(ret_sendIOCtrl));
            // A failed send leaves the camera's password unchanged, so the new one is not saved.
            if (ret_sendIOCtrl < 0) {tverror.setText("Error, failed to change the password, " + String.valueOf(ret_sendIOCtrl)); return;}

// Confirm equals new by the check above, so the stored password becomes the new one.
pwd = str_confirmpass;
            CameraListadd();

       }


          /**
           * Saves the current uid and pwd, registers the open connection and leaves the screen;
           * callers must have set application, sid and cid first.
           */
          public void CameraListadd() {
        //Write Camera Data to SqLite
        String str_path = getFilesDir().toString();
        Log.d("mark0516", "save cam info in " + str_path);

        // The database file sits in the app's files directory and is created on first use.
        SQLiteDatabase sqliteDatabase = SQLiteDatabase.openOrCreateDatabase(str_path + "/app180516.db", null);
        // Only uid and pwd are filled; name and type stay null, and the table has no unique
        // constraint, so duplicates are held off only by the list check in actionSubmit.
        sqliteDatabase.execSQL("create table if not exists cameras(_id integer primary key autoincrement, uid text, pwd text, name text, type text)");

        ContentValues cv = new ContentValues();
        cv.put("uid", uid);
        cv.put("pwd", pwd);
        sqliteDatabase.insert("cameras", null, cv);
        sqliteDatabase.close();

        //Add Camera Node
        PIC_CameraNode new_camera = new PIC_CameraNode();
        new_camera.cam_uid = uid;
        new_camera.cam_password = pwd;
        new_camera.sid = sid;
        new_camera.cid = cid;

        // The node takes over the open sid and cid, so the session is not closed here.
        application.mCameraList.add(new_camera);
        
            Intent intent = new Intent(this, PIC_TabActivity.class);
        startActivity(intent);
        // finish runs after the tab screen is started, so back navigation does not return to this
        // form.
        finish();
          }

}
