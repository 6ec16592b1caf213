/*
 * Runs a timed device-discovery loop with a CalsatroBrowser built from four filter names. Each
 * DiscoveryTask sleeps one second on the thread pool. On completion it counts the pass and starts
 * the next task, and after twenty passes it logs each device's name and quick-view flag instead.
 * onDestroy cancels the current task.
 */
package com.calsatro.test;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.Menu;
import android.view.SurfaceView;

import com.calsatro.terabrowser.CalsatroBrowser;
import com.calsatro.terabrowser.settings.SettingsManager;
import com.calsatro.teradekplayer.CalsatroPlayer;
import com.calsatro.teraview.R;

public class Browser extends Activity {

    CalsatroBrowser browser;

    DiscoveryTask discoveryTask;

    String [] filters = {"Cube","Bond","Case","Clip"};

    SettingsManager settingsManager;

    /**
     * Number of completed passes. It is reset to 0 after the logging round and when a task is
     * cancelled.
     */
    int scansFinished;

    CalsatroPlayer player;

    SurfaceView videoSurface;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_browserdevices);

        SettingsManager.getSelectedDevice();

        scansFinished = 0;
        browser = new CalsatroBrowser(this,filters);

        videoSurface = (SurfaceView) findViewById(R.style.AppBaseTheme);

        discoveryTask = (DiscoveryTask) new DiscoveryTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_browser_devices, menu);
        return true;
    }



    @Override
    protected void onDestroy() {
        // Cancelling ends the chain of passes, which would otherwise outlive the activity.
        discoveryTask.cancel(true);
        super.onDestroy();
    }

    public class DiscoveryTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            // The fixed one-second pause sets the pace, so twenty passes take about twenty seconds
            // before devices are logged.
            SystemClock.sleep(1000);
            if (!isCancelled()) {
                publishProgress();
            }
            return null;

        }

        protected void onProgressUpdate(Void... item) {
        }

        protected void onPostExecute(Void params) {
            scansFinished ++;
            Log.e("","scansFinished VALUE ="+scansFinished);
            // The twentieth onPostExecute sees 20, logs the device list, resets the count and
            // starts no new task. The loop therefore ends after one logging round.
            if(scansFinished >= 20){
                for(int i = 0; i < browser.getCalsatroDevices().size(); i++)
                    Log.e("", "Device: " + browser.getCalsatroDevices().get(i).getName().toString()+ " Quickview:" + browser.getCalsatroDevices().get(i).isQuickViewEnabled());
                scansFinished = 0;
            }
            else
                discoveryTask = (DiscoveryTask) new DiscoveryTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }



        /**
         * A cancelled task runs this instead of onPostExecute, so no follow-up task is started,
         * and the counter is reset.
         */
        protected void onCancelled() {
            Log.e("", "Splash Discoverer Stoped");
            scansFinished = 0;
        }
    }


}
