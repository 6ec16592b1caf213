/*
 * Shows live video from up to four selected devices in one screen, each in its own SurfaceView
 * driven by a CalsatroPlayer, and lays them out in several arrangements chosen by device count,
 * orientation and a cycling arrangement counter. onCreate builds one surface and player per entry
 * of ActivityBrowserDevices.listSelectedDevices, mutes them all, and then lays them out through
 * refreshUI. The index of a device in that shared list is the key everywhere: list index i matches
 * surfaceViewPlayer(i+1), ffmpegVideoPlayer(i+1) and the 1-based player number that the public
 * setters and the settings dialog use. Touch listeners on the surfaces toggle the title bar and
 * start snapshots, which are saved to the public Pictures folder and reported in a custom toast.
 */
package com.calsatro.teraview.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.calsatro.terabrowser.CalsatroDevice;
import com.calsatro.terabrowser.settings.SettingsManager;
import com.calsatro.teradekplayer.CalsatroPlayer;
import com.calsatro.teraview.R;
import com.calsatro.teraview.fragments.FragmentDialogPlayersSetting;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

public class ActivityPlayers extends Activity {
	
	private final String TAG = "ActivityPlayers";
	
	// Players view
	SurfaceView	surfaceViewPlayer1;
	SurfaceView	surfaceViewPlayer2;
	SurfaceView	surfaceViewPlayer3;
	SurfaceView	surfaceViewPlayer4;
	
	/**
	 * Player N and surfaceViewPlayerN are created only when list index N-1 holds a non-null
	 * device, so any of them can stay null; every caller that indexes a player by number relies on
	 * that player having been created.
	 */
	CalsatroPlayer ffmpegVideoPlayer1;
	CalsatroPlayer ffmpegVideoPlayer2;
	CalsatroPlayer ffmpegVideoPlayer3;
	CalsatroPlayer ffmpegVideoPlayer4;
	
	RelativeLayout	mainLayout;
	RelativeLayout	secondaryLayout;
	RelativeLayout	playerLayout;
	
	//Menu Bar view
	View titleBarView;
	
	// Size values
	int widthScreen = 0;
	/**
	 * Usable height in pixels after the menu bar is subtracted, recomputed by
	 * refreshSizeScreenValues before each layout pass; all place* methods divide it to size rows.
	 */
	int heightScreen = 0;
	/**
	 * Kept at 33 pixels unless onCreate finds a "menu_bar_height" dimension in the android
	 * package, in which case that pixel size replaces it.
	 */
	int heightMenuBar = 33;
	int orientation = 0;
		
	/**
	 * Selects a layout inside refreshUIForNDevices; it runs from 0 to 3 for two devices, 0 to 2
	 * for three and 0 to 7 for four, wrapped by changeArrangementState and reset to 0 on rotation.
	 */
	int arrangementState = 0; // Defines how players are arranged on screen
	
	/**
	 * Delay value passed as the third argument of changePlayerOptions for each player;
	 * setPlayerBufferDealy accepts only 1 to 165, and every later options call reuses the stored
	 * value so it is not lost.
	 */
	int player1_videoDelay = 1;
	int player2_videoDelay = 1;
	int player3_videoDelay = 1;
	int player4_videoDelay = 1;
	
	/**
	 * Set only by presentSettings; while it is non-null, audio changes made here are mirrored into
	 * it so the dialog stays in step with the players.
	 */
	FragmentDialogPlayersSetting dialog;
	
	Context context;
	
	/**
	 * Set while a snapshot request is running and cleared only by the response or error callback;
	 * clickOnSnapshotButton and the two-finger tap both refuse to start another request while it
	 * is true.
	 */
	Boolean isLoadingSnapshot = false;
	
	/**
	 * Quality levels 1 to 13 from setDeviceQuality mapped to the bitrate strings written to the
	 * device; levels 7 and 8 share one value.
	 */
	HashMap <Integer,String>bitratesMap = new HashMap<Integer,String>();
	
