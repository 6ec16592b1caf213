package com.calsatro.teradekplayer;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;

import com.calsatro.terabrowser.CalsatroDevice;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class CalsatroPlayer {
    private final String TAG = "CalsatroPlayer";
    private final int START_ANIMATION = 0;
    private final int STOP_ANIMATION = 1;

    Bitmap frame;
    Bitmap playerBackground;
    SurfaceView surfaceView;
    SurfaceHolder surfaceHolder;
    Canvas canvas;
    Paint prFramePaint;
    Bitmap imageToBeDrawn;

    String videoURL;
    CalsatroDevice calsatroDevice;
    int playerID;
    int width;
    int height;
    float videoWidth;
    float videoHeight;
    float x0;
    float y0;
    float aspectRatio;
    boolean videoFlipped;

    /**
     * Animation runs separately
     */
    volatile boolean noVideoAnimationRunning;

    static {
        try {
            System.loadLibrary("openal");
            System.loadLibrary("StreamReader");
        } catch (UnsatisfiedLinkError e) {
            Log.e("NATIVE ERROR UnsatisfiedLinkError", "Failed loading Native Libraries ");
        }
    }

    Runnable noVideoAnimation = new Runnable() {
        @Override
        public void run() {
            int sufix = 0;
            while (noVideoAnimationRunning) {
                loadResourceWithNameAndSuffix("teraplayer_connection_animation", sufix);
                if (imageToBeDrawn != null) {
                    handler.sendEmptyMessage(START_ANIMATION);
                }

                if (sufix == 7) {
                    sufix = 0;
                } else sufix++;
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            handler.removeMessages(START_ANIMATION);
            // The handler draws these bitmaps on the main thread, holding its own lock.
            synchronized (handler) {
                if (imageToBeDrawn != null) {
                    imageToBeDrawn.recycle();
                    imageToBeDrawn = null;
                }
                if (playerBackground != null) {
                    playerBackground.recycle();
                    playerBackground = null;
                }
            }
            System.gc();
        }
    };

    final Handler handler = new Handler() {

        @Override
        public synchronized void handleMessage(Message msg) {
            if (imageToBeDrawn == null) return;
            width = imageToBeDrawn.getWidth();
            height = imageToBeDrawn.getHeight();
            aspectRatio = 1;


            calculateVideoConstraints();
            calculateBitmapPositionInSurface();

            if (surfaceHolder.getSurface().isValid()) {
                canvas = surfaceHolder.lockCanvas();
                if (canvas != null) {
                    // The background exists only while the no-video animation runs.
                    if (playerBackground != null) canvas.drawBitmap(playerBackground, null, new RectF(0, 0, surfaceView.getWidth(), surfaceView.getHeight()), prFramePaint);
                    canvas.drawBitmap(imageToBeDrawn, null, new RectF(x0, y0, x0 + videoWidth, y0 + videoHeight), prFramePaint);
                    surfaceHolder.unlockCanvasAndPost(canvas);
                }
            }

        }
    };

    /**
     * Constructor for CalsatroPlayer
     *
     * @param surfaceView   CalsatroPlayer's surfaceView
     * @param calsatroDevice CalsatroDevice reference
     * @param playerID      this player's ID
     */
    public CalsatroPlayer(SurfaceView surfaceView, CalsatroDevice calsatroDevice, int playerID) {
        if (calsatroDevice == null) {
            videoURL = "rtsp://0.0.0.0/quick";
        } else {
            this.calsatroDevice = calsatroDevice;
            videoURL = calsatroDevice.getVideoURL();
        }
        this.surfaceView = surfaceView;
        canvas = new Canvas();
        surfaceHolder = surfaceView.getHolder();
        prFramePaint = new Paint();
        noVideoAnimationRunning = false;
        videoFlipped = false;

        //init stream reader
        this.playerID = playerID;
        streamReaderInit(playerID);
    }


    /**
     * Sets CalsatroPlayer's surface
     *
     * @param surface SurfaceView that will be used as CalsatroPlayer's surface
     */
    public void setVideoSurface(SurfaceView surface) {
        surfaceView = surface;
        surfaceHolder = surfaceView.getHolder();
    }

    /**
     * Loads given resource from the class path
     * Used for animations
     *
     * @param name   Name of the resource without '.png'
     * @param suffix Resource's suffix (-1 if there's no suffix)
     */
    private void loadResourceWithNameAndSuffix(String name, int suffix) {
        InputStream is;

        if(suffix == -1){
            is = CalsatroPlayer.class.getClassLoader().getResourceAsStream("resources/" + name + ".png");
        } else{
                is = CalsatroPlayer.class.getClassLoader().getResourceAsStream("resources/" + name + suffix + ".png");
        }

        if (is != null) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPurgeable = true;
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            imageToBeDrawn = BitmapFactory.decodeStream(is, null, options);
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }


	private void loadPlayerBackground() {
        InputStream is = CalsatroPlayer.class.getClassLoader().getResourceAsStream("resources/teraplayer_background.png");

        if (is != null) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPurgeable = true;
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            playerBackground = BitmapFactory.decodeStream(is, null, options);
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
	}

    /**
     * Gets current player ID
     *
     * @return ID of this player
     */
    public int getplayerID() {
        return playerID;
    }

    /**
     * Sets ID for this player
     *
     * @param playerID ID that will be set
     */
    public void setplayerID(int playerID) {
        this.playerID = playerID;
    }

    /**
     * Gets URL of CalsatroDevice for this player
     *
     * @return String URL of CalsatroDevice
     */
    public String getVideoURL() {
        return videoURL;
    }

    /**
     * Sets URL for this player (If you sets calsatroDevice - this one will be overridden by new video URL)
     *
     * @param videoURL URL to be sed
     */
    public void setVideoURL(String videoURL) {
        this.videoURL = videoURL;
    }

    /**
     * Gets current frame that player is showing
     *
     * @return Bitmap current frame
     */
    public Bitmap getFrame() {
        return frame;
    }

    /**
     * Sets Bitmap frame
     *
     * @param frame Bitmap that will be sed
     */
    public void setFrame(Bitmap frame) {
        this.frame = frame;
    }

    /**
     * Gets width of the frame
     *
     * @return video width
     */
    public int getWidth() {
        return width;
    }

    /**
     * Sets width of the video
     *
     * @param width width to be set
     */
    public void setWidth(int width) {
        this.width = width;
    }

    /**
     * Gets height of the video
     *
     * @return Height of the video
     */
    public int getHeight() {
        return height;
    }

    /**
     * Sets height of the video
     *
     * @param height Height that will be set
     */
    public void setHeight(int height) {
        this.height = height;
    }

    /**
     * Gets video's aspect ratio
     *
     * @return video's aspect ratio
     */
    public float getAspectRatio() {
        return aspectRatio;
    }

    /**
     * Sets video's aspect ratio
     *
     * @param aspectRatio video's aspect ratio
     */
    public void setAspectRatio(float aspectRatio) {
        this.aspectRatio = aspectRatio;
    }

    /**
     * Gets CalsatroDevice that this player is currently using
     *
     * @return CalsatroDevice if one is set
     */
    public CalsatroDevice getCalsatroDevice() {
        return calsatroDevice;
    }

    /**
     * Sets CalsatroDevice for this player
     *
     * @param calsatroDevice CalsatroDevice to be set
     */
    public void setCalsatroDevice(CalsatroDevice calsatroDevice) {
        this.calsatroDevice = calsatroDevice;
        if (calsatroDevice != null) {
            videoURL = this.calsatroDevice.getVideoURL();
        } else {
            videoURL = "rtsp://0.0.0.0/quick";
        }
    }

    /**
     * Draw calsatroPlayer's current frame
     */
    private void drawFrame() {
        noVideoAnimationRunning = false;

        calculateVideoConstraints();
        calculateBitmapPositionInSurface();


        if (surfaceHolder.getSurface().isValid()) {
            canvas = surfaceHolder.lockCanvas();
            if (canvas != null && frame != null) {
                if (videoFlipped) {
                    canvas.rotate(180, surfaceView.getWidth() / 2, surfaceView.getHeight() / 2);
                }
                canvas.drawColor(Color.BLACK);
                canvas.drawBitmap(frame, null, new RectF(x0, y0, x0 + videoWidth, y0 + videoHeight), prFramePaint);
                surfaceHolder.unlockCanvasAndPost(canvas);
            }
        }
    }

    /**
     * Starts the no video animation if it isn't already running
     */
    public void drawNoVideoFrame() {
        if (!noVideoAnimationRunning) {
            noVideoAnimationRunning = true;
            loadPlayerBackground();
            new Thread(noVideoAnimation).start();
        }
    }

    /**
     * Draws unlicensed status on Calsatro Player
     */
    public void drawNoLicensedFrame() {
        loadResourceWithNameAndSuffix("source_not_licensed", -1);

        if (imageToBeDrawn != null) {
            handler.sendEmptyMessage(START_ANIMATION);
        }
    }

    /**
     * Calculates video constraints for specified video width, height and aspect ratio
     */
    private void calculateVideoConstraints() {
        videoWidth = (float) surfaceView.getWidth();
        videoHeight = videoWidth * ((float) height / (width * aspectRatio));

        if (videoHeight > surfaceView.getHeight()) {
            videoHeight = surfaceView.getHeight();
            videoWidth = videoHeight * (width * aspectRatio / (float) height);
        }
    }

    /**
     * Calculates x and y position position of frames absolute 0 (frame is cntered into CalsatroPlayer)
     */
    private void calculateBitmapPositionInSurface() {
        x0 = (surfaceView.getWidth() - videoWidth) / 2;
        y0 = (surfaceView.getHeight() - videoHeight) / 2;
    }

    /**
     * Start playing video from URL on calsatro device
     */
    public void startVideo() {
        Log.e(TAG, "startVideo with PLAYER VIDEO URL: " + videoURL + " ; Player ID: " + playerID);
        startSource(videoURL, playerID);
    }

    /**
     * Closed stream reader and clears memory for this player
     */
    public void close() {
        noVideoAnimationRunning = false;
        streamReaderClose(playerID);

        if (frame != null) {
            frame.recycle();
            frame = null;
        }
        System.gc();
    }

    /**
     * Resumes video on current CalsatroPlayer
     */
    public void resumeVideo() {
        resumeSource(playerID);
    }

    /**
     * Pauses video on current CalsatroPlayer
     */
    public void pauseVideo() {
        pauseSource(playerID);
    }

    /**
     * Gets video bitrate in kbps for this CalsatroPlayer
     *
     * @return video bitrate of current CalsatroPlayer stream
     */
    public int getVideoBitrate() {
        return getVideoBitrateKbps(playerID);
    }

    /**
     * Gets audio bitrate in kbps for this CalsatroPlayer
     *
     * @return audio bitrate of current CalsatroPlayer stream
     */
    public int getAudioBitrate() {
        return getAudioBitrateKbps(playerID);
    }

    /**
     * Gets measured video delay in ms for this CalsatroPlayer
     *
     * @return measured video delay
     */
    public int getMeasuredVideoDelay() {
        return getMeasuredVideoDelayMs(playerID);
    }

    /**
     * Changes gain of the sound for current CalsatroPlayer
     *
     * @param gain requested gain
     */
    public void setAudiogain(float gain) {
        setAudioGain(gain, playerID);
    }

    /**
     * Sets maximum frame queue size for player
     * @param frameQueueSizeMb maximum queue size in MB
     */
    public void setMaxFrameQueueSize(int frameQueueSizeMb) {
        setMaxFrameQueueSizeMb(frameQueueSizeMb, playerID);
    }

    /**
     * Sets options for current Player
     *
     * @param sync         sync option
     * @param autoDelay    auto delay option
     * @param videoDelay   video delay
     * @param lipSyncDelay lip sync delay
     * @param audioEnabled audio enabled flag
     * @param threadsNum   threads that can be used for decoding
     * @param checkLicense license check flag
     */
    public void changePlayerOptions(int sync, int autoDelay, int videoDelay, int lipSyncDelay, int audioEnabled, int threadsNum, int checkLicense) {
        changeOptions(sync, autoDelay, videoDelay, lipSyncDelay, audioEnabled, threadsNum, checkLicense, playerID);
    }

    /**
     * Gets decoder utilisation on current playback
     *
     * @return utilisation in percentage
     */
    public int getDecoderutilization() {
        return getDecoderUtilization(playerID);
    }

    /**
     * Gets current jitter buffer delay in ms
     * @return jitter buffer delay
     */
    public int getCurrentjitterBufferDelayMs() {
        return getCurrentJitterBufferDelayMs(playerID);
    }

    /**
     *
     * @return non-zero if audio is present
     */
    public int isAudiopresent() {
        return isAudioPresent(playerID);
    }

    /**
     *
     * @return non-zero if audio is enabled
     */
    public int isAudioenabled() {
        return isAudioEnabled(playerID);
    }

    /**
     * Stops CalsatroPlayer's current stream
     */
    public void stop() {
        stopSource(playerID);
    }

    /**
     * Loads a LUT from the given path
     * @param lutpath Path to the LUT
     * @return true if loading is successful
     */
    public boolean loadlut(String lutpath) {
        return loadLut(lutpath, playerID);
    }

    /**
     * Loads one of the integrated LUT files
     * @param builtInLUT String value of LUT that will be loaded in
     * @return true if loading is successful
     */
    public boolean loadbuiltInLUT(String builtInLUT) {
        return loadBuiltInLUT(builtInLUT, playerID);
    }

    /**
     * Stops recording which has started before
     */
    public void stopRecording() {
        stopRecordingForPluginID(1, playerID);
    }

    /**
     * Starts recording of current stream
     *
     * @param pathToSave name of the folder inside the public Movies directory where the file is saved
     * @return true if the recording file was created and recording started
     */
    public boolean startRecording(String pathToSave) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
        String currentDateandTime = sdf.format(new Date());
        String filename = "Calsatro_Recording_" + currentDateandTime + ".mp4";

        File directory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES + "/" + pathToSave);
        if (!directory.exists()) {
            directory.mkdir();
        }

        try {
            File dest = new File(directory, filename);
            if (dest.createNewFile()) {
                startrecordingMP4WithFilePath(dest.getAbsolutePath());
                return true;
            } else {
                Log.e(TAG, "Error creating " + dest.getName());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Flips the CalsatroPlayer
     */
    public void flipVideo() {
        RotateAnimation animation = new RotateAnimation(0.0f, 180.0f,
                Animation.RELATIVE_TO_SELF, .5f, Animation.RELATIVE_TO_SELF,
                .5f);
        animation.setInterpolator(new LinearInterpolator());
        animation.setDuration(500);
        animation.setFillAfter(true);

        animation.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationEnd(Animation animation) {
                CalsatroPlayer.this.videoFlipped = !CalsatroPlayer.this.videoFlipped;
            }

            public void onAnimationRepeat(Animation animation) {
            }

            public void onAnimationStart(Animation animation) {
            }
        });

        surfaceView.startAnimation(animation);
    }

    /**
     * Starts recording on specified path
     *
     * @param filePath path where recording will be saved
     */
    private void startrecordingMP4WithFilePath(String filePath) {
        startRecordingMP4WithFilePath(filePath, 1, playerID);
    }

    /*
    * BELOW ARE NATIVE METHODS
    */
	private native void streamReaderInit(int playerID);
    private native void changeOptions(int sync, int autoDelay, int videoDelay, int lipSyncDelay, int audioEnabled, int threadsNum, int checkLicense, int playerID);
    private native void setMaxFrameQueueSizeMb(int frameQueueSizeMb, int playerID);
    private native void streamReaderClose(int playerID);
    private native void setAudioGain(float gain, int playerID);
    private native void startSource(String url, int playerID);
    private native void resumeSource(int playerID);
    private native void pauseSource(int playerID);
    private native void stopSource(int playerID);
    private native void stopRecordingForPluginID(int pluginID, int playerID);
    private native void startRecordingMP4WithFilePath(String filePath, int mp4Plugin, int playerID);
    private native int isAudioEnabled(int playerID);
    private native int isAudioPresent(int playerID);
    private native int getCurrentJitterBufferDelayMs(int playerID);
    private native int getVideoBitrateKbps(int playerID);
    private native int getAudioBitrateKbps(int playerID);
    private native int getDecoderUtilization(int playerID);
    private native int getMeasuredVideoDelayMs(int playerID);

    private native boolean loadLut(String lutpath, int playerID);
    private native boolean loadBuiltInLUT(String builtInLUT, int playerID);
}
