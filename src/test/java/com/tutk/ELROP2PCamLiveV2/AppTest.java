package com.tutk.ELROP2PCamLiveV2;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.tutk.IOTC.StandInCamera;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app as its user does: saved cameras in app180516.db, the launcher activity first, and
 * each further screen from the intent the app itself started, talking to the stand-in cameras of
 * stubs/stand-in-cameras.properties.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    static final String HALL = "STANDIN0CAMERA000001";
    static final String HALL_PASSWORD = "hall1234";
    static final String GARDEN = "STANDIN0CAMERA000002";
    static final String GARAGE = "STANDIN0CAMERA000003";

    private final List<ActivityController<?>> started = new ArrayList<>();

    PIC_Application app() {
        return (PIC_Application) RuntimeEnvironment.getApplication();
    }

    SQLiteDatabase db() {
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(app().getFilesDir() + "/app180516.db", null);
        db.execSQL("create table if not exists cameras(_id integer primary key autoincrement, uid text, pwd text, name text, type text)");
        return db;
    }

    void saveCamera(String uid, String password) {
        ContentValues row = new ContentValues();
        row.put("uid", uid);
        row.put("pwd", password);
        db().insert("cameras", null, row);
    }

    /** The saved password of uid, or null when no row holds it. */
    String savedPassword(String uid) {
        try (Cursor cursor = db().query("cameras", new String[] {"pwd"}, "uid = ?", new String[] {uid}, null, null, null)) {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }

    <T extends Activity> T start(Class<T> activity, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(activity, intent).setup();
        started.add(controller);
        return controller.get();
    }

    /**
     * Starts the activity that the app asked for last. A screen that finished itself is stopped
     * first, so that its reply thread has ended before the next screen asks the same channel.
     */
    Activity startNext() throws Exception {
        for (ActivityController<?> controller : new ArrayList<>(started)) {
            if (controller.get().isFinishing()) leave(controller.get());
        }
        Intent intent = shadowOf(app()).getNextStartedActivity();
        return start(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
    }

    /** The launcher activity with these saved cameras, once each connection attempt has ended. */
    PIC_TabActivity startApp(String... uidsAndPasswords) throws Exception {
        for (int i = 0; i < uidsAndPasswords.length; i += 2) {
            saveCamera(uidsAndPasswords[i], uidsAndPasswords[i + 1]);
        }
        PIC_TabActivity tab = start(PIC_TabActivity.class, new Intent(Intent.ACTION_MAIN));
        waitFor(() -> {
            for (PIC_CameraNode node : app().mCameraList) {
                if (node.camExportStatus().equals("connecting...")) return false;
            }
            return true;
        });
        return tab;
    }

    /** Taps the camera list's row at position and returns the intent that it started. */
    Intent tapCamera(PIC_TabActivity tab, int position) {
        ListView list = tab.findViewById(R.id.lv1805141555);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        idle();
        return shadowOf(app()).getNextStartedActivity();
    }

    /** The live player of the first saved camera, started from its row as the user does. */
    PIC_LivePlayerActivity startLivePlayer() throws Exception {
        PIC_TabActivity tab = startApp(HALL, HALL_PASSWORD);
        return start(PIC_LivePlayerActivity.class, tapCamera(tab, 0));
    }

    /** A settings screen of HALL, from the settings menu that the live player opens with its cid. */
    Activity openSettings(String title) throws Exception {
        startApp(HALL, HALL_PASSWORD);
        Intent intent = new Intent(app(), PIC_CameraSettingsActivity.class).putExtra("cid", app().mCameraList.get(0).cid);
        PIC_CameraSettingsActivity menu = start(PIC_CameraSettingsActivity.class, intent);
        ListView list = menu.findViewById(R.id.lv1805151554);
        for (int i = 0; i < list.getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (((TextView) row.findViewById(R.id.tv1805151608)).getText().toString().equals(title)) {
                list.performItemClick(row, i, i);
            }
        }
        return startNext();
    }

    static int intAt(byte[] record, int offset) {
        return PIC_Application.byteArrayToInt_Little(record, offset);
    }

    StandInCamera hall() {
        return StandInCamera.find(HALL);
    }

    void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until condition holds, for ten seconds at most. */
    void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 200; i++) {
            idle();
            if (condition.call()) return;
            Thread.sleep(50);
        }
        assertTrue("condition not met in time", condition.call());
    }

    /** Each visible text under view, one a line. */
    static String texts(View view) {
        StringBuilder out = new StringBuilder();
        if (view instanceof TextView && view.isShown()) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out.toString();
    }

    static String texts(Activity activity) {
        return texts(activity.getWindow().getDecorView());
    }

    static String texts(Dialog dialog) {
        return texts(dialog.getWindow().getDecorView());
    }

    /** Clicks the shown view of activity whose text is text, as the user's tap does. */
    void click(Activity activity, String text) {
        click(activity.getWindow().getDecorView(), text);
        idle();
    }

    private static boolean click(View view, String text) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().toString().equals(text)) {
            return view.performClick();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (click(((ViewGroup) view).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    /** The controller of a started screen, to take it through its lifecycle as the system does. */
    ActivityController<?> controllerOf(Activity activity) {
        for (ActivityController<?> controller : started) {
            if (controller.get() == activity) return controller;
        }
        throw new IllegalArgumentException("not started: " + activity);
    }

    /** Leaves one screen: pauses, stops and destroys it. */
    void leave(Activity activity) {
        for (ActivityController<?> controller : started) {
            if (controller.get() == activity) {
                controller.pause().stop().destroy();
                started.remove(controller);
                return;
            }
        }
    }

    /** Stops every started screen, newest first, as leaving the app does. */
    @After
    public void leaveApp() {
        for (int i = started.size() - 1; i >= 0; i--) {
            started.get(i).pause().stop().destroy();
        }
        started.clear();
    }
}
