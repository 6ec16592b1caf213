/*
 * Builds the player title bar, whose settings, snapshot and orientation buttons forward clicks to
 * the hosting ActivityPlayers. Whether the orientation button exists depends on how many devices
 * are in ActivityBrowserDevices' shared selection list when the view is created.
 */
package com.calsatro.teraview.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.calsatro.teraview.R;
import com.calsatro.teraview.activities.ActivityBrowserDevices;
import com.calsatro.teraview.activities.ActivityPlayers;

public class FragmentTitlebarPlayers extends Fragment {

    public FragmentTitlebarPlayers() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_title_bar_players, container, false);

        Button snapshotButton = (Button) view.findViewById(R.id.fragment_title_bar_players_snapshot);
        Button orientationButton = (Button) view.findViewById(R.id.fragment_title_bar_players_orientation);
        Button settings = (Button) view.findViewById(R.id.fragment_title_bar_players_settings);

        settings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((ActivityPlayers) getActivity()).presentSettings();
            }
        });

        snapshotButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((ActivityPlayers) getActivity()).clickOnSnapshotButton();
            }
        });

        // With zero or one selected device the arrangement button is taken out of the layout, so
        // it gets no listener. The count is read only here, so a later change in the selection
        // does not add or remove the button.
        if (ActivityBrowserDevices.listSelectedDevices.size() <= 1) {
            LinearLayout linearLayout = (LinearLayout) view.findViewById(R.id.fragment_title_bar_players_linear_layout);
            linearLayout.removeView(orientationButton);
        } else {
            orientationButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((ActivityPlayers) getActivity()).changeArrangementState();
                }
            });
        }

        return view;
    }
}
