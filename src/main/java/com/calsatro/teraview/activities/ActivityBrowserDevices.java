/*
 * Lists the devices a CalsatroBrowser finds on the network in a grid and lets the user pick up to
 * numberMaxDevices of them for playback. While the activity is visible, a chain of DiscoveryTask
 * runs polls the browser every two seconds. Each round copies the browser's devices into the
 * static listDevices, drops selected devices that have disappeared, and redraws the grid. Every
 * other round it also requests missing snapshots, and each round refreshes the selected-videos
 * fragment. Tapping a cell toggles its selection. Selecting a device in TDS mode starts a login,
 * then a settings request, with a progress dialog shown until the settings callbacks dismiss it.
 */
package com.calsatro.teraview.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.calsatro.terabrowser.CalsatroBrowser;
import com.calsatro.terabrowser.CalsatroDevice;
import com.calsatro.terabrowser.settings.LoginToDevice;
import com.calsatro.terabrowser.settings.SettingsManager;
import com.calsatro.teraview.R;
import com.calsatro.teraview.fragments.FragmentSelectedVideos;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ActivityBrowserDevices extends Activity implements LoginToDevice.LoginListener,
		SettingsManager.SettingsListener {

	/**
	 * Backing list of the grid adapter, whose constructor hands this exact object to ArrayAdapter.
	 * It must therefore be refilled in place, never reassigned, while the adapter lives.
	 */
	public static List<CalsatroDevice> listDevices;
	/**
	 * Devices the user has picked, at most numberMaxDevices of them. Selection checks match
	 * devices by IP, but the visibility pruning matches them by name.
	 */
	public static List<CalsatroDevice> listSelectedDevices;
	public static int numberMaxDevices;
	private DeviceListAdapter adapter;
	private GridView gridView;
	
	private DiscoveryTask discoveryTask;
	private String[] filters = { "Cube", "Bond", "Case", "Clip" };

	CalsatroBrowser browser;
	/**
	 * Flipped on every discovery round, so snapshot loading runs on alternate rounds only, roughly
	 * every four seconds given the two-second sleep.
	 */
	private Boolean reloadSnapshot = true;
	/**
	 * Progress dialog shown while logging in. It is dismissed by requestSettingsFailed or
	 * requestSettingsSuccessfully.
	 */
	Dialog dialog;

	Context context = this;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set before any tap can reach the grid listener, which uses it as the selection cap.
		numberMaxDevices = determineNbOfDevicesCanBePlay();
		setContentView(R.layout.activity_browserdevices);
		
		browser = new CalsatroBrowser(getApplicationContext(), filters);
		// Both lists must exist before the adapter is built on the next lines, because the adapter
		// captures listDevices in its constructor.
		listDevices = new ArrayList<CalsatroDevice>();
		listSelectedDevices = new ArrayList<CalsatroDevice>();
		adapter = new DeviceListAdapter(this, R.layout.calsatro_devices_list_item);

		gridView = (GridView) findViewById(R.id.gridviewDevices);
		gridView.setAdapter(adapter);
		setListenersOnGridView();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_browser_devices, menu);
		
		//Get the version name of the Application
		if(menu.size()>1) {
			PackageInfo pInfo = null;
			try {
				 pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			// Only when the menu has more than one item is the first item's title replaced with
			// the installed version name.
			MenuItem versionApp = menu.getItem(0);
			versionApp.setTitle("Version: "+pInfo.versionName);
			
		}
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	protected void onStart() {
		// Starting discovery here and cancelling it in onStop keeps polling tied to the activity
		// being visible.
		initDiscovery();
		super.onStart();
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onStop() {
		// Cancelling makes doInBackground skip publishProgress. AsyncTask then calls onCancelled
		// instead of onPostExecute, so no successor task is started and the chain stops.
		discoveryTask.cancel(true);
		super.onStop();
	}
	
	@Override
	protected void onDestroy(){
		if (browser != null) {
			browser.close();
		}
		super.onDestroy();
	}
	
	private int determineNbOfDevicesCanBePlay() {
		// Four players only when the heap limit is above 384 MB

		StringBuffer sb = new StringBuffer();
		sb.append("abi: ").append(Build.CPU_ABI).append("\n");
		if (new File("/proc/cpuinfo").exists()) {
			try {
				BufferedReader br = new BufferedReader(new FileReader(new File(
						"/proc/cpuinfo")));
				String aLine;
				while ((aLine = br.readLine()) != null) {
					sb.append(aLine + "\n");
				}
				if (br != null) {
					br.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		Log.e("JORDAN : ", "Max memory: " + Runtime.getRuntime().maxMemory());
		// 384 * 1024^2 is 402,653,184 bytes. A 512 MB heap limit yields 4 players and a 256 MB
		// limit yields 1.
		if (Runtime.getRuntime().maxMemory() > 384 * Math.pow(1024, 2))
			return 4;
		else
			return 1;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.bar_info_button_tutorial:
			Intent i = new Intent(this, ActivityTutorialVideo.class);
			startActivity(i);
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	//#region Discovery
	
	private void initDiscovery() {
		// The thread pool executor keeps the two-second sleep from blocking other AsyncTasks on
		// the default serial executor. The stored reference is what onStop cancels.
		discoveryTask = (DiscoveryTask) new DiscoveryTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	
	//#endregion
	
	/**
	 * Fill the local list with the devices found by the browser
	 */
	private void copyDevices2LocalList() {
		// Clearing and refilling keeps the same list object, so the adapter sees the new devices
		// after notifyDataSetChanged.
		listDevices.clear();
		listDevices.addAll(browser.getCalsatroDevices());
	}

	/**
	 * Check if the selected devices are still visible on the network, remove
	 * those whose name is no longer in the device list
	 */
	private void checkIfSelectedDevicesStillVisible() {

		// Walking backwards means remove(index) shifts only elements that were already checked.
		// For example, with three selected devices, removing index 2 leaves indexes 0 and 1
		// untouched.
		for (int index = listSelectedDevices.size() - 1; index >= 0; index--) {
			Boolean deviceStillVisible = false;
			CalsatroDevice selectedDevice = listSelectedDevices.get(index);

			for (int j = 0; j < listDevices.size(); j++) {
				if (selectedDevice.getName().equals(listDevices.get(j).getName())) {
					deviceStillVisible = true;
					break;
				}
			}
			if (!deviceStillVisible) {
				listSelectedDevices.remove(index);
			}
		}
	}

	//#region Devices listView management
	
	private void setListenersOnGridView() {
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View v, int position,
					long arg3) {
				if (listDevices.size() <= position && position < 0) {
					Log.e("ERROR", "wrong index:" + position + "For max index:"
							+ listDevices.size());
					return;
				}
				// check if in selected device
				CalsatroDevice device = listDevices.get(position);
				if (device != null) {
					// Tapping an already-selected device deselects it. Otherwise the device is
					// added only while below the cap, and a tap on a full selection changes
					// nothing.
					if (checkIfDeviceIsAlreadySelected(device)) {
						listSelectedDevices.remove(device);
						setCellToSelected(false, v);
					} else {
						if (listSelectedDevices.size() < numberMaxDevices) {
							listSelectedDevices.add(device);
							setCellToSelected(true, v);
							
							// Login in to change settings
							if (device.isTDSModeEnabled()) {
								LoginToDevice.startLogin(ActivityBrowserDevices
										.this, device, null);
								dialog = ProgressDialog.show(context, "", "Logging in",
										true);
							}
						}
					}
					// Runs after every tap, so the fragment mirrors listSelectedDevices.
					updateSelectedDevicesFragment();
				}
			}
		});
	}

	private boolean checkIfDeviceIsAlreadySelected(CalsatroDevice device) {
		for (int i = 0; i < listSelectedDevices.size(); i++) {
			CalsatroDevice selectedDevice = listSelectedDevices.get(i);
			if (selectedDevice.getIP().equals(device.getIP())) {
				return true;
			}
		}
		return false;
	}
	
	private void setCellToSelected(boolean selected, View cell) {
		ImageView state = (ImageView) cell
				.findViewById(R.id.calsatro_device_list_item_state);
		if (selected) {
			cell.setBackgroundResource(R.color.green_color);
			state.setImageResource(R.drawable.check_green);
		} else {
			cell.setBackgroundResource(R.color.black_color);
			state.setImageResource(R.drawable.check_gray);
		}
	}
	
	//#endregion

	private void updateSelectedDevicesFragment() {
		FragmentSelectedVideos selectedVideosController = (FragmentSelectedVideos)getFragmentManager().findFragmentById(R.id.fragmentSelectedVideos);
		// The lookup yields null when the current layout has no fragmentSelectedVideos container,
		// and then nothing is refreshed.
		if(selectedVideosController != null) {
			selectedVideosController.refreshUI();
		}
	}
	
	private void updateSnapshot() {
		if (reloadSnapshot) {
			for (int index = 0; index < listDevices.size(); index++) {
				CalsatroDevice device = listDevices.get(index);
				// The placeholder is assigned before the asynchronous load. The device then no
				// longer reads as missing a snapshot, so later rounds don't request it again.
				if (device.getSnapShot() == null) {
					device.setSnapShot(BitmapFactory.decodeResource(
							getResources(), R.drawable.no_video_background));
					device.loadSnapShot(this, null);
				}
			}
		}
		reloadSnapshot = !reloadSnapshot;
	}

	public void refreshGridView() {
		adapter.notifyDataSetChanged();
		// Re-setting the adapter makes the grid rebuild its cells, not just rebind them.
		gridView.setAdapter(adapter);
	}

	public void playVideos() {
		Intent intent = new Intent(this, ActivityPlayers.class);
		startActivity(intent);
	}

	@SuppressWarnings("unchecked")
	public class DiscoveryTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			// Give the browser time to discover devices
			SystemClock.sleep(2000);
			if (!isCancelled())
				publishProgress();
			return null;
		}

		@Override
		protected void onProgressUpdate(Void... item) {

			// update list of devices
			copyDevices2LocalList();

			checkIfSelectedDevicesStillVisible();
			// Make sure we refresh the grid
			adapter.notifyDataSetChanged();
		}

		@Override
		protected void onPostExecute(Void v) {
			updateSnapshot();
			updateSelectedDevicesFragment();
			// Each finished round starts the next, and the field is updated so onStop cancels the
			// task that is currently running.
			discoveryTask = (DiscoveryTask) new DiscoveryTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}

		@Override
		protected void onCancelled() {
		}
	}

	private class DeviceListAdapter extends ArrayAdapter<CalsatroDevice> {

		private Context context;

		public DeviceListAdapter(Context context, int textViewResourceId) {
			super(context, textViewResourceId, listDevices);
			this.context = context;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			View cell = convertView;
			if (cell == null) {
				LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				cell = inflater
						.inflate(R.layout.calsatro_devices_list_item, null);
			}
			if (position < listDevices.size()) {
				CalsatroDevice device = listDevices.get(position);
				// The tag stores the cell's position so the info button can find its device later.
				cell.setTag(position);
				if (checkIfDeviceIsSelected(device)) {
					setSelectCell(true, cell);
				} else {
					setSelectCell(false, cell);
				}
				TextView name = (TextView) cell
						.findViewById(R.id.calsatro_device_list_item_name);
				ImageView snapshot = (ImageView) cell
						.findViewById(R.id.calsatro_device_list_item_snapshot);
				ImageView state = (ImageView) cell
						.findViewById(R.id.calsatro_device_list_item_state);
				Button infoButton = (Button) cell
						.findViewById(R.id.calsatro_device_info_button);

				infoButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// The cell is the button's grandparent in the item layout, so the tag set
						// on the cell is read from there.
						View parent = (View) v.getParent().getParent();
						showPopUpDetailDeviceForTag((Integer) parent.getTag());
					}
				});

				name.setText(device.getName());
				if (device.getSnapShot() != null) {
					snapshot.setImageBitmap(device.getSnapShot());
				} else {
					snapshot.setImageResource(R.drawable.no_video_background);
				}

				// A device missing a name or IP gets a warning icon. Otherwise it gets the gray
				// check, turned green when its IP matches a selected device.
				if (device.getName() == null || device.getIP() == null) {
					state.setImageResource(R.drawable.warning);
				} else {
					state.setImageResource(R.drawable.check_gray);
					if (listSelectedDevices == null)
						return cell;
					for (int i = 0; i < listSelectedDevices.size(); i++) {
						CalsatroDevice listdevice = listSelectedDevices.get(i);
						if (device.getIP().equals(listdevice.getIP())) {
							state.setImageResource(R.drawable.check_green);
							break;
						}
					}
				}
			} else {
				Log.e("UNEXPECTED", "No device found for this cell");
			}
			return cell;
		}

		public void showPopUpDetailDeviceForTag(int index) {
			CalsatroDevice device = null;
			// An out-of-range index leaves device null, which produces the "No device found"
			// dialog instead of the details.
			if (listDevices.size() > index) {
				device = listDevices.get(index);
			}

			final AlertDialog.Builder helpBuilder = new AlertDialog.Builder(
					new ContextThemeWrapper(context, R.style.AlertDialog));

			if (device == null) {
				helpBuilder.setMessage("No device found !");
				helpBuilder.setTitle("Could not display device details");
			} else {
				helpBuilder.setTitle(device.getName());
				View infoView = getLayoutInflater().inflate(
						R.layout.popup_device_info, null);
				helpBuilder.setView(infoView);

				TextView url = (TextView) infoView
						.findViewById(R.id.info_device_text_url);
				TextView ipAdress = (TextView) infoView
						.findViewById(R.id.info_device_text_ipadress);
				TextView serialNumber = (TextView) infoView
						.findViewById(R.id.info_device_text_serialnumber);
				TextView quickView = (TextView) infoView
						.findViewById(R.id.info_device_text_quickview);
				TextView model = (TextView) infoView
						.findViewById(R.id.info_device_text_model);
				TextView firmware = (TextView) infoView
						.findViewById(R.id.info_device_text_firmware);

				ipAdress.setText(device.getIP());
				// Serial number, model and firmware are read from the discovered service's
				// properties under the keys "sn", "mn" and "fw".
				serialNumber.setText(device.getServiceInfo()
						.getPropertyString("sn").toString());
				url.setText(device.getVideoURL());

				if (device.isQuickViewEnabled()) {
					quickView.setText("Enabled");
				} else {
					quickView.setText("Disabled");
				}

				model.setText(device.getServiceInfo()
						.getPropertyString("mn"));
				firmware.setText(device.getServiceInfo()
						.getPropertyString("fw"));

			}

			AlertDialog helpDialog = helpBuilder.create();
			helpDialog.show();
		}

		/**
		 * Matches by IP, like checkIfDeviceIsAlreadySelected.
		 */
		private boolean checkIfDeviceIsSelected(CalsatroDevice deviceCell) {
			for (int i = 0; i < listSelectedDevices.size(); i++) {
				CalsatroDevice device = listSelectedDevices.get(i);
				if (device.getIP().equals(deviceCell.getIP())) {
					return true;
				}
			}
			return false;
		}

		private void setSelectCell(boolean selected, View cell) {
			ImageView state = (ImageView) cell
					.findViewById(R.id.calsatro_device_list_item_state);
			if (selected) {
				cell.setBackgroundResource(R.color.green_color);
				state.setImageResource(R.drawable.check_green);
			} else {
				cell.setBackgroundResource(R.color.black_color);
				state.setImageResource(R.drawable.check_gray);
			}
		}
	}

	@Override
	public void loginFailed(String reason) {
	}
	@Override
	public void loginFailedWithWrongPassword(CalsatroDevice device) {
	}

	@Override
	public void loginSuccesfull(CalsatroDevice device, String response) {
		// Makes the logged-in device the settings manager's current device, then requests its
		// encoder bitrate with this activity as listener.
		SettingsManager.setSelectedDevice(device);
		SettingsManager.requestSettings(new String[] {"VideoEncoder.Settings.1.bitrate"}, this, context);
	}

	@Override
	public void requestSettingsFailed() {
		dialog.dismiss();
	}

	@Override
	public void requestSettingsSuccessfully() {
		Log.e("","SETTINGS UPDATED FOR "+SettingsManager.getSelectedDevice().getName());
		dialog.dismiss();
	}

	
}
