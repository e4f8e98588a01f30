// Stand-in for the Google Mobile Ads SDK (README): the ad service is not rebuilt; it answers "no fill".
package com.google.android.gms.ads;

/**
 * Keeps only the code; the SDK's AdError also carries a message and a domain.
 */
public class AdError {
    private final int code;

    public AdError(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
