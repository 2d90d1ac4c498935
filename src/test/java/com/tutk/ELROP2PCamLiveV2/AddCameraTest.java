/*
 * Drives the three ways of adding a camera through the app's own screens, starting from the seeded
 * database and launcher that AppTest.startApp sets up. The keyboard tests reach the UID screen by
 * tapping "Enter UID" on the choice screen and then starting the intent it recorded. Each keyboard
 * test checks the warning shown, app().mCameraList and the database row read by savedPassword. The
 * QR test builds a camera preview frame itself and feeds it to the reader view's preview callback.
 * The LAN test polls the search list while taking the screen through pause, stop, restart and
 * resume.
 */
package com.tutk.ELROP2PCamLiveV2;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dlazaro66.qrcodereaderview.QRCodeReaderView;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.tutk.IOTC.StandInCamera;

import org.junit.Test;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Adding a camera by keyboard, by QR code and by LAN search. */
public class AddCameraTest extends AppTest {

    /**
     * savedCameras are alternating UID and password pairs, and startApp returns only once no saved
     * camera is still "connecting...".
     */
    private PIC_KeyboardAddCameraActivity openKeyboard(String... savedCameras) throws Exception {
        startApp(savedCameras);
        PIC_SelectWayAddCameraActivity choice = start(PIC_SelectWayAddCameraActivity.class, new Intent());
        click(choice, "Enter UID");
        // startNext starts the intent that the "Enter UID" tap recorded, so it must come after the
        // click.
        return (PIC_KeyboardAddCameraActivity) startNext();
    }

    /**
     * Both fields are set on every call so text from an earlier submission never carries over; the
     * assertions right after each call rely on click idling the main looper.
     */
    private void submit(PIC_KeyboardAddCameraActivity keyboard, String uid, String password) {
        ((EditText) keyboard.findViewById(R.id.et1805111125)).setText(uid);
        ((EditText) keyboard.findViewById(R.id.et1805120917)).setText(password);
        click(keyboard, "Add camera");
    }

    @Test
    public void keyboardRefusesBadUidEmptyPasswordDuplicateUnknownAndWrongPassword() throws Exception {
        // HALL is saved first so that submitting it again later is refused as a duplicate.
        PIC_KeyboardAddCameraActivity keyboard = openKeyboard(HALL, HALL_PASSWORD);

        // The submissions walk the refusals in turn: a malformed UID, a password of one space, a
        // saved UID, an unknown camera and a wrong password.
        submit(keyboard, "SHORT", "x");
        assertTrue(texts(keyboard).contains(keyboard.getString(R.string.warn_uid_invalid)));
        submit(keyboard, GARAGE, " ");
        assertTrue(texts(keyboard).contains(keyboard.getString(R.string.warn_empty_password)));
        // Lower-case HALL is still reported as existing, so the duplicate check does not depend on
        // letter case.
        submit(keyboard, HALL.toLowerCase(), HALL_PASSWORD);
        assertTrue(texts(keyboard).contains(keyboard.getString(R.string.warn_camera_exists)));
        submit(keyboard, "UNKNOWN0CAMERA000009", "x");
        // (?s) lets .* span the several lines that texts() returns; the failure code after the
        // comma must be negative.
        assertTrue(texts(keyboard).matches("(?s).*" + keyboard.getString(R.string.warn_connect_failed) + ", -\\d+\n.*"));
        submit(keyboard, GARAGE, "not-its-password");
        assertTrue(texts(keyboard).contains(keyboard.getString(R.string.warn_connect_failed) + ",\n" + keyboard.getString(R.string.warn_wrong_password)));

        // Only HALL remains and GARAGE has no row, so none of the refused submissions was added or
        // saved.
        assertEquals(1, app().mCameraList.size());
        assertEquals(null, savedPassword(GARAGE));
    }

    @Test
    public void keyboardStoresAGoodCameraAndListsIt() throws Exception {
        PIC_KeyboardAddCameraActivity keyboard = openKeyboard();

        // The UID is typed in lower case, yet both the list and the row hold GARAGE as given.
        submit(keyboard, GARAGE.toLowerCase(), "garage99");

        assertEquals("garage99", savedPassword(GARAGE));
        assertEquals(GARAGE, app().mCameraList.get(0).cam_uid);
        // The keyboard screen finishes itself, so startNext stops it first and then starts the tab
        // screen it asked for.
        assertTrue(keyboard.isFinishing());
        PIC_TabActivity tab = (PIC_TabActivity) startNext();
        assertTrue(texts(tab).contains(GARAGE + "\nonline"));
    }

    @Test
    public void defaultPasswordAsksForANewOneAndSendsItAsChangePassword() throws Exception {
        PIC_KeyboardAddCameraActivity keyboard = openKeyboard();
        submit(keyboard, GARDEN, "000000");
        // Submitting "000000" shows the new-password section instead of storing the camera.
        assertTrue(keyboard.findViewById(R.id.newlinpass).isShown());

        // Empty fields give the first error, differing fields the second, and only matching fields
        // store the password.
        click(keyboard, "Set password");
        assertEquals("Error, new password is required", ((TextView) keyboard.findViewById(R.id.textView38)).getText().toString());
        ((EditText) keyboard.findViewById(R.id.et1805111125a)).setText("garden-new");
        ((EditText) keyboard.findViewById(R.id.et1805120917a)).setText("garden-other");
        click(keyboard, "Set password");
        assertEquals("Error, new passwords not match", ((TextView) keyboard.findViewById(R.id.textView38)).getText().toString());

        ((EditText) keyboard.findViewById(R.id.et1805120917a)).setText("garden-new");
        click(keyboard, "Set password");
        assertEquals("garden-new", savedPassword(GARDEN));
        // Polled, because the camera takes the new password only after the main looper has run
        // again.
        waitFor(() -> StandInCamera.find(GARDEN).password.equals("garden-new"));
    }

