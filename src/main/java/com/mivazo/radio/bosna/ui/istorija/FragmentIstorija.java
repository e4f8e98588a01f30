/*
 * Shows the list of recently played stations: station keys are read line by line from a history
 * file in app storage, matched against the full "×"-separated station records in
 * MainActivity.stations, and turned into rows with a logo, a name, a city and genre subtitle and a
 * favorite marker. Tapping a row sends the station to the shared PlayListener, saves it as the
 * last played station and rebuilds the list so the playing row is highlighted; a long press opens
 * a StationDialog. Favorites and the last played station are kept in SharedPreferences, whose
 * handle is assigned in onViewCreated and must exist before any favorite or history method runs.
 * Logos come from bundled resources, cached files or a background download, and a banner ad is
 * added to the layout.
 */
package com.mivazo.radio.bosna.ui.istorija;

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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.mivazo.radio.bosna.MainActivity;
import com.mivazo.radio.bosna.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import common.PlayListener;
import common.StationDialog;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

public class FragmentIstorija extends Fragment {

    ListView listView;
    HistoryAdapter adapter;
    /**
     * Static and set from outside through setPlayListener; playSelectedEntry calls it, so it must
     * be set before a row is tapped.
     */
    static PlayListener playListener;

    /**
     * Held as "key×name", the same format saved under "poslednji_slusan".
     */
    static String lastPlayedEntry = "";
    /**
     * Key of the playing station; the adapter compares each row's id with it to decide the
     * highlight. It starts from the saved last played entry, so the previous station is
     * highlighted when the list opens.
     */
    static String selectedKey = "";
    /**
     * Static so that the static adapter class can read it; it is set from the theme each time the
     * view is created.
     */
    static int highlightColor = 0;
    /**
     * Full station records in display order; adapter positions index into this list, so it must
     * stay in step with the adapter's items.
     */
    static ArrayList historyEntries = new ArrayList();
    String selectedEntry = "";  // puna linija stanice, polja odvojena sa ×
    /**
     * Static and assigned in onViewCreated; addFavorite, removeFavorite and loadFavorites fail if called
     * before the view is created.
     */
    static SharedPreferences prefs;


    void showToast(String msg) {
        Toast.makeText(getContext(), msg, Toast.LENGTH_LONG).show();
    }

