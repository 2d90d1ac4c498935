/*
 * Holds the app-wide camera list and ties the IOTC and AV libraries to whether any activity is
 * started. A counter in the lifecycle callbacks initializes both libraries and loads saved cameras
 * from a SQLite table when the first activity starts. When the last activity stops, it closes
 * every camera's handles and deinitializes both libraries. camera_unload closes one camera the
 * same way and removes it. Static helpers convert between little-endian bytes and ints or shorts.
 */
package com.tutk.ELROP2PCamLiveV2;

import android.app.Activity;
import android.app.Application;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;

import com.tutk.IOTC.ADPCM;
import com.tutk.IOTC.AVAPIs;
import com.tutk.IOTC.IOTCAPIs;

import java.util.ArrayList;
import java.util.Iterator;

public class PIC_Application extends Application {

    /**
     * Activities reach this list through the Application instance. It is refilled from the
     * database at each foreground start and emptied when the last activity stops.
     */
    public ArrayList<PIC_CameraNode> mCameraList = new ArrayList<PIC_CameraNode>();

    @Override
    public void onCreate() {
        super.onCreate();

        Log.d("mark0511", "PIC_Application->onCreate()");
        registerActivityManager();

        ADPCM.ResetADPCMDecoder();
    }

    /**
     * 初始化所有已保存的设备对象
     */
    private void camera_loadAll()
    {
        // The table is created on first use. Only columns 1 and 2, uid and pwd, are read, and each
        // row becomes a new node in query order.
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(getFilesDir().toString() + "/app180516.db", null);
        db.execSQL("create table if not exists cameras(_id integer primary key autoincrement, uid text, pwd text, name text, type text)");
        Cursor cursor = db.query("cameras", null, null, null, null, null, null);
        int count = cursor.getCount();

        Log.d("mark0516", "sqlite->cameras.count = "+ String.valueOf(count));
        // Clearing first keeps repeated foreground starts from adding duplicate nodes.
        mCameraList.clear();
        cursor.moveToFirst();
        for( int i = 0; i < count; i++) {
            cursor.moveToPosition(i);
            String uid = cursor.getString(1);
            String pwd = cursor.getString(2);
            Log.d("mark0516", "load "+ uid);
            PIC_CameraNode cn = new PIC_CameraNode(uid, pwd);
            mCameraList.add(cn);
        }
        cursor.close();
        db.close();
    }

    /**
     * 析构所有设备对象
     */
    private void camera_unloadAll()
    {
        Log.d("mark0516", "camera_unloadAll() start-------");

        Iterator<PIC_CameraNode> iter = mCameraList.iterator();
        while (iter.hasNext()) {
            PIC_CameraNode cn = iter.next();
            Log.d("mark0516", "unload "+ cn.cam_uid);

            int av_sock = cn.sid;
            int av_ch   = cn.cid;
            int iotc_sock = cn.gid;

            // stop av, close iotc
            if(av_ch >= 0 && av_sock >= 0) {
                // Cleanup depends on which handles are open. With both a channel and a session, it
                // stops the client and closes the session. With a session and channel -1, it exits
                // the client first and then closes the session. With session -1, it stops the
                // connect attempt by gid. Other negative values match no case.
                AVAPIs.avClientStop(av_ch);
                IOTCAPIs.IOTC_Session_Close(av_sock);
                Log.d("mark0516", "close av, close iotc");
            }
            // cancel av, close iotc
            if(av_ch == -1 && av_sock >= 0) {
                AVAPIs.avClientExit(av_sock, 0);
                IOTCAPIs.IOTC_Session_Close(av_sock);
                Log.d("mark0516", "cancel av, close iotc");
            }
            // cancel iotc
            if(av_sock == -1)
            {
                IOTCAPIs.IOTC_Connect_Stop_BySID(iotc_sock);
                Log.d("mark0516", "cancel iotc");
            }
        }

        mCameraList.clear();
        Log.d("mark0516", "camera_unloadAll() end-------");
    }

