/*
 * First intro slide: inflates its layout and, when the start button is tapped, asks the host
 * activity to move the intro to slide 1.
 */
package com.valrano.videosloucosengracados.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;

import com.valrano.videosloucosengracados.R;
import com.valrano.videosloucosengracados.lib.IntroSlideListener;

/**
 * Fragment to show the view of first slide of Introduction.
 */
public class SlideIntroBemVindoFragment extends Fragment {

    private IntroSlideListener listener;
    private Button btnComecar;


    // View
    public View rootView;

    public SlideIntroBemVindoFragment() {
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

        // Get the view from welcome_slide1.xml
        rootView = inflater.inflate(R.layout.welcome_slide1, container, false);
        // The host activity must implement IntroSlideListener; otherwise this cast throws when the
        // view is created.
        listener = (IntroSlideListener) getActivity();

        btnComecar = rootView.findViewById(R.id.btn_comecar);
        btnComecar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Slide to next slide
                listener.onMoveSlide(1);
            }
        });

        return rootView;
    }

}
