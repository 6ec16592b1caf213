/*
 * Robolectric tests of ActivityPlayers, the screen with one video player per selected device.
 * open() fills the static ActivityBrowserDevices.listSelectedDevices before building the activity,
 * which is how every test here hands it devices. The tests cover player creation and muting, the
 * arrangement cycle of the orientation button and its reset on rotation, and the title-bar toggle
 * on tap. They also cover snapshots: with one device the title-bar button saves a PNG into
 * Pictures/TeraView and toasts the outcome, while with two a tutorial appears and a two-finger
 * double tap on a player saves that player's frame.
 */
package com.calsatro.teraview.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;

import com.calsatro.stubs.Phone;
import com.calsatro.stubs.SimulatedDevice;
import com.calsatro.terabrowser.CalsatroDevice;
import com.calsatro.teradekplayer.CalsatroPlayer;
import com.calsatro.teraview.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class PlayersScreenTest {

    /**
     * A fresh mutable list replaces whatever an earlier test left in the static field; setup()
     * then runs the activity through create, start and resume.
     */
    private static ActivityController<ActivityPlayers> open(CalsatroDevice... selected) {
        ActivityBrowserDevices.listSelectedDevices = new ArrayList<>(Arrays.asList(selected));
        return Robolectric.buildActivity(ActivityPlayers.class).setup();
    }

    private static CalsatroDevice device(String ip) {
        return new CalsatroDevice("Device " + ip, ip, null);
    }

    private static CalsatroDevice[] devices(int count) {
        CalsatroDevice[] devices = new CalsatroDevice[count];
        for (int i = 0; i < count; i++) devices[i] = device("127.0.0." + (20 + i));
        return devices;
    }

    private static File[] savedSnapshots() {
        // listFiles gives null while the album folder does not exist yet; that is turned into an
        // empty array, so length checks work before the first save.
        File[] files = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES + "/TeraView").listFiles();
        return files == null ? new File[0] : files;
    }

    private static String toastTitle() {
        // Reads the title of the app's custom toast layout; it throws if no toast has been shown,
        // so it is only polled once a first toast exists.
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.notification_message_title)).getText().toString();
    }

    @Test
    public void onePlayerPerSelectedDeviceStartsMutedAndBackClosesThem() {
        // Each count from 1 to 4 gets its own activity within the same test.
        for (int count = 1; count <= 4; count++) {
            CalsatroDevice[] selected = devices(count);
            selected[0].setTDSMode(true);
            ActivityPlayers activity = open(selected).get();
            CalsatroPlayer[] players = {activity.ffmpegVideoPlayer1, activity.ffmpegVideoPlayer2, activity.ffmpegVideoPlayer3, activity.ffmpegVideoPlayer4};
            assertEquals(count, activity.playerLayout.getChildCount());
            assertEquals("tds://:1234", players[0].getVideoURL());
            for (int i = 0; i < 4; i++) {
                if (i >= count) {
                    // Player fields beyond the device count stay null.
                    assertNull(players[i]);
                } else {
                    // isAudioenabled returning 0 is what the test reads as muted.
                    assertEquals(0, players[i].isAudioenabled());
                    if (i > 0) assertEquals("rtsp://127.0.0." + (20 + i) + "/quickview", players[i].getVideoURL());
                }
            }
            // Back must finish the activity, which is how the players are closed.
            activity.onBackPressed();
            assertTrue(activity.isFinishing());
        }
    }

    @Test
    public void orientationButtonCyclesTheArrangementsAndRotationResetsThem() {
        // Indexed by player count: 2 players have 4 arrangements, 3 have 3 and 4 have 8, and
        // entries 0 and 1 are unused; clicking that many times comes back to state 0.
        int[] arrangements = {0, 0, 4, 3, 8};
        ActivityController<ActivityPlayers> controller = null;
        for (int count = 2; count <= 4; count++) {
            controller = open(devices(count));
            ActivityPlayers activity = controller.get();
            View orientation = activity.findViewById(R.id.fragment_title_bar_players_orientation);
            orientation.performClick();
            assertEquals(1, activity.arrangementState);
            // Arrangement 1 puts the last player in the first place and player 1 in the second.
            SurfaceView last = count == 2 ? activity.surfaceViewPlayer2 : count == 3 ? activity.surfaceViewPlayer3 : activity.surfaceViewPlayer4;
            assertEquals(0f, last.getX(), 0f);
            assertEquals(0f, last.getY(), 0f);
            // Expected place of player 1 in arrangement 1, indexed by count - 2: (0, height/2)
            // with 2 players, (0, height/3) with 3 and (width/2, 0) with 4.
            int[] secondX = {0, 0, activity.widthScreen / 2};
            int[] secondY = {activity.heightScreen / 2, activity.heightScreen / 3, 0};
            assertEquals(secondX[count - 2], activity.surfaceViewPlayer1.getX(), 0f);
            assertEquals(secondY[count - 2], activity.surfaceViewPlayer1.getY(), 0f);
            // Starting at 1 counts the click above, so with 3 players the clicks at i = 1 and 2
            // make three in all and wrap to 0.
            for (int i = 1; i < arrangements[count]; i++) {
                orientation.performClick();
                // Arrangements 2 and 3 of two players draw the inset player, 1 then 2, last.
                if (count == 2 && i < 3) assertSame(i == 1 ? activity.surfaceViewPlayer1 : activity.surfaceViewPlayer2, activity.playerLayout.getChildAt(1));
            }
            assertEquals(0, activity.arrangementState);
        }
        // After the loop the controller holds the four-player activity; changeArrangementState is
        // called without the button, and a switch to landscape must then leave arrangementState at
        // 0, whether or not the controller recreates the activity.
        controller.get().changeArrangementState();
        Configuration landscape = new Configuration(controller.get().getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        controller.configurationChange(landscape);
        assertEquals(0, controller.get().arrangementState);

        // With a single device the title bar has no orientation button.
        ActivityPlayers single = open(devices(1)).get();
        assertNull(single.findViewById(R.id.fragment_title_bar_players_orientation));
    }

    @Test
    public void tapOnPlayerTogglesTheTitleBar() {
        ActivityPlayers activity = open(devices(2)).get();
        // One ACTION_UP serves both taps: on player 2 it hides the title bar and on player 1 it
        // shows it again, so the toggle is shared by the players.
        MotionEvent up = MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0);
        activity.surfaceViewPlayer2.dispatchTouchEvent(up);
        assertEquals(View.INVISIBLE, activity.titleBarView.getVisibility());
        activity.surfaceViewPlayer1.dispatchTouchEvent(up);
        assertEquals(View.VISIBLE, activity.titleBarView.getVisibility());
    }

    @Test
    public void snapshotButtonWithOneDeviceSavesAPngAndToastsSuccess() throws Exception {
        // The simulated device serves the frame that the snapshot saves.
        SimulatedDevice stage = SimulatedDevice.parse("Stage;Cube 605;2.0;S1").start();
        try {
            ActivityPlayers activity = open(device(stage.getAddress())).get();
            activity.findViewById(R.id.fragment_title_bar_players_snapshot).performClick();
            // The save finishes asynchronously, so the test waits for both the file and the toast.
            assertTrue(Phone.runUntil(10000, () -> savedSnapshots().length == 1 && ShadowToast.getLatestToast() != null));
            assertEquals("Success", toastTitle());
            assertTrue(savedSnapshots()[0].getName().endsWith(".png"));
            // The first broadcast must be the media scanner request for the new file.
            Intent scan = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
            assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());

            // Folders where the next snapshots' files would go: none can be written.
            File album = savedSnapshots()[0].getParentFile();
            // Deleting the saved file leaves the album without files for the failure check.
            savedSnapshots()[0].delete();
            SimpleDateFormat second = new SimpleDateFormat("yyyyMMdd_HHmmss");
            // Twenty directories are named like snapshot files in the yyyyMMdd_HHmmss format, one
            // for each second from now to 19 s ahead; a save within that window finds a directory
            // where its file should go.
            for (int s = 0; s < 20; s++) new File(album, "Calsatro_SnapShot_" + second.format(new Date(System.currentTimeMillis() + s * 1000L)) + ".png").mkdir();
            activity.findViewById(R.id.fragment_title_bar_players_snapshot).performClick();
            // The latest toast still says Success from the first save until the error toast
            // replaces it.
            assertTrue(Phone.runUntil(10000, () -> toastTitle().equals("Error")));
        } finally {
            stage.stop();
        }
    }

    @Test
    public void severalDevicesGetTheTutorialAndATwoFingerDoubleTapSnapshotsThatPlayer() throws Exception {
        SimulatedDevice stage = SimulatedDevice.parse("Stage;Cube 605;2.0;S1").start();
        try {
            ActivityPlayers activity = open(device("127.0.0.250"), device(stage.getAddress())).get();
            // With two devices the snapshot button opens a tutorial dialog instead of saving.
            activity.findViewById(R.id.fragment_title_bar_players_snapshot).performClick();
            assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());

            // A pointer lifting while two pointers are down, both at the origin; the trailing
            // arguments are meta state, button state, x and y precision 1, device id, edge flags,
            // source and flags.
            MotionEvent twoFingersUp = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_POINTER_UP, 2,
                    new MotionEvent.PointerProperties[] {pointer(0), pointer(1)}, new MotionEvent.PointerCoords[] {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()},
                    0, 0, 1, 1, 0, 0, 0, 0);
            // Dispatching the same event twice in a row is the two-finger double tap on player 2.
            activity.surfaceViewPlayer2.dispatchTouchEvent(twoFingersUp);
            activity.surfaceViewPlayer2.dispatchTouchEvent(twoFingersUp);
            // Player 2's device answers, so one PNG is saved and Success is toasted.
            assertTrue(Phone.runUntil(10000, () -> savedSnapshots().length == 1 && ShadowToast.getLatestToast() != null));
            assertEquals("Success", toastTitle());

            // The first device has no server behind its address.
            activity.surfaceViewPlayer1.dispatchTouchEvent(twoFingersUp);
            activity.surfaceViewPlayer1.dispatchTouchEvent(twoFingersUp);
            // The test polls until the error toast appears; the file count stays 1, so the failed
            // fetch saves nothing.
            assertTrue(Phone.runUntil(10000, () -> toastTitle().equals("Error")));
            assertEquals(1, savedSnapshots().length);
        } finally {
            stage.stop();
        }
    }

    /**
     * Only the pointer id is set; ids 0 and 1 keep the two pointers distinct.
     */
    private static MotionEvent.PointerProperties pointer(int id) {
        MotionEvent.PointerProperties properties = new MotionEvent.PointerProperties();
        properties.id = id;
        return properties;
    }
}
