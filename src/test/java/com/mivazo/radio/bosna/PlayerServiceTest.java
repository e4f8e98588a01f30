package com.mivazo.radio.bosna;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class PlayerServiceTest {

    static String notificationText(PlayerService service) {
        Notification notification = shadowOf(service).getLastForegroundNotification();
        return notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    @Test
    public void binderPlaysAndStops() throws Exception {
        ServiceController<PlayerService> controller = Robolectric.buildService(PlayerService.class).create().startCommand(0, 1);
        PlayerService service = controller.get();
        IPlayerService player = IPlayerService.Stub.asInterface(service.onBind(new Intent()));
        assertEquals(1, player.getState());
        assertEquals("Stand by.", notificationText(service));

        player.playStation("http://localhost:18080/stream/miljacka", "Radio Miljacka");
        assertEquals(2, player.getState());
        assertEquals("Radio Miljacka", notificationText(service));

        player.stop();
        assertEquals("korisnikStopirao", player.getLastAction());
        assertEquals(1, player.getState());
        assertEquals("Stand by.", notificationText(service));
        controller.destroy();
    }
}
