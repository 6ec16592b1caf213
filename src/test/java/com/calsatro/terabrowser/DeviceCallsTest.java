/*
 * Checks the browser package's device calls against two simulated devices, a Clip and a Cube:
 * login, fetching and applying settings, system status, factory reset and reboot, platform
 * accounts, YouTube authorization, USB modem presets, Wi-Fi scan, snapshots and the Clip stream
 * actions. The devices start on the first test and stop after the last one. Before each test a new
 * Recorder logs into the Clip, so every test begins with a selected, logged-in device. Each test
 * then reads the callbacks it triggers, in order, through recorder.next(). Some tests also count
 * Volley network threads to check that every request queue is stopped and does not pile up.
 */
package com.calsatro.terabrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.os.Environment;

import com.android.volley.NetworkDispatcher;
import com.calsatro.stubs.Phone;
import com.calsatro.stubs.SimulatedDevice;
import com.calsatro.terabrowser.helperClasses.ClipHelperClass;
import com.calsatro.terabrowser.settings.LoginToDevice;
import com.calsatro.terabrowser.settings.SettingsManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import javax.jmdns.ServiceInfo;

@RunWith(RobolectricTestRunner.class)
public class DeviceCallsTest {

    /** One Clip and one Cube serve every test here; each test sets the state that it reads. */
    private static SimulatedDevice clip, cube;
    /**
     * A new Recorder for each test, so no queued callback from an earlier test can be read by a
     * later one.
     */
    private Recorder recorder;
    /**
     * The logged-in Clip, named after the first field of its spec, with no advertised service
     * info.
     */
    private CalsatroDevice device;

    /**
     * The devices are held in static fields, so the null check starts them only once per class.
     * Every later test reuses them, including any state that an earlier test left on them.
     */
    @Before
    public void logIn() throws Exception {
        if (clip == null) {
            clip = SimulatedDevice.parse("Field;Clip;1.4;CL1").start();
            cube = SimulatedDevice.parse("Stage;Cube 605;2.0;CB1").start();
        }
        recorder = new Recorder();
        device = new CalsatroDevice("Field", clip.getAddress(), null);
        // A null password logs in while the Clip's password is the one restored at the end of the
        // login test. The login test shows that null is refused once the device password is
        // changed.
        LoginToDevice.startLogin(recorder, device, null);
        // Every test relies on this login, so a failure stops the test here, before its own checks
        // run.
        assertEquals("loginSuccesfull", recorder.next());
    }

    @AfterClass
    public static void stopDevices() throws Exception {
        clip.stop();
        cube.stop();
    }

    /** Volley's live network threads: four for each queue that runs. */
    private static long volleyThreads() {
        // Counts only threads that are NetworkDispatcher instances, so other threads in the JVM do
        // not change the total.
        return Thread.getAllStackTraces().keySet().stream().filter(thread -> thread instanceof NetworkDispatcher).count();
    }

    /**
     * Builds a device from mDNS service info alone, with the model under "mn" and the firmware
     * under "fw". This lets the URL and firmware rules be checked without any network.
     */
    private static CalsatroDevice advertised(String model, String firmware) {
        Map<String, String> properties = new HashMap<>();
        properties.put("mn", model);
        properties.put("fw", firmware);
        return new CalsatroDevice(model, "127.0.0.40", ServiceInfo.create("_device-info._tcp.local.", model, 80, 0, 0, properties));
    }

