/*
 * Checks that the splash AnimacijaActivity ignores back, opens MainActivity only after its
 * animation ends, and finishes itself. The shared check runs twice, once with AppOpenAd.fill left
 * false and once with it set true, and both runs must end with exactly one MainActivity start.
 */
package com.mivazo.radio.bosna;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;

import com.google.android.gms.ads.appopen.AppOpenAd;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class SplashTest {

    /**
     * fill is static, so it is reset after every test; otherwise a filled ad would carry into the
     * next test.
     */
    @After
    public void noAd() {
        AppOpenAd.fill = false;
    }

    private static void opensMainActivityAfterAnimation() throws Exception {
        AnimacijaActivity splash = Robolectric.buildActivity(AnimacijaActivity.class).setup().get();
        ShadowActivity shadow = shadowOf(splash);
        // Back is consumed, because onKeyDown returns true, and the splash keeps running.
        assertTrue(splash.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertFalse(splash.isFinishing());
        // the animation takes 4.6 s; nothing opens before it ends
        assertFalse(AppHost.waitFor(() -> shadow.peekNextStartedActivity() != null, 3500));
        assertTrue(AppHost.waitFor(() -> shadow.peekNextStartedActivity() != null, 8000));
        Intent next = shadow.getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
        // Only one activity is started, even when an ad was shown.
        assertEquals(null, shadow.getNextStartedActivity());
    }

    @Test
    public void withoutAdOpensMainActivity() throws Exception {
        opensMainActivityAfterAnimation();
    }

    @Test
    public void shownAdOpensMainActivityOnceClosed() throws Exception {
        AppOpenAd.fill = true;
        opensMainActivityAfterAnimation();
    }
}
