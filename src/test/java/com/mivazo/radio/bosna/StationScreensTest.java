/*
 * Exercises MainActivity's list screens (cities, genres, search, favourites, history) against the
 * station data the app starts with. Each test opens a drawer item and reads list content by asking
 * the adapter for fresh row views. It checks what the rows show and what choosing a station
 * writes: the key×name pair under poslednji_slusan and the key order in istorija.txt. Searches go
 * through the keyboard action and then drain the main looper, so every assertion sees the work the
 * activity posted.
 */
package com.mivazo.radio.bosna;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StationScreensTest {

    /**
     * Starts MainActivity and switches it to the given drawer item, the entry point for every test
     * here.
     */
    private static MainActivity open(int menuItem) {
        MainActivity activity = MainActivityTest.start();
        MainActivityTest.select(activity, menuItem);
        return activity;
    }

    /**
     * Builds a new row from the adapter with no view to recycle, so content can be read even when
     * the ListView never laid out its children.
     */
    private static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    /**
     * Gives each row as textView1 | textView2, e.g. Tuzla | 2 for a group or Zlatna Tuzla | Tuzla:
     * Narodna for a station.
     */
    private static List<String> rows(ListView list) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = row(list, i);
            texts.add(((TextView) row.findViewById(R.id.textView1)).getText() + " | "
                    + ((TextView) row.findViewById(R.id.textView2)).getText());
        }
        return texts;
    }

    /**
     * Fires the search that the keyboard action triggers, then runs everything queued on the main
     * looper, so the adapter is current before this returns.
     */
    private static void search(MainActivity activity, String text) {
        EditText field = activity.findViewById(R.id.editText1);
        field.setText(text);
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
    }

    /**
     * One station key per line, in the order the file keeps them.
     */
    private static List<String> history(MainActivity activity) throws Exception {
        return Files.readAllLines(new File(activity.getFilesDir(), "istorija.txt").toPath(), StandardCharsets.UTF_8);
    }

    @Test
    public void citiesCountFilterOpenPlayAndGoBack() throws Exception {
        MainActivity activity = open(R.id.nav_gradovi);
        ListView groups = activity.findViewById(R.id.listView_mali);
        ListView stations = activity.findViewById(R.id.listView);
        List<String> cities = rows(groups);
        // Four groups, one of them the naimenovan_grad label from resources, each shown with its
        // station count.
        assertEquals(4, cities.size());
        assertEquals("Sarajevo | 4", cities.get(0));
        assertEquals("Tuzla | 2", cities.get(1));
        assertTrue(cities.contains(activity.getString(R.string.naimenovan_grad) + " | 1"));

        // Matching ignores case, so TUZ keeps only Tuzla.
        search(activity, "TUZ");
        assertEquals(Collections.singletonList("Tuzla | 2"), rows(groups));

        // Opening a group swaps the group list for that group's stations.
        shadowOf(groups).performItemClick(0);
        assertEquals(View.VISIBLE, stations.getVisibility());
        assertEquals(View.GONE, groups.getVisibility());
        assertEquals(List.of("Radio Tuzla Sol | Tuzla: Rock, Vijesti", "Zlatna Tuzla | Tuzla: Narodna"), rows(stations));

        shadowOf(stations).performItemClick(1);
        // Playing a station stores key×name as the last one heard and adds its key to the history
        // file.
        assertEquals("zlatna×Zlatna Tuzla", prefs(activity).getString("poslednji_slusan", ""));
        assertEquals(Collections.singletonList("zlatna"), history(activity));
        // Only the clicked row gets a highlight colour; the other keeps 0, which is fully
        // transparent.
        assertFalse(((ColorDrawable) row(stations, 1).getBackground()).getColor() == 0);
        assertEquals(0, ((ColorDrawable) row(stations, 0).getBackground()).getColor());

        // The first back returns from stations to groups; only a second back finishes the
        // activity.
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(View.VISIBLE, groups.getVisibility());
        assertEquals(View.GONE, stations.getVisibility());
        assertFalse(activity.isFinishing());
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void genresCountStationsOfEveryGenreTheyHave() throws Exception {
        MainActivity activity = open(R.id.nav_zanrovi);
        ListView groups = activity.findViewById(R.id.listView_mali);
        ListView stations = activity.findViewById(R.id.listView);
        List<String> genres = rows(groups);
        // A station is counted under each genre it lists, so one station can add to several of
        // these counts.
        assertEquals(7, genres.size());
        assertEquals("Pop | 4", genres.get(0));
        assertTrue(genres.contains("Jazz | 2"));
        assertTrue(genres.contains("Sevdah | 1"));

        search(activity, "jaz");
        assertEquals(Collections.singletonList("Jazz | 2"), rows(groups));
        shadowOf(groups).performItemClick(0);
        assertEquals(2, stations.getAdapter().getCount());
        shadowOf(stations).performItemClick(1);
        assertEquals("starimost×Radio Stari Most", prefs(activity).getString("poslednji_slusan", ""));
        assertEquals(Collections.singletonList("starimost"), history(activity));
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(View.VISIBLE, groups.getVisibility());
    }

    @Test
    public void starMakesAFavouriteThatOmiljenoLists() {
        MainActivity activity = open(R.id.nav_pretraga);
        search(activity, "web");
        ListView results = activity.findViewById(R.id.listView);
        // The star on a search row adds that station's key to the omiljeni set.
        row(results, 0).findViewById(R.id.imageViewOmiljen).performClick();
        assertEquals(Collections.singleton("bosnaweb"), prefs(activity).getStringSet("omiljeni", null));

        MainActivityTest.select(activity, R.id.nav_omiljeno);
        ListView favourites = activity.findViewById(R.id.listView);
        assertEquals(Collections.singletonList("Bosna Web Radio | Pop, Elektronika"), rows(favourites));
        // Unstarring the only favourite leaves an empty set stored; the key is not removed.
        row(favourites, 0).findViewById(R.id.imageViewOmiljen).performClick();
        assertTrue(prefs(activity).getStringSet("omiljeni", null).isEmpty());
    }

    @Test
    public void historyListsPlayedStationsNewestFirst() throws Exception {
        MainActivity activity = open(R.id.nav_istorija);
        // Playing ilidza, vrelo, ilidza leaves each key once, because the repeat moves ilidza to
        // the end of the file instead of adding it again.
        activity.play("u×Radio Ilidža×ilidza");
        activity.play("u×Vrelo Bosne FM×vrelo");
        activity.play("u×Radio Ilidža×ilidza");
        assertEquals(List.of("vrelo", "ilidza"), history(activity));

        MainActivityTest.select(activity, R.id.nav_istorija);
        ListView played = activity.findViewById(R.id.listView);
        // The screen lists the file in reverse, so ilidza, the last one played, comes first.
        assertEquals(List.of("Radio Ilidža | Sarajevo: Pop, Vijesti", "Vrelo Bosne FM | Sarajevo: Jazz"), rows(played));
        // Replaying Vrelo moves it to the end of the file and to the top of the list, as row 0
        // then shows.
        shadowOf(played).performItemClick(1);
        assertEquals(List.of("ilidza", "vrelo"), history(activity));
        assertEquals("Vrelo Bosne FM", ((TextView) row(played, 0).findViewById(R.id.textView1)).getText().toString());
    }

    @Test
    public void searchNeedsEveryWordAndStopsAt300() {
        MainActivity activity = open(R.id.nav_pretraga);
        ListView results = activity.findViewById(R.id.listView);
        // Every word must appear: sarajevo pop drops Sarajevo stations without Pop, and the double
        // space in mostar  jazz adds no empty word.
        search(activity, "sarajevo pop");
        assertEquals(List.of("Radio Miljacka | Sarajevo: Pop, Rock", "Radio Ilidža | Sarajevo: Pop, Vijesti"), rows(results));
        search(activity, "mostar  jazz");
        assertEquals(List.of("Radio Stari Most | Mostar: Pop, Jazz"), rows(results));
        search(activity, "tuzla sevdah");
        assertEquals(0, results.getAdapter().getCount());

        // Four hundred ×-separated entries that all match zenica, more than the limit.
        String[] many = new String[400];
        for (int i = 0; i < many.length; i++)
            many[i] = "k" + i + "×0×BA×Radio " + i + "××Pop×Zenica×k" + i + ".png×http://localhost:18080/stream/k" + i;
        MainActivity.stations = many;
        search(activity, "zenica");
        // The search stops at 300 hits and says so in a toast.
        assertEquals(300, results.getAdapter().getCount());
        assertEquals(activity.getString(R.string.pretraga_stopirana) + " 300", ShadowToast.getTextOfLatestToast());
    }

    private static Bitmap logo(View row) {
        return ((BitmapDrawable) ((ImageView) row.findViewById(R.id.imageViewLogo)).getDrawable()).getBitmap();
    }

    @Test
    public void aWaitingLogoKeepsToItsRow() throws Exception {
        MainActivity activity = open(R.id.nav_pretraga);
        ListView results = activity.findViewById(R.id.listView);
        search(activity, "sarajevo");
        // neither logo is bundled or cached yet, so both rows wait for the file
        View recycled = row(results, 1);
        row(results, 2);
        // Row 1's view is recycled for position 0, so it now shows Miljacka while the logo it was
        // waiting for is still pending.
        results.getAdapter().getView(0, recycled, results);
        Bitmap miljacka = logo(recycled);
        // Supplying bascarsija.png lets a waiting load finish; the recycled view must still hold
        // Miljacka's bitmap afterwards.
        Files.copy(Paths.get("stubs/host/bascarsija.png"), new File(activity.getFilesDir(), "bascarsija.png").toPath());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertSame(miljacka, logo(recycled));

        // a new search with fewer results while the other row still waits
        search(activity, "mostar");
        // The pending load can finish after the list has shrunk to one row; the adapter must still
        // report just that row.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(1, results.getAdapter().getCount());
    }

    @Test
    public void longPressShowsTheStationDialog() {
        MainActivity activity = open(R.id.nav_pretraga);
        search(activity, "zlatna");
        ListView results = activity.findViewById(R.id.listView);
        // Calls the long-press listener directly for the first result, passing no view.
        results.getOnItemLongClickListener().onItemLongClick(results, null, 0, 0);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        String details = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        // The message lines are city, genre and stream URL; the station name goes in the title.
        assertEquals("Tuzla\nNarodna\nhttp://localhost:18080/stream/zlatna", details);
        assertEquals("Zlatna Tuzla", ((TextView) dialog.findViewById(R.id.alertTitle)).getText().toString());
    }
}