	/**
	 * Order matters here: the bitrate map is filled before anything can use it, the layouts are
	 * found before players are added to them, and muting and layout run only after all players
	 * exist.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		Log.e(TAG,"onCreate");
		super.onCreate(savedInstanceState);
		createBitRateMap();
		setContentView(R.layout.activity_players);
		context = this;
		
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// Initialization of sizes objects
	    orientation = this.getResources().getConfiguration().orientation;
	    // getIdentifier returns 0 when the dimension does not exist, so the default of 33 is kept
	    // in that case.
	    int resourceId = getResources().getIdentifier("menu_bar_height", "dimen", "android");
        if (resourceId > 0) heightMenuBar = getResources().getDimensionPixelSize(resourceId);

		mainLayout = (RelativeLayout) findViewById(R.id.activity_players_main_layout);
		
		titleBarView = mainLayout.findViewById(R.id.fragment_title_bar_players);
		// Puts the title bar last in mainLayout's child order so it draws over the secondary
		// layout that holds the video surfaces.
		mainLayout.bringChildToFront(titleBarView);
		
		secondaryLayout = (RelativeLayout) mainLayout.findViewById(R.id.activity_players_seconderay_layout);
		playerLayout = (RelativeLayout) secondaryLayout.findViewById(R.id.activity_players_players_layout);
				
		// Set nb players
		for (int i = 0; i < ActivityBrowserDevices.listSelectedDevices.size(); i++)
		{
			// Only indices 0 to 3 create a player; a fifth or later device in the list is walked
			// but gets no surface, and a null entry leaves that slot's surface and player null.
			CalsatroDevice device = ActivityBrowserDevices.listSelectedDevices.get(i);
			if (device == null)
			{
				Log.e("UNEXPECTED", "device nil at index" + i + "when setting players");
			}
			else 
			{
				if (i == 0)
				{
					// Player 1
					surfaceViewPlayer1 = new SurfaceView(this);
					// Each surface gets its own listener instance, so the two-finger timing state
					// is kept per surface rather than shared.
					surfaceViewPlayer1.setOnTouchListener(new playerListener());
					playerLayout.addView(surfaceViewPlayer1);
					
					// The last constructor argument is the zero-based slot matching the device's
					// list index.
					ffmpegVideoPlayer1 = new CalsatroPlayer(surfaceViewPlayer1,device,0);
					// Starts with the fifth argument at 0, the same audio value muteAllVideos
					// uses, and with the slot's stored delay.
					ffmpegVideoPlayer1.changePlayerOptions(0, 0, player1_videoDelay, 0, 0, 1, 1);
					
					// For devices in TDS mode the URL is replaced before the stream starts;
					// switch2TDSMode later rebuilds the same form of URL with a chosen port.
					if (device.isTDSModeEnabled())ffmpegVideoPlayer1.setVideoURL("tds://:1234");
					ffmpegVideoPlayer1.startVideo();
				}
				else if (i == 1)
				{
					// Player 2
					surfaceViewPlayer2 = new SurfaceView(this);
					surfaceViewPlayer2.setOnTouchListener(new playerListener());
					playerLayout.addView(surfaceViewPlayer2);
					ffmpegVideoPlayer2 = new CalsatroPlayer(surfaceViewPlayer2,device,1);
					ffmpegVideoPlayer2.changePlayerOptions(0, 0, player2_videoDelay, 0, 0, 1, 1);
					if (device.isTDSModeEnabled())ffmpegVideoPlayer2.setVideoURL("tds://:1234");
					ffmpegVideoPlayer2.startVideo();
				}
				else if (i == 2)
				{
					// Player 3
					surfaceViewPlayer3 = new SurfaceView(this);
					surfaceViewPlayer3.setOnTouchListener(new playerListener());
					playerLayout.addView(surfaceViewPlayer3);
					ffmpegVideoPlayer3 = new CalsatroPlayer(surfaceViewPlayer3,device,2);
					ffmpegVideoPlayer3.changePlayerOptions(0, 0, player3_videoDelay, 0, 0, 1, 1);
					if (device.isTDSModeEnabled())ffmpegVideoPlayer3.setVideoURL("tds://:1234");
					ffmpegVideoPlayer3.startVideo();
				}
				else if (i == 3)
				{
					// Player 4
					surfaceViewPlayer4 = new SurfaceView(this);
					surfaceViewPlayer4.setOnTouchListener(new playerListener());
					playerLayout.addView(surfaceViewPlayer4);
					ffmpegVideoPlayer4 = new CalsatroPlayer(surfaceViewPlayer4,device,3);
					ffmpegVideoPlayer4.changePlayerOptions(0, 0, player4_videoDelay, 0, 0, 1, 1);
					if (device.isTDSModeEnabled())ffmpegVideoPlayer4.setVideoURL("tds://:1234");
					ffmpegVideoPlayer4.startVideo();
				}
			}
		}
		
		// Every player is forced to the muted options here, so any audio has to be switched on
		// afterwards through setPlayerAudio.
		muteAllVideos();
		
		// Computes screen size and applies the default arrangement 0 for the current device count.
		refreshUI();	
	}
	
	/**
	 * Keys are the quality levels 1 to 13 that setDeviceQuality accepts; a level outside that
	 * range is rejected before the map is read, so get never runs with a missing key there.
	 */
	private void createBitRateMap(){
		bitratesMap.put(1, "128000");
		bitratesMap.put(2, "192000");
		bitratesMap.put(3, "256000");
		bitratesMap.put(4, "500000");
		bitratesMap.put(5, "768000");
		bitratesMap.put(6, "1000000");
		bitratesMap.put(7, "1500000");
		bitratesMap.put(8, "1500000");
		bitratesMap.put(9, "2000000");
		bitratesMap.put(10, "3000000");
		bitratesMap.put(11, "3500000");
		bitratesMap.put(12, "4000000");
		bitratesMap.put(13, "4500000");
	}
	
	/**
	 * Runs when a configuration change reaches the activity; the new orientation picks between the
	 * portrait and landscape branches of the layout code.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		orientation = this.getResources().getConfiguration().orientation;
		
		// Restarting at arrangement 0 means a rotation always shows the default layout for the
		// current device count, whatever arrangement was shown before.
		arrangementState = 0; // Reinitialize arrangement state
		
		refreshUI();
	}
	
	/**
	 * Each created player is closed before the activity finishes; slots with no device are null
	 * and are skipped.
	 */
	@Override
	public void onBackPressed() {
		if (ffmpegVideoPlayer1 != null)ffmpegVideoPlayer1.close();
		if (ffmpegVideoPlayer2 != null)ffmpegVideoPlayer2.close();
		if (ffmpegVideoPlayer3 != null)ffmpegVideoPlayer3.close();
		if (ffmpegVideoPlayer4 != null)ffmpegVideoPlayer4.close();
		super.onBackPressed();
	}
	
	/**
	 * Uses the full display metrics and then removes heightMenuBar from the height; for example a
	 * 1080x1920 display with a bar of 33 gives widthScreen 1080 and heightScreen 1887.
	 */
	private void refreshSizeScreenValues()
	{
		DisplayMetrics displaymetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		
		widthScreen = displaymetrics.widthPixels;
		heightScreen = displaymetrics.heightPixels;
		
		// Both branches subtract the same amount, so the result does not depend on orientation.
		if (orientation != Configuration.ORIENTATION_UNDEFINED && orientation != Configuration.ORIENTATION_PORTRAIT)
			heightScreen -= heightMenuBar;
		else
			heightScreen -= heightMenuBar;
	}
	
	/**
	 * Player is 1-based and the matching ffmpegVideoPlayer must exist; values outside 1 to 165 are
	 * ignored without any message, while an unknown player number shows a toast.
	 */
	public void setPlayerBufferDealy(int player,int bufferDelayValue){
		if (bufferDelayValue > 0 && bufferDelayValue < 166)
		{
			switch (player) {
			case 1:
				player1_videoDelay = bufferDelayValue;
				// Passes the player's current audio state back in as the fifth argument so
				// changing the delay does not mute or unmute it.
				ffmpegVideoPlayer1.changePlayerOptions(0, 0, player1_videoDelay, 0, ffmpegVideoPlayer1.isAudioenabled(), 1, 1);
				Toast.makeText(context, "Player 1 set to  " + player1_videoDelay,Toast.LENGTH_SHORT).show(); 
				break;
			case 2:
				player2_videoDelay = bufferDelayValue;
				ffmpegVideoPlayer2.changePlayerOptions(0, 0, player2_videoDelay, 0, ffmpegVideoPlayer2.isAudioenabled(), 1, 1);
				Toast.makeText(context, "Player 2 set to  " + player2_videoDelay,Toast.LENGTH_SHORT).show();
				break;
			case 3:
				player3_videoDelay = bufferDelayValue;
				ffmpegVideoPlayer3.changePlayerOptions(0, 0, player3_videoDelay, 0, ffmpegVideoPlayer3.isAudioenabled(), 1, 1);
				Toast.makeText(context, "Player 3 set to  " + player3_videoDelay,Toast.LENGTH_SHORT).show();
				break;
			case 4:
				player4_videoDelay = bufferDelayValue;
				ffmpegVideoPlayer4.changePlayerOptions(0, 0, player4_videoDelay, 0, ffmpegVideoPlayer4.isAudioenabled(), 1, 1);
				Toast.makeText(context, "Player 4 set to  " + player4_videoDelay,Toast.LENGTH_SHORT).show();
				break;
			default:
                Toast.makeText(context, "Wrong index paramter to set player buffer value " + player,Toast.LENGTH_SHORT).show(); 
				break;
			}
		}
	}
	
