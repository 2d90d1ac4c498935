/*
 * Stand-in IP camera for the in-process replacement of the native camera SDK; not a real device.
 * The cameras are created from stand-in-cameras.properties (the class path resource, or the file
 * named by the system property "iotc.cameras") each time IOTC_Initialize2 runs, as if powered on.
 * Each keeps its settings as records in the byte layouts the app reads, answers each get with the
 * current record, stores what a set sends, and makes its video (JPEG) and audio (ADPCM tone) from
 * its own state. Tests can read a camera's state through find(uid) and the public members.
 */
package com.tutk.IOTC;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import javax.imageio.ImageIO;

public class StandInCamera {

    private static final String RESOURCE = "/stand-in-cameras.properties";
    private static volatile Map<String, StandInCamera> cameras = new LinkedHashMap<String, StandInCamera>();

    /** A control reply: its type and payload. */
    static final class Reply {
        final int type;
        final byte[] data;

        Reply(int type, byte[] data) {
            this.type = type;
            this.data = data;
        }
    }

    private final Properties config;
    private final String name;
    private final ADPCM.State toneEncoder = new ADPCM.State();
    private final ADPCM.State talkDecoder = new ADPCM.State();

    public final String uid;
    public volatile String password;
    public volatile boolean streaming;
    public volatile boolean listening;
    public volatile boolean speaking;
    /** Last pan-tilt direction: 1 up, 2 down, 3 left, 6 right, 0 stopped. */
    public volatile int panTiltDirection;
    public volatile int panTiltMoves;
    /** Talk-audio samples received and decoded. */
    public volatile long talkSamples;
    public volatile int videoFrames;
    /** Video frames still to be sent damaged, their first bytes lost as over a lossy link. */
    public volatile int damagedFrames;
    public volatile int audioFrames;
    public volatile int reboots;

    private int talkSid = -1;
    private int talkChannel = -1;
    // the settings records, by the get request that reads them
    private Map<Integer, byte[]> records;
    // the password each network in the WiFi list (record 832) accepts
    private List<String> wifiPasswords;

    private StandInCamera(Properties config, String name) {
        this.config = config;
        this.name = name;
        this.uid = get("uid");
        loadSettings();
    }

    /** The stand-in camera with this UID, or null. */
    public static StandInCamera find(String uid) {
        return cameras.get(uid);
    }

    public static Collection<StandInCamera> all() {
        return cameras.values();
    }