    /**
     * The URL follows the model and the modes. A Bond defaults to stream1, quick view gives
     * quickview, and TDS mode gives a tds URL on port 9710. A Clip defaults to TDS, a VidiU Pro to
     * quick, and a Serv Pro or a device without service info to quickview.
     */
    @Test
    public void deviceVideoUrlRulesFirmwareComparisonAndSnapshot() throws Exception {
        CalsatroDevice bond = advertised("Bond", "2.1.3");
        assertEquals("rtsp://127.0.0.40/stream1", bond.getVideoURL());
        bond.setQuickViewEnabled(true);
        // Each setter is followed by generateVideoURL before the URL is read again.
        bond.generateVideoURL();
        assertEquals("rtsp://127.0.0.40/quickview", bond.getVideoURL());
        // Quick view is still on here, yet the URL becomes TDS, so TDS mode wins over quick view.
        bond.setTDSMode(true);
        bond.generateVideoURL();
        assertEquals("tds://127.0.0.40:9710", bond.getVideoURL());
        assertEquals("tds://127.0.0.40:9710", advertised("Clip", "1").getVideoURL());
        assertEquals("rtsp://127.0.0.40/quick", advertised("VidiU Pro", "1").getVideoURL());
        assertEquals("rtsp://127.0.0.40/quickview", advertised("Serv Pro", "1").getVideoURL());
        assertEquals("rtsp://127.0.0.40/quickview", new CalsatroDevice("None", "127.0.0.40", null).getVideoURL());

        assertTrue(bond.isFramewareEqualOrGreaterThan("2.1.3"));
        assertTrue(bond.isFramewareEqualOrGreaterThan("2.1"));
        assertTrue(bond.isFramewareEqualOrGreaterThan("1.9.9"));
        assertFalse(bond.isFramewareEqualOrGreaterThan("2.2"));
        assertFalse(bond.isFramewareEqualOrGreaterThan("2.1.3.1"));
        assertFalse(bond.isFramewareEqualOrGreaterThan("2.1.10"));
        assertFalse(bond.isFramewareEqualOrGreaterThan("beta"));
        assertFalse(bond.isFramewareEqualOrGreaterThan(null));
        assertFalse(new CalsatroDevice().isFramewareEqualOrGreaterThan("1.0"));

        device.loadSnapShot(recorder, null);
        // The snapshot arrives asynchronously, so the test polls for up to 10 seconds before it
        // checks the 320-pixel width.
        assertTrue(Phone.runUntil(10000, () -> device.getSnapShot() != null));
        assertEquals(320, device.getSnapShot().getWidth());
        // Two more snapshot loads must not raise the Volley thread count above the level after the
        // first load.
        long threads = volleyThreads();
        device.loadSnapShot(recorder, null);
        device.loadSnapShot(recorder, null);
        assertTrue(volleyThreads() <= threads);
    }

    @Test
    public void loginSucceedsFailsOnAWrongPasswordOrNoDeviceAndCanBeStopped() throws Exception {
        // Baseline taken after the @Before login, for the final check that every queue opened here
        // has ended.
        long threads = volleyThreads();
        // A successful login makes the device the selected one in SettingsManager and stores a
        // session on it.
        assertSame(device, SettingsManager.getSelectedDevice());
        assertNotNull(device.getSession());
        clip.password = "secret";
        // The finally block restores the password even if an assertion fails, because the shared
        // Clip must still accept a null password in every later test.
        try {
            LoginToDevice.startLogin(recorder, device, null);
            assertEquals("loginFailedWithWrongPassword", recorder.next());
            LoginToDevice.startLogin(recorder, device, "secret");
            assertEquals("loginSuccesfull", recorder.next());
        } finally {
            clip.password = "admin";
        }
        // An address that has no device and a null device both report loginFailed instead of
        // throwing.
        LoginToDevice.startLogin(recorder, new CalsatroDevice("Gone", "127.0.0.250", null), null);
        assertEquals("loginFailed", recorder.next());
        LoginToDevice.startLogin(recorder, null, null);
        assertEquals("loginFailed", recorder.next());

        LoginToDevice.startLogin(recorder, device, null);
        assertTrue(LoginToDevice.isLoging());
        // Stopping an ongoing login clears the flag and leaves the listener without any callback.
        LoginToDevice.stopLoginRequest();
        assertFalse(LoginToDevice.isLoging());
        assertTrue(recorder.silent());
        // Each login's queue ends with it.
        assertTrue(Phone.runUntil(5000, () -> volleyThreads() <= threads));
    }

