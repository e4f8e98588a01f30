package com.mivazo.radio.bosna;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import java.util.List;

import o0.d1_2;
import o0.e2_2;
import o0.f1_2;
import o0.g1_2;
import o0.h2_2;
import o0.j0_2;
import o0.t1_2;
import o0.u0_2;
import o0.w0_2;
import o0.x_2;

import q0.d_2;

import r1.c_2;

import v0.u_2;

/**
 * Foreground service that owns the stream player and media session and exposes control through the
 * IPlayerService binder.
 */
public class PlayerService extends Service {
    u_2 player;
    // 1 = idle, 2 = buffering, 3 = ready
    public int playbackState = 1;
    /**
     * "korisnikStopirao" marks a user stop, "korisnikStartovao" a user start from the media
     * button, and empty means neither.
     */
    public String stopReason = "";
    public String nowPlaying = "";
    public Intent contentIntent = null;
    private MediaSessionCompat mediaSession;
    SharedPreferences prefs;
    private String stationName = "";
    private String stationUrl = "";

    j0_2 currentItem;

    g1_2.d_2 playerListener = new g1_2.d_2() {
        @Override
        public void A(boolean playWhenReady, int playbackState) {
            g1_2.d_2.super.A(playWhenReady, playbackState);
        }

        @Override
        public void B(boolean isPlaying) {
            g1_2.d_2.super.B(isPlaying);
        }

        @Override
        public void C(int repeatMode) {
            g1_2.d_2.super.C(repeatMode);
        }

        @Override
        public void E(g1_2.b_2 availableCommands) {
            g1_2.d_2.super.E(availableCommands);
        }

        @Override
        public void F(g1_2 player, g1_2.c_2 events) {
            // Events 4 and 5 are playback state and play-when-ready changes; when the player
            // reaches idle (1), the notification drops to stand-by.
            if (events.a(4) || events.a(5)) {
                playbackState = player.W();
                if (playbackState == 1)
                    stopPlayback(false);
            }
        }

        @Override
        public void I(j0_2 mediaItem, int reason) {
            g1_2.d_2.super.I(mediaItem, reason);
        }

        @Override
        public void K(d1_2 mediaMetadata) {
            g1_2.d_2.super.K(mediaMetadata);
        }

        @Override
        public void M(boolean isLoading) {
            g1_2.d_2.super.M(isLoading);
        }

        @Override
        public void N() {
            g1_2.d_2.super.N();
        }

        @Override
        public void P(x_2 error) {
            g1_2.d_2.super.P(error);
        }

        @Override
        public void R(t1_2 timeline, int reason) {
            g1_2.d_2.super.R(timeline, reason);
        }

        @Override
        public void S(e2_2 trackSelections) {
            g1_2.d_2.super.S(trackSelections);
        }

        @Override
        public void V(int reason) {
            g1_2.d_2.super.V(reason);
        }

        @Override
        public void W(boolean playWhenReady, int reason) {
            g1_2.d_2.super.W(playWhenReady, reason);
        }

        @Override
        public void Y(d1_2 mediaMetadata) {
            g1_2.d_2.super.Y(mediaMetadata);
        }

        @Override
        public void b(boolean muted) {
            g1_2.d_2.super.b(muted);
        }

        @Override
        public void d0(int width, int height) {
            g1_2.d_2.super.d0(width, height);
        }

        @Override
        public void f0(u0_2 cueGroup) {
            g1_2.d_2.super.f0(cueGroup);
        }

        @Override
        public void g0(g1_2.e_2 oldPosition, g1_2.e_2 newPosition, int reason) {
            g1_2.d_2.super.g0(oldPosition, newPosition, reason);
        }

        @Override
        public void h0(int trackType, boolean isDisabled) {
            g1_2.d_2.super.h0(trackType, isDisabled);
        }

        @Override
        public void i(List cues) {
            g1_2.d_2.super.i(cues);
        }

        @Override
        public void i0(boolean shuffleModeEnabled) {
            g1_2.d_2.super.i0(shuffleModeEnabled);
        }

        @Override
        public void k(h2_2 trackGroups) {
            g1_2.d_2.super.k(trackGroups);
        }

        @Override
        public void l(w0_2 metadata) {
            g1_2.d_2.super.l(metadata);

            // Takes the last non-empty stream title among the entries; empty or null titles keep
            // the previous value.
            for(int i=0; i < metadata.k(); i++) {
                // The cast assumes every metadata entry is of type c_2; any other kind would
                // throw.
                c_2 _icy = (c_2) metadata.j(i);
                if (_icy.g != null)
                    if (!_icy.g.equals(""))
                    nowPlaying = _icy.g;
            }
        }

        @Override
        public void m(d_2 cueGroup) {
            g1_2.d_2.super.m(cueGroup);
        }

        @Override
        public void p(f1_2 error) {
            g1_2.d_2.super.p(error);
        }

        @Override
        public void z(int playbackState) {
            g1_2.d_2.super.z(playbackState);
        }
    };

