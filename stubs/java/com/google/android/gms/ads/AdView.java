// Stand-in for the Google Mobile Ads SDK (README): the ad service is not rebuilt; it answers "no fill".
package com.google.android.gms.ads;

import android.content.Context;
import android.widget.FrameLayout;

/** An empty banner: it never gets an ad, so its listener is never told of one. */
public final class AdView extends FrameLayout {
    public AdView(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdSize(AdSize adSize) {
    }

    public void setAdListener(AdListener listener) {
    }

    /**
     * Does nothing, so no callback runs; the SDK requests an ad and reports the result.
     */
    public void loadAd(AdRequest request) {
    }
}