    @Test
    public void settingsAreFetchedAppliedAndRead() throws Exception {
        clip.settings.put("Network.CurrentSettings.uplink", "internet");
        clip.settings.put("VideoStreamer.Status.Broadcast.status", "Live");
        clip.settings.put("VideoStreamer.Settings.Primary.Ustream.username", "ann");
        // Fetches whole settings trees by their top-level names. The derived flags read the cached
        // values: the "internet" uplink counts as connected, "Live" counts as broadcasting, and
        // only the seeded Ustream username shows a platform login.
        SettingsManager.requestSettings(new String[] {"Network", "VideoStreamer"}, recorder, recorder);
        assertEquals("requestSettingsSuccessfully", recorder.next());
        assertTrue(SettingsManager.hasConnectivity());
        assertTrue(SettingsManager.isBroadcasting());
        assertTrue(SettingsManager.isLoggedToUstream());
        assertFalse(SettingsManager.isLoggedToTwich());
        assertFalse(SettingsManager.isLoggedTolivestream());
        assertFalse(SettingsManager.isLoggedToYouTube());
        assertFalse(SettingsManager.isLoggedToRTMP());

        // Applying a single key writes it to the device and reports back through the same callback
        // as a fetch.
        SettingsManager.applySelectedDeviceSetting("2000000", "VideoEncoder.Settings.1.bitrate", recorder, recorder);
        assertEquals("requestSettingsSuccessfully", recorder.next());
        assertEquals("2000000", clip.settings.get("VideoEncoder.Settings.1.bitrate"));
        Map<String, String> both = new HashMap<>();
        both.put("Network.CurrentSettings.uplink", "disconnected");
        both.put("VideoStreamer.Status.Broadcast.status", "stopped");
        // Several keys are applied in one call. The flags are then recomputed, so "disconnected"
        // and "stopped" both read false.
        SettingsManager.applySelectedDeviceSettings(both, recorder, recorder);
        assertEquals("requestSettingsSuccessfully", recorder.next());
        assertEquals("stopped", clip.settings.get("VideoStreamer.Status.Broadcast.status"));
        assertFalse(SettingsManager.hasConnectivity());
        assertFalse(SettingsManager.isBroadcasting());
        // The value applied earlier can still be read from the selected device's cached settings
        // tree.
        assertEquals("2000000", SettingsManager.getSelectedDeviceSettingsForApiTree("VideoEncoder.Settings.1.bitrate"));

        // A session value the device does not hold makes the next fetch fail.
        device.setSession("expired");
        SettingsManager.requestSettings(new String[] {"Network"}, recorder, recorder);
        assertEquals("requestSettingsFailed", recorder.next());
    }

    @Test
    public void systemStatusFactoryResetAndReboot() throws Exception {
        clip.settings.put("Network.CurrentSettings.wifi", "searching");
        SettingsManager.checkSystemStatus(recorder, recorder);
        assertEquals("requestSystemStatusSuccessfully", recorder.next());
        // The status map has 12 entries. The Wi-Fi entry comes from the device setting, and the
        // broadcast state reads "Ready" here.
        assertEquals(12, recorder.systemStatus.size());
        assertEquals("searching", recorder.systemStatus.get("Network-Wifi"));
        assertEquals("Ready", recorder.systemStatus.get("Broadcast-State"));

        // Factory reset is limited to its scope: "network" restores the Wi-Fi setting but keeps
        // the encoder bitrate set here.
        clip.settings.put("VideoEncoder.Settings.1.bitrate", "128000");
        SettingsManager.factoryReset("network", recorder, recorder);
        assertEquals("factoryResetsuccess", recorder.next());
        assertEquals("connected", clip.settings.get("Network.CurrentSettings.wifi"));
        assertEquals("128000", clip.settings.get("VideoEncoder.Settings.1.bitrate"));
        // The "everything" scope brings no callback within the silent window.
        SettingsManager.factoryReset("everything", recorder, recorder);
        assertTrue(recorder.silent());

        // Reads the counter before the call, so the check holds whatever reboots earlier tests
        // caused.
        int reboots = clip.reboots;
        SettingsManager.reboot(recorder, recorder);
        assertEquals("rebootSuccess", recorder.next());
        assertEquals(reboots + 1, clip.reboots);
    }

