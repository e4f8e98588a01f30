/*
 * Exercises PlayerService under Robolectric against a local HTTP host on port 18080, started once
 * for the class. The tests cover play and stop through the binder with their states and
 * notification texts, and stream titles taken from ICY metadata. They also cover an unknown stream
 * falling back to idle, and media buttons restarting the last station and pausing. State numbers
 * follow MessageListener: 1 idle, 2 buffering, 3 playing.
 */
package com.mivazo.radio.bosna;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;

import android.media.session.MediaSession;
import android.support.v4.media.session.MediaSessionCompat;

import androidx.media3.common.Metadata;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.extractor.metadata.icy.IcyHeaders;
import androidx.media3.extractor.metadata.icy.IcyInfo;

import java.lang.reflect.Field;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class PlayerServiceTest {
    /**
     * As a class rule the host is started before the first test of this class and stopped after
     * the last one.
     */
    @ClassRule
    public static final ExternalResource host = AppHost.hostServer();

    /**
     * Reads a private field from the class that declares it, which may be a superclass of the
     * owner's runtime type.
     */
    private static Object field(Object owner, Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /** The callback a headset button reaches, through the framework session the compat session made. */
    private static MediaSession.Callback mediaButtons(PlayerService service) throws Exception {
        // The framework session keeps a holder in mCallback, and that holder's own mCallback is
        // the callback a media button press is dispatched to.
        MediaSession session = (MediaSession) ((MediaSessionCompat) field(service, PlayerService.class, "mediaSession")).getMediaSession();
        Object handler = field(session, MediaSession.class, "mCallback");
        return (MediaSession.Callback) field(handler, handler.getClass(), "mCallback");
    }

    static String notificationText(PlayerService service) {
        Notification notification = shadowOf(service).getLastForegroundNotification();
        return notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    @Test
    public void binderPlaysAndStops() throws Exception {
        ServiceController<PlayerService> controller = Robolectric.buildService(PlayerService.class).create().startCommand(0, 1);
        PlayerService service = controller.get();
        IPlayerService player = IPlayerService.Stub.asInterface(service.onBind(new Intent()));
        // A fresh service is idle and its foreground notification reads "Stand by.".
        assertEquals(1, player.getState());
        assertEquals("Stand by.", notificationText(service));

        player.playStation("http://localhost:18080/stream/miljacka", "Radio Miljacka");
        // Directly after playStation the state is already 2, buffering, and the notification shows
        // the station name.
        assertEquals(2, player.getState());
        assertEquals("Radio Miljacka", notificationText(service));

        // a client that binds while a station plays gets the same player, which stop then stops
        ExoPlayer playing = service.player;
        IPlayerService.Stub.asInterface(service.onBind(new Intent())).stop();
        // A stop from the second binder leaves the shared ExoPlayer idle.
        assertEquals(Player.STATE_IDLE, playing.getPlaybackState());
        player.stop();
        // A stop through the binder records korisnikStopirao as the last action and returns the
        // notification to "Stand by.".
        assertEquals("korisnikStopirao", player.getLastAction());
        assertEquals(1, player.getState());
        assertEquals("Stand by.", notificationText(service));
        controller.destroy();
    }

    @Test
    public void onlyStreamTitlesAmongTimedMetadataSetTheTitle() throws Exception {
        PlayerService service = AppHost.startPlayerService();
        // Only the IcyInfo title becomes the stream title; the IcyHeaders entry also carries a
        // name, and the assert shows it is not used.
        service.playerListener.onMetadata(new Metadata(new IcyHeaders(128000, "Pop", "Radio Miljacka", null, true, 16000),
                new IcyInfo(new byte[0], "Sevdah Trio - Jutro na Bascarsiji", null)));
        assertEquals("Sevdah Trio - Jutro na Bascarsiji", IPlayerService.Stub.asInterface(service.onBind(new Intent())).getStreamTitle());
    }

    @Test
    public void unknownStreamEndsIdle() throws Exception {
        PlayerService service = AppHost.startPlayerService();
        // The host has no such stream: the state is 2 at once, then returns to 1 within ten
        // seconds, with the notification back at "Stand by.".
        service.startStation("http://localhost:18080/stream/nepoznata", "Nepoznata");
        assertEquals(2, service.getPlaybackState());
        assertTrue(AppHost.waitFor(() -> service.getPlaybackState() == 1, 10000));
        assertEquals("Stand by.", notificationText(service));
    }

    @Test
    public void mediaButtonsRestartTheLastStationAndPause() throws Exception {
        PlayerService service = AppHost.startPlayerService();
        service.startStation("http://localhost:18080/stream/vrelo", "Vrelo Bosne FM");
        assertTrue(AppHost.waitFor(() -> service.getPlaybackState() == 3, 10000));
        // Playback is stopped only after it reached state 3, so onPlay has a last station to
        // restart.
        service.stopPlayback(true);

        // onPlay records korisnikStartovao and puts the last station's name back in the
        // notification before playback resumes.
        mediaButtons(service).onPlay();
        assertEquals("korisnikStartovao", service.getStopReason());
        assertEquals("Vrelo Bosne FM", notificationText(service));
        assertTrue(AppHost.waitFor(() -> service.getPlaybackState() == 3, 10000));

        mediaButtons(service).onPause();
        // onPause goes straight to idle, state 1, and records the same stop reason as a user stop.
        assertEquals(1, service.getPlaybackState());
        assertEquals("korisnikStopirao", service.getStopReason());
    }
}
