// Stand-in for the Google User Messaging Platform (consent) SDK (README): the consent service is not rebuilt; no consent is required and there is no form.
package com.google.android.ump;

public class ConsentRequestParameters {
    public static class Builder {
        /**
         * Ignored here; the SDK sends the flag with its request.
         */
        public Builder setTagForUnderAgeOfConsent(boolean underAge) {
            return this;
        }

        public ConsentRequestParameters build() {
            return new ConsentRequestParameters();
        }
    }
}
