/* Stand-in for Google Mobile Ads' banner view, which can't be had here: an empty view that takes a request. */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {
    private AdRequest request;

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Stores the request; the real AdView fetches a banner.
     */
    public void loadAd(AdRequest request) {
        this.request = request;
    }
}
