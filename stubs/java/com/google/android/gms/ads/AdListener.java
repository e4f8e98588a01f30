// Stand-in for the Google Mobile Ads SDK (README): the ad service is not rebuilt; it answers "no fill".
package com.google.android.gms.ads;

/**
 * Only onAdLoaded is declared; the SDK listener also has onAdFailedToLoad and others.
 */
public abstract class AdListener {
    public void onAdLoaded() {
    }
}
