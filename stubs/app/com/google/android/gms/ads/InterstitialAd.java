// Stand-in for the Google Mobile Ads SDK, which no registry serves: an interstitial that never loads or shows.
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    /** The listener is never called, as no ad loads or closes. */
    public void setAdListener(AdListener adListener) {
    }

    /** Loads nothing and tells the listener nothing. */
    public void loadAd(AdRequest request) {
    }

    /** No ad is ever loaded. */
    public boolean isLoaded() {
        return false;
    }

    /** Shows nothing. */
    public void show() {
    }
}
