/*
 * Drives MainActivity under Robolectric through its drawer. Each menu item must show its screen
 * and title, and the alarm dialog must schedule only well-formed times. Opening from the alarm
 * notification must stop the ringing, and an accepted flexible update must end in the install
 * screen. start and select idle the main looper after each step, so posted work such as fragment
 * commits has run before the asserts.
 */
package com.mivazo.radio.bosna;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ListView;

import androidx.activity.result.IntentSenderRequest;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.google.android.material.navigation.NavigationView;
import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager;
import com.google.android.play.core.install.model.AppUpdateType;
import com.mivazo.radio.bosna.ui.gradovi.FragmentGradovi;
import com.mivazo.radio.bosna.ui.istorija.FragmentIstorija;
import com.mivazo.radio.bosna.ui.omiljeno.FragmentOmiljeno;
import com.mivazo.radio.bosna.ui.pretraga.FragmentPretraga;
import com.mivazo.radio.bosna.ui.radio.FragmentRadio;
import com.mivazo.radio.bosna.ui.zanrovi.FragmentZanrovi;

import java.util.Calendar;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * updateManager is static, so a fake set by one test would otherwise stay in place for the
     * next.
     */
    @After
    public void realUpdateManager() {
        MainActivity.updateManager = null;
    }

    static MainActivity start() {
        // setup drives the activity through create, start, resume and visible, so onCreate's
        // service start, update check and first screen have all run.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    static Fragment select(MainActivity activity, int menuItem) {
        NavigationView navigation = activity.findViewById(R.id.nav_view);
        // performIdentifierAction reaches the NavigationView's listener as a tap would, running
        // showScreen.
        navigation.getMenu().performIdentifierAction(menuItem, 0);
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    @Test
    public void drawerOpensEachScreen() {
        MainActivity activity = start();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        Drawable drawerIcon = toolbar.getNavigationIcon();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof FragmentRadio);
        // The bundled station file holds eight records.
        assertEquals(8, MainActivity.stations.length);

        assertTrue(select(activity, R.id.nav_gradovi) instanceof FragmentGradovi);
        assertEquals(activity.getString(R.string.nav_menu_gradovi), toolbar.getTitle().toString());
        // a city's stations put the back icon on the toolbar; the next screen has the drawer's again
        ListView cities = activity.findViewById(R.id.listView_mali);
        // Opening the first city's stations replaces the toolbar's navigation icon.
        shadowOf(cities).performItemClick(0);
        assertNotSame(drawerIcon, toolbar.getNavigationIcon());

        assertTrue(select(activity, R.id.nav_zanrovi) instanceof FragmentZanrovi);
        // The same Drawable instance shows that showScreen's syncState put the drawer toggle's
        // icon back.
        assertSame(drawerIcon, toolbar.getNavigationIcon());
        assertTrue(select(activity, R.id.nav_omiljeno) instanceof FragmentOmiljeno);
        assertTrue(select(activity, R.id.nav_istorija) instanceof FragmentIstorija);
        assertTrue(select(activity, R.id.nav_pretraga) instanceof FragmentPretraga);
        assertEquals(activity.getString(R.string.nav_menu_pretraga), toolbar.getTitle().toString());
        assertTrue(select(activity, R.id.nav_radio) instanceof FragmentRadio);
    }

    private static void setAlarm(MainActivity activity, String time) {
        select(activity, R.id.nav_alarm);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The time field holds focus once the dialog shows, so getCurrentFocus returns it.
        EditText text = (EditText) dialog.getCurrentFocus();
        text.setText(time);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the toast and any scheduling from the OK click run before the checks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void alarmDialogSchedulesOnlyAReadableTime() {
        MainActivity activity = start();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));

        select(activity, R.id.nav_alarm);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.getCurrentFocus() instanceof EditText);
        assertTrue(shadowOf((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE)).isSoftInputVisible());
        dialog.dismiss();

        // Hour 25 and minute 70 fail strict parsing, so an error toast appears and nothing is
        // scheduled.
        setAlarm(activity, "25:70");
        assertEquals(activity.getString(R.string.alarm_greska), ShadowToast.getTextOfLatestToast());
        assertNull(alarms.getNextScheduledAlarm());
        // Stops after "7:5" with text left over, so it is rejected as well.
        setAlarm(activity, "7:5x");
        assertNull(alarms.getNextScheduledAlarm());

        // A single-digit hour is accepted; the trigger falls today or tomorrow but is always later
        // than now.
        setAlarm(activity, "6:05");
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.getTriggerAtMs());
        assertEquals(6, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(5, at.get(Calendar.MINUTE));
        assertTrue(at.getTimeInMillis() > System.currentTimeMillis());
        assertEquals(AlarmBroadcastReceiver.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        // The confirmation uses the zero-padded form of the time.
        assertEquals(activity.getString(R.string.alarm_postavljen, "06:05"), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void openingFromTheAlarmStopsTheRinging() {
        MainActivity activity = start();
        // Gives the alarm's player a duration and no delay, so it can start playing under
        // Robolectric.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1500, 0));
        new AlarmBroadcastReceiver().onReceive(activity, new Intent());
        assertTrue(AlarmBroadcastReceiver.alarmPlayer.isPlaying());

        // The full-screen intent's saved Intent is exactly what the notification would open.
        Intent fromAlarm = shadowOf(shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(9570).fullScreenIntent).getSavedIntent();
        // A new activity built with that intent runs stopAlarm from onCreate.
        Robolectric.buildActivity(MainActivity.class, fromAlarm).setup();
        assertNull(AlarmBroadcastReceiver.alarmPlayer);
        assertNull(shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(9570));
    }

    @Test
    public void acceptedFlexibleUpdateOffersTheRestart() throws Exception {
        FakeAppUpdateManager store = new FakeAppUpdateManager(org.robolectric.RuntimeEnvironment.getApplication());
        store.setUpdateAvailable(2, AppUpdateType.FLEXIBLE);
        MainActivity.updateManager = store;
        MainActivity activity = start();
        // onCreate's update check found the flexible update and opened the store's confirmation
        // dialog.
        assertTrue(store.isConfirmationDialogVisible());

        // the store's dialog answers OK through the launcher the app registered
        store.userAcceptsUpdate();
        // A request goes through the app's own launcher and is answered with RESULT_OK, the path
        // the store dialog's OK takes; the app's listener then shows update_zapoceto.
        activity.updateLauncher.launch(new IntentSenderRequest.Builder(
                PendingIntent.getActivity(activity, 0, new Intent(), PendingIntent.FLAG_IMMUTABLE)).build());
        shadowOf(activity).callOnActivityResult(shadowOf(activity).getLastIntentSenderRequest().requestCode, Activity.RESULT_OK, null);
        assertEquals(activity.getString(R.string.update_zapoceto), ShadowToast.getTextOfLatestToast());

        store.downloadStarts();
        // After the download completes, the app shows a snackbar whose action, when clicked,
        // starts the install.
        store.downloadCompletes();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.update_spremno),
                ((android.widget.TextView) activity.findViewById(R.id.snackbar_text)).getText().toString());
        activity.findViewById(R.id.snackbar_action).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(store.isInstallSplashScreenVisible());
    }
}
