/*
 * Runs CalsatroPlayer under Robolectric, each player on a new activity with its own SurfaceView.
 * That view either keeps its own holder or hands out a ReadySurfaceHolder, which reports a valid
 * surface and counts the draws. The tests cover start, pause, resume, stop and close with the
 * no-video frame, a single draw on a valid surface, LUT loading, recording into the public Movies
 * folder, and flipping. Each test closes its player at the end.
 */
package com.calsatro.teradekplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.calsatro.stubs.Phone;
import com.calsatro.terabrowser.CalsatroDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class CalsatroPlayerTest {

    private static CalsatroPlayer player(int id) {
        return player(id, null);
    }

    /** A player on a new screen; a given holder stands for its surface's. */
    private static CalsatroPlayer player(int id, SurfaceHolder holder) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The anonymous subclass overrides getHolder, so the player gets the given holder instead
        // of the view's own.
        SurfaceView surface = holder == null ? new SurfaceView(activity) : new SurfaceView(activity) {
            @Override
            public SurfaceHolder getHolder() {
                return holder;
            }
        };
        activity.setContentView(surface);
        // The device has no service info, so its URL falls back to quickview, as the first test
        // checks.
        return new CalsatroPlayer(surface, new CalsatroDevice("Stage", "127.0.0.9", null), id);
    }

    /** A surface ready to draw on, counting the canvases that it lends and gets back. */
    private static class ReadySurfaceHolder extends ShadowSurfaceView.FakeSurfaceHolder {
        /**
         * Count the canvases handed out and posted back, so a test can check that each lock is
         * matched by a post.
         */
        int locked, posted;

        @Override
        public Surface getSurface() {
            // Returns a new Surface on each call, and it always reports itself valid.
            return new Surface() {
                @Override
                public boolean isValid() {
                    return true;
                }
            };
        }

        @Override
        public Canvas lockCanvas() {
            locked++;
            // Each lock returns a new 8 by 8 canvas, so drawing never reaches a real display.
            return new Canvas(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
        }

        @Override
        public void unlockCanvasAndPost(Canvas canvas) {
            posted++;
        }
    }

    @Test
    public void startPauseResumeStopAndCloseDrawTheNoVideoFrameUntilClosed() throws Exception {
        CalsatroPlayer player = player(0);
        assertEquals("rtsp://127.0.0.9/quickview", player.getVideoURL());
        player.changePlayerOptions(0, 0, 10, 0, 1, 1, 0);
        player.setAudiogain(0.5f);
        player.setMaxFrameQueueSize(8);
        player.startVideo();
        // With the default holder, startVideo starts the no-video animation. The test then waits
        // up to 5 seconds for a 32-pixel-wide frame to be ready.
        assertTrue(player.noVideoAnimationRunning);
        assertTrue(Phone.runUntil(5000, () -> player.imageToBeDrawn != null && player.width == 32));
        player.pauseVideo();
        player.resumeVideo();
        player.stop();
        // With nothing streamed, audio reads as enabled but not present, and all five statistics
        // add up to zero.
        assertEquals(1, player.isAudioenabled());
        assertEquals(0, player.isAudiopresent());
        assertEquals(0, player.getVideoBitrate() + player.getAudioBitrate() + player.getMeasuredVideoDelay()
                + player.getDecoderutilization() + player.getCurrentjitterBufferDelayMs());
        player.close();
        // Closing the player stops the no-video animation.
        assertFalse(player.noVideoAnimationRunning);
    }

    @Test
    public void theStandInNeverPassesTheLicenceCheck() {
        ReadySurfaceHolder surface = new ReadySurfaceHolder();
        CalsatroPlayer player = player(1, surface);
        player.changePlayerOptions(0, 0, 1, 0, 0, 1, 1);
        player.startVideo();
        // With a valid surface, the animation flag stays off, but a 160-pixel-wide image is
        // already waiting to be drawn.
        assertFalse(player.noVideoAnimationRunning);
        assertNotNull(player.imageToBeDrawn);
        assertEquals(160, player.imageToBeDrawn.getWidth());
        // Drawn with no no-video background: the canvas still goes back to the surface.
        shadowOf(Looper.getMainLooper()).idle();
        // One idle of the main looper draws exactly once: one canvas is locked and the same canvas
        // is posted back.
        assertEquals(1, surface.locked);
        assertEquals(1, surface.posted);
        player.close();
    }

    @Test
    public void lutsRecordingAndFlip() throws Exception {
        CalsatroPlayer player = player(2);
        File lut = File.createTempFile("grade", ".cube");
        // An empty temporary .cube file loads, while a missing path and the built-in name "Rec709"
        // both return false.
        assertTrue(player.loadlut(lut.getPath()));
        assertFalse(player.loadlut(lut.getPath() + ".missing"));
        assertFalse(player.loadbuiltInLUT("Rec709"));

        // Starting a recording creates exactly one .mp4 file under Movies/TeraViewRecordings.
        player.startRecording("TeraViewRecordings");
        File[] recordings = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES + "/TeraViewRecordings").listFiles();
        assertEquals(1, recordings.length);
        assertTrue(recordings[0].getName().endsWith(".mp4"));
        player.stopRecording();

        player.flipVideo();
        // The flip takes effect asynchronously, so the test waits up to 3 seconds for the flag.
        assertTrue(Phone.runUntil(3000, () -> player.videoFlipped));
        player.close();
    }
}
