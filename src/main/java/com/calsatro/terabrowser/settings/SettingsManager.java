/*
 * Keeps an in-memory cache of the selected device's settings and talks to that device over HTTP
 * with Volley. Each network method builds a GET URL from the device's IP and session and adds it
 * to a new request queue, which replaces the previous queue. It reports the outcome through one of
 * the nested listener interfaces. Settings queries and updates flow back into the cache by
 * flattening the JSON reply into dotted keys. The getters, the isLoggedTo checks and the
 * connectivity and broadcast checks then read those keys. A device must be selected with
 * setSelectedDevice before any network method runs, and restart clears both the device and the
 * queue.
 */
package com.calsatro.terabrowser.settings;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.util.Base64;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.calsatro.terabrowser.network.PlatformChannel;
import com.calsatro.terabrowser.ScannedWifiAP;
import com.calsatro.terabrowser.CalsatroDevice;
import com.calsatro.terabrowser.USBModemPreset;

import java.io.File;
import java.io.FileOutputStream;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All members are static, so every caller in the process shares one selected device and one
 * request queue; there is no per-screen or per-instance state.
 */
public class SettingsManager {

	private final static String TAG = "SettingsManager";
	
	/**
	 * The device whose IP, session and settings map every request and cache lookup use; it is null
	 * until set and again after restart.
	 */
	private static CalsatroDevice selectedDevice;
	/**
	 * The queue built by the most recent network call. Each call replaces it,
	 * stopCurrentRequestSettings sets it back to null, and isLoadindSettings reports whether it is
	 * set.
	 */
	private static RequestQueue requestQueue;

	public  static CalsatroDevice getSelectedDevice() {
		return selectedDevice;
	}
	/**
	 * Swapping the device does not stop requests already queued. A reply that arrives afterwards
	 * is written through updateSelectedDeviceSettings into whichever device is selected at that
	 * moment.
	 */
	public static void setSelectedDevice(CalsatroDevice selectedDevice) {
		SettingsManager.selectedDevice = selectedDevice;
	}

	/**
	 * Stops the queue first, then forgets the device. Afterwards cache reads return empty strings
	 * and cache writes are dropped until a new device is set.
	 */
	public static void restart()
	{
		stopCurrentRequestSettings();
		setSelectedDevice(null);
	}
	
	/**
	 * Each call stops any existing queue and builds a new one, so starting a request halts the
	 * dispatchers that would run an earlier one still waiting. The chained Livestream loads call
	 * this from inside the previous response callback, when that request has already completed, so
	 * the chain is not cut short.
	 */
	public static RequestQueue getRequestQueue(Context context)
	{
		if(requestQueue!=null)
		{
			stopCurrentRequestSettings();
		}
		
		requestQueue=Volley.newRequestQueue(context);
		return requestQueue;
	}
	
	/**
	 * True from the first network call until stopCurrentRequestSettings or restart. It stays true
	 * after a request has finished, because no callback clears the queue.
	 */
	public static boolean isLoadindSettings()
	{
		return !(requestQueue==null);
	}
	
	/**
	 * Does nothing when no queue exists; otherwise it stops the queue's dispatchers and drops the
	 * reference, so the next network call builds a fresh queue.
	 */
	public static void stopCurrentRequestSettings()
	{
		if(requestQueue!=null)
		{
			requestQueue.stop();
			requestQueue=null;
		}
	}
	
	// *************************************************************************
	// *************************************************************************
	// ** Internal device methods **********************************************
	private static Map<String,String> getSelectedDeviceSettings()
	{
		// Returns null when no device is selected, so each caller here checks the result before
		// reading from or writing to the map.
		if(getSelectedDevice()==null)
		{
			Log.e(TAG, "Device selected null");
			return null;
		}
		return selectedDevice.getSelectedDeviceSettings();
		
	}
	
	
	public static String getSelectedDeviceSettingsForApiTree(String apiTree)
	{
		// The result is never null. The empty string is returned both when no device is selected
		// and when the key is absent, so callers can compare with equals without a null check.
		String value="";
		if(getSelectedDevice()==null)
		{
			Log.e(TAG, "Device selected null");
			return value;
		}
		
		// Keys are dotted paths such as Network.CurrentSettings.uplink, the same form
		// decodeJsonResponse writes when it flattens a reply.
		value=getSelectedDeviceSettings().get(apiTree);
		if(value==null)value="";
		
		return value;
	}
	
	public static void updateSelectedDeviceSettings(String value,String apiTree)
	{
		// A null value is stored as an empty string. The logout methods rely on this to blank
		// cached fields, after which the isLoggedTo checks see an empty username or account id.
		if(apiTree!=null)
		{
			if(value==null)
			{
				value="";
			}
			// With no selected device the write is skipped without a log entry; only a null
			// apiTree is logged.
			if(getSelectedDeviceSettings()!=null) 
			{
				getSelectedDeviceSettings().put(apiTree, value);
				Log.i(TAG, "Update setting:"+apiTree+" = "+value);
			}
		}
		else
		{
			Log.e(TAG, "Try to set :"+value+" + with to a nil apiTree");
		}
	}
	
	
	// *************************************************************************
	// *************************************************************************
	// ** Request settings methods *********************************************
	
	public static void applySelectedDeviceSetting(String value,String apiTree,SettingsListener settingsListener,Context c)
	{
		// Wraps one key and value in a map so a single change goes through the same URL building,
		// encoding and reply decoding as a batch.
		Map<String,String> listSettings=new HashMap<String, String>();
		listSettings.put(apiTree, value);
		
		applySelectedDeviceSettings(listSettings,settingsListener,c);
	}
	
	public static void checkSystemStatus( final SystemStatusListener listener ,Context c)
	{
		// Uses the /api/system endpoint rather than json.cgi. getSelectedDevice is dereferenced
		// without a check here, so a device must already be selected.
		String requestURL="http://"+getSelectedDevice().getIP()+"/api/system?";
		requestURL+="&session="+getSelectedDevice().getSession();
		requestURL+="&command=status";
		
		JsonObjectRequest systemStatusRequest=new JsonObjectRequest(requestURL, null,
				new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {

						// Success is judged by the text success appearing anywhere in the
						// serialized reply, not by a specific field. A reply without it goes
						// straight to requestSystemStatusFailed.
						if(response.toString().contains("success"))
						{
							Map<String,String> systemStatusValues=new HashMap<String, String>();
							
							try {
								// All twelve fields must be present under status. getString throws
								// for a missing one, which turns the whole call into a failure
								// rather than a partial map.
								JSONObject status=response.getJSONObject("status");
								
								systemStatusValues.put("Broadcast-State", status.getString("Broadcast-State"));
								systemStatusValues.put("Codec-State", status.getString("Codec-State"));
								systemStatusValues.put("Network-Wifi", status.getString("Network-Wifi"));
								systemStatusValues.put("Broadcast-Info", status.getString("Broadcast-Info"));
								systemStatusValues.put("Network-Modem", status.getString("Network-Modem"));
								systemStatusValues.put("Network-Wired", status.getString("Network-Wired"));
								systemStatusValues.put("Audio-Input", status.getString("Audio-Input"));
								systemStatusValues.put("System-Power", status.getString("System-Power"));
								systemStatusValues.put("Network-Uplink", status.getString("Network-Uplink"));
								systemStatusValues.put("Broadcast-Error", status.getString("Broadcast-Error"));
								systemStatusValues.put("Video-Input", status.getString("Video-Input"));
								systemStatusValues.put("Broadcast-YouTubeLive", status.getString("Broadcast-YouTubeLive"));
							} catch (JSONException e) {
								e.printStackTrace();
								if(listener!=null)
								{
									listener.requestSystemStatusFailed();
								}
								return;
							}
							
							// The listener receives a new map on each call, keyed by the same
							// twelve status names read from the reply.
							if(listener!=null)
							{
								listener.requestSystemStatusSuccessfully(systemStatusValues);
							}
						}
						else if(listener!=null)
						{
							listener.requestSystemStatusFailed();
						}
					}},
					 new Response.ErrorListener() {

						@Override
						public void onErrorResponse(VolleyError error) {
							Log.e(TAG,"checkSystemStatus Error: "+error.getMessage()+" "+error.getLocalizedMessage()+"  "+error.toString());
							if(listener!=null)
							{
								listener.requestSystemStatusFailed();
							}
						}
					});
		
