/*
 * Stand-in for AdMob's AdRequest (com.google.android.gms.ads), which can't be had here: an ad
 * service is not rebuilt. No ad is requested from anywhere.
 */
package com.google.android.gms.ads;

public class AdRequest {

    public static class Builder {

        public Builder addTestDevice(String deviceId) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
