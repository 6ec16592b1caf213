/*
 * Keeps a live list of devices found over mDNS, sorted by name, plus the stream services seen so
 * far, and links each stream to the devices whose names it contains. Two ServiceDiscovery objects,
 * one for device services and one for stream services, both report to this object. An added
 * service is asked to resolve, and each resolved service updates the lists. Matching runs in both
 * directions, so a stream that arrives before or after its device still marks that device.
 * Discovery starts in the constructor, and close stops it and empties both lists.
 */
package com.calsatro.terabrowser;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import javax.jmdns.ServiceEvent;

public class CalsatroBrowser implements ServiceDiscovery.ServiceDiscoveryListener {

	/**
	 * Model substrings passed to the device discoverer; a device service is reported only if its
	 * "mn" property contains one of them.
	 */
	private String [] deviceFilters;
	ServiceDiscovery deviceDiscoverer;
	ServiceDiscovery streamDiscoverer;
	/**
	 * Kept in case-insensitive name order and unique by IP; getCalsatroDevices hands out this same
	 * list object.
	 */
	private List<CalsatroDevice> calsatroDevices;
	/**
	 * Resolved stream events, unique by name ignoring case; they are kept so that devices resolved
	 * later can be matched against them.
	 */
	private List<ServiceEvent> calsatroStreams;
	private final String TAG = "CalsatroBrowser";
	private Context context;

	public CalsatroBrowser(Context c, String[] deviceFilters) {
		
		context = c;
		deviceDiscoverer = new ServiceDiscovery();
		streamDiscoverer = new ServiceDiscovery();
		calsatroDevices = new ArrayList<CalsatroDevice>();
		calsatroStreams = new ArrayList<ServiceEvent>();
		this.deviceFilters = deviceFilters;
		// Discovery begins here; there is no separate start call.
		discoverCalsatroDevices();
	}

	/**
	 * Returns the live internal list, not a copy, so later adds, sorts, removals and close all
	 * show through it.
	 */
	public List<CalsatroDevice> getCalsatroDevices(){
		return calsatroDevices;
	}

	
	/**
	 * Stops both discoverers and empties both lists, which empties the list callers got from
	 * getCalsatroDevices.
	 */
	public void close(){
		deviceDiscoverer.stopDiscovery();
		streamDiscoverer.stopDiscovery();
		calsatroDevices.clear();
		calsatroStreams.clear();
	}
	
	private void discoverCalsatroDevices(){
		
		deviceDiscoverer.initServiceDiscovery(deviceFilters, context, "_device-info._tcp.local.", this);
		deviceDiscoverer.startDiscovery();
		
		// This filter is never consulted, because ServiceDiscovery passes every stream event
		// through without a model check.
		streamDiscoverer.initServiceDiscovery(new String[]{""}, context, "_tdstream._tcp.local.", this);
		streamDiscoverer.startDiscovery();
	}
	
	
	/**
	 * Linear search by IP, ignoring case; returns -1 when no device matches, and only the first
	 * match counts.
	 */
	private int findDeviceIndex(String deviceIP){
		
		int index = -1;
		
		for	(int i = 0; i<calsatroDevices.size();i++ ){
			if(calsatroDevices.get(i).getIP().equalsIgnoreCase(deviceIP)){
				index = i;
				break;
			}			
		}
		
		return index;
	}
	
	/**
	 * The same search for streams, keyed by service name.
	 */
	private int findStreamIndex(ServiceEvent streamEvent){
		
		int index = -1;
		
		for	(int i = 0; i<calsatroStreams.size();i++ ){
			if(calsatroStreams.get(i).getName().equalsIgnoreCase(streamEvent.getName())){
				index = i;
				break;
			}			
		}
		
		return index;
	}
	
	
	/**
	 * Sorts in place, repeating passes until one makes no swap. Equal names are never swapped, so
	 * their order holds. Example: [b, A, c] becomes [A, b, c] in one pass, and a second pass with
	 * no swap ends the loop.
	 */
	private void sortDevicesBubble(List<CalsatroDevice> deviceList) {  
	    
		boolean continueSorting = true;

	    while (continueSorting) {  
	    	continueSorting = false;  
	         for (int i = 0; i < deviceList.size() - 1; i++) {
	        	 CalsatroDevice d1, d2;
	        	 d1 = deviceList.get(i); 
	        	 d2 = deviceList.get(i+1);
	             if (d1.getName().compareToIgnoreCase(d2.getName()) > 0) {  
	            	 CalsatroDevice temp = d1;  
	                 deviceList.set(i, d2);  
	                 deviceList.set(i + 1, temp);  
	                 continueSorting = true;  
	             }  
	         }  
	    }  
	}
	
	private void checkBelongs2Case(ServiceEvent streamEvent){
		
		if(streamEvent.getName().contains("Case")){
			for (int i= 0; i < calsatroDevices.size(); i++){
				CalsatroDevice device = calsatroDevices.get(i);
				if(streamEvent.getName().contains(device.getName())){
					device.setCubeBelongs2Case(true);
					device.setVideoURL("rtsp://"+streamEvent.getInfo().getHostAddresses()[0]+"/"+ streamEvent.getInfo().getPropertyString("sn").toString());
					device.setName("(Case) "+device.getName());
					// The new name can move the device in the name order.
					sortDevicesBubble(calsatroDevices);
					break;
				}
			}
		}
	}
	
