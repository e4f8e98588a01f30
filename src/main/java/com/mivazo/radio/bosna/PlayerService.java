/*
 * Bound foreground service that owns one ExoPlayer and one media session and streams radio
 * stations for clients through the IPlayerService binder. Clients start a station by url and
 * title, stop it, shut the service down, and poll the playback state, the latest ICY stream title
 * and the last stop reason, which the player listener and stopPlayback keep in fields. Each state
 * change re-posts a single foreground notification, id 9573, showing the station title or "Stand
 * by.", so the service stays in the foreground until stopForegroundAndSelf. Media-button play
 * toggles between stopping and replaying the remembered station, which initPlayer restores from
 * the stored last station.
 */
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

import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.Metadata;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.PlaybackParameters;
import androidx.media3.common.Player;
import androidx.media3.common.Timeline;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.common.Tracks;
import androidx.media3.common.VideoSize;
import androidx.media3.common.text.CueGroup;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.extractor.metadata.icy.IcyInfo;

public class PlayerService extends Service {
    ExoPlayer player;
    // 1 = idle, 2 = buffering, 3 = ready
    public int playbackState = Player.STATE_IDLE;
    /**
     * Holds "" after startStation, "korisnikStopirao" after a user stop and "korisnikStartovao"
     * after a media-button start; a stop caused by the player going idle leaves it unchanged.
     * Clients read it through getLastAction.
     */
    public String stopReason = "";
    /**
     * Last non-empty ICY title of the current stream; cleared on every start and stop so a new
     * station never shows the old title.
     */
    public String nowPlaying = "";
    /**
     * Target of the notification tap, set in onCreate; setLaunchIntent replaces it, and the change
     * shows at the next notification update.
     */
    public Intent contentIntent = null;
    private MediaSessionCompat mediaSession;
    SharedPreferences prefs;
    /**
     * The station that media-button play replays; filled from the stored last station in
     * initPlayer and overwritten by every startStation. Empty means no station is known.
     */
    private String stationName = "";
    private String stationUrl = "";

    MediaItem currentItem;

    /**
     * Only onEvents and onMetadata act; the other overrides only call the interface defaults.
     */
    Player.Listener playerListener = new Player.Listener() {
        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
            Player.Listener.super.onPlayerStateChanged(playWhenReady, playbackState);
        }

        @Override
        public void onIsPlayingChanged(boolean isPlaying) {
            Player.Listener.super.onIsPlayingChanged(isPlaying);
        }

        @Override
        public void onRepeatModeChanged(int repeatMode) {
            Player.Listener.super.onRepeatModeChanged(repeatMode);
        }

        @Override
        public void onAvailableCommandsChanged(Player.Commands availableCommands) {
            Player.Listener.super.onAvailableCommandsChanged(availableCommands);
        }

        @Override
        public void onEvents(Player player, Player.Events events) {
            // On a playback state or play-when-ready change; when the player reaches idle, the
            // notification drops to stand-by.
            if (events.contains(Player.EVENT_PLAYBACK_STATE_CHANGED) || events.contains(Player.EVENT_PLAY_WHEN_READY_CHANGED)) {
                // Mirrors the player's state into the field clients poll through getState;
                // stopPlayback(false) keeps stopReason, so an idle reached without a user action
                // is not reported as a user stop.
                playbackState = player.getPlaybackState();
                if (playbackState == Player.STATE_IDLE)
                    stopPlayback(false);
            }
        }

        @Override
        public void onMediaItemTransition(MediaItem mediaItem, int reason) {
            Player.Listener.super.onMediaItemTransition(mediaItem, reason);
        }

        @Override
        public void onMediaMetadataChanged(MediaMetadata mediaMetadata) {
            Player.Listener.super.onMediaMetadataChanged(mediaMetadata);
        }

        @Override
        public void onIsLoadingChanged(boolean isLoading) {
            Player.Listener.super.onIsLoadingChanged(isLoading);
        }

        @Override
        public void onRenderedFirstFrame() {
            Player.Listener.super.onRenderedFirstFrame();
        }

        @Override
        public void onPlayerError(PlaybackException error) {
            Player.Listener.super.onPlayerError(error);
        }

        @Override
        public void onTimelineChanged(Timeline timeline, int reason) {
            Player.Listener.super.onTimelineChanged(timeline, reason);
        }

        @Override
        public void onTrackSelectionParametersChanged(TrackSelectionParameters parameters) {
            Player.Listener.super.onTrackSelectionParametersChanged(parameters);
        }

        @Override
        public void onPlaybackSuppressionReasonChanged(int reason) {
            Player.Listener.super.onPlaybackSuppressionReasonChanged(reason);
        }

