/*
 * Shows the selected radio station with its logo, name, city, frequency and genres, plus a
 * play/stop button, a favorite toggle and a volume bar tied to the music stream. Station records
 * come from MainActivity.stations as ×-separated strings, and the fragment picks the one whose key
 * matches the key saved in preferences, falling back to the first record. Playback is driven
 * through the static RadioService with string commands. Updates come back as strings to a
 * MessageListener registered on MainActivity, which sets the metadata, the button icon and the
 * volume. New metadata goes to an ArtCoverLoader whose callback fades the album art in, and a
 * main-looper handler hides the front cover again after five seconds.
 */
package com.mivazo.radio.bosna.ui.radio;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.view.ViewCompat;
import androidx.core.view.ViewPropertyAnimatorListener;
import androidx.fragment.app.Fragment;

import com.mivazo.radio.bosna.MainActivity;
import com.mivazo.radio.bosna.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import player.ArtCoverLoader;
import player.MessageListener;
import player.RadioService;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

/**
 * setRadioService must be called before the view is created, because onViewCreated and updateView
 * send commands to radioService directly.
 */
public class FragmentRadio extends Fragment {


    /**
     * Static, so every instance of this fragment shares the one service passed to setRadioService.
     */
    static RadioService radioService = null;
    AudioManager audioManager;

    SeekBar volumeBar;
    ImageButton playButton;
    ImageView logoView, favoriteView;
    TextView nameView, genreView, metaDataView;
    SharedPreferences preferences;
    /**
     * currentStation holds a full ×-separated record. selectedStationKey is field 0 and field 3
     * joined by ×, the form stored under "poslednji_slusan".
     */
    String currentStation = "", selectedStationKey = "";
    /**
     * Last known stream volume. The seek bar listener snaps any non-user progress change back to
     * this value.
     */
    int volume = 0;

    // art naslovne
    private ImageView artCoverView;
    /**
     * Overlay copy of the cover. toggleArtCover shows it for a while, and hideCoverRunnable fades
     * it out.
     */
    private ImageView artCoverFrontView;

    private ArtCoverLoader artLoader = null;
    /**
     * Metadata text without its "metaData:" prefix. It is compared against new messages to skip
     * repeats, and while it is empty toggleArtCover does nothing.
     */
    private String currentMetaData = "";

    /**
     * Bound to the main looper, so the delayed hide runs on the UI thread and can touch views.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Posted with a 5000 ms delay by toggleArtCover and removed again when the cover is hidden by
     * hand or re-shown automatically.
     */
    private final Runnable hideCoverRunnable = new Runnable() {
        @Override
        public void run() {
            // Proveri da li je front sakriven, ne radimo reset ako je već sakriven
            if (artCoverFrontView.getVisibility() == View.VISIBLE) {
                hideView(artCoverFrontView);
            }
        }
    };

    public FragmentRadio() {
    }

