/*
 * Splash screen that plays a spin-in logo and a title fade, gathers ad consent, then loads an app
 * open ad through AppOpenManager and moves on to MainActivity. A background thread drives the
 * animation and sets animationDone about 4.6 seconds in; ad callbacks start poll threads that wait
 * for that flag before showing the ad or opening MainActivity. Each consent outcome leads to
 * appOpenManager.loadAd, whose own timer opens MainActivity after 16 seconds if no ad has loaded
 * by then.
 */
package com.mivazo.radio.bosna;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.ViewCompat;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.ump.ConsentForm;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;

public class AnimacijaActivity extends AppCompatActivity {

    /**
     * Set in onCreate before the consent update is requested; read again in the form callback to
     * decide whether the form must still be shown.
     */
    private ConsentInformation consentInfo;
    private ConsentForm consentForm;
    /**
     * Created in onCreate; every consent path and openMainActivity use it, so it must exist before
     * any consent callback runs.
     */
    private AppOpenManager appOpenManager;

    /**
     * Written by the animation thread and read by the waiting threads, hence volatile.
     */
    private volatile boolean animationDone = false;

    /**
     * Animates from the view's current rotation and scale to the given angle and full size,
     * slowing toward the end; the caller sets scale to 0 first, so the view grows from a point
     * while spinning.
     */
    public void animateSpinIn(View view, float angle, int duration) {
        view.bringToFront();

        ViewCompat.animate(view)
                .rotation(angle)
                .scaleX(1.0f)
                .scaleY(1.0f)
                .setInterpolator(new DecelerateInterpolator(1.8f))
                .setDuration(duration)
                .start();
    }

    public void openMainActivity() {

        // Setting isShowingAd makes showAdIfReady return early, and clearing the handler cancels
        // the pending 16-second fallback, so neither acts once MainActivity is launched.
        appOpenManager.isShowingAd = true;
        appOpenManager.handler.removeCallbacksAndMessages(null);
        Intent i = new Intent(AnimacijaActivity.this, MainActivity.class);
        // CLEAR_TOP reuses a running MainActivity, and finish removes the splash so back cannot
        // return to it.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
        finish();
    }

    // load the consent form; if consent is still required show it and load again after it is dismissed
    public void loadConsentForm() {

        UserMessagingPlatform.loadConsentForm(
                this,
                new UserMessagingPlatform.OnConsentFormLoadSuccessListener() {
                    @Override
                    public void onConsentFormLoadSuccess(ConsentForm consentForm) {

                        AnimacijaActivity.this.consentForm = consentForm;
                        // While consent is still required the form is shown; any other status goes
                        // straight to loading the ad.
                        if (consentInfo.getConsentStatus() == ConsentInformation.ConsentStatus.REQUIRED) {
                            // Dismissing the form, with or without an error, reloads it, so this
                            // repeats until the status is no longer REQUIRED.
                            consentForm.show(AnimacijaActivity.this, new ConsentForm.OnConsentFormDismissedListener() {
                                @Override
                                public void onConsentFormDismissed(FormError formError) {
                                    // form dismissed, check the consent again
                                    loadConsentForm();
                                }
                            });
                        } else {
                            appOpenManager.loadAd();
                        }
                    }
                },
                new UserMessagingPlatform.OnConsentFormLoadFailureListener() {

                    @Override
                    public void onConsentFormLoadFailure(FormError loadError) {
                        // Consent gathering failed.
                        appOpenManager.loadAd();
                    }
                });
    }