    /**
     * Downloads a logo on a new thread, caches it under fileName in app files as a PNG if no file
     * of that name exists yet, and posts the bitmap to the main thread for display. A failed
     * download or decode shows R.mipmap.no instead and nothing is cached. logoImageView may be
     * null, in which case the call only fills the cache.
     */
    private void loadLogoAsync(ImageView logoImageView, String logoUrl, String fileName) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Bitmap bm = null;
                try (InputStream in = new URL(logoUrl).openStream()) {
                    bm = BitmapFactory.decodeStream(in);
                } catch (Exception ex) {/**/}
                if (bm != null) {
                    // A null or empty fileName skips caching, but the image is still shown.
                    if (fileName!=null && !fileName.equals("")) {
                        try {
                            File baseDirectory = requireActivity().getFilesDir();
                            File file = new File(baseDirectory, fileName);
                            if (!file.exists()) { // ako VEC nije presnimljena slika o toj stanici
                                FileOutputStream out = null;
                                // written aside and renamed once whole, so no reader sees half a logo
                                File part = File.createTempFile(fileName, ".part", baseDirectory);
                                try { out = new FileOutputStream(part); } catch (Exception ex) {/**/}
                                bm.compress(Bitmap.CompressFormat.PNG, 100, out);
                                out.close();
                                part.renameTo(file);
                            }
                        } catch (Exception ex) {/**/}
                    }
                } else {
                    try { bm = BitmapFactory.decodeResource(getResources(), R.mipmap.no); } catch (Exception ex) {/**/}
                }
                Bitmap finalBm = bm;
                // Views may only be touched on the main thread, hence the post through a Handler
                // on the main looper.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (logoImageView!=null) logoImageView.setImageBitmap(finalBm);
                        } catch (Exception ex) {/**/}
                    }
                });
            }
        }).start();
    }
    /**
     * Takes the theme's colorOnPrimary and replaces its alpha with 80 of 255, about 31 percent
     * opaque; for example, white becomes argb(80, 255, 255, 255).
     */
    private int getHighlightColor() {
        final TypedValue typedValue = new TypedValue();
        requireContext().getTheme().resolveAttribute(R.attr.colorOnPrimary, typedValue, true);
        int colorOnPrimary = typedValue.data;
        int alpha = 80;
        int colorHighlight = Color.argb(alpha, Color.red(colorOnPrimary), Color.green(colorOnPrimary), Color.blue(colorOnPrimary));
        return colorHighlight;
    }
    /**
     * Looks up a mipmap resource by field name through reflection on R.mipmap; any failure, such
     * as no field of that name, leaves the result at 0, which callers read as not bundled.
     */
    private int getResourceIdByName(String resourceName) {
        int resId = 0; // vrednost koja oznacava da resurs ne postoji
        try {
            resId = R.mipmap.class.getField(resourceName).getInt(null);
        } catch (Exception e) {/**/}
        return resId;
    }
    /**
     * Favorites are stored as a string set under "omiljeni", so their order is not kept; an id
     * already present returns without writing, otherwise a fresh HashSet built from the list is
     * written.
     */
    public static void addFavorite(String id) {
        ArrayList favorites = loadFavorites();
        if (favorites.contains(id)) { return; }
        favorites.add(id);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putStringSet("omiljeni", new HashSet<>(favorites));
        editor.apply();
    }
    /**
     * Sizes the banner to the full screen width in dp with a width-to-height ratio of 3.2; a 1080
     * px wide screen at density 3 gives 360 dp wide and round(112.5) = 113 dp high.
     */
    private AdSize createAdSize() {
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        float widthPixels = displayMetrics.widthPixels;
        float density = displayMetrics.density;
        int adWidth = (int) (widthPixels / density);        // Širina u dp
        int adHeight = Math.round(widthPixels / density / 3.2f);
        return new AdSize(adWidth, adHeight);
    }
    /**
     * Each line of istorija.txt is one station key; a missing or unreadable file gives an empty
     * list, and a read error partway through keeps the lines read so far.
     */
    private ArrayList readHistoryFile() {
        ArrayList allRowIds = new ArrayList();
        try {
            InputStreamReader inputStreamReader = new InputStreamReader(requireActivity().openFileInput("istorija.txt"), StandardCharsets.UTF_8);
            BufferedReader reader = new BufferedReader(inputStreamReader);
            try {
                String line;
                while ( (line = reader.readLine()) != null ) { allRowIds.add(line); }
            } catch (IOException ex) {/**/}
            reader.close();
        } catch (Exception ex) {/**/}
        return allRowIds;
    }
    /**
     * The subtitle is built from field 6 (city) and field 5 (genres separated by ';'). For city
     * Sarajevo and genres pop;rock it is "Sarajevo: pop, rock"; with only one part present it is
     * that part alone, and with neither it is empty.
     */
    private ArrayList buildSubtitles(ArrayList entries) {
        ArrayList subtitles = new ArrayList<>();
        for (int i=0; i<entries.size(); i++) {
            String city = ((String)entries.get(i)).split("×")[6];
            String genres = TextUtils.join(", ", ((String)entries.get(i)).split("×")[5].split(";"));
            String subtitle = "";
            if (!city.equals("")) { subtitle = city; }
            if (!genres.equals("")) { subtitle = subtitle + (!city.equals("")? ": " : "" ) + (genres); }
            subtitles.add(subtitle);
        }
        return subtitles;
    }
    /**
     * Field 0 of each record is the station key, used for row ids, favorites and highlighting.
     */
    private ArrayList extractIds(ArrayList entries) {
        ArrayList onlyIds = new ArrayList<>();
        for (int i=0; i<entries.size(); i++) { onlyIds.add( ((String)entries.get(i)).split("×")[0] ); }
        return onlyIds;
    }
    /**
     * Field 3 is the station name shown as the row title.
     */
    private ArrayList extractNames(ArrayList entries) {
        ArrayList names = new ArrayList<>();
        for (int i=0; i<entries.size(); i++) { names.add( ((String)entries.get(i)).split("×")[3] ); }
        return  names;
    }
    /**
     * Marks each entry true when its key appears in the saved favorites, giving a list
     * index-aligned with entries; the favorites are loaded once for the whole loop.
     */
    private ArrayList buildFavoriteFlags(ArrayList entries) {
        ArrayList favoriteFlags = new ArrayList<>();
        ArrayList favorites = loadFavorites();
        for (int i=0; i<entries.size(); i++) {
            favoriteFlags.add(false);
            for (int j=0; j<favorites.size(); j++) {
                if ( favorites.get(j).equals( ((String)entries.get(i)).split("×")[0] ) ) {
                    favoriteFlags.set(i, true);
                    break;
                }
            }
        }
        return favoriteFlags;
    }
    /**
     * Field 7 holds the logo file name. If the part before its first dot names a bundled mipmap
     * (logo.png looks up logo), that resource is used. Otherwise a cached file in app storage is
     * decoded, falling back to R.mipmap.no if it will not decode. With no cached file the row
     * shows R.mipmap.no_reload and a download starts with no target view, so the logo only appears
     * on a later reload.
     */
    private ArrayList loadLogos(ArrayList entries) {
        ArrayList logoBitmaps = new ArrayList<>();
        for (int i=0; i<entries.size(); i++) {
            Bitmap bm;
            int resId = getResourceIdByName( ((String)entries.get(i)).split("×")[7].split("\\.")[0] );
            if (resId!=0) {
                bm = BitmapFactory.decodeResource(getResources(), resId);
            } else {
                // Dobijanje imena fajla logoa
                String fileName = ((String)entries.get(i)).split("×")[7];
                // Dobijanje direktorijuma "files" unutar interne memorije aplikacije
                File filesDir = requireActivity().getFilesDir();
                File file = new File(filesDir, fileName);
                if (!file.exists()) {
                    bm = BitmapFactory.decodeResource(getResources(), R.mipmap.no_reload);
                    loadLogoAsync(null, getString(R.string.host_domen) + fileName, fileName);
                } else {
                    // Ako postoji, dobijanje Bitmap objekta iz fajla
                    bm = BitmapFactory.decodeFile(file.getAbsolutePath()) != null ?
                            BitmapFactory.decodeFile(file.getAbsolutePath()) :
                            BitmapFactory.decodeResource(getResources(), R.mipmap.no);
                }
            }
            logoBitmaps.add(bm);
        }
        return logoBitmaps;
    }
    private void saveLastPlayed(String lastPlayed) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("poslednji_slusan", lastPlayed);
        editor.apply();
    }
    private void playSelectedEntry() {
        // Fields used: 0 = key, 3 = name, 8 = stream URL; an entry with fewer fields throws here.
        String name = selectedEntry.split("×")[3];
        String url = selectedEntry.split("×")[8];
        selectedKey = selectedEntry.split("×")[0];
        lastPlayedEntry = selectedKey + "×" + name;
        // The player receives "url×name×key"; "key×name" is saved.
        playListener.play(url + "×" + name + "×" + selectedKey);
        saveLastPlayed(lastPlayedEntry);
    }
    /**
     * Returns the key only when the saved value has exactly two "×" fields, as saveLastPlayed
     * writes them; an empty or differently shaped value gives an empty key, so no row is
     * highlighted.
     */
    private String getLastPlayedKey() {
        String lastPlayed = readLastPlayed();
        if (lastPlayed.length()>0 && lastPlayed.split("×").length==2) {
            return lastPlayed.split("×")[0];
        } else return "";
    }
    private String readLastPlayed() { return prefs.getString("poslednji_slusan", ""); }
    /**
     * Rebuilds the rows from scratch: historyEntries and the adapter are emptied, then each key
     * from the history file is replaced by its full station record.
     */
    private void reloadHistory() {
        try { historyEntries.clear(); } catch (Exception e) {/**/}
        try { adapter.clear(); } catch (Exception e) {/**/}
        ArrayList allRowIds = readHistoryFile();
        // Keys are walked from the last line of the file back to the first, so rows appear in
        // reverse file order; keys with no matching station are dropped, and a key listed twice
        // gives two rows.
        for (int i=allRowIds.size()-1; i>=0; i--) {
            for (int j=0; j<MainActivity.stations.length; j++) {
                // Matching stops at the first station with this key.
                if (MainActivity.stations[j].split("×")[0].equals(allRowIds.get(i))) {
                    historyEntries.add(MainActivity.stations[j]);
                    allRowIds.remove(i);
                    break;
                }
            }
        }
        // The five lists below are all built from the same historyEntries, so index i in each
        // belongs to the same station.
        ArrayList onlyIds = extractIds(historyEntries);
        ArrayList logoBitmaps = loadLogos(historyEntries);
        ArrayList names = extractNames(historyEntries);
        ArrayList subtitles = buildSubtitles(historyEntries);
        ArrayList favoriteFlags = buildFavoriteFlags(historyEntries);
        for (int i=0; i<historyEntries.size(); i++) {
            adapter.add(new HistoryItem((String)onlyIds.get(i), (Bitmap) logoBitmaps.get(i), (String)names.get(i), (String)subtitles.get(i), (Boolean) favoriteFlags.get(i)));
        }
        adapter.notifyDataSetChanged();
    }
    /**
     * Returns a copy of the saved favorites as a list, or an empty list when none are saved; prefs
     * must already be assigned.
     */
    private static ArrayList loadFavorites() {
        ArrayList result = new ArrayList();
        Set<String> savedSet = prefs.getStringSet("omiljeni", null);
        if (savedSet != null) { result = new ArrayList<>(savedSet); }
        return result;
    }
    /**
     * Mirror of addFavorite: an id that is not present returns without writing.
     */
    public static void removeFavorite(String id) {
        ArrayList favorites = loadFavorites();
        if (!favorites.contains(id)) { return; }
        favorites.remove(id);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putStringSet("omiljeni", new HashSet<>(favorites));
        editor.apply();
    }
    /**
     * Each step is guarded because the adapter is null until onViewCreated has run.
     */
    private void clearAdapter() {
        try { adapter.clear(); } catch (Exception e) {/**/}
        try { adapter.notifyDataSetChanged(); } catch (Exception e) {/**/}
    }

    public static void setPlayListener(PlayListener listener) { playListener = listener; }
    /**
     * Order matters here: prefs is assigned before any preference is read, the adapter is attached
     * before reloadHistory fills it, and highlightColor and selectedKey are set before any row is
     * drawn.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        LinearLayout layout = view.findViewById(R.id.linearLayout_2);
        AdView adView = new AdView(requireActivity().getApplicationContext());
        adView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
        layout.addView(adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.setAdSize(createAdSize());
        adView.loadAd(adRequest);
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                // When an ad arrives, the X rotation is reset to 0 before MainActivity.rotateView
                // is applied to the layout.
                layout.setRotationX(0);
                MainActivity.rotateView(layout, 360, 2000);
            }
        });
        // The file name is the package name plus "_preferences", so favorites and the last played
        // entry live in that file.
        prefs = requireContext().getSharedPreferences(requireContext().getPackageName() + "_preferences", Context.MODE_PRIVATE);
        listView = view.findViewById(R.id.listView);
        adapter = new HistoryAdapter(requireContext(), new ArrayList());
        listView.setAdapter(adapter);
        highlightColor = getHighlightColor();
        lastPlayedEntry = readLastPlayed();
        selectedKey = getLastPlayedKey();
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setLongClickable(true); // Omoguci dugi klik
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView parent, View view, int position, long id) {
                // The full record at the pressed position is handed to the dialog.
                new StationDialog().show((String) historyEntries.get(position), requireContext(), requireActivity());
                return true; // Vratiti true, da spreci dalju obradu klika
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView parent, View view, int position, long id) {
                selectedEntry = (String)historyEntries.get(position);
                // Play must happen before reload so the new selectedKey is highlighted in the rebuilt rows.
                playSelectedEntry();
                reloadHistory();
            }
        });
        // With fewer than two station records the list stays empty and only a message is shown;
        // the listeners above are still attached.
        if (MainActivity.stations.length<2) { showToast("Database ERROR.\nTry to synchronize."); return; }
        reloadHistory();
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        super.onCreateView(inflater, container, bundle);
        return inflater.inflate(R.layout.fragment_istorija, container, false);
    }
    /**
     * Both lifecycle ends empty the adapter; the guards in clearAdapter cover a destroy without a
     * created view.
     */
    @Override
    public void onDestroy() { clearAdapter(); super.onDestroy(); }
    @Override
    public void onDestroyView() { clearAdapter(); super.onDestroyView(); }

    /**
     * One displayed row; favorite is flipped in place when its icon is tapped, so the row keeps
     * that state until the next reload.
     */
    private static class HistoryItem {
        public String id;
        public Bitmap logo;
        public String title;
        public String subtitle;
        public Boolean favorite;
        public HistoryItem(String id, Bitmap logo, String title, String subtitle, Boolean favorite) {
            this.id = id;
            this.logo = logo;
            this.title = title;
            this.subtitle = subtitle;
            this.favorite = favorite;
        }
    }
    /**
     * Binds HistoryItem objects to R.layout.row views, reusing recycled rows through a ViewHolder
     * kept in the view's tag.
     */
    private static class HistoryAdapter extends ArrayAdapter {
        private final Context context;
        ArrayList items;
        HistoryAdapter(Context context, ArrayList items) {
            super(context, R.layout.row, items);
            this.context = context;
            this.items = items;
        }
        @Override
        public void clear() { super.clear(); items.clear(); }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            HistoryItem item = (HistoryItem) getItem(position);
            View rowView;
            ViewHolder viewHolder;
            if (convertView == null) {
                viewHolder = new ViewHolder();
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                rowView = inflater.inflate(R.layout.row, parent, false);
                viewHolder.setLogo(rowView.findViewById(R.id.imageViewLogo));
                viewHolder.setTitle(rowView.findViewById(R.id.textView1));
                viewHolder.setSubtitle(rowView.findViewById(R.id.textView2));
                viewHolder.setFavoriteIcon(rowView.findViewById(R.id.imageViewOmiljen));
                rowView.setTag(viewHolder);
            } else {
                rowView = convertView;
                viewHolder = (ViewHolder) rowView.getTag();
            }
            viewHolder.getLogo().setImageBitmap(item.logo);
            viewHolder.getTitle().setText(item.title);
            viewHolder.getSubtitle().setText(item.subtitle);
            // The background is set on every bind, including 0 for other rows, because a recycled
            // view may still carry an earlier highlight.
            rowView.setBackgroundColor(item.id.equals(selectedKey)? highlightColor : 0);
            viewHolder.getFavoriteIcon().setImageResource(item.favorite ? R.mipmap.fav_ok : R.mipmap.fav_no);
            // The listener is replaced on each bind so it acts on this position's item, not on
            // whatever item the recycled view showed before.
            viewHolder.getFavoriteIcon().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    item.favorite = !item.favorite;
                    viewHolder.getFavoriteIcon().setImageResource(item.favorite ? R.mipmap.fav_ok : R.mipmap.fav_no);
                    // The key is read from historyEntries by position, which relies on the adapter
                    // and historyEntries having the same order, as reloadHistory builds them.
                    String id = ((String)historyEntries.get(position)).split("×")[0];
                    if (item.favorite) { addFavorite(id); } else { removeFavorite(id); }
                }
            });
            return rowView;
        }
        /**
         * Holds the four child views found once per inflated row, so later binds skip
         * findViewById.
         */
        private static class ViewHolder {
            private ImageView logo;
            private TextView title;
            private TextView subtitle;
            private ImageView favoriteIcon;
            ImageView getLogo() { return  logo; }
            ImageView getFavoriteIcon() { return  favoriteIcon; }
            TextView getTitle() { return  title; }
            TextView getSubtitle() { return  subtitle; }
            void setLogo(ImageView logo) { this.logo = logo; }
            void setFavoriteIcon(ImageView favoriteIcon) { this.favoriteIcon = favoriteIcon; }
            void setTitle(TextView title) { this.title = title; }
            void setSubtitle(TextView subtitle) { this.subtitle = subtitle; }
        }
    }
}