	/**
	 * Quality levels outside 1 to 13 are ignored without any message; deviceIndex is 1-based and
	 * addresses the device at deviceIndex - 1 in the shared list.
	 */
	public void setDeviceQuality(int deviceIndex, int qualitySelected){
		if (qualitySelected > 0 && qualitySelected < 14)
		{
			switch (deviceIndex) {
			case 1:
				// The device is made current in SettingsManager first because
				// applySelectedDeviceSetting works on the selected device; for example deviceIndex
				// 2 with quality 5 writes "768000" to the bitrate key of the device at list index
				// 1.
				SettingsManager.setSelectedDevice(ActivityBrowserDevices.listSelectedDevices.get(deviceIndex - 1));
				SettingsManager.applySelectedDeviceSetting(bitratesMap.get(qualitySelected) + "", "VideoEncoder.Settings.1.bitrate", null, context);
				Toast.makeText(context, "Player 1 Quality set to  " + qualitySelected,Toast.LENGTH_SHORT).show(); 
				break;
			case 2:
				SettingsManager.setSelectedDevice(ActivityBrowserDevices.listSelectedDevices.get(deviceIndex - 1));
				SettingsManager.applySelectedDeviceSetting(bitratesMap.get(qualitySelected) + "", "VideoEncoder.Settings.1.bitrate", null, context);
				Toast.makeText(context, "Player 2 Quality set to  " + qualitySelected,Toast.LENGTH_SHORT).show();
				break;
			case 3:
				SettingsManager.setSelectedDevice(ActivityBrowserDevices.listSelectedDevices.get(deviceIndex - 1));
				SettingsManager.applySelectedDeviceSetting(bitratesMap.get(qualitySelected) + "", "VideoEncoder.Settings.1.bitrate", null, context);
				Toast.makeText(context, "Player 3 Quality set to  " + qualitySelected,Toast.LENGTH_SHORT).show();
				break;
			case 4:
				SettingsManager.setSelectedDevice(ActivityBrowserDevices.listSelectedDevices.get(deviceIndex - 1));
				SettingsManager.applySelectedDeviceSetting(bitratesMap.get(qualitySelected) + "", "VideoEncoder.Settings.1.bitrate", null, context);
				Toast.makeText(context, "Player 4 Quality set to  " + qualitySelected,Toast.LENGTH_SHORT).show();
				break;
			default:
                Toast.makeText(context, "Wrong index paramter to set player Quality value " + deviceIndex,Toast.LENGTH_SHORT).show(); 
				break;
			}
		}
	}
	
	/**
	 * Muting everything first leaves at most the chosen player with sound, so this acts as a
	 * single-source audio switch; an unknown player number leaves all players muted and shows a
	 * toast.
	 */
	public void setPlayerAudio(int player,int audioValue){
		// muteAllVideos also clears the dialog's audio state, and the case below then sets only
		// the chosen player's value in it.
		muteAllVideos();
		switch (player) {
		case 1:
			ffmpegVideoPlayer1.changePlayerOptions(0, 0, player1_videoDelay, 0, audioValue, 1, 1);
			if (dialog != null)dialog.setPlayer1_audioEnabled(audioValue);
			break;
		case 2:
			ffmpegVideoPlayer2.changePlayerOptions(0, 0, player2_videoDelay, 0, audioValue, 1, 1);
			if (dialog != null)dialog.setPlayer2_audioEnabled(audioValue);
			break;
		case 3:
			ffmpegVideoPlayer3.changePlayerOptions(0, 0, player3_videoDelay, 0, audioValue, 1, 1);
			if (dialog != null)dialog.setPlayer3_audioEnabled(audioValue);
			break;
		case 4:
			ffmpegVideoPlayer4.changePlayerOptions(0, 0, player4_videoDelay, 0, audioValue, 1, 1);
			if (dialog != null)dialog.setPlayer4_audioEnabled(audioValue);
			break;
		default:
			Toast.makeText(context, "Wrong index paramter to set player audio",Toast.LENGTH_SHORT).show();
			break;
		}
	}
	
	/**
	 * How many players are muted depends on the number of selected devices, so it expects players
	 * 1 to n to have been created in onCreate; a count of 0 or more than 4 mutes nothing.
	 */
	private void muteAllVideos(){
		Log.e(TAG,"MUTING!!!!!!!!");
		// For example 3 selected devices fall into case 3, which mutes players 1, 2 and 3 and
		// leaves player 4 untouched.
		int numberOfPlayers = ActivityBrowserDevices.listSelectedDevices.size();
		switch (numberOfPlayers) {
		case 1:
			ffmpegVideoPlayer1.changePlayerOptions(0, 0, player1_videoDelay, 0, 0, 1, 1);break;
		case 2:
			ffmpegVideoPlayer1.changePlayerOptions(0, 0, player1_videoDelay, 0, 0, 1, 1);
			ffmpegVideoPlayer2.changePlayerOptions(0, 0, player2_videoDelay, 0, 0, 1, 1);break;
		case 3:
			ffmpegVideoPlayer1.changePlayerOptions(0, 0, player1_videoDelay, 0, 0, 1, 1);
			ffmpegVideoPlayer2.changePlayerOptions(0, 0, player2_videoDelay, 0, 0, 1, 1);
			ffmpegVideoPlayer3.changePlayerOptions(0, 0, player3_videoDelay, 0, 0, 1, 1);break;
		case 4:
			ffmpegVideoPlayer1.changePlayerOptions(0, 0, player1_videoDelay, 0, 0, 1, 1);
			ffmpegVideoPlayer2.changePlayerOptions(0, 0, player2_videoDelay, 0, 0, 1, 1);
			ffmpegVideoPlayer3.changePlayerOptions(0, 0, player3_videoDelay, 0, 0, 1, 1);
			ffmpegVideoPlayer4.changePlayerOptions(0, 0, player4_videoDelay, 0, 0, 1, 1);break;
		default:
			break;
		}
		
		if (dialog != null)dialog.muteAll();
	}

