/*
 * Browses one mDNS service type with JmDNS and forwards its events to a ServiceDiscoveryListener.
 * startDiscovery runs setUp on its own thread, which binds JmDNS to the phone's Wi-Fi address and
 * registers a listener. stopDiscovery closes JmDNS on another new thread. Resolved events of types
 * other than streams are filtered by model, while added and removed events always pass. The jmdns,
 * listener and type fields are shared by those threads and the JmDNS callbacks.
 */
package com.calsatro.terabrowser;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import java.io.IOException;
import java.net.InetAddress;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceListener;

/**
 * Wraps one JmDNS browser for one service type. initServiceDiscovery must run before
 * startDiscovery. setUp must have finished before ResolveService, since it uses jmdns; pause and
 * resume do nothing while jmdns does not exist.
 */
class ServiceDiscovery {

	private JmDNS jmdns = null;
	private ServiceListener listener = null;
	private String[] deviceFilters;
	private String type;
	private final String TAG = "DISCOVERY";
	private Runnable discoveryRunnable;
	private Runnable stopDiscoveryRunnable;
	private Thread discoveryThread;

	ServiceDiscovery() {
	}

	/**
	 * onServiceResolved receives only events that pass the model filter; the other two methods get
	 * every event.
	 */
	public interface ServiceDiscoveryListener {
		void onServiceResolved(ServiceEvent ev);
		void onServiceRemoved(ServiceEvent ev);
		void onServiceAdded(ServiceEvent ev);
	
	}

	public void initServiceDiscovery(final String[] filters, final Context context, final String serviceType, final ServiceDiscoveryListener myListener) {
		deviceFilters = filters;
		type = serviceType;
		// Captures the context and listener, so setUp can run later on the discovery thread.
		discoveryRunnable = new Runnable() {
			@Override
			public void run() {
				setUp(context, myListener);
			}
		};
		
		// Removes the listener, then unregisters and closes JmDNS; if setUp never created JmDNS,
		// it only logs.
		stopDiscoveryRunnable = new Runnable() {
			@Override
			public void run() {
				if (jmdns != null) {
					if (listener != null) {
						jmdns.removeServiceListener(type, listener);
					}
					jmdns.unregisterAllServices();
					try {
						jmdns.close();
					} catch (IOException e) {
						Log.e(TAG, "Error while stopping discovery");
						e.printStackTrace();
					}
				}
				Log.e(TAG, "Discovery Stopped");
			}
		};
	}

	private void setUp(Context context, final ServiceDiscoveryListener myListener) {

		try {

			WifiManager wifiManager = (WifiManager) context.getSystemService(android.content.Context.WIFI_SERVICE);
			WifiInfo wInfo = wifiManager.getConnectionInfo();

			// The Wi-Fi address is little-endian; convert it to network byte order
			int intaddr = wInfo.getIpAddress();
			byte[] byteaddr = new byte[] { (byte) (intaddr & 0xff), (byte) (intaddr >> 8 & 0xff), (byte) (intaddr >> 16 & 0xff),
					(byte) (intaddr >> 24 & 0xff) };
			InetAddress addr = InetAddress.getByAddress(byteaddr);
			jmdns = JmDNS.create(addr);
			listener = new ServiceListener() {

				@Override
				public void serviceResolved(ServiceEvent ev) {
					// Stream services are always passed on. Other types are passed on only when
					// their "mn" property exists and contains one of the filters.
					String model = ev.getInfo().getPropertyString("mn");
					if(type.equalsIgnoreCase("_tdstream._tcp.local.") || (model != null && deviceAllowed(model))){
						if(myListener != null){
						myListener.onServiceResolved(ev);
						}
					}

				}

				@Override
				public void serviceRemoved(ServiceEvent ev) {
					if(myListener != null){
					myListener.onServiceRemoved(ev);
					}

				}

				@Override
				public void serviceAdded(ServiceEvent event) {
					if(myListener != null){
						myListener.onServiceAdded(event);
					}
					// Every added service is asked to resolve, whether or not a listener exists.
					ResolveService(event.getName());
				}

			};
			jmdns.addServiceListener(type, this.listener);

		} catch (IOException e) {
			e.printStackTrace();

		}

	}
	
	public void ResolveService(String serviceName){
		jmdns.requestServiceInfo(type, serviceName);		
	}

	

	/**
	 * True when the model contains any filter; an empty filter array allows nothing.
	 */
	private boolean deviceAllowed(String model) {
		boolean allowed = false;
		for (String filter : deviceFilters) {
			if (model.contains(filter)) {
				allowed = true;
				break;
			}
		}
		return allowed;
	}

	/**
	 * At most one discovery thread exists; a call while one exists does nothing.
	 */
	public void startDiscovery() {
		if (discoveryThread == null) {
			Log.e(TAG, "Start Discovery");
			discoveryThread = new Thread(discoveryRunnable);
			discoveryThread.start();
		}
	}

	/**
	 * Needs a prior startDiscovery, since discoveryThread is used here. Clearing the field lets a
	 * later startDiscovery create a new thread and a new JmDNS.
	 */
	public void stopDiscovery() {
		Log.e(TAG, "Stopping Discovery");
		new Thread(stopDiscoveryRunnable).start();
		
		discoveryThread.interrupt();
		discoveryThread = null;
	}

	/**
	 * Keeps jmdns open and only detaches the listener; resumeDiscovery reattaches the same one.
	 */
	public void pauseDiscovery() {
		if (jmdns != null) jmdns.removeServiceListener(this.type, this.listener);
	}

	public void resumeDiscovery() {
		if (jmdns != null) jmdns.addServiceListener(this.type, this.listener);
	}

}