    private void startPlayback(String pHref) {
        currentItem = j0_2.d(pHref);

        player.w(currentItem);
        player.Y();

        // Set to buffering by hand before the listener reports the real state.
        playbackState = 2;

        player.a0();
    }

    private String getNowPlaying() {
        return nowPlaying;
    }

    private void initPlayer() {
        prefs = getApplicationContext()
                .getSharedPreferences(getApplicationContext().getPackageName() + "_preferences", MODE_PRIVATE);

        // Called from both onCreate and onBind, so a bound service builds a second player and
        // session; the first player is not released here.
        player = new u_2.b_2(getApplicationContext())
                .e();
        player.q(2);
        mediaSession = new MediaSessionCompat(this, getString(R.string.app_name));

        // da bismo radili na blutuz metama
        PlaybackStateCompat playbackStateCompatinitial = new PlaybackStateCompat.d_2()
                .b(PlaybackStateCompat.ACTION_PLAY_PAUSE | PlaybackStateCompat.ACTION_PAUSE | PlaybackStateCompat.ACTION_PLAY |
                        PlaybackStateCompat.ACTION_STOP)
                .a();

        mediaSession.h(playbackStateCompatinitial);

        mediaSession.f(new MediaSessionCompat.b_2() {

            @Override
            public void C() {
                super.C();
                stopPlayback(true);
            }

            @Override
            public void h() {
                super.h();
                stopPlayback(true);
            }

            @Override
            public void i() {
                super.i();

                // play/pause button handler
                if (player.W() == 3) {
                    stopPlayback(true);
                } else {
                    // not playing
                    if (stationName.equals("") || stationUrl.equals("")) {
                        // no initial station
                        showToast(getString(R.string.greska_link_radija));
                    } else {
                        // initial is set
                        startStation(stationUrl, stationName);
                        stopReason = "korisnikStartovao";
                    }
                }
            }
        });

        mediaSession.e(true);

        createNotificationChannel2();

        currentItem = null;

        player.e(playerListener);


        // ucitaj poslednji slusan
        String lastStation = getLastStation();
        if (!lastStation.equals("")) {
            for (int ii = 0; ii < MainActivity.stations.length; ii++) {

                // Station entries are "×"-separated; fields 0 and 3 form the saved key, 3 is the
                // title and 8 the URL. An entry with fewer than nine fields would throw here.
                String baseIDX = MainActivity.stations[ii].split("×")[0]+"×"+MainActivity.stations[ii].split("×")[3];

                if (lastStation.equals(baseIDX)) {
                    // naslov
                    stationName = MainActivity.stations[ii].split("×")[3];
                    // url
                    stationUrl = MainActivity.stations[ii].split("×")[8];

                    break;
                }
            }
        }
    }

