/*
 * Holds one USB modem preset as public strings that any code may reassign. The constructor fills
 * nine fields; USBVendor and USBProduct start null and change only by direct assignment.
 */
package com.calsatro.terabrowser;

public class USBModemPreset {

	public String name;
	public String hidden;
	public String apn;
	public String date_added;
	public String cid;
	public String model;
	public String carrier;
	public String serial_mode;
	public String device_type;
	public String USBVendor;
	public String USBProduct;
	
	public USBModemPreset(String name, String hidden, String apn, String date_added, String cid, String model, String carrier,String serial_mode,String device_type){
		this.name = name;
		this.hidden = hidden;
		this.apn = apn;
		this.date_added = date_added;
		this.cid = cid;
		this.model = model;
		this.carrier = carrier;
		this.serial_mode = serial_mode;
		this.device_type = device_type;
	}
	
}