    @Test
    public void qrScanAsksForTheCameraAndReturnsTheTextOfACodeInAPreviewFrame() throws Exception {
        startApp();
        // The package manager must report a camera, and ShadowCamera must know a back-facing one,
        // before the scanner can open its preview.
        shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        XA_QRCodeScancerActivity scanner = start(XA_QRCodeScancerActivity.class, new Intent());
        // The first start only asks for the camera permission.
        assertArrayEquals(new String[] {Manifest.permission.CAMERA}, shadowOf(scanner).getLastRequestedPermission().requestedPermissions);

        shadowOf(app()).grantPermissions(Manifest.permission.CAMERA);
        // The grant is delivered by calling the callback by hand, as the system would after the
        // user answers.
        scanner.onRequestPermissionsResult(0, new String[] {Manifest.permission.CAMERA}, new int[] {PackageManager.PERMISSION_GRANTED});
        QRCodeReaderView reader = scanner.findViewById(R.id.qrdecoderview);
        // The preview surface that the display would hand over.
        Surface surface = new Surface(new SurfaceTexture(0));
        // Only getSurface is answered with the real Surface; every other call goes to the reader's
        // own holder.
        SurfaceHolder holder = (SurfaceHolder) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {SurfaceHolder.class},
                (proxy, method, args) -> method.getName().equals("getSurface") ? surface : method.invoke(reader.getHolder(), args));
        reader.surfaceCreated(holder);
        reader.surfaceChanged(holder, 0, 320, 470);
        // The reader picks its own preview size, so the frame below is sized from the fields it
        // set.
        int width = ReflectionHelpers.getField(reader, "mPreviewWidth");
        int height = ReflectionHelpers.getField(reader, "mPreviewHeight");

        // A preview frame in NV21: the code's modules black on white in the luminance plane.
        byte[] frame = new byte[width * height * 3 / 2];
        // A value of 128 is neutral chroma; the loop below overwrites the whole luminance plane.
        Arrays.fill(frame, (byte) 128);
        // Three quarters of the shorter side leaves a white margin around the code; for 320 by 240
        // the side is 180.
        int side = Math.min(width, height) * 3 / 4;
        BitMatrix code = new QRCodeWriter().encode(HALL, BarcodeFormat.QR_CODE, side, side);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // The code is centred, so with 320 by 240 and side 180 it starts at x = 70 and y =
                // 30.
                int cx = x - (width - side) / 2, cy = y - (height - side) / 2;
                boolean dark = cx >= 0 && cy >= 0 && cx < side && cy < side && code.get(cx, cy);
                frame[y * width + x] = (byte) (dark ? 0 : 255);
            }
        }
        // Decoding may finish on a later main-looper pass, hence the waitFor below.
        reader.onPreviewFrame(frame, null);

        waitFor(scanner::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());
        assertEquals(HALL, shadowOf(scanner).getResultIntent().getStringExtra("uid"));
    }

    @Test
    public void lanSearchListsEachStandInCameraOnceAndReturnsTheTappedUid() throws Exception {
        startApp();
        PIC_LanSearchActivity search = start(PIC_LanSearchActivity.class, new Intent());
        ListView list = search.findViewById(R.id.lv1805111553);

        // The first poll's rows reach the adapter on the UI thread only.
        Thread.sleep(1500);
        assertEquals(0, list.getAdapter().getCount());
        // waitFor idles the main looper, which hands the polled rows to the adapter; the three
        // configured cameras give three rows.
        waitFor(() -> list.getCount() == 3);
        // More polls run during this wait; the count staying at 3 shows a camera answering again
        // adds no second row.
        Thread.sleep(1500);
        idle();
        assertEquals(3, list.getCount());
        String loopback = InetAddress.getLoopbackAddress().getHostAddress();
        // Each row reads address and then UID.
        assertTrue(texts(search).contains(loopback + "\n" + HALL + "\n"));

        // Coming back to the screen starts from an empty list that the list view knows of.
        controllerOf(search).pause().stop();
        // The pause gives the search work time to end before the screen comes back.
        Thread.sleep(300);
        controllerOf(search).restart().resume();
        // Right after resume and before any new poll, the list is empty.
        assertEquals(0, list.getCount());
        waitFor(() -> list.getCount() == 3);

        // The third row is GARAGE's, and tapping it returns its UID with RESULT_OK.
        list.performItemClick(list.getAdapter().getView(2, null, list), 2, 2);
        assertEquals(Activity.RESULT_OK, shadowOf(search).getResultCode());
        assertEquals(GARAGE, shadowOf(search).getResultIntent().getStringExtra("uid"));
    }
}
