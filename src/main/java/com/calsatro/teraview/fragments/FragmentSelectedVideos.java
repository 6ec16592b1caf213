/*
 * Shows a panel of selected-device slots (a name and an image each) with reset and play buttons,
 * sized to the screen and driven by static lists on ActivityBrowserDevices. onCreateView picks a
 * wide or phone layout, may lower the shared numberMaxDevices to 2, removes slot rows past that
 * limit and blanks the remaining slots. onStart then calls refreshUI, which enables the buttons
 * only when something is selected and fills each slot by matching the selected device's IP against
 * the discovered device list. The click handlers cast getActivity() to ActivityBrowserDevices, so
 * the fragment must be hosted by that activity.
 */
package com.calsatro.teraview.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calsatro.terabrowser.CalsatroDevice;
import com.calsatro.teraview.R;
import com.calsatro.teraview.activities.ActivityBrowserDevices;

public class FragmentSelectedVideos extends Fragment {

    private Button resetButton;
    private Button playButton;

    public FragmentSelectedVideos() {

    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // The physical size in inches is only logged. The layout choice below uses raw pixel
        // counts, not these values.
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) inflater.getContext().getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(metrics);
        if (metrics.xdpi < metrics.ydpi) {
            float panelWidthPixel = metrics.widthPixels;
            float panelWidthInch = panelWidthPixel / metrics.xdpi;
            Log.e("TEST W", panelWidthInch + "");
        } else {
            float panelHeightPixel = metrics.heightPixels;
            float panelHeightInch = panelHeightPixel / metrics.ydpi;
            Log.e("TEST H", panelHeightInch + "");
        }

        View view = null;

        // Both dimensions must be strictly above 1080 pixels for the wide layout. A 1080x1920
        // screen fails, because 1080 is not greater than 1080, so it gets the phone layout.
        if (metrics.widthPixels > 1080 && metrics.heightPixels > 1080) {
            view = inflater.inflate(R.layout.fragment_selected_devices, container, false);
        } else {
            view = inflater.inflate(R.layout.fragment_selected_devices_phone, container, false);
            // This writes the static limit shared with the activity, so every later loop here and
            // in the host sees at most 2 slots. Nothing in this class raises it again.
            if (ActivityBrowserDevices.numberMaxDevices > 2){
                ActivityBrowserDevices.numberMaxDevices = 2;
            }
        }

        resetButton = (Button) view.findViewById(R.id.fragment_selectdevices_reset_button);
        playButton = (Button) view.findViewById(R.id.fragment_selectdevices_play_button);
        // Listeners need the buttons found just above. Rows are pruned before the slots are
        // blanked, and both steps stop at numberMaxDevices, so the ids that get looked up belong
        // to rows that are kept.
        listenerResetButton();
        listenerPlayButton();
        removeUnusedLineDevice(view);
        resetLayoutDevices(view);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
        // refreshUI looks views up through getActivity(), so it runs once the fragment's view is
        // part of the activity's hierarchy rather than in onCreateView.
        refreshUI();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Blanks the name and image of slots 1 through numberMaxDevices. Slots above 4 match no case
     * and are skipped, and a limit of 0 or less does nothing.
     */
    private void resetLayoutDevices(View view) {
        for (int i = 1; i <= ActivityBrowserDevices.numberMaxDevices; i++) {
            switch (i) {
                case 1: {
                    TextView deviceNameTextView = (TextView) view.findViewById(R.id.fragment_selectedVideos_devicename1);
                    deviceNameTextView.setText("");
                    ImageView deviceImageView = (ImageView) view.findViewById(R.id.fragment_selectedVideos_deviceimage1);
                    deviceImageView.setImageBitmap(null);
                    break;
                }
                case 2: {
                    TextView deviceNameTextView = (TextView) view.findViewById(R.id.fragment_selectedVideos_devicename2);
                    deviceNameTextView.setText("");
                    ImageView deviceImageView = (ImageView) view.findViewById(R.id.fragment_selectedVideos_deviceimage2);
                    deviceImageView.setImageBitmap(null);
                    break;
                }
                case 3: {
                    TextView deviceNameTextView = (TextView) view.findViewById(R.id.fragment_selectedVideos_devicename3);
                    deviceNameTextView.setText("");
                    ImageView deviceImageView = (ImageView) view.findViewById(R.id.fragment_selectedVideos_deviceimage3);
                    deviceImageView.setImageBitmap(null);
                    break;
                }
                case 4: {
                    TextView deviceNameTextView = (TextView) view.findViewById(R.id.fragment_selectedVideos_devicename4);
                    deviceNameTextView.setText("");
                    ImageView deviceImageView = (ImageView) view.findViewById(R.id.fragment_selectedVideos_deviceimage4);
                    deviceImageView.setImageBitmap(null);
                    break;
                }
            }
        }
    }