    /**
     * Converts the screen width to dp and uses a 16:5 width-to-height ratio. For example, 1080 px
     * at density 2.75 gives 392.7 dp, so the height is round(392.7 / 3.2) = 123 and the size is
     * 392×123.
     */
    private AdSize getAdSize() {
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        float density = displayMetrics.density;
        float adWidthPixels = displayMetrics.widthPixels;
        float adWidth = adWidthPixels / density;
        int height = Math.round(adWidth / (16f / 5f)); // Proporcija 16:5
        return new AdSize((int) adWidth, height);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        return inflater.inflate(R.layout.fragment_radio, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        LinearLayout linearLayout = view.findViewById(R.id.linearLayout_2);
        // The banner is built in code and appended to linearLayout_2, so the layout file holds no
        // AdView.
        AdView adView = new AdView(requireActivity().getApplicationContext());
        adView.setAdUnitId("YOUR_AD_UNIT_ID");
        linearLayout.addView(adView);

        AdRequest adRequest = new AdRequest.Builder().build();
        // The size has to be set before loadAd, because the request is made with it.
        adView.setAdSize(getAdSize());
        adView.loadAd(adRequest);
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();

                // Clears any earlier X rotation before handing the layout to
                // MainActivity.rotateView with 360 and 2000, so each ad load starts from the same
                // angle.
                linearLayout.setRotationX(0);
                MainActivity.rotateView( linearLayout, 360f, 2000);
            }
        });

        // The file name matches the one PreferenceManager uses for default preferences, so keys
        // such as "art_cover" are read from that shared file.
        preferences = requireContext().getSharedPreferences(requireContext().getPackageName() + "_preferences", Context.MODE_PRIVATE);
        audioManager = (AudioManager) requireActivity().getSystemService(Context.AUDIO_SERVICE);
        logoView = view.findViewById(R.id.imageViewLogo);
        nameView = view.findViewById(R.id.textViewNaziv);
        genreView = view.findViewById(R.id.textViewGradFreqZanrovi);
        metaDataView = view.findViewById(R.id.textViewMetaData);
        // Tapping shows the whole metadata text in a toast, since the view itself may only scroll
        // it.
        metaDataView.setOnClickListener(v-> {
            showToast(metaDataView.getText().toString());
        });

        // Selected state is what lets a marquee-ellipsized TextView scroll. The message listener
        // turns it off while paused.
        metaDataView.setSelected(true);
        volumeBar = view.findViewById(R.id.seekBar1);
        playButton = view.findViewById(R.id.imageButtonPlay);
        favoriteView = view.findViewById(R.id.imageViewOmiljen);
        // One listener serves both views and tells them apart by identity.
        playButton.setOnClickListener(clickListener);
        favoriteView.setOnClickListener(clickListener);

        // Thumb drawable sa sivim tonovima
        ShapeDrawable thumbDrawable = new ShapeDrawable(new OvalShape());
        float density = requireContext().getResources().getDisplayMetrics().density;
        // The oval thumb is 20 by 40 dp, converted to pixels with the screen density.
        thumbDrawable.setIntrinsicWidth((int) (20 * density));
        thumbDrawable.setIntrinsicHeight((int) (40 * density));
        // Kreiraj gradijent od svetle do tamno sive
        LinearGradient gradient = new LinearGradient(0f, 0, 15 * density, 35 * density,
                new int[]{0xFFDCDCDC, 0xFF232323}, null, Shader.TileMode.CLAMP);
        // The gradient runs diagonally from the top-left corner to (15 dp, 35 dp). CLAMP repeats
        // the edge colors past that point.
        thumbDrawable.getPaint().setShader(gradient);
        thumbDrawable.getPaint().setStyle(Paint.Style.FILL);
        // Postavi prilagođeni thumb drawable
        volumeBar.setThumb(thumbDrawable);

        // The bar range maps one to one onto the music stream's volume steps, from 0 to the stream
        // maximum.
        volumeBar.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        volumeBar.setProgress(volume);
        volumeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // User drags set the stream volume with no flags, so no system volume UI appears.
                if (fromUser) {
                    volume = progress;
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
                }
                // Programmatic changes are forced back to the stored volume. Code that moves the
                // bar must therefore update volume before calling setProgress, as the
                // promena_mixer branch does.
                if (!fromUser) {
                    volumeBar.setProgress(volume);
                }
            }
        });

        // Cleared so that, after the view is recreated, the first metadata message is shown even
        // if its text equals the earlier one.
        currentMetaData = "";
        ((MainActivity)requireActivity()).setMessageListener(new MessageListener() {
            @Override
            public boolean onMessage(String value) {

                // Null or empty messages are reported as unhandled by returning false.
                if (value == null) return false;
                if (value.equals(""))
                    return false;

                // While paused, the marquee is stopped and the message is claimed with true but
                // not applied. The next updateView or message has to bring the screen up to date.
                if(paused){
                    if (metaDataView.isSelected())
                        metaDataView.setSelected(false);
                    return true;
                }else{
                    if (!metaDataView.isSelected())
                        metaDataView.setSelected(true);
                }


                // A repeated text is ignored. A changed text updates the label, goes to the art
                // loader, and hides the label when empty.
                if(value.startsWith("metaData:")){
                    String newMetaData = value.substring("metaData:".length());
                    if(!currentMetaData.equals(newMetaData)) {
                        currentMetaData = newMetaData;
                        metaDataView.setText(currentMetaData);
                        // With art covers disabled, an empty string is passed so the loader
                        // produces no image and the cover gets hidden through the callback.
                        // There is no loader when onViewCreated stopped at a short station list.
                        if (artLoader != null) {
                            if (preferences.getBoolean("art_cover", true))
                                artLoader.load(currentMetaData);
                            else
                                artLoader.load("");
                        }

                        metaDataView.setVisibility(!currentMetaData.equals("") ? View.VISIBLE : View.GONE);
                    }
                    return true;
                }
                // "1" shows the play icon and "2" the wait icon. Any other non-empty state shows
                // stop, and an empty state leaves the icon as it is.
                if (value.startsWith("state:")) {
                    value = value.substring("state:".length());
                    if (!value.equals("")) {
                        if (value.equals("1"))
                            playButton.setImageResource(R.mipmap.play);
                        else if (value.equals("2"))
                            playButton.setImageResource(R.mipmap.wait);
                        else
                            playButton.setImageResource(R.mipmap.stop);
                    }
                    return true;
                }
                // Re-reads the system volume when the mixer changes. volume is assigned first so
                // the listener's snap-back keeps the new value.
                if (value.startsWith("promena_mixer")) {
                    volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                    volumeBar.setProgress(volume);
                    return true;
                }
                // Messages with no known prefix are left unhandled.
                return false;
            }
        });


        // With fewer than two records the fragment stops here. Art views, loader and labels stay
        // unset, and the click listener refuses to act.
        if(MainActivity.stations.length < 2) {
            showToast("Database ERROR.\nTry to synchronize.");
            return;
        }

        selectedStationKey = loadLastStation();
        if (!selectedStationKey.equals("")) {
            for (int i = 0; i < MainActivity.stations.length; i++) {
                // Rebuilds each record's key from fields 0 and 3 and compares it with the saved
                // key, taking the first match.
                if (selectedStationKey.equals(MainActivity.stations[i].split("×")[0] + "×" + MainActivity.stations[i].split("×")[3])) {
                    currentStation = MainActivity.stations[i];
                    break;
                }
            }
            // The saved key matched nothing, so the first record becomes current and its key is
            // saved. If the service is not stopped, playback switches to that record, so the shown
            // station and the playing station stay the same.
            if (currentStation == null || currentStation.equals("")) {
                currentStation = MainActivity.stations[0];
                selectedStationKey = currentStation.split("×")[0] + "×" + currentStation.split("×")[3];
                saveLastStation(selectedStationKey);
                if (!radioService.sendCommand("isStopped").equals("yes"))
                    radioService.sendCommand(currentStation.split("×")[8] + "×" + currentStation.split("×")[3] + "×" + currentStation.split("×")[0]);
            }
        } else {
            // No saved key yet: the first record is chosen and saved, but playback is left alone.
            currentStation = MainActivity.stations[0];
            selectedStationKey = currentStation.split("×")[0] + "×" + currentStation.split("×")[3];
            saveLastStation(selectedStationKey);
        }



        // art naslovne
        artCoverView = view.findViewById(R.id.imageViewArtCover);
        artCoverFrontView = view.findViewById(R.id.imageViewArtCoverFront);
        // Both covers start hidden until the loader delivers a bitmap.
        artCoverView.setVisibility(View.GONE);
        artCoverFrontView.setVisibility(View.GONE);
        // Taps on either cover or on the logo toggle the front cover by hand, without the
        // automatic re-show path.
        artCoverView.setOnClickListener(v -> toggleArtCover(false));
        artCoverFrontView.setOnClickListener(v -> toggleArtCover(false));
        logoView.setOnClickListener(v -> toggleArtCover(false));

        // Okruživanje slike u krug ili sa zaobljenim uglovima
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Outline clipping exists from API 21 on. It crops the covers to the outline of their
            // view background.
            artCoverView.setClipToOutline(true);
            artCoverFrontView.setClipToOutline(true);
        }

        // A non-null bitmap fills both covers, fades the back cover in and asks toggleArtCover to
        // show the front one with auto-hide, which happens only if its guards pass. A null bitmap
        // fades the back cover out.
        artLoader = new ArtCoverLoader(new ArtCoverLoader.Callback() {
            @Override
            public void onArtLoaded(Bitmap bitmap) {
                if (bitmap != null) {
                    artCoverView.setImageBitmap(bitmap);
                    artCoverFrontView.setImageBitmap(bitmap);
                    showView(artCoverView);
                    toggleArtCover(true);
                } else {
                    hideView(artCoverView);
                }
            }
        });

        updateView();
    }

    // Dok je fragment pauziran, poruke se ne prikazuju
    private boolean paused = false;
    @Override
    public void onResume() {
        super.onResume();
        // Messages are applied again once the fragment is back in the foreground.
        paused = false;
    }

    @Override
    public void onPause() {
        super.onPause();
        // From here until onResume the message listener claims messages without showing them.
        paused = true;
    }


    private final View.OnClickListener clickListener = new View.OnClickListener() {
        public void onClick(View v) {
            // The same guard as in onViewCreated, since currentStation may be empty when the list
            // is short.
            if(MainActivity.stations.length < 2) {
                showToast( "Database ERROR.\nTry to synchronize.");
                return;
            }
            if (v == playButton) {
                // Toggles playback based on the service's answer to "isStopped". The icon changes
                // only when the command returns "ok".
                if (radioService.sendCommand("isStopped").equals("yes")) {
                    // Fields 8, 3 and 0 are joined by × to form the play command. The wait icon
                    // stays until a "state:" message replaces it.
                    if (radioService.sendCommand(currentStation.split("×")[8] + "×" + currentStation.split("×")[3] + "×" + currentStation.split("×")[0]).equals("ok")) {
                        playButton.setImageResource(R.mipmap.wait);
                    }
                } else {
                    if (radioService.sendCommand("stop").equals("ok")) {
                        playButton.setImageResource(R.mipmap.play);
                    }
                }
            }
            // Favorites are keyed by field 0 alone. A key already present is removed and shows
            // fav_no; otherwise it is added and shows fav_ok.
            if (v == favoriteView) {
                ArrayList<String> omiljeni = loadFavorites();
                boolean nadjen = false;
                for (int i = 0; i < omiljeni.size(); i++) {
                    if (omiljeni.get(i).equals(selectedStationKey.split("×")[0])) {
                        nadjen = true;
                        favoriteView.setImageResource(R.mipmap.fav_no);
                        removeFavorite(selectedStationKey.split("×")[0]);
                        break;
                    }
                }
                if (!nadjen) {
                    favoriteView.setImageResource(R.mipmap.fav_ok);
                    addFavorite(selectedStationKey.split("×")[0]);
                }
            }
        }
    };


    /**
     * Downloads on a new thread, caches the image in the app's files directory under imageName,
     * and sets the result on imageView from the main thread. When the download fails, the bundled
     * "no" image is used.
     */
    private void loadImage(ImageView imageView, String urlString, String imageName) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Učitaj bitmapu sa interneta
                Bitmap bitmap = null;
                // Any network or decode failure is swallowed and leaves bitmap null, which leads
                // to the fallback below.
                try (InputStream in = new URL(urlString).openStream()) {
                    bitmap = BitmapFactory.decodeStream(in);
                } catch (Exception ignored) {
                }

                if (bitmap != null) {
                    // Sačuvaj sliku u interni storage
                    if (imageName != null && !imageName.equals("")) {
                        try {
                            File directory = requireActivity().getFilesDir();
                            File file = new File(directory, imageName);
                            // An existing cached file is kept as it is, so only the first
                            // successful download is written.
                            if (!file.exists()) {
                                FileOutputStream fos = null;
                                // written aside and renamed once whole, so no reader sees half a logo
                                File part = File.createTempFile(imageName, ".part", directory);
                                try {
                                    fos = new FileOutputStream(part);
                                } catch (Exception ignored) {
                                }
                                // PNG is lossless, so the quality value 100 has no effect on the
                                // output.
                                bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                                fos.close();
                                part.renameTo(file);
                            }
                        } catch (Exception ignore) {
                        }
                    }
                } else {
                    // Falls back to the bundled "no" image, and that fallback is never written to
                    // the cache.
                    try {
                        bitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.no);
                    } catch (Exception ignored) {
                    }
                }

                // Pošalji bitmapu na glavni thread
                Bitmap finalBitmap = bitmap;
                // View changes must happen on the UI thread, so the result is posted to the main
                // looper.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (imageView != null) {
                                imageView.setImageBitmap(finalBitmap);
                            }
                        } catch (Exception ignored) {
                        }
                    }
                });
            }
        }).start();

    }

    /**
     * Looks up a static int field of R.mipmap by name; returns 0 when no such field exists,
     * which callers treat as "no bundled logo".
     */
    private int getResourceId(String imageName) {
        int resourceId = 0;
        try {
            // getField finds only public fields, and a name that matches no field throws, which
            // leaves the id at 0.
            Field idField = R.mipmap.class.getField(imageName);
            resourceId = idField.getInt(null);
        } catch (Exception ignored) {
        }
        return resourceId;
    }

    private void saveLastStation(String lastStation) {
        SharedPreferences.Editor editor = preferences.edit();
        // Stores the field 0 × field 3 key; apply writes it asynchronously.
        editor.putString("poslednji_slusan", lastStation);
        editor.apply();
    }

    private String loadLastStation() {
        // An empty string means no station has been saved yet.
        return preferences.getString("poslednji_slusan", "");
    }

    /**
     * Copies the stored "omiljeni" set into a list. The list is empty when nothing is stored.
     */
    private ArrayList<String> loadFavorites() {
        ArrayList<String> favorites = new ArrayList<>();
        Set<String> favoritesSet = preferences.getStringSet("omiljeni", null);
        if (favoritesSet != null) {
            favorites.addAll(favoritesSet);
        }
        return favorites;
    }


    /**
     * Adding a key that is already present is a no-op. A fresh HashSet is written, because the set
     * returned by getStringSet must not be modified.
     */
    private void addFavorite(String slug) {
        ArrayList<String> favorites = loadFavorites();
        if (favorites.contains(slug)) {
            return;
        }
        favorites.add(slug);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putStringSet("omiljeni", new HashSet<>(favorites));
        editor.apply();
    }

    /**
     * Removing a key that is absent is a no-op; otherwise the reduced set is written back.
     */
    private void removeFavorite(String slug) {
        ArrayList<String> favorites = loadFavorites();
        if (!favorites.contains(slug)) {
            return;
        }
        favorites.remove(slug);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putStringSet("omiljeni", new HashSet<>(favorites));
        editor.apply();

    }


    public static void setRadioService(RadioService service) {
        radioService = service;
    }


    /**
     * Fills every label from currentStation and asks the service for metadata and play state. It
     * does nothing while no station is chosen.
     */
    public void updateView() {
        if (currentStation.equals(""))
            return;
        // The logo file name without its extension is tried as a bundled mipmap name first. For
        // example, "abc.png" looks up R.mipmap.abc.
        int imgId = getResourceId(currentStation.split("×")[7].split("\\.")[0]);
        if (imgId != 0)
            logoView.setImageResource(imgId);
        else {
            // With no bundled logo, a cached file with the full name is used. An undecodable file
            // shows "no"; a missing one shows "no_wait" until loadImage replaces it.
            String logoName = currentStation.split("×")[7];
            File directory = requireActivity().getFilesDir();
            File logoImg = new File(directory, logoName);
            if (logoImg.exists()) {
                Bitmap selectedImage = BitmapFactory.decodeFile(logoImg.getAbsolutePath());
                if (selectedImage == null)
                    logoView.setImageResource(R.mipmap.no);
                else
                    logoView.setImageBitmap(selectedImage);
            } else {
                logoView.setImageResource(R.mipmap.no_wait);
                // The download URL is the host_domen string with the logo file name appended.
                String strUrl = getString(R.string.host_domen) + logoName;
                loadImage(logoView, strUrl, logoName);
            }
        }
        nameView.setText(currentStation.split("×")[3]);
        String city = currentStation.split("×")[6], freq = currentStation.split("×")[4];
        // Joins city and frequency. For example, city "Town" and freq "90.5" give "Town, 90.5
        // MHz", and an empty city gives "90.5 MHz".
        city += (freq.equals("") ? "" : (city.equals("") ? "" : ", ") + freq + " MHz");
        String genre = TextUtils.join(", ", currentStation.split("×")[5].split(";"));
        // Semicolon-separated genres are rejoined with commas. For example, "pop;rock" turns
        // "Town, 90.5 MHz" into "Town, 90.5 MHz: pop, rock".
        String cityGenres = genre.equals("") ? city : city + (city.equals("") ? "" : ": ") + genre;
        genreView.setText(cityGenres);

        // The current metadata is pulled from the service, so a recreated view shows it without
        // waiting for a message.
        String metaData = radioService.sendCommand("dajMetaData");
        if (!metaData.equals("")) {
            metaDataView.setText(metaData);
            metaDataView.setVisibility(View.VISIBLE);
        } else {
            metaDataView.setText(metaData);
            metaDataView.setVisibility(View.GONE);
        }

        // Any answer other than "yes" counts as playing and shows the stop icon.
        if (radioService.sendCommand("isStopped").equals("yes"))
            playButton.setImageResource(R.mipmap.play);
        else
            playButton.setImageResource(R.mipmap.stop);
        // Sets fav_ok only when the station's field 0 is in favorites, and leaves the image as it
        // is otherwise.
        ArrayList<String> omiljeni = loadFavorites();

        for (int i = 0; i < omiljeni.size(); i++) {
            if (omiljeni.get(i).equals(selectedStationKey.split("×")[0])) {
                favoriteView.setImageResource(R.mipmap.fav_ok);
                break;
            }
        }
    }

    /**
     * Marks the view visible as the animation starts and fades it to full opacity over 400 ms.
     */
    public void showView(final View v) {
        ViewCompat.animate(v)
                .alpha(1f)
                .setDuration(400)
                .withLayer()
                .setListener(new ViewPropertyAnimatorListener() {
                    @Override
                    public void onAnimationCancel(View view) {
                    }

                    @Override
                    public void onAnimationEnd(View view) {

                    }

                    @Override
                    public void onAnimationStart(View view) {
                        v.setVisibility(View.VISIBLE);
                    }
                })
                .start();
    }

    /**
     * Fades to zero opacity over 400 ms and sets the view to GONE only when the animation ends. A
     * cancelled fade leaves the visibility unchanged.
     */
    public void hideView(final View v) {
        ViewCompat.animate(v)
                .alpha(0f)
                .setDuration(400)
                .withLayer()
                .setListener(new ViewPropertyAnimatorListener() {
                    @Override
                    public void onAnimationCancel(View view) {
                    }

                    @Override
                    public void onAnimationEnd(View view) {
                        v.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationStart(View view) {

                    }
                })
                .start();
    }
    /**
     * Does nothing when art covers are turned off, the back cover is not visible, or there is no
     * metadata.
     */
    private void toggleArtCover(boolean autoHide) {
        if (!preferences.getBoolean("art_cover", true))
            return;
        if (artCoverView.getVisibility() != View.VISIBLE) return;
        if (currentMetaData.equals("")) return;

        // The automatic path cancels any pending hide before showing, so the five-second timer
        // restarts from now.
        if (autoHide) {
            // U automatu, prikaži i zakaži automatsko sakrivanje
            handler.removeCallbacks(hideCoverRunnable);
            showView(artCoverFrontView);
            handler.postDelayed(hideCoverRunnable, 5000);
        } else {
            // The manual path shows a hidden front cover with a five-second hide, or hides a
            // visible one and cancels its pending hide.
            if (artCoverFrontView.getVisibility() != View.VISIBLE) {
                showView(artCoverFrontView);
                handler.postDelayed(hideCoverRunnable, 5000);
            } else {
                hideView(artCoverFrontView);
                handler.removeCallbacks(hideCoverRunnable);
            }
        }
    }
    void showToast(String s){
        // Uses getContext() and a long duration.
        Toast.makeText(getContext(), s, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }
}