    @Test
    public void ustreamAndTwitchLogInListAndLogOut() throws Exception {
        // Each platform account is a username and password pair, and a wrong password reports
        // LoginToPlatformFailed.
        clip.platformAccounts.put("Ustream", new String[] {"ann", "pw1"});
        clip.platformAccounts.put("Twitch", new String[] {"bob", "pw2"});
        clip.ustreamChannels.add(new JSONObject().put("title", "Weekly").put("id", "7").put("status", "live"));
        clip.ustreamChannels.add(new JSONObject().put("title", "Arena").put("id", "3").put("status", "offline"));
        SettingsManager.loginToUstream("ann", "wrong", recorder, recorder);
        assertEquals("LoginToPlatformFailed", recorder.next());
        SettingsManager.loginToUstream("ann", "pw1", recorder, recorder);
        assertEquals("LoginToPlatformSuccessfull", recorder.next());
        assertTrue(SettingsManager.isLoggedToUstream());
        SettingsManager.loadUstreamChannel(recorder, recorder);
        // The channels arrive ordered by title: Arena before Weekly, though Weekly was added
        // first. The first channel's status becomes its availability.
        assertEquals("LoadChannelSuccessfull:[Arena, Weekly]", recorder.next());
        assertEquals("offline", recorder.channels.get(0).get(0).getAvailability());
        // Logging out clears the Ustream flag that the earlier settings test also depended on.
        SettingsManager.logoutToUstream(recorder, recorder);
        assertEquals("LogoutToPlatformSuccessfull", recorder.next());
        assertFalse(SettingsManager.isLoggedToUstream());

        SettingsManager.loginToTwitch("bob", "pw2", recorder, recorder);
        assertEquals("LoginToPlatformSuccessfull", recorder.next());
        assertTrue(SettingsManager.isLoggedToTwich());
        SettingsManager.logoutToTwitch(recorder, recorder);
        assertEquals("LogoutToPlatformSuccessfull", recorder.next());
        assertFalse(SettingsManager.isLoggedToTwich());
    }

    @Test
    public void livestreamLoadsEventsThenDraftsThenArchived() throws Exception {
        clip.platformAccounts.put("Livestream", new String[] {"cat", "pw3"});
        // Each key is the request path whose events the device returns. The "older" path holds the
        // archived events.
        clip.livestreamEvents.put("get_events", new JSONArray().put(new JSONObject().put("full_name", "Launch").put("id", "1")));
        clip.livestreamEvents.put("get_draft_events", new JSONArray().put(new JSONObject().put("full_name", "Rehearsal").put("id", "2")));
        clip.livestreamEvents.put("get_events&older=1000", new JSONArray().put(new JSONObject().put("full_name", "Opening").put("id", "3")));
        SettingsManager.loginToLivestream("cat", "pw3", recorder, recorder);
        assertEquals("LoginToPlatformSuccessfull", recorder.next());
        assertTrue(SettingsManager.isLoggedTolivestream());

        // A single call produces three callbacks in turn: events, then draft events, then archived
        // events. The last one comes as LoadChannelFinished, and each list carries its own event
        // type.
        SettingsManager.loadLivestreamChannel(recorder, "get_events", recorder);
        assertEquals("LoadChannelSuccessfull:[Launch]", recorder.next());
        assertEquals("Event", recorder.channels.get(0).get(0).getEventType());
        assertEquals("LoadChannelSuccessfull:[Rehearsal]", recorder.next());
        assertEquals("Draft event", recorder.channels.get(1).get(0).getEventType());
        assertEquals("LoadChannelFinished:[Opening]", recorder.next());
        assertEquals("Archived event", recorder.channels.get(2).get(0).getEventType());
        // The "get_all" type brings no callback.
        SettingsManager.loadLivestreamChannel(recorder, "get_all", recorder);
        assertTrue(recorder.silent());

        SettingsManager.logoutToLivestream(recorder, recorder);
        assertEquals("LogoutToPlatformSuccessfull", recorder.next());
        assertFalse(SettingsManager.isLoggedTolivestream());
    }