		// Sets a 20 second initial timeout with Volley's default retry count and backoff
		// multiplier; every request in this class uses this same policy.
		systemStatusRequest.setRetryPolicy( new DefaultRetryPolicy(20*1000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)); 
		getRequestQueue(c).add(systemStatusRequest); 
	}

	/**
	 * Any successful HTTP reply counts as a completed reset; the response body is not inspected.
	 */
	public static void factoryReset(String action,final FactoryResetListener listener,Context c)
	{
		//all - all settings
		//broadcast - only broadcasting settings
		//network - only network settings
		
		if(!(action.equals("all") || action.equals("broadcast") || action.equals("network")))
		{
			// An unrecognised action is logged and the method returns without calling the
			// listener, so the caller gets no callback at all.
			Log.e(TAG,"Wrong action for factory reset");
			return;
		}
		
		// Every parameter is appended with a leading ampersand, so the query begins with an empty
		// parameter, and save is sent with no value.
		String requestURL="http://"+getSelectedDevice().getIP()+"/cgi-bin/api.cgi?";
		requestURL+="&save=";
		requestURL+="&action="+action;
		requestURL+="&command=factory_reset";
		requestURL+="&session="+getSelectedDevice().getSession();
		
		StringRequest stringRequest=new StringRequest(Request.Method.GET, requestURL,
					 
					 new Response.Listener<String>() {
						@Override
						public void onResponse(String response) {
							if(listener!=null)
							{
								listener.factoryResetsuccess();
							}
						}
					},
					new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) 
						{
							Log.e("ROLAND","Response FAILED "+error.getMessage()+" "+error.getLocalizedMessage()+" "+error.toString());
							if(listener!=null)
							{
								listener.factoryResetfailed("onErrorResponse");
							}
						}
					});
		

		Log.e(TAG,"factoryReset request"+stringRequest.toString());
		stringRequest.setRetryPolicy( new DefaultRetryPolicy(20*1000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)); 
		getRequestQueue(c).add(stringRequest);
		
		
	}
	
	//Reboot Request
	public static void reboot(final RebootListener listener,Context c)
	{
		// As with factoryReset, success only means the HTTP call returned. The body is logged, not
		// checked, and the failure reason is always the fixed text onErrorResponse.
		String requestURL="http://"+getSelectedDevice().getIP()+"/cgi-bin/system.cgi?";
		requestURL+="&command=reboot";
		requestURL+="&session="+getSelectedDevice().getSession();
		
		StringRequest stringRequest=new StringRequest(Request.Method.GET, requestURL,
					 
					 new Response.Listener<String>() {
						@Override
						public void onResponse(String response) {
							Log.e(TAG,"reboot onResponse " +response);
							if(listener!=null)
							{
								listener.rebootSuccess();
							}
						}
					},
					new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) 
						{
							Log.e("ROLAND","Reboot FAILED "+error.getMessage()+" "+error.getLocalizedMessage()+" "+error.toString());
							if(listener!=null)
							{
								listener.rebootfailed("onErrorResponse");
							}
						}
					});
		
		stringRequest.setRetryPolicy( new DefaultRetryPolicy(20*1000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)); 
		getRequestQueue(c).add(stringRequest);
	}
	
	
	public static void applySelectedDeviceSettings(Map<String,String> listSettings,final SettingsListener listener,Context c)
	{
		// Unlike most request methods, this one checks for a selected device. When none is set it
		// returns without any listener callback.
		if(getSelectedDevice()==null)
		{
			Log.e(TAG, "Device selected null");
			return;
		}
		
		String requestURL="http://"+getSelectedDevice().getIP()+"/cgi-bin/json.cgi?";
		requestURL+="&command=update";
		
		// HashMap iteration order is unspecified, so the parameters may appear in the URL in a
		// different order than the caller inserted them.
		Set<String> settings=listSettings.keySet();
		for(String apiTree:settings)
		{
			// Each value is percent-encoded, then every encoded line feed is removed from the URL
			// built so far. Base64.DEFAULT output from encodeB64Password ends in a line feed,
			// which encodes as a trailing %0A and is sent without it. Keys are appended unencoded,
			// so they must already be URL-safe.
			requestURL=(requestURL+"&"+apiTree+"="+Uri.encode(listSettings.get(apiTree))).replace("%0A", "");	
		}
		
		requestURL+="&session="+getSelectedDevice().getSession();
		
		
		Log.e(TAG,"Applying Setting with URL: "+requestURL);
		
		
		// The entries in the reply are written into the cache before the listener hears of
		// success, so the listener can read the stored values at once.
		JsonObjectRequest settingsRequest=new JsonObjectRequest(requestURL, null,
				new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {
						Log.e(TAG,"applySelectedDeviceSettings onResponse: "+response.toString());
						try {
							decodeJsonResponse(response,"");
						
							if(listener!=null)
							{
								listener.requestSettingsSuccessfully();
							}						
							
						} catch (JSONException e) {
							// A JSON error during flattening reports failure, but any entries
							// written into the cache before the error stay there.
							Log.e(TAG,"Failed decoding JSON object");
							if(listener!=null)
							{
								listener.requestSettingsFailed();
							}
						}
					}},
					 new Response.ErrorListener() {

						@Override
						public void onErrorResponse(VolleyError error) {
							Log.e(TAG,"Error on the settings request: "+error.getMessage()+"   "+error.getLocalizedMessage()+"    "+error.toString());
							if(listener!=null)
							{
								listener.requestSettingsFailed();
							}
						}
					});
		
		settingsRequest.setRetryPolicy( new DefaultRetryPolicy(20*1000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)); 
		getRequestQueue(c).add(settingsRequest); 

		
	}	
	

	public static void requestSettings(String [] listApiTree,final SettingsListener listener,Context c)
	{
		if(getSelectedDevice()==null)
		{
			Log.e(TAG, "Device selected null");
			return;
		}
		
		// An empty list, like a missing device, returns without any listener callback.
		if(listApiTree.length==0)
		{
			Log.e(TAG, "No apiTree found for settings request");
			return;
		}
		
		String requestURL="http://"+getSelectedDevice().getIP()+"/cgi-bin/json.cgi?";
		
		for(int i=0;i<listApiTree.length;i++)
		{
			// Each apiTree is sent as its own q parameter without encoding; for example Network
			// and VideoStreamer.Status give &q=Network&q=VideoStreamer.Status.
			requestURL+="&q="+listApiTree[i];
		}
		requestURL+="&command=geti";
		requestURL+="&session="+getSelectedDevice().getSession();
		
		JsonObjectRequest settingsRequest=new JsonObjectRequest(requestURL, null,
				new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {
						
						try {
							// Flattening starts with an empty prefix, so a reply nested as
							// Network, CurrentSettings, uplink, value is cached under
							// Network.CurrentSettings.uplink.
							decodeJsonResponse(response,"");
						
							if(listener!=null)
							{
								listener.requestSettingsSuccessfully();
							}						
							
						} catch (JSONException e) {
							Log.e(TAG,"Failed decoding JSON object"+response.toString());
							if(listener!=null)
							{
								listener.requestSettingsFailed();
							}
						}
					}},
					 new Response.ErrorListener() {

						@Override
						public void onErrorResponse(VolleyError error) {
							Log.e(TAG,"Error on the settings request: "+error.getMessage()+"   "+error.getLocalizedMessage()+"    "+error.toString());
							if(listener!=null)
							{
								listener.requestSettingsFailed();
							}
						}
					});
		
		settingsRequest.setRetryPolicy( new DefaultRetryPolicy(20*1000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)); 
		getRequestQueue(c).add(settingsRequest); 

	}
	
	
	// *************************************************************************
	// *************************************************************************
	// ** Ustream methods *********************************************
	
	public static boolean isLoggedToUstream()
	{
		// Login state comes only from the cached username, which loginToUstream fills and
		// logoutToUstream blanks. The device is not asked, so the result is only as current as the
		// last login, logout or settings fetch.
		String userName=getSelectedDeviceSettingsForApiTree("VideoStreamer.Settings.Primary.Ustream.username");
		boolean loginValid=!(userName.equals("") ) ;
		return loginValid ;
	}
	
	/**
	 * Sends the percent-encoded credentials in the query string to ustream.cgi. When the reply
	 * contains access_token, the username is cached and isLoggedToUstream turns true.
	 */
	public static void loginToUstream(final String userName, final String password, final SettingsPlatformListener listener, Context c)
	{
		if(userName==null || password==null)
		{
			// The log records the username but never the password, only whether the password was
			// null.
			Log.e(TAG,"loginToUstream: Wrong parameters userName:"+userName+"password:"+(password==null?"null":"***"));
			if(listener!=null)
			{
				listener.LoginToPlatformFailed();
			}
		}
		
		String requestURL="http://"+getSelectedDevice().getIP()+"/cgi-bin/ustream.cgi?";
		requestURL+="&username="+Uri.encode(userName);
		requestURL+="&password="+Uri.encode(password);
		requestURL+="&command=get_access_token";
		requestURL+="&session="+getSelectedDevice().getSession();

		JsonObjectRequest ustreamLogin=new JsonObjectRequest(requestURL, null,
				new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {

						// Only the presence of the access_token text matters; the token value
						// itself is not stored by this method.
						if(response.toString().contains("access_token"))
						{
							updateSelectedDeviceSettings(userName,"VideoStreamer.Settings.Primary.Ustream.username");
							
							if(listener!=null)
							{
								listener.LoginToPlatformSuccessfull();
							}
						}
						else
						{
							if(listener!=null)
							{
								listener.LoginToPlatformFailed();
							}
						}
					}},
					 new Response.ErrorListener() {

						@Override
						public void onErrorResponse(VolleyError error) {
							Log.e(TAG,"loginToUstream Error: "+error.getMessage()+" "+error.getLocalizedMessage()+"  "+error.toString());
							if(listener!=null)
							{
								listener.LoginToPlatformFailed();
							}
						}
					});
		
		ustreamLogin.setRetryPolicy( new DefaultRetryPolicy(20*1000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)); 
		getRequestQueue(c).add(ustreamLogin); 
	}
	
	/**
	 * Any reply containing the text ok counts as success. The five cached Ustream fields are then
	 * blanked, which makes isLoggedToUstream return false.
	 */
	public static void logoutToUstream(final SettingsPlatformListener listener, Context c)
	{
		String requestURL="http://"+getSelectedDevice().getIP()+"/cgi-bin/ustream.cgi?";
		requestURL+="&command=deauthorize";
		requestURL+="&session="+getSelectedDevice().getSession();

		JsonObjectRequest ustreamLogout=new JsonObjectRequest(requestURL, null,
				new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {

						if(response.toString().contains("ok"))
						{
							updateSelectedDeviceSettings(null,"VideoStreamer.Settings.Primary.Ustream.username");
							updateSelectedDeviceSettings(null,"VideoStreamer.Settings.Primary.Ustream.account_id");
							updateSelectedDeviceSettings(null,"VideoStreamer.Settings.Primary.Ustream.channel_id");
							updateSelectedDeviceSettings(null,"VideoStreamer.Settings.Primary.Ustream.channel_name");
							updateSelectedDeviceSettings(null,"VideoStreamer.Settings.Primary.Ustream.autoRecord");
							
							if(listener!=null)
							{
								listener.LogoutToPlatformSuccessfull();
							}
						}
						else
						{
							Log.e(TAG,"logoutToUstream Failed: "+response.toString());
							if(listener!=null)
							{
								listener.LogoutToPlatformFailed();
							}
						}
					}},
					 new Response.ErrorListener() {

						@Override
						public void onErrorResponse(VolleyError error) {
							Log.e(TAG,"loginToUstream Error: "+error.getMessage()+" "+error.getLocalizedMessage()+"  "+error.toString());
							if(listener!=null)
							{
								listener.LogoutToPlatformFailed();
							}
						}
					});
		
		ustreamLogout.setRetryPolicy( new DefaultRetryPolicy(20*1000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)); 
		getRequestQueue(c).add(ustreamLogout); 
	}
	
	/**
	 * Fetches every channel in one request and delivers them through a single
	 * LoadChannelSuccessfull call; LoadChannelFinished is never called for Ustream.
	 */
	public static void loadUstreamChannel(final SettingsChannelListener listener,Context c)
	{
		String requestURL="http://"+getSelectedDevice().getIP()+"/cgi-bin/ustream.cgi?";
		requestURL+="&command=get_channels";
		requestURL+="&session="+getSelectedDevice().getSession();

		final JsonObjectRequest ustreamChannelsRequest=new JsonObjectRequest(requestURL, null,
				new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {
						List<PlatformChannel> listChannels=new ArrayList<PlatformChannel>();
						try {
							// channels is an object, not an array. Its member names are iterated,
							// and each value must hold title, id and status; a missing field fails
							// the whole load.
							JSONObject jsonObject=response.getJSONObject("channels");
							JSONArray jsonArray=jsonObject.names();
							
							for(int i=0;i<jsonArray.length();i++)
							{
								JSONObject jsonListObject=jsonObject.getJSONObject(jsonArray.getString(i));
								
								listChannels.add(new PlatformChannel(jsonListObject.getString("title"),jsonListObject.getString("id"),jsonListObject.getString("status")));
							}
							

							
						} catch (JSONException e) {
							if(listener!=null)
							{
								listener.LoadChannelFailed();
							}
							e.printStackTrace();
							return;
						}
						
						// Sorting by name happens only after every entry has parsed, so the
						// listener never receives a partial or unsorted list.
						sortChannelsBubble(listChannels);
						if(listener!=null)
						{
							listener.LoadChannelSuccessfull(listChannels);
						}
					}},
					 new Response.ErrorListener() {

						@Override
						public void onErrorResponse(VolleyError error) {
							Log.e(TAG,"loadUstreamChannel Error: "+error.getMessage()+" "+error.getLocalizedMessage()+"  "+error.toString());
							if(listener!=null)
							{
								listener.LoadChannelFailed();
							}
						}
					});
		
		ustreamChannelsRequest.setRetryPolicy( new DefaultRetryPolicy(20*1000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)); 
		getRequestQueue(c).add(ustreamChannelsRequest); 
	}
	
	// *************************************************************************
	// *************************************************************************
	// ** Livestream methods *********************************************
	
	public static boolean isLoggedTolivestream()
	{
		// Same rule as Ustream: a non-empty cached Livestream username means logged in.
		String userName=getSelectedDeviceSettingsForApiTree("VideoStreamer.Settings.Primary.Livestream.username");
		boolean loginValid=!(userName.equals("") ) ;
		return loginValid ;
	}
	
	/**
	 * Same flow as the Ustream login, against livestream.cgi. On success, the username it caches
	 * is what isLoggedTolivestream reads.
	 */
	public static void loginToLivestream(final String userName, final String password, final SettingsPlatformListener listener, Context c)
	{
		if(userName==null || password==null)
		{
			Log.e(TAG,"loginToLivestream: Wrong parameters userName:"+userName+"password:"+(password==null?"null":"***"));
			if(listener!=null)
			{
				listener.LoginToPlatformFailed();
			}
		}
		
		String requestURL="http://"+getSelectedDevice().getIP()+"/cgi-bin/livestream.cgi?";
		requestURL+="&username="+Uri.encode(userName);
		requestURL+="&password="+Uri.encode(password);
		requestURL+="&command=get_access_token";
		requestURL+="&session="+getSelectedDevice().getSession();
		// The password is masked in the log by replacing the exact encoded text that was appended,
		// so the log shows password=*** while the request carries the real value.
		Log.e(TAG,"loginToLivestream: "+requestURL.replace("&password="+Uri.encode(password), "&password=***"));

		JsonObjectRequest livestreamLogin=new JsonObjectRequest(requestURL, null,
				new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {
						Log.e(TAG,"loginToLivestream Response : "+response.toString());
						if(response.toString().contains("access_token"))
						{
							updateSelectedDeviceSettings(userName,"VideoStreamer.Settings.Primary.Livestream.username");
							
							if(listener!=null)
							{
								listener.LoginToPlatformSuccessfull();
							}
						}
						else
						{
							if(listener!=null)
							{
								listener.LoginToPlatformFailed();
							}
						}
					}},
					 new Response.ErrorListener() {

						@Override
						public void onErrorResponse(VolleyError error) {
							Log.e(TAG,"loginToLivestream Error: "+error.getMessage()+" "+error.getLocalizedMessage()+"  "+error.toString());
							if(listener!=null)
							{
								listener.LoginToPlatformFailed();
							}
						}
					});
		
		livestreamLogin.setRetryPolicy( new DefaultRetryPolicy(20*1000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)); 
		getRequestQueue(c).add(livestreamLogin); 
	}
	
	public static void logoutToLivestream(final SettingsPlatformListener listener,Context c)
	{
		String requestURL="http://"+getSelectedDevice().getIP()+"/cgi-bin/livestream.cgi?";
		requestURL+="&command=deauthorize";
		requestURL+="&session="+getSelectedDevice().getSession();

		JsonObjectRequest livestreamLogout=new JsonObjectRequest(requestURL, null,
				new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {

						// For Livestream, the deauthorize reply counts as successful when it
						// mentions account_id, whereas the Ustream, Twitch and YouTube logouts
						// look for ok.
						if(response.toString().contains("account_id"))
						{
							updateSelectedDeviceSettings(null,"VideoStreamer.Settings.Primary.Livestream.username");
							updateSelectedDeviceSettings(null,"VideoStreamer.Settings.Primary.Livestream.account_id");
							updateSelectedDeviceSettings(null,"VideoStreamer.Settings.Primary.Livestream.event_id");
							updateSelectedDeviceSettings(null,"VideoStreamer.Settings.Primary.Livestream.event_name");
							updateSelectedDeviceSettings(null,"VideoStreamer.Settings.Primary.Livestream.full_name");
							
							if(listener!=null)
							{
								listener.LogoutToPlatformSuccessfull();
							}
						}
						else
						{
							Log.e(TAG,"logoutToLivestream Failed: "+response.toString());
							if(listener!=null)
							{
								listener.LogoutToPlatformFailed();
							}
						}
					}},
					 new Response.ErrorListener() {

						@Override
						public void onErrorResponse(VolleyError error) {
							Log.e(TAG,"logoutToLivestream Error: "+error.getMessage()+" "+error.getLocalizedMessage()+"  "+error.toString());
							if(listener!=null)
							{
								listener.LogoutToPlatformFailed();
							}
						}
					});
		
		livestreamLogout.setRetryPolicy( new DefaultRetryPolicy(20*1000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)); 
		getRequestQueue(c).add(livestreamLogout); 
	}
	
	/**
	 * Loads three lists in sequence: get_events, then get_draft_events, then
	 * get_events&older=1000. Each later request is issued from the previous one's success
	 * callback. The third command carries an extra query parameter and is appended to the URL as
	 * is. Any other command is only logged, with no listener call.
	 */
	public static void loadLivestreamChannel(final SettingsChannelListener listener,final String command,Context c)
	{
		String requestURL="http://"+getSelectedDevice().getIP()+"/cgi-bin/livestream.cgi?";
		requestURL+="&command="+command;
		requestURL+="&session="+getSelectedDevice().getSession();
		
		if(command.equals("get_events") || command.equals("get_draft_events") || command.equals("get_events&older=1000")){
		
		final JsonObjectRequest livestreamLoading=new JsonObjectRequest(requestURL, null,
				new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {
						List<PlatformChannel> listChannels=new ArrayList<PlatformChannel>();
						try {
							JSONArray responseaux=response.getJSONArray("data");
							for(int i=0;i<responseaux.length();i++)
							{
								JSONObject jsonListObject=responseaux.getJSONObject(i);
								String status="";
								
								// The command captured by this particular request decides the
								// status label, so each page's entries are tagged as Event, Draft
								// event or Archived event.
								if(command.equals("get_events")){
									status="Event";
								}
								else if(command.equals("get_draft_events")){
									status="Draft event";
								}
								else if(command.equals("get_events&older=1000")){
									status="Archived event";
								}
								// This four-argument constructor gets an empty third value where
								// the Ustream path passes the channel status, and the label goes
								// in the fourth slot.
								listChannels.add(new PlatformChannel(jsonListObject.getString("full_name"),jsonListObject.getString("id"),"",status));
							}

							
						} catch (JSONException e) {
							if(listener!=null)
							{
								listener.LoadChannelFailed();
							}
							e.printStackTrace();
							return;
						}
						
						// Each page is sorted on its own and pages are not merged, so the listener
						// receives three separately ordered lists.
						sortChannelsBubble(listChannels);
						if(listener!=null)
						{
							// events, then draft events, then archived events
							if(command.equals("get_events") ){
								listener.LoadChannelSuccessfull(listChannels);
								// The next page is requested only after this one is delivered, and
								// only when a listener exists. A failure at any stage ends the
								// chain with LoadChannelFailed.
								loadLivestreamChannel(listener,"get_draft_events", c);
							}else if(command.equals("get_draft_events") ){
								listener.LoadChannelSuccessfull(listChannels);
								loadLivestreamChannel(listener,"get_events&older=1000", c);
							}else if(command.equals("get_events&older=1000") ){
								// The archived page arrives through LoadChannelFinished, which
								// marks the end of the sequence.
								listener.LoadChannelFinished(listChannels);
							}
						}
					}},
					 new Response.ErrorListener() {

						@Override
						public void onErrorResponse(VolleyError error) {
							Log.e(TAG,"loadUstreamChannel Error: "+error.getMessage()+" "+error.getLocalizedMessage()+"  "+error.toString());
							if(listener!=null)
							{
								listener.LoadChannelFailed();
							}
						}
					});
		
		livestreamLoading.setRetryPolicy( new DefaultRetryPolicy(20*1000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)); 
		getRequestQueue(c).add(livestreamLoading); 
		}else{
			Log.e(TAG,"Wrong command for loadLivestreamChannel");
		}
	}
	
	
	// *************************************************************************
	// *************************************************************************
	// ** YouTube Live methods *********************************************
	public static boolean isLoggedToYouTube()
	{
		// Checks the trimmed account_id instead of the username the other platforms use, so a
		// value made only of spaces counts as logged out.
		String accountId=getSelectedDeviceSettingsForApiTree("VideoStreamer.Settings.Primary.YouTubeLive.account_id").trim();
		boolean loginValid=!(accountId.equals("")) ;
		return loginValid ;
	}
	
	public static void checkYouTubeConnectivity(final SettingsPlatformListener listener, Context c)
	{
		// Asks youtubelive.cgi to refresh the access token. When the reply contains access_token,
		// its top-level value is passed to YouTubeAccessTokenReceived.
		String requestURL="http://"+getSelectedDevice().getIP()+"/cgi-bin/youtubelive.cgi?";
		requestURL+="&command=refresh_access_token";
		requestURL+="&session="+getSelectedDevice().getSession();
		Log.e(TAG,"loadYouTubeCode: "+requestURL);

		JsonObjectRequest youtubeTokenRequest=new JsonObjectRequest(requestURL, null,
				new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {
						Log.e(TAG,"loadYouTubeCode Response : "+response.toString());
						if(response.toString().contains("access_token"))
						{
							if(listener!=null)
							{
								try {
									// If the text matched but no top-level access_token member
									// exists, getString throws, the trace is printed, and the
									// listener gets no callback.
									listener.YouTubeAccessTokenReceived(response.getString("access_token"));
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						}
						else
						{
							if(listener!=null)
							{
								listener.YouTubeAccessTokenFailed();
							}
						}
					}},
					 new Response.ErrorListener() {

						@Override
						public void onErrorResponse(VolleyError error) {
							Log.e(TAG,"checkYouTubeConnectivity Error: "+error.getMessage()+" "+error.getLocalizedMessage()+"  "+error.toString());
							if(listener!=null)
							{
								// Transport errors are reported through LoginToPlatformFailed, not
								// YouTubeAccessTokenFailed, so a listener must handle both to see
								// every failure of this call.
								listener.LoginToPlatformFailed();
							}
						}
					});
		
		youtubeTokenRequest.setRetryPolicy( new DefaultRetryPolicy(20*1000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)); 
		getRequestQueue(c).add(youtubeTokenRequest); 
	}
	
	public static void loadYouTubeCode(final SettingsPlatformListener listener, Context c)
	{
		// Requests a device code and passes the reply's user_code to YouTubeCodeReceived.
		// checkYoutubeAuthorization is the matching call that tests whether authorization
		// followed.
		String requestURL="http://"+getSelectedDevice().getIP()+"/cgi-bin/youtubelive.cgi?";
		requestURL+="&command=request_device_code";
		requestURL+="&session="+getSelectedDevice().getSession();
		Log.e(TAG,"loadYouTubeCode: "+requestURL);

		JsonObjectRequest youtubeCodeRequest=new JsonObjectRequest(requestURL, null,
				new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {
						Log.e(TAG,"loadYouTubeCode Response : "+response.toString());
						if(response.toString().contains("user_code"))
						{
							if(listener!=null)
							{
								try {
									listener.YouTubeCodeReceived(response.getString("user_code"));
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						}
						else
						{
							if(listener!=null)
							{
								listener.LoginToPlatformFailed();
							}
						}
					}},
					 new Response.ErrorListener() {

						@Override
						public void onErrorResponse(VolleyError error) {
							Log.e(TAG,"loadYouTubeCode Error: "+error.getMessage()+" "+error.getLocalizedMessage()+"  "+error.toString());
							if(listener!=null)
							{
								listener.LoginToPlatformFailed();
							}
						}
					});
		
		youtubeCodeRequest.setRetryPolicy( new DefaultRetryPolicy(20*1000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)); 
		getRequestQueue(c).add(youtubeCodeRequest); 
	}
	
	
	public static void checkYoutubeAuthorization( final SettingsPlatformListener listener,Context c)
	{
		// A reply containing access_token counts as authorized, and any other reply as denied.
		// Transport errors use LoginToPlatformFailed instead of the denial callback.
		String requestURL="http://"+getSelectedDevice().getIP()+"/cgi-bin/youtubelive.cgi?";
		requestURL+="&command=check_authorization";
		requestURL+="&session="+getSelectedDevice().getSession();
		Log.e(TAG,"checkYoutubeAuthorization: "+requestURL);

		JsonObjectRequest youtubeAuthorizationRequest=new JsonObjectRequest(requestURL, null,
				new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {
						Log.e(TAG,"checkYoutubeAuthorization Response : "+response.toString());
						if(response.toString().contains("access_token"))
						{
							if(listener!=null)
							{
								listener.YouTubeAuthorizationReceived();
							}
						}
						else
						{
							if(listener!=null)
							{
								listener.YouTubeAuthorizationDenied();
							}
						}
					}},
					 new Response.ErrorListener() {

						@Override
						public void onErrorResponse(VolleyError error) {
							Log.e(TAG,"checkYoutubeAuthorization Error: "+error.getMessage()+" "+error.getLocalizedMessage()+"  "+error.toString());
							if(listener!=null)
							{
								listener.LoginToPlatformFailed();
							}
						}
					});
		
		youtubeAuthorizationRequest.setRetryPolicy( new DefaultRetryPolicy(20*1000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)); 
		getRequestQueue(c).add(youtubeAuthorizationRequest); 
	}

	public static void loadYouTubeChannels(final SettingsChannelListener listener, Context c)
	{
		// Lists at most 50 broadcasts filtered to upcoming status. A reply without items fails.
		// The whole list is sorted and delivered once through LoadChannelFinished.
		String requestURL="http://"+getSelectedDevice().getIP()+"/cgi-bin/youtubelive.cgi?";
		requestURL+="&command=list_live_broadcasts";
		requestURL+="&filterKey=broadcastStatus";
		requestURL+="&filterVal=upcoming";
		requestURL+="&maxResult=50";
		requestURL+="&session="+getSelectedDevice().getSession();


		JsonObjectRequest youtubeChannelsRequest=new JsonObjectRequest(requestURL, null,
				new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {
						if(response.toString().contains("items"))
						{
							List<PlatformChannel> listChannels=new ArrayList<PlatformChannel>();
							try {
								
								JSONArray responseaux=response.getJSONArray("items");
								for(int i=0;i<responseaux.length();i++)
								{
									JSONObject jsonListObject=responseaux.getJSONObject(i);
									// scheduledEndTime is optional. When it is missing, end stays
									// empty, the later parse throws ParseException, and the empty
									// value is kept.
									String end="";
									try
									{
									 end=jsonListObject.getJSONObject("snippet").getString("scheduledEndTime");
									}
									catch(JSONException e)
									{
										
									}
									String start=jsonListObject.getJSONObject("snippet").getString("scheduledStartTime");
									
									// The input pattern expects UTC timestamps with milliseconds
									// and a literal Z. The output uses the phone's default time
									// zone and locale with a 12-hour clock. A time in any other
									// shape fails to parse and is passed on unformatted.
									SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.getDefault());
									sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
									SimpleDateFormat output = new SimpleDateFormat("MMM dd, yyyy hh:mm a", Locale.getDefault());
									output.setTimeZone(TimeZone.getDefault());
									
									try {
									    Date d = sdf.parse(start);
									    start=output.format(d);
									} catch (ParseException e) {
									    e.printStackTrace();
									}
									
									try {
									    Date d = sdf.parse(end);
									    end=output.format(d);
									} catch (ParseException e) {
									    e.printStackTrace();
									}
									
									Log.e(TAG, "START: "+start);
									Log.e(TAG, "END: "+end);
									
									// A missing snippet, title, id, status or privacyStatus throws
									// and fails the whole list, unlike a missing end time.
									listChannels.add(new PlatformChannel(
											jsonListObject.getJSONObject("snippet").getString("title"),
											jsonListObject.getString("id"),
											jsonListObject.getJSONObject("status").getString("privacyStatus"),
											start,
											end));
								}
								
							} catch (JSONException e) {
								if(listener!=null)
								{
									listener.LoadChannelFailed();
								}
								e.printStackTrace();
								return;
							}
							
							sortChannelsBubble(listChannels);
							if(listener!=null)
							{
								listener.LoadChannelFinished(listChannels);
							}
						}
						else
						{
							if(listener!=null)
							{
								listener.LoadChannelFailed();
							}
						}
					}},
					 new Response.ErrorListener() {

						@Override
						public void onErrorResponse(VolleyError error) {
							Log.e(TAG,"loadYouTubeChannels Error: "+error.getMessage()+" "+error.getLocalizedMessage()+"  "+error.toString());
							if(listener!=null)
							{
								listener.LoadChannelFailed();
							}
						}
					});
		
		youtubeChannelsRequest.setRetryPolicy( new DefaultRetryPolicy(20*1000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)); 
		getRequestQueue(c).add(youtubeChannelsRequest);
	}
	
	public static void logoutFromYouTubeLive(final SettingsPlatformListener listener,Context c)
	{
		// Blanking account_id on success is what makes isLoggedToYouTube return false; the cached
		// broadcast id is cleared too, so a later transition sends an empty id.
		String requestURL="http://"+getSelectedDevice().getIP()+"/cgi-bin/youtubelive.cgi?";
		requestURL+="&command=deauthorize";
		requestURL+="&session="+getSelectedDevice().getSession();

		JsonObjectRequest youTubeLogout=new JsonObjectRequest(requestURL, null,
				new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {

						if(response.toString().contains("ok"))
						{
							updateSelectedDeviceSettings(null,"VideoStreamer.Settings.Primary.YouTubeLive.broadcast_id");
							updateSelectedDeviceSettings(null,"VideoStreamer.Settings.Primary.YouTubeLive.broadcast_name");
							updateSelectedDeviceSettings(null,"VideoStreamer.Settings.Primary.YouTubeLive.full_name");
							updateSelectedDeviceSettings(null,"VideoStreamer.Settings.Primary.YouTubeLive.account_id");
							updateSelectedDeviceSettings(null,"VideoStreamer.Settings.Primary.YouTubeLive.username");

							if(listener!=null)
							{
								listener.LogoutToPlatformSuccessfull();
							}
						}
						else
						{
							Log.e(TAG,"logoutFromYouTubeLive Failed: "+response.toString());
							if(listener!=null)
							{
								listener.LogoutToPlatformFailed();
							}
						}
					}},
					 new Response.ErrorListener() {

						@Override
						public void onErrorResponse(VolleyError error) {
							Log.e(TAG,"logoutFromYouTubeLive Error: "+error.getMessage()+" "+error.getLocalizedMessage()+"  "+error.toString());
							if(listener!=null)
							{
								listener.LogoutToPlatformFailed();
							}
						}
						
					});
		
		youTubeLogout.setRetryPolicy( new DefaultRetryPolicy(20*1000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)); 
		getRequestQueue(c).add(youTubeLogout); 
	}

	public static void transitionYouTubeLive2LiveMode(final SettingsPlatformListener listener,Context c)
	{
		String requestURL="http://"+getSelectedDevice().getIP()+"/cgi-bin/youtubelive.cgi?";
		requestURL+="&part=id";
		requestURL+="&broadcastStatus=live";
		// The broadcast id comes from the settings cache, so it must have been fetched or set
		// through updateSelectedDeviceSettings before this call.
		requestURL+="&id="+getSelectedDeviceSettingsForApiTree("VideoStreamer.Settings.Primary.YouTubeLive.broadcast_id");
		requestURL+="&command=transition_live_broadcasts";
		requestURL+="&session="+getSelectedDevice().getSession();
		Log.e(TAG,"transitionYouTubeLive2LiveMode URL "+requestURL);
		JsonObjectRequest youTubeTransition=new JsonObjectRequest(requestURL, null,
				new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {
						Log.e("","transitionYouTubeLive2LiveMode response: "+response.toString());
						// Any reply that does not contain the text error is treated as a
						// successful switch to live.
						if(response.toString().contains("error"))
						{
							if(listener!=null)
							{
								listener.YouTubeTransition2LiveModeFailure();
							}
						}
						else
						{
							if(listener!=null)
							{
								listener.YouTubeTransition2LiveModeSuccess();
							}
						}
					}},
					 new Response.ErrorListener() {

						@Override
						public void onErrorResponse(VolleyError error) {
							Log.e(TAG,"logoutFromYouTubeLive Error: "+error.getMessage()+" "+error.getLocalizedMessage()+"  "+error.toString());
							if(listener!=null)
							{
								listener.YouTubeTransition2LiveModeFailure();
							}
						}
						
					});
		
		youTubeTransition.setRetryPolicy( new DefaultRetryPolicy(20*1000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)); 
		getRequestQueue(c).add(youTubeTransition); 
	}
	
	// *************************************************************************
	// *************************************************************************
	// ** Twitch methods *******************************************************
	
	public static boolean isLoggedToTwich()
	{
		// Same rule as the other platforms: a non-empty cached Twitch username means logged in.
		String userName=getSelectedDeviceSettingsForApiTree("VideoStreamer.Settings.Primary.Twitch.username");
		boolean loginValid=!(userName.equals("")) ;
		return loginValid ;
	}
	
	/**
	 * Same flow as the Ustream and Livestream logins, against twitch.cgi. On success the cached
	 * username makes isLoggedToTwich true.
	 */
	public static void loginToTwitch(final String userName, final String password, final SettingsPlatformListener listener, Context c)
	{
		if(userName==null || password==null)
		{
			Log.e(TAG,"loginToTwitch: Wrong parameters userName:"+userName+"password:"+(password==null?"null":"***"));
			if(listener!=null)
			{
				listener.LoginToPlatformFailed();
			}
		}
		
		String requestURL="http://"+getSelectedDevice().getIP()+"/cgi-bin/twitch.cgi?";
		requestURL+="&username="+Uri.encode(userName);
		requestURL+="&password="+Uri.encode(password);
		requestURL+="&command=get_access_token";
		requestURL+="&session="+getSelectedDevice().getSession();
		Log.e(TAG,"loginToLivestream: "+requestURL.replace("&password="+Uri.encode(password), "&password=***"));

		JsonObjectRequest twitchLogin=new JsonObjectRequest(requestURL, null,
				new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {
						Log.e(TAG,"loginToTwitch Response : "+response.toString());
						if(response.toString().contains("access_token"))
						{
							updateSelectedDeviceSettings(userName,"VideoStreamer.Settings.Primary.Twitch.username");
							
							if(listener!=null)
							{
								listener.LoginToPlatformSuccessfull();
							}
						}
						else
						{
							if(listener!=null)
							{
								listener.LoginToPlatformFailed();
							}
						}
					}},
					 new Response.ErrorListener() {

						@Override
						public void onErrorResponse(VolleyError error) {
							Log.e(TAG,"loginToTwitch Error: "+error.getMessage()+" "+error.getLocalizedMessage()+"  "+error.toString());
							if(listener!=null)
							{
								listener.LoginToPlatformFailed();
							}
						}
					});
		
		twitchLogin.setRetryPolicy( new DefaultRetryPolicy(20*1000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)); 
		getRequestQueue(c).add(twitchLogin); 
	}
	
	public static void logoutToTwitch(final SettingsPlatformListener listener,Context c)
	{
		String requestURL="http://"+getSelectedDevice().getIP()+"/cgi-bin/twitch.cgi?";
		requestURL+="&command=deauthorize";
		requestURL+="&session="+getSelectedDevice().getSession();

		JsonObjectRequest twitchLogout=new JsonObjectRequest(requestURL, null,
				new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {

						// Success blanks the username, account_id and display_name, three fields
						// compared with the five cleared for Ustream and Livestream.
						if(response.toString().contains("ok"))
						{
							updateSelectedDeviceSettings(null,"VideoStreamer.Settings.Primary.Twitch.username");
							updateSelectedDeviceSettings(null,"VideoStreamer.Settings.Primary.Twitch.account_id");
							updateSelectedDeviceSettings(null,"VideoStreamer.Settings.Primary.Twitch.display_name");
							
							if(listener!=null)
							{
								listener.LogoutToPlatformSuccessfull();
							}
						}
						else
						{
							Log.e(TAG,"logoutToTwitch Failed: "+response.toString());
							if(listener!=null)
							{
								listener.LogoutToPlatformFailed();
							}
						}
					}},
					 new Response.ErrorListener() {

						@Override
						public void onErrorResponse(VolleyError error) {
							Log.e(TAG,"logoutToTwitch Error: "+error.getMessage()+" "+error.getLocalizedMessage()+"  "+error.toString());
							if(listener!=null)
							{
								listener.LogoutToPlatformFailed();
							}
						}
					});
		
		twitchLogout.setRetryPolicy( new DefaultRetryPolicy(20*1000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)); 
		getRequestQueue(c).add(twitchLogout); 
	}
	
	// *************************************************************************
	// *************************************************************************
	// ** RTMP methods *********************************************************
	
	public static boolean isLoggedToRTMP()
	{
		// Only the cached username is checked. This class sends no RTMP login or logout request,
		// so the value is set only through the settings cache.
		String userName=getSelectedDeviceSettingsForApiTree("VideoStreamer.Settings.Primary.RTMP.username");
		boolean loginValid=!(userName.equals("")) ;
		return loginValid ;
	}
	
	// *************************************************************************
	// *************************************************************************
	// ** General methods ******************************************************
	public static boolean hasConnectivity()
	{
		// Reads the cached uplink state, ignoring case. provider, connected and internet count as
		// connected; an empty or any other value counts as offline.
		String deviceUpLink=SettingsManager.getSelectedDeviceSettingsForApiTree("Network.CurrentSettings.uplink");
		return ( deviceUpLink.equalsIgnoreCase("provider") || 
				deviceUpLink.equalsIgnoreCase("connected") ||
				deviceUpLink.equalsIgnoreCase("internet"));
	}
	
	/**
	 * Base64.DEFAULT wraps long output and ends it with a line feed, which
	 * applySelectedDeviceSettings strips when sending. UTF-8 is a charset every Java runtime must
	 * support, so the catch is not expected to run; a null argument throws.
	 */
	public static String encodeB64Password(String data2Encode)
	{
		byte [] data;
		String base64="";
		try {
			data=data2Encode.getBytes("UTF-8");
			base64 = Base64.encodeToString(data,Base64.DEFAULT);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		return base64;
	}
	
	/**
	 * Android's Base64.decode skips line feeds, so output from encodeB64Password decodes back to
	 * the original text. Malformed input throws IllegalArgumentException, which is not caught
	 * here.
	 */
	public static String decodeB64Password(String base64)
	{
		String decodedBase64="";
		try {
			byte [] decodedBytes = Base64.decode(base64, Base64.DEFAULT);
			decodedBase64 = new String(decodedBytes, "UTF-8");	
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		return decodedBase64;
		
	}

	// *************************************************************************
	// *************************************************************************
	// ** Private utilities  ***************************************************
	
	private static void decodeJsonResponse (JSONObject response, String apiTree ) throws JSONException
	{
        // Walks the reply depth-first and builds a dotted prefix from nested object names. A
        // string under value is stored at the prefix itself; other string members go to
        // prefix.key, except type, default, choices and all-digit keys. For example
        // {"Audio":{"gain":{"value":"5","type":"int"}}} caches Audio.gain = 5. Numbers, booleans
        // and arrays are ignored.
        Iterator<?> keys = response.keys();

        while( keys.hasNext() ){
            String key = (String)keys.next();
            Object object = response.get(key);
            if ( object instanceof JSONObject ) 
            {
            	// At the top level the prefix is empty, so the child prefix is the key alone
            	// rather than one that starts with a dot.
            	if(apiTree.length()>0)
            	{
                    decodeJsonResponse((JSONObject)object,apiTree+"."+key);
            	}
            	else
            	{
                    decodeJsonResponse((JSONObject)object,key);	
            	}  
            }
            else if (object instanceof String)
            {
            	if(key.equals("value"))
            	{
            		updateSelectedDeviceSettings(object.toString(),apiTree);
            	}
            	else if(!(key.equals("type") || key.equals("default") || key.equals("choices")) )
            	{
            		// All-digit keys such as 0 or 12 are skipped. Because the prefix is empty at
            		// the top level, a top-level string member such as {"result":"ok"} is cached
            		// under .result.
            		if(isNotInteger(key))
            		{
            			updateSelectedDeviceSettings(object.toString(),apiTree+"."+key);
            		}            		
            	}
            }
        }
    }
	
	/**
	 * Returns true at the first non-digit, so 12 gives false while a1 and -1 give true. An empty
	 * string has no characters and gives false, so an empty key is skipped. Character.isDigit also
	 * accepts non-ASCII digits.
	 */
	private static boolean isNotInteger(String str) {
	    int size = str.length();

	    for (int i = 0; i < size; i++) {
	        if ( !Character.isDigit(str.charAt(i)))
	        {
	        	return true;
	        }   
	    }
	    return false;
	}
	
	/**
	 * Bubble sort by name, ignoring case, in place; passes repeat until one makes no swap, and
	 * equal names keep their order. Example: beta, Alpha, alpha becomes Alpha, alpha, beta after
	 * the first pass, and the second pass swaps nothing and stops. Lists of zero or one element
	 * end after one pass.
	 */
	private static void sortChannelsBubble(List<PlatformChannel> list)
	{
	    boolean flag = true;
	    PlatformChannel temp ;
	    while(flag)
	    {
	            flag= false;    //set flag to false awaiting a possible swap
	            for(int j=0;  j < list.size() -1;  j++ )
	            {                       
	                   if( list.get(j).getName().compareToIgnoreCase(list.get(j+1).getName())>0)
	                   {                
	                           temp = list.get(j);                //swap elements
	                           list.set(j,list.get(j+1));
	                           list.set(j+1, temp);
	                           flag = true;              //shows a swap occurred 
	                  } 
	            } 
	      } 
	}
	
	// *************************************************************************
	// *************************************************************************
	// ** App interface methods ************************************************
	
	public static void saveImageOnSDCard(Bitmap image)
	{
		if(image!=null)
		{
			// The name is stamped to the second, so two snapshots taken in the same second write
			// to the same file and the later one replaces the earlier.
			String currentDateandTime = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
			String filename="VidiU_SnapShot_"+currentDateandTime+".png";
			File sd=Environment.getExternalStorageDirectory();
			File dest = new File(sd,"/Pictures/"+filename);
			Log.e("", "Saving Snapshot : "+sd.getAbsolutePath()+"/"+filename);
			
			try {

			    // The Pictures folder is not created here. If it is missing or storage is not
			    // writable, opening the stream throws and the error is only logged.
			    FileOutputStream out = new FileOutputStream(dest);
			    // PNG is lossless, so the quality value 90 does not change the output.
			    image.compress(Bitmap.CompressFormat.PNG, 90, out);
			    out.flush();
			    out.close();

			} catch (Exception e) {
				e.printStackTrace();
				Log.e(TAG,"saveImageOnSDCard exception");
			}
		}
		else
		{
			Log.e(TAG,"saveImageOnSDCard error: Image can't be null");
		}
		
	}
	
	public static void getUpdateusbModemPresets(final USBPresetListener listener,final String action,final String url,final String signature,Context c)
	{
		// action: presets, update or check; url and signature are optional
		String requestURL="http://"+getSelectedDevice().getIP()+"/api/system?";
		requestURL+="&session="+getSelectedDevice().getSession();
		requestURL+="&command=modem";
		requestURL+="&action="+action;
		// url and signature are each added only when non-null and are percent-encoded, unlike
		// action, which goes into the URL as given.
		if(url!=null)
		{
			requestURL+="&url="+Uri.encode(url);
		}
		if(signature!=null)
		{
			requestURL+="&sign="+Uri.encode(signature);	
		}
		
		
		// The action is checked only after the URL has been built. An unknown action reports
		// USBPresetActionFailed, the only place that callback is used.
		if(action.equals("presets") || action.equals("update") || action.equals("check"))
		{		
			JsonObjectRequest modemPresetsRequest=new JsonObjectRequest(requestURL, null,
					new Response.Listener<JSONObject>() {

						@Override
						public void onResponse(JSONObject response) {
												
							// The success branches call the listener without a null check, so a
							// listener is required even though the error path accepts null.
							if(action.equals("presets"))
							{
								// parsePresets never throws, so a malformed reply yields an empty
								// or partial list that is still reported as success.
								listener.USBPresetLoadingSuccess(parsePresets(response));
							}
							else if(action.equals("update"))
							{
								try {
									if(response.getString("result").equalsIgnoreCase("success"))
									{
										listener.USBPresetActionSuccess();
									}
									else
									{
										listener.USBPresetLoadingFailed();
									}
									
								} catch (JSONException e) {
									listener.USBPresetLoadingFailed();
								}
								
							}
							if(action.equals("check"))
							{
								try {
									if(response.getString("result").equalsIgnoreCase("success"))
									{
										// latest reports null for both values. upgrade reports the
										// url and sign from the reply, which match the url and
										// signature parameters of an update call. Any other status
										// produces no callback.
										if(response.getString("status").equalsIgnoreCase("latest"))
										{
											listener.USBPResetCheckResult(null, null);
										}
										else if(response.getString("status").equalsIgnoreCase("upgrade"))
										{
											listener.USBPResetCheckResult(response.getString("url"),response.getString("sign"));
										}
									}
									else
									{
										listener.USBPresetLoadingFailed();
									}
									
								} catch (JSONException e) {
									listener.USBPresetLoadingFailed();
								}
							}
						}},
						 new Response.ErrorListener() {

							@Override
							public void onErrorResponse(VolleyError error) {
								Log.e(TAG,"loadUstreamChannel Error: "+error.getMessage()+" "+error.getLocalizedMessage()+"  "+error.toString());
								if(listener!=null)
								{
									listener.USBPresetLoadingFailed();
								}
							}
					});
			
			modemPresetsRequest.setRetryPolicy( new DefaultRetryPolicy(20*1000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)); 
			getRequestQueue(c).add(modemPresetsRequest); 
		}
		else
		{
			Log.e(TAG,"Wrong action for getusbModemPresets");
			if(listener!=null)
			{
				listener.USBPresetActionFailed();
			}
		}

	}
	
	public static String updateUSBPresets(String url, String signature)
	{
		return "";
	}
	
	//Wifi settings
	public static String scan(final String mode, final WifiScannerListener listener, Context c)
	{
		// Returns an empty string on every path; results arrive only through the listener. A null
		// mode is logged and returns without calling it.
		String requestURL="";
		if(mode!=null)
		{
			requestURL="http://"+getSelectedDevice().getIP()+"/cgi-bin/scan.cgi?";
			requestURL+="&format=json";
			requestURL+="&scan="+mode;
			requestURL+="&session="+getSelectedDevice().getSession();
		}

		else
		{
			Log.e(TAG, "mode can't be null");
			return "";
		}
			
		
		JsonObjectRequest scanWifiRequest=new JsonObjectRequest(requestURL,
				null,
				new Response.Listener<JSONObject>() {
			

					@Override
					public void onResponse(JSONObject response) {
						// With no listener, the reply is ignored entirely.
						if(listener!=null) {
							List<ScannedWifiAP> wifiList=new ArrayList<ScannedWifiAP>();
							Log.e(TAG," Response: "+response.toString());
							
							try {
								// AP holds a count in number and one entry per index keyed by its
								// decimal text, so a number of 2 reads entries 0 and 1. A count of
								// zero or less gives an empty list, which is still reported as
								// success.
								JSONObject AP=response.getJSONObject("AP");
								String number=AP.getString("number");
								    
								
								if(Integer.parseInt(number)>0)
								{
									for(int i=0;i<Integer.parseInt(number);i++)
									{
										JSONObject wifiAP=AP.getJSONObject(""+i);
										
										ScannedWifiAP scannedWifi=new ScannedWifiAP(wifiAP.getString("ssid"), wifiAP.getString("bssid"), wifiAP.getString("quality"), wifiAP.getString("channel"), wifiAP.getString("security"));
										wifiList.add(scannedWifi);
									}
									    
								}
							}
							catch (JSONException e) {
								e.printStackTrace();
								listener.WifiScannFailed("scan Failed "+e.getMessage());
								return;
							}
								listener.WifiScannSuccess(wifiList);
							}
						}},
						 new Response.ErrorListener() {

							@Override
							public void onErrorResponse(VolleyError error) {
								if(listener!=null)
								{
									listener.WifiScannFailed("scan scan Failed onErrorResponse");
								}
							}
						});
			
			scanWifiRequest.setRetryPolicy( new DefaultRetryPolicy(20*1000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)); 
			getRequestQueue(c).add(scanWifiRequest); 
			
		
		return "";
	}
	
	
	/**
	 * Iterates the names under presets and keeps a preset that has no hidden flag or whose flag
	 * equals false in any letter case. Only the name and carrier are filled; the other constructor
	 * slots get empty strings. A JSON error returns the presets collected so far, and a reply
	 * without presets returns an empty list.
	 */
	private static List<USBModemPreset> parsePresets(JSONObject response)
	{
		List<USBModemPreset> USBModemPresetList=new ArrayList<USBModemPreset>();
		
		try {
			JSONObject jsonObject=response.getJSONObject("presets");
			
			Iterator<?> iterator = jsonObject.keys();
			
			while(iterator.hasNext())
			{
		        String objectName = iterator.next().toString();
		        JSONObject jsonObject1=response.getJSONObject("presets").getJSONObject(objectName);
		        if(!jsonObject1.has("hidden"))
		        {
		        	// An absent hidden flag is recorded as false, while a present one keeps its
		        	// original text, which may differ in letter case.
		        	USBModemPresetList.add(new USBModemPreset(objectName, "false", "", "", "", "", jsonObject1.getString("carrier"), "",""));
		        }
		        else if(jsonObject1.getString("hidden").equalsIgnoreCase("false"))
		        {
		        	USBModemPresetList.add(new USBModemPreset(objectName, jsonObject1.getString("hidden"), "", "", "", "", jsonObject1.getString("carrier"), "",""));
		        }
		    }	
			return USBModemPresetList;
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return USBModemPresetList;
	}
	
	public static boolean isBroadcasting() {
		
		// Reads only the cache, so the result reflects the last settings fetch. connected, Live
		// and stopping count as broadcasting; every other value, including starting, Ready and an
		// empty cache, returns false.
		String bStatus=getSelectedDeviceSettingsForApiTree("VideoStreamer.Status.Broadcast.status");
		
		if(bStatus.equalsIgnoreCase("connected") || bStatus.equalsIgnoreCase("Live") || bStatus.equalsIgnoreCase("stopping"))
		{
			return true;
		}
		else if(bStatus.equalsIgnoreCase("closed") || bStatus.equalsIgnoreCase("Ready") || bStatus.equalsIgnoreCase("stopped") || bStatus.equalsIgnoreCase("starting"))
		{
			return false;
		}
		else
			return false;
	}
	
	/**
	 * Shared by settings fetch and update. Success fires only after the reply has been flattened
	 * into the cache, so it is safe to read the cache in the callback.
	 */
	public interface SettingsListener 
	{
		public void requestSettingsSuccessfully();
		public void requestSettingsFailed();
	}
	
	/**
	 * Ustream sends one LoadChannelSuccessfull. Livestream sends two LoadChannelSuccessfull calls
	 * followed by LoadChannelFinished. YouTube sends only LoadChannelFinished.
	 */
	public interface SettingsChannelListener 
	{
		public void LoadChannelSuccessfull(List<PlatformChannel> listChannels);
		public void LoadChannelFailed();
		public void LoadChannelFinished(List<PlatformChannel> listChannels);//when all channels are loaded
	}
	
	/**
	 * Shared by all streaming platforms. Several YouTube calls report transport errors through
	 * LoginToPlatformFailed rather than their own failure callbacks.
	 */
	public interface SettingsPlatformListener 
	{
		public void LoginToPlatformSuccessfull();
		public void LoginToPlatformFailed();
		public void LogoutToPlatformSuccessfull();
		public void LogoutToPlatformFailed();
		public void YouTubeCodeReceived(String code);
		public void YouTubeAccessTokenReceived(String code);
		public void YouTubeAuthorizationReceived();
		public void YouTubeAuthorizationDenied();
		public void YouTubeAccessTokenFailed();
		public void YouTubeTransition2LiveModeSuccess();
		public void YouTubeTransition2LiveModeFailure();
	}
	
	/**
	 * Replies and transport failures for all three actions use USBPresetLoadingFailed;
	 * USBPresetActionFailed is reserved for an unknown action.
	 */
	public interface USBPresetListener
	{
		public void USBPresetLoadingSuccess(List<USBModemPreset> USBModemPresetList);
		public void USBPresetLoadingFailed();
		public void USBPresetActionSuccess();
		public void USBPresetActionFailed();
		/**
		 * Both arguments are null when the device reports its presets as already latest.
		 */
		public void USBPResetCheckResult(String url,String sign);
	}
	
	public interface WifiScannerListener 
	{
		public void WifiScannSuccess(List<ScannedWifiAP> wifiList);
		/**
		 * The reason is free text: either the message of a JSON error or a fixed transport-failure
		 * string.
		 */
		public void WifiScannFailed(String reason);
	}
	
	public interface SystemStatusListener 
	{
		/**
		 * The map's keys are exactly the twelve status field names read from the reply's status
		 * object.
		 */
		public void requestSystemStatusSuccessfully(Map<String,String> systemStatusValues);
		public void requestSystemStatusFailed();
	}

	public interface RebootListener 
	{
		public void rebootSuccess();
		public void rebootfailed(String reason);
	}

	/**
	 * factoryResetfailed is only called on transport errors and always with the text
	 * onErrorResponse; any reply body counts as success.
	 */
	public interface FactoryResetListener
	{
		public void factoryResetsuccess();
		public void factoryResetfailed(String reason);
	}

	
}