    private void createNotificationChannel2() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(getPackageName(), getString(R.string.app_name), NotificationManager.IMPORTANCE_HIGH);
            ((NotificationManager) getApplicationContext().getSystemService(NOTIFICATION_SERVICE))
                    .createNotificationChannel(channel);
        }
    }

    private void showToast(String message) {
        Toast.makeText(PlayerService.this, message, Toast.LENGTH_SHORT).show();
    }

    private String getLastStation() {
        return prefs.getString("poslednji_slusan", "");
    }

    public void startStation(String pHref, String pTitle) {
        showForegroundNotification(pTitle);
        stopReason = "";
        nowPlaying = "";

        stationUrl = pHref;
        stationName = pTitle;

        startPlayback(pHref);
    }

    public String getStopReason() {
        return stopReason;
    }

    /**
     * API 33 uses the flag form; older versions use the boolean form, which both remove the
     * notification.
     */
    public void stopForegroundAndSelf() {
        // pravo gasenje starta
        if (Build.VERSION.SDK_INT >= 33) {
            stopForeground(STOP_FOREGROUND_REMOVE);
        } else {
            stopForeground(true);
        }
        if (mediaSession != null) {
            mediaSession.e(false);
            mediaSession.d();
        }

        stopSelf();
    }

    public void setContentIntent(Intent flags) {
        contentIntent = flags;
    }

    public int getPlaybackState() {
        return playbackState;
    }

    /**
     * Always leaves the foreground notification up as "Stand by." so the service stays foreground
     * while idle.
     */
    public void stopPlayback(boolean userRequest) {
        try {
            player.stop();
        } catch (Exception ignored) {
        }

        playbackState = 1;

        // Non-user stops, such as the player going idle, keep the previous reason.
        if (userRequest)
            stopReason = "korisnikStopirao";

        nowPlaying = "";

        showForegroundNotification("Stand by.");
    }

    private final IPlayerService.Stub binder = new IPlayerService.Stub() {
        @Override
        public int getState() {
            return getPlaybackState();
        }

        @Override
        public void setLaunchIntent(Intent flags) {
            setContentIntent(flags);
        }

        @Override
        public String getStreamTitle() {
            return getNowPlaying();
        }

        @Override
        public void playStation(String pHref, String pTitle) {
            startStation(pHref, pTitle);
        }

        @Override
        public String getLastAction() { return getStopReason(); }

        @Override
        public void stop() { stopPlayback(true); }

        @Override
        public void shutdown() {stopForegroundAndSelf();}

    };

    @Override
    public IBinder onBind(Intent requestIntent) {
        initPlayer();

        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // da stoji
        showForegroundNotification("Stand by.");

        return START_NOT_STICKY;
    }

    private void showForegroundNotification(String pTitle) {
        int flag = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // From M the flags are replaced rather than combined, so FLAG_UPDATE_CURRENT only
            // applies below M.
            flag = PendingIntent.FLAG_IMMUTABLE;
        }

        int forSure = flag;
        // Request code 0 with a changing contentIntent; on M and later the earlier immutable
        // PendingIntent is not updated.
        PendingIntent pen = PendingIntent.getActivity(this, 0, contentIntent, forSure);

        Notification notif = new NotificationCompat.Builder(this, getPackageName())
                .setSmallIcon(R.mipmap.antena2d_logo)
                .setLargeIcon(BitmapFactory.decodeResource(
                        getResources(),
                        R.mipmap.ikona_96))
                .setContentTitle(getString(R.string.app_name))
                .setContentText(pTitle)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setContentIntent(pen)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setOngoing(true)
                .setAutoCancel(false)
                .build();

        // The same notification id is reused, so each call replaces the previous notification
        // text.
        startForeground(9573, notif);
    }

    @Override
    public void onCreate() {
        // Default launch target until a client supplies one through setLaunchIntent.
        contentIntent = new Intent(getApplicationContext(), MainActivity.class);
        contentIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP); //if it's already running, the currently running instance of the activity will be brought forward

        initPlayer();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Each teardown step is separately guarded so one failure does not skip releasing the
        // player.
        try {
            stopPlayback(true);
        } catch (Exception err) {
        }
        try {
            player.stop();
        } catch (Exception err) {
        }
        try {
            player.a();
        } catch (Exception err) {
        }
        try {
            stopForegroundAndSelf();
        } catch (Exception err) {
        }
    }
}
