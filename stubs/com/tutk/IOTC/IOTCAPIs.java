/*
 * Stand-in replacement for the native camera SDK's IOTC layer, not the real library. It keeps
 * sessions to the in-process stand-in cameras (StandInCamera) and answers the LAN search with
 * them at this machine's loopback address. Session ids are never reused within the process, and
 * IOTC_Initialize2 / IOTC_DeInitialize close every session and AV channel, so a thread left over
 * from an earlier run gets negative results on its old ids.
 */
package com.tutk.IOTC;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class IOTCAPIs {

    // this replacement's own error codes
    static final int ER_NOT_INITIALIZED = -2;
    static final int ER_UNKNOWN_DEVICE = -3;
    static final int ER_INVALID_SID = -4;
    static final int ER_NO_FREE_CHANNEL = -5;
    static final int ER_NO_SEARCH = -6;

    private static final int VERSION = 0x01020304;
    private static final int MAX_CHANNELS = 32;

    /**
     * A session id reserved by IOTC_Get_SessionID; camera is set once it is connected.
     */
    static class Session {
        volatile StandInCamera camera;
        final Set<Integer> usedChannels = ConcurrentHashMap.<Integer>newKeySet();
    }

    private static final AtomicInteger nextSid = new AtomicInteger(1);
    private static final Map<Integer, Session> sessions = new ConcurrentHashMap<Integer, Session>();
    private static volatile boolean initialized = false;
    // UIDs already reported by the running search, or null when no search runs
    private static Set<String> searchReported = null;

    public static synchronized int IOTC_Initialize2(int udpPort) {
        IOTC_DeInitialize();
        StandInCamera.powerOnAll();
        initialized = true;
        return 0;
    }

    public static synchronized int IOTC_DeInitialize() {
        initialized = false;
        searchReported = null;
        sessions.clear();
        AVAPIs.closeAll();
        return 0;
    }

    public static void IOTC_Get_Version(int[] version) {
        version[0] = VERSION;
    }

    public static int IOTC_Get_SessionID() {
        if (!initialized) {
            return ER_NOT_INITIALIZED;
        }
        int sid = nextSid.getAndIncrement();
        sessions.put(sid, new Session());
        return sid;
    }

    public static int IOTC_Connect_ByUID_Parallel(String uid, int sid) {
        if (!initialized) {
            return ER_NOT_INITIALIZED;
        }
        Session session = sessions.get(sid);
        if (session == null) {
            return ER_INVALID_SID;
        }
        StandInCamera camera = StandInCamera.find(uid);
        if (camera == null) {
            sessions.remove(sid);
            return ER_UNKNOWN_DEVICE;
        }
        session.camera = camera;
        return sid;
    }

    public static int IOTC_Connect_Stop_BySID(int sid) {
        return IOTC_Session_Close(sid);
    }

    public static int IOTC_Session_Close(int sid) {
        if (sessions.remove(sid) == null) {
            return ER_INVALID_SID;
        }
        AVAPIs.closeSession(sid);
        return 0;
    }

    public static int IOTC_Session_Get_Free_Channel(int sid) {
        Session session = connected(sid);
        if (session == null) {
            return ER_INVALID_SID;
        }
        // channel 0 is the one the client itself uses
        for (int ch = 1; ch < MAX_CHANNELS; ch++) {
            if (session.usedChannels.add(ch)) {
                return ch;
            }
        }
        return ER_NO_FREE_CHANNEL;
    }

    public static synchronized int IOTC_Search_Device_Start(int timeoutMs, int periodMs) {
        if (!initialized) {
            return ER_NOT_INITIALIZED;
        }
        searchReported = new HashSet<String>();
        return 0;
    }

    public static synchronized st_SearchDeviceInfo[] IOTC_Search_Device_Result(int[] count, int flag) {
        if (searchReported == null) {
            count[0] = ER_NO_SEARCH;
            return new st_SearchDeviceInfo[0];
        }
        String ip = InetAddress.getLoopbackAddress().getHostAddress();
        List<st_SearchDeviceInfo> found = new ArrayList<st_SearchDeviceInfo>();
        for (StandInCamera camera : StandInCamera.all()) {
            if (found.size() < count[0] && searchReported.add(camera.uid)) {
                found.add(new st_SearchDeviceInfo(camera.uid, ip));
            }
        }
        count[0] = found.size();
        return found.toArray(new st_SearchDeviceInfo[0]);
    }

    public static synchronized int IOTC_Search_Device_Stop() {
        searchReported = null;
        return 0;
    }

    /** The session with this id when it is connected to a camera, else null. */
    static Session connected(int sid) {
        Session session = sessions.get(sid);
        return session != null && session.camera != null ? session : null;
    }

    static void freeChannel(int sid, int channel) {
        Session session = sessions.get(sid);
        if (session != null) {
            session.usedChannels.remove(channel);
        }
    }
}
