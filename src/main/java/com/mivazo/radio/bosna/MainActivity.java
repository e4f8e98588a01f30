/*
 * Hosts the drawer's screens and connects them to the player service. At start it loads the
 * station records, hands itself to each screen as the player, starts and binds PlayerService, and
 * checks for a flexible update. Screens call play or sendCommand: the station key is written to
 * istorija.txt and the call goes on over the IPlayerService binder. While the activity lives, a
 * once-a-second pump reads the service and the music volume and sends text messages to whichever
 * MessageListener was set. The alarm item schedules AlarmBroadcastReceiver, and any intent flagged
 * isAlarmIntent stops the ringing. Every service call checks for null and swallows
 * RemoteException.
 */
package com.mivazo.radio.bosna;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.IntentSenderRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.google.android.material.navigation.NavigationView;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.appupdate.AppUpdateOptions;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.mivazo.radio.bosna.ui.gradovi.FragmentGradovi;
import com.mivazo.radio.bosna.ui.istorija.FragmentIstorija;
import com.mivazo.radio.bosna.ui.omiljeno.FragmentOmiljeno;
import com.mivazo.radio.bosna.ui.pretraga.FragmentPretraga;
import com.mivazo.radio.bosna.ui.radio.FragmentRadio;
import com.mivazo.radio.bosna.ui.zanrovi.FragmentZanrovi;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import common.PlayListener;
import player.ArtCoverLoader;
import player.MessageListener;
import player.RadioService;

/**
 * The main screen: a drawer with one screen per menu item, the player service behind them, the
 * play history, the alarm and the in-app update.
 */
public class MainActivity extends AppCompatActivity implements PlayListener, RadioService {
    /** Station records from res/raw/stanice.txt, fields joined by "×"; empty until read at start. */
    public static String[] stations = new String[0];
    /**
     * Static, so it is shared by every instance of this activity and created lazily by
     * getUpdateManager; a fake manager put here before start is used instead, and it stays until
     * reset to null.
     */
    static AppUpdateManager updateManager;

