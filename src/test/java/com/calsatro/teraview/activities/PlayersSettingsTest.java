/*
 * One end-to-end Robolectric test of the per-player settings dialog. It starts a Bond and a Clip
 * simulator in TDS mode, logs in to each from the browser grid, presses play and builds
 * ActivityPlayers from the intent the browser started. It then drives the dialog rows for player 1
 * (Bond) and player 2 (Clip): the delay slider, the quality slider that maps to encoder bitrates,
 * the audio icon and the stream switch. The switch writes the phone's TDS host and port into the
 * device settings, and the device then connects to the player.
 */
package com.calsatro.teraview.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.DialogFragment;
import android.view.View;
import android.widget.GridView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.calsatro.stubs.Phone;
import com.calsatro.stubs.SimulatedDevice;
import com.calsatro.terabrowser.CalsatroDevice;
import com.calsatro.teraview.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PlayersSettingsTest {

    /**
     * Tapping a cell starts the log-in, whose progress dialog is the latest one shown, and the
     * test waits until it closes; the cell must already be laid out, which is why the caller first
     * waits for the grid's children.
     */
    private static void tapAndLogIn(GridView grid, int position) throws Exception {
        grid.performItemClick(grid.getChildAt(position), position, position);
        Dialog loggingIn = ShadowDialog.getLatestDialog();
        assertTrue(Phone.runUntil(20000, () -> !loggingIn.isShowing()));
    }

    /**
     * Setting the progress fires no release, so the listener's onStopTrackingTouch is called by
     * hand, as a finger lifting would, and the app sees the final value.
     */
    private static void release(SeekBar slider, int progress) {
        slider.setProgress(progress);
        shadowOf(slider).getOnSeekBarChangeListener().onStopTrackingTouch(slider);
    }

    @Test
    public void delayQualityAudioAndStreamSwitchOfEachPlayer() throws Exception {
        SimulatedDevice bond = SimulatedDevice.parse("Bravo;Bond;2.1;B1;Bravo;TDS").start();
        SimulatedDevice clip = SimulatedDevice.parse("Charlie;Clip;1.0;C1;Charlie;TDS").start();
        try {
            Phone.connectWifi(RuntimeEnvironment.getApplication());
            ActivityBrowserDevices browser = Robolectric.buildActivity(ActivityBrowserDevices.class).setup().get();
            GridView grid = browser.findViewById(R.id.gridviewDevices);
            // Waits until both cells exist for tapAndLogIn and both devices are flagged TDS.
            assertTrue(Phone.runUntil(20000, () -> grid.getChildCount() == 2 && ActivityBrowserDevices.listDevices.get(0).isTDSModeEnabled()
                    && ActivityBrowserDevices.listDevices.get(1).isTDSModeEnabled()));
            // The Clip reports a bitrate that the quality steps lack.
            clip.settings.put("VideoEncoder.Settings.1.bitrate", "2500000");
            // Logging in to both makes them the selected devices; Bravo at position 0 becomes
            // listSelectedDevices entry 0 and player 1.
            tapAndLogIn(grid, 0);
            tapAndLogIn(grid, 1);
            // Robolectric records the started activity instead of launching it, so ActivityPlayers
            // is built from that intent.
            browser.findViewById(R.id.fragment_selectdevices_play_button).performClick();
            ActivityPlayers players = Robolectric.buildActivity(ActivityPlayers.class, shadowOf(browser).getNextStartedActivity()).setup().get();

            players.findViewById(R.id.fragment_title_bar_players_settings).performClick();
            // Running the pending transaction attaches the dialog fragment, so its view can be
            // found by tag.
            players.getFragmentManager().executePendingTransactions();
            View dialog = ((DialogFragment) players.getFragmentManager().findFragmentByTag("FragmentSettings")).getView();
            View bondRow = dialog.findViewById(R.id.fragment_players1_settings);
            View clipRow = dialog.findViewById(R.id.fragment_players2_settings);
            assertEquals("Bravo", ((TextView) bondRow.findViewById(R.id.player_settings_deviceName)).getText().toString());
            assertEquals(clip.getAddress(), ((TextView) clipRow.findViewById(R.id.fragment_player_settings_ipAdress)).getText().toString());
            // The decoder stand-in decodes no audio, so the button shows that there is none.
            View mute = bondRow.findViewById(R.id.fragment_player_settings_mute_button);
            // The check compares the resource id that the background drawable was made from.
            assertEquals(R.drawable.no_audio_icon, shadowOf(mute.getBackground()).getCreatedFromResId());

            // The delay is the slider progress plus one: releasing at 49 sets 50, and the toast
            // has two spaces before the number.
            release(bondRow.findViewById(R.id.fragment_player_settings_delay_slider), 49);
            assertEquals(50, players.player1_videoDelay);
            assertEquals("Player 1 set to  50", ShadowToast.getTextOfLatestToast());

            SeekBar quality = bondRow.findViewById(R.id.fragment_player_settings_quality_slider);
            // The Bond's reported bitrate shows as step 4; the Clip's 2500000 matches no step and
            // leaves its slider at 0.
            assertEquals(4, quality.getProgress());
            assertEquals(0, ((SeekBar) clipRow.findViewById(R.id.fragment_player_settings_quality_slider)).getProgress());
            // Releasing at step 6 must make the app write 1500000 to the Bond's encoder bitrate,
            // which is polled because the write goes over the network.
            release(quality, 6);
            assertTrue(Phone.runUntil(10000, () -> "1500000".equals(bond.settings.get("VideoEncoder.Settings.1.bitrate"))));

            // A switch whose settings update fails closes its dialog and lets the next one go.
            CalsatroDevice bravo = ActivityBrowserDevices.listSelectedDevices.get(0);
            // The real session is kept so it can be restored after the failure case.
            String session = bravo.getSession();
            // With a session the device does not accept, the settings update fails, and the switch
            // dialog must close anyway.
            bravo.setSession("expired");
            bondRow.findViewById(R.id.fragment_player_settings_switch_button).performClick();
            Dialog failing = ShadowDialog.getLatestDialog();
            assertTrue(Phone.runUntil(20000, () -> !failing.isShowing()));
            bravo.setSession(session);

            bondRow.findViewById(R.id.fragment_player_settings_switch_button).performClick();
            Dialog switching = ShadowDialog.getLatestDialog();
            String bondPort = players.ffmpegVideoPlayer1.getVideoURL().substring("tds://:".length());
            assertTrue(Phone.runUntil(20000, () -> !switching.isShowing()));
            assertEquals("127.0.0.1", bond.settings.get("VideoStreamer.Settings.1.TDS.host"));
            assertEquals(bondPort, bond.settings.get("VideoStreamer.Settings.1.TDS.port"));
            assertTrue(bond.streamClients.contains("127.0.0.1:" + bondPort));

            // The Clip row drives player 2 the same way.
            clipRow.findViewById(R.id.fragment_player_settings_switch_button).performClick();
            Dialog clipSwitching = ShadowDialog.getLatestDialog();
            String clipPort = players.ffmpegVideoPlayer2.getVideoURL().substring("tds://:".length());
            assertTrue(Phone.runUntil(20000, () -> !clipSwitching.isShowing()));
            assertTrue(clip.streamClients.contains("127.0.0.1:" + clipPort));
        } finally {
            // The simulators are stopped even when an assertion fails.
            bond.stop();
            clip.stop();
        }
    }
}
