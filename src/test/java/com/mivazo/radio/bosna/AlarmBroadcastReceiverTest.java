/*
 * Checks under Robolectric that an alarm broadcast does three things. It posts notification 9570,
 * whose full-screen intent opens MainActivity with isAlarmIntent set. It sets the music volume
 * from the stored JacinaZaAlarm value. It starts a looping player. A second alarm must end the
 * first player before the new one rings.
 */
package com.mivazo.radio.bosna;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class AlarmBroadcastReceiverTest {

    @Test
    public void alarmNotifiesRaisesVolumeAndRings() {
        Application app = RuntimeEnvironment.getApplication();
        // Every source gets a 1500 ms duration and no preparation delay, so the shadow player can
        // prepare and start at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1500, 0));
        // 50 is stored in the default preferences file; the volume check below expects half the
        // stream's maximum.
        app.getSharedPreferences(app.getPackageName() + "_preferences", Context.MODE_PRIVATE)
                .edit().putInt("JacinaZaAlarm", 50).commit();

        new AlarmBroadcastReceiver().onReceive(app, new Intent());

        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(9570);
        assertEquals(app.getString(R.string.meni_alarm), notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Intent opened = shadowOf(notification.fullScreenIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        assertTrue(opened.getBooleanExtra("isAlarmIntent", false));
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // Integer division, e.g. a maximum of 15 expects volume 7.
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 2, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertTrue(AlarmBroadcastReceiver.alarmPlayer.isLooping());
        assertTrue(AlarmBroadcastReceiver.alarmPlayer.isPlaying());

        // the next alarm stops the one still ringing, so one player rings and can be stopped
        MediaPlayer first = AlarmBroadcastReceiver.alarmPlayer;
        new AlarmBroadcastReceiver().onReceive(app, new Intent());
        // END is the state after release, so the earlier player was released rather than left
        // running.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
        assertTrue(AlarmBroadcastReceiver.alarmPlayer.isPlaying());
    }
}
