/*
 * Opens each camera settings screen through openSettings and drives its fields, radio buttons,
 * dialogs and submit buttons. It then checks both what the screen shows and what the camera HALL
 * recorded, read through hall(). Screens fill and answer asynchronously, so a test first waits for
 * the camera's values to appear. It then waits again for each reply before reading the camera's
 * records at fixed offsets.
 */
package com.tutk.ELROP2PCamLiveV2;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.tutk.IOTC.StandInCamera;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Each camera settings screen against the stand-in camera HALL. */
public class SettingsTest extends AppTest {

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * Used to wait until the camera's current value has reached the screen, before anything is
     * clicked.
     */
    private void waitChecked(Activity activity, int id) throws Exception {
        waitFor(() -> ((RadioButton) activity.findViewById(id)).isChecked());
    }

    @Test
    public void changePasswordRefusesMissingOrUnmatchedFieldsAndAWrongOldOne() throws Exception {
        Activity screen = openSettings("Change Password");

        // Each row is old, new and confirm text plus the expected error. Each row fills one more
        // field than the one before, so together they show the order of checks: old, then new,
        // then confirm, then match.
        String[][] refusals = {
                {"", "", "", "Error, old password is required"},
                {"a", "", "", "Error, new password is required"},
                {"a", "b", "", "Error, confirm new password is required"},
                {"a", "b", "c", "Error, new passwords not match"}};
        for (String[] fields : refusals) {
            type(screen, R.id.et1806271403, fields[0]);
            type(screen, R.id.et1806271404, fields[1]);
            type(screen, R.id.et1806271405, fields[2]);
            click(screen, "Submit");
            // These errors are expected at once, with no wait for the camera.
            assertEquals(fields[3], text(screen, R.id.tv1806271410));
        }

        // The old-password field still holds "a" from the last row, so this submit carries a wrong
        // old password with a matching new pair.
        type(screen, R.id.et1806271404, "new-password");
        type(screen, R.id.et1806271405, "new-password");
        click(screen, "Submit");
        waitFor(() -> texts(screen).contains("Error, failed to change the password, "));
        // The refused change must leave the camera's password as it was.
        assertEquals(HALL_PASSWORD, hall().password);
    }

    @Test
    public void changePasswordKeepsTheNewOneInMemoryAndDatabase() throws Exception {
        Activity screen = openSettings("Change Password");
        type(screen, R.id.et1806271403, HALL_PASSWORD);
        type(screen, R.id.et1806271404, "new-password");
        type(screen, R.id.et1806271405, "new-password");
        click(screen, "Submit");

        // Waiting for the success text first means all three copies below are read after the
        // camera has answered.
        waitFor(() -> texts(screen).contains("the password is successfully changed"));
        assertEquals("new-password", hall().password);
        assertEquals("new-password", app().mCameraList.get(0).cam_password);
        assertEquals("new-password", savedPassword(HALL));
    }

    @Test
    public void cameraInformationShowsModelMacAddressAndCardSpace() throws Exception {
        Activity screen = openSettings("Camera Information");

        // Only the model is polled, and the remaining fields are read straight after it, so the
        // test expects them filled by the same reply.
        waitFor(() -> text(screen, R.id.tv1806281519).equals("SIM-CAM 100"));
        assertEquals("001122334401", text(screen, R.id.tv1806281520));
        assertEquals("12800 MB", text(screen, R.id.tv1806281522));
        assertEquals("30436 MB", text(screen, R.id.tv1806281523));
    }

    @Test
    public void videoSettingsShowAndSetQualityFlipAndEnvironment() throws Exception {
        Activity screen = openSettings("Video Settings");
        // Three groups with one checked button each, showing the camera's current quality, flip
        // and environment before anything changes.
        waitChecked(screen, R.id.rb1806291503);
        waitChecked(screen, R.id.rb1806291510);
        waitChecked(screen, R.id.rb1806291516);

        screen.findViewById(R.id.rb1806291505).performClick();
        screen.findViewById(R.id.rb1806291512).performClick();
        screen.findViewById(R.id.rb1806291518).performClick();
        // The clicked buttons must land as quality 5, flip 2 and environment 2. The check is
        // polled rather than read at once, so the sends may finish after the clicks return.
        waitFor(() -> hall().getQuality() == 5 && hall().getFlip() == 2 && hall().getEnvironment() == 2);
    }

