/*
 * Intro slide with two choices for the host activity: the Google image starts sign-in and the text
 * link skips sign-in and opens the home screen. Both go through IntroSlideListener.
 */
package com.valrano.videosloucosengracados.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.valrano.videosloucosengracados.R;
import com.valrano.videosloucosengracados.lib.IntroSlideListener;

/**
 * Fragment to show the view of third slide of Introduction.
 */
public class SlideIntroDoisFragment extends Fragment {

    private static final String TAG = "SlideIntroDois";
    private IntroSlideListener listener;
    private ImageView btnGoogleInApi;
    private TextView naoQueroLogar;


    // View
    public View rootView;

    public SlideIntroDoisFragment() {
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

        // Get the view from welcome_slide3.xml
        rootView = inflater.inflate(R.layout.welcome_slide3, container, false);
        // The host activity must implement IntroSlideListener; otherwise this cast throws when the
        // view is created.
        listener = (IntroSlideListener) getActivity();

        btnGoogleInApi = rootView.findViewById(R.id.login_google);
        btnGoogleInApi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The sign-in flow itself runs in the host activity; this fragment only forwards
                // the tap.
                listener.onSignInGoogleApi();
            }
        });

        naoQueroLogar = rootView.findViewById(R.id.nao_quero_login);
        naoQueroLogar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Skips sign-in and goes straight to the home screen.
                listener.onLaunchHomeScreen();
            }
        });

        return rootView;
    }
}
