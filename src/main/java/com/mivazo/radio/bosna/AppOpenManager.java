package com.mivazo.radio.bosna;

import android.os.Handler;
import android.os.Looper;

import androidx.lifecycle.LifecycleObserver;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.appopen.AppOpenAd;

/**
 * Loads one app open ad for AnimacijaActivity and routes every outcome back to opening
 * MainActivity.
 */
public class AppOpenManager implements LifecycleObserver {

    private final AnimacijaActivity activity;
    private AppOpenAd appOpenAd = null;
    public boolean isShowingAd = false;
    /**
     * Set on load or show failure but never read here.
     */
    public boolean didShowAd = false;

    private AppOpenAd.AppOpenAdLoadCallback loadCallback;

    public Handler handler = new Handler(Looper.getMainLooper());

    /** Constructor. */
    public AppOpenManager(AnimacijaActivity activity) {
        this.activity = activity;
    }

    /** Request an ad, display the ad if one is returned. */
    public void loadAd() {
        // Do not load ad if there is an unused ad or one is already loading.
        if (isAdLoaded()) {
            return;
        }
        loadCallback =
                new AppOpenAd.AppOpenAdLoadCallback() {



                    @Override
                    public void onAdLoaded(AppOpenAd ad) {
                        handleLoadedAd(ad);
                    }

                    public void handleLoadedAd(AppOpenAd ad) {
                        appOpenAd = ad;

                        // ovim sinhronizujemo da se prikaze reklama pri runOnUiThread OnCreate dole koliko god dugo trajao onCreate
                        activity.waitForAdThenShow();
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        // Handle the error.

                        didShowAd = true;

                        // Load failure still opens MainActivity once the animation is done.
                        activity.waitForAnimationThenOpen();
                    }
                };

        AdRequest request = new AdRequest.Builder()
                .setHttpTimeoutMillis(15 * 1000) // u msec
                .build();
        AppOpenAd.load(
                activity, "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX", request, loadCallback);



        // if no ad has loaded by then, go straight to MainActivity
        handler.postDelayed(
                new Runnable() {
                    @Override
                    public void run() {

                        try {

                            // If an ad did load, navigation is left to the show callbacks instead.
                            if (!isAdLoaded())
                                activity.openMainActivity();
                        } catch (Exception err) {
                        }
                    }
                },
                (15000) + 1000);
    }

    /** Check if ad exists and can be shown. */
    public boolean isAdLoaded() {
        return appOpenAd != null;
    }

    /** Shows the ad if one isn't already showing. */
    public void showAdIfReady() {
        // If the app open ad is already showing, do not show the ad again.
        if (isShowingAd) {
            return;
        }

        // If the app open ad is not available yet, there is nothing to show.
        if (!isAdLoaded()) {
            return;
        }

        FullScreenContentCallback fullScreenContentCallback =
                new FullScreenContentCallback() {
                    @Override
                    public void onAdDismissedFullScreenContent() {
                        // Set the reference to null so isAdLoaded() returns false.
                        AppOpenManager.this.appOpenAd = null;
                        isShowingAd = false;

                        // Dismissal clears the ad so isAdLoaded is false, then proceeds to
                        // MainActivity.
                        activity.waitForAnimationThenOpen();
                    }

                    @Override
                    public void onAdFailedToShowFullScreenContent(AdError adError) {
                        didShowAd = true;

                        activity.waitForAnimationThenOpen();
                    }

                    @Override
                    public void onAdShowedFullScreenContent() {
                        // Set when the ad appears, so a second showAdIfReady call is ignored.
                        isShowingAd = true;
                    }
                };

        appOpenAd.setFullScreenContentCallback(fullScreenContentCallback);
        appOpenAd.show(activity);
    }


}
