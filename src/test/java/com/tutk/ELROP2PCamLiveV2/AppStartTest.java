/*
 * Checks the main screen that AppTest.startApp brings up from seeded database rows. It covers the
 * camera list, with one row per camera and its status, the actions behind tapping and
 * long-pressing a row, the wrong-password dialog, the about tab and the add tab. Most tests
 * compare the text collected by texts() with app().mCameraList and savedPassword(). Attempts that
 * end on another thread are checked before and after idling the main looper to show that the rows
 * change only on the UI thread.
 */
package com.tutk.ELROP2PCamLiveV2;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.design.widget.BottomNavigationView;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.tutk.IOTC.IOTCAPIs;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The main page, its camera list, the about tab and the way to adding a camera. */
public class AppStartTest extends AppTest {

    @Test
    public void appStartShowsNavigationAndCameraListAndLeavingUnloadsTheCameras() throws Exception {
        // Starts with one saved camera, so the list has a single row.
        PIC_TabActivity tab = startApp(HALL, HALL_PASSWORD);

        assertEquals(3, ((BottomNavigationView) tab.findViewById(R.id.navigation)).getMenu().size());
        // The navigation labels appear in menu order, each on its own line.
        assertTrue(texts(tab).contains("Cameras\nAdd Camera\nAbout"));
        assertEquals(1, ((ListView) tab.findViewById(R.id.lv1805141555)).getCount());

        // Recreated with its saved state, it keeps the one restored fragment.
        tab = (PIC_TabActivity) controllerOf(tab).recreate().get();
        // A count of one rules out a second fragment added on top of the restored one.
        assertEquals(1, ((ViewGroup) tab.findViewById(R.id.fl1805141535)).getChildCount());

        // leaveApp destroys every started screen, which must clear mCameraList; afterwards the UID
        // connect call returns a negative code.
        leaveApp();
        assertTrue(app().mCameraList.isEmpty());
        assertTrue(IOTCAPIs.IOTC_Connect_ByUID_Parallel(HALL, IOTCAPIs.IOTC_Get_SessionID()) < 0);
    }

    @Test
    public void cameraListShowsEachCameraWithTheEndOfItsConnectionAttempt() throws Exception {
        // Three cameras whose attempts end differently: the right password, a wrong one and an
        // unknown UID.
        PIC_TabActivity tab = startApp(HALL, HALL_PASSWORD, GARAGE, "not-its-password", "UNKNOWN0CAMERA000009", "x");

        // The unknown camera's status carries a variable negative code, so the expected text is
        // read from the model.
        String offline = app().mCameraList.get(2).camExportStatus();
        assertTrue(offline.matches("offline -\\d+"));
        // Rows follow the saved order, each showing UID then status.
        assertTrue(texts(tab).contains(HALL + "\nonline\n" + GARAGE + "\nwrong password\nUNKNOWN0CAMERA000009\n" + offline + "\n"));

        // An attempt that ends on another thread changes the rows on the UI thread only.
        ListView list = tab.findViewById(R.id.lv1805141555);
        // Joining makes sure the attempt with the right password has ended, yet the adapter item
        // still says wrong password until idle runs the update it posted.
        Thread attempt = new Thread(() -> app().mCameraList.get(1).camTryReconnect("garage99"));
        attempt.start();
        attempt.join();
        assertEquals("wrong password", ((Map<?, ?>) list.getAdapter().getItem(1)).get("status"));
        idle();
        assertTrue(texts(tab).contains(GARAGE + "\nonline\n"));

        // Once the list's fragment is detached, an attempt that ends still reports to it.
        ((BottomNavigationView) tab.findViewById(R.id.navigation)).setSelectedItemId(R.id.navigation_tab3_about);
        idle();
        app().mCameraList.get(1).camTryReconnect("garage99");
        idle();
    }

    @Test
    public void tappingAnOnlineCameraOpensItsLiveViewWithCidAndSid() throws Exception {
        PIC_TabActivity tab = startApp(HALL, HALL_PASSWORD);
        PIC_CameraNode node = app().mCameraList.get(0);

        Intent intent = tapCamera(tab, 0);

        assertEquals(PIC_LivePlayerActivity.class.getName(), intent.getComponent().getClassName());
        // Both extras come from the tapped node's fields, and -1 is only the default for a missing
        // extra.
        assertEquals(node.cid, intent.getIntExtra("cid", -1));
        assertEquals(node.sid, intent.getIntExtra("sid", -1));
    }

