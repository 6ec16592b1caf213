/*
 * A ContextWrapper around the Robolectric application that implements the SDK's login, settings,
 * platform, preset, Wi-Fi, status, reboot, reset and Clip listeners. It turns each callback into
 * one string, added to calls in order of arrival. Lists passed to a callback become names inside
 * that string. The access-point list and the status map are kept in fields, so tests can check
 * details after reading the line. Tests consume the lines with next(), or use silent() to assert
 * that nothing arrived.
 */
package com.calsatro.terabrowser;

import static org.junit.Assert.assertTrue;

import android.content.ContextWrapper;

import com.calsatro.stubs.Phone;
import com.calsatro.terabrowser.helperClasses.ClipHelperClass;
import com.calsatro.terabrowser.network.PlatformChannel;
import com.calsatro.terabrowser.settings.LoginToDevice;
import com.calsatro.terabrowser.settings.SettingsManager;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** A context that takes every SDK callback and records each as one line, in order. */
class Recorder extends ContextWrapper implements LoginToDevice.LoginListener, SettingsManager.SettingsListener,
        SettingsManager.SettingsChannelListener, SettingsManager.SettingsPlatformListener, SettingsManager.USBPresetListener,
        SettingsManager.WifiScannerListener, SettingsManager.SystemStatusListener, SettingsManager.RebootListener,
        SettingsManager.FactoryResetListener, ClipHelperClass.CLipHelperListener {

    /**
     * A queue in arrival order: next() removes from the front, so each callback is read exactly
     * once.
     */
    final List<String> calls = new ArrayList<>();
    /** Each channel list received, in order. */
    final List<List<PlatformChannel>> channels = new ArrayList<>();
    /**
     * Holds only the most recent scan result, because each scan overwrites it.
     */
    List<ScannedWifiAP> accessPoints;
    /**
     * Holds only the most recent status map, because each status callback overwrites it.
     */
    Map<String, String> systemStatus;

    Recorder() {
        // Wraps the Robolectric application, so the Recorder can be passed wherever the SDK calls
        // want a context.
        super(RuntimeEnvironment.getApplication());
    }

    /** Waits for the next callback and returns it. */
    String next() throws InterruptedException {
        // Waits up to 15 seconds, then fails the test with "no callback came" instead of throwing
        // on an empty list.
        assertTrue("no callback came", Phone.runUntil(15000, () -> !calls.isEmpty()));
        return calls.remove(0);
    }

    /** Runs the main thread a while and tells whether no callback came. */
    boolean silent() throws InterruptedException {
        // The condition is never true, so this always waits the full 1.5 seconds before checking.
        Phone.runUntil(1500, () -> false);
        return calls.isEmpty();
    }

    private void record(String call) {
        calls.add(call);
    }

    /**
     * Adds the list to channels before recording the line, so the nth channel callback matches
     * channels.get(n). The names use List.toString, which gives a line like
     * "LoadChannelSuccessfull:[Arena, Weekly]".
     */
    private void record(String call, List<PlatformChannel> list) {
        channels.add(list);
        List<String> names = new ArrayList<>();
        for (PlatformChannel channel : list) names.add(channel.getName());
        record(call + ":" + names);
    }

    /**
     * Most callbacks record only their name. Only the YouTube code, the identify action, the
     * client count and the error message keep an argument in the line.
     */
    @Override public void loginSuccesfull(CalsatroDevice device, String response) { record("loginSuccesfull"); }
    @Override public void loginFailedWithWrongPassword(CalsatroDevice device) { record("loginFailedWithWrongPassword"); }
    @Override public void loginFailed(String error) { record("loginFailed"); }
    @Override public void requestSettingsSuccessfully() { record("requestSettingsSuccessfully"); }
    @Override public void requestSettingsFailed() { record("requestSettingsFailed"); }
    @Override public void LoadChannelSuccessfull(List<PlatformChannel> listChannels) { record("LoadChannelSuccessfull", listChannels); }
    @Override public void LoadChannelFailed() { record("LoadChannelFailed"); }
    @Override public void LoadChannelFinished(List<PlatformChannel> listChannels) { record("LoadChannelFinished", listChannels); }
    @Override public void LoginToPlatformSuccessfull() { record("LoginToPlatformSuccessfull"); }
    @Override public void LoginToPlatformFailed() { record("LoginToPlatformFailed"); }
    @Override public void LogoutToPlatformSuccessfull() { record("LogoutToPlatformSuccessfull"); }
    @Override public void LogoutToPlatformFailed() { record("LogoutToPlatformFailed"); }
    @Override public void YouTubeCodeReceived(String code) { record("YouTubeCodeReceived:" + code); }
    @Override public void YouTubeAccessTokenReceived(String code) { record("YouTubeAccessTokenReceived"); }
    @Override public void YouTubeAuthorizationReceived() { record("YouTubeAuthorizationReceived"); }
    @Override public void YouTubeAuthorizationDenied() { record("YouTubeAuthorizationDenied"); }
    @Override public void YouTubeAccessTokenFailed() { record("YouTubeAccessTokenFailed"); }
    @Override public void YouTubeTransition2LiveModeSuccess() { record("YouTubeTransition2LiveModeSuccess"); }
    @Override public void YouTubeTransition2LiveModeFailure() { record("YouTubeTransition2LiveModeFailure"); }

    @Override
    public void USBPresetLoadingSuccess(List<USBModemPreset> list) {
        List<String> presets = new ArrayList<>();
        // Each preset is written as name/carrier in list order, for example "Three/Three".
        for (USBModemPreset preset : list) presets.add(preset.name + "/" + preset.carrier);
        record("USBPresetLoadingSuccess:" + presets);
    }

    @Override public void USBPresetLoadingFailed() { record("USBPresetLoadingFailed"); }
    @Override public void USBPresetActionSuccess() { record("USBPresetActionSuccess"); }
    @Override public void USBPresetActionFailed() { record("USBPresetActionFailed"); }
    @Override public void USBPResetCheckResult(String url, String sign) { record("USBPResetCheckResult:" + url + " " + sign); }

    @Override
    public void WifiScannSuccess(List<ScannedWifiAP> wifiList) {
        // Keeps the list for later detail checks, while the recorded line carries no data.
        accessPoints = wifiList;
        record("WifiScannSuccess");
    }

    @Override public void WifiScannFailed(String reason) { record("WifiScannFailed"); }

    @Override
    public void requestSystemStatusSuccessfully(Map<String, String> values) {
        // Keeps the map, so the test can check its size and single entries.
        systemStatus = values;
        record("requestSystemStatusSuccessfully");
    }

    @Override public void requestSystemStatusFailed() { record("requestSystemStatusFailed"); }
    @Override public void rebootSuccess() { record("rebootSuccess"); }
    @Override public void rebootfailed(String reason) { record("rebootfailed"); }
    @Override public void factoryResetsuccess() { record("factoryResetsuccess"); }
    @Override public void factoryResetfailed(String reason) { record("factoryResetfailed"); }
    @Override public void onIdentifyActionStreamSuccess(String action) { record("onIdentifyActionStreamSuccess:" + action); }
    @Override public void onClientsNumberRetreived(String clientsNumber) { record("onClientsNumberRetreived:" + clientsNumber); }
    @Override public void onError(String errorMessage) { record("onError:" + errorMessage); }
}
