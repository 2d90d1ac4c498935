/*
 * Runs a live view of one camera connection, identified by the "cid" intent extra, by starting
 * background threads in onStart and interrupting them in onStop. A frame thread receives video and
 * either decodes JPEG frames into an ImageView or feeds H.264 frames to a MediaCodec that renders
 * onto a SurfaceView. A statistics thread prints resolution, frame rate and bitrate once a second
 * from counters that the frame thread increments. Every outgoing control request is a ReqStruct
 * placed on the single queue owned by ThreadSendIOCtrlData, which the UI handlers and the other
 * threads all share. Settings buttons show a progress dialog and queue a query;
 * ThreadRecvIOCtrlData stores the reply, opens a choice dialog, and the chosen value is written
 * into that same array and queued as the set request. Talk and listen audio threads are switched
 * by toggle buttons and never run together.
 */
package com.tutk.ELROP2PCamLiveV2;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Environment;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.tutk.IOTC.ADPCM;
import com.tutk.IOTC.AVAPIs;
import com.tutk.IOTC.IOTCAPIs;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Views, decoder and reply buffers are used from both the UI thread and the worker threads, and
 * worker threads always reach the UI through runOnUiThread. The workers live from onStart to
 * onStop, so coming back to this screen creates fresh thread objects and sends the stream start
 * request again.
 */
public class PIC_LivePlayerActivity extends AppCompatActivity {

    /**
     * Recreated in every onStart. ThreadSendIOCtrlData must exist before any action handler or
     * other thread queues a request, because they all reference mSendIOCtrlDataThread directly.
     */
    private ThreadPeriodicInspection mPeriodicInspectionThread;
    private ThreadSendIOCtrlData mSendIOCtrlDataThread;
    private ThreadRecvFrameData mRecvFrameDataThread;
    private ThreadRecvIOCtrlData mRecvIOCtrlDataThread;
    /**
     * Both audio threads are null while idle; actionSpeak and actionListen use null as the off
     * state of their toggles.
     */
    private ThreadSendAudioData mSendAudioDataThread;
    private ThreadRecvAudioData mRecvAudioDataThread;

    /**
     * Created in surfaceCreated and set to null in surfaceDestroyed. The frame thread checks for
     * null before each H.264 frame, so frames that arrive while no surface exists are counted in
     * the statistics but not decoded.
     */
    private MediaCodec mediaCodec;
    private ImageView ivMJPEG;
    private SurfaceView svH264;

    /**
     * Last reply payloads from the camera, written by ThreadRecvIOCtrlData and then reused as the
     * payload of the matching set request. A dialog edit therefore changes only the bytes it
     * writes and sends the rest of the reply back as received.
     */
    private byte[] respNightVision = null;
    private byte[] respVideoFlip = null;
    private byte[] respRecordMode = null;
    private byte[] respEnvironment = null;
    private byte[] respImageLevel = null;
    /**
     * Copied from the tag of the pressed view in actionImageLevel and compared with "12345" or
     * "135" when the quality reply arrives, to choose which list dialog to show.
     */
    private String respImageLevelFlag = null;
    /**
     * Holds only the most recent dialog; each reply handler dismisses whatever this points to
     * before it shows its choice list.
     */
    private ProgressDialog progressDialog;

    // state of two kinds decoder
    private int surfaceViewStatus = 0; // 0:unknown; otherwise width*height of decoded video
    /**
     * Set to 1 once, by checkImageView on the first JPEG frame, and never reset. From then on
     * actionCapture takes the bitmap path whenever no H.264 output has been laid out.
     */
    private int imageViewStatus = 0;   // 0:unused; 1:using;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // keep screen on
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // load layout content of this activity
        setContentView(R.layout.activity_pic_live_player);

        // force vertical screen
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // find widgets of layout
        ivMJPEG = findViewById(R.id.iv1805241412);
        // Both views sit in one FrameLayout. checkImageView decides which one is on top with
        // bringToFront, and checkSurfaceView changes the SurfaceView's margins.
        svH264 = findViewById(R.id.sv1805281032);


