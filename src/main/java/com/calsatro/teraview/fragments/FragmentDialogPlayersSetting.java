/*
 * Dialog fragment that shows one settings row for each selected device, up to four, taken from the
 * static ActivityBrowserDevices.listSelectedDevices list, and passes the user's changes to the
 * host ActivityPlayers. The delay, audio and TDS state for each player arrives in the fragment
 * arguments in onCreate and is kept in four parallel sets of fields, one per slot from 1 to 4.
 * onCreateView inflates the layout, and loadScreen removes the unused rows and binds each
 * remaining row through configurePlayerView, which reads the current bitrate through
 * SettingsManager and attaches the slider and button listeners. A stream switch sets the switching
 * flag and shows a progress dialog. It then either calls ClipHelperClass directly or applies
 * settings through SettingsManager, and the listener callbacks on this fragment end the switch and
 * dismiss the dialog after a delay. Every listener casts getActivity() to ActivityPlayers, so the
 * host must be that activity.
 */
package com.calsatro.teraview.fragments;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.calsatro.terabrowser.CalsatroDevice;
import com.calsatro.terabrowser.helperClasses.ClipHelperClass;
import com.calsatro.terabrowser.settings.SettingsManager;
import com.calsatro.teraview.R;
import com.calsatro.teraview.activities.ActivityBrowserDevices;
import com.calsatro.teraview.activities.ActivityPlayers;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

