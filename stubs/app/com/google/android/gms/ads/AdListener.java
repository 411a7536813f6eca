// Stand-in for the Google Mobile Ads SDK, which no registry serves: no ad event is ever reported.
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdClosed() {
    }
}