    /** Creates every camera afresh from the settings file. */
    static void powerOnAll() {
        Properties p = new Properties();
        String path = System.getProperty("iotc.cameras");
        try (InputStream in = path != null ? new FileInputStream(path) : StandInCamera.class.getResourceAsStream(RESOURCE)) {
            if (in == null) {
                throw new IllegalStateException(RESOURCE + " is not on the class path");
            }
            p.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        Map<String, StandInCamera> m = new LinkedHashMap<String, StandInCamera>();
        for (String n : p.getProperty("cameras").split(",")) {
            StandInCamera camera = new StandInCamera(p, n.trim());
            m.put(camera.uid, camera);
        }
        cameras = m;
    }

    private String get(String key) {
        return config.getProperty(name + "." + key, config.getProperty("default." + key)).trim();
    }

    private int getInt(String key) {
        return Integer.parseInt(get(key));
    }

    /** Sets every setting to what the file says: at power-on and on reset. */
    private synchronized void loadSettings() {
        password = get("password");
        records = new HashMap<Integer, byte[]>();
        byte[] info = record(816, 72);
        putText(info, 0, 16, get("model"));
        putText(info, 16, 16, get("mac"));
        putInt(info, 40, getInt("card.free"));
        putInt(info, 44, getInt("card.total"));
        putText(info, 56, 16, get("version"));
        record(802, 32)[4] = (byte) getInt("quality");
        record(882, 8)[4] = (byte) getInt("flip");
        record(866, 8)[4] = (byte) getInt("environment");
        byte[] motion = record(806, 84);
        putInt(motion, 4, getInt("motion.sensitivity"));
        putInt(motion, 8, getInt("motion.email"));
        putInt(motion, 20, getInt("motion.ftp"));
        putInt(record(0x0312, 12), 4, getInt("record.mode"));
        byte[] night = record(0xF029, 48);
        putInt(night, 0, getInt("night.mode"));
        putInt(night, 4, getInt("night.light"));
        putInt(record(0xF00D, 12), 0, getInt("led.mode"));
        byte[] smtp = record(0xF045, 408);
        putText(smtp, 8, 32, get("smtp.user"));
        putText(smtp, 40, 64, get("smtp.sender"));
        putText(smtp, 104, 64, get("smtp.receiver1"));
        putText(smtp, 168, 64, get("smtp.receiver2"));
        putText(smtp, 232, 64, get("smtp.receiver3"));
        putText(smtp, 296, 32, get("smtp.server"));
        putInt(smtp, 328, getInt("smtp.port"));
        putInt(smtp, 332, getInt("smtp.auth"));
        putText(smtp, 336, 32, get("smtp.user"));
        putText(smtp, 368, 32, get("smtp.password"));
        putInt(smtp, 400, getInt("smtp.ssl"));
        putInt(smtp, 404, getInt("smtp.ssl"));
        byte[] ftp = record(0xF049, 268);
        putText(ftp, 4, 64, get("ftp.server"));
        putInt(ftp, 68, getInt("ftp.port"));
        putText(ftp, 72, 64, get("ftp.user"));
        putText(ftp, 136, 64, get("ftp.password"));
        putText(ftp, 200, 64, get("ftp.path"));
        putInt(ftp, 264, getInt("ftp.mode"));
        List<String[]> networks = new ArrayList<String[]>();
        for (int i = 1; config.getProperty(name + ".wifi." + i) != null; i++) {
            networks.add(get("wifi." + i).split(","));
        }
        // a count, then a 36-byte node a network: SSID (32 bytes), mode, enctype, signal, status
        byte[] wifi = record(832, 4 + 36 * networks.size());
        putInt(wifi, 0, networks.size());
        wifiPasswords = new ArrayList<String>();
        for (int i = 0; i < networks.size(); i++) {
            String[] f = networks.get(i);
            putText(wifi, 4 + 36 * i, 32, f[0].trim());
            for (int k = 1; k <= 4; k++) {
                wifi[4 + 36 * i + 31 + k] = (byte) Integer.parseInt(f[k].trim());
            }
            wifiPasswords.add(f[5].trim());
        }
    }

    private byte[] record(int getType, int size) {
        byte[] record = new byte[size];
        records.put(getType, record);
        return record;
    }

    /**
     * Handles one control request that came on a channel of session sid; returns the reply to
     * queue on that channel, or null for a request whose reply the app does not read.
     */
    synchronized Reply handle(int sid, int type, byte[] d) {
        switch (type) {
            case 0x01ff: streaming = true; return null;
            case 0x02ff: streaming = false; return null;
            case 0x0300:
                toneEncoder.reset();
                listening = true;
                return null;
            case 0x0301: listening = false; return null;
            case 0x0350:
                talkDecoder.reset();
                talkSid = sid;
                talkChannel = getIntAt(d, 0);
                speaking = true;
                return null;
            case 0x0351:
                speaking = false;
                talkChannel = -1;
                return null;
            case 0x1001:
                panTiltDirection = d[0];
                if (d[0] != 0) {
                    panTiltMoves++;
                }
                return null;
            // 800 is 0x0320, 880 is 0x0370 and 864 is 0x0360: the settings screens write these
            // numbers in decimal and the live player in hex
            case 800: store(802, d); return null;
            case 880: store(882, d); return null;
            case 864: store(866, d); return null;
            case 804: store(806, d); return null;
            case 0x0310:
                store(0x0312, d);
                return result(0x0311, 0, 0);
            case 0xF031: store(0xF029, d); return null;
            case 0xF00F:
                store(0xF00D, d);
                return result(0xF010, 0, 0);
            case 0xF047:
                store(0xF045, d);
                return result(0xF048, 4, 0);
            case 0xF04B:
                store(0xF049, d);
                return result(0xF04C, 0, 0);
            case 834: return result(835, 0, setWifi(text(d, 0, 32), text(d, 32, 32)));
            // 818 is 0x0332, the number the add screen uses
            case 818: return result(819, 0, changePassword(text(d, 0, 32), text(d, 32, 32)));
            case 61604:
                reboots++;
                return result(61605, 0, 0);
            case 61606:
                loadSettings();
                return result(61607, 0, 0);
            default: return answer(type);
        }
    }

    /** The reply to a get request: the current record, or null for a type that is no get. */
    private Reply answer(int type) {
        byte[] record = records.get(type);
        if (record == null) {
            return null;
        }
        // each reply type is the request type + 1, except night vision's
        return new Reply(type == 0xF029 ? 0xF030 : type + 1, record.clone());
    }

    /** Connects to the network when the password is the one it accepts; 0 on success. */
    private int setWifi(String ssid, String pwd) {
        byte[] wifi = records.get(832);
        for (int i = 0; i < wifiPasswords.size(); i++) {
            if (text(wifi, 4 + 36 * i, 32).equals(ssid) && wifiPasswords.get(i).equals(pwd)) {
                for (int k = 0; k < wifiPasswords.size(); k++) {
                    wifi[4 + 36 * k + 35] = (byte) (k == i ? 1 : 0);
                }
                return 0;
            }
        }
        return -1;
    }

    private int changePassword(String oldPassword, String newPassword) {
        if (!oldPassword.equals(password)) {
            return -1;
        }
        password = newPassword;
        return 0;
    }

    synchronized boolean hasTakenTalkChannel(int sid, int channel) {
        return speaking && talkSid == sid && talkChannel == channel;
    }

    /** The next JPEG frame while the stream is started, else null; fills in the frame info. */
    synchronized byte[] nextVideoFrame(byte[] frameInfo, int[] frameNo) {
        if (!streaming) {
            return null;
        }
        int n = ++videoFrames;
        BufferedImage image = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
        int[] px = ((DataBufferInt) image.getRaster().getDataBuffer()).getData();
        for (int y = 0; y < 240; y++) {
            for (int x = 0; x < 320; x++) {
                int color = 0x203040;
                if (x >= (n * 8) % 320 && x < (n * 8) % 320 + 16) {
                    color = 0xF0F0F0;   // a bar moving right
                } else if (y < 16 && ((n >> (x / 20)) & 1) != 0) {
                    color = 0x40E040;   // the frame number in binary
                }
                px[y * 320 + x] = color;
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "jpg", out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        Arrays.fill(frameInfo, 0, 16, (byte) 0);
        frameInfo[0] = 0x4f;
        putInt(frameInfo, 12, n * 100);
        frameNo[0] = n;
        if (damagedFrames > 0) {
            damagedFrames--;
            return Arrays.copyOfRange(out.toByteArray(), 100, out.size());
        }
        return out.toByteArray();
    }

    /** The next 160-byte ADPCM frame of a 1 kHz tone while listening, else null. */
    synchronized byte[] nextAudioFrame(byte[] frameInfo, int[] frameIndex) {
        if (!listening) {
            return null;
        }
        int n = ++audioFrames;
        byte[] pcm = new byte[640];
        for (int i = 0; i < 320; i++) {
            int sample = (int) (8000 * Math.sin(2 * Math.PI * 1000 * i / 8000));
            pcm[2 * i] = (byte) sample;
            pcm[2 * i + 1] = (byte) (sample >> 8);
        }
        byte[] adpcm = new byte[160];
        toneEncoder.encode(pcm, 640, adpcm);
        Arrays.fill(frameInfo, 0, 16, (byte) 0);
        frameInfo[0] = (byte) 0x8b;
        putInt(frameInfo, 12, n * 40);
        frameIndex[0] = n;
        return adpcm;
    }

    /** Decodes talk audio sent to the camera and counts its samples. */
    synchronized void receiveTalk(byte[] data, int size) {
        talkSamples += talkDecoder.decode(data, size, new byte[size * 4]) / 2;
    }

    public synchronized int getQuality() {
        return records.get(802)[4];
    }

    public synchronized int getFlip() {
        return records.get(882)[4];
    }

    public synchronized int getEnvironment() {
        return records.get(866)[4];
    }

    /**
     * The record the camera now answers to the get request getType (e.g. 806 motion detection,
     * 0x0312 recording mode, 0xF029 night vision, 0xF00D LED, 0xF045 SMTP, 0xF049 FTP, 832 WiFi
     * list), in the layout the app reads; null for a type that is no get request.
     */
    public synchronized byte[] getRecord(int getType) {
        Reply reply = answer(getType);
        return reply != null ? reply.data : null;
    }

    /** The text in a NUL-padded field of a record. */
    public static String text(byte[] record, int offset, int length) {
        int end = offset;
        while (end < offset + length && record[end] != 0) {
            end++;
        }
        return new String(record, offset, end - offset);
    }

    /** Stores what a set sent into the record of the get request getType. */
    private void store(int getType, byte[] d) {
        byte[] record = records.get(getType);
        System.arraycopy(d, 0, record, 0, Math.min(d.length, record.length));
    }

    /** A reply holding value as an int at offset, in 4 + offset bytes. */
    private static Reply result(int type, int offset, int value) {
        byte[] r = new byte[offset + 4];
        putInt(r, offset, value);
        return new Reply(type, r);
    }

    private static void putText(byte[] record, int offset, int length, String s) {
        byte[] b = s.getBytes();
        System.arraycopy(b, 0, record, offset, Math.min(b.length, length));
    }

    private static void putInt(byte[] b, int offset, int v) {
        b[offset] = (byte) v;
        b[offset + 1] = (byte) (v >>> 8);
        b[offset + 2] = (byte) (v >>> 16);
        b[offset + 3] = (byte) (v >>> 24);
    }

    private static int getIntAt(byte[] b, int offset) {
        return (b[offset] & 0xFF) | (b[offset + 1] & 0xFF) << 8 | (b[offset + 2] & 0xFF) << 16 | (b[offset + 3] & 0xFF) << 24;
    }
}
