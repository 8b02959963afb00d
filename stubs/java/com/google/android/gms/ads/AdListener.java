/*
 * Stand-in for AdMob's AdListener (com.google.android.gms.ads), which can't be had here: an ad
 * service is not rebuilt.
 */
package com.google.android.gms.ads;

public abstract class AdListener {

    /** Called when the user has closed a shown interstitial. */
    public void onAdClosed() {
    }
}