	/**
	 * Device-side counterpart, run before the device is in the list, so it needs no sort; the
	 * device is sorted when it is added.
	 */
	private void checkBelongs2Case(CalsatroDevice device){
		
		ServiceEvent streamEvent;
		
		for (int i= 0; i < calsatroStreams.size(); i++){
			streamEvent = calsatroStreams.get(i);
			if(streamEvent.getName().contains(device.getName())){
				if(streamEvent.getName().contains("Case")){
					device.setCubeBelongs2Case(true);
					device.setVideoURL("rtsp://"+streamEvent.getInfo().getHostAddresses()[0]+"/"+ streamEvent.getInfo().getPropertyString("sn").toString());
					device.setName("(Case) "+device.getName());
					break;
				}
			}
		}
	}
	
	/**
	 * Marks quick view when a stored stream both names the device and contains "(Quickview)", then
	 * rebuilds its URL; the first such stream wins.
	 */
	private void checkQuickViewEnabled(CalsatroDevice device){
		String streamName;
		
		for (int i= 0; i < calsatroStreams.size(); i++){
			streamName = calsatroStreams.get(i).getName();
			if(streamName.contains(device.getName())){
				if(streamName.contains("(Quickview)")){
					device.setQuickViewEnabled(true);
					device.generateVideoURL();
					break;
				}				
			}
		}
	}
	
	/**
	 * Stream-side counterpart; it acts only on the first device named in the stream.
	 */
	private void checkQuickViewEnabled(ServiceEvent streamEvent){
		
		if(streamEvent.getName().contains("(Quickview)")){
			for (int i= 0; i < calsatroDevices.size(); i++){
				CalsatroDevice device = calsatroDevices.get(i);
				if(streamEvent.getName().contains(device.getName())){
					device.setQuickViewEnabled(true);
					device.generateVideoURL();
					break;
				}
			}
		}
	}
	
	/**
	 * Marks TDS mode when the stream's "sm" property contains "TDS"; the device is found by its
	 * name appearing in the stream name.
	 */
	private void checkStreamMode(ServiceEvent streamEvent){
		
		if(streamEvent.getInfo().getPropertyString("sm").toString().contains("TDS")){
			for (int i= 0; i < calsatroDevices.size(); i++){
				CalsatroDevice device = calsatroDevices.get(i);
				if(streamEvent.getName().contains(device.getName())){
					device.setTDSMode(true);
					device.generateVideoURL();
					break;
				}
			}
		}
	}
	
	private void checkStreamMode(CalsatroDevice device){
		
		String streamName;
		for (int i= 0; i < calsatroStreams.size(); i++){
			streamName = calsatroStreams.get(i).getName();
			if(streamName.contains(device.getName())){
				
				if(calsatroStreams.get(i).getInfo().getPropertyString("sm").toString().contains("TDS")){
					device.setTDSMode(true);
					device.generateVideoURL();
					break;
				}				
			}
		}
	}

	/**
	 * Each new device is checked against stored streams before it is inserted, and each stream is
	 * checked against stored devices before it is stored, so either arrival order links them.
	 */
	@Override
	public void onServiceResolved(final ServiceEvent ev) {
		
			int index = -1;
			
			CalsatroDevice device;
			if(ev.getType().equalsIgnoreCase("_device-info._tcp.local.") ){
				
				device = new CalsatroDevice(ev.getName(), ev.getInfo().getHostAddresses()[0], ev.getInfo());
				checkQuickViewEnabled(device);
				checkBelongs2Case(device);
				checkStreamMode(device);
				
					// A device whose IP is already listed is dropped, and the earlier entry stays
					// unchanged.
					index = findDeviceIndex(device.getIP());
					if(index == -1){
						calsatroDevices.add(device);
						sortDevicesBubble(calsatroDevices);
						Log.e(TAG, "CalsatroDevice Added to List: "+ device.getName());
					}
				
				
			}else if(ev.getType().equalsIgnoreCase("_tdstream._tcp.local.")){
				
				checkQuickViewEnabled(ev);
				checkBelongs2Case(ev);
				checkStreamMode(ev);
				
				// A repeated stream name still updates devices above but is not stored twice.
				index = findStreamIndex(ev);
				if(index == -1){
					calsatroStreams.add(ev);
				}
								
			}
		}

	@Override
	public void onServiceRemoved(ServiceEvent ev) {

		if(ev.getType().equalsIgnoreCase("_device-info._tcp.local.") ){
			int index = -1;
			// A removed service carries no address, so its device is found by service name.
			for (int i = 0; i < calsatroDevices.size() && index == -1; i++) {
				if (calsatroDevices.get(i).getServiceInfo().getName().equalsIgnoreCase(ev.getName())) index = i;
			}
			// Only the first device with that service name is removed.
			if (index != -1) {
				calsatroDevices.remove(index);
				Log.e(TAG, "CalsatroDeviceRemoved from List");
			} 
		}else if(ev.getType().equalsIgnoreCase("_tdstream._tcp.local.")){
			int index = -1;
			index = findStreamIndex(ev);
			if (index != -1) {
				calsatroStreams.remove(index);
			} 
		}
		
	}

	/**
	 * Services are only reported as added here. Resolution is requested here and again by
	 * ServiceDiscovery's own listener, and the result arrives in onServiceResolved.
	 */
	@Override
	public void onServiceAdded(ServiceEvent event) {
						
		if(event.getType().equalsIgnoreCase("_device-info._tcp.local.") ){
			deviceDiscoverer.ResolveService(event.getName());
		}else if(event.getType().equalsIgnoreCase("_tdstream._tcp.local.")){
			streamDiscoverer.ResolveService(event.getName());
		}
		
	}
	
	

}