    // opens MainActivity once the animation has finished (checked for up to 10 seconds)
    public void waitForAnimationThenOpen() {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Sleeps before each check, so the earliest open is about one second after the
                // call; after ten checks without the flag the thread ends without opening
                // anything.
                for (int i = 0; i < 10; i++) {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException ignored) {
                    }
                    if (animationDone) {
                        AnimacijaActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // openMainActivity starts an activity and finishes this one, so it
                                // is posted to the UI thread.
                                openMainActivity();
                            }
                        });

                        break;
                    }
                }
            }
        });
        thread.start();
    }

    // shows the loaded ad once the animation has finished (checked for up to 10 seconds)
    public void waitForAdThenShow() {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Checks before sleeping, so an ad that loads after the animation is shown at
                // once; otherwise it waits about ten seconds and then gives up without showing it.
                for (int i = 0; i < 10; i++) {
                    if (animationDone) {
                        AnimacijaActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // showAdIfReady has no effect if openMainActivity already ran,
                                // because that set isShowingAd.
                                appOpenManager.showAdIfReady();
                            }
                        });

                        break;
                    }
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException ignored) {
                    }

                }
            }
        });
        thread.start();
    }

    /**
     * delay is used as the fade's duration in milliseconds, not as a wait before it.
     */
    public void fadeIn(View view, int delay) {
        view.bringToFront();
        ViewCompat.animate(view)
                .alpha(1f)
                .setDuration(delay)
                .start();
    }

    /**
     * Runs the splash sequence on a background thread so its sleeps don't block the UI, posting
     * each view change back to the UI thread.
     */
    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();

        // nakon toliko sekundi enable
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {

                // The views are only looked up here; every change to them is posted to the UI
                // thread.
                ImageView imageViewSpin = findViewById(R.id.imageViewAnimMeta);
                TextView textViewNaslov = findViewById(R.id.textViewNaslovMain);
                try {
                    Thread.sleep(100);
                } catch (InterruptedException ignored) {
                } // sacekaj malo, da ima vremena da se crta u tredu

                AnimacijaActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Scale 0 with alpha 1 makes the logo appear from a point as animateSpinIn
                        // grows it while turning two full circles over three seconds.
                        imageViewSpin.setScaleX(0);
                        imageViewSpin.setScaleY(0);
                        imageViewSpin.setAlpha(1f);
                        animateSpinIn(imageViewSpin, 360 * 2, 3000);
                    }
                });

                try {
                    Thread.sleep(2500);
                } catch (InterruptedException ignored) {
                }

                AnimacijaActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        fadeIn(textViewNaslov, 2000);
                    }
                });

                // This sleep lets the two-second title fade finish; animationDone is then set
                // about 4.6 s after the thread started (0.1 + 2.5 + 2.0), which is when the poll
                // threads may act, so changing any sleep shifts when the ad or MainActivity can
                // appear.
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException ignored) {
                }

                // animacija zavrsena
                animationDone = true;


            }
        });

        thread.start();

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The completion listener is empty; nothing here waits for initialization.
        MobileAds.initialize(
                this,
                new OnInitializationCompleteListener() {
                    @Override
                    public void onInitializationComplete(InitializationStatus initializationStatus) {}
                });

        // Create an AppOpenManager instance.
        appOpenManager = new AppOpenManager(this);

        setContentView(R.layout.activity_animacija);


        ConsentRequestParameters params = new ConsentRequestParameters.Builder().setTagForUnderAgeOfConsent(false).build();

        // consent info
        consentInfo = UserMessagingPlatform.getConsentInformation(AnimacijaActivity.this);
        // Success and failure both lead to loadAd, directly or after the consent form loop, once
        // the update answers.
        consentInfo.requestConsentInfoUpdate(
                this,
                params,
                new ConsentInformation.OnConsentInfoUpdateSuccessListener() {
                    @Override
                    public void onConsentInfoUpdateSuccess() {

                        // The consent information state was updated.

                        // You are ready to check if a form is available.
                        if (consentInfo.isConsentFormAvailable()) {
                            loadConsentForm();
                        } else {
                            appOpenManager.loadAd();
                        }

                    }
                },
                new ConsentInformation.OnConsentInfoUpdateFailureListener() {
                    @Override
                    public void onConsentInfoUpdateFailure(FormError requestConsentError) {
                        // Handle the error.
                        appOpenManager.loadAd();
                    }
                });

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The first back press is consumed so the splash cannot be left before it hands over; key
        // repeats fall through to the default handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
            // do nothing

            // onKeyDown returns true when an event has been consumed. True tells the system that the key event was handled here and no further handling by the system is needed.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
