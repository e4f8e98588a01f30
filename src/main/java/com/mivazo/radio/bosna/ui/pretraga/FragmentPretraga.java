/*
 * Runs a station search screen: the search box's submit action scans the station records held in
 * MainActivity.stations, where each record is a string of fields joined by "×", and shows up to
 * 300 matches in a list with logo, title, subtitle and a favorite star. Matching records go into
 * the static stations list in row order, and the adapter, the click handlers and the logo polling
 * all index into it by row position. Tapping a row plays it through the static PlayListener and
 * saves it as the last played station in shared preferences. Favorites are kept as a string set of
 * station ids in those same preferences. The preferences are assigned in onViewCreated, so the
 * static favorite methods need that to have run first. Logos come from mipmap resources, from
 * cached files, or from a background download that the rows poll for.
 */
package com.mivazo.radio.bosna.ui.pretraga;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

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

import common.StationDialog;
import common.PlayListener;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

public class FragmentPretraga extends Fragment {

    /**
     * Must be set through setPlayListener before any row is tapped, because playSelected calls it
     * without a null check.
     */
    static PlayListener playListener;
    /**
     * Assigned in onViewCreated and read by the static favorite methods, so addFavorite and
     * removeFavorite depend on a view having been created first.
     */
    static SharedPreferences prefs;
    /**
     * Raw records of the latest search in the same order as the adapter rows, so a row position
     * indexes straight into it for playing, the dialog, the favorite key and the logo file name.
     */
    static ArrayList<String> stations = new ArrayList<>();
    /**
     * Holds "id×name" exactly as saved under the poslednji_slusan key.
     */
    static String lastPlayed = "";
    /**
     * Id of the station last started here or restored from preferences; getView tints the row
     * whose id equals it.
     */
    static String currentId = "";
    static int highlightColor = 0;
    EditText searchField;
    ListView resultList;
    SearchResultAdapter adapter;
    /**
     * Full record of the last tapped row, read by playSelected.
     */
    String selectedItem = "";

    public static void setPlayListener(PlayListener playListener) {
        FragmentPretraga.playListener = playListener;
    }

