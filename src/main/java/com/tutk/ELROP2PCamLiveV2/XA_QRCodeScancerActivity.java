/*
 * Scans a QR code with the back camera and returns its text to the caller in the "uid" extra with
 * RESULT_OK. onCreate checks camera permission and either inflates the scanner into mainLayout at
 * once or asks for permission; a grant runs the same initialisation from the result callback.
 * onResume and onPause start and stop the camera only after the reader view exists, and the first
 * decoded code finishes the activity.
 */
package com.tutk.ELROP2PCamLiveV2;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.PointF;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.dlazaro66.qrcodereaderview.PointsOverlayView;
import com.dlazaro66.qrcodereaderview.QRCodeReaderView;

public class XA_QRCodeScancerActivity extends AppCompatActivity implements
        ActivityCompat.OnRequestPermissionsResultCallback,
        QRCodeReaderView.OnQRCodeReadListener {

    /**
     * Tags the camera request so onRequestPermissionsResult handles only its own answer.
     */
    private static final int MY_PERMISSION_REQUEST_CAMERA = 0;

    private ViewGroup mainLayout;

    private TextView resultTextView;
    private QRCodeReaderView qrCodeReaderView;
    private CheckBox flashlightCheckBox;
    private CheckBox enableDecodingCheckBox;
    private PointsOverlayView pointsOverlayView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_decoder);
        // Fixes the scanner to portrait orientation.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        mainLayout = findViewById(R.id.main_layout);

        int permissionCheck = ActivityCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA);
        if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
            initQRCodeReaderView();
        } else {
            requestCameraPermission();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The reader stays null until permission is granted and initQRCodeReaderView has run; this
        // guard covers resumes before that.
        if (qrCodeReaderView != null) {
            qrCodeReaderView.startCamera();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (qrCodeReaderView != null) {
            qrCodeReaderView.stopCamera();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == MY_PERMISSION_REQUEST_CAMERA) {
            // Exactly one result is expected, because only CAMERA is requested; a denial leaves no
            // reader, so nothing can be scanned.
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Snackbar.make(mainLayout, "Camera permission was granted.", Snackbar.LENGTH_SHORT).show();
                initQRCodeReaderView();

            } else {
                Snackbar.make(mainLayout, "Camera permission request was denied.", Snackbar.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onQRCodeRead(String text, PointF[] points) {
        // The text and overlay points are shown just before the activity finishes and hands the
        // text back as the result.
        resultTextView.setText(text);
        pointsOverlayView.setPoints(points);

        Intent result = new Intent();
        //add data to result
        result.putExtra("uid", text);
        setResult(RESULT_OK, result);
        finish();
    }

    private void requestCameraPermission() {
        // When a rationale is due, the request waits until the user taps OK on an indefinite
        // snackbar; otherwise permission is requested immediately.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.CAMERA)) {
            Snackbar.make(mainLayout, "Camera access is required to display the camera preview.",
                    Snackbar.LENGTH_INDEFINITE).setAction("OK", new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ActivityCompat.requestPermissions(XA_QRCodeScancerActivity.this, new String[]{
                            android.Manifest.permission.CAMERA
                    }, MY_PERMISSION_REQUEST_CAMERA);
                }
            }).show();
        } else {
            Snackbar.make(mainLayout, "Permission is not available. Requesting camera permission.",
                    Snackbar.LENGTH_SHORT).show();
            ActivityCompat.requestPermissions(this, new String[]{
                    android.Manifest.permission.CAMERA
            }, MY_PERMISSION_REQUEST_CAMERA);
        }
    }

    private void initQRCodeReaderView() {
        // Attaching to mainLayout puts the scanner layout inside the existing content, and the
        // child views are looked up from it.
        View content = getLayoutInflater().inflate(R.layout.activity_pic_qr_search, mainLayout, true);

        qrCodeReaderView = content.findViewById(R.id.qrdecoderview);
        resultTextView = content.findViewById(R.id.result_text_view);
        flashlightCheckBox = content.findViewById(R.id.flashlight_checkbox);
        enableDecodingCheckBox = content.findViewById(R.id.enable_decoding_checkbox);
        pointsOverlayView = content.findViewById(R.id.points_overlay_view);

        // Refocuses every 2000 ms; this activity registers itself to receive decoded codes through
        // onQRCodeRead.
        qrCodeReaderView.setAutofocusInterval(2000L);
        qrCodeReaderView.setOnQRCodeReadListener(this);
        qrCodeReaderView.setBackCamera();
        flashlightCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                qrCodeReaderView.setTorchEnabled(isChecked);
            }
        });

        enableDecodingCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                qrCodeReaderView.setQRDecodingEnabled(isChecked);
            }
        });

        // Starts the preview once the listeners are set, so decoding begins even when this runs
        // from the permission callback.
        qrCodeReaderView.startCamera();
    }

}
