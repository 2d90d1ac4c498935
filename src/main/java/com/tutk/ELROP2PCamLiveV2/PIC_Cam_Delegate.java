/*
 * Callback for a typed IOTC message with its data, and for session status changes.
 */
package com.tutk.ELROP2PCamLiveV2;

public interface PIC_Cam_Delegate {
    void onRecvIOTCMessage(int typeId, byte[] data);
    void onSessionStatusChange();
}