    @Test
    public void alarmSettingsShowAndSetMotionEmailAndFtpAndOpenTheirSettings() throws Exception {
        Activity screen = openSettings("Alarm Settings");
        waitChecked(screen, R.id.rb1807021430);
        waitChecked(screen, R.id.rb1807021519);
        waitChecked(screen, R.id.rb1807021533);

        screen.findViewById(R.id.rb1807021431).performClick();
        screen.findViewById(R.id.rb1807021520).performClick();
        screen.findViewById(R.id.rb1807021534).performClick();
        // Record 806 is read without waiting, so the test expects each click to have reached the
        // camera by the time performClick returns.
        byte[] motion = hall().getRecord(806);
        assertEquals(75, intAt(motion, 4));
        assertEquals(1, intAt(motion, 8));
        assertEquals(1, intAt(motion, 20));

        click(screen, "E-mail settings");
        // getNextStartedActivity takes one started intent per call, so each click is checked right
        // after it.
        assertEquals(PIC_SMTP_SettingsActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
        click(screen, "FTP settings");
        assertEquals(PIC_FTP_SettingsActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void smtpSettingsAreFilledFromTheCameraAndASubmittedSslChoiceComesBack() throws Exception {
        Activity screen = openSettings("Alarm Settings");
        click(screen, "E-mail settings");
        Activity smtp = startNext();
        // The host field is the signal that the form is filled, so port, e-mail and the checked
        // rb1807041009 are read straight after it.
        waitFor(() -> text(smtp, R.id.et1807041007).equals("smtp.example.com"));
        assertEquals("25", text(smtp, R.id.et1807041008));
        assertEquals("owner@example.com", text(smtp, R.id.et1807041017));
        assertTrue(((RadioButton) smtp.findViewById(R.id.rb1807041009)).isChecked());

        // An empty port is refused with a message, and the latest dialog must not be left showing
        // afterwards.
        type(smtp, R.id.et1807041008, "");
        smtp.findViewById(R.id.btn1807041020).performClick();
        idle();
        assertTrue(texts(smtp).contains("Submit Failed, invalid port"));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // A value longer than its field is cut at the field's size.
        String password = "a-password-of-more-than-forty-bytes-in-all";
        type(smtp, R.id.et1807041008, "25");
        type(smtp, R.id.et1807041013, password);
        type(smtp, R.id.et1807041007, "mail.example.org");
        // Choosing rb1807041010 is what the reopened screen must show again.
        smtp.findViewById(R.id.rb1807041010).performClick();
        smtp.findViewById(R.id.btn1807041020).performClick();
        waitFor(() -> texts(smtp).contains("Submit Success"));
        // Record 0xF045 holds the host at offset 296 and the password at 368, each read as 32
        // bytes, so the 42-character password comes back as its first 32.
        assertEquals("mail.example.org", StandInCamera.text(hall().getRecord(0xF045), 296, 32));
        assertEquals(password.substring(0, 32), StandInCamera.text(hall().getRecord(0xF045), 368, 32));

        leave(smtp);
        // The first screen has been left, so a fresh screen with the same intent can only show the
        // submitted SSL choice and host by reading them from the camera.
        Activity again = start(PIC_SMTP_SettingsActivity.class, smtp.getIntent());
        waitChecked(again, R.id.rb1807041010);
        assertEquals("mail.example.org", text(again, R.id.et1807041007));
    }

    @Test
    public void ftpSettingsAreFilledFromTheCameraAndSubmitted() throws Exception {
        Activity screen = openSettings("Alarm Settings");
        click(screen, "FTP settings");
        Activity ftp = startNext();
        // Same pattern as the e-mail screen: the host is polled, then port "21" and the checked
        // rb1807041516 are read.
        waitFor(() -> text(ftp, R.id.et1807041507).equals("ftp.example.com"));
        assertEquals("21", text(ftp, R.id.et1807041509));
        assertTrue(((RadioButton) ftp.findViewById(R.id.rb1807041516)).isChecked());

        // A port that is not a number is refused the same way as an empty one.
        type(ftp, R.id.et1807041509, "twenty-one");
        ftp.findViewById(R.id.btn1807041549).performClick();
        idle();
        assertTrue(texts(ftp).contains("Submit Failed, invalid port"));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        type(ftp, R.id.et1807041509, "21");
        type(ftp, R.id.et1807041514, "/doorbell");
        // Switching to rb1807041515 must land as 0 at offset 264 of record 0xF049, just after the
        // 64-byte path field at 200.
        ftp.findViewById(R.id.rb1807041515).performClick();
        ftp.findViewById(R.id.btn1807041549).performClick();
        waitFor(() -> texts(ftp).contains("Submit Success"));
        byte[] record = hall().getRecord(0xF049);
        assertEquals("/doorbell", StandInCamera.text(record, 200, 64));
        assertEquals(0, intAt(record, 264));
    }

    @Test
    public void wifiListsNetworksAndSendsAPasswordForTheChosenOne() throws Exception {
        Activity screen = openSettings("WiFi Settings");
        ListView list = screen.findViewById(R.id.lv1807101443);
        // Polled because the rows arrive after the screen opens; three rows are expected.
        waitFor(() -> list.getCount() == 3);
        // Rows render as name, signal and a mark; √ is on HomeNet and -- on Neighbour.
        assertTrue(texts(screen).contains("HomeNet\nSingal:88%\n\u221A\nNeighbour\nSingal:41%\n--\n"));

        // Clicking the row at position 1 opens a password dialog for that network.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        idle();
        android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // With an empty password the positive button leaves the dialog open and shows the error
        // inside it.
        assertTrue(dialog.isShowing());
        assertTrue(texts(dialog).contains("Password is required!"));

        // A password longer than its 32-byte field is cut there and the camera answers.
        ((EditText) dialog.findViewById(R.id.et1807101531)).setText("a-wifi-password-of-more-than-forty-four-bytes");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The answer expected for the 45-character password is a refusal with -1, shown as a
        // toast.
        waitFor(() -> "Set wifi failed -1".equals(ShadowToast.getTextOfLatestToast()));

        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        idle();
        // Each row click builds a new dialog, so the reference is fetched again.
        dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.et1807101531)).setText("neighbour-pass");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> "Set wifi successfully".equals(ShadowToast.getTextOfLatestToast()));
        // After a successful set the √ moves from HomeNet to Neighbour.
        waitFor(() -> texts(screen).contains("HomeNet\nSingal:88%\n--\nNeighbour\nSingal:41%\n\u221A\n"));
    }

