// Stand-in for the Google User Messaging Platform (consent) SDK (README): the consent service is not rebuilt; no consent is required and there is no form.
package com.google.android.ump;

import android.app.Activity;

public interface ConsentForm {
    void show(Activity activity, OnConsentFormDismissedListener listener);

    interface OnConsentFormDismissedListener {
        void onConsentFormDismissed(FormError error);
    }
}
