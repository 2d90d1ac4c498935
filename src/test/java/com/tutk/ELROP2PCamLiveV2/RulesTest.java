/*
 * Checks that the local media list switches its row layout with the selected tab. It also checks
 * three pure rules: little-endian byte conversion, the status text a camera node derives from its
 * session and channel values, and how many Wi-Fi nodes a reply can yield.
 */
package com.tutk.ELROP2PCamLiveV2;

import android.support.design.widget.TabLayout;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

/** The local media tab where a host adds it, and the rules that the screens rest on. */
public class RulesTest extends AppTest {

    @Test
    public void localMediaTabsSwitchTheRowLayout() throws Exception {
        PIC_TabActivity host = startApp();
        // commit() is asynchronous, so idle() has to run before the list can be looked up.
        host.getFragmentManager().beginTransaction().replace(R.id.fl1805141535, new PIC_LocalMediaFragment()).commit();
        idle();
        ListView list = host.findViewById(R.id.lv1805141650);
        assertEquals(3, list.getCount());
        // A null convertView forces a fresh row, so each getView call shows the layout for
        // whichever tab is selected at that moment.
        assertNotNull(list.getAdapter().getView(0, null, list).findViewById(R.id.tv1805141652));

        ((TabLayout) host.findViewById(R.id.tl1805141711)).getTabAt(1).select();
        assertNotNull(list.getAdapter().getView(0, null, list).findViewById(R.id.tv1805141722));
        ((TabLayout) host.findViewById(R.id.tl1805141711)).getTabAt(0).select();
        assertNotNull(list.getAdapter().getView(0, null, list).findViewById(R.id.tv1805141652));
    }

    @Test
    public void littleEndianHelpersKeepByteOrderAndSign() {
        assertEquals(0x1234, PIC_Application.byteArrayToShort_Little(new byte[] {0x34, 0x12}, 0));
        // Offset 1 reads FE FF as 0xFFFE, which is -2 as a signed short.
        assertEquals(-2, PIC_Application.byteArrayToShort_Little(new byte[] {0, (byte) 0xFE, (byte) 0xFF}, 1));
        assertEquals(25, PIC_Application.byteArrayToInt_Little(new byte[] {0x19, 0, 0, 0}, 0));
        assertEquals(0x80FF0001, PIC_Application.byteArrayToInt_Little(new byte[] {1, 0, (byte) 0xFF, (byte) 0x80}, 0));
        // -20009 is 0xFFFFB1D7, written low byte first.
        assertArrayEquals(new byte[] {(byte) 0xD7, (byte) 0xB1, (byte) 0xFF, (byte) 0xFF}, PIC_Application.intToByteArray_Little(-20009));
    }

    @Test
    public void cameraStatusFollowsSessionThenChannel() {
        // Each pair is sid then cid. A sid of -1 reads as connecting whatever the cid. The cid
        // -20009, the AV layer's wrong-password code, is the one value here with its own text.
        int[][] states = {{-5, -1}, {-1, 0}, {3, -20009}, {3, -30001}, {3, -1}, {3, 0}};
        String[] shown = {"offline -5", "connecting...", "wrong password", "offline -30001", "connecting...", "online"};
        for (int i = 0; i < states.length; i++) {
            PIC_CameraNode node = new PIC_CameraNode();
            node.sid = states[i][0];
            node.cid = states[i][1];
            assertEquals(shown[i], node.camExportStatus());
        }
    }

    @Test
    public void wifiNodeCountKeepsToTheNodesThatTheReplyHolds() {
        byte[] reply = new byte[80];
        // Each case is declared count, reply length and expected result. A count of 5 in 80 bytes
        // gives 2, so the count is capped by what the length holds. A negative count gives 0, and
        // a length of 3, shorter than the 4-byte count, also gives 0.
        int[][] cases = {{5, 80, 2}, {-1, 80, 0}, {1, 80, 1}, {2, 3, 0}};
        for (int[] c : cases) {
            System.arraycopy(PIC_Application.intToByteArray_Little(c[0]), 0, reply, 0, 4);
            // The method is called by reflection, so renaming it fails only at run time.
            int count = ReflectionHelpers.callStaticMethod(PIC_WiFiSettingsActivity.class, "wifiNodeCount",
                    ClassParameter.from(byte[].class, reply), ClassParameter.from(int.class, c[1]));
            assertEquals(c[2], count);
        }
    }
}