    // Funkcija za izbacivanje toast obavesti
    void showToast(String text) {
        int duration = Toast.LENGTH_LONG;
        Toast toast = Toast.makeText(getContext(), text, duration);
        toast.show();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final LinearLayout adContainer = view.findViewById(R.id.linearLayout_2);
        AdView adView = new AdView(requireActivity().getApplicationContext());
        adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        adContainer.addView(adView);
        // Create an ad request.
        AdRequest adRequest = new AdRequest.Builder().build();
        // Set the ad size.
        adView.setAdSize(getAdSize());
        // Start loading the ad.
        adView.loadAd(adRequest);
        // On each load the container's X rotation is reset to 0 before it is handed to
        // MainActivity.rotateView with 360 and 2000, so every animation starts from the same
        // angle.
        adView.setAdListener(new AdListener() {
            public void onAdLoaded() {
                super.onAdLoaded();
                adContainer.setRotationX(0.0F);
                MainActivity.rotateView(adContainer, 360.0F, 2000);
            }
        });

        // The name is the package name plus "_preferences", which is the name Android uses for a
        // package's default shared preferences.
        prefs = requireContext().getSharedPreferences
                (requireContext()
                        .getPackageName() +
                        "_preferences", Context.MODE_PRIVATE);

        // Vraca referencu na EditText
        searchField = view.findViewById(R.id.editText1);
        resultList = view.findViewById(R.id.listView);
        // The adapter starts empty and only search fills it.
        adapter = new SearchResultAdapter(requireContext(), new ArrayList<ResultItem>());
        resultList.setAdapter(adapter);

        // Dobavi boju za highlight
        highlightColor = getHighlightColor();

        // Ova funkcija omogucava klik na dugme enter u vecini smartphone modela
        searchField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                // Search or Done IME actions and a hardware Enter key-down all count as submit
                // unless Shift is held; returning true consumes the event so no newline is added.
                if ((id == EditorInfo.IME_ACTION_SEARCH
                        || id == EditorInfo.IME_ACTION_DONE
                        || (keyEvent != null
                        && keyEvent.getAction() == KeyEvent.ACTION_DOWN
                        && keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER))
                        && (keyEvent == null || !keyEvent.isShiftPressed())) {
                    // The user is done typing input or the hardware enter key
                    // was pressed. Search for the input text.
                    hideKeyboard();
                    // Izvrsi pretragu
                    search(textView.getText().toString());
                    return true;
                }
                // Event will propagate as usual otherwise
                return false;
            }
        });
        // Proveri da li je bioz-ovana neka stanica pre pokretanja
        // aplikacije.
        lastPlayed = getLastPlayed();
        // Restored so the previously played station is already highlighted if it shows up in the
        // results.
        currentId = getLastPlayedId();
        // Listu primoravamo da moze da bude samo jedan red selektovan
        resultList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        // omogucujemo uslovljavanje dugim klikom
        resultList.setLongClickable(true);
        resultList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // A long press opens StationDialog on the raw record at that position instead of
                // playing it.
                new StationDialog().show(stations.get(position), requireContext(), requireActivity());
                return true;
            }
        });
        resultList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                // Playing updates currentId, and notifyDataSetChanged redraws the rows so the
                // highlight moves to the tapped one.
                selectedItem = stations.get(position);
                playSelected();
                adapter.notifyDataSetChanged();

            }
        });

        // Da li je greska u bazi?
        if (MainActivity.stations.length < 2) {
            showToast("Database ERROR.\nTry to synchronize.");
            return;
        }

        // Zakucaj kursor u EditText
        searchField.requestFocus();
        showKeyboard(searchField);
    }

    // Vraca providnu boju za highlight
    private int getHighlightColor() {
        // Resolves colorOnPrimary from the theme and keeps its RGB with alpha 80 of 255, about 31
        // percent opaque, so the row text stays readable over the tint.
        TypedValue typedValue = new TypedValue();
        requireContext().getTheme().resolveAttribute(R.attr.colorOnPrimary, typedValue, true);
        int color = typedValue.data;
        return Color.argb(80, Color.red(color), Color.green(color), Color.blue(color));
    }

    /**
     * Reads the public static int field of that name from R.mipmap by reflection; a missing name
     * or any other failure gives 0, which loadLogos takes as no bundled logo.
     */
    private int getResourceIdByName(String resourceName) {
        try {
            Field field = R.mipmap.class.getField(resourceName);
            int id = field.getInt(null);
            return id;
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Downloads and decodes on a new thread, caches the bitmap as a PNG under fileName in the
     * files directory, then posts the result to the main thread for the given view.
     */
    private void downloadImage(final ImageView view, final String url, final String fileName) {
        new Thread(new Runnable() {

            @Override
            public void run() {
                Bitmap image = null;
                try (InputStream in = new URL(url).openStream()) {
                    // Download sa interneta
                    image = BitmapFactory.decodeStream(in);
                } catch (Exception e) {
                }
                if (image != null) {
                    // Caching happens only when a non-empty file name is given.
                    if (fileName != null && !fileName.equals("")) {
                        try {
                            // Upisi fajl na disk
                            File filesDir = requireActivity().getFilesDir();
                            File imageFile = new File(filesDir, fileName);
                            // An existing file is never overwritten, so a logo already cached
                            // stays as it is.
                            if (!imageFile.exists()) {
                                FileOutputStream os;
                                // written aside and renamed once whole, so no reader sees half a logo
                                File part = File.createTempFile(fileName, ".part", filesDir);
                                try {
                                    os = new FileOutputStream(part);
                                } catch (Exception e) {
                                    os = null;
                                }
                                image.compress(Bitmap.CompressFormat.PNG, 100, os);
                                os.close();
                                part.renameTo(imageFile);
                            }
                        } catch (Exception e) {
                        }
                    }
                } else {
                    // A failed download or decode falls back to R.mipmap.no for display only;
                    // nothing is written, so a later search tries the download again.
                    try {
                        image = BitmapFactory.decodeResource(getResources(),
                                R.mipmap.no);
                    } catch (Exception e) {
                    }
                }

                final Bitmap finalImage = image;

                // Views may only be changed on the main thread; a null view, as loadLogos passes,
                // means the call only fills the cache.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Postavi sliku u view na glavnoj niti
                            if (view != null) {
                                view.setImageBitmap(finalImage);
                            }
                        } catch (Exception e) {
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Builds "city: genres" from field 6 and field 5, where the semicolon-separated genres are
     * joined with ", ". If city is empty only the genres are shown without a colon; if both are
     * empty the subtitle is empty.
     */
    private ArrayList getSubtitles(ArrayList stations) {
        // For example, a record whose field 6 is "Sarajevo" and field 5 is "pop;rock" gives
        // "Sarajevo: pop, rock".
        ArrayList subtitles = new ArrayList<String>();
        int i;
        for (i = 0; i < stations.size(); i++) {
            String city = ((String) stations.get(i)).split("×")[6];
            String genres = TextUtils.join(", ", ((String) stations.get(i))
                    .split("×")[5].split(";"));
            subtitles.add((city.equals("") ? "" : city)
                    + (genres.equals("") ? "" : (city.equals("") ? "" : ": ") + genres));
        }
        return subtitles;
    }

    /**
     * Field 0 is the station id, which is also the favorite key and the value compared with
     * currentId.
     */
    private ArrayList getStationIds(ArrayList stations) {
        ArrayList ids = new ArrayList<String>();
        int i;
        for (i = 0; i < stations.size(); i++) {
            ids.add(((String) stations.get(i)).split("×")[0]);
        }
        return ids;
    }

    /**
     * Field 3 is the station name shown as the row title.
     */
    private ArrayList getTitles(ArrayList stations) {
        ArrayList titles = new ArrayList<String>();
        int i;
        for (i = 0; i < stations.size(); i++) {
            titles.add(((String) stations.get(i)).split("×")[3]);
        }
        return titles;
    }

    /**
     * Marks each station true when its field 0 equals any stored favorite id; for example, with
     * favorites {"7"} and station ids 5, 7, 9 the result is false, true, false.
     */
    private ArrayList getFavoriteFlags(ArrayList stations) {
        ArrayList flags = new ArrayList<Boolean>();
        ArrayList favoriteKeys = getFavorites();
        int i;
        for (i = 0; i < stations.size(); i++) {
            flags.add(false);
            int j;
            for (j = 0; j < favoriteKeys.size(); j++) {
                if (((String) favoriteKeys.get(j)).equals(((String) stations.get(i)).split("×")[0])) {
                    flags.set(i, true);
                    break;
                }
            }
        }
        return flags;
    }

    /**
     * Returns one entry per station, in order. The logo name is field 7; its part before the first
     * dot is looked up as an R.mipmap field, and if no such field exists the file of that name in the
     * app's files directory is used instead.
     */
    private ArrayList loadLogos(ArrayList stations) {
        // For example, "radio1.png" is looked up as R.mipmap.radio1. A file that decodes is
        // decoded a second time to keep it, and a file that does not decode is shown as
        // R.mipmap.no.
        ArrayList logos = new ArrayList<Bitmap>();
        int i;
        for (i = 0; i < stations.size(); i++) {
            Bitmap logo = null;
            int drawableId = getResourceIdByName(((String) stations.get(i))
                    .split("×")[7].split("\\.")[0]);
            if (drawableId != 0) {
                // Ucitaj sliku
                logo = BitmapFactory.decodeResource(getResources(), drawableId);
            } else {
                String logoSrc = ((String) stations.get(i)).split("×")[7];
                File filesDir = requireActivity().getFilesDir();
                File logoFile = new File(filesDir, logoSrc);
                // A missing file yields a null entry and starts a download; getView then shows the
                // wait image and polls with loadLogo until the file appears.
                if (!logoFile.exists()) {
                    // Ako logo fali, dodaj praznu sliku
                    logos.add(null);
                    // A zatim skini samu sliku sa interneta
                    // Element 7 je ime fajla za logo
                    downloadImage(null, getString(R.string.host_domen) + logoSrc, logoSrc);
                    continue;
                } else if (BitmapFactory.decodeFile(logoFile.getAbsolutePath()) != null) {
                    // Postaju se povuce sa diska
                    logo = BitmapFactory.decodeFile(logoFile.getAbsolutePath());
                } else {
                    // Ako je fajl korumpiran, upotrebi NO mipmap
                    logo = BitmapFactory.decodeResource(getResources(),
                            R.mipmap.no);
                }
            }
            // Dodaj u listu logotipova
            logos.add(logo);
        }
        return logos;
    }

    /**
     * With no stored set the result is an empty list. The stored set is copied into a new list
     * because the set from getStringSet must not be modified.
     */
    private static ArrayList getFavorites() {
        ArrayList favorites = new ArrayList<String>();
        Set<String> set = prefs.getStringSet("omiljeni", null);
        if (set != null)
            favorites = new ArrayList<String>(set);

        return favorites;
    }

    /**
     * An id already present is ignored. The list is written back as a new HashSet, so stored order
     * is not kept.
     */
    public static void addFavorite(String key) {
        ArrayList favorites = getFavorites();
        if (favorites.contains(key))
            return;
        favorites.add(key);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putStringSet("omiljeni", new HashSet<String>(favorites));
        editor.apply();
    }

    /**
     * Removing an id that is not stored does nothing and writes nothing.
     */
    public static void removeFavorite(String key) {
        ArrayList favorites = getFavorites();
        if (!favorites.contains(key))
            return;
        favorites.remove(key);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putStringSet("omiljeni", new HashSet<String>(favorites));
        editor.apply();
    }

    /**
     * apply writes asynchronously; getLastPlayed reads the new value back right away from the
     * in-memory preferences.
     */
    private void saveLastPlayed(String value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("poslednji_slusan", value);
        editor.apply();
    }

    private void playSelected() {
        // 0 ID; 3 Name; 5 Genres; 6 City; 7 Logo.png; 8 Stream_URL;
        String stationName = selectedItem.split("×")[3];
        String streamURL = selectedItem.split("×")[8];
        currentId = selectedItem.split("×")[0];
        lastPlayed = currentId + "×" + stationName;
        playListener.play(streamURL + "×" + stationName + "×" + currentId);
        // Sacuvaj stanicu u SharedPreferences map
        saveLastPlayed(lastPlayed);
    }

    /**
     * Returns the id only when the saved value splits into exactly two parts, so "12×Radio X"
     * gives "12", and an empty or differently shaped value gives "".
     */
    private String getLastPlayedId() {
        // Funkcija za vracanje id-a uzete iz shared prefsa
        String saved = getLastPlayed();
        if (saved.length() > 0) {
            if (saved.split("×").length == 2)
                return saved.split("×")[0];
        }
        return "";
    }

    private String getLastPlayed() {
        // Funkcija za procitavanje niza iz shared prefsa
        // Popodrazumevana vrednost je u drugom parametru jer ne postoji vrednost za trazeni kljuc.
        return prefs.getString("poslednji_slusan", "");
    }

    /**
     * Rebuilds the results from scratch: it clears the old records and rows, scans every database
     * record, then builds the row data in parallel lists and fills the adapter.
     */
    private void search(String term) {
        if (MainActivity.stations.length < 2) {
            showToast("Database ERROR.\nTry to synchronize.");
            return;
        }

        // Isprazni array i listu stanica
        try {
            stations.clear();
        } catch (Exception e1) {
        }
        try {
            adapter.clear();
        } catch (Exception e) {
        }
        int i;
        // The check runs before each record, so once 300 matches are collected the toast shows and
        // the scan stops.
        int limitSize = 300;
        for (i = 0; i < MainActivity.stations.length; i++) {
            if (stations.size() >= limitSize) {
                // Stopiraj pretragu kad je dobijes dovoljno rezultata
                showToast(getString(R.string.pretraga_stopirana) + " " + limitSize);
                // Prekini glavni for
                break;
            }
            // Only name, genres and city are searched; id, logo and URL fields never match.
            int matchCount = 0;
            // Pretrazivanje se odnosi na ime stanice + zanr + grad
            String matchLine = (MainActivity.stations[i].split("×")[3] + " "
                    + MainActivity.stations[i].split("×")[5] + " " + MainActivity.stations[i]
                    .split("×")[6]).toLowerCase();
            int j;
            // The term is lowercased and trimmed each iteration, so the result does not change
            // after the first pass.
            term = term.toLowerCase().trim();
            String[] words = term.split(" ");
            boolean okMatch = false;
            // A record matches when it contains the whole term, or when it contains every
            // space-separated word in any order; for example, "rock sarajevo" matches "radio x
            // pop;rock sarajevo". An empty term splits into one empty word that every line
            // contains, so it matches records up to the limit.
            if (matchLine.contains(term)) {
                okMatch = true;
            }
            for (j = 0; j < words.length; j++) {
                if (matchLine.contains(words[j])) {
                    matchCount++;
                }
            }
            if (matchCount == words.length) {
                okMatch = true;
            }

            if (okMatch) {
                stations.add(MainActivity.stations[i]);
            }
        }

        // The five lists are built from the same stations list and share its indexes, so entry k
        // of each belongs to row k.
        ArrayList stationIDs = getStationIds(stations);
        ArrayList logos = loadLogos(stations);
        ArrayList titles = getTitles(stations);
        ArrayList subtitles = getSubtitles(stations);
        ArrayList favoriteFlags = getFavoriteFlags(stations);

        for (int k = 0; k < stations.size(); k++) {
            adapter.add(new ResultItem(
                    ((String) stationIDs.get(k)),
                    ((Bitmap) logos.get(k)),
                    ((String) titles.get(k)),
                    ((String) subtitles.get(k)),
                    ((Boolean) favoriteFlags.get(k))
            ));
        }

        adapter.notifyDataSetChanged();
        // Scrolls back to the first result after each search.
        resultList.setSelection(0);
    }

    /**
     * The position points into the static stations list; polling stops once the row view shows another
     * result or a new search has replaced the list.
     */
    private static void loadLogo(final Context context, final ImageView logoView, final int position, final ResultItem item, final int attempt) {
        // Stops when the view has been recycled for another item, compared by identity through the
        // tag set in getView, or when a new search has shrunk the list. Starting from attempt 0, a
        // missing file is rechecked once a second until attempt 6, seven checks in all, and then
        // polling gives up.
        if (logoView.getTag() != item || position >= stations.size())
            return;
        // Element 7 je ime fajla za logo
        String logoSrc = ((String) stations.get(position)).split("×")[7];
        File filesDir = context.getFilesDir();
        File logoFile = new File(filesDir, logoSrc);
        if (!logoFile.exists()) {
            // Logo se jos preuzima, pokusaj ponovo za sekundu
            if (attempt > 5)
                return;

            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    loadLogo(context, logoView, position, item, attempt + 1);
                }
            }, 1000);
        } else {
            // Ucitaj sliku sa diska
            Bitmap logo = BitmapFactory.decodeFile(logoFile.getAbsolutePath());
            if (logo != null) {
                logoView.setImageBitmap(logo);
                // Storing the bitmap in the item lets getView reuse it without polling when the
                // row is redrawn.
                item.logo = logo;
            }
        }
    }

    /**
     * Show the keyboard when focused.<br>
     * @param editText
     */
    private void showKeyboard(EditText editText) {
        // SHOW_IMPLICIT asks for the keyboard only as an implicit request, and any failure from
        // the input method manager is ignored.
        editText.requestFocus();

        InputMethodManager imm = (InputMethodManager) requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        try {
            imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
        } catch (Exception e) {
        }
    }

    /**
     * Hide the keyboard.<br>
     */
    private void hideKeyboard() {
        // getCurrentFocus can be null, which throws in either block; each failure is swallowed so
        // the search still runs.
        InputMethodManager imm = (InputMethodManager) requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        try {
            imm.hideSoftInputFromWindow(requireActivity().getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        } catch (Exception e) {
        }
        try {
            requireActivity().getCurrentFocus().clearFocus();
        } catch (Exception e) {
        }
    }

    /**
     * For example, a 1080 pixel wide screen at density 3 is 360 dp wide, so the height is
     * Math.round(112.5) = 113 and the size is 360 by 113 dp.
     */
    private AdSize getAdSize() {
        // Determine the screen width to use for the ad width.
        DisplayMetrics outMetrics = getResources().getDisplayMetrics();
        float density = outMetrics.density;
        float widthPixels = outMetrics.widthPixels;
        float widthDp = widthPixels / density;
        float heightDp = Math.round(widthDp / 3.2f);
        // Create a scaled AdSize of 1/3.2 by 1 ratio.
        int adWidth = (int) widthDp;
        int adHeight = (int) heightDp;
        return new AdSize(adWidth, adHeight);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        return inflater.inflate(R.layout.fragment_pretraga, container, false);
    }

    /**
     * Both calls are guarded, so teardown does not throw even if the adapter was never created.
     */
    private void clearResults() {
        try {
            adapter.clear();
        } catch (Exception e) {
        }
        try {
            adapter.notifyDataSetChanged();
        } catch (Exception e) {
        }
    }

    @Override
    public void onDestroy() {
        // Rows are cleared at both view and fragment teardown; the static stations list is kept
        // until the next search.
        clearResults();
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        clearResults();
        super.onDestroyView();
    }

    /**
     * Data for one row; logo starts null when the file is still downloading and is filled by
     * loadLogo, and favorite is flipped by the star's click handler.
     */
    private static class ResultItem {
        public String id;
        public Bitmap logo;
        public String title;
        public String subtitle;
        public Boolean favorite;

        public ResultItem(String id, Bitmap logo, String title, String subtitle, Boolean favorite) {
            this.id = id;
            this.logo = logo;
            this.title = title;
            this.subtitle = subtitle;
            this.favorite = favorite;
        }
    }

    /**
     * Reuses row views through a ViewHolder kept in each row's tag and reads the outer class's
     * static currentId, highlightColor and stations lists.
     */
    private static class SearchResultAdapter extends ArrayAdapter {
        ArrayList items;
        private final Context context;

        // Konstruktor
        SearchResultAdapter(Context context, ArrayList items) {
            super(context, R.layout.row, items);
            this.context = context;
            this.items = items;
        }

        /**
         * Clears the list held in items as well as the adapter's own contents, so the two do not
         * drift apart between searches.
         */
        @Override
        public void clear() {
            super.clear();
            items.clear();
        }

        private static class ViewHolder {
            private ImageView logo;
            private ImageView favorite;
            private TextView title;
            private TextView subtitle;
        }

        public View getView(int position, View convertView, final ViewGroup parent) {
            final ResultItem item = (ResultItem) getItem(position);
            final ViewHolder viewHolder;

            if (convertView == null) {
                viewHolder = new ViewHolder();
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.row, parent, false);

                viewHolder.logo = convertView.findViewById(R.id.imageViewLogo);
                viewHolder.title = convertView.findViewById(R.id.textView1);
                viewHolder.subtitle = convertView.findViewById(R.id.textView2);
                viewHolder.favorite = convertView.findViewById(R.id.imageViewOmiljen);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }



            // The logo view's tag names the item it currently shows, which loadLogo checks to
            // abandon polling for a recycled row.
            viewHolder.logo.setTag(item);
            if (item.logo == null) {
                viewHolder.logo.setImageBitmap(BitmapFactory
                        .decodeResource(context.getResources(), R.mipmap.no_wait));
                // Pokreni ucitavanje nove slike
                loadLogo(context, viewHolder.logo, position, item, 0);
            } else {
                viewHolder.logo.setImageBitmap(item.logo);
            }
            viewHolder.title.setText(item.title);
            viewHolder.subtitle.setText(item.subtitle);
            // Setting 0, a transparent color, on every non-matching row is needed because recycled
            // views would otherwise keep an old highlight.
            convertView.setBackgroundColor(
                    item.id.equals(currentId)
                            ? highlightColor
                            : 0);
            viewHolder.favorite
                    .setImageResource(item.favorite
                            ? R.mipmap.fav_ok
                            : R.mipmap.fav_no);

            // A new listener is attached on each bind so the click always acts on the item and
            // position currently shown.
            viewHolder.favorite.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Invertuj omiljenost
                    item.favorite = !item.favorite;
                    // Prebaci sliku sa zvezdom
                    viewHolder.favorite
                            .setImageResource(item.favorite
                                    ? R.mipmap.fav_ok
                                    : R.mipmap.fav_no);
                    // The key is field 0 of the record at this row, the same id held in item.id,
                    // and it is saved at once so the star survives a new search.
                    String key = stations.get(position).split("×")[0];
                    // Dodaj u omiljene ili ukloni sa liste
                    if (item.favorite) {
                        FragmentPretraga.addFavorite(key);
                    } else {
                        FragmentPretraga.removeFavorite(key);
                    }
                }
            });
            return convertView;
        }
    }
}
