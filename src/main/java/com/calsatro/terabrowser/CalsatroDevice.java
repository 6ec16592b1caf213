/*
 * Holds one discovered device: its name, IP, mDNS service info, flags set by stream matching,
 * video URL, snapshot, settings map and session. The video URL comes from the "mn" model property
 * and the flags. It is built on the first getVideoURL call while it still holds the "-1" marker,
 * or again on each generateVideoURL call. setVideoURL overrides it until the next generation.
 * Snapshots are fetched over HTTP from the device IP through Volley, and the firmware check parses
 * the "fw" property.
 */
package com.calsatro.terabrowser;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.calsatro.terabrowser.helperClasses.ImageLruCache;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.jmdns.ServiceInfo;

public class CalsatroDevice {

	/**
	 * Created on first getSelectedDeviceSettings call; it is null until then and again after
	 * setSelectedDeviceSettings(null).
	 */
	private Map<String,String> selectedDeviceSettings;
	private String name;
	private String IP;
	private ServiceInfo serviceInfo;
	private Bitmap snapShot;
	private boolean quickViewEnabled;
	/**
	 * "-1" marks a URL that has not been built yet.
	 */
	private String videoURL;
	private boolean cubeBelongs2Case;
	private boolean isTDSMode;
	
	private String session;

	/** One queue serves every snapshot load, so repeated loads start no new threads. */
	private static RequestQueue snapshotQueue;
	
	public CalsatroDevice(String nam, String ip, ServiceInfo info){
		name = nam;
		IP = ip;
		serviceInfo = info; 
		snapShot = null;
		quickViewEnabled = false;
		cubeBelongs2Case = false;
		isTDSMode = false;
		videoURL = "-1";
	}

	/**
	 * Device with no service info, so a generated URL falls to the last branch of
	 * generateVideoURL.
	 */
	public CalsatroDevice(){
		name = "";
		IP = "";
		serviceInfo = null; 
		snapShot = null;
		quickViewEnabled = false;
		cubeBelongs2Case = false;
		isTDSMode = false;
		videoURL = "-1";
	}

	public Map<String,String> getSelectedDeviceSettings() {
		
		// Callers get the live map, so edits to it change this device's settings.
		if(selectedDeviceSettings == null){
			selectedDeviceSettings = new HashMap<String,String>();
		}
		
		return selectedDeviceSettings;
	}
	
	/**
	 * Empties the map in place; a map that was never created stays null.
	 */
	public void clearSettings(){
		if (selectedDeviceSettings != null){
			selectedDeviceSettings.clear();
		}
	}

	public void setSelectedDeviceSettings(Map<String,String> selectedDeviceSettings) {
		this.selectedDeviceSettings = selectedDeviceSettings;
	}
	
	/**
	 * With a listener, the bitmap goes only to that listener and snapShot is not set. Without one,
	 * a successful load is stored in snapShot and errors are ignored. A null context only logs.
	 */
	public void loadSnapShot(final Context context, ImageLoader.ImageListener imageListener) {
		
		if(context == null){
			Log.e("donwloadSnapshot","CONTEXT CAN'T BE NULL");
		} else {
		
			// Each call builds a new cache, so no image is shared between calls; the request queue
			// is shared.
			String url = "http://" + this.getIP() + "/cgi-bin/snapshot.cgi?channel=1&force=1";
			ImageLoader.ImageCache mImageCache = new ImageLruCache(ImageLruCache.getDefaultLruCacheSize());
			// The queue is built once, from the context of the first call that gets this far.
			if (snapshotQueue == null) snapshotQueue = Volley.newRequestQueue(context);
			ImageLoader mImageLoader = new ImageLoader(snapshotQueue, mImageCache);
		
			if(imageListener != null){
				mImageLoader.get(url, imageListener);
			}else{
				mImageLoader.get(url, new ImageLoader.ImageListener() {
	
					@Override
					public void onErrorResponse(VolleyError arg0) {
					}
	
					@Override
					public void onResponse(ImageLoader.ImageContainer container, boolean arg1) {

						// Volley's ImageLoader can first call onResponse with no bitmap while the
						// request is pending, so only a real bitmap replaces snapShot.
						if (container.getBitmap() != null) {
							snapShot = container.getBitmap();
						}
					}
	
				});
			}
		}
	}
		
		
	/**
	 * Compares the "fw" property with referenceFirmware number by number. Returns false if
	 * serviceInfo or either string is null, or if either has no digits. When the common parts are
	 * equal, a longer reference gives false and otherwise true. For example, "2.1" vs "2.1.3"
	 * gives false, while "2.1.3" vs "2.1" and "2.1" vs "2.1" give true.
	 */
	public Boolean isFramewareEqualOrGreaterThan(String referenceFirmware){
		Boolean status = false;
		
		if(this.serviceInfo != null){
			final String orignialFirmware = getServiceInfo().getPropertyString("fw");
			// position always equals i, so the last-element branch runs only after every earlier
			// common element was equal.
			int position = 0;
		
			if(orignialFirmware != null &&  referenceFirmware != null){
				
				List<Integer> originalFirmwareList, referenceFirmwareList;
				
				originalFirmwareList = getListIntegerFromFramware(orignialFirmware);
				referenceFirmwareList = getListIntegerFromFramware(referenceFirmware);
				
				// Only the shorter list's length is compared. If it is zero, one side had no
				// digits and the result stays false.
				int numberElements = originalFirmwareList.size();
				
				if(referenceFirmwareList.size() < numberElements ){
					numberElements = referenceFirmwareList.size();
				}
				
				if(numberElements != 0){
					
					int valueFirmware1, valueFirmware2;
					
					for(int i = 0; i<numberElements; i++){
						
						valueFirmware1 = originalFirmwareList.get(i);
						valueFirmware2 = referenceFirmwareList.get(i);
					
						if(valueFirmware1 < valueFirmware2){
							 status = false;
							break;
						} else if(valueFirmware1 > valueFirmware2){
							 status = true;
							break;
						} else if(position + 1 == numberElements){
							
							// All common elements tie here: a longer reference gives false,
							// otherwise true. Example: "2.1.3" vs "2.1" ties on 2 and 1, and sizes
							// 2 < 3 give true.
							if(referenceFirmwareList.size() > originalFirmwareList.size()){
								status = false;
							} else if(referenceFirmwareList.size() < originalFirmwareList.size() ){
								status = true;
							} else {
								status = true;
							}
							 
						}
						
						
						position++;							
					}	
				}
			}
		}
		
		return status;
	}
	
	
	public boolean isCubeBelongs2Case() {
		return cubeBelongs2Case;
	}