        /**
         * Create instance for h264 decoder (MediaCodec)
         */
        svH264.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {

                Log.d("mark0528", "surfaceCreated");

                // Width and height are given as 0 because the real size is known only after
                // decoding; ThreadRecvFrameData later reads it from getOutputFormat.
                MediaFormat mediaFormat = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 0, 0);
                try {
                    // If no AVC decoder can be created, mediaCodec stays null and the frame thread
                    // skips every H.264 frame.
                    mediaCodec = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }
                // The decoder renders straight to this surface, so output is shown with
                // releaseOutputBuffer(index, true) and is never copied into Java memory for
                // display.
                mediaCodec.configure(mediaFormat, svH264.getHolder().getSurface(), null, 0);
                mediaCodec.start();
                Log.d("mark0628", "mediaCodec start");
            }

            @Override
            public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {

                Log.d("mark0716", "surfaceChanged");
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder surfaceHolder) {

                Log.d("mark0528", "surfaceDestroyed");

                // Stopping, releasing and nulling here stops the frame thread from feeding a
                // decoder whose surface is gone; the next surfaceCreated makes a new one. An
                // exception thrown while that thread is in the middle of a decoder call during
                // this switch is caught and logged in its loop. No decoder exists when its
                // creation failed.
                if (mediaCodec != null) {
                    mediaCodec.stop();
                    mediaCodec.release();
                    mediaCodec = null;
                }
                Log.d("mark0628", "mediaCodec.stop()");
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // add buttons to ActionBar
        // via Menu object and navigation_live_player.xml
        getMenuInflater().inflate(R.menu.navigation_live_player, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // intent to PIC_CameraSettingsActivity (camera_settings)
        if (item.getItemId() == R.id.item1805151446) {
            Intent intent = new Intent(this, PIC_CameraSettingsActivity.class);
            // The same connection id is forwarded so the settings screen works on the same camera;
            // -1 marks a missing extra.
            intent.putExtra("cid", getIntent().getIntExtra("cid", -1));
            startActivity(intent);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart() {
        super.onStart();

        /**
         * Create new thread objects and do some basic setup
         *
         * ThreadPeriodicInspection = show fps / bitrate / resolution each second
         * ThreadSendIOCtrlData = send queued IO control requests
         * ThreadRecvFrameData = receive and decode video frames
         * ThreadRecvIOCtrlData = receive IO control responses
         */
        mPeriodicInspectionThread = new ThreadPeriodicInspection();
        // Started first so the frame thread, which receives it as delegate, has counters ready to
        // increment.
        mPeriodicInspectionThread.start();

        mSendIOCtrlDataThread = new ThreadSendIOCtrlData();
        // Every thread reads the same "cid" extra with -1 as default. The receive and audio
        // threads end at once when it is below 0.
        mSendIOCtrlDataThread.cid = getIntent().getIntExtra("cid", -1);
        mSendIOCtrlDataThread.start();

        mRecvFrameDataThread = new ThreadRecvFrameData();
        mRecvFrameDataThread.cid = getIntent().getIntExtra("cid", -1);
        // delegate receives the frame count, byte sum and resolution text; delegate2 is the queue
        // the frame thread uses to send its stream start and stop requests.
        mRecvFrameDataThread.delegate = mPeriodicInspectionThread;
        mRecvFrameDataThread.delegate2 = mSendIOCtrlDataThread;
        mRecvFrameDataThread.start();

        mRecvIOCtrlDataThread = new ThreadRecvIOCtrlData();
        mRecvIOCtrlDataThread.cid = getIntent().getIntExtra("cid", -1);
        // This is the only reader of control replies. Without it the settings buttons leave their
        // progress dialog on screen and no choice list appears.
        mRecvIOCtrlDataThread.start();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // stop all thread
        mPeriodicInspectionThread.interrupt();
        mRecvFrameDataThread.interrupt();
        mRecvIOCtrlDataThread.interrupt();
        if (mRecvAudioDataThread != null) {
            mRecvAudioDataThread.interrupt();
            mRecvAudioDataThread = null;
        }
        if (mSendAudioDataThread != null) {
            mSendAudioDataThread.interrupt();
            mSendAudioDataThread = null;
        }

        // delay so the other threads can queue their stop requests before the sender stops
        try {
            Thread.sleep(1000);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Interrupting the sender last lets it still send the stop requests that the frame and
        // audio threads add as they leave their loops, if they do so within the one-second wait.
        mSendIOCtrlDataThread.interrupt();
    }



    public void actionPtzUp(View view) {

        // show button animation
        ImageButton imageButton = findViewById(R.id.ib1807171555);
        Animation animation = AnimationUtils.loadAnimation(this, R.anim.animation_scale);
        imageButton.startAnimation(animation);

        // add IOCtrlRequest to queue
        ReqStruct rs = new ReqStruct();
        // Each direction button queues type 0x1001 with an 8-byte payload that differs only in its
        // first byte: 0x01, 0x02, 0x03 or 0x06 across the four handlers. ThreadSendIOCtrlData
        // sends a second 0x1001 with first byte 0x00 one second later, so one tap gives one timed
        // movement.
        rs.type = 0x1001;
        rs.data = new byte[] {0x01, 0x10, 0, 0, 0, 0, 0, 0};
        mSendIOCtrlDataThread.reqQueue.add(rs);
    }

    public void actionPtzDown(View view) {

        // show button animation
        ImageButton imageButton = findViewById(R.id.ib1807171556);
        Animation animation = AnimationUtils.loadAnimation(this, R.anim.animation_scale);
        imageButton.startAnimation(animation);

        // add IOCtrlRequest to queue
        ReqStruct rs = new ReqStruct();
        rs.type = 0x1001;
        rs.data = new byte[] {0x02, 0x10, 0, 0, 0, 0, 0, 0};
        mSendIOCtrlDataThread.reqQueue.add(rs);
    }

    public void actionPtzLeft(View view) {

        // show button animation
        ImageButton imageButton = findViewById(R.id.ib1807171557);
        Animation animation = AnimationUtils.loadAnimation(this, R.anim.animation_scale);
        imageButton.startAnimation(animation);

        // add IOCtrlRequest to queue
        ReqStruct rs = new ReqStruct();
        rs.type = 0x1001;
        // The first byte 0x03 sets this direction apart; the second byte 0x10 is the same for all
        // four buttons and for the follow-up request.
        rs.data = new byte[] {0x03, 0x10, 0, 0, 0, 0, 0, 0};
        mSendIOCtrlDataThread.reqQueue.add(rs);
    }

    public void actionPtzRight(View view) {

        // show button animation
        ImageButton imageButton = findViewById(R.id.ib1807171558);
        Animation animation = AnimationUtils.loadAnimation(this, R.anim.animation_scale);
        imageButton.startAnimation(animation);

        // add IOCtrlRequest to queue
        ReqStruct rs = new ReqStruct();
        rs.type = 0x1001;
        rs.data = new byte[] {0x06, 0x10, 0, 0, 0, 0, 0, 0};
        mSendIOCtrlDataThread.reqQueue.add(rs);
    }

    public void actionSpeak(View view) {
        Log.d("mark0717", "actionSpeak() toggle");
        ImageButton imageButton = findViewById(R.id.ib1807171352);
        if (mSendAudioDataThread == null) {

            // check recording audio permission -> start Thread for speaking
            int permission = getPackageManager().checkPermission(Manifest.permission.RECORD_AUDIO, "com.tutk.Elro");
            Log.d("mark0717", "record audio permission check: " + Integer.toString(permission));
            // When permission is missing the system prompt is shown and this handler returns
            // without starting the thread, so the talk toggle stays off until it is pressed again.
            if (permission != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.RECORD_AUDIO}, 0);
                return;
            }

            // stop listen first
            if (mRecvAudioDataThread != null)
                actionListen(null);

            // start send audio data thread
            mSendAudioDataThread = new ThreadSendAudioData();
            // Talk and listen exclude each other: each toggle calls the other one with a null view
            // to switch it off. This works because neither toggle reads its view argument.
            mSendAudioDataThread.cid = getIntent().getIntExtra("cid", -1);
            mSendAudioDataThread.sid = getIntent().getIntExtra("sid", -1);
            mSendAudioDataThread.start();

            // show microphone animation
            Animation animation = AnimationUtils.loadAnimation(this, R.anim.animation_rotate);
            animation.setInterpolator(new LinearInterpolator());
            imageButton.startAnimation(animation);
        }
        else {

            // stop send audio data thread
            mSendAudioDataThread.interrupt();
            // interrupt only asks the thread to leave its loop; the thread itself stops the
            // server, queues the stop request and stops recording once its current read returns.
            mSendAudioDataThread = null;

            // stop send animation
            imageButton.clearAnimation();
        }
    }

    public void actionListen(View view) {
        Log.d("mark0525", "actionListen start /////////");

        ImageButton imageButton = findViewById(R.id.ib1807171126);
        if (mRecvAudioDataThread == null) {

            // stop speak first
            if (mSendAudioDataThread != null)
                actionSpeak(null);

            // start Thread
            mRecvAudioDataThread = new ThreadRecvAudioData();
            mRecvAudioDataThread.cid = getIntent().getIntExtra("cid", -1);
            // The listen thread queues its start and stop requests on the shared sender queue
            // through this reference.
            mRecvAudioDataThread.delegate2 = mSendIOCtrlDataThread;
            mRecvAudioDataThread.start();

            // show animation
            Animation animation = AnimationUtils.loadAnimation(this, R.anim.animation_rotate);
            animation.setInterpolator(new LinearInterpolator());
            imageButton.startAnimation(animation);
        }
        else {

            // stop ThreadRecvAudio
            mRecvAudioDataThread.interrupt();
            mRecvAudioDataThread = null;

            // stop animation
            imageButton.clearAnimation();
        }
    }

    public void actionCapture(View view) {
        Log.d("mark0716", "actionCapture(" + surfaceViewStatus + ")");
        // H.264 capture only sets a flag that the frame thread reads on its next decoded output
        // frame, while JPEG capture is taken here from the ImageView's drawing cache. Checking
        // surfaceViewStatus first means that once H.264 output has been laid out, the flag path
        // wins even if JPEG frames were seen before.
        if (surfaceViewStatus != 0) {
            mRecvFrameDataThread.isNeedCapture = true;
        }
        else if (imageViewStatus != 0) {

            // store current bitmap to file
            ivMJPEG.buildDrawingCache(true);
            // The drawing cache is enabled just long enough to read the current bitmap and
            // disabled again right after.
            Bitmap catched = ivMJPEG.getDrawingCache(true);
            ivMJPEG.buildDrawingCache(false);

            // save to file
            saveCaptureToFile(catched);
        }
        else {

            // Camera not ready
            Snackbar.make(view, getString(R.string.warn_camera_not_ready), Snackbar.LENGTH_LONG).show();
        }
    }

    public void actionNightVision(View view) {
        Log.d("mark0718", "actionNightVision()");

        // ShowRoundProcessDialog
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("loading...");
        progressDialog.show();

        /** Send IOCTRL **/
        // commandNo 0xF029
        ReqStruct rs = new ReqStruct();
        // The query is sent with 12 zero bytes; the reply arrives as type 0xf030 and opens
        // showNightVision.
        rs.type = 0xF029;
        rs.data = new byte[12];
        mSendIOCtrlDataThread.reqQueue.add(rs);
    }

    public void actionVideoFlip(View view) {
        Log.d("mark0718", "actionVideoFlip");

        // ShowRoundProcessDialog
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("loading...");
        progressDialog.show();
        // end

        /** Send IOCTRL **/
        // commandNo 0x0372
        ReqStruct rs = new ReqStruct();
        // Queries the flip setting with 8 zero bytes; the 0x0373 reply opens showVideoFlip.
        rs.type = 0x0372;
        rs.data = new byte[8];
        mSendIOCtrlDataThread.reqQueue.add(rs);
    }

    public void actionVideoRecord(View view) {
        Log.d("mark0718", "actionVideoRecord()");

        // ShowRoundProcessDialog
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("loading...");
        progressDialog.show();
        // end

        /** Send IOCTRL **/
        // commandNo 0x0312
        ReqStruct rs = new ReqStruct();
        // Queries with 8 zero bytes; the 0x0313 reply opens showRecordMode.
        rs.type = 0x0312;
        rs.data = new byte[8];
        mSendIOCtrlDataThread.reqQueue.add(rs);
    }

    public void actionEnviroment(View view) {
        Log.d("mark0718", "actionHz()");

        // ShowRoundProcessDialog
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("loading...");
        progressDialog.show();
        // end

        /** Send IOCTRL **/
        // commandNo 0x0362
        ReqStruct rs = new ReqStruct();
        // Queries with 8 zero bytes; the 0x0363 reply opens showEnvironmentMode.
        rs.type = 0x0362;
        rs.data = new byte[8];
        mSendIOCtrlDataThread.reqQueue.add(rs);
    }

    public void actionImageLevel(View view) {
        // The pressed view must carry a tag, since toString is called on it; "12345" or "135"
        // decides which quality list the 0x0323 reply opens.
        Log.d("mark0607", "actionImageLevel " + view.getTag());

        // set flag
        respImageLevelFlag = view.getTag().toString();

        // ShowRoundProcessDialog
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("loading...");
        progressDialog.show();

        /** Send IOCTRL **/
        // commandNo 0x0322
        ReqStruct rs = new ReqStruct();
        // One query type serves both list styles; only the stored flag differs between them.
        rs.type = 0x0322;
        rs.data = new byte[8];
        mSendIOCtrlDataThread.reqQueue.add(rs);
    }

    private void showNightVision() {

        // convert to int
        int mode = PIC_Application.byteArrayToInt_Little(respNightVision, 0);
        // The reply holds two little-endian ints: mode at offset 0 and the light flag at offset 4.
        int linkLight = PIC_Application.byteArrayToInt_Little(respNightVision, 4);

        // set checkedItem
        int checkedItem = -1;
        // Example: mode 1 with light flag 0 preselects item 1. A mode other than 0 or 1 leaves
        // checkedItem at -1, so no item is preselected.
        if (mode == 1 && linkLight == 1) checkedItem = 2;
        else if (mode == 1 && linkLight == 0) checkedItem = 1;
        else if (mode == 0) checkedItem = 0;

        final String[] items = new String[] {
                "Automatic",
                "Manually:Off",
                "Manually:On"
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Night Vision Mode");
        builder.setSingleChoiceItems(items, checkedItem, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                Log.d("mark0607", "request set new night version mode " + items[which]);

                // Choosing item 0 writes only the mode int and keeps bytes 4 to 7 as the camera
                // last reported them.
                if (which == 0) System.arraycopy(PIC_Application.intToByteArray_Little(0), 0, respNightVision, 0, 4);
                if (which == 1) {
                    System.arraycopy(PIC_Application.intToByteArray_Little(1), 0, respNightVision, 0, 4);
                    System.arraycopy(PIC_Application.intToByteArray_Little(0), 0, respNightVision, 4, 4);
                }
                if (which == 2) {
                    System.arraycopy(PIC_Application.intToByteArray_Little(1), 0, respNightVision, 0, 4);
                    System.arraycopy(PIC_Application.intToByteArray_Little(1), 0, respNightVision, 4, 4);
                }

                // commandNo 0xF031
                ReqStruct rs = new ReqStruct();
                rs.type = 0xF031;
                // The whole 48-byte reply buffer is sent back as the set payload, with at most its
                // first eight bytes changed. Each click queues one request, and the dialog stays
                // open until "Ok".
                rs.data = respNightVision;
                mSendIOCtrlDataThread.reqQueue.add(rs);
            }
        });
        builder.setNegativeButton("Ok", null);
        builder.show();
    }

    private void showRecordMode() {

        // convert to int
        int recordMode = PIC_Application.byteArrayToInt_Little(respRecordMode, 4);

        // set checkedItem
        int checkedItem = -1;
        // Example: a reported id of 0 preselects item 2, "Don't record"; an id outside 0 to 2
        // preselects nothing.
        if      (recordMode == 0) checkedItem = 2;
        else if (recordMode == 1) checkedItem = 1;
        else if (recordMode == 2) checkedItem = 0;

        final String[] items = new String[] {
                "Record when alarm",
                "Record all the time",
                "Don't record"
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Video Record Mode");
        builder.setSingleChoiceItems(items, checkedItem, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                Log.d("mark0607", "request set new video record mode " + items[which]);

                // items are listed in reverse order of the record mode ids
                System.arraycopy(PIC_Application.intToByteArray_Little(2 - which), 0, respRecordMode, 4, 4);

                // commandNo 0x0310
                ReqStruct rs = new ReqStruct();
                // Example: picking item 0 writes 2 - 0 = 2 at offset 4, the same id that
                // preselects item 0 when the reply is read.
                rs.type = 0x0310;
                rs.data = respRecordMode;
                mSendIOCtrlDataThread.reqQueue.add(rs);

            }
        });
        builder.setNegativeButton("Ok", null);
        builder.show();
    }

    private void showVideoFlip() {

        // convert to int
        int videoFlip = respVideoFlip[4];

        final String[] items = new String[] {
                "Normal",
                "Vertical Flip",
                "Horizontal Flip",
                "Vertical and Horizontal Flip"
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Video Flip");
        builder.setSingleChoiceItems(items, videoFlip, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                Log.d("mark0607", "request set new video flip mode " + items[which]);

                // Only byte 4 changes; the other seven reply bytes are sent back as received.
                respVideoFlip[4] = (byte) which;

                // commandNo 0x0370
                ReqStruct rs = new ReqStruct();
                rs.type = 0x0370;
                rs.data = respVideoFlip;
                mSendIOCtrlDataThread.reqQueue.add(rs);
            }
        });
        builder.setNegativeButton("Ok", null);
        builder.show();
    }

    private void showEnvironmentMode() {

        // convert to int
        int environment = respEnvironment[4];

        final String[] items = new String[] {
                "50Hz",
                "60Hz",
                "Outdoor"
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Environment Mode");
        // Byte 4 of the reply is used as the preselected index into the three entries.
        builder.setSingleChoiceItems(items, environment, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                Log.d("mark0607", "request set new Environment mode " + items[which]);

                // Writing which into byte 4 keeps the same index encoding that is used when
                // reading the reply.
                respEnvironment[4] = (byte) which;

                // commandNo 0x0360
                ReqStruct rs = new ReqStruct();
                rs.type = 0x0360;
                rs.data = respEnvironment;

                mSendIOCtrlDataThread.reqQueue.add(rs);
            }
        });
        builder.setNegativeButton("Ok", null);
        builder.show();
    }


    private void showImageQualityList12345(int quality) {

        final String[] items = new String[] {
                "Max",
                "High",
                "Mid",
                "Low",
                "Min"
        };

        int currentChoice = -1;
        // Levels 1 to 5 map to items 0 to 4. Example: level 3 preselects "Mid", and clicking it
        // writes 2 + 1 = 3 back into byte 4.
        if (quality >= 1 && quality <= 5)
            currentChoice = quality - 1;

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Image Quality Level");
        builder.setSingleChoiceItems(items, currentChoice, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                Log.d("mark0607", "request set new imageQualityLevel " + items[which]);

                // set changed level value to byte array
                respImageLevel[4] = (byte) (which + 1);

                // commandNo 0x0320
                ReqStruct rs = new ReqStruct();
                rs.type = 0x0320;
                // This buffer is as long as the 0x0323 reply was, and its full length is sent.
                rs.data = respImageLevel;

                mSendIOCtrlDataThread.reqQueue.add(rs);
            }
        });
        builder.setNegativeButton("Ok", null);
        builder.show();
    }

    private void showImageQualityList135(int quality) {

        int currentChoice = -1;
        // Only odd levels appear in this list, so a reported level of 2 or 4 preselects nothing.
        if      (quality == 1) currentChoice = 0;
        else if (quality == 3) currentChoice = 1;
        else if (quality == 5) currentChoice = 2;

        final String[] items = new String[] {
                "HD",
                "SD",
                "Smooth"
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Image Quality Level");
        builder.setSingleChoiceItems(items, currentChoice, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                Log.d("mark0607", "request set new imageQualityLevel " + items[which]);

                // set changed level value to byte array
                respImageLevel[4] = (byte) (which * 2 + 1);

                // commandNo 0x0320
                ReqStruct rs = new ReqStruct();
                // Example: item 1, "SD", writes 1 * 2 + 1 = 3, the level that preselects it when
                // the reply is read back.
                rs.type = 0x0320;
                rs.data = respImageLevel;
                mSendIOCtrlDataThread.reqQueue.add(rs);
            }
        });
        builder.setNegativeButton("Cancel", null);
        builder.show();
    }

    public void checkSurfaceView(int width, int height) {

        // Returns at once when the layout already matches this pixel count, so the check costs one
        // multiply per frame. Only the product is compared, so 1280x720 and 720x1280 count as the
        // same size.
        if (surfaceViewStatus == (height * width)) {
            return;
        }

        int currentSvSize = width * height;
        if (surfaceViewStatus != currentSvSize) {

            // calculate new layout
            int maxWidth    = svH264.getMeasuredWidth();
            int maxHeight   = svH264.getMeasuredHeight();

            // video wider than the view: keep aspect ratio with top and bottom margins
            if (width * maxHeight > height * maxWidth) {
                // Example with 1280x720 video in a 1080x1920 view: 1280*1920 = 2457600 exceeds
                // 720*1080 = 777600, so the new height is 1080*720/1280 = 607 after integer
                // division.
                int newSurfaceHeight = maxWidth * height / width;
                Log.d("mark0528", "new SurfaceHeight = " + String.valueOf(newSurfaceHeight) );
                // Continuing the example, (1920 - 607) / 2 = 656 pixels of margin above and below
                // centre the picture.
                int padding = (maxHeight - newSurfaceHeight) / 2;
                // The params object is changed on this worker thread, but the change takes effect
                // only when setLayoutParams runs on the UI thread.
                final FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) svH264.getLayoutParams();
                layoutParams.setMargins(0, padding, 0, padding);

                // set new layout
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        svH264.setLayoutParams(layoutParams);
                        Log.d("mark0528", "set new layout");
                    }
                });

                // Recorded at once rather than when the layout is applied, so later frames of the
                // same size return early.
                surfaceViewStatus = currentSvSize;
            }
        }
    }

    public void checkImageView() {

        // Called from the frame thread for every JPEG frame but acts only once. The stats TextView
        // is brought to front after the ImageView so the statistics stay visible above the
        // picture.
        if (imageViewStatus == 0) {
            imageViewStatus = 1;
            runOnUiThread(new Runnable() {

                @Override
                public void run() {

                    // bring view to front
                    ivMJPEG.bringToFront();
                    findViewById(R.id.tv1805161345).bringToFront();
                }
            });
        }
    }

    private void saveCaptureToFile(Bitmap bmp) {
        // A JPEG named by the time, in the app's external pictures folder.
        File file = new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES), System.currentTimeMillis() + ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
            Log.d("mark0716", "capture saved to " + file);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }





    /**
     * One queued control request: the command type passed to avSendIOCtrl and a payload whose full
     * length is sent.
     */
    public class ReqStruct {

        int type;
        byte[] data;
    }

    /**
     * Only consumer of reqQueue: it sends one request per pass and polls every 200 ms while the
     * queue is empty.
     */
    private class ThreadSendIOCtrlData extends Thread {

        public int cid;
        /**
         * Filled by the UI thread and by the frame and audio threads and emptied from the front
         * here, so requests go out in the order they were added; synchronized, because those
         * threads use it at the same time.
         */
        public List<ReqStruct> reqQueue =
                Collections.synchronizedList(new ArrayList<ReqStruct>());

        @Override
        public void run() {
            super.run();
            Log.d("mark0607", "ThreadSendIOCtrlData START ----------------");

            while(!Thread.currentThread().isInterrupted()) {

                // check queue
                if (!reqQueue.isEmpty()) {
                    // remove(0) takes the oldest request first.
                    ReqStruct rs = reqQueue.remove(0);
                    int ret = AVAPIs.avSendIOCtrl(
                            cid,
                            rs.type,
                            rs.data,
                            rs.data.length);
                    Log.d("mark0607", "avSendIOCtr 0x" + Integer.toHexString(rs.type) + " -> " + String.valueOf(ret));

                    // send stop if need
                    if (rs.type == 0x1001) {
                        // No other queued request is sent during this one-second wait. An
                        // interrupt during the sleep ends the thread without sending the
                        // follow-up.
                        try {
                            Thread.sleep(1000);
                        } catch (Exception e) {
                            e.printStackTrace();
                            break;
                        }
                        int ret2 = AVAPIs.avSendIOCtrl(
                                cid,
                                0x1001,
                                new byte[] {0x00, 0x10, 0, 0, 0, 0, 0, 0},
                                8);
                        Log.d("mark0607", "avSendIOCtr 0x1001 stop -> " + String.valueOf(ret2));
                    }
                }


                // wait for something to send, and sleep to release CPU
                if (reqQueue.isEmpty()) {
                    // The queue is checked again after sending, so the loop goes straight on while
                    // requests are waiting and sleeps only once it has drained.
                    Log.d("mark0607", "avSendIOCtr wait");
                    try {
                        Thread.sleep(200);
                    } catch (Exception e) {
                        e.printStackTrace();
                        break;
                    }
                }
            }

            Log.d("mark0607", "ThreadSendIOCtrlData END ------------------");
        }
    }

    /**
     * Waits up to 1000 ms per call for a control reply, with ret as the byte count, and dispatches
     * on the message type to store the payload and open the matching dialog on the UI thread.
     */
    private class ThreadRecvIOCtrlData extends Thread {
        public int cid;

        @Override
        public void run() {
            super.run();

            // check cid
            if (cid < 0) {
                Log.d("mark0525", "ThreadRecvFrameData cancel with wrong cid: " + String.valueOf(cid));
                return;
            }
            Log.d("mark0607", "ThreadRecvIOCtrlData START ----------------");

            // prepare buffer
            int[]   avIOCtrlMsgType = new int[1];
            byte[]  ioCtrlBuffer    = new byte[1024];

            // start listen
            int ret;
            while(!Thread.currentThread().isInterrupted()) {

                // A negative ret makes the loop back off one second before the next call; a ret of
                // 0 does nothing.
                ret = AVAPIs.avRecvIOCtrl(
                        cid,
                        avIOCtrlMsgType,
                        ioCtrlBuffer,
                        1024,
                        1000);
                Log.d("mark0607", "avRecvIOCtrl -> ret " + String.valueOf(ret));

                // handle err
                if (ret < 0) {

                    // sleep
                    try {
                        Thread.sleep(1000);
                    } catch (Exception e) {
                        e.printStackTrace();
                        break;
                    }
                }

                // handle response data
                if (ret > 0) {

                    // binding Resp
                    if (avIOCtrlMsgType[0] == 0x0323) {
                        // Copies exactly ret bytes, so respImageLevel's length follows the reply,
                        // while the other replies are copied at fixed lengths.
                        respImageLevel = new byte[ret];
                        System.arraycopy(ioCtrlBuffer, 0, respImageLevel, 0, ret);
                        // Byte 4 is read as a signed byte, captured by the Runnable and passed as
                        // the level to the list dialog.
                        int imageLevelId = ioCtrlBuffer[4];
                        Log.d("mark0607", "recv video quality resp " + Integer.toString(imageLevelId));

                        // Dialogs must be created on the UI thread. The flag from actionImageLevel
                        // picks the list, and any other flag shows nothing after the progress
                        // dialog closes.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (progressDialog != null)
                                    progressDialog.dismiss();

                                // recheck flag
                                if (respImageLevelFlag.equals("12345"))
                                    showImageQualityList12345(imageLevelId);
                                if (respImageLevelFlag.equals("135"))
                                    showImageQualityList135(imageLevelId);
                            }
                        });
                    }
                    if (avIOCtrlMsgType[0] == 0x0363) {
                        // Copies a fixed 8 bytes whatever ret is; showEnvironmentMode reads byte 4
                        // of this copy.
                        respEnvironment = new byte[8];
                        System.arraycopy(ioCtrlBuffer, 0, respEnvironment, 0, 8);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (progressDialog != null)
                                    progressDialog.dismiss();
                                showEnvironmentMode();
                            }
                        });
                    }
                    if (avIOCtrlMsgType[0] == 0x0373) {
                        respVideoFlip = new byte[8];
                        System.arraycopy(ioCtrlBuffer, 0, respVideoFlip, 0, 8);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (progressDialog != null)
                                    progressDialog.dismiss();
                                showVideoFlip();
                            }
                        });
                    }
                    if (avIOCtrlMsgType[0] == 0x0313) {
                        // 12 bytes are kept because the 0x0310 set request sends the whole array
                        // back with only offset 4 changed.
                        respRecordMode = new byte[12];
                        System.arraycopy(ioCtrlBuffer, 0, respRecordMode, 0, 12);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (progressDialog != null)
                                    progressDialog.dismiss();
                                showRecordMode();
                            }
                        });
                    }

                    // binding Resp
                    if (avIOCtrlMsgType[0] == 0xf030) {
                        // 48 bytes are kept and later sent back whole as the 0xF031 payload.
                        respNightVision = new byte[48];
                        System.arraycopy(ioCtrlBuffer, 0, respNightVision, 0, 48);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (progressDialog != null)
                                    progressDialog.dismiss();
                                showNightVision();
                            }
                        });
                    }

                }
            }

            Log.d("mark0607", "ThreadRecvIOCtrlData END ------------------");
        }
    }

    /**
     * Plays the camera's audio. It queues 0x0300 at start, decodes each received frame whose codec
     * id is 0x8b into an AudioTrack, and after an interrupt queues 0x0301 and releases the track.
     */
    private class ThreadRecvAudioData extends Thread {
        public int cid;
        public ThreadSendIOCtrlData delegate2;

        @Override
        public void run() {
            super.run();

            Log.d("mark0525", "ThreadRecvAudioData start /////////////");

            // check cid
            if (cid < 0) {
                Log.d("mark0525", "ThreadRecvFrameData cancel with wrong cid: " + String.valueOf(cid));
                return;
            }

            // send request command 0x0300
            ReqStruct reqStruct = new ReqStruct();
            reqStruct.type = 0x0300;
            reqStruct.data = new byte[8];
            // The start request goes through the sender queue, so it reaches the camera only after
            // the requests already waiting there.
            delegate2.reqQueue.add(reqStruct);

            // reset decoder
            ADPCM.ResetADPCMDecoder();

            // create AudioTrack instance
            int intSize = AudioTrack.getMinBufferSize(8000, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
            Log.d("mark0525", "minBufferSize " + String.valueOf(intSize));
            // The size from getMinBufferSize is only logged. The track is created with a fixed
            // 640-byte buffer, one decoded frame, at 8000 Hz mono 16-bit.
            AudioTrack audioTrack = new AudioTrack(
                    AudioManager.STREAM_VOICE_CALL,
                    8000,
                    AudioFormat.CHANNEL_OUT_MONO,
                    AudioFormat.ENCODING_PCM_16BIT,
                    640,
                    AudioTrack.MODE_STREAM);
            audioTrack.play();

            // prepare buffer
            byte[] adpcmBuffer  = new byte[320];    // input
            // The sizes follow a 4:1 ratio: 160 encoded bytes decode to 640 PCM bytes, which is
            // 320 samples or 40 ms at 8000 Hz.
            byte[] pcmBuffer    = new byte[640];    // output
            byte[] avFrameInfo  = new byte[24];
            int[]  avFrameIndex = new int[1];

            // start loop
            int ret;
            while (!Thread.currentThread().isInterrupted()) {

                // A 320-byte buffer is offered, but only its first 160 bytes are decoded below.
                ret = AVAPIs.avRecvAudioData(
                        cid,
                        adpcmBuffer,
                        320,
                        avFrameInfo,
                        24,
                        avFrameIndex);
                Log.d("mark0525", "avRecvAudioData -> " + String.valueOf(ret));

                // handle err
                if (ret < 0) {
                    try {
                        Thread.sleep(200);
                    } catch (Exception e) {
                        e.printStackTrace();
                        break;
                    }
                }

                // get frame
                if (ret > 0) {

                    // handle audio info
                    short codecId = PIC_Application.byteArrayToShort_Little(avFrameInfo, 0);
                    byte adpcmSample = avFrameInfo[2];
                    Log.d("mark0525", "FrmNo:" + String.valueOf(avFrameIndex[0]) + ", codec_id:0x" + Integer.toHexString(codecId) + ", frame_type:" + String.valueOf(adpcmSample));


                    // handle audio data
                    if (codecId == 0x8b) {
                        // Always decodes 160 bytes, whatever ret was. The decoder state reset at
                        // start carries over between frames, so frames have to be decoded in
                        // order.
                        ADPCM.DecodeADPCM(adpcmBuffer, 160, pcmBuffer);
                        audioTrack.write(pcmBuffer, 0, 640);
                    }
                }
            }

            // request stop
            ReqStruct resStruct = new ReqStruct();
            // Reached whenever the loop ends, by interrupt or by an interrupted sleep, so the stop
            // request is queued while the sender may still be running.
            resStruct.type = 0x0301;
            resStruct.data = new byte[8];
            delegate2.reqQueue.add(resStruct);
            audioTrack.stop();
            audioTrack.release();
            Log.d("mark0525", "ThreadRecvAudioData stop  =============");
        }
    }

    /**
     * Talk path: gets a free channel on sid, announces it to the camera with 0x0350, and starts an
     * AV server on it. It then records microphone PCM, encodes it and sends it until interrupted,
     * and finishes with avServStop and 0x0351.
     */
    private class ThreadSendAudioData extends Thread {
        public int cid;
        public int sid;

        @Override
        public void run() {
            super.run();
            Log.d("mark0717", "ThreadSendAudioData start ----------");

            // check cid
            if (cid < 0) {
                Log.d("mark0525", "ThreadSendAudioData cancel with wrong cid: " + String.valueOf(cid));
                return;
            }

            int tmpID = IOTCAPIs.IOTC_Session_Get_Free_Channel(sid);
            if (tmpID < 0) {
                Log.d("mark0717", "ThreadSendAudioData cancel with wrong tmpID: " + String.valueOf(tmpID));
                return;
            }

            byte[] account = new byte[8];
            // The channel id fills the first four bytes, little-endian; the other four stay zero.
            System.arraycopy(PIC_Application.intToByteArray_Little(tmpID), 0, account, 0, 4);

            // start
            ReqStruct reqStruct = new ReqStruct();
            reqStruct.type = 0x0350;
            reqStruct.data = account;
            // Queued before avServStart is called, so the sender can deliver the announcement
            // while the server is starting.
            mSendIOCtrlDataThread.reqQueue.add(reqStruct);

            // start avServer
            int audioCid = AVAPIs.avServStart(sid, null, null, 20, 0, tmpID);
            // A negative result ends the thread before any recording starts.
            if (audioCid < 0) {
                Log.d("mark0717", "ThreadSendAudioData cancel with wrong aid: " + String.valueOf(audioCid));
                return;
            }

            // 8000 Hz mono 16-bit with a 640-byte buffer, the same size as the reads below.
            AudioRecord audioRecord = new AudioRecord(
                    MediaRecorder.AudioSource.MIC,
                    8000,
                    AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT,
                    640
            );
            audioRecord.startRecording();

            // prepare buffer
            byte[] buf_pcm      = new byte[640];
            byte[] buf_adpcm    = new byte[160];

            ADPCM.ResetADPCMEncoder();

            // send
            byte[] frameInfo = new byte[16];
            // Only the low two bytes of little-endian 0x8b are copied, putting the same codec id
            // at offset 0 that the listen thread checks. Byte 2 is set to 0x02 and the rest stays
            // zero for every frame.
            System.arraycopy(PIC_Application.intToByteArray_Little(0x8b), 0, frameInfo, 0, 2);
            frameInfo[2] = 0x02;

            while(!Thread.currentThread().isInterrupted()) {

                // read pcm
                int dwReadSize = audioRecord.read(buf_pcm, 0, 640);
                // A full 640-byte read gives 640 / 4 = 160 encoded bytes, the length passed to
                // avSendAudioData; the encoder receives the actual read size.
                Log.d("mark0717", "audioRecord.read -> " + String.valueOf(dwReadSize));

                // encode audio data
                ADPCM.EncodeADPCM(buf_pcm, dwReadSize, buf_adpcm);

                // send frame data
                int ret = AVAPIs.avSendAudioData(
                        audioCid,
                        buf_adpcm,
                        dwReadSize / 4,
                        frameInfo,
                        16
                );
                Log.d("mark0717", "avSendAudioData -> " + String.valueOf(ret));
            }

            // The server is stopped before 0x0351 is queued. The stop request reuses the same
            // ReqStruct and channel payload as the start request.
            AVAPIs.avServStop(audioCid);

            // stop
            reqStruct.type = 0x0351;
            reqStruct.data = account;
            mSendIOCtrlDataThread.reqQueue.add(reqStruct);

            audioRecord.stop();
            audioRecord.release();
            Log.d("mark0717", "ThreadSendAudioData end   ----------");
        }
    }

    /**
     * Shows the counters once a second and then zeroes them, so fps is the frame count and bps the
     * byte sum for about the last second.
     */
    private class ThreadPeriodicInspection extends Thread {

        public String resolution = "--";
        /**
         * Incremented by the frame thread and set back to zero here after each display.
         */
        public int fps = 0;
        public int bps = 0;

        @Override
        public void run() {
            Log.d("mark0516", "ThreadPeriodicInspection start.......");

            while (!Thread.currentThread().isInterrupted()) {

                // prepare Format string
                final String info =
                        resolution +
                        " / fps: " + String.valueOf(fps) +
                        " / bitrate: " + String.valueOf(bps / 1000) + " kb/s";
                // Example: 25 frames totalling 250000 bytes in one second show as "fps: 25 /
                // bitrate: 250 kb/s", because the byte sum is divided by 1000.
                Log.d("mark0516", "time check: " + info);

                // need update resolution
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ((TextView)findViewById(R.id.tv1805161345)).setText(info);
                    }
                });

                // reset statistic
                fps = 0;
                bps = 0;

                // sleep
                try {
                    Thread.sleep(1000);
                } catch (Exception e) {
                    e.printStackTrace();
                    break;
                }
            }

            Log.d("mark0516", "ThreadPeriodicInspection end---------");
        }
    }

    /**
     * Receives frames on the connection, picks the decoder from the codec id in the frame info,
     * and updates the shared statistics. The loop is bracketed by the stream start request 0x01ff
     * and the stop request 0x02ff.
     */
    private class ThreadRecvFrameData extends Thread {

        // widthxheight of stream
        public int width;
        public int height;

        // need capture now
        public boolean isNeedCapture = false;

        // cid
        public int cid;

        // delegate of PeriodicInspection callback (fps and bps)
        public ThreadPeriodicInspection delegate;

        // delegate2 callback (send request stream data)
        public ThreadSendIOCtrlData delegate2;

        @Override
        public void run() {
            Log.d("mark0516", "ThreadRecvFrameData start.......");

            // check cid
            if (cid < 0) {
                Log.d("mark0516", "ThreadRecvFrameData cancel with wrong cid: " + String.valueOf(cid));
                return;
            }

            // request start stream
            ReqStruct st = new ReqStruct();
            st.type = 0x01ff;
            st.data = new byte[8];
            delegate2.reqQueue.add(st);

            // prepare buffer (frameData + frameInfo)
            byte[] mjpegFrameBuffer = new byte[0x19000];
            // 0x19000 is 102400 bytes, the room offered for one frame. The 24-byte info block has
            // the codec id at offset 0 and a time value at offset 12.
            byte[] mjpegFrameInfo = new byte[24];

            // start loop with interrupt
            int[] frameNo = new int[1];
            int[] outBufSize = new int[1];
            int[] outFrameSize = new int[1];
            int[] outFrmInfoSize = new int[1];
            int ret;

            while(!Thread.currentThread().isInterrupted()) {

                // On success ret is the frame size in bytes; a negative value causes a 200 ms
                // pause, and 0 is skipped.
                ret = AVAPIs.avRecvFrameData2(
                        cid,
                        mjpegFrameBuffer,
                        mjpegFrameBuffer.length,
                        outBufSize,
                        outFrameSize,
                        mjpegFrameInfo,
                        mjpegFrameInfo.length,
                        outFrmInfoSize,
                        frameNo);

                // handle err
                if (ret < 0) {

                    try {
                        Thread.sleep(200);
                    } catch (Exception e) {
                        e.printStackTrace();
                        break;
                    }
                }

                // handle frame
                if (ret > 0) {

                    short codec = PIC_Application.byteArrayToShort_Little(mjpegFrameInfo, 0);
                    // Passed as-is as the presentation time to queueInputBuffer.
                    int   timestamp = PIC_Application.byteArrayToInt_Little(mjpegFrameInfo, 12);

                    if (codec == 0x4f) {
                        // Each JPEG frame becomes a new Bitmap handed to the ImageView on the UI
                        // thread, and its size drives the resolution text.
                        final Bitmap bmp = BitmapFactory.decodeByteArray(mjpegFrameBuffer, 0, ret);
                        // A truncated or corrupt frame decodes to null and is skipped.
                        if (bmp != null) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ivMJPEG.setImageBitmap(bmp);
                                }
                            });
                            // width and height are shared by both codec paths, so the resolution
                            // text shows the last frame decoded by either.
                            width = bmp.getWidth();
                            height = bmp.getHeight();
                            checkImageView();
                            delegate.resolution = String.valueOf(width) + "x" + String.valueOf(height);
                        }
                    }

                    else if (codec == 0x4e) {
                        if (mediaCodec != null) {
                            try {
                                // mediaCodec feed
                                int index = mediaCodec.dequeueInputBuffer(-1);
                                // dequeueInputBuffer(-1) waits until an input slot is free, so a
                                // busy decoder slows this receive loop rather than dropping
                                // frames.
                                if (index >= 0) {
                                    ByteBuffer buffer = mediaCodec.getInputBuffer(index);
                                    buffer.clear();
                                    buffer.put(mjpegFrameBuffer, 0, ret);
                                    // The whole frame is queued as one input buffer with flags 0.
                                    mediaCodec.queueInputBuffer(index, 0, ret, timestamp, 0);
                                    Log.d("mark0528", "queueInputBuffer " + String.valueOf(index));
                                }

                                // mediaCodec push
                                MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
                                // A timeout of 0 drains every output frame that is already decoded
                                // without waiting; frames still inside the decoder come out on
                                // later passes.
                                int outputIndex = mediaCodec.dequeueOutputBuffer(bufferInfo, 0);
                                while (outputIndex >= 0) {

                                    // Output size is read for every output frame, so a size change
                                    // in mid-stream lays out the SurfaceView again through
                                    // checkSurfaceView.
                                    MediaFormat format = mediaCodec.getOutputFormat();
                                    width = format.getInteger("width");
                                    height = format.getInteger("height");
                                    checkSurfaceView(width, height);
                                    delegate.resolution = String.valueOf(width) + "x" + String.valueOf(height);

                                    // handle capture mode
                                    if (isNeedCapture) {

                                        // clean flag
                                        isNeedCapture = false;

                                        // log the first bytes of the decoded frame; a decoder
                                        // that renders to the surface gives no buffer, and the
                                        // frame must still be released below
                                        ByteBuffer bufferHandler = mediaCodec.getOutputBuffer(outputIndex);
                                        if (bufferHandler != null) {
                                            byte[] byteBuffer = new byte[32];
                                            bufferHandler.get(byteBuffer, 0, 32);
                                            Log.d("mark0716", Arrays.toString(byteBuffer));
                                        }

                                    }
                                    // Passing true renders this buffer to the SurfaceView before
                                    // the codec gets it back; every dequeued index must be
                                    // released so the decoder does not run out of output buffers.
                                    mediaCodec.releaseOutputBuffer(outputIndex, true);
                                    Log.d("mark0528", "releaseOutputBuffer " + String.valueOf(outputIndex));
                                    outputIndex = mediaCodec.dequeueOutputBuffer(bufferInfo, 0);
                                }
                            } catch (Exception e) {
                                // Any decoder failure, including one raised while the surface is
                                // being destroyed, is logged, and the loop moves on to the next
                                // frame.
                                e.printStackTrace();
                                Log.d("mark0716", "mediaCodec Exception");
                            }
                        }
                    }

                    // statistic
                    delegate.fps ++;
                    // Counted for every frame with ret > 0, including H.264 frames skipped while
                    // no decoder exists.
                    delegate.bps += ret;
                }
            }

            // request stop stream
            st.type = 0x02ff;
            // Reuses the start ReqStruct for the stop request. It is added at loop exit, and
            // onStop's one-second wait gives the sender time to deliver it.
            st.data = new byte[8];
            delegate2.reqQueue.add(st);

            Log.d("mark0516", "ThreadRecvFrameData end---------");
        }
    }
}
