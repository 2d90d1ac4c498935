/*
 * Lets the user add a camera by typing it in, scanning a QR code or searching the LAN; a uid
 * returned by a scan or a search is passed on to the keyboard screen as the "uid" extra.
 */
package com.tutk.ELROP2PCamLiveV2;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;

public class PIC_SelectWayAddCameraActivity extends AppCompatActivity {

    /**
     * Both codes lead to the same handling, since onActivityResult does not check requestCode.
     */
    private final int REQUEST_CODE_GETUID_BY_SCAN_BARCODE = 0;
    private final int REQUEST_CODE_GETUID_BY_LAN_SEARCH = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pic_add_camera);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("mark0511", "PIC_SelectWayAddCameraActivity->onActivityResult");

        // A cancelled scan or search adds nothing and stays on this screen.
        if (resultCode != RESULT_OK)
            return ;

        String uid = data.getStringExtra("uid");

        Intent intent = new Intent();
        intent.putExtra("uid", uid);
        intent.setClass(this, PIC_KeyboardAddCameraActivity.class);
        // Opens the same screen as actionKeyboardWay, but with the returned uid attached.
        startActivity(intent);
    }

    public void actionKeyboardWay(View view) {
        Intent intent = new Intent(this, PIC_KeyboardAddCameraActivity.class);
        startActivity(intent);
    }

    public void actionQRScanWay(View view) {
        Intent intent = new Intent(this, XA_QRCodeScancerActivity.class);
        startActivityForResult(intent, REQUEST_CODE_GETUID_BY_SCAN_BARCODE);
    }

    public void actionLanSearchWay(View view) {
        Intent intent = new Intent(this, PIC_LanSearchActivity.class);
        startActivityForResult(intent, REQUEST_CODE_GETUID_BY_LAN_SEARCH);
    }
}
