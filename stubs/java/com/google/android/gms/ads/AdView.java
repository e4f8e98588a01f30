// Stand-in for the Google Mobile Ads SDK (README): the ad service is not rebuilt; it answers "no fill".
package com.google.android.gms.ads;

import android.content.Context;

public final class AdView extends BaseAdView {
    public AdView(Context context) {
        super(context);
    }
}