    public void camera_unload(int idex)
    {
        Log.d("mark0524", "camera_unload() start-------");

        // An index outside the list throws from ArrayList.get before any handle is closed.
        PIC_CameraNode cn = mCameraList.get(idex);
        Log.d("mark0516", "unload "+ cn.cam_uid);

        int av_sock = cn.sid;
        int av_ch   = cn.cid;
        int iotc_sock = cn.gid;

        // stop av, close iotc
        if(av_ch >= 0 && av_sock >= 0) {
            AVAPIs.avClientStop(av_ch);
            IOTCAPIs.IOTC_Session_Close(av_sock);
            Log.d("mark0516", "close av, close iotc");
        }
        // cancel av, close iotc
        if(av_ch == -1 && av_sock >= 0) {
            AVAPIs.avClientExit(av_sock, 0);
            IOTCAPIs.IOTC_Session_Close(av_sock);
            Log.d("mark0516", "cancel av, close iotc");
        }
        // cancel iotc
        if(av_sock == -1)
        {
            IOTCAPIs.IOTC_Connect_Stop_BySID(iotc_sock);
            Log.d("mark0516", "cancel iotc");
        }

        // Removing by index shifts every later camera down by one position.
        mCameraList.remove(idex);

        Log.d("mark0524", "camera_unload() end-------");
    }

    /**
     * 注册生命周期回调
     * 启动时初始化，析构后反初始化
     */
    private void registerActivityManager()
    {
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            // Counts activities that have started and not yet stopped, across the whole app.
            // Moving between activities normally keeps it above zero, because the next activity
            // starts before the previous one stops.
            private int activityCount = 0;

            @Override
            public void onActivityCreated(Activity activity, Bundle bundle) {

            }

            @Override
            public void onActivityStarted(Activity activity) {
                if(activityCount == 0) {
                    // 初始化SDK
                    // 此处前台启动时初始化，后台挂起时反初始化。

                    int id = (int)(System.currentTimeMillis() % 10000 + 10000);
                    // The id comes from the clock as milliseconds modulo 10000 plus 10000, so it
                    // lies in 10000 to 19999. For example, a time ending in 1234 gives 11234.
                    IOTCAPIs.IOTC_Initialize2(id);
                    AVAPIs.avInitialize(32);
                    Log.d("mark0511", "IOTC_Initialized2("+String.valueOf(id)+ ")");

                    // 初始化所有设备对象
                    camera_loadAll();
                }
                activityCount++;
                Log.d("mark0511", "activity count add to "+ String.valueOf(activityCount));
            }

            @Override
            public void onActivityResumed(Activity activity) {

            }

            @Override
            public void onActivityPaused(Activity activity) {

            }

            @Override
            public void onActivityStopped(Activity activity) {
                activityCount--;
                Log.d("mark0410", "activity count del to "+ String.valueOf(activityCount));

                if(activityCount == 0) {
                    // 析构所有设备对象
                    camera_unloadAll();

                    // Camera handles are closed before the libraries are deinitialized, because
                    // camera_unloadAll calls into them.
                    AVAPIs.avDeInitialize();
                    IOTCAPIs.IOTC_DeInitialize();
                    Log.d("mark0511", "IOTC_DeInitialized()");
                }
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

            }

            @Override
            public void onActivityDestroyed(Activity activity) {

            }
        });
    }

    /**
     * 将字节数组转换为short
     */
    public static final short byteArrayToShort_Little(byte[] buff, int offset)
    {
        // Little-endian, so buff[offset] is the low byte; for example, {0x34, 0x12} gives 0x1234.
        // Each byte is masked with 0xFF so that its sign does not spread into higher bits.
        return (short) ((buff[offset] & 0xFF)
                | (buff[offset + 1] & 0xFF) << 8);
    }

    /**
     * 将字节数组转换为int
     */
    public static final int byteArrayToInt_Little(byte[] buff, int offset)
    {
        // Reads four bytes in the same order, so {0x19, 0, 0, 0} gives 25. A top byte of 0x80 or
        // more yields a negative int, and offset+3 must lie inside the array.
        return (buff[offset] & 0xFF)
                | (buff[offset + 1] & 0xFF) << 8
                | (buff[offset + 2] & 0xFF) << 16
                | (buff[offset + 3] & 0xFF) << 24;
    }

    /**
     * 将int转换为字节数组
     */
    public static final byte[] intToByteArray_Little(int i)
    {
        byte[] buff = new byte[4];
        // Low byte first, the inverse of byteArrayToInt_Little, so 25 becomes {25, 0, 0, 0}.
        buff[0] = (byte) (i);
        buff[1] = (byte) (i >>> 8);
        buff[2] = (byte) (i >>> 16);
        buff[3] = (byte) (i >>> 24);
        return buff;
    }
}
