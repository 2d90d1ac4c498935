/*
 * Lists the WiFi networks a camera reports over an AVAPIs IO-control channel and lets the user
 * send a password for one of them. onStart starts a background thread with the channel id from the
 * launching intent. That thread sends the list request and then polls for responses until onStop
 * interrupts it. A list response is copied into respSSIDs and drawn on the UI thread as a
 * ListView; tapping a row opens a password dialog whose confirm button sends the set request and
 * shows a progress dialog. The set response closes that dialog, shows a toast and, on the success
 * codes, requests the list again.
 */
package com.tutk.ELROP2PCamLiveV2;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.tutk.IOTC.AVAPIs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class PIC_WiFiSettingsActivity extends AppCompatActivity {

    private ThreadRecvIOCtrlData threadRecvIOCtrlData;
    /**
     * Latest list response, written by the receive thread and read later by the UI-thread renderer,
     * which hands the same array to the row click handler; all offsets into it assume a 4-byte
     * count followed by 36-byte nodes.
     */
    private byte[] respSSIDs;
    /**
     * Created on the UI thread once a set request is sent, then dismissed and set back to null
     * when the set response arrives.
     */
    private ProgressDialog progressDialog;

    /**
     * Rows backing the SimpleAdapter; each list response clears and refills it, so row positions
     * match node indices.
     */
    ArrayList<Map<String, Object>> arrayList = new ArrayList<>();

    /**
     * Reads the little-endian count from the first 4 bytes and clamps it to the whole 36-byte
     * nodes that actually fit, so callers never index past length. Example: length 80 allows
     * (80-4)/36 = 2 nodes, so a claimed count of 5 gives 2, a negative count gives 0, and fewer
     * than 4 bytes gives 0.
     */
    private static int wifiNodeCount(byte[] data, int length) {
        if (length < 4) {
            return 0;
        }
        int count = PIC_Application.byteArrayToInt_Little(data, 0);
        return Math.max(0, Math.min(count, (length - 4) / 36));
    }

    private class ThreadRecvIOCtrlData extends Thread {
        /**
         * Must be set before start(); onStart uses -1 when the intent has no "cid", which makes
         * run return at once.
         */
        public int cid; //device channel ID

        @Override
        public void run() {
            super.run();
            if (cid<0) {
                Log.d("mark0525", "threadRecvIOCtrlData cancel with wrong cid: "+String.valueOf(cid));
                return;
            }

            // 832: request the list of supported WiFi networks
            byte[] req = new byte[4];
            // If this first send fails, the thread ends without polling and the screen never
            // receives a list.
            int ret = AVAPIs.avSendIOCtrl(cid,
                        832,
                            req,
                            req.length);
            Log.d("mark0629", "send cmd get wifi list -> "+String.valueOf(ret));
            if (ret < 0) {
                Log.d("mark0628", "threadRecvIOCtrlData cancel because send req failed");
                return;
            }

            Log.d("mark0607", "ThreadRecvIOCtrlData START ----------------");
            final int MAX_TIMEOUT = 1000;
            int[] pnIOCtrlType = new int[1];// for check IOCtrlType
            // Shared by every receive; with 36-byte nodes it holds at most (1024-4)/36 = 28 nodes.
            byte[] byteIOCtrlData = new byte[1024];

            // Each avRecvIOCtrl call waits at most MAX_TIMEOUT ms, so an interrupt from onStop is
            // seen within about one timeout or sleep.
            while (!isInterrupted()) {
                // Channel ID (cid) = avIndex
                ret = AVAPIs.avRecvIOCtrl(cid,
                        pnIOCtrlType,
                        byteIOCtrlData,
                        byteIOCtrlData.length,
                        MAX_TIMEOUT);
                Log.d("mark0607", "avRecvIOCtrl -> ret "+String.valueOf(ret)+", type "+Integer.toHexString(pnIOCtrlType[0]));
                // A negative result (error or timeout) backs off one second. An interrupt during
                // sleep throws and clears the interrupt flag, so the break is what ends the loop
                // in that case.
                if (ret < 0)
                {
                    try{
                        this.sleep(1000);
                    }catch(Exception e){
                        e.printStackTrace();
                        break;
                    }
                }

                // 835: response to a set-wifi request
                if (ret > 0 && pnIOCtrlType[0] == 835) {
                    // The first 4 bytes are a little-endian result code; 0 and 2 both take the
                    // success path.
                    int error = PIC_Application.byteArrayToInt_Little(byteIOCtrlData, 0);
                    Log.d("mark0710", "set wifi resp -> "+String.valueOf(error));
                    if (error==0 || error==2) {
                        // Asks for the list again so the next 833 response rebuilds the rows and
                        // their status marks.
                        ret = AVAPIs.avSendIOCtrl(cid,
                                832,
                                req,
                                req.length);
                        Log.d("mark0629", "send cmd get wifi list -> "+String.valueOf(ret));
                        if (ret < 0) {
                            Log.d("mark0628", "threadRecvIOCtrlData cancel because send req failed");
                            return;
                        }
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The null check covers a set response that arrives when no
                                // progress dialog is open.
                                if (progressDialog!=null) {
                                    progressDialog.dismiss();
                                    progressDialog = null;
                                }
                                Toast.makeText(PIC_WiFiSettingsActivity.this, "Set wifi successfully", Toast.LENGTH_LONG).show();
                            }
                        });
                    } else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (progressDialog!=null) {
                                    progressDialog.dismiss();
                                    progressDialog = null;
                                }
                                Toast.makeText(PIC_WiFiSettingsActivity.this, "Set wifi failed "+String.valueOf(error), Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }

                // 833: WiFi list response; 4-byte count followed by 36-byte nodes
                if (ret > 0 && pnIOCtrlType[0] == 833) {
                    // Snapshots the response because byteIOCtrlData is overwritten by the next
                    // receive before the UI runnable below runs.
                    int respLength = Math.min(ret, byteIOCtrlData.length);
                    respSSIDs = new byte[respLength];
                    System.arraycopy(byteIOCtrlData, 0, respSSIDs, 0, respLength);
                    int nodeCount = wifiNodeCount(byteIOCtrlData, respLength);
                    byte[] ssid = new byte[32];
                    for (int i=0; i<nodeCount; i++) {
                        // Node layout: a 32-byte SSID, then mode, enctype, signal and status bytes
                        // at offsets 32 to 35. Example: node 1 starts at 4+36 = 40, so its mode
                        // byte is at 72.
                        System.arraycopy(byteIOCtrlData, 4+i*36, ssid, 0, 32);
                        // Decodes with the platform default charset; trim also strips trailing NUL
                        // padding, because it removes characters up to U+0020.
                        String str_ssid = new String(ssid).trim();
                        int mode = (byteIOCtrlData[4+i*36+32]) & 0x000000FF;
                        int enctype = byteIOCtrlData[4+i*36+33] & 0x000000FF;
                        int singal = byteIOCtrlData[4+i*36+34] & 0x000000FF;
                        int status = byteIOCtrlData[4+i*36+35] & 0x000000FF;
                        Log.d("mark0710", "get wifi resp node["+str_ssid+","+String.valueOf(mode)+","+String.valueOf(enctype)+","+String.valueOf(singal)+","+String.valueOf(status)+"]");
                    }

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            //handle data
                            int nodeCount = 0;
                            // The rows and their click handler keep to this snapshot, so a newer
                            // response arriving meanwhile cannot change what a row position means.
                            final byte[] nodes = respSSIDs;
                            // Recounts from the snapshot rather than using the thread's local
                            // count, because this runs later on the UI thread.
                            nodeCount = wifiNodeCount(nodes, nodes.length);
                            TextView textView = findViewById(R.id.tv1807101455);
                            textView.setText("Find "+String.valueOf(nodeCount)+" WiFi, Please choose one to connect.");

                            ProgressBar progressBar = findViewById(R.id.pb1807101458);
                            ViewGroup.LayoutParams layoutParams = progressBar.getLayoutParams();
                            // Zero height hides the progress bar once a list arrives, while the
                            // view stays in the layout.
                            layoutParams.height = 0;
                            progressBar.setLayoutParams(layoutParams);

                            byte[] ssid = new byte[32];
                            int singal=0, status=0;
                            String str_ssid = " ";

                            arrayList.clear();
                            for (int i=0; i<nodeCount; i++) {
                                System.arraycopy(nodes, 4+i*36, ssid, 0, 32);
                                str_ssid = new String(ssid).trim();
                                singal = nodes[4+i*36+34] & 0x000000FF;
                                status = nodes[4+i*36+35] & 0x000000FF;

                                Map<String, Object> item = new HashMap<String, Object>();
                                item.put("ssid", str_ssid);
                                item.put("signal", "Singal:"+String.valueOf(singal)+"%");
                                // Status 0 shows "--"; any other value shows a check mark.
                                item.put("status", status==0? "--" : "\u221A");

                                arrayList.add(item);
                            }

                            // The key array and the view-id array pair up by position, so "ssid"
                            // fills the first TextView of each row, and so on.
                            SimpleAdapter adapter = new SimpleAdapter(PIC_WiFiSettingsActivity.this,
                                    arrayList,
                                    R.layout.list_item_6_wifi_signal_stat,
                                    new String[]{"ssid", "signal", "status"},
                                    new int[]{R.id.tv1807101441, R.id.tv1807101442, R.id.tv1807101443});

                            ListView listView = findViewById(R.id.lv1807101443);
                            listView.setAdapter(adapter);

                            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                @Override
                                public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                                    byte[] ssid = new byte[32];
                                    // Reads the snapshot the rows were built from, using the row
                                    // position as the node index.
                                    System.arraycopy(nodes, 4+position*36, ssid, 0, 32);
                                    final String str_ssid = new String(ssid).trim();
                                    final byte mode = nodes[4+position*36+32];
                                    final byte enctype = nodes[4+position*36+33];

                                    AlertDialog.Builder builder = new AlertDialog.Builder(PIC_WiFiSettingsActivity.this);
                                    builder.setTitle(str_ssid);
                                    builder.setMessage("Please input wifi's password");

                                    //get edittext layout from dialog_2_edittext_wifi_password.xml
                                    final View dialogView = LayoutInflater.from(PIC_WiFiSettingsActivity.this).inflate(R.layout.dialog_2_edittext_wifi_password, null);
                                    builder.setView(dialogView);

                                    // Null listeners here, with real ones attached in onShow, keep
                                    // the dialog open after a click, so an empty password can be
                                    // rejected without closing it.
                                    builder.setPositiveButton(R.string.btn_confirm, null);
                                    builder.setNegativeButton(R.string.btn_cancel, null);

                                    final AlertDialog alertDialog = builder.create();
                                    alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                                        @Override
                                        public void onShow(DialogInterface dialogInterface) {
                                            Button btnPositive = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                                            Button btnNegative = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);

                                            btnPositive.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View view) {
                                                    EditText editText = dialogView.findViewById(R.id.et1807101531);
                                                    String str_password = editText.getText().toString().trim();
                                                    Log.d("mark0524", "confirm with wifi password");
                                                    // Trimmed input is checked; an empty password shows
                                                    // a snackbar and leaves the dialog open.
                                                    if (str_password.isEmpty()) {
                                                        Snackbar.make(editText, "Password is required!", Snackbar.LENGTH_LONG).show();
                                                        return;
                                                    }

                                                    // 32 bytes ssid, 32 bytes password (cut at 32), mode, enctype, padding
                                                    byte[] req = new byte[64+4+8];
                                                    // Copies the raw SSID bytes from the response rather
                                                    // than the trimmed string, so the camera gets back
                                                    // exactly what it reported.
                                                    System.arraycopy(nodes, 4+position*36, req, 0, 32);
                                                    System.arraycopy(str_password.getBytes(), 0, req, 32, Math.min(str_password.getBytes().length, 32));
                                                    req[32+32+0] = mode;
                                                    req[32+32+1] = enctype;

                                                    // 834: set-wifi request
                                                    int ret = AVAPIs.avSendIOCtrl(cid,
                                                            834,
                                                            req,
                                                            req.length);
                                                    Log.d("mark0710", "send set wifi req -> "+String.valueOf(ret));

                                                    alertDialog.dismiss();

                                                    // No response will come for a failed send, so
                                                    // the failure is shown instead of a dialog.
                                                    if (ret < 0) {
                                                        Toast.makeText(PIC_WiFiSettingsActivity.this, "Set wifi failed "+String.valueOf(ret), Toast.LENGTH_LONG).show();
                                                        return;
                                                    }

                                                    // Kept in the field so the receive thread can
                                                    // dismiss it when the 835 response arrives.
                                                    progressDialog = new ProgressDialog(PIC_WiFiSettingsActivity.this);
                                                    progressDialog.show();
                                                }
                                            });
                                            btnNegative.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View view) {
                                                    alertDialog.dismiss();
                                                }
                                            });
                                        }
                                    });
                                    alertDialog.show();
                                }
                            });
                        }
                    });
                }
            }
            Log.d("mark0607", "ThreadRecvIOCtrlData END ------------------");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pic__wi_fi_settings);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // A new thread is created on every onStart, because a Thread object cannot be started
        // twice.
        threadRecvIOCtrlData = new ThreadRecvIOCtrlData();
        threadRecvIOCtrlData.cid = getIntent().getIntExtra("cid", -1);
        threadRecvIOCtrlData.start();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Interrupting ends the polling loop after the current receive or sleep; clearing the
        // field lets the next onStart create a new thread.
        threadRecvIOCtrlData.interrupt();
        threadRecvIOCtrlData = null;
    }
}
