/*
 * Intro slide with one start control, a TextView, that asks the host activity to open the home
 * screen.
 */
package com.valrano.videosloucosengracados.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.valrano.videosloucosengracados.R;
import com.valrano.videosloucosengracados.lib.IntroSlideListener;

/**
 * Fragment to show the view of second slide of Introduction.
 */
public class SlideIntroUmFragment extends Fragment {

    private TextView btnComecar;
    private IntroSlideListener listener;

    // View
    public View rootView;

    public SlideIntroUmFragment() {
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

        // Get the view from welcome_slide4.xml
        rootView = inflater.inflate(R.layout.welcome_slide4, container, false);
        // The host activity must implement IntroSlideListener; otherwise this cast throws when the
        // view is created.
        listener = (IntroSlideListener) getActivity();

        btnComecar = rootView.findViewById(R.id.btn_comecar);
        btnComecar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaves the intro directly rather than moving to another slide.
                listener.onLaunchHomeScreen();
            }
        });

        return rootView;
    }
}
