/*
 * Stand-in replacement for the native camera SDK's AV layer, not the real library. It carries
 * control requests and replies, video frames and audio between the app and the in-process
 * stand-in cameras (StandInCamera) over channels identified by avIndex. Channel ids are never
 * reused within the process. Every blocking call is bounded and returns a negative value when the
 * calling thread is interrupted, leaving its interrupt flag set. Video and audio are paced in real
 * time: one frame per 100 ms, one 160-byte audio frame per 40 ms each way.
 */
package com.tutk.IOTC;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class AVAPIs {

    // the code the app checks for a wrong account or password
    static final int ER_WRONG_PASSWORD = -20009;
    // this replacement's own error codes
    static final int ER_INVALID_CHANNEL = -30001;
    static final int ER_NO_DATA = -30002;
    static final int ER_INTERRUPTED = -30003;
    static final int ER_TIMEOUT = -30004;

    private static final int VERSION = 0x01010201;
    private static final int VIDEO_PERIOD_MS = 100;
    private static final int AUDIO_PERIOD_MS = 40;

    /**
     * One open AV channel on a session to a camera: the client channel the app opened with
     * avClientStart2, or the talk channel it opened with avServStart.
     */
    static class Channel {
        final int sid;
        final int channel;
        final StandInCamera camera;
        final BlockingQueue<StandInCamera.Reply> replies = new LinkedBlockingQueue<StandInCamera.Reply>();

        Channel(int sid, int channel, StandInCamera camera) {
            this.sid = sid;
            this.channel = channel;
            this.camera = camera;
        }
    }

    private static final AtomicInteger nextIndex = new AtomicInteger(0);
    private static final Map<Integer, Channel> channels = new ConcurrentHashMap<Integer, Channel>();

    public static int avInitialize(int maxChannels) {
        return 0;
    }

    public static int avDeInitialize() {
        closeAll();
        return 0;
    }

    public static int avGetAVApiVer() {
        return VERSION;
    }

    public static int avClientStart2(int sid, String account, String password, int timeoutSec,
                                     int[] servType, int channel, int[] resend) {
        IOTCAPIs.Session session = IOTCAPIs.connected(sid);
        if (session == null) {
            return IOTCAPIs.ER_INVALID_SID;
        }
        if (!"admin".equals(account) || !session.camera.password.equals(password)) {
            return ER_WRONG_PASSWORD;
        }
        servType[0] = 0;
        resend[0] = 0;
        return open(new Channel(sid, channel, session.camera));
    }

    public static int avClientStop(int avIndex) {
        return channels.remove(avIndex) == null ? ER_INVALID_CHANNEL : 0;
    }

    public static int avClientExit(int sid, int channel) {
        channels.values().removeIf(ch -> ch.sid == sid && ch.channel == channel);
        return 0;
    }

    public static int avSendIOCtrl(int avIndex, int type, byte[] data, int len) {
        Channel ch = channels.get(avIndex);
        if (ch == null) {
            return ER_INVALID_CHANNEL;
        }
        StandInCamera.Reply reply = ch.camera.handle(ch.sid, type, Arrays.copyOf(data, len));
        if (reply != null) {
            ch.replies.add(reply);
        }
        return 0;
    }

    public static int avRecvIOCtrl(int avIndex, int[] type, byte[] buf, int maxLen, int timeoutMs) {
        Channel ch = channels.get(avIndex);
        if (ch == null) {
            return ER_INVALID_CHANNEL;
        }
        StandInCamera.Reply reply;
        try {
            // throws at once, taking nothing, when the thread is already interrupted
            reply = ch.replies.poll(timeoutMs, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return ER_INTERRUPTED;
        }
        if (reply == null) {
            return channels.containsKey(avIndex) ? ER_TIMEOUT : ER_INVALID_CHANNEL;
        }
        int len = Math.min(reply.data.length, maxLen);
        System.arraycopy(reply.data, 0, buf, 0, len);
        type[0] = reply.type;
        return len;
    }

    public static int avRecvFrameData2(int avIndex, byte[] buf, int bufSize, int[] outBufSize,
                                       int[] outFrameSize, byte[] frameInfo, int frameInfoSize,
                                       int[] outFrmInfoSize, int[] frameNo) {
        Channel ch = channels.get(avIndex);
        if (ch == null) {
            return ER_INVALID_CHANNEL;
        }
        if (!sleep(VIDEO_PERIOD_MS)) {
            return ER_INTERRUPTED;
        }
        byte[] frame = ch.camera.nextVideoFrame(frameInfo, frameNo);
        if (frame == null) {
            return ER_NO_DATA;
        }
        System.arraycopy(frame, 0, buf, 0, frame.length);
        outBufSize[0] = frame.length;
        outFrameSize[0] = frame.length;
        outFrmInfoSize[0] = 16;
        return frame.length;
    }

    public static int avRecvAudioData(int avIndex, byte[] buf, int bufSize, byte[] frameInfo,
                                      int frameInfoSize, int[] frameIndex) {
        Channel ch = channels.get(avIndex);
        if (ch == null) {
            return ER_INVALID_CHANNEL;
        }
        if (!sleep(AUDIO_PERIOD_MS)) {
            return ER_INTERRUPTED;
        }
        byte[] frame = ch.camera.nextAudioFrame(frameInfo, frameIndex);
        if (frame == null) {
            return ER_NO_DATA;
        }
        System.arraycopy(frame, 0, buf, 0, frame.length);
        return frame.length;
    }

    public static int avServStart(int sid, String account, String password, int timeoutSec,
                                  int servType, int channel) {
        // polls every 20 ms until the camera has taken the channel announced to it with 0x0350
        for (int i = 0; i < timeoutSec * 50; i++) {
            IOTCAPIs.Session session = IOTCAPIs.connected(sid);
            if (session == null) {
                return IOTCAPIs.ER_INVALID_SID;
            }
            if (session.camera.hasTakenTalkChannel(sid, channel)) {
                return open(new Channel(sid, channel, session.camera));
            }
            if (!sleep(20)) {
                return ER_INTERRUPTED;
            }
        }
        return ER_TIMEOUT;
    }

    public static int avServStop(int avIndex) {
        Channel ch = channels.remove(avIndex);
        if (ch == null) {
            return ER_INVALID_CHANNEL;
        }
        IOTCAPIs.freeChannel(ch.sid, ch.channel);
        return 0;
    }

    public static int avSendAudioData(int avIndex, byte[] data, int size, byte[] frameInfo, int frameInfoSize) {
        Channel ch = channels.get(avIndex);
        if (ch == null) {
            return ER_INVALID_CHANNEL;
        }
        if (size <= 0) {
            return ER_NO_DATA;
        }
        // a real-time consumer takes 40 ms for each 160 bytes (320 samples at 8000 Hz)
        if (!sleep(size * AUDIO_PERIOD_MS / 160)) {
            return ER_INTERRUPTED;
        }
        ch.camera.receiveTalk(data, size);
        return 0;
    }

    static void closeSession(int sid) {
        channels.values().removeIf(ch -> ch.sid == sid);
    }

    static void closeAll() {
        channels.clear();
    }

    private static int open(Channel ch) {
        int avIndex = nextIndex.getAndIncrement();
        channels.put(avIndex, ch);
        return avIndex;
    }

    /** Sleeps ms milliseconds; false, with the interrupt flag set again, when interrupted. */
    private static boolean sleep(int ms) {
        try {
            Thread.sleep(ms);
            return true;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }
}
