/*
 * Holds one scanned Wi-Fi access point as five strings, set once by the constructor and only read
 * afterwards; no field is parsed or checked.
 */
package com.calsatro.terabrowser;

public class ScannedWifiAP {
	
	private String SSID;
	private String BSSID;
	private String quality;
	private String channel;
	private String security;
	
	public String getSSID() {
		return SSID;
	}

	public String getBSSID() {
		return BSSID;
	}

	public String getQuality() {
		return quality;
	}

	public String getChannel() {
		return channel;
	}

	public String getSecurity() {
		return security;
	}



	public ScannedWifiAP(String SSID, String BSSID, String quality, String channel, String security){
		
		this.SSID = SSID;
		this.BSSID = BSSID;
		this.quality = quality;
		this.channel = channel;
		this.security = security;
	}

}
