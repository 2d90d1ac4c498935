/*
 * Stand-in replacement for the native camera SDK's LAN search result, not the real library: one
 * stand-in camera found by IOTCAPIs.IOTC_Search_Device_Result. IP and UID hold the text bytes
 * exactly, without NUL padding.
 */
package com.tutk.IOTC;

public class st_SearchDeviceInfo {
    public byte[] UID;
    public byte[] IP;

    st_SearchDeviceInfo(String uid, String ip) {
        this.UID = uid.getBytes();
        this.IP = ip.getBytes();
    }
}