    @Test
    public void youTubeLiveAuthorizesListsBroadcastsGoesLiveAndLogsOut() throws Exception {
        // Sets the default time zone to UTC, so the scheduled times are formatted without a local
        // offset. The expected strings depend on this.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        clip.youTubeBroadcasts.put(new JSONObject().put("id", "b1")
                .put("snippet", new JSONObject().put("title", "Keynote").put("scheduledStartTime", "2026-12-20T18:00:00.000Z")
                        .put("scheduledEndTime", "2026-12-20T19:30:00.000Z"))
                .put("status", new JSONObject().put("privacyStatus", "public").put("lifeCycleStatus", "ready")));
        // There is no access token before authorization, so the first connectivity check fails.
        SettingsManager.checkYouTubeConnectivity(recorder, recorder);
        assertEquals("YouTubeAccessTokenFailed", recorder.next());
        SettingsManager.loadYouTubeCode(recorder, recorder);
        assertTrue(recorder.next().startsWith("YouTubeCodeReceived:"));
        // Authorization stays denied until the device approves the code. After approval, the same
        // check succeeds and a token becomes available.
        SettingsManager.checkYoutubeAuthorization(recorder, recorder);
        assertEquals("YouTubeAuthorizationDenied", recorder.next());
        clip.approveYouTubeCode();
        SettingsManager.checkYoutubeAuthorization(recorder, recorder);
        assertEquals("YouTubeAuthorizationReceived", recorder.next());
        SettingsManager.checkYouTubeConnectivity(recorder, recorder);
        assertEquals("YouTubeAccessTokenReceived", recorder.next());

        SettingsManager.loadYouTubeChannels(recorder, recorder);
        // The broadcasts come in one LoadChannelFinished. The privacy status becomes the
        // availability, and the start and end times are shown with a short month name and a
        // 12-hour clock.
        assertEquals("LoadChannelFinished:[Keynote]", recorder.next());
        assertEquals("public", recorder.channels.get(0).get(0).getAvailability());
        assertEquals("Dec 20, 2026 06:00 PM", recorder.channels.get(0).get(0).getStart());
        assertEquals("Dec 20, 2026 07:30 PM", recorder.channels.get(0).get(0).getEnd());

        // The broadcast id stored in the selected device's settings chooses which broadcast goes
        // live. An id the device does not know reports failure.
        SettingsManager.updateSelectedDeviceSettings("b1", "VideoStreamer.Settings.Primary.YouTubeLive.broadcast_id");
        SettingsManager.transitionYouTubeLive2LiveMode(recorder, recorder);
        assertEquals("YouTubeTransition2LiveModeSuccess", recorder.next());
        assertEquals("Live", clip.settings.get("VideoStreamer.Status.Broadcast.status"));
        SettingsManager.updateSelectedDeviceSettings("b9", "VideoStreamer.Settings.Primary.YouTubeLive.broadcast_id");
        SettingsManager.transitionYouTubeLive2LiveMode(recorder, recorder);
        assertEquals("YouTubeTransition2LiveModeFailure", recorder.next());

