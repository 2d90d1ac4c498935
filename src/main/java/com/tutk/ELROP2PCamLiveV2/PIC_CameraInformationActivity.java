/*
 * Fetches and shows camera information once per start. onStart launches a thread on the AV channel
 * from the "cid" intent extra, and the thread sends a request and polls until the matching reply
 * arrives. The thread parses the reply's fixed-offset fields and hands them to the UI thread,
 * which fills text views and collapses the progress bar. The thread then exits, and onStop
 * interrupts it if it is still waiting.
 */
package com.tutk.ELROP2PCamLiveV2;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.tutk.IOTC.AVAPIs;

public class PIC_CameraInformationActivity extends AppCompatActivity {

    private ThreadRecvIOCtrlData threadRecvIOCtrlData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pic__camera_information);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // A new thread per start means each return to the screen requests the information again.
        threadRecvIOCtrlData = new ThreadRecvIOCtrlData();
        threadRecvIOCtrlData.cid = getIntent().getIntExtra("cid", -1);
        threadRecvIOCtrlData.start();
    }

    @Override
    protected void onStop() {
        super.onStop();

        threadRecvIOCtrlData.interrupt();
        threadRecvIOCtrlData = null;
    }

    private class ThreadRecvIOCtrlData extends Thread {

        public int cid;

        @Override
        public void run() {
            super.run();
            // With no "cid" extra, the default -1 ends the thread here before any request is sent.
            if (cid < 0) {
                Log.d("mark0525", "threadRecvIOCtrlData cancel with wrong cid: " + String.valueOf(cid));
                return;
            }

            // 816: get camera info request
            int retSend = AVAPIs.avSendIOCtrl(cid, 816, new byte[4], 4);
            Log.d("mark0628", "send cmd get camera info -> " + String.valueOf(retSend));
            if (retSend < 0) {
                Log.d("mark0628", "threadRecvIOCtrlData cancel because send req failed");
                return;
            }

            Log.d("mark0607", "ThreadRecvIOCtrlData START ----------------");
            int[] recvType = new int[1];
            byte[] buf = new byte[1024];
            while (!isInterrupted()) {
                int retRecv = AVAPIs.avRecvIOCtrl(cid, recvType, buf, 1024, 1000);
                Log.d("mark0607", "avRecvIOCtrl -> ret " + String.valueOf(retRecv) + ", type " + Integer.toHexString(recvType[0]));

                // A failed receive pauses for a second, and an interrupt during the pause throws
                // and ends the loop.
                if (retRecv < 0) {
                    try {
                        sleep(1000);
                    } catch (Exception e) {
                        e.printStackTrace();
                        break;
                    }
                }

                // 817: get camera info response
                if (retRecv > 0 && recvType[0] == 817) {

                    // One 16-byte scratch buffer is reused for each field, and each copy
                    // overwrites all 16 bytes, so no text from the previous field remains.
                    byte[] bufItem = new byte[16];
                    System.arraycopy(buf, 0, bufItem, 0, 16);
                    // trim drops NUL padding as well as spaces, because it removes every char at
                    // or below U+0020. The bytes are decoded with the platform default charset.
                    String strModel = new String(bufItem).trim();
                    System.arraycopy(buf, 16, bufItem, 0, 16);
                    String strMacAddr = new String(bufItem).trim();
                    System.arraycopy(buf, 56, bufItem, 0, 16);
                    String strSWVer = new String(bufItem).trim();

                    // Two little-endian ints sit at offsets 40 and 44, between the text fields at
                    // 16 and 56.
                    int cardFreeSpace = PIC_Application.byteArrayToInt_Little(buf, 40);
                    int cardTotalSpace = PIC_Application.byteArrayToInt_Little(buf, 44);

                    Log.d("mark0628", "camera info resp " + strModel + "," + strMacAddr + "," + strSWVer + "," + String.valueOf(cardFreeSpace) + "," + String.valueOf(cardTotalSpace));

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            TextView tvModel = findViewById(R.id.tv1806281519);
                            TextView tvMacAddr = findViewById(R.id.tv1806281520);
                            TextView tvWifiSig = findViewById(R.id.tv1806281521);
                            TextView tvCardFree = findViewById(R.id.tv1806281522);
                            TextView tvCardTotal = findViewById(R.id.tv1806281523);

                            tvModel.setText(strModel);
                            tvMacAddr.setText(strMacAddr);
                            tvWifiSig.setText("");
                            tvCardFree.setText(String.valueOf(cardFreeSpace) + " MB");
                            tvCardTotal.setText(String.valueOf(cardTotalSpace) + " MB");

                            ProgressBar pb = findViewById(R.id.pb1806281524);
                            // A height of 0 collapses the bar while keeping it in the layout.
                            ViewGroup.LayoutParams lps = pb.getLayoutParams();
                            lps.height = 0;
                            pb.setLayoutParams(lps);
                        }
                    });

                    // The loop exits after the first matching reply; other message types are
                    // skipped and the loop keeps waiting.
                    break;
                }
            }

            Log.d("mark0607", "ThreadRecvIOCtrlData END ------------------");
        }
    }
}
