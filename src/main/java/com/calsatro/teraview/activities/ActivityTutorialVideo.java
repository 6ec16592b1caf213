/*
 * Plays the tutorial video bundled as a raw resource as soon as the activity is created.
 */
package com.calsatro.teraview.activities;

import android.app.Activity;
import android.os.Bundle;
import android.widget.VideoView;

import com.calsatro.teraview.R;

public class ActivityTutorialVideo extends Activity{
	
	/**
     * {@inheritDoc}
     */
	@Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        setContentView(R.layout.activity_tutorial_video);

        final VideoView videoTutorial = (VideoView)findViewById(R.id.videoViewTutorial);
        // The android.resource URI built from the package name and raw resource id points
        // VideoView at the packaged file.
        videoTutorial.setVideoPath("android.resource://" + getPackageName() + "/" + R.raw.tutorial);
    
        videoTutorial.start();

    }

}
