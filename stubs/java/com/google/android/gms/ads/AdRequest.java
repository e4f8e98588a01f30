// Stand-in for the Google Mobile Ads SDK (README): the ad service is not rebuilt; it answers "no fill".
package com.google.android.gms.ads;

public class AdRequest {
    public static class Builder {
        /**
         * The timeout is ignored here; the SDK applies it to the request.
         */
        public Builder setHttpTimeoutMillis(int millis) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
