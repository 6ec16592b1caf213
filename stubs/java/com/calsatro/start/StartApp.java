/*
 * Without -Ddevices it reads stubs/devices.txt, without -Dseconds it waits 20 seconds, and blank
 * lines in the devices file are skipped.
 */
package com.calsatro.start;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.calsatro.stubs.Phone;
import com.calsatro.stubs.SimulatedDevice;
import com.calsatro.teraview.R;
import com.calsatro.teraview.activities.ActivityBrowserDevices;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * The start: runs the launcher activity under Robolectric (the app's host) on the LAN stand-in,
 * with the simulated devices listed in the file named by -Ddevices (one per line:
 * name;model;firmware;serial[;stream name;stream mode]), keeps the main thread running for
 * -Dseconds, then prints what the grid shows and writes the screen to target/teraview-start.png.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1920dp-h1200dp-mdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        List<SimulatedDevice> devices = new ArrayList<>();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("devices", "stubs/devices.txt")))) {
            if (!line.isBlank()) devices.add(SimulatedDevice.parse(line).start());
        }
        for (SimulatedDevice device : devices) {
            System.out.println("Device " + device.name + " (" + device.model + ") at " + device.getAddress());
        }
        Phone.connectWifi(RuntimeEnvironment.getApplication());
        ActivityBrowserDevices activity = Robolectric.buildActivity(ActivityBrowserDevices.class).setup().get();
        Phone.runUntil(Long.parseLong(System.getProperty("seconds", "20")) * 1000, () -> false);

        GridView grid = activity.findViewById(R.id.gridviewDevices);
        System.out.println("The grid shows " + grid.getAdapter().getCount() + " devices:");
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            View cell = grid.getAdapter().getView(i, null, grid);
            System.out.println("  " + ((TextView) cell.findViewById(R.id.calsatro_device_list_item_name)).getText());
        }
        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/teraview-start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen written to target/teraview-start.png");
        for (SimulatedDevice device : devices) device.stop();
    }
}
