package com.valrano.videosloucosengracados.lib;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.valrano.videosloucosengracados.R;

/**
 * The interstitial shown before playing: Utils.preparePlay asks showInterstitial() first, and
 * when an ad is shown, closing it plays (Utils.playNow).
 */
public class Ads {

    private static InterstitialAd mInterstitialAd;
    private static int countRequestAds;

    /*
    Define listener to InterstitialAd and then load a new ad. It is made with the context of the
    first play, which Utils.preparePlay has just stored.
    */
    private static void prepareInterstitialAd() {
        mInterstitialAd = new InterstitialAd(Utils.preparePlayContext.getApplicationContext());
        mInterstitialAd.setAdUnitId(Utils.preparePlayContext.getString(R.string.banner_ad_interstitial_unit_id));
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                requestNewInterstitial();
                Utils.playNow();
            }
        });
        requestNewInterstitial();
    }

    private static void requestNewInterstitial() {
        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB")
                .build();
        mInterstitialAd.loadAd(adRequest);
    }

    /**
     * Counts every play; on every fourth one the ad is shown if it is loaded. True means the
     * caller must not play now, because onAdClosed plays.
     */
    public static boolean showInterstitial() {
        if (mInterstitialAd == null) {
            prepareInterstitialAd();
        }

        countRequestAds++;
        if (countRequestAds % 4 == 0 && mInterstitialAd.isLoaded()) {
            mInterstitialAd.show();
            return true;
        }
        return false;
    }
}