    @Test
    public void recordingModeIsShownAndAChangeIsSent() throws Exception {
        Activity screen = openSettings("Recording Settings");
        // rb1807111426 shows the camera's current recording mode.
        waitChecked(screen, R.id.rb1807111426);

        screen.findViewById(R.id.rb1807111428).performClick();
        waitFor(() -> "Set Succeeded".equals(ShadowToast.getTextOfLatestToast()));
        // The clicked rb1807111428 must land as 0 at offset 4 of record 0x0312.
        assertEquals(0, intAt(hall().getRecord(0x0312), 4));
    }

    @Test
    public void indicatorModeIsShownAndAChangeIsSent() throws Exception {
        Activity screen = openSettings("Indicator Settings");
        waitChecked(screen, R.id.rb1807111545);

        screen.findViewById(R.id.rb1807111547).performClick();
        waitFor(() -> "Set Succeeded".equals(ShadowToast.getTextOfLatestToast()));
        // The clicked rb1807111547 must land as 2 at offset 0 of record 0xF00D.
        assertEquals(2, intAt(hall().getRecord(0xF00D), 0));
    }

    @Test
    public void rebootAndResetShowTheCommandResultAndTheCameraAnswer() throws Exception {
        Activity screen = openSettings("Reconnect | Reboot | Reset");

        click(screen, "Reboot");
        // Each action asks for confirmation first, and only the positive button sends it.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // Step 1 is shown right after idle(), while step 2 is polled because it depends on the
        // camera's answer.
        assertEquals("1. Send reboot command to camera -> ok", text(screen, R.id.tv1807131342));
        waitFor(() -> text(screen, R.id.tv1807131348).equals("2. Wait for camera response -> ok"));
        // Exactly one reboot must reach the camera for one confirmed click.
        assertEquals(1, hall().reboots);

        click(screen, "Reset");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("1. Send reset command to camera -> ok", text(screen, R.id.tv1807131404));
        // Reset reports in its own pair of text views, with the same two-step wording as reboot.
        waitFor(() -> text(screen, R.id.tv1807131405).equals("2. Wait for camera response -> ok"));
    }
}
