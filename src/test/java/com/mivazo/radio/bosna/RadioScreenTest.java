/*
 * Drives MainActivity's radio screen under Robolectric, with the class rule from
 * AppHost.hostServer() wrapped around all tests and streams fetched from localhost:18080. Each
 * test first writes the last-played station and the art_cover flag into default preferences. It
 * then starts PlayerService and the activity, clicks views, and polls with AppHost.waitFor until
 * stream titles, notification text, icons and visibilities settle. imageOf reads which mipmap an
 * ImageView shows, so button state is checked by resource id rather than by pixels.
 */
package com.mivazo.radio.bosna;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The radio screen playing the stand-in host's streams through the bound PlayerService. */
@RunWith(RobolectricTestRunner.class)
public class RadioScreenTest {
    /**
     * A class rule wraps the whole class, so its resource is set up once before the first test and
     * torn down after the last.
     */
    @ClassRule
    public static final ExternalResource host = AppHost.hostServer();

    /**
     * Gives the resource id the view's drawable was created from, read through its Robolectric
     * shadow; a drawable built from a bitmap rather than a resource gives -1, which the logo test
     * relies on.
     */
    static int imageOf(View view) {
        return shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
    }

    /**
     * Stores the station the screen opens with as a ×-separated key and name, in the default
     * preferences file (package name plus _preferences); commit() writes at once, so MainActivity
     * reads it when it starts.
     */
    private static void lastStation(String station, boolean artCover) {
        Context app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences(app.getPackageName() + "_preferences", Context.MODE_PRIVATE).edit()
                .putString("poslednji_slusan", station).putBoolean("art_cover", artCover).commit();
    }

    @Test
    public void playShowsTitleAndCoverThenStops() throws Exception {
        lastStation("miljacka×Radio Miljacka", true);
        PlayerService service = AppHost.startPlayerService();
        MainActivity activity = MainActivityTest.start();
        View play = activity.findViewById(R.id.imageButtonPlay);
        TextView title = activity.findViewById(R.id.textViewMetaData);
        assertEquals("Radio Miljacka", ((TextView) activity.findViewById(R.id.textViewNaziv)).getText().toString());
        assertEquals("Sarajevo, 98.5 MHz: Pop, Rock", ((TextView) activity.findViewById(R.id.textViewGradFreqZanrovi)).getText().toString());
        assertEquals(R.mipmap.play, imageOf(play));

        // The click shows the wait icon at once, before the stream connects; the stop icon follows
        // only after the service reaches state 3.
        play.performClick();
        assertEquals(R.mipmap.wait, imageOf(play));
        assertTrue(AppHost.waitFor(() -> service.getPlaybackState() == 3, 10000));
        assertTrue(AppHost.waitFor(() -> imageOf(play) == R.mipmap.stop, 2000));
        // While playing, the notification carries the station name; after stopping it shows Stand
        // by.
        assertEquals("Radio Miljacka", PlayerServiceTest.notificationText(service));
        // The title comes from the stream's metadata, not from preferences, so it is polled until
        // it arrives.
        assertTrue(AppHost.waitFor(() -> title.getText().toString().equals("Sarajevski Kvartet - Proljece"), 10000));
        View cover = activity.findViewById(R.id.imageViewArtCover);
        assertTrue(AppHost.waitFor(() -> cover.getVisibility() == View.VISIBLE, 5000));
        // Tapping the title shows it in full as a toast.
        title.performClick();
        assertEquals("Sarajevski Kvartet - Proljece", ShadowToast.getTextOfLatestToast());

        // The second click stops playback synchronously, so the icon and state 1 are checked
        // without waiting; the title and cover are hidden later and are polled.
        play.performClick();
        assertEquals(R.mipmap.play, imageOf(play));
        assertEquals(1, service.getPlaybackState());
        assertEquals("Stand by.", PlayerServiceTest.notificationText(service));
        assertTrue(AppHost.waitFor(() -> title.getVisibility() == View.GONE && cover.getVisibility() == View.GONE, 5000));
    }

    @Test
    public void downloadedLogoAndNoCoverWhenArtCoverIsOff() throws Exception {
        lastStation("tuzla×Radio Tuzla Sol", false);
        PlayerService service = AppHost.startPlayerService();
        MainActivity activity = MainActivityTest.start();
        ImageView logo = activity.findViewById(R.id.imageViewLogo);
        // The logo is fetched and cached as <key>.png in the app's files dir; the -1 check proves
        // the view shows the downloaded bitmap, not a bundled resource.
        File cached = new File(activity.getFilesDir(), "tuzla.png");
        assertTrue(AppHost.waitFor(() -> cached.exists() && logo.getDrawable() instanceof BitmapDrawable
                && shadowOf(logo.getDrawable()).getCreatedFromResId() == -1, 5000));

        activity.findViewById(R.id.imageButtonPlay).performClick();
        TextView title = activity.findViewById(R.id.textViewMetaData);
        assertTrue(AppHost.waitFor(() -> title.getText().toString().equals("Solana - Rock Tuzla"), 10000));
        // A condition that never holds turns waitFor into a fixed 1 s pause, giving a cover time
        // to appear before the test checks that it stayed hidden with art_cover off.
        AppHost.waitFor(() -> false, 1000);
        assertEquals(View.GONE, activity.findViewById(R.id.imageViewArtCover).getVisibility());
        service.stopPlayback(true);
    }

    @Test
    public void shortStationListStillShowsTheStreamTitle() throws Exception {
        PlayerService service = AppHost.startPlayerService();
        MainActivity activity = MainActivityTest.start();
        // Cutting the static list down to its first entry makes the radio screen report a database
        // error, yet a station started directly on the service must still get its stream title.
        MainActivity.stations = new String[]{MainActivity.stations[0]};
        MainActivityTest.select(activity, R.id.nav_radio);
        assertEquals("Database ERROR.\nTry to synchronize.", ShadowToast.getTextOfLatestToast());

        service.startStation("http://localhost:18080/stream/miljacka", "Radio Miljacka");
        TextView title = activity.findViewById(R.id.textViewMetaData);
        assertTrue(AppHost.waitFor(() -> title.getText().toString().equals("Sarajevski Kvartet - Proljece"), 10000));
        service.stopPlayback(true);
    }

    @Test
    public void volumeBarFollowsTheMusicStreamAndStarMarksTheStation() throws Exception {
        lastStation("miljacka×Radio Miljacka", true);
        MainActivity activity = MainActivityTest.start();
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        SeekBar bar = activity.findViewById(R.id.seekBar1);
        // The bar spans the music stream's own 0..max range, so progress 3 maps to volume 3 with
        // no scaling.
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), bar.getMax());
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 3, true);
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // A volume change made outside the bar must flow back into it; this is polled because it
        // is not immediate.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 9, 0);
        assertTrue(AppHost.waitFor(() -> bar.getProgress() == 9, 3000));

        View star = activity.findViewById(R.id.imageViewOmiljen);
        // The star stores the station key, not its name, in the omiljeni string set.
        star.performClick();
        assertEquals(R.mipmap.fav_ok, imageOf(star));
        assertEquals(java.util.Collections.singleton("miljacka"), activity.getSharedPreferences(
                activity.getPackageName() + "_preferences", Context.MODE_PRIVATE).getStringSet("omiljeni", null));
    }
}
