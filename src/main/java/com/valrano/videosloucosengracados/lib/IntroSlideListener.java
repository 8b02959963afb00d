package com.valrano.videosloucosengracados.lib;

/**
 * Implemented by the activity that hosts the intro slides; the slides hand their buttons on to it.
 */
public interface IntroSlideListener {

    void onMoveSlide(int slide);

    void onSignInGoogleApi();

    void onLaunchHomeScreen();
}
