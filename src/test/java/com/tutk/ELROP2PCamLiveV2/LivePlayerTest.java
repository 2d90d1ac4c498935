/*
 * Checks the live player and the screens it leads to, started from the first saved camera as a
 * user would. Each test acts on the player through its buttons or the quick-settings dialogs and
 * then polls the HALL camera object from hall() until the state sent to it matches. choose handles
 * the dialogs: it records the latest dialog, taps the button, waits for a new AlertDialog list,
 * checks its checked row and clicks a choice. The last test walks the settings menu and checks
 * that every screen it starts gets the player's cid.
 */
package com.tutk.ELROP2PCamLiveV2;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;


import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The live view, its controls, its quick settings and its settings menu. */
public class LivePlayerTest extends AppTest {

    /** Presses a quick-settings button, checks the preselected item and picks choice. */
    private void choose(PIC_LivePlayerActivity player, String button, int preselected, int choice) throws Exception {
        // The previous dialog is kept so that waiting can tell a newly shown dialog from an old
        // one.
        Dialog before = ShadowDialog.getLatestDialog();
        click(player, button);
        // The dialog may appear only on a later main-looper pass, so this waits until one newer
        // than before is an AlertDialog.
        waitFor(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog() instanceof AlertDialog);
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // preselected is the row the dialog checks for the camera's current value, and -1 when no
        // row is checked.
        assertEquals(preselected, list.getCheckedItemPosition());
        list.performItemClick(list.getAdapter().getView(choice, null, list), choice, choice);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void liveVideoShowsTheCameraFramesAndStatisticsAndStopsTheStreamOnLeaving() throws Exception {
        PIC_TabActivity tab = startApp(HALL, HALL_PASSWORD);
        // The first frames come damaged; the ones after them are still shown.
        hall().damagedFrames = 2;
        // damagedFrames is set before the player starts, so its first frames arrive damaged.
        PIC_LivePlayerActivity player = start(PIC_LivePlayerActivity.class, tapCamera(tab, 0));
        ImageView picture = player.findViewById(R.id.iv1805241412);
        TextView statistics = player.findViewById(R.id.tv1805161345);

        waitFor(() -> picture.getDrawable() instanceof BitmapDrawable);
        // The decoded picture is 320 pixels wide.
        assertEquals(320, ((BitmapDrawable) picture.getDrawable()).getBitmap().getWidth());
        // The statistics line must show the frame size, a frame rate of at least 1 and a bitrate.
        waitFor(() -> statistics.getText().toString().matches("320x240 / fps: [1-9]\\d* / bitrate: \\d+ kb/s"));
        assertTrue(hall().streaming);
        // A count of zero means every damaged frame was sent, and a picture is still shown after
        // them.
        assertEquals(0, hall().damagedFrames);

        // Destroying the player must stop the camera's stream.
        leave(player);
        waitFor(() -> !hall().streaming);
    }

    @Test
    public void panAndTiltMovesThenStopsOneSecondLater() throws Exception {
        PIC_LivePlayerActivity player = startLivePlayer();

        player.findViewById(R.id.ib1807171558).performClick();
        // The direction goes to 6 and then back to 0, and a single move is counted.
        waitFor(() -> hall().panTiltDirection == 6);
        waitFor(() -> hall().panTiltDirection == 0);
        assertEquals(1, hall().panTiltMoves);
    }

    @Test
    public void listenPlaysTheCameraAudioUntilToggledOff() throws Exception {
        PIC_LivePlayerActivity player = startLivePlayer();

        player.findViewById(R.id.ib1807171126).performClick();
        // Listening counts only once more than two audio frames have arrived.
        waitFor(() -> hall().listening && hall().audioFrames > 2);

        player.findViewById(R.id.ib1807171126).performClick();
        waitFor(() -> !hall().listening);
    }

    @Test
    public void talkSendsMicrophoneAudioOnTheCameraSessionAndStopsListening() throws Exception {
        PIC_LivePlayerActivity player = startLivePlayer();
        player.findViewById(R.id.ib1807171126).performClick();
        waitFor(() -> hall().listening);

        // Starting talk sends microphone samples and also turns listening off.
        player.findViewById(R.id.ib1807171352).performClick();
        waitFor(() -> hall().speaking && hall().talkSamples > 0);
        waitFor(() -> !hall().listening);

        player.findViewById(R.id.ib1807171352).performClick();
        waitFor(() -> !hall().speaking);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void captureSavesTheShownPictureAndRefusesBeforeAnyPicture() throws Exception {
        PIC_LivePlayerActivity player = startLivePlayer();
        // Capture before any frame only warns.
        click(player, "Capture");
        assertTrue(texts(player).contains(player.getString(R.string.warn_camera_not_ready)));

        ImageView picture = player.findViewById(R.id.iv1805241412);
        waitFor(() -> picture.getDrawable() instanceof BitmapDrawable);
        click(player, "Capture");

        File[] files = player.getExternalFilesDir(Environment.DIRECTORY_PICTURES).listFiles();
        // Exactly one file exists, so the refused capture wrote nothing.
        assertEquals(1, files.length);
        byte[] jpeg = Files.readAllBytes(files[0].toPath());
        // The saved file must decode to an image with a positive width.
        assertTrue(BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length).getWidth() > 0);
    }

    @Test
    public void quickSettingsPreselectTheCameraValueAndSendTheChoice() throws Exception {
        PIC_LivePlayerActivity player = startLivePlayer();

        choose(player, "Night vision", 0, 2);
        // Choosing row 2 sets the little-endian ints at offsets 0 and 4 of that record to 1 each.
        waitFor(() -> intAt(hall().getRecord(0xF029), 0) == 1 && intAt(hall().getRecord(0xF029), 4) == 1);
        // The flip choice sets the camera's value to the row index, 3.
        choose(player, "Flip", 0, 3);
        waitFor(() -> hall().getFlip() == 3);
        // The environment choice sets the camera's value to the row index, 1.
        choose(player, "Environment", 0, 1);
        waitFor(() -> hall().getEnvironment() == 1);
    }

    @Test
    public void recordModeListIsInReverseOrderOfTheModes() throws Exception {
        PIC_LivePlayerActivity player = startLivePlayer();

        // Row 2 stores 0 at offset 4, and reopening shows row 2 checked, so value v is row 2 − v;
        // row 1 then stores 1.
        choose(player, "Record mode", 0, 2);
        waitFor(() -> intAt(hall().getRecord(0x0312), 4) == 0);
        choose(player, "Record mode", 2, 1);
        waitFor(() -> intAt(hall().getRecord(0x0312), 4) == 1);
    }

    @Test
    public void qualityListsMapFiveLevelsAndOddLevels() throws Exception {
        PIC_LivePlayerActivity player = startLivePlayer();

        // In the five-level list row i gives quality i + 1, so row 3 sends 4.
        choose(player, "Quality (5 levels)", 2, 3);
        waitFor(() -> hall().getQuality() == 4);
        // Quality 4 has no row in the three-level list, so nothing is checked; row 2 sends 5.
        choose(player, "Quality (3 levels)", -1, 2);
        waitFor(() -> hall().getQuality() == 5);
        // Reopening checks row 2 for quality 5, and row 0 sends 1, so row i gives 2i + 1.
        choose(player, "Quality (3 levels)", 2, 0);
        waitFor(() -> hall().getQuality() == 1);
    }

    @Test
    public void settingsMenuOpensEachOfItsEightScreensWithTheSameCid() throws Exception {
        PIC_LivePlayerActivity player = startLivePlayer();
        int cid = player.getIntent().getIntExtra("cid", -1);

        // The options-menu item opens the settings menu, which startNext then starts.
        shadowOf(player).clickMenuItem(R.id.item1805151446);
        PIC_CameraSettingsActivity menu = (PIC_CameraSettingsActivity) startNext();
        assertEquals(cid, menu.getIntent().getIntExtra("cid", -2));
        Class<?>[] screens = {PIC_ChangeCameraPasswordActivity.class, PIC_CameraInformationActivity.class,
                PIC_VideoSettingsActivity.class, PIC_AlarmSettingsActivity.class, PIC_WiFiSettingsActivity.class,
                PIC_SimpleRecordModeActivity.class, PIC_IndicatorSettingsActivity.class, PIC_ReconnectRebootResetActivity.class};
        ListView list = menu.findViewById(R.id.lv1805151554);
        // The menu has exactly one row per expected screen, in the order of screens.
        assertEquals(screens.length, list.getCount());
        for (int i = 0; i < screens.length; i++) {
            list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
            // Each call takes the next started intent, so every click is checked on its own
            // intent.
            Intent intent = shadowOf(app()).getNextStartedActivity();
            assertEquals(screens[i].getName(), intent.getComponent().getClassName());
            assertEquals(cid, intent.getIntExtra("cid", -2));
        }
    }
}