    /**
     * Slot row 1 is always kept. With a limit of 2, rows 3 and 4 are removed. A limit of 4 or more
     * removes nothing, and a layout without the main container skips the step.
     */
    private void removeUnusedLineDevice(View view) {
        LinearLayout mainLinearLayout = (LinearLayout) view.findViewById(R.id.fragment_selected_main_videos_Layout);
        if (mainLinearLayout != null) {
            LinearLayout linearLayoutDevice2 = (LinearLayout) mainLinearLayout.findViewById(R.id.fragment_selectedVideos_Layout2);
            LinearLayout linearLayoutDevice3 = (LinearLayout) mainLinearLayout.findViewById(R.id.fragment_selectedVideos_Layout3);
            LinearLayout linearLayoutDevice4 = (LinearLayout) mainLinearLayout.findViewById(R.id.fragment_selectedVideos_Layout4);
            if (ActivityBrowserDevices.numberMaxDevices == 1) {
                mainLinearLayout.removeView(linearLayoutDevice2);
                mainLinearLayout.removeView(linearLayoutDevice3);
                mainLinearLayout.removeView(linearLayoutDevice4);
            } else if (ActivityBrowserDevices.numberMaxDevices == 2) {
                mainLinearLayout.removeView(linearLayoutDevice3);
                mainLinearLayout.removeView(linearLayoutDevice4);
            } else if (ActivityBrowserDevices.numberMaxDevices == 3) {
                mainLinearLayout.removeView(linearLayoutDevice4);
            }
        }
    }

    private void listenerResetButton() {
        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the shared list before refreshing disables both buttons and shows
                // placeholders here. The host's grid is then redrawn from the same emptied list.
                ActivityBrowserDevices.listSelectedDevices.clear();
                refreshUI();
                ((ActivityBrowserDevices) getActivity()).refreshGridView();
            }
        });
    }

    private void listenerPlayButton() {
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((ActivityBrowserDevices) getActivity()).playVideos();
            }
        });
    }

    /**
     * Public so the host activity can redraw this panel after changing the selection.
     */
    public void refreshUI() {
        if (ActivityBrowserDevices.listSelectedDevices != null && ActivityBrowserDevices.listSelectedDevices.size() > 0) {
            resetButton.setEnabled(true);
            playButton.setEnabled(true);
        } else {
            resetButton.setEnabled(false);
            playButton.setEnabled(false);
        }
        // Indexes 0 to 2 map to slots 1 to 3, and every index from 3 up falls into the slot 4
        // branch.
        for (int index = 0; index < ActivityBrowserDevices.numberMaxDevices; index++) {
            TextView deviceTextView = null;
            ImageView deviceImageView = null;
            if (index == 0) {
                deviceTextView = (TextView) getActivity().findViewById(R.id.fragment_selectedVideos_devicename1);
                deviceImageView = (ImageView) getActivity().findViewById(R.id.fragment_selectedVideos_deviceimage1);
            } else if (index == 1) {
                deviceTextView = (TextView) getActivity().findViewById(R.id.fragment_selectedVideos_devicename2);
                deviceImageView = (ImageView) getActivity().findViewById(R.id.fragment_selectedVideos_deviceimage2);
            } else if (index == 2) {
                deviceTextView = (TextView) getActivity().findViewById(R.id.fragment_selectedVideos_devicename3);
                deviceImageView = (ImageView) getActivity().findViewById(R.id.fragment_selectedVideos_deviceimage3);
            } else {
                deviceTextView = (TextView) getActivity().findViewById(R.id.fragment_selectedVideos_devicename4);
                deviceImageView = (ImageView) getActivity().findViewById(R.id.fragment_selectedVideos_deviceimage4);
            }
            // Slots past the end of the selection show the placeholder drawable. For example, with
            // a limit of 2 and one device selected, slot 1 shows that device and slot 2 shows
            // no_device_selected.
            CalsatroDevice tdDevice = getSelectedDeviceForIndex(index);
            if (tdDevice == null) {
                deviceTextView.setText("");
                deviceImageView.setImageResource(R.drawable.no_device_selected);
            } else {
                deviceTextView.setText(tdDevice.getName());
                deviceImageView.setImageBitmap(tdDevice.getSnapShot());
            }
        }
    }

    /**
     * Returns the entry from listDevices whose IP equals that of the selection entry at this
     * index, so the name and snapshot shown come from the discovered list. It returns null when
     * the index is past the selection or no IP matches, and the first match wins when IPs repeat.
     */
    private CalsatroDevice getSelectedDeviceForIndex(int index) {
        if (ActivityBrowserDevices.listSelectedDevices.size() > index) {
            String deviceIP = ActivityBrowserDevices.listSelectedDevices.get(index).getIP();

            for (int i = 0; i < ActivityBrowserDevices.listDevices.size(); i++) {
                CalsatroDevice device = ActivityBrowserDevices.listDevices.get(i);
                // Null-safe comparison: a null IP matches only a device whose IP is also null.
                if (deviceIP == null ? device.getIP() == null : deviceIP.equals(device.getIP())) {
                    return device;
                }
            }
        }
        return null;
    }
}
