/* Stand-in for Google Mobile Ads' ad listener, which can't be had here: each callback does nothing. */
package com.google.android.gms.ads;

public class AdListener {
    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdClosed() {
    }
}
