/*
 * Raises the alarm: posts a high-priority, ongoing notification whose tap or full-screen intent
 * opens MainActivity with the isAlarmIntent extra, sets the music stream to a stored percentage of
 * its maximum, and starts a looping ringtone. The broadcast path uses channel "updates" and id
 * 9570, while showAlarmNotification, being static, can also be called directly with another
 * channel and id.
 */
package com.mivazo.radio.bosna;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

public class AlarmBroadcastReceiver extends BroadcastReceiver {
    /**
     * Static so other code can stop the ringing after this receiver instance is gone; each alarm
     * releases the previous player, which stops its ringing, before it replaces the reference.
     */
    public static MediaPlayer alarmPlayer;

    /**
     * From Android O a notification can only post to an existing channel, so one is created with
     * high importance and the app name as its label; earlier versions skip this step.
     */
    private static void createChannel(Context context, String channelCode) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel notificationChannel = new NotificationChannel(channelCode, context.getString(R.string.app_name), importance);
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(notificationChannel);
        }
    }
    @Override
    public void onReceive(Context context, Intent intent) {
        // A fixed notification id means a second alarm replaces the first notification instead of
        // stacking another.
        showAlarmNotification(context, "updates", 9570);
    }

    public static void showAlarmNotification(Context context, String channelID, int notificationID) {
        createChannel(context, channelID);

        // Opet kreiramo i startujemo activity
        Intent app = new Intent(context, MainActivity.class);

        // da znamo da je otvoreno iz alarma
        app.putExtra("isAlarmIntent", true);
        app.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The notification id doubles as the request code, and FLAG_UPDATE_CURRENT makes a
        // matching earlier PendingIntent carry this intent's extras; from M it is also immutable.
        PendingIntent appIntent = PendingIntent.getActivity(context, notificationID, app, Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_UPDATE_CURRENT + PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelID)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ikona_96))
                .setSmallIcon(R.mipmap.antena2d_logo)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(context.getString(R.string.meni_alarm))
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setContentIntent(appIntent)
                .setFullScreenIntent(appIntent, true)
                .setOngoing(true)
                .setAutoCancel(false);

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        notificationManager.notify(notificationID, builder.build());

        // volume
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        SharedPreferences prefs = context.getApplicationContext()
                .getSharedPreferences(
                        context.getApplicationContext().getPackageName() + "_preferences",
                        Context.MODE_PRIVATE);

        // Scales the stored percentage, 100 by default, to the stream's range with integer
        // division: a maximum of 15 and a setting of 60 gives 15 * 60 / 100 = 9, while 33 gives
        // 495 / 100 = 4.
        int alarmLevel = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * prefs.getInt("JacinaZaAlarm", 100) / 100;
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, alarmLevel, 0);

        // Releasing the previous player first stops an earlier alarm that may still be looping.
        if (alarmPlayer != null)
            alarmPlayer.release();

        alarmPlayer = MediaPlayer.create(context.getApplicationContext(), R.raw.alarm_clock_ringing);
        // If the ringtone cannot start, the exception is swallowed and the notification still
        // stands without sound.
        try {
            alarmPlayer.setLooping(true);
            alarmPlayer.start();
        }
        catch (Exception err)
        {
        }
    }
}