public class FragmentDialogPlayersSetting extends DialogFragment implements SettingsManager.SettingsListener, ClipHelperClass.CLipHelperListener{
	LinearLayout layout;
	View mainView;
	/**
	 * One field per player slot from 1 to 4. Bundle.getInt and getBoolean return 0 and false for a
	 * missing key, so onCreate replaces these starting values with 0 or false whenever the caller
	 * leaves a key out.
	 */
	int player1_videoDelay = 1;
	int player2_videoDelay = 1;
	int player3_videoDelay = 1;
	int player4_videoDelay = 1;
	/**
	 * A value of 1 means the player's sound is on and shows the mute_player_off icon. Any other
	 * value is treated as muted.
	 */
	int player1_audioEnabled = 0;
	int player2_audioEnabled = 0;
	int player3_audioEnabled = 0;
	int player4_audioEnabled = 0;
	/**
	 * A value of 0 means the stream has no audio: the row gets the no_audio_icon and no mute
	 * listener.
	 */
	int player1_audioPresent = 0;
	int player2_audioPresent = 0;
	int player3_audioPresent = 0;
	int player4_audioPresent = 0;
	/**
	 * When true, the row shows and enables the stream switch and quality controls.
	 */
	boolean player1_TDS = false;
    boolean player2_TDS = false;
    boolean player3_TDS = false;
    boolean player4_TDS = false;
    /**
     * Used only to delay the progress dialog's dismissal after a switch ends.
     */
    Handler mHandler = new Handler();
	/**
	 * The 1-based slot of the last switch request. It starts at -1 and is set to 0 for an unknown
	 * index, and the callbacks act only when it is positive.
	 */
	private int playerIndex2BeSwitched = -1;
    /**
     * The progress dialog of the latest switch, dismissed by onError or
     * onIdentifyActionStreamSuccess.
     */
    Dialog dialog;
    private Context context;
    /**
     * Maps a bitrate string as read from the device to a quality level starting at 1. It must be
     * filled before any row is bound.
     */
    HashMap<String, Integer> bitratesMap = new HashMap<String, Integer>();
    /**
     * True from a switch tap until one of the result callbacks clears it.
     */
    private boolean switching = false;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The activity is kept for the progress dialog and WifiManager, which the listeners use
        // later.
        context = getActivity();
        // Fills the map here so it is ready before onCreateView reads it.
        createBitRateMap();
        // The fragment must be created with an arguments bundle, because every field below is read
        // from it.
        player1_videoDelay = getArguments().getInt("player1_videoDelay");
        player2_videoDelay = getArguments().getInt("player2_videoDelay");
        player3_videoDelay = getArguments().getInt("player3_videoDelay");
        player4_videoDelay = getArguments().getInt("player4_videoDelay");
        player1_audioEnabled =getArguments().getInt("player1_audioEnabled");
        player2_audioEnabled =getArguments().getInt("player2_audioEnabled");
        player3_audioEnabled =getArguments().getInt("player3_audioEnabled");
        player4_audioEnabled =getArguments().getInt("player4_audioEnabled");
        player1_audioPresent =getArguments().getInt("player1_audioPresent");
        player2_audioPresent =getArguments().getInt("player2_audioPresent");
        player3_audioPresent =getArguments().getInt("player3_audioPresent");
        player4_audioPresent =getArguments().getInt("player4_audioPresent");
        player1_TDS =getArguments().getBoolean("player1_TDS");
        player2_TDS =getArguments().getBoolean("player2_TDS");
        player3_TDS =getArguments().getBoolean("player3_TDS");
        player4_TDS =getArguments().getBoolean("player4_TDS");
    }
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle saved) {
		
		getDialog().setTitle("Players settings:");
		// Inflated with no parent. loadScreen then prunes this tree in place.
		mainView = inflater.inflate(R.layout.fragment_dialog_players_settings,null);
		layout = (LinearLayout) mainView.findViewById(R.id.fragment_players_settings_layout);
		loadScreen(mainView, layout);
		return mainView;
	}
	
	/**
	 * Changes only the fields: no icon changes and the activity is not told until loadScreen or
	 * the activity reads them.
	 */
	public void muteAll(){
		this.player1_audioEnabled = 0;
		this.player2_audioEnabled = 0;
		this.player3_audioEnabled = 0;
		this.player4_audioEnabled = 0;
	}
	
	
	/**
	 * Plain accessors for the audio flags. A setter alone does not redraw the row.
	 */
	public int getPlayer1_audioEnabled() {
		return player1_audioEnabled;
	}

	public void setPlayer1_audioEnabled(int player1_audioEnabled) {
		this.player1_audioEnabled = player1_audioEnabled;
	}

	public int getPlayer2_audioEnabled() {
		return player2_audioEnabled;
	}

	public void setPlayer2_audioEnabled(int player2_audioEnabled) {
		this.player2_audioEnabled = player2_audioEnabled;
	}

	public int getPlayer3_audioEnabled() {
		return player3_audioEnabled;
	}

	public void setPlayer3_audioEnabled(int player3_audioEnabled) {
		this.player3_audioEnabled = player3_audioEnabled;
	}

	public int getPlayer4_audioEnabled() {
		return player4_audioEnabled;
	}

	public void setPlayer4_audioEnabled(int player4_audioEnabled) {
		this.player4_audioEnabled = player4_audioEnabled;
	}

	/**
	 * Keeps as many player rows as there are selected devices and removes the rest from the layout
	 * before binding the kept ones in order 1..n. The mute listener calls this again to redraw.
	 */
	private void loadScreen(View v, LinearLayout layout){
		View player1_settings = v.findViewById(R.id.fragment_players1_settings);
		View player2_settings = v.findViewById(R.id.fragment_players2_settings);
		View player3_settings = v.findViewById(R.id.fragment_players3_settings);
		View player4_settings = v.findViewById(R.id.fragment_players4_settings);
		
		// With two devices, rows 3 and 4 are removed and rows 1 and 2 are configured.
		switch(ActivityBrowserDevices.listSelectedDevices.size()){
		case 1:
			layout.removeView(player2_settings);
			layout.removeView(player3_settings);
			layout.removeView(player4_settings);
			configurePlayerView(player1_settings, 1);
			break;
		case 2:
			layout.removeView(player3_settings);
			layout.removeView(player4_settings);
			configurePlayerView(player1_settings, 1);
			configurePlayerView(player2_settings, 2);
			break;
		case 3:
			layout.removeView(player4_settings);
			configurePlayerView(player1_settings, 1);
			configurePlayerView(player2_settings, 2);
			configurePlayerView(player3_settings, 3);
			break;
		case 4:
			configurePlayerView(player1_settings, 1);
			configurePlayerView(player2_settings, 2);
			configurePlayerView(player3_settings, 3);
			configurePlayerView(player4_settings, 4);
			break;
		// Zero devices or more than four: no row is removed or configured.
		default: break;
		}
		
	}
	
	private void configurePlayerView(View view, int index){
		// Skips an index outside 1..list size, so a slot with no device never reaches get().
		if((index > 0) && (index - 1 < ActivityBrowserDevices.listSelectedDevices.size())){//just in case was set to -1, which means that no device selected
			CalsatroDevice device = ActivityBrowserDevices.listSelectedDevices.get(index - 1);
			ImageView snapshot = (ImageView) view.findViewById(R.id.player_settings_snapshot);
			snapshot.setImageBitmap(device.getSnapShot());
			TextView name = (TextView) view.findViewById(R.id.player_settings_deviceName);
			name.setText(device.getName());
			TextView ip = (TextView) view.findViewById(R.id.fragment_player_settings_ipAdress);
			ip.setText(device.getIP());
			SeekBar slider = (SeekBar) view.findViewById(R.id.fragment_player_settings_delay_slider);
			// Progress 0..165 stands for delays 1..166. The value is stored and sent as progress +
			// 1.
			slider.setMax(165);
			TextView switchText = (TextView) view.findViewById(R.id.fragment_player_settings_switch_feed_label);
			Button switchButton = (Button) view.findViewById(R.id.fragment_player_settings_switch_button);
			SeekBar qualitySlider = (SeekBar) view.findViewById(R.id.fragment_player_settings_quality_slider);
			// Progress 0..7 is sent as quality 1..8 by setQualitySliderListener.
			qualitySlider.setMax(7);
			TextView lowQualityLabel = (TextView) view.findViewById(R.id.fragment_player_settings_low_quality);
			TextView highQualityLabel = (TextView) view.findViewById(R.id.fragment_player_settings_video_quality);
			
	        // These defaults stay in place only if the switch below matches no case.
	        int isAudioEnabled = 0;
	        int isAudioPresent = 0;
	        boolean isTDSMode = false;
            int qualityValue = 0;
            String quality;
            
			switch(index){
			case 1: 
					slider.setProgress(player1_videoDelay - 1);
					//fetching quality: 
					SettingsManager.setSelectedDevice(ActivityBrowserDevices.listSelectedDevices.get(0));
					// The setSelectedDevice call just above makes this player's device the one
					// SettingsManager reads from. That device stays selected afterwards, so after
					// loadScreen the last configured player's device is the selected one.
					quality = SettingsManager.getSelectedDeviceSettingsForApiTree("VideoEncoder.Settings.1.bitrate");
					// The value is trimmed only when it is not empty, so that the map lookup
					// matches a key such as "768000" even with surrounding spaces.
					if(!quality.equalsIgnoreCase("")){
						quality = quality.trim();
						if (bitratesMap.containsKey(quality)) qualityValue = bitratesMap.get(quality);
					}
					// Map values start at 1 and the slider starts at 0, so value 5 ("768000")
					// becomes progress 4. An empty setting or a bitrate that the map lacks leaves
					// qualityValue at 0, giving progress -1, which ProgressBar clamps to 0.
					qualitySlider.setProgress(qualityValue - 1);
					isAudioEnabled = player1_audioEnabled;
					isAudioPresent = player1_audioPresent;
					isTDSMode = player1_TDS;
					break;
			case 2: 
					slider.setProgress(player2_videoDelay - 1);
					//fetching quality: 
					SettingsManager.setSelectedDevice(ActivityBrowserDevices.listSelectedDevices.get(1));
					quality = SettingsManager.getSelectedDeviceSettingsForApiTree("VideoEncoder.Settings.1.bitrate");
					if(!quality.equalsIgnoreCase("")){
						quality = quality.trim();
						if (bitratesMap.containsKey(quality)) qualityValue = bitratesMap.get(quality);
					}
					qualitySlider.setProgress(qualityValue - 1);
					isAudioEnabled = player2_audioEnabled;
					isAudioPresent = player2_audioPresent; 
					isTDSMode = player2_TDS;
					break;
			case 3: 
					slider.setProgress(player3_videoDelay - 1);
					//fetching quality: 
					SettingsManager.setSelectedDevice(ActivityBrowserDevices.listSelectedDevices.get(2));
					quality = SettingsManager.getSelectedDeviceSettingsForApiTree("VideoEncoder.Settings.1.bitrate");
					if(!quality.equalsIgnoreCase("")){
						quality = quality.trim();
						if (bitratesMap.containsKey(quality)) qualityValue = bitratesMap.get(quality);
					}
					qualitySlider.setProgress(qualityValue - 1);
					isAudioEnabled = player3_audioEnabled;
					isAudioPresent = player3_audioPresent;
					isTDSMode = player3_TDS;
					break;
			case 4: 
					slider.setProgress(player4_videoDelay - 1);
					//fetching quality: 
					SettingsManager.setSelectedDevice(ActivityBrowserDevices.listSelectedDevices.get(3));
					quality = SettingsManager.getSelectedDeviceSettingsForApiTree("VideoEncoder.Settings.1.bitrate");
					if(!quality.equalsIgnoreCase("")){
						quality = quality.trim();
						if (bitratesMap.containsKey(quality)) qualityValue = bitratesMap.get(quality);
					}
					qualitySlider.setProgress(qualityValue - 1);
					isAudioEnabled = player4_audioEnabled;
					isAudioPresent = player4_audioPresent;
					isTDSMode = player4_TDS;
					break;
		}
		// The delay listener is attached to every row, in or out of TDS mode.
		setSliderListener(slider, index);
		Button audioButton = (Button) view.findViewById(R.id.fragment_player_settings_mute_button);
		audioButton.setVisibility(View.VISIBLE);
		// Only TDS rows get a quality listener. Other rows keep their controls hidden but in the
		// layout, because INVISIBLE still takes up space.
		if(isTDSMode){
			
			switchButton.setVisibility(View.VISIBLE);
			switchText.setVisibility(View.VISIBLE);
			qualitySlider.setVisibility(View.VISIBLE);
			lowQualityLabel.setVisibility(View.VISIBLE);
			highQualityLabel.setVisibility(View.VISIBLE);
			setQualitySliderListener(qualitySlider, index);
		}else{
			
			switchButton.setVisibility(View.INVISIBLE);
			switchText.setVisibility(View.INVISIBLE);
			qualitySlider.setVisibility(View.INVISIBLE);
			lowQualityLabel.setVisibility(View.INVISIBLE);
			highQualityLabel.setVisibility(View.INVISIBLE);
		}
		// The switch listener is bound even when the button is hidden, but a hidden button cannot
		// be tapped.
		setSwitchButonListener(switchButton , index);
				// With no audio, the button stays visible with the no-audio icon and gets no click
				// listener.
				if(isAudioPresent == 0){
		
					audioButton.setBackgroundResource(R.drawable.no_audio_icon);
		}else{
			
					if(isAudioEnabled == 1){
						audioButton.setBackgroundResource(R.drawable.mute_player_off);
					}else{
						audioButton.setBackgroundResource(R.drawable.mute_player_on);
					}
					setMuteButonListener(audioButton, index);
				}

		
		}
	}
	
	/**
	 * Example: the device reports "500000", the map gives 4, and the quality slider shows progress
	 * 3.
	 */
	private void createBitRateMap(){
		
		bitratesMap.put("128000",1);
		bitratesMap.put("192000",2);
		bitratesMap.put("256000",3);
		bitratesMap.put("500000",4);
		bitratesMap.put("768000",5);
		bitratesMap.put("1000000",6);
		bitratesMap.put("1500000",7);
		bitratesMap.put("1500000",8);
		bitratesMap.put("2000000",9);
		bitratesMap.put("3000000",10);
		bitratesMap.put("3500000",11);
		bitratesMap.put("4000000",12);
		bitratesMap.put("4500000",13);
	}
	
	/**
	 * The delay is sent only when the user releases the thumb. For example, dragging to progress
	 * 20 calls setPlayerBufferDealy(index, 21), while the player field itself is not updated here.
	 */
	private void setSliderListener(SeekBar seekbar, final int index ){
		seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
								((ActivityPlayers)getActivity()).setPlayerBufferDealy(index, seekBar.getProgress() + 1);
				
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
			}
		});
	}
	
	/**
	 * Example: releasing at progress 0 sends quality 1, and releasing at 7 sends quality 8.
	 */
	private void setQualitySliderListener(SeekBar seekbar, final int index ){
		seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				((ActivityPlayers)getActivity()).setDeviceQuality(index, seekBar.getProgress() + 1);
				
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
			}
		});
	}
	
	/**
	 * Each click flips the slot's audioEnabled between 1 and 0, updates the clicked button's icon,
	 * tells the activity, and then redraws all rows.
	 */
	private void setMuteButonListener(Button button, final int index){
		button.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
                // It stays 0 for an unknown index, so such a click would report audio off.
                int isAudioEnabled = 0;

					
					    switch(index){
					        case 1: if(player1_audioEnabled == 1){
					        	         player1_audioEnabled = 0;
					                   }
					                    else {
					            	    player1_audioEnabled = 1;
						      
					                   	}
								  
					        	        isAudioEnabled = player1_audioEnabled;
		                             	    
									break;
							case 2: if(player2_audioEnabled == 1){
					        	         player2_audioEnabled = 0;
					                   }
					                    else {
					            	    player2_audioEnabled = 1;
						      
					                   	}
								  
					        	        isAudioEnabled = player2_audioEnabled;
							
									break;
							case 3: if(player3_audioEnabled == 1){
					        	         player3_audioEnabled = 0;
					                   }
					                    else {
					            	    player3_audioEnabled = 1;
						      
					                   	}
								  
					        	        isAudioEnabled = player3_audioEnabled;
							
									break;
							case 4: if(player4_audioEnabled == 1){
					        	         player4_audioEnabled = 0;
					                   }
					                    else {
					            	    player4_audioEnabled = 1;
						      
					                   	}
								  
					        	        isAudioEnabled = player4_audioEnabled;
							
									break;
						        default: break;
				}
					    // Example: slot 2 goes from 1 to 0, so the icon becomes mute_player_on and
					    // setPlayerAudio(2, 0) is sent.
					    if(isAudioEnabled == 1)
					    v.setBackgroundResource(R.drawable.mute_player_off);
					    else
					    v.setBackgroundResource(R.drawable.mute_player_on);
			   		((ActivityPlayers)getActivity()).setPlayerAudio(index, isAudioEnabled);
			   		// Redrawing rebinds every row from the fields, including the quality lookups,
			   		// which change SettingsManager's selected device again.
			   		loadScreen(mainView, layout);
			}
		});
	}

	/**
	 * Starts a switch of this player's stream to this phone's Wi-Fi address on a random port. The
	 * outcome arrives asynchronously through the listener methods below.
	 */
	private void setSwitchButonListener(Button button, final int index){
		button.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The switching flag blocks a second request while one is in flight. It is cleared
				// in requestSettingsSuccessfully, requestSettingsFailed, onError and
				// onIdentifyActionStreamSuccess.
				if(!switching){
					switching = true;
					 // The indeterminate progress dialog stays up until a result callback
					 // dismisses it.
					 dialog = ProgressDialog.show(context, "", "Switching Stream", true);

					//send request
					String randomPort = randomPortForTDS();
					// These two settings are used only on the non-Clip path through
					// SettingsManager.
					Map<String, String> ListSettingsChanged = new HashMap<String, String>();

							
							ListSettingsChanged.put("VideoStreamer.Settings.1.TDS.host", getMyIP());
							ListSettingsChanged.put("VideoStreamer.Settings.1.TDS.port", randomPort);
							// The activity is told about the new port before the device request is
							// sent.
							switch(index){
							case 1:
							    playerIndex2BeSwitched = 1;
							    ((ActivityPlayers)getActivity()).switch2TDSMode(1,randomPort);
								break;
							case 2:
								 playerIndex2BeSwitched = 2;
								 ((ActivityPlayers)getActivity()).switch2TDSMode(2,randomPort);
								break;
							case 3: 
								 playerIndex2BeSwitched = 3;
								 ((ActivityPlayers)getActivity()).switch2TDSMode(3,randomPort);
								break;
							case 4:	
								 playerIndex2BeSwitched = 4;
								 ((ActivityPlayers)getActivity()).switch2TDSMode(4,randomPort);
								break;
							// A value of 0 skips the device request below, but the dialog is
							// already showing and switching stays true.
							default: playerIndex2BeSwitched = 0;
							}
						
						
						if(playerIndex2BeSwitched > 0){
		                    SettingsManager.setSelectedDevice(ActivityBrowserDevices.listSelectedDevices.get(playerIndex2BeSwitched-1));
		                   // A device whose service property "mn" is "Clip" is switched through
		                   // ClipHelperClass in one call. Any other device first gets the host and
		                   // port applied as settings.
		                   if(ActivityBrowserDevices.listSelectedDevices.get(playerIndex2BeSwitched-1).getServiceInfo().getPropertyString("mn").toString().equalsIgnoreCase("Clip")){
							    ClipHelperClass.switchStream(ActivityBrowserDevices.listSelectedDevices.get(playerIndex2BeSwitched-1),getMyIP(),randomPort, FragmentDialogPlayersSetting.this, context );
		                        
		                   }else{
		                  
									// This fragment is the listener, so
									// requestSettingsSuccessfully or requestSettingsFailed
									// continues the switch.
									SettingsManager.applySelectedDeviceSettings(ListSettingsChanged, FragmentDialogPlayersSetting.this, context);
		                       
		                   }
						}
				
					
				}
			}
		});
	}
	
	/**
	 * Returns a port from 49512 to 65535 as a string. Example: nextInt returns 40000, giving
	 * 56033, which is in range and returned as "56033".
	 */
	private String randomPortForTDS(){
		int cadidatePort ;
		int range = 16033;
		Random candidateInt = new Random();
		cadidatePort = candidateInt.nextInt(49512)+range;
		// A first draw of 16033..65544 may fall outside the allowed range, so the code draws again
		// until the value lands inside it.
		if((cadidatePort< 49512)||(cadidatePort > 65535)){
			do{
				cadidatePort = candidateInt.nextInt(49152)+range;
			}while((cadidatePort< 49512)||(cadidatePort > 65535));
		}
		return (cadidatePort+"");
	}
	
	private String getMyIP(){
	       WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
	       int ip = wifiManager.getConnectionInfo().getIpAddress();
	       String formatedIp = String.format("%d.%d.%d.%d",(ip & 0xff),(ip >> 8 & 0xff),(ip >> 16 & 0xff),(ip >> 24 & 0xff));
		return formatedIp;
	}

	
	@Override
	public void requestSettingsFailed() {
		// The switch request failed at its first step: the switch ends as on a Clip error.
		onError("requestSettingsFailed");
	}
	@Override
	public void requestSettingsSuccessfully() {
		// This acts only while a switch is pending. It clears switching, then passes the same
		// device to ClipHelperClass.switchStream with a null host and port, and the result returns
		// through this fragment's ClipHelperClass listener methods.
		if(playerIndex2BeSwitched > 0 && switching){
			switching = false;
			ClipHelperClass.switchStream(ActivityBrowserDevices.listSelectedDevices.get(playerIndex2BeSwitched-1),null,null, FragmentDialogPlayersSetting.this, context );
	
		}
	}

	
	@Override
	public void onClientsNumberRetreived(String clientsNumber) {
		
	}

	@Override
	public void onError(String error) {
		// switching is cleared only while the dialog is showing. The dismissal runs on mHandler
		// 4000 ms later, so "Switching Stream" stays on screen about four more seconds.
		if ((dialog != null) && dialog.isShowing()) {
			switching = false;
			mHandler.postDelayed(new Runnable() {
				public void run() {
					dialog.dismiss();
				}
			}, 4000);
		}
	}


	@Override
	public void onIdentifyActionStreamSuccess(String result) {
		
		// Ends the switch in the same way as onError: the flag is cleared now and the dialog is
		// dismissed after 4000 ms.
		if ((dialog != null) && dialog.isShowing()) {
			switching = false;
			mHandler.postDelayed(new Runnable() {
				public void run() {
					dialog.dismiss();
				}
			}, 4000);

	
		
		}
	}

	
}