	/**
	 * Player is 1-based; any other number falls through to the default case and does nothing.
	 */
	public void switch2TDSMode(int player, String TDSPort){
		switch (player) {
		case 1:
			// The player is stopped before its URL changes and restarted after, so the new URL
			// takes effect only through that stop and start.
			ffmpegVideoPlayer1.stop();
			ffmpegVideoPlayer1.setVideoURL("tds://:" + TDSPort);
			Log.e(TAG,"ffmpegVideoPlayer1 url changed " + ffmpegVideoPlayer1.getVideoURL());
			ffmpegVideoPlayer1.startVideo();
			break;
		case 2:
			ffmpegVideoPlayer2.stop();
			ffmpegVideoPlayer2.setVideoURL("tds://:" + TDSPort);
			Log.e(TAG,"ffmpegVideoPlayer2 url changed " + ffmpegVideoPlayer2.getVideoURL());
			ffmpegVideoPlayer2.startVideo();
			break;
		case 3:
			ffmpegVideoPlayer3.stop();
			ffmpegVideoPlayer3.setVideoURL("tds://:" + TDSPort);
			Log.e(TAG,"ffmpegVideoPlayer3 url changed " + ffmpegVideoPlayer3.getVideoURL());
			ffmpegVideoPlayer3.startVideo();
			break;
		case 4:
			ffmpegVideoPlayer4.stop();
			ffmpegVideoPlayer4.setVideoURL("tds://:" + TDSPort);
			Log.e(TAG,"ffmpegVideoPlayer4 url changed " + ffmpegVideoPlayer4.getVideoURL());
			ffmpegVideoPlayer4.startVideo();
			break;
		default:
			break;
		}

	}
	
	/**
	 * A new dialog replaces any earlier one each time, and the activity keeps it so later audio
	 * changes can update it.
	 */
	public void presentSettings(){
		// Keys are written only for players that exist, so the dialog sees no keys at all for
		// empty slots.
		dialog = new FragmentDialogPlayersSetting();
		Bundle args = new Bundle();
		if (ffmpegVideoPlayer1 != null)
		{
			args.putInt("player1_videoDelay", player1_videoDelay);
			args.putInt("player1_audioEnabled", ffmpegVideoPlayer1.isAudioenabled());
			args.putInt("player1_audioPresent", ffmpegVideoPlayer1.isAudiopresent());
			// The TDS flag is read from the device at the same list index as the player, using the
			// same index mapping as onCreate.
			args.putBoolean("player1_TDS", ActivityBrowserDevices.listSelectedDevices.get(0).isTDSModeEnabled());
		}
		if (ffmpegVideoPlayer2 != null)
		{
			args.putInt("player2_videoDelay", player2_videoDelay);
			args.putInt("player2_audioEnabled", ffmpegVideoPlayer2.isAudioenabled());
			args.putInt("player2_audioPresent", ffmpegVideoPlayer2.isAudiopresent());
			args.putBoolean("player2_TDS", ActivityBrowserDevices.listSelectedDevices.get(1).isTDSModeEnabled());
		}
		if (ffmpegVideoPlayer3 != null)
		{
			args.putInt("player3_videoDelay", player3_videoDelay);
			args.putInt("player3_audioEnabled", ffmpegVideoPlayer3.isAudioenabled());
			args.putInt("player3_audioPresent", ffmpegVideoPlayer3.isAudiopresent());
			args.putBoolean("player3_TDS", ActivityBrowserDevices.listSelectedDevices.get(2).isTDSModeEnabled());
		}
		if (ffmpegVideoPlayer4 != null)
		{
			args.putInt("player4_videoDelay", player4_videoDelay);
			args.putInt("player4_audioEnabled", ffmpegVideoPlayer4.isAudioenabled());
			args.putInt("player4_audioPresent", ffmpegVideoPlayer4.isAudiopresent());
			args.putBoolean("player4_TDS", ActivityBrowserDevices.listSelectedDevices.get(3).isTDSModeEnabled());
		}

				
		// Arguments are attached before show so the dialog can read them when its fragment is
		// created.
		dialog.setArguments(args);
		dialog.show(getFragmentManager(), "FragmentSettings");
	}
	
