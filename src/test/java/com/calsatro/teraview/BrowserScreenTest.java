/*
 * Runs ActivityBrowserDevices against simulated devices advertised once Wi-Fi is connected. It
 * checks grid selection up to the limit, the selected-devices panel, the login dialog for a TDS
 * device, the device info popup and the options menu. launchWith starts the devices, builds the
 * activity, and waits until the grid shows one tile per device and every discovered device has a
 * snapshot. The selection lives in static lists on the activity, which the tests read and
 * temporarily replace. tearDown closes the activity and then stops every device started by the
 * test.
 */
package com.calsatro.teraview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.view.Menu;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.calsatro.stubs.Phone;
import com.calsatro.stubs.SimulatedDevice;
import com.calsatro.terabrowser.CalsatroDevice;
import com.calsatro.teraview.activities.ActivityBrowserDevices;
import com.calsatro.teraview.activities.ActivityPlayers;
import com.calsatro.teraview.activities.ActivityTutorialVideo;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BrowserScreenTest {

    /**
     * Only the devices that this test started, so tearDown stops exactly those.
     */
    private final List<SimulatedDevice> devices = new ArrayList<>();
    private ActivityController<ActivityBrowserDevices> controller;
    private ActivityBrowserDevices activity;
    private GridView grid;

    /**
     * Each spec reads name;model;firmware;serial, optionally followed by a service name and a
     * mode, as the info popup test shows.
     */
    private void launchWith(String... specs) throws Exception {
        for (String spec : specs) devices.add(SimulatedDevice.parse(spec).start());
        Phone.connectWifi(RuntimeEnvironment.getApplication());
        controller = Robolectric.buildActivity(ActivityBrowserDevices.class).setup();
        activity = controller.get();
        grid = activity.findViewById(R.id.gridviewDevices);
        // Waits up to 20 seconds for discovery and for every device's snapshot, so later taps hit
        // tiles whose images are loaded.
        assertTrue(Phone.runUntil(20000, () -> grid.getChildCount() == specs.length
                && ActivityBrowserDevices.listDevices.stream().allMatch(device -> device.getSnapShot() != null)));
    }

    private void tap(int position) {
        // Passes the position as the item id too.
        grid.performItemClick(grid.getChildAt(position), position, position);
    }

    @After
    public void tearDown() throws Exception {
        // The controller is null when a test fails before building the activity.
        if (controller != null) controller.pause().stop().destroy();
        for (SimulatedDevice device : devices) device.stop();
    }

    @Test
    public void tapsSelectUpToTheLimitDeselectAndFillThePanelThenResetAndPlay() throws Exception {
        launchWith("Alpha;Cube 655;2.1;A1", "Bravo;Bond;2.1;B1", "Charlie;Clip;1.0;C1");
        // The limit is two, so the third tap leaves the selection at Alpha and Bravo.
        assertEquals(2, ActivityBrowserDevices.numberMaxDevices);
        tap(0);
        tap(1);
        tap(2);
        assertEquals(2, ActivityBrowserDevices.listSelectedDevices.size());
        TextView firstSlot = activity.findViewById(R.id.fragment_selectedVideos_devicename1);
        assertEquals("Alpha", firstSlot.getText().toString());
        assertEquals("Bravo", ((TextView) activity.findViewById(R.id.fragment_selectedVideos_devicename2)).getText().toString());
        ImageView firstImage = activity.findViewById(R.id.fragment_selectedVideos_deviceimage1);
        // The panel slot shows the same Bitmap instance as the device's snapshot, not a copy of
        // it.
        assertSame(ActivityBrowserDevices.listDevices.get(0).getSnapShot(), ((BitmapDrawable) firstImage.getDrawable()).getBitmap());
        // A discovery cycle keeps a selected device whose name is an equal string of its own.
        CalsatroDevice alpha = ActivityBrowserDevices.listSelectedDevices.get(0);
        // new String makes the name equal to the original but a different object.
        ActivityBrowserDevices.listSelectedDevices.set(0, new CalsatroDevice(new String(alpha.getName()), alpha.getIP(), alpha.getServiceInfo()));
        // The condition is never true, so the test waits the full 3 seconds to let discovery run
        // while the copy is selected.
        Phone.runUntil(3000, () -> false);
        assertEquals(2, ActivityBrowserDevices.listSelectedDevices.size());
        // Puts the original back, so the next tap on tile 0 finds it selected.
        ActivityBrowserDevices.listSelectedDevices.set(0, alpha);

        // Tapping a selected device deselects it, and Bravo moves up into the first slot. Tile 0
        // shows the gray check again, and tile 1 keeps the green background.
        tap(0);
        assertEquals(1, ActivityBrowserDevices.listSelectedDevices.size());
        assertEquals("Bravo", firstSlot.getText().toString());
        ImageView state = grid.getChildAt(0).findViewById(R.id.calsatro_device_list_item_state);
        assertEquals(R.drawable.check_gray, shadowOf(state.getDrawable()).getCreatedFromResId());
        assertEquals(activity.getColor(R.color.green_color), ((ColorDrawable) grid.getChildAt(1).getBackground()).getColor());

        activity.findViewById(R.id.fragment_selectdevices_play_button).performClick();
        assertEquals(ActivityPlayers.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // Reset empties the selection and the slot text and disables the play button.
        activity.findViewById(R.id.fragment_selectdevices_reset_button).performClick();
        assertTrue(ActivityBrowserDevices.listSelectedDevices.isEmpty());
        assertEquals("", firstSlot.getText().toString());
        assertFalse(activity.findViewById(R.id.fragment_selectdevices_play_button).isEnabled());
    }

    @Test
    public void selectingTdsDeviceLogsInFetchesItsBitrateAndClosesTheDialog() throws Exception {
        launchWith("Bravo;Bond;2.1;B1;Bravo;TDS");
        // Waits until discovery marks the device as being in TDS mode, before the bitrate is
        // seeded and the tile is tapped.
        assertTrue(Phone.runUntil(20000, () -> ActivityBrowserDevices.listDevices.get(0).isTDSModeEnabled()));
        devices.get(0).settings.put("VideoEncoder.Settings.1.bitrate", "1500000");
        tap(0);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        CalsatroDevice bravo = ActivityBrowserDevices.listSelectedDevices.get(0);
        // The dialog shown by the tap closes only after the login and the settings fetch. By then
        // the device holds a session and the seeded bitrate in its cached settings.
        assertTrue(Phone.runUntil(20000, () -> !dialog.isShowing()));
        assertNotNull(bravo.getSession());
        assertEquals("1500000", bravo.getSelectedDeviceSettings().get("VideoEncoder.Settings.1.bitrate"));
    }

    @Test
    public void infoButtonShowsTheDeviceDetails() throws Exception {
        launchWith("Alpha;Cube 655;2.1.3;A1;Alpha (Quickview);RTSP");
        // Waits for quick view to be detected, so the popup shows the quickview URL and "Enabled".
        assertTrue(Phone.runUntil(20000, () -> ActivityBrowserDevices.listDevices.get(0).isQuickViewEnabled()));
        String ip = devices.get(0).getAddress();
        grid.getChildAt(0).findViewById(R.id.calsatro_device_info_button).performClick();
        AlertDialog popup = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("rtsp://" + ip + "/quickview", ((TextView) popup.findViewById(R.id.info_device_text_url)).getText().toString());
        assertEquals(ip, ((TextView) popup.findViewById(R.id.info_device_text_ipadress)).getText().toString());
        assertEquals("A1", ((TextView) popup.findViewById(R.id.info_device_text_serialnumber)).getText().toString());
        assertEquals("Enabled", ((TextView) popup.findViewById(R.id.info_device_text_quickview)).getText().toString());
        assertEquals("Cube 655", ((TextView) popup.findViewById(R.id.info_device_text_model)).getText().toString());
        assertEquals("2.1.3", ((TextView) popup.findViewById(R.id.info_device_text_firmware)).getText().toString());
    }

    @Test
    public void menuShowsTheVersionAndOpensTheTutorial() throws Exception {
        // Starts no devices, because the menu does not depend on discovery. tearDown therefore has
        // only the activity to close.
        Phone.connectWifi(RuntimeEnvironment.getApplication());
        controller = Robolectric.buildActivity(ActivityBrowserDevices.class).setup();
        activity = controller.get();
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        assertEquals("Version: 1.0", menu.getItem(0).getTitle().toString());
        assertTrue(shadowOf(activity).clickMenuItem(R.id.bar_info_button_tutorial));
        assertEquals(ActivityTutorialVideo.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
