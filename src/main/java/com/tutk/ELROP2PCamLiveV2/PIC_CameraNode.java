/*
 * Holds one camera's UID, password and connection state: the reserved session id, the connected
 * session id and the AV channel id. For sid and cid, -1 means a connection attempt is pending,
 * other negative values are error codes, and non-negative values are open handles. The
 * two-argument constructor connects on a new thread, while camTryReconnect closes the old session
 * and repeats the same steps on the caller's thread. Both notify the delegate's
 * onSessionStatusChange when an attempt ends, and camExportStatus turns sid and cid into the text
 * shown in the list.
 */
package com.tutk.ELROP2PCamLiveV2;

import android.util.Log;

import com.tutk.IOTC.AVAPIs;
import com.tutk.IOTC.IOTCAPIs;

public class PIC_CameraNode {
    public String cam_uid;
    public String cam_alias;
    public String cam_type;
    public String cam_password;
    public int gid; /* en-us: session id reserved by IOTC_Get_SessionID */
    public int sid; /* en-us: connected session id */
    public int cid; /* en-us: av channel id */
    /**
     * May be null until the list fragment assigns itself; every notification checks for null
     * first.
     */
    public PIC_Cam_Delegate delegate;

    /**
     * en-us: default constructor
     * */
    public PIC_CameraNode() {

    }

    /**
     * en-us: Constructor will init and open a session
     * */
    public PIC_CameraNode(final String cam_uid, final String cam_password) {
        this.cam_uid = cam_uid;
        this.cam_password = cam_password;

        // The session id is reserved before any attempt; sid and cid at -1 show as "connecting..."
        // until the worker thread finishes.
        this.gid = IOTCAPIs.IOTC_Get_SessionID();
        this.sid = -1;
        this.cid = -1;

        new Thread(new Runnable() {
            @Override
            public void run() {
                /* en-us: prepare session */
                PIC_CameraNode.this.sid = IOTCAPIs.IOTC_Connect_ByUID_Parallel(cam_uid, PIC_CameraNode.this.gid);
                Log.d("mark0516", "IOTC_Connect_ByUID_Parallel -> " + String.valueOf(PIC_CameraNode.this.sid));

                // The AV channel is started only on an open session; otherwise cid stays -1.
                if(PIC_CameraNode.this.sid >= 0) {
                    int[] servType = new int[1];
                    int[] resend = new int[1];
                    PIC_CameraNode.this.cid = AVAPIs.avClientStart2(PIC_CameraNode.this.sid, "admin", cam_password, 7, servType, 0, resend);
                    Log.d("mark0516", "avClientStart2 -> " + String.valueOf(PIC_CameraNode.this.cid));
                }

                // The delegate is notified after both success and failure, so the list can show
                // the new state.
                if(null != PIC_CameraNode.this.delegate) {
                    PIC_CameraNode.this.delegate.onSessionStatusChange();
                }
            }
        }).start();
    }

    /**
     * Blocks until the connection attempt ends and returns true only when a channel was opened.
     * The node's password is replaced only in that case.
     */
    public boolean camTryReconnect(String cam_password) {
        /* en-us: close the old session */
        if(this.cid >= 0) {
            AVAPIs.avClientStop(this.cid);
        }
        // The old session is closed even when no channel was open.
        IOTCAPIs.IOTC_Session_Close(this.sid);

        /* en-us: reconnect with new password */
        this.gid = IOTCAPIs.IOTC_Get_SessionID();
        this.sid = -1;
        this.cid = -1;

        /* en-us: prepare session */
        this.sid = IOTCAPIs.IOTC_Connect_ByUID_Parallel(this.cam_uid, this.gid);
        Log.d("mark0516", "IOTC_Connect_ByUID_Parallel -> " + String.valueOf(this.sid));

        if(this.sid >= 0) {
            int[] servType = new int[1];
            int[] resend = new int[1];
            this.cid = AVAPIs.avClientStart2(this.sid, "admin", cam_password, 7, servType, 0, resend);
            Log.d("mark0516", "avClientStart2 -> " + String.valueOf(this.cid));

            if(this.cid >= 0) {
                this.cam_password = cam_password;
                if(this.delegate != null) {
                    this.delegate.onSessionStatusChange();
                }
                return true;
            }
        }

        if(null != this.delegate) {
            this.delegate.onSessionStatusChange();
        }

        return false;
    }

    public String camExportStatus()
    {
        String state = "undefined";

        Log.d("mark0516", "check sid:" + String.valueOf(sid) + ", cid:" + String.valueOf(cid));

        // The checks run in order, so -20009 is matched before the general cid below -1. For
        // example, sid -19 gives "offline -19", sid 3 with cid -20009 gives "wrong password", and
        // sid 3 with cid 0 gives "online".
        if(sid < -1) {
            state = "offline " + String.valueOf(sid);
        }
        else if(sid == -1) {
            state = "connecting...";
        }
        else if(sid >= 0 && cid == -20009) {
            state = "wrong password";
        }
        else if(sid >= 0 && cid < -1) {
            state = "offline " + String.valueOf(cid);
        }
        else if(sid >= 0 && cid == -1) {
            state = "connecting...";
        }
        else if(sid >= 0 && cid >= 0) {
            state = "online";
        }
        else {
            state = "undefined status " + String.valueOf(sid) + "," + String.valueOf(cid);
        }

        return state;
    }
}
