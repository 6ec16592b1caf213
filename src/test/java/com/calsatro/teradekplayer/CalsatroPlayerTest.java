package com.calsatro.teradekplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Environment;
import android.view.SurfaceView;

import com.calsatro.stubs.Phone;
import com.calsatro.terabrowser.CalsatroDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class CalsatroPlayerTest {

    private static CalsatroPlayer player(int id) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SurfaceView surface = new SurfaceView(activity);
        activity.setContentView(surface);
        return new CalsatroPlayer(surface, new CalsatroDevice("Stage", "127.0.0.9", null), id);
    }

    @Test
    public void startPauseResumeStopAndCloseDrawTheNoVideoFrameUntilClosed() throws Exception {
        CalsatroPlayer player = player(0);
        assertEquals("rtsp://127.0.0.9/quickview", player.getVideoURL());
        player.changePlayerOptions(0, 0, 10, 0, 1, 1, 0);
        player.setAudiogain(0.5f);
        player.setMaxFrameQueueSize(8);
        player.startVideo();
        assertTrue(player.noVideoAnimationRunning);
        assertTrue(Phone.runUntil(5000, () -> player.imageToBeDrawn != null && player.width == 32));
        player.pauseVideo();
        player.resumeVideo();
        player.stop();
        assertEquals(1, player.isAudioenabled());
        assertEquals(0, player.isAudiopresent());
        assertEquals(0, player.getVideoBitrate() + player.getAudioBitrate() + player.getMeasuredVideoDelay()
                + player.getDecoderutilization() + player.getCurrentjitterBufferDelayMs());
        player.close();
        assertFalse(player.noVideoAnimationRunning);
    }

    @Test
    public void theStandInNeverPassesTheLicenceCheck() {
        CalsatroPlayer player = player(1);
        player.changePlayerOptions(0, 0, 1, 0, 0, 1, 1);
        player.startVideo();
        assertFalse(player.noVideoAnimationRunning);
        assertNotNull(player.imageToBeDrawn);
        assertEquals(160, player.imageToBeDrawn.getWidth());
        player.close();
    }

    @Test
    public void lutsRecordingAndFlip() throws Exception {
        CalsatroPlayer player = player(2);
        File lut = File.createTempFile("grade", ".cube");
        assertTrue(player.loadlut(lut.getPath()));
        assertFalse(player.loadlut(lut.getPath() + ".missing"));
        assertFalse(player.loadbuiltInLUT("Rec709"));

        player.startRecording("TeraViewRecordings");
        File[] recordings = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES + "/TeraViewRecordings").listFiles();
        assertEquals(1, recordings.length);
        assertTrue(recordings[0].getName().endsWith(".mp4"));
        player.stopRecording();

        player.flipVideo();
        assertTrue(Phone.runUntil(3000, () -> player.videoFlipped));
        player.close();
    }
}
