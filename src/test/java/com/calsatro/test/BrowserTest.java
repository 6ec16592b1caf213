/*
 * Checks that the Browser activity logs one line per discovered device with its Quickview flag and
 * that it builds an options menu; two simulators are started, one with a Quickview RTSP stream.
 */
package com.calsatro.test;

import static org.junit.Assert.assertTrue;

import com.calsatro.stubs.Phone;
import com.calsatro.stubs.SimulatedDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class BrowserTest {

    @Test
    public void logsEachDeviceWithItsQuickviewFlagAfterItsPasses() throws Exception {
        SimulatedDevice alpha = SimulatedDevice.parse("Alpha;Cube 655;2.1;A1;Alpha (Quickview);RTSP").start();
        SimulatedDevice bravo = SimulatedDevice.parse("Bravo;Bond;2.1;B1").start();
        try {
            Phone.connectWifi(RuntimeEnvironment.getApplication());
            // Only create() runs, and the activity's browser field is then polled directly.
            Browser activity = Robolectric.buildActivity(Browser.class).create().get();
            // The passes wait on the main thread, which holds still until both devices and the
            // Quickview stream are found.
            for (int i = 0; i < 200 && !(activity.browser.getCalsatroDevices().size() == 2
                    && activity.browser.getCalsatroDevices().get(0).isQuickViewEnabled()); i++) Thread.sleep(100);
            // The condition never holds, so this runs the looper for 5 s, letting queued work
            // write its log lines.
            Phone.runUntil(5000, () -> false);
            assertTrue(ShadowLog.getLogs().stream().anyMatch(log -> log.msg.equals("Device: Alpha Quickview:true")));
            assertTrue(ShadowLog.getLogs().stream().anyMatch(log -> log.msg.equals("Device: Bravo Quickview:false")));
            // onCreateOptionsMenu must report that the menu is to be shown.
            assertTrue(activity.onCreateOptionsMenu(new RoboMenu(activity)));
        } finally {
            alpha.stop();
            bravo.stop();
        }
    }
}