    /**
     * Registered in onCreate, before the activity is started, as registerForActivityResult
     * requires; the update flow delivers its dialog's answer through it to InstallResultListener.
     */
    ActivityResultLauncher<IntentSenderRequest> updateLauncher;
    /**
     * Runs the message pump and is handed to DialogShowListener; because it is bound to the main
     * looper, every listener call happens on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Null until the bind completes and again after a disconnect, so every use checks it first and
     * silently does nothing while it is null.
     */
    private IPlayerService playerService;
    private MessageListener messageListener;
    private AudioManager audioManager;
    /**
     * A stream volume is never negative, so the first pump run always differs from this value and
     * reports promena_mixer once.
     */
    private int lastVolume = -1;
    private DrawerLayout drawer;
    private Toolbar toolbar;
    private ActionBarDrawerToggle toggle;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // asInterface wraps the binder in a proxy, or returns the local object directly when
            // the service lives in this process.
            playerService = IPlayerService.Stub.asInterface(binder);
            try {
                // Gives the service an intent for this activity; NEW_TASK is needed because an
                // activity started from a non-activity context must begin a task.
                if (playerService != null)
                    playerService.setLaunchIntent(new Intent(MainActivity.this, MainActivity.class)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP));
            } catch (RemoteException ignored) {
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Called when the service's process goes away, not on unbind; later calls see null and
            // do nothing until a new connection arrives.
            playerService = null;
        }
    };

    // tells the message listener the player's state and title about once a second, and volume changes
    private final Runnable messagePump = new Runnable() {
        @Override
        public void run() {
            // Without a listener nothing is read, but the pump still reschedules itself, so a
            // listener set later gets messages within about a second.
            if (messageListener != null) {
                int volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                // Only a change is reported; e.g. volume 7, 7, 9 on three ticks sends
                // promena_mixer on the first and third.
                if (volume != lastVolume) {
                    lastVolume = volume;
                    messageListener.onMessage("promena_mixer");
                }
                try {
                    if (playerService != null) {
                        // State and title are sent on every tick even when unchanged, e.g.
                        // "state:3" then "metaData:<title>" each second while a station plays, so
                        // the listener must cope with repeats.
                        messageListener.onMessage("state:" + playerService.getState());
                        messageListener.onMessage("metaData:" + playerService.getStreamTitle());
                    }
                } catch (RemoteException ignored) {
                }
            }
            // Reposts itself even after a RemoteException; the removeCallbacks in onDestroy is
            // what ends the loop.
            handler.postDelayed(this, 1000);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // One record per line of res/raw/stanice.txt, in file order; if reading fails the
            // array keeps its old value, which on a first start is empty.
            stations = readLines(getResources().openRawResource(R.raw.stanice)).toArray(new String[0]);
        } catch (IOException ignored) {
        }
        // Must be set before any ArtCoverLoader.load, which builds its request URL from this host.
        ArtCoverLoader.host = getString(R.string.host_domen);
        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        // Each screen class gets this activity through a static setter before the layout and any
        // fragment exist, so screens restored by the system also find it.
        FragmentRadio.setRadioService(this);
        FragmentGradovi.setPlayListener(this);
        FragmentZanrovi.setPlayListener(this);
        FragmentOmiljeno.setPlayListener(this);
        FragmentIstorija.setPlayListener(this);
        FragmentPretraga.setPlayListener(this);

        Intent service = new Intent(this, PlayerService.class);
        // Started as well as bound, so the service outlives the unbind in onDestroy;
        // startForegroundService obliges the service to call startForeground soon after.
        ContextCompat.startForegroundService(this, service);
        bindService(service, connection, BIND_AUTO_CREATE);

        setContentView(R.layout.activity_main);
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        drawer = findViewById(R.id.drawer_layout);
        toggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.app_name, R.string.app_name);
        drawer.addDrawerListener(toggle);
        NavigationView navigation = findViewById(R.id.nav_view);
        navigation.setNavigationItemSelectedListener(item -> {
            drawer.closeDrawers();
            return showScreen(item);
        });
        // On recreation the fragment manager restores the current screen itself, so only a fresh
        // start shows the radio screen.
        if (savedInstanceState == null)
            showScreen(navigation.getMenu().findItem(R.id.nav_radio));

        updateLauncher = registerForActivityResult(new ActivityResultContracts.StartIntentSenderForResult(), new InstallResultListener(this));
        getUpdateManager(this).getAppUpdateInfo().addOnSuccessListener(info -> {
            // Only a flexible update is offered; no update, or one that allows only an immediate
            // install, leaves the app as it is.
            if (info.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE && info.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE))
                getUpdateManager(this).startUpdateFlowForResult(info, updateLauncher, AppUpdateOptions.defaultOptions(AppUpdateType.FLEXIBLE));
        });
        // Covers an activity created by the alarm notification; onNewIntent covers the case where
        // this activity already exists when that intent arrives.
        stopAlarm(getIntent());
        // The first run happens as soon as the main looper is free; after that it repeats every
        // 1000 ms.
        handler.post(messagePump);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        stopAlarm(intent);
    }

    @Override
    protected void onDestroy() {
        // Stops the pump before unbinding, so no tick reads from a service that is no longer
        // bound.
        handler.removeCallbacks(messagePump);
        try {
            // The service is shut down only when the player is idle (state 1), so a playing
            // station keeps playing after this screen closes.
            if (playerService != null && playerService.getState() == 1)
                playerService.shutdown();
        } catch (RemoteException ignored) {
        }
        unbindService(connection);
        super.onDestroy();
    }

    private boolean showScreen(MenuItem item) {
        int id = item.getItemId();
        // Returning false leaves the alarm item unchecked in the drawer, so the current screen
        // stays highlighted and no fragment is replaced.
        if (id == R.id.nav_alarm) {
            showAlarmDialog();
            return false;
        }
        // FragmentGradovi and FragmentZanrovi change the toolbar's icon and click; a new screen starts without
        toggle.syncState();
        toolbar.setNavigationOnClickListener(v -> drawer.open());
        setTitle(item.getTitle());
        // Any id not matched, including nav_radio, gives the radio screen.
        Fragment screen = id == R.id.nav_gradovi ? new FragmentGradovi()
                : id == R.id.nav_zanrovi ? new FragmentZanrovi()
                : id == R.id.nav_omiljeno ? new FragmentOmiljeno()
                : id == R.id.nav_istorija ? new FragmentIstorija()
                : id == R.id.nav_pretraga ? new FragmentPretraga()
                : new FragmentRadio();
        // The transaction is not added to the back stack, so Back does not return to the previous
        // screen.
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, screen).commit();
        return true;
    }

    @Override
    public void play(String station) {
        // The record needs at least three fields; e.g. "u×Radio×k1" stores k1 in the history and
        // asks the service to play u titled Radio. The key is stored even when no service is
        // bound.
        String[] fields = station.split("×"); // url×name×key
        addToHistory(fields[2]);
        try {
            if (playerService != null)
                playerService.playStation(fields[0], fields[1]);
        } catch (RemoteException ignored) {
        }
    }

    @Override
    public String sendCommand(String command) {
        try {
            // An unbound service counts as stopped, and state 1 is idle, so "no" means buffering
            // or playing.
            if (command.equals("isStopped"))
                return playerService == null || playerService.getState() == 1 ? "yes" : "no";
            if (command.equals("dajMetaData"))
                return playerService == null ? "" : playerService.getStreamTitle();
            if (command.equals("stop")) {
                if (playerService != null)
                    playerService.stop();
                return "ok";
            }
        } catch (RemoteException e) {
            return "";
        }
        // Any other text is taken as a station record, so a malformed command reaches play and its
        // split.
        play(command);
        return "ok";
    }

    public void setMessageListener(MessageListener listener) {
        messageListener = listener;
    }

    public void showMessage(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    /**
     * Flips the view about its horizontal axis to the given angle in degrees, over duration
     * milliseconds.
     */
    public static void rotateView(View view, float angle, int duration) {
        ViewCompat.animate(view).rotationX(angle).setDuration(duration).start();
    }

    /** 0 when the keyboard is shown for the text, -1 when it is not (yet). */
    public static int showKeyboard(MainActivity activity, EditText text) {
        InputMethodManager keyboard = (InputMethodManager) activity.getSystemService(INPUT_METHOD_SERVICE);
        return keyboard.showSoftInput(text, InputMethodManager.SHOW_IMPLICIT) ? 0 : -1;
    }

    public static AppUpdateManager getUpdateManager(MainActivity activity) {
        // Uses the application context, so the static manager holds no activity.
        if (updateManager == null)
            updateManager = AppUpdateManagerFactory.create(activity.getApplicationContext());
        return updateManager;
    }

    private static ArrayList<String> readLines(InputStream in) throws IOException {
        ArrayList<String> lines = new ArrayList<>();
        // try-with-resources closes the reader and, through it, the stream that was passed in,
        // including the raw resource.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            for (String line; (line = reader.readLine()) != null; )
                lines.add(line);
        }
        return lines;
    }

    // the key becomes the last line of istorija.txt, which FragmentIstorija lists newest first
    private void addToHistory(String key) {
        ArrayList<String> keys = new ArrayList<>();
        try {
            keys = readLines(openFileInput("istorija.txt"));
        } catch (IOException ignored) { // no history yet
        }
        // Removing and then appending moves a repeated key to the end, so each key appears once;
        // e.g. [a, b, c] with a played gives [b, c, a].
        keys.remove(key);
        keys.add(key);
        // MODE_PRIVATE truncates, so the whole list is rewritten each time; the final "\n" ends
        // the last line as readLines expects.
        try (Writer writer = new OutputStreamWriter(openFileOutput("istorija.txt", MODE_PRIVATE), StandardCharsets.UTF_8)) {
            writer.write(TextUtils.join("\n", keys) + "\n");
        } catch (IOException ignored) {
        }
    }

    private void showAlarmDialog() {
        EditText time = new EditText(this);
        time.setHint(R.string.alarm_vreme);
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.meni_alarm)
                .setView(time)
                .setPositiveButton(android.R.string.ok, (d, which) -> setAlarm(time.getText().toString()))
                .setNegativeButton(android.R.string.cancel, null)
                .create();
        // Once the dialog shows, the time field must be focused with the keyboard up; the alarm
        // test checks both.
        dialog.setOnShowListener(new DialogShowListener(this, time, handler));
        dialog.show();
    }

    // schedules AlarmBroadcastReceiver for the next HH:MM
    private void setAlarm(String text) {
        // Locale.US keeps the digits ASCII; strict mode rejects out-of-range fields such as 25:70
        // instead of rolling them into the next hour.
        SimpleDateFormat format = new SimpleDateFormat("HH:mm", Locale.US);
        format.setLenient(false);
        Calendar time = Calendar.getInstance();
        ParsePosition read = new ParsePosition(0);
        Date parsed = format.parse(text.trim(), read);
        // A partial parse also fails: for "7:5x" parsing stops at index 3 of 4, so trailing text
        // is an error rather than ignored.
        if (parsed == null || read.getIndex() < text.trim().length()) {
            showMessage(getString(R.string.alarm_greska));
            return;
        }
        time.setTime(parsed);
        // Only the parsed hour and minute are kept; the date is today's, and seconds and
        // milliseconds are cleared.
        Calendar alarm = Calendar.getInstance();
        alarm.set(Calendar.HOUR_OF_DAY, time.get(Calendar.HOUR_OF_DAY));
        alarm.set(Calendar.MINUTE, time.get(Calendar.MINUTE));
        alarm.set(Calendar.SECOND, 0);
        alarm.set(Calendar.MILLISECOND, 0);
        // A time not after now, including the current minute, moves to tomorrow; e.g. at 07:30,
        // 06:05 is set for tomorrow while 08:00 stays today.
        if (!alarm.after(Calendar.getInstance()))
            alarm.add(Calendar.DAY_OF_MONTH, 1);
        // The fixed request code with FLAG_UPDATE_CURRENT gives the same PendingIntent each time,
        // so AlarmManager.set replaces an earlier alarm instead of adding another.
        PendingIntent receiver = PendingIntent.getBroadcast(this, 9570, new Intent(this, AlarmBroadcastReceiver.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        ((AlarmManager) getSystemService(ALARM_SERVICE)).set(AlarmManager.RTC_WAKEUP, alarm.getTimeInMillis(), receiver);
        // Shows the scheduled time zero-padded, e.g. input "6:05" is confirmed as 06:05.
        showMessage(getString(R.string.alarm_postavljen, format.format(alarm.getTime())));
    }

    // opened from the alarm's notification: the ringing stops
    private void stopAlarm(Intent intent) {
        // Intents without the alarm flag, such as the normal launch, leave any ringing alone.
        if (!intent.getBooleanExtra("isAlarmIntent", false))
            return;
        // The player is stopped, released and cleared, so the receiver's next alarm starts from a
        // fresh player.
        if (AlarmBroadcastReceiver.alarmPlayer != null) {
            AlarmBroadcastReceiver.alarmPlayer.stop();
            AlarmBroadcastReceiver.alarmPlayer.release();
            AlarmBroadcastReceiver.alarmPlayer = null;
        }
        // 9570 is also the notification id the alarm test reads, so this removes the alarm's
        // notification.
        NotificationManagerCompat.from(this).cancel(9570);
    }
}