        SettingsManager.logoutFromYouTubeLive(recorder, recorder);
        assertEquals("LogoutToPlatformSuccessfull", recorder.next());
        // After logout the token check fails again, which is the same state the test began with.
        SettingsManager.checkYouTubeConnectivity(recorder, recorder);
        assertEquals("YouTubeAccessTokenFailed", recorder.next());
    }

    @Test
    public void modemPresetsWifiScanPasswordsAndSnapshotFile() throws Exception {
        // A preset marked hidden "true" is left out of the loaded list. A preset without the
        // hidden key is included.
        clip.modemPresets.put("Vodafone UK", new JSONObject().put("carrier", "Vodafone").put("hidden", "false"));
        clip.modemPresets.put("Test SIM", new JSONObject().put("carrier", "Lab").put("hidden", "true"));
        clip.modemPresets.put("Three", new JSONObject().put("carrier", "Three"));
        clip.modemUpdate = new String[] {"http://presets.example/v2", "a1b2"};
        clip.modemUpdatePresets.put("Orange", new JSONObject().put("carrier", "Orange"));
        SettingsManager.getUpdateusbModemPresets(recorder, "presets", null, null, recorder);
        assertEquals("USBPresetLoadingSuccess:[Vodafone UK/Vodafone, Three/Three]", recorder.next());
        // "check" reports the URL and signature of the pending update. Once an update is applied,
        // "check" reports null for both, and a second update fails as a loading failure.
        SettingsManager.getUpdateusbModemPresets(recorder, "check", null, null, recorder);
        assertEquals("USBPResetCheckResult:http://presets.example/v2 a1b2", recorder.next());
        SettingsManager.getUpdateusbModemPresets(recorder, "update", "http://presets.example/v2", "a1b2", recorder);
        assertEquals("USBPresetActionSuccess", recorder.next());
        SettingsManager.getUpdateusbModemPresets(recorder, "check", null, null, recorder);
        assertEquals("USBPResetCheckResult:null null", recorder.next());
        SettingsManager.getUpdateusbModemPresets(recorder, "update", "http://presets.example/v2", "a1b2", recorder);
        assertEquals("USBPresetLoadingFailed", recorder.next());
        // "delete" reports USBPresetActionFailed here.
        SettingsManager.getUpdateusbModemPresets(recorder, "delete", null, null, recorder);
        assertEquals("USBPresetActionFailed", recorder.next());

        clip.accessPoints.put(new JSONObject().put("ssid", "Studio").put("bssid", "00:11:22:33:44:55")
                .put("quality", "70").put("channel", "6").put("security", "wpa2"));
        // Scanning with "all" returns parsed access points with their SSID and security.
        SettingsManager.scan("all", recorder, recorder);
        assertEquals("WifiScannSuccess", recorder.next());
        assertEquals("Studio", recorder.accessPoints.get(0).getSSID());
        assertEquals("wpa2", recorder.accessPoints.get(0).getSecurity());
        // A null scan type returns an empty string and sends no callback.
        assertEquals("", SettingsManager.scan(null, recorder, recorder));
        assertTrue(recorder.silent());

        // The encoded password ends with a newline, and decoding accepts that newline.
        assertEquals("YWRtaW4=\n", SettingsManager.encodeB64Password("admin"));
        assertEquals("admin", SettingsManager.decodeB64Password("YWRtaW4=\n"));

        // The test creates the Pictures folder before saving and then expects exactly one file
        // there with the snapshot prefix.
        new File(Environment.getExternalStorageDirectory(), "Pictures").mkdirs();
        SettingsManager.saveImageOnSDCard(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
        File[] saved = new File(Environment.getExternalStorageDirectory(), "Pictures").listFiles();
        assertEquals(1, saved.length);
        assertTrue(saved[0].getName().startsWith("VidiU_SnapShot_"));
    }

    @Test
    public void clipIdentifiesSwitchesAndCountsClients() throws Exception {
        // Baseline for the check at the end, which allows for one queue still running.
        long threads = volleyThreads();
        // Identify "on" reports success and is stored on the Clip. The "blink" action brings no
        // callback.
        ClipHelperClass.identifyStream(device, "on", recorder);
        assertEquals("onIdentifyActionStreamSuccess:on", recorder.next());
        assertEquals("on", clip.identify);
        ClipHelperClass.identifyStream(device, "blink", recorder);
        assertTrue(recorder.silent());

        // Switching writes the given port into the TDS port setting and reports the action as
        // "Switch" through the identify callback.
        ClipHelperClass.switchStream(device, "127.0.0.1", "50123", recorder, recorder);
        assertEquals("onIdentifyActionStreamSuccess:Switch", recorder.next());
        assertEquals("50123", clip.settings.get("VideoStreamer.Settings.1.TDS.port"));
        // The client count reported matches the number of stream clients on the Clip.
        ClipHelperClass.getNumberOfClients(device, recorder, recorder);
        assertEquals("onClientsNumberRetreived:" + clip.streamClients.size(), recorder.next());

        // A Cube answers the clients request without "Clients".
        CalsatroDevice stage = new CalsatroDevice("Stage", cube.getAddress(), null);
        // Logs into the Cube, so the next request goes to a device whose answer makes the client
        // count fail with a JSONException.
        LoginToDevice.startLogin(recorder, stage, null);
        assertEquals("loginSuccesfull", recorder.next());
        ClipHelperClass.getNumberOfClients(stage, recorder, recorder);
        assertEquals("onError:JSONException", recorder.next());
        // Each request stops the queue of the one before.
        assertTrue(Phone.runUntil(5000, () -> volleyThreads() <= threads + 4));
    }
}