    @Test
    public void tappingACameraThatIsNotOnlineShowsItsCode() throws Exception {
        PIC_TabActivity tab = startApp("UNKNOWN0CAMERA000009", "x");

        // A camera that is not online starts nothing and shows the not-ready warning with its
        // code.
        assertNull(tapCamera(tab, 0));
        assertTrue(texts(tab).contains(app().getString(R.string.warn_camera_not_ready) + ", -1"));
    }

    @Test
    public void wrongPasswordDialogRefusesEmptyAndWrongAndStoresTheRightOne() throws Exception {
        // The saved password is wrong, so tapping the row opens the password dialog.
        PIC_TabActivity tab = startApp(HALL, "old-password");
        tapCamera(tab, 0);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        EditText password = dialog.findViewById(R.id.et1805241006);

        // An empty password keeps the dialog open and shows the empty-password warning.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(dialog.isShowing());
        assertTrue(texts(dialog).contains(app().getString(R.string.warn_empty_password)));

        password.setText("still-wrong");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Polled because the attempt ends off the UI thread; after a failure the model still holds
        // the old password.
        waitFor(() -> texts(dialog).contains(app().getString(R.string.warn_operation_failed) + ",\n" + app().getString(R.string.warn_wrong_password)));
        assertTrue(dialog.isShowing());
        assertEquals("wrong password", app().mCameraList.get(0).camExportStatus());
        assertEquals("old-password", app().mCameraList.get(0).cam_password);

        password.setText(HALL_PASSWORD);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The right password closes the dialog and is written to both the database row and the
        // model.
        waitFor(() -> !dialog.isShowing());
        assertEquals(HALL_PASSWORD, savedPassword(HALL));
        assertEquals(HALL_PASSWORD, app().mCameraList.get(0).cam_password);
        assertTrue(texts(tab).contains(HALL + "\nonline"));
    }

    @Test
    public void deletingACameraUnloadsItAndRemovesRowAndRecord() throws Exception {
        PIC_TabActivity tab = startApp(HALL, HALL_PASSWORD);
        ListView list = tab.findViewById(R.id.lv1805141555);

        // The long-press listener is called directly, and the positive button confirms the delete.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        assertTrue(app().mCameraList.isEmpty());
        assertEquals(0, list.getCount());
        // The camera is removed from the model, the list and the database.
        assertNull(savedPassword(HALL));
    }

    @Test
    public void aboutTabShowsAppAndLibraryVersions() throws Exception {
        PIC_TabActivity tab = startApp();
        ((BottomNavigationView) tab.findViewById(R.id.navigation)).setSelectedItemId(R.id.navigation_tab3_about);
        idle();

        String shown = texts(tab);
        // shown is passed as the message so that a failure prints every visible text.
        assertTrue(shown, shown.contains(": 1.0.1\n"));
        assertTrue(shown, shown.contains(": 1.2.3.4\n"));
    }

    @Test
    public void addTabOpensTheChoiceAndAReturnedUidFillsTheKeyboardScreen() throws Exception {
        PIC_TabActivity tab = startApp();
        ((BottomNavigationView) tab.findViewById(R.id.navigation)).setSelectedItemId(R.id.navigation_tab2_local_media);
        // Selecting the add tab starts the choice screen as an activity.
        PIC_SelectWayAddCameraActivity choice = (PIC_SelectWayAddCameraActivity) startNext();

        click(choice, "Search LAN");
        // Search LAN is started for a result, and receiveResult hands back a UID as the search
        // screen would.
        Intent search = shadowOf(choice).getNextStartedActivityForResult().intent;
        assertEquals(PIC_LanSearchActivity.class.getName(), search.getComponent().getClassName());
        shadowOf(choice).receiveResult(search, android.app.Activity.RESULT_OK, new Intent().putExtra("uid", GARAGE));

        PIC_KeyboardAddCameraActivity keyboard = (PIC_KeyboardAddCameraActivity) startNext();
        // The returned UID pre-fills the UID field of the keyboard screen.
        assertEquals(GARAGE, ((EditText) keyboard.findViewById(R.id.et1805111125)).getText().toString());
    }
}