        @Override
        public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
            Player.Listener.super.onPlayWhenReadyChanged(playWhenReady, reason);
        }

        @Override
        public void onPlaylistMetadataChanged(MediaMetadata mediaMetadata) {
            Player.Listener.super.onPlaylistMetadataChanged(mediaMetadata);
        }

        @Override
        public void onSkipSilenceEnabledChanged(boolean skipSilenceEnabled) {
            Player.Listener.super.onSkipSilenceEnabledChanged(skipSilenceEnabled);
        }

        @Override
        public void onSurfaceSizeChanged(int width, int height) {
            Player.Listener.super.onSurfaceSizeChanged(width, height);
        }

        @Override
        public void onVideoSizeChanged(VideoSize videoSize) {
            Player.Listener.super.onVideoSizeChanged(videoSize);
        }

        @Override
        public void onPositionDiscontinuity(Player.PositionInfo oldPosition, Player.PositionInfo newPosition, int reason) {
            Player.Listener.super.onPositionDiscontinuity(oldPosition, newPosition, reason);
        }

        @Override
        public void onDeviceVolumeChanged(int volume, boolean muted) {
            Player.Listener.super.onDeviceVolumeChanged(volume, muted);
        }

        @Override
        public void onCues(List cues) {
            Player.Listener.super.onCues(cues);
        }

        @Override
        public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {
            Player.Listener.super.onShuffleModeEnabledChanged(shuffleModeEnabled);
        }

        @Override
        public void onTracksChanged(Tracks tracks) {
            Player.Listener.super.onTracksChanged(tracks);
        }

        @Override
        public void onMetadata(Metadata metadata) {
            Player.Listener.super.onMetadata(metadata);

            // When one metadata batch holds several IcyInfo entries, the last non-empty title
            // wins; null or empty titles keep the previous value.
            for(int i=0; i < metadata.length(); i++) {
                // Only IcyInfo entries carry a stream title; other kinds of metadata are passed over.
                if (!(metadata.get(i) instanceof IcyInfo))
                    continue;
                IcyInfo icy = (IcyInfo) metadata.get(i);
                if (icy.title != null)
                    if (!icy.title.equals(""))
                    nowPlaying = icy.title;
            }
        }

        @Override
        public void onCues(CueGroup cueGroup) {
            Player.Listener.super.onCues(cueGroup);
        }

        @Override
        public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
            Player.Listener.super.onPlaybackParametersChanged(playbackParameters);
        }

        @Override
        public void onPlaybackStateChanged(int playbackState) {
            Player.Listener.super.onPlaybackStateChanged(playbackState);
        }
    };

    /**
     * setMediaItem replaces whatever was queued, so a new station cuts off the old one. The state
     * is set to buffering by hand so a client polling right after playStation sees a start in
     * progress before the listener reports the real state.
     */
    private void startPlayback(String url) {
        currentItem = MediaItem.fromUri(url);

        player.setMediaItem(currentItem);
        player.prepare();

        playbackState = Player.STATE_BUFFERING;

        player.play();
    }

    private String getNowPlaying() {
        return nowPlaying;
    }

    private void initPlayer() {
        prefs = getApplicationContext()
                .getSharedPreferences(getApplicationContext().getPackageName() + "_preferences", MODE_PRIVATE);

        // Called from onCreate, and from onBind only when there is no player yet, so one player
        // and session serve every client.
        player = new ExoPlayer.Builder(getApplicationContext())
                .build();
        // Network wake mode keeps the device and Wi-Fi awake while streaming with the screen off.
        player.setWakeMode(C.WAKE_MODE_NETWORK);
        mediaSession = new MediaSessionCompat(this, getString(R.string.app_name));

        // da bismo radili na blutuz metama
        PlaybackStateCompat initialState = new PlaybackStateCompat.Builder()
                .setActions(PlaybackStateCompat.ACTION_PLAY_PAUSE | PlaybackStateCompat.ACTION_PAUSE | PlaybackStateCompat.ACTION_PLAY |
                        PlaybackStateCompat.ACTION_STOP)
                .build();

        mediaSession.setPlaybackState(initialState);

        // Stop and pause both stop the stream as a user request; play acts as a toggle.
        mediaSession.setCallback(new MediaSessionCompat.Callback() {

            @Override
            public void onStop() {
                super.onStop();
                stopPlayback(true);
            }

            @Override
            public void onPause() {
                super.onPause();
                stopPlayback(true);
            }

            @Override
            public void onPlay() {
                super.onPlay();

                // play/pause button handler
                if (player.getPlaybackState() == Player.STATE_READY) {
                    // A ready stream counts as playing, so the button stops it; idle or buffering
                    // falls through to starting the remembered station.
                    stopPlayback(true);
                } else {
                    // not playing
                    if (stationName.equals("") || stationUrl.equals("")) {
                        // no initial station
                        showToast(getString(R.string.greska_link_radija));
                    } else {
                        // initial is set
                        startStation(stationUrl, stationName);
                        // Set after startStation, because startStation clears stopReason.
                        stopReason = "korisnikStartovao";
                    }
                }
            }
        });

        mediaSession.setActive(true);

        // The channel exists before any startForeground call posts to it.
        createNotificationChannel();

        currentItem = null;

        player.addListener(playerListener);


        // ucitaj poslednji slusan
        String lastStation = getLastStation();
        if (!lastStation.equals("")) {
            for (int i = 0; i < MainActivity.stations.length; i++) {

                // Each station entry is split on × and its fields 0 and 3 are joined with × to
                // form the key compared with the stored value; when nothing matches, or nothing is
                // stored, both station fields stay empty and media-button play shows the error
                // toast.
                String stationKey = MainActivity.stations[i].split("×")[0]+"×"+MainActivity.stations[i].split("×")[3];

                if (lastStation.equals(stationKey)) {
                    // naslov
                    stationName = MainActivity.stations[i].split("×")[3];
                    // url
                    stationUrl = MainActivity.stations[i].split("×")[8];

                    break;
                }
            }
        }
    }

    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The package name is the channel id, and showForegroundNotification builds with the
            // same id; creating an existing channel again does not duplicate it.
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

    /**
     * Posts the notification with the title before playback so the service is in the foreground
     * while the stream buffers; url and title are kept so media-button play can restart this
     * station.
     */
    public void startStation(String url, String title) {
        showForegroundNotification(title);
        stopReason = "";
        nowPlaying = "";

        stationUrl = url;
        stationName = title;

        startPlayback(url);
    }

    public String getStopReason() {
        return stopReason;
    }

    /**
     * Removes the foreground notification, deactivates and releases the media session, then stops
     * the service; the player itself is released only in onDestroy.
     */
    public void stopForegroundAndSelf() {
        // pravo gasenje starta
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            stopForeground(STOP_FOREGROUND_REMOVE);
        } else {
            stopForeground(true);
        }
        if (mediaSession != null) {
            mediaSession.setActive(false);
            mediaSession.release();
        }

        stopSelf();
    }

    public void setContentIntent(Intent intent) {
        contentIntent = intent;
    }

    public int getPlaybackState() {
        return playbackState;
    }

    /**
     * The player is stopped but kept for reuse, and any exception from stop is ignored. The
     * notification switches to "Stand by." rather than going away, so the service stays in the
     * foreground. userRequest false, used when the player itself goes idle, leaves stopReason as
     * it was.
     */
    public void stopPlayback(boolean userRequest) {
        try {
            player.stop();
        } catch (Exception ignored) {
        }

        playbackState = Player.STATE_IDLE;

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
        public void setLaunchIntent(Intent intent) {
            setContentIntent(intent);
        }

        @Override
        public String getStreamTitle() {
            return getNowPlaying();
        }

        @Override
        public void playStation(String url, String title) {
            startStation(url, title);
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
        if (player == null)
            initPlayer();

        return binder;
    }

    /**
     * Enters the foreground right away with the stand-by text; START_NOT_STICKY means the system
     * does not recreate the service after killing it unless a new start arrives.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // da stoji
        showForegroundNotification("Stand by.");

        return START_NOT_STICKY;
    }

    private void showForegroundNotification(String title) {
        int flag = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // From M the PendingIntent must also be immutable.
            flag = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        }

        // Request code 0 with a changing contentIntent; FLAG_UPDATE_CURRENT gives the earlier
        // PendingIntent the new intent's extras.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, contentIntent, flag);

        Notification notification = new NotificationCompat.Builder(this, getPackageName())
                .setSmallIcon(R.mipmap.antena2d_logo)
                .setLargeIcon(BitmapFactory.decodeResource(
                        getResources(),
                        R.mipmap.ikona_96))
                .setContentTitle(getString(R.string.app_name))
                .setContentText(title)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setContentIntent(pendingIntent)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setOngoing(true)
                .setAutoCancel(false)
                .build();

        // The fixed id 9573 means each call replaces the one notification rather than adding
        // another.
        startForeground(9573, notification);
    }

    /**
     * contentIntent is built before anything can post the notification, since every notification
     * wraps it in a PendingIntent.
     */
    @Override
    public void onCreate() {
        contentIntent = new Intent(getApplicationContext(), MainActivity.class);
        contentIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP); //if it's already running, the currently running instance of the activity will be brought forward

        initPlayer();
    }

    /**
     * Each step is wrapped on its own so a failure in one does not skip the rest: the stream stops
     * as a user stop, the player is released, and the foreground state and session are cleared.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        try {
            stopPlayback(true);
        } catch (Exception err) {
        }
        try {
            player.stop();
        } catch (Exception err) {
        }
        try {
            player.release();
        } catch (Exception err) {
        }
        try {
            stopForegroundAndSelf();
        } catch (Exception err) {
        }
    }
}