	/**
	 * Take a snapshot when one device is selected, otherwise show how to take one
	 */
	public void clickOnSnapshotButton(){

		// With exactly one device no surface is passed, so the flash covers the whole panel; with
		// zero devices, or while a snapshot is loading, nothing happens.
		if (ActivityBrowserDevices.listSelectedDevices.size() == 1 && (!isLoadingSnapshot))
		{
			isLoadingSnapshot = true;
			takeSnapShot(ActivityBrowserDevices.listSelectedDevices.get(0),null);
		}
		else if (ActivityBrowserDevices.listSelectedDevices.size() > 1 && !isLoadingSnapshot)
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AlertDialog));
			builder.setTitle("Snapshot");
			
			// Inflate and set the layout for the dialog
			// Pass null as the parent view because its going in the dialog layout
			View tutorialView = getLayoutInflater().inflate(R.layout.alertview_view_snapshot_tutorial, null);
			builder.setView(tutorialView);

			AlertDialog helpDialog = builder.create();
			helpDialog.show();
		}
	}
	
	/**
	 * Changes the arrangement state
	 */
	public void changeArrangementState(){
		// Counts outside 1 to 4 only log an error and leave the state and the layout unchanged.
		int nbDevices = ActivityBrowserDevices.listSelectedDevices.size();
		if (nbDevices <= 0 || nbDevices >= 5) Log.e("UNEXPECTED", "Can't change arrangement, nb selected devices incorrect " + nbDevices);
		else
		{
			// With one device the counter keeps rising without wrapping, but refreshUIFor1Device
			// ignores it.
			arrangementState++;
			if (nbDevices == 2)
			{
				// Each count wraps to 0 after its last layout; for example with two devices state
				// 3 becomes 4 here and is reset to 0.
				if (arrangementState > 3)arrangementState = 0; 
			}
			else if (nbDevices == 3)
			{
				if (arrangementState > 2)arrangementState = 0;
			}
			else if (nbDevices == 4)
			{
				if (arrangementState > 7)arrangementState = 0;
			}
			
			refreshUI();
		}
	}
	
	/**
	 * Take a snapshot for the device selected
	 */
	private void takeSnapShot(CalsatroDevice device,View surfaceViewPlayer)
	{	
		// Only a non-null device starts a request; a null device logs the error and leaves
		// isLoadingSnapshot unchanged.
		if (device == null) Log.e("UNEXPECTED", "trying to take a snpashot with device null");
		else
		{
			// Set here as well as by clickOnSnapshotButton, because the two-finger tap path calls
			// this method directly.
			isLoadingSnapshot = true;
			// The flash plays at once, before the image arrives, so the user sees feedback even if
			// the request later fails.
			flashAnimationForDevice(surfaceViewPlayer);
			
			// The listener's callbacks are the only places that clear isLoadingSnapshot again.
			device.loadSnapShot(this, new ImageLoader.ImageListener()
			{
				// A failed request shows an error toast in the orange style and releases the
				// loading flag so another snapshot can start.
				@Override
				public void onErrorResponse(VolleyError error)
				{
					ActivityPlayers.this.isLoadingSnapshot = false;
					
					View notificationBar = LayoutInflater.from(context).inflate(R.layout.notification_message, null);
					ImageView snapshotImageView = (ImageView) notificationBar.findViewById(R.id.notification_message_snapshot);
					TextView title = (TextView) notificationBar.findViewById(R.id.notification_message_title);
					TextView message = (TextView) notificationBar.findViewById(R.id.notification_message_message);
					
					notificationBar.setBackgroundResource(R.color.orange_color);
					snapshotImageView.setImageResource(R.drawable.exclamation_mark);
					title.setText("Error");
					message.setText("Failed to retrieve snapshot");
					
					Toast toast = new Toast(context);
					toast.setGravity(Gravity.TOP|Gravity.CENTER_HORIZONTAL, 0, 0);
					toast.setView(notificationBar);
					toast.show();
				}

				// Responses flagged as immediate are skipped completely; only a later response
				// clears the flag and shows a toast.
				@Override
				public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate)
				{
					// Because this branch is the only one that clears isLoadingSnapshot, a
					// snapshot that never gets a non-immediate response keeps further snapshots
					// blocked.
					if (!isImmediate)// Wait For Final Response
					{
						ActivityPlayers.this.isLoadingSnapshot = false;
						
						View notificationBar = LayoutInflater.from(context).inflate(R.layout.notification_message, null);
						ImageView snapshotImageView = (ImageView) notificationBar.findViewById(R.id.notification_message_snapshot);
						TextView title = (TextView) notificationBar.findViewById(R.id.notification_message_title);
						TextView message = (TextView) notificationBar.findViewById(R.id.notification_message_message);
						
						// The success style is shown only when a bitmap arrived and
						// saveImageOnSDCard returned true; a null bitmap or a failed write both
						// give the orange error toast.
						if (response.getBitmap() != null && saveImageOnSDCard(response.getBitmap()))
						{
							snapshotImageView.setImageBitmap(response.getBitmap());
							title.setText("Success");
							message.setText("Snapshot saved into TeraView's album");

						}
						else 
						{
							notificationBar.setBackgroundResource(R.color.orange_color);
							snapshotImageView.setImageResource(R.drawable.exclamation_mark);
							title.setText("Error");
							message.setText("Failed to Save Snapshot");
						}
						
						Toast toast = new Toast(context);
						toast.setGravity(Gravity.TOP|Gravity.CENTER_HORIZONTAL, 0, 0);
						toast.setView(notificationBar);
						toast.show();

					}
				}
			});
		}
	}
	
	
	/**
	 * @return true if the snapshot was written
	 */
	private boolean saveImageOnSDCard(Bitmap image){		
		// Save snapshot
	    SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
	    // The timestamp pattern, to the second, makes each file name distinct unless two snapshots
	    // are saved within the same second.
	    String currentDateandTime = sdf.format(new Date());
		String filename = "Calsatro_SnapShot_" + currentDateandTime +".png";
		// Files go into a TeraView folder inside the shared public Pictures directory.
		File directory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES + "/TeraView");
		// mkdir creates only this last folder, so it relies on the Pictures directory already
		// existing.
		if (!directory.exists())directory.mkdir();

		try 
		{ 
			File dest = new File(directory,filename); 
		    // Any exception from opening the file, compressing or closing is caught below, and the
		    // method then returns false.
		    FileOutputStream out = new FileOutputStream(dest); 
		    // The bitmap is written as PNG straight into the open stream.
		    image.compress(Bitmap.CompressFormat.PNG, 50, out); 
		    // The media scanner is told about the file path so it appears in the device's photo
		    // gallery.
		    galleryAddPic(dest.getAbsolutePath());
		    out.flush(); 
		    out.close(); 
		    return true;
		}  
		catch (Exception e) 
		{ 
		    // The failure is only printed as a stack trace; the caller learns of it through the
		    // false return value.
		    e.printStackTrace(); 
		    return false;
		} 
	}
	
	
	 /**
	  * Sends a media scanner broadcast for a file URI built from the path, so the picture becomes
	  * visible to gallery apps.
	  */
	 private void galleryAddPic(String mCurrentPhotoPath) {
	        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
	        File f = new File(mCurrentPhotoPath);
	        Uri contentUri = Uri.fromFile(f);
	        mediaScanIntent.setData(contentUri);
	        this.sendBroadcast(mediaScanIntent);
	    }
	
	/**
	 * Fades a full-panel overlay in and out over the players; when a surface is given, the white
	 * view inside it is first moved and sized to that surface, otherwise the white view keeps
	 * whatever geometry it had before.
	 */
	private void flashAnimationForDevice(View surfaceViewPlayer)
	{
		// If the layout has no flash panel, the method does nothing.
		final RelativeLayout pnlFlash = (RelativeLayout) secondaryLayout.findViewById(R.id.activity_players_flash_layout);// Panel the receive the flash effect
		if (pnlFlash != null)
		{
			// Removing and re-adding the panel makes it the last child of secondaryLayout, so it
			// draws above the player surfaces.
			secondaryLayout.removeView(pnlFlash);
			secondaryLayout.addView(pnlFlash);
			
			pnlFlash.setX(0);
			pnlFlash.setY(0);
			pnlFlash.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

			// The white view takes the surface's current position and size; for example a surface
			// at x 540, y 0 sized 540x943 gets a white view of exactly that rectangle.
			if (surfaceViewPlayer != null)
			{
				View whiteView = secondaryLayout.findViewById(R.id.activity_players_flash_layout_white);
				whiteView.setX(surfaceViewPlayer.getX());
				whiteView.setY(surfaceViewPlayer.getY());
				whiteView.setLayoutParams(new RelativeLayout.LayoutParams(surfaceViewPlayer.getWidth(), surfaceViewPlayer.getHeight()));
			}

		    // The alpha goes from 0 to 1 in 150 ms and then, with one reverse repeat, back to 0 in
		    // another 150 ms, about 300 ms in total.
		    AlphaAnimation anim = new AlphaAnimation(0.0f, 1.0f);
		    anim.setDuration(150);
		    // One repeat in REVERSE mode gives exactly one fade-in followed by one fade-out.
		    anim.setRepeatCount(1);
		    anim.setRepeatMode(Animation.REVERSE);
		    // The panel is shown only for the length of the animation and is hidden again at its
		    // end, so it does not block the video afterwards.
		    anim.setAnimationListener(new Animation.AnimationListener()
		    {
				
				@Override
				public void onAnimationStart(Animation animation) {
					pnlFlash.setVisibility(View.VISIBLE);
					
				}
				
				@Override
				public void onAnimationRepeat(Animation arg0) {
					
				}
				
				@Override
				public void onAnimationEnd(Animation animation) {
					pnlFlash.setVisibility(View.INVISIBLE);
					
				}
			});
		    pnlFlash.startAnimation(anim);
		}
	}
	
	/**
	 * Single entry point for layout: it always refreshes the size values first, because every
	 * place* method sizes views from widthScreen and heightScreen.
	 */
	private void refreshUI(){
		refreshSizeScreenValues();
		// The layout follows the number of selected devices, not the number of created players; a
		// null device in the list therefore leaves a slot that layout code still expects.
		int nbDevices = ActivityBrowserDevices.listSelectedDevices.size();
		if (nbDevices == 1) refreshUIFor1Device();
		else if (nbDevices == 2) refreshUIFor2Devices();
		else if (nbDevices == 3) refreshUIFor3Devices();
		else if (nbDevices == 4) refreshUIFor4Devices();
		else Log.e("UNEXPECTED", "Can't refresh UI, nb selected devices incorrect " + nbDevices);
		// Logs the secondary layout and the first three surfaces' geometry after each layout pass.
		Log.e("TEST","secondaryLayout " + secondaryLayout.getX() + " " + secondaryLayout.getY() + " " + secondaryLayout.getWidth() + " " + secondaryLayout.getHeight());
		if (surfaceViewPlayer1 != null)Log.e("TEST","surfaceViewPlayer1 " + surfaceViewPlayer1.getX() + " " + surfaceViewPlayer1.getY() + " " + surfaceViewPlayer1.getWidth() + " " + surfaceViewPlayer1.getHeight());
		if (surfaceViewPlayer2 != null)Log.e("TEST","surfaceViewPlayer2 " + surfaceViewPlayer2.getX() + " " + surfaceViewPlayer2.getY() + " " + surfaceViewPlayer2.getWidth() + " " + surfaceViewPlayer2.getHeight());
		if (surfaceViewPlayer3 != null)Log.e("TEST","surfaceViewPlayer3 " + surfaceViewPlayer3.getX() + " " + surfaceViewPlayer3.getY() + " " + surfaceViewPlayer3.getWidth() + " " + surfaceViewPlayer3.getHeight());

	}
	
	/**
	 * A single player fills its parent in both directions, and arrangementState is not used.
	 */
	private void refreshUIFor1Device(){
		surfaceViewPlayer1.setX(0);
		surfaceViewPlayer1.setY(0);
		surfaceViewPlayer1.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}
	
	/**
	 * States 0 and 1 stack the two players in halves in either order; state 2 shows player 2 full
	 * with player 1 as an inset, and state 3 shows player 1 full with player 2 as an inset.
	 */
	private void refreshUIFor2Devices(){
		if (arrangementState == 0) {
			place2PlayersSymetric(surfaceViewPlayer1,surfaceViewPlayer2);
		}
		else if (arrangementState == 1)	{
			place2PlayersSymetric(surfaceViewPlayer2,surfaceViewPlayer1);
		}
		else if (arrangementState == 2) {
			place2PlayersHighlightOne(surfaceViewPlayer2,surfaceViewPlayer1);
		}
		else {
			place2PlayersHighlightOne(surfaceViewPlayer1,surfaceViewPlayer2);
		}
	}
	
	/**
	 * An undefined orientation is treated as portrait; each arrangement step rotates which surface
	 * takes the first slot, so state 1 puts surface 3 on top and state 2 puts surface 2 on top.
	 */
	private void refreshUIFor3Devices(){
		if (orientation == Configuration.ORIENTATION_UNDEFINED || orientation == Configuration.ORIENTATION_PORTRAIT){
			// Portrait
			if (arrangementState == 0) {
				place3PlayersPortrait(surfaceViewPlayer1,surfaceViewPlayer2,surfaceViewPlayer3);
			}
			else if (arrangementState == 1)	{
				place3PlayersPortrait(surfaceViewPlayer3,surfaceViewPlayer1,surfaceViewPlayer2);
			}
			else {
				place3PlayersPortrait(surfaceViewPlayer2,surfaceViewPlayer3,surfaceViewPlayer1);
			}
		}
		else {
			// Landscape
			if (arrangementState == 0) {
				place3PlayersLandscape(surfaceViewPlayer1,surfaceViewPlayer2,surfaceViewPlayer3);
			}
			else if (arrangementState == 1)	{
				place3PlayersLandscape(surfaceViewPlayer3,surfaceViewPlayer1,surfaceViewPlayer2);
			}
			else {
				place3PlayersLandscape(surfaceViewPlayer2,surfaceViewPlayer3,surfaceViewPlayer1);
			}
		}
	}
	
	private void refreshUIFor4Devices(){
		// In both orientations states 0 to 3 are rotations of the 2x2 grid; states 4 to 7 rotate
		// the other layout, one full-width row over three in landscape and two full-width rows
		// over two halves in portrait.
		if (orientation != Configuration.ORIENTATION_UNDEFINED && orientation != Configuration.ORIENTATION_PORTRAIT){
			// Landscape
			if (arrangementState == 0) {
				place4Players2by2(surfaceViewPlayer1,surfaceViewPlayer2,surfaceViewPlayer3,surfaceViewPlayer4);
			}
			else if (arrangementState == 1)	{
				place4Players2by2(surfaceViewPlayer4,surfaceViewPlayer1,surfaceViewPlayer2,surfaceViewPlayer3);
			}
			else if (arrangementState == 2)	{
				place4Players2by2(surfaceViewPlayer3,surfaceViewPlayer4,surfaceViewPlayer1,surfaceViewPlayer2);
			}
			else if (arrangementState == 3)	{
				place4Players2by2(surfaceViewPlayer2,surfaceViewPlayer3,surfaceViewPlayer4,surfaceViewPlayer1);
			}
			else if (arrangementState == 4)	{
				place4Players1by3(surfaceViewPlayer1,surfaceViewPlayer2,surfaceViewPlayer3,surfaceViewPlayer4);	
			}
			else if (arrangementState == 5)	{
				place4Players1by3(surfaceViewPlayer4,surfaceViewPlayer1,surfaceViewPlayer2,surfaceViewPlayer3);	
			}
			else if (arrangementState == 6)	{
				place4Players1by3(surfaceViewPlayer3,surfaceViewPlayer4,surfaceViewPlayer1,surfaceViewPlayer2);	
			}
			else if (arrangementState == 7)	{
				place4Players1by3(surfaceViewPlayer2,surfaceViewPlayer3,surfaceViewPlayer4,surfaceViewPlayer1);	
			}
		}
		else {
			// Portrait
			if (arrangementState == 0) {
				place4Players2by2(surfaceViewPlayer1,surfaceViewPlayer2,surfaceViewPlayer3,surfaceViewPlayer4);
			}
			else if (arrangementState == 1)	{
				place4Players2by2(surfaceViewPlayer4,surfaceViewPlayer1,surfaceViewPlayer2,surfaceViewPlayer3);
			}
			else if (arrangementState == 2)	{
				place4Players2by2(surfaceViewPlayer3,surfaceViewPlayer4,surfaceViewPlayer1,surfaceViewPlayer2);
			}
			else if (arrangementState == 3)	{
				place4Players2by2(surfaceViewPlayer2,surfaceViewPlayer3,surfaceViewPlayer4,surfaceViewPlayer1);
			}
			else if (arrangementState == 4)	{
				place4PlayersPortrait2(surfaceViewPlayer1,surfaceViewPlayer2,surfaceViewPlayer3,surfaceViewPlayer4);	
			}
			else if (arrangementState == 5)	{
				place4PlayersPortrait2(surfaceViewPlayer4,surfaceViewPlayer1,surfaceViewPlayer2,surfaceViewPlayer3);	
			}
			else if (arrangementState == 6)	{
				place4PlayersPortrait2(surfaceViewPlayer3,surfaceViewPlayer4,surfaceViewPlayer1,surfaceViewPlayer2);	
			}
			else if (arrangementState == 7)	{
				place4PlayersPortrait2(surfaceViewPlayer2,surfaceViewPlayer3,surfaceViewPlayer4,surfaceViewPlayer1);	
			}
		}
	}
	
	/**
	 * The first argument takes the top half and the second the bottom half; with heightScreen 1887
	 * each is 943 high and the second starts at y 943.
	 */
	private void place2PlayersSymetric(SurfaceView player1,SurfaceView player2){
		player1.setX(0);
		player1.setY(0);
		player1.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, heightScreen/2));
		
		player2.setX(0);
		player2.setY(heightScreen/2);
		player2.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, heightScreen/2));
	}
	
	/**
	 * The first argument fills the whole area and the second is drawn as a 16:9 inset in the
	 * bottom-right corner.
	 */
	private void place2PlayersHighlightOne(SurfaceView player1,SurfaceView player2){
		// Integer arithmetic multiplies before dividing; in landscape with width 1920 the inset is
		// 480 wide and 480*9/16 = 270 high.
		int smallPlayerWidth = widthScreen/4;
		int smallPlayerHeigh = smallPlayerWidth*9/16;
		// In portrait the inset is sized from the height instead, so it does not become tiny; with
		// 1080x1887 it is 1887/4 = 471 wide and 264 high.
		if (widthScreen<heightScreen){
			smallPlayerWidth = heightScreen/4;
			smallPlayerHeigh = smallPlayerWidth * 9/16;
		}
		
		player1.setX(0);
		player1.setY(0);
		player1.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		
		// Anchors the inset to the bottom-right corner; in the 1920 landscape example with height
		// 1047 it lands at x 1440, y 777.
		player2.setX(widthScreen - smallPlayerWidth);
		player2.setY(heightScreen - smallPlayerHeigh);
		player2.setLayoutParams(new RelativeLayout.LayoutParams(smallPlayerWidth, smallPlayerHeigh));
		
		// The inset player goes last in the draw order, above the full one.
		player2.bringToFront();
	}
	
	/**
	 * Three full-width rows each a third of heightScreen high; with 1887 they start at 0, 629 and
	 * 1258.
	 */
	private void place3PlayersPortrait(SurfaceView player1,SurfaceView player2,SurfaceView player3){
		player1.setX(0);
		player1.setY(0);
		player1.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, heightScreen/3));
		
		player2.setX(0);
		player2.setY(heightScreen/3);
		player2.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, heightScreen/3));
		
		player3.setX(0);
		player3.setY(heightScreen*2/3);
		player3.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, heightScreen/3));
	}
	
	/**
	 * The first argument spans the top half at full width, and the other two split the bottom half
	 * side by side.
	 */
	private void place3PlayersLandscape(SurfaceView player1,SurfaceView player2,SurfaceView player3){
		player1.setX(0);
		player1.setY(0);
		player1.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, heightScreen/2));
		
		// bringToFront reorders the layout's children so these two bottom surfaces come after the
		// others in draw order.
		player2.bringToFront();
		player2.setX(0);
		player2.setY(heightScreen/2);
		player2.setLayoutParams(new RelativeLayout.LayoutParams(widthScreen/2, heightScreen/2));
		
		player3.bringToFront();
		player3.setX(widthScreen/2);
		player3.setY(heightScreen/2);
		player3.setLayoutParams(new RelativeLayout.LayoutParams(widthScreen/2, heightScreen/2));
	}
	
	/**
	 * Quadrants in reading order; with a 1920x1047 area each cell is 960x523 and the second column
	 * starts at x 960.
	 */
	private void place4Players2by2(SurfaceView player1,SurfaceView player2,SurfaceView player3,SurfaceView player4){
		player1.setX(0);
		player1.setY(0);
		player1.setLayoutParams(new RelativeLayout.LayoutParams(widthScreen/2, heightScreen/2));
		
		player2.setX(widthScreen/2);
		player2.setY(0);
		player2.setLayoutParams(new RelativeLayout.LayoutParams(widthScreen/2, heightScreen/2));
		
		player3.setX(0);
		player3.setY(heightScreen/2);
		player3.setLayoutParams(new RelativeLayout.LayoutParams(widthScreen/2, heightScreen/2));
		
		player4.setX(widthScreen/2);
		player4.setY(heightScreen/2);
		player4.setLayoutParams(new RelativeLayout.LayoutParams(widthScreen/2, heightScreen/2));
	}
	
	/**
	 * Two full-width rows on top and the last two surfaces sharing the bottom third side by side.
	 */
	private void place4PlayersPortrait2(SurfaceView player1,SurfaceView player2,SurfaceView player3,SurfaceView player4){
		player1.setX(0);
		player1.setY(0);
		player1.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, heightScreen/3));
		
		player2.setX(0);
		player2.setY(heightScreen/3);
		player2.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, heightScreen/3));
		
		player3.setX(0);
		player3.setY(heightScreen*2/3);
		player3.setLayoutParams(new RelativeLayout.LayoutParams(widthScreen/2, heightScreen/3));
		
		player4.setX(widthScreen/2);
		player4.setY(heightScreen*2/3);
		player4.setLayoutParams(new RelativeLayout.LayoutParams(widthScreen/2, heightScreen/3));
	}
	
	/**
	 * The first argument spans the top half; the others split the bottom half into thirds, which
	 * starts at x 0, 640 and 1280 on a 1920-wide screen.
	 */
	private void place4Players1by3(SurfaceView player1,SurfaceView player2,SurfaceView player3,SurfaceView player4){
		player1.setX(0);
		player1.setY(0);
		player1.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, heightScreen/2));
		
		player2.setX(0);
		player2.setY(heightScreen/2);
		player2.setLayoutParams(new RelativeLayout.LayoutParams(widthScreen/3, heightScreen/2));
		
		player3.setX(widthScreen/3);
		player3.setY(heightScreen/2);
		player3.setLayoutParams(new RelativeLayout.LayoutParams(widthScreen/3, heightScreen/2));
		
		player4.setX(widthScreen*2/3);
		player4.setY(heightScreen/2);
		player4.setLayoutParams(new RelativeLayout.LayoutParams(widthScreen/3, heightScreen/2));
	}
		
	/**
	 * Each instance belongs to one surface and returns true for every event so that surface
	 * receives the whole touch sequence.
	 */
	public class playerListener implements View.OnTouchListener {
		
		/**
		 * Time in milliseconds of the last two-finger release seen by this listener, or 0 before
		 * any; it is used both to detect a quick pair of two-finger taps and to ignore the release
		 * that follows them.
		 */
		private long	twoFingerTap = 0;

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			
			// The checks compare the raw action value, so a release from a second pointer is only
			// matched through ACTION_POINTER_2_UP in the two-finger branch.
			if (event.getPointerCount() == 1 && (event.getAction() == MotionEvent.ACTION_POINTER_UP || event.getAction() == MotionEvent.ACTION_UP)) 
			{// We have only one contact
				// For example a two-finger release at 5000 ms followed by the last finger lifting
				// at 5040 ms gives 40, which is below 100, so the title bar is not toggled.
				long tapLength = System.currentTimeMillis() - twoFingerTap;
	            // A plain single tap, with no recent two-finger release, toggles the title bar
	            // between shown and hidden and brings it to the front when shown.
	            if(tapLength >= 100) {// Ignore the release that directly follows a two-finger tap
	            	if (titleBarView.getVisibility() != View.VISIBLE)
	            	{
	            		titleBarView.setVisibility(View.VISIBLE);
	            		titleBarView.bringToFront();
	            	}
	            	else titleBarView.setVisibility(View.INVISIBLE);
	            	
	            	
	            }

			}
			else if (event.getPointerCount() == 2 && (event.getAction() == MotionEvent.ACTION_POINTER_UP || event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_POINTER_2_UP))
			{// We have two contacts
				// The previous time is kept before the field is overwritten so the gap between two
				// consecutive two-finger releases can be measured.
				long lastTwoFingerTap = twoFingerTap;
				twoFingerTap = System.currentTimeMillis();
				// For example releases at 1000 ms and 1300 ms give a gap of 300, under 400, so a
				// snapshot starts for the touched surface; the first two-finger release after
				// creation compares against 0 and never qualifies.
				if (twoFingerTap - lastTwoFingerTap < 400 && !isLoadingSnapshot) 
				{
					// Tap has been done fast enough to take a snapshot
					if (surfaceViewPlayer1 != null && v == surfaceViewPlayer1 && ActivityBrowserDevices.listSelectedDevices.size() > 0)
					{
						// The touched view is matched to its slot and the device at the same list
						// index is used, with the surface passed so the flash covers only that
						// player.
						Log.e("JORDAN","DOUBLE TAP OK PLAYER1");
						takeSnapShot(ActivityBrowserDevices.listSelectedDevices.get(0),v);
					}
					else if (surfaceViewPlayer2 != null && v == surfaceViewPlayer2 && ActivityBrowserDevices.listSelectedDevices.size() > 1)
					{
						Log.e("JORDAN","DOUBLE TAP OK PLAYER2");
						takeSnapShot(ActivityBrowserDevices.listSelectedDevices.get(1),v);
					}
					else if (surfaceViewPlayer3 != null && v == surfaceViewPlayer3 && ActivityBrowserDevices.listSelectedDevices.size() > 2)
					{
						Log.e("JORDAN","DOUBLE TAP OK PLAYER3");
						takeSnapShot(ActivityBrowserDevices.listSelectedDevices.get(2),v);
					}
					else if (surfaceViewPlayer4 != null && v == surfaceViewPlayer4 && ActivityBrowserDevices.listSelectedDevices.size() > 3)
					{
						Log.e("JORDAN","DOUBLE TAP OK PLAYER4");
						takeSnapShot(ActivityBrowserDevices.listSelectedDevices.get(3),v);
					}
					else Log.e("UNEXPECTED", "Unreconize player or device");
				}			
				
			}

	         // Every event is consumed, including ones that matched none of the branches above.
	         return true;
	    }
	}
}
