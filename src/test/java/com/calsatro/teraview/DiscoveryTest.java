/*
 * Robolectric tests of device discovery. Each test starts simulated devices on the loopback
 * network and gives the phone a Wi-Fi address. It then builds ActivityBrowserDevices and pumps the
 * main looper with Phone.runUntil until the static ActivityBrowserDevices.listDevices holds what
 * it expects. Devices started through start are kept in a list, so tearDown can stop them after
 * the activity is taken down, even when an assertion fails midway.
 */
package com.calsatro.teraview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.GridView;
import android.widget.TextView;

import com.calsatro.stubs.Phone;
import com.calsatro.stubs.SimulatedDevice;
import com.calsatro.terabrowser.CalsatroDevice;
import com.calsatro.teraview.activities.ActivityBrowserDevices;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DiscoveryTest {

    /**
     * Every device started by start lands here; a test that stops one itself removes it, so
     * tearDown does not stop it a second time.
     */
    private final List<SimulatedDevice> devices = new ArrayList<>();
    private ActivityController<ActivityBrowserDevices> controller;

    /**
     * Specs read name;model;firmware;serial, optionally followed by a stream name and a stream
     * mode (RTSP or TDS); the device is recorded before it is returned.
     */
    private SimulatedDevice start(String spec) throws Exception {
        SimulatedDevice device = SimulatedDevice.parse(spec).start();
        devices.add(device);
        return device;
    }

    private ActivityBrowserDevices launch() throws Exception {
        Phone.connectWifi(RuntimeEnvironment.getApplication());
        controller = Robolectric.buildActivity(ActivityBrowserDevices.class).setup();
        return controller.get();
    }

    /**
     * Searches the static list by exact name and returns the first match, or null while the device
     * is not listed yet; that is why the polling conditions check for null before calling into the
     * result.
     */
    private static CalsatroDevice listed(String name) {
        for (CalsatroDevice device : ActivityBrowserDevices.listDevices) {
            if (device.getName().equals(name)) return device;
        }
        return null;
    }

    @After
    public void tearDown() throws Exception {
        // The controller is null when a test failed before launch; the activity is wound down in
        // lifecycle order before its devices are stopped.
        if (controller != null) controller.pause().stop().destroy();
        for (SimulatedDevice device : devices) device.stop();
    }

    @Test
    public void gridListsAllowedDevicesByNameAndDropsOneThatLeaves() throws Exception {
        // Three devices start, but only Zulu and Bravo are expected in the list; the VidiU Pro one
        // is left out.
        start("Zulu;Cube 655;2.1.3;Z1");
        SimulatedDevice bravo = start("Bravo;Bond;1.0;B1");
        start("Yankee;VidiU Pro;3.0;Y1");
        ActivityBrowserDevices activity = launch();
        assertTrue(Phone.runUntil(20000, () -> ActivityBrowserDevices.listDevices.size() == 2));
        GridView grid = activity.findViewById(R.id.gridviewDevices);
        // A null convertView makes the adapter build fresh cells; Bravo comes first although Zulu
        // started first, which shows the list is sorted by name.
        TextView first = grid.getAdapter().getView(0, null, grid).findViewById(R.id.calsatro_device_list_item_name);
        TextView second = grid.getAdapter().getView(1, null, grid).findViewById(R.id.calsatro_device_list_item_name);
        assertEquals("Bravo", first.getText().toString());
        assertEquals("Zulu", second.getText().toString());
        // The condition never holds, so this only keeps the looper running for 3 s and returns
        // false; the count must still be 2 afterwards, so Yankee is not added late.
        Phone.runUntil(3000, () -> false);
        assertEquals(2, ActivityBrowserDevices.listDevices.size());

        // Once Bravo's simulator stops, the activity must drop it, leaving only Zulu.
        bravo.stop();
        devices.remove(bravo);
        assertTrue(Phone.runUntil(20000, () -> ActivityBrowserDevices.listDevices.size() == 1));
        assertEquals("Zulu", ActivityBrowserDevices.listDevices.get(0).getName());
    }

    @Test
    public void streamsSetQuickviewCaseAndTdsFlagsNamesAndUrls() throws Exception {
        String quick = start("Alpha;Cube 655;2.1;A1;Alpha (Quickview);RTSP").getAddress();
        String tds = start("Bravo;Bond;2.1;B1;Bravo;TDS").getAddress();
        String cased = start("Charlie;Cube 605;2.1;C1;Charlie Case;RTSP").getAddress();
        launch();
        // The stream part of each spec decides a flag: a stream name with (Quickview) over RTSP
        // enables Quickview, TDS mode enables TDS, and a stream name ending in Case (Charlie Case)
        // renames the device to (Case) Charlie.
        assertTrue(Phone.runUntil(20000, () -> listed("Alpha") != null && listed("Alpha").isQuickViewEnabled()
                && listed("Bravo") != null && listed("Bravo").isTDSModeEnabled() && listed("(Case) Charlie") != null));
        assertEquals("rtsp://" + quick + "/quickview", listed("Alpha").getVideoURL());
        assertEquals("tds://" + tds + ":9710", listed("Bravo").getVideoURL());
        assertTrue(listed("(Case) Charlie").isCubeBelongs2Case());
        assertEquals("rtsp://" + cased + "/C1", listed("(Case) Charlie").getVideoURL());
        assertFalse(listed("Alpha").isTDSModeEnabled());
        // The renamed device takes its place in the name order.
        assertTrue(Phone.runUntil(5000, () -> listed("(Case) Charlie") == ActivityBrowserDevices.listDevices.get(0)));
    }

    @Test
    public void snapshotReplacesThePlaceholder() throws Exception {
        start("Delta;Clip;1.2;D1");
        launch();
        // The snapshot is polled until it is a bitmap 320 pixels wide, that is, until the one
        // fetched from the device has replaced the placeholder.
        assertTrue(Phone.runUntil(20000, () -> listed("Delta") != null && listed("Delta").getSnapShot() != null
                && listed("Delta").getSnapShot().getWidth() == 320));
    }
}