	public void setCubeBelongs2Case(boolean cubeBelongs2Case) {
		this.cubeBelongs2Case = cubeBelongs2Case;
	}

	public boolean isQuickViewEnabled() {
		return quickViewEnabled;
	}

	public void setQuickViewEnabled(boolean quickViewEnabled) {
		this.quickViewEnabled = quickViewEnabled;
	}

	public Bitmap getSnapShot() {
		
		return this.snapShot;
		
	}
	
	public void setSnapShot(Bitmap snapShot) {
		this.snapShot = snapShot;
	}

	public void setVideoURL(String videoURL){
		this.videoURL = videoURL;
	}
	
	public ServiceInfo getServiceInfo() {
		return serviceInfo;
	}

	public void setServiceInfo(ServiceInfo serviceInfo) {
		this.serviceInfo = serviceInfo;
	}

	public String getIP() {
		return IP;
	}

	public void setIP(String ip) {
		this.IP = ip;
	}

	public String getName() {
		return this.name;
	}
	
	public void setName(String name) {
		this.name = name;
	}

	public void setTDSMode(boolean tdsModeEnabled){
		isTDSMode = tdsModeEnabled;
	}

	public boolean isTDSModeEnabled(){
		return isTDSMode;
	}
	
	public void generateVideoURL(){
		
		String deviceType = "";
		if(serviceInfo != null){
			deviceType = serviceInfo.getPropertyString("mn").toString();
		}
		
		if (deviceType.contains("Cube")|| deviceType.contains("Bond")){
			if(isTDSMode){
				videoURL = "tds://"+ this.IP+":9710";				
			} else if(quickViewEnabled){
				videoURL = "rtsp://"+ this.IP+"/quickview";				
			} else {
				videoURL = "rtsp://"+ this.IP+"/stream1";
			}
		} else if (deviceType.contains("Clip")){
			videoURL = "tds://"+ this.IP+":9710";
		} else if(deviceType.contains("VidiU")){
			videoURL = "rtsp://"+ this.IP+"/quick";
		} else {
			videoURL = "rtsp://"+ this.IP+"/quickview";
		}
		
		Log.e("", "VIDEO URL GENERATED: " + this.videoURL);
	}

	
	/**
	 * A URL set by setVideoURL is returned as it is; only the "-1" marker triggers generation.
	 */
	public String getVideoURL() {
		
		if( this.videoURL.equalsIgnoreCase("-1")){
			generateVideoURL();
		}
		
		return this.videoURL;
	}
	
	public String getSession() {
		return this.session;
	}

	public void setSession(String sessionValue) {
		session = sessionValue;
	}
	
	/**
	 * Each run of digits becomes one element and other characters are dropped, so "2.10.3" gives
	 * [2, 10, 3].
	 */
	private List<Integer> getListIntegerFromFramware (String orignialFirmware){
		List<Integer> deviceVersionArray = new ArrayList<Integer>();
		for (int pos = 0; pos < orignialFirmware.length(); pos++){
			char charValue = orignialFirmware.charAt(pos);
			if(Character.isDigit(charValue)){
				// Example for "2.10": at '0' the previous character is a digit, so the last
				// element 1 becomes 1*10+0 = 10. A digit run too long for int wraps around.
				int last = deviceVersionArray.size() - 1;
				if(pos > 0 && Character.isDigit(orignialFirmware.charAt(pos - 1))){
					deviceVersionArray.set(last, deviceVersionArray.get(last) * 10 + Character.getNumericValue(charValue));
				} else {
					deviceVersionArray.add(Character.getNumericValue(charValue));
				}
			}
		}
		
		
		return deviceVersionArray;
	}
	 

}
