/*
 * Sends commands to the selected device's clip.cgi endpoint over HTTP GET with Volley: identify on
 * or off, stream switching, and a client count. Each request method builds a query string from the
 * IP and session of SettingsManager's selected device, wraps it in a StringRequest and adds it to
 * a queue from getRequestQueue. That queue is held in one static field, so starting any request
 * stops the queue of the request before it. Results and failures come back through
 * CLipHelperListener.
 */
package com.calsatro.terabrowser.helperClasses;

import android.content.Context;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.calsatro.terabrowser.CalsatroDevice;
import com.calsatro.terabrowser.settings.SettingsManager;

import org.json.JSONException;
import org.json.JSONObject;

public class ClipHelperClass
{
	private static final String TAG = "ClipHelperClass";
	
	/**
	 * Shared by every request method; non-null from the first getRequestQueue call until
	 * stopCurrentRequests clears it.
	 */
	private static RequestQueue requestQueue;
	
	/**
	 * Each call stops the stored queue and builds a new one, so every request gets its own queue
	 * and only the latest one runs.
	 */
	public static RequestQueue getRequestQueue(Context context)
	{
		if (requestQueue != null)
		{
			stopCurrentRequests();
		}
		
		requestQueue = Volley.newRequestQueue(context);
		return requestQueue;
	}
	
	/**
	 * True whenever a queue exists, not only while a request is pending: the field stays set after
	 * a request's callbacks run, until stopCurrentRequests is called.
	 */
	public static boolean isLoadindRequests()
	{
		return requestQueue != null;
	}
	
	/**
	 * Stops the queue's dispatchers and drops the reference, so the next getRequestQueue builds a
	 * fresh queue; with no queue it does nothing.
	 */
	public static void stopCurrentRequests()
	{
		if (requestQueue != null)
		{
			requestQueue.stop();
			requestQueue = null;
		}
	}
	
	/**
	 * The listener is cast to Context when the queue is built, so it must be a Context instance
	 * such as an Activity. Any action other than "on" or "off" is only logged: nothing is sent and
	 * no callback runs.
	 */
	public static void identifyStream(CalsatroDevice clip, final String action, final CLipHelperListener listener)
	{
		if (action.equals("on") || action.equals("off"))
		{
			String url = "http://" + SettingsManager.getSelectedDevice().getIP()  + "/cgi-bin/clip.cgi?";			
			url += "&action=" + action;
			url += "&command=identify";
			url += "&session=" + SettingsManager.getSelectedDevice().getSession();
			
			Log.e(TAG, url);
			
			StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
			        new Response.Listener<String>() 
			        {
			            @Override
			            public void onResponse(String response) 
			            {
			            	Log.e(TAG, response.toString());

			            	// Success reports back the action that was sent; the response body is
			            	// only logged.
			            	if (listener != null)
			        		{
			            		listener.onIdentifyActionStreamSuccess(action);
			        		}
			            }
			        }, new Response.ErrorListener() 
			        {
						@Override
						public void onErrorResponse(VolleyError error) 
						{
							Log.e(TAG, "Response FAILED " + error.getMessage() + " " + error.getLocalizedMessage());			         
			         
				            if (listener != null)
				    		{
				        		listener.onError(error.getMessage());
				    		}
						}
			        });

			// Get a RequestQueue
			RequestQueue queue = getRequestQueue((Context) listener);

			// Add the request to the RequestQueue.
			queue.add(stringRequest);
		}
		else
		{
			Log.e("", "Wrong action for identifyStream");
		}
	}

	/**
	 * Sends a stream switch and reports success as onIdentifyActionStreamSuccess("Switch"); c
	 * supplies the Context for the new queue.
	 */
	public static void switchStream(CalsatroDevice clip, String host, String port, final CLipHelperListener listener, Context c)
	{
		String url = "http://" + SettingsManager.getSelectedDevice().getIP()  + "/cgi-bin/clip.cgi?";			
		url += "&action=switch";
		url += "&command=stream";
		// Host and port are appended as given, and each is left out when null, so with both null
		// only action, command and session are sent.
		if (host != null)	
			url += "&host=" + host;
		if (port != null)	
			url += "&port=" + port;
		url += "&session=" + SettingsManager.getSelectedDevice().getSession();
		
		StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
		        new Response.Listener<String>() 
		        {
		            @Override
		            public void onResponse(String response) 
		            {
		            	Log.e(TAG, response.toString());

		            	if (listener != null)
		        		{
		            		listener.onIdentifyActionStreamSuccess("Switch");
		        		}
		            }
		        }, new Response.ErrorListener() 
		        {
				@Override
				public void onErrorResponse(VolleyError error) 
				{
					Log.e(TAG, "Response FAILED " + error.getMessage() + " " + error.getLocalizedMessage());			         
		         
		            if (listener != null)
		    		{
		        		listener.onError(error.getMessage());
		    		}
				}
		        });

		// Get a RequestQueue
		RequestQueue queue = getRequestQueue(c);

		// Add the request to the RequestQueue.
		queue.add(stringRequest);
	}
	
	public static void getStreamInfo(CalsatroDevice clip, final CLipHelperListener listener)
	{
		
	}
	
	/**
	 * Asks the device how many clients are on its network and passes the count on as a string.
	 */
	public static void getNumberOfClients(CalsatroDevice clip, final CLipHelperListener listener, Context c)
	{
		String url = "http://" + SettingsManager.getSelectedDevice().getIP()  + "/cgi-bin/clip.cgi?";			
		url += "&action=clients";
		url += "&command=network";
		url += "&session=" + SettingsManager.getSelectedDevice().getSession();
		
		StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
		        new Response.Listener<String>() 
		        {
		            @Override
		            public void onResponse(String response) 
		            {
		            	Log.e(TAG, response.toString());

		            	if (listener != null)
		        		{
		            		try
		            		{
		            			// The body must look like {"Clients":{"number":...}}; a non-JSON
		            			// body or a missing key throws JSONException and ends in
		            			// onError("JSONException"). getString converts a numeric value, so
		            			// {"Clients":{"number":3}} yields "3".
		            			JSONObject jsonObj = new JSONObject(response);
		            			
		            			listener.onClientsNumberRetreived(jsonObj.getJSONObject("Clients").getString("number"));
		            		}
		            		catch (JSONException e) 
		            		{
		            			if (listener != null)
		    		    		{
		            				listener.onError("JSONException");
		    		    		}
		            			
		            			e.printStackTrace();
		            		}
		            	}
		            }
		        }, new Response.ErrorListener() 
		        {
				@Override
				public void onErrorResponse(VolleyError error) 
				{
					Log.e(TAG, "Response FAILED " + error.getMessage() + " " + error.getLocalizedMessage());			         
		         
		            if (listener != null)
		    		{
		        		listener.onError(error.getMessage());
		    		}
				}
		        });

		// Get a RequestQueue
		RequestQueue queue = getRequestQueue(c);

		// Add the request to the RequestQueue.
		queue.add(stringRequest);
	}
	
	/**
	 * Volley runs these callbacks on the main thread. onError gets the VolleyError message, which
	 * can be null.
	 */
	public interface CLipHelperListener
	{
		public void onIdentifyActionStreamSuccess(String action);
		public void onClientsNumberRetreived(String clientsNumber);
		public void onError(String errorMessage);
	}
}
