/*
 * Shows the stations of MainActivity.stations grouped by genre, in two lists that take turns on
 * screen. The first is a genre list with station counts, which the search field can narrow.
 * Tapping a genre opens a station list with logos, subtitles, favourite toggles and a highlight on
 * the last played station. Each record is a "×"-separated string, and the static stations list
 * must stay in the same order as stationAdapter, because click handlers and logo polling index
 * both by row position. Logos come from bundled resources, then from cached files, then from
 * background downloads. Favourites and the last played station live in preferences opened in
 * onViewCreated, which must run before the static favourite helpers are called.
 */
package com.mivazo.radio.bosna.ui.zanrovi;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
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
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.mivazo.radio.bosna.MainActivity;
import com.mivazo.radio.bosna.R;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import common.PlayListener;
import common.StationDialog;

/**
 * The back callback and the toolbar button move from the station list back to the genre list; on
 * the genre list, back goes to the activity and the toolbar button opens the drawer.
 */
public class FragmentZanrovi extends Fragment {
   /**
    * Null until onViewCreated runs; it is static so that addFavorite and removeFavorite can work
    * without a fragment instance.
    */
   static SharedPreferences prefs;
   /**
    * Full records of the chosen genre's stations, in adapter row order, so a row position indexes
    * straight into this list.
    */
   static ArrayList stations = new ArrayList();
   /**
    * GenreCount entries in the same order as genreAdapter; the genre click handler reads names
    * from here by position.
    */
   static ArrayList genres = new ArrayList();
   static PlayListener playListener;
   /**
    * Stored as id "×" title, the same form that saveLastPlayed writes.
    */
   static String lastPlayed = "";
   /**
    * Rows whose id equals this value get highlightColor as their background.
    */
   static String selectedId = "";
   static int highlightColor = 0;
   /**
    * Index of the 40-row block that logo loading centres on; the scroll listener sets it and
    * showStationsForGenre resets it to 0.
    */
   private static int pageIndex = 0;
   /**
    * Starts as a thread that is never started, so the first isAlive check is false.
    */
   private static Thread loadThread = new Thread();
   EditText searchField;
   ListView stationList;
   ListView genreList;
   StationAdapter stationAdapter;
   GenreAdapter genreAdapter;
   /**
    * Full record of the station tapped last; playSelectedStation reads the title, stream address
    * and id from it.
    */
   String selectedStation = "";

   // Downloads an image, caches it in the app's files directory and shows it in the given view (if any).
   private void downloadImage(final ImageView imageView, final String url, final String fileName) {
      // Network and file work run off the main thread, and only the final setImageBitmap is posted
      // back to the main thread.
      new Thread(new Runnable() {
         @Override
         public void run() {
            FileOutputStream stream = null;
            Bitmap bitmap = null;

            // Any failure to open or decode the stream leaves bitmap null, which leads to the
            // bundled placeholder below.
            try (InputStream in = (new URL(url)).openStream()) {
               bitmap = BitmapFactory.decodeStream(in);
            } catch (Exception e) {
            }

            if (bitmap != null) {
               // With no file name the image is shown but not cached.
               if (fileName != null && !fileName.equals("")) {
                  try {
                     File filesDir = requireActivity().getFilesDir();
                     File file = new File(filesDir, fileName);
                     // A cached file that already exists is not overwritten.
                     if (!file.exists()) {
                        // written aside and renamed once whole, so no reader sees half a logo
                        File part = File.createTempFile(fileName, ".part", filesDir);
                        try {
                           stream = new FileOutputStream(part);
                        } catch (Exception e) {
                        }

                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                        stream.close();
                        part.renameTo(file);
                     }
                  } catch (Exception e) {
                  }
               }
            } else {
               try {
                  // getResources can throw once the fragment is detached; the catch then leaves
                  // result null.
                  bitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.no);
               } catch (Exception e) {
               }
            }

            final Bitmap result = bitmap;
            (new Handler(Looper.getMainLooper())).post(new Runnable() {
               @Override
               public void run() {
                  try {
                     // loadBitmapsForPage passes a null view, so for those calls only the caching
                     // takes effect.
                     if (imageView != null) {
                        imageView.setImageBitmap(result);
                     }
                  } catch (Exception e) {
                  }
               }
            });
         }
      }).start();
   }

   // Reloads the logos around the current page in the background, replacing any previous load.
   private void reloadBitmaps() {
      // interrupt only sets the old thread's flag; the records check in the posted step is what
      // keeps an older load from writing into a list that has since changed.
      if (loadThread.isAlive()) {
         try {
            loadThread.interrupt();
         } catch (Exception e) {
         }
      }

      // Copied so the background loop works on a fixed list while the main thread may clear and
      // refill stations.
      final ArrayList records = new ArrayList(stations);
      loadThread = new Thread(new Runnable() {
         @Override
         public void run() {
            // The list is built from a copy of the static station list, which is the same data the
            // adapter was filled from in showStationsForGenre; the main thread may refill both.
            final ArrayList bitmaps;
            try {
               bitmaps = loadBitmapsForPage(records);
            } catch (Exception e) {
               return; // the adapter changed under the loop, or the screen is gone
            }
            (new Handler(Looper.getMainLooper())).post(new Runnable() {
               @Override
               public void run() {
                  // Logos are copied back on the main thread, only while the adapter holds the rows
                  // they were loaded for. An empty adapter, for example after clearLists, is left
                  // untouched.
                  if (records.equals(stations) && stationAdapter.items.size() > 0) {
                     for (int i = 0; i < stations.size(); ++i) {
                        ((StationItem) stationAdapter.items.get(i)).logo = (Bitmap) bitmaps.get(i);
                     }
                  }
               }
            });
         }
      });
      loadThread.start();
   }

   /**
    * Must be set before a station is tapped, because playSelectedStation calls play on it.
    */
   public static void setPlayListener(PlayListener listener) {
      playListener = listener;
   }

   /**
    * Reads the stored set, adds the id and writes the whole set back; an id that is already
    * present changes nothing, and apply saves asynchronously.
    */
   public static void addFavorite(String id) {
      ArrayList favorites = getFavorites();
      if (favorites.contains(id)) {
         return;
      }

      favorites.add(id);
      SharedPreferences.Editor editor = prefs.edit();
      // A new set is stored rather than the one getStringSet returned.
      editor.putStringSet("omiljeni", new HashSet(favorites));
      editor.apply();
   }

   /**
    * getCurrentFocus can be null when nothing has focus; each step then throws inside its own try
    * and is skipped on its own.
    */
   private void clearFocusAndHideKeyboard() {
      InputMethodManager inputManager = (InputMethodManager) this.requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

      try {
         inputManager.hideSoftInputFromWindow(this.requireActivity().getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
      } catch (Exception e) {
      }

      try {
         this.requireActivity().getCurrentFocus().clearFocus();
      } catch (Exception e) {
      }
   }

   // Station records are "×"-separated: 0 id, 3 title, 5 genres (";"-separated), 7 logo file, 8 stream address.
   private ArrayList computeFavorites(ArrayList records) {
      ArrayList result = new ArrayList();
      ArrayList favorites = getFavorites();

      // Gives one Boolean per record, in record order. For example, with favourites {"7"}, records
      // with ids "3" and "7" give [false, true].
      for (int i = 0; i < records.size(); ++i) {
         result.add(false);

         for (int j = 0; j < favorites.size(); ++j) {
            if (((String) favorites.get(j)).equals(((String) records.get(i)).split("×")[0])) {
               result.set(i, true);
               break;
            }
         }
      }

      return result;
   }

   /**
    * Builds one subtitle per record from field 6 (city) and field 5 (genres).
    */
   private ArrayList computeSubtitles(ArrayList records) {
      ArrayList result = new ArrayList();

      for (int i = 0; i < records.size(); ++i) {
         String city = ((String) records.get(i)).split("×")[6];
         String genreText = TextUtils.join(", ", ((String) records.get(i)).split("×")[5].split(";"));
         String subtitle = city;

         // An empty genre field adds nothing. The ": " separator is used only when both parts are
         // present. For example, city "Tuzla" with genres "pop;rock" gives "Tuzla: pop, rock".
         if (!genreText.equals("")) {
            if (!city.equals("")) {
               genreText = ": " + genreText;
            }

            subtitle = subtitle + genreText;
         }

         result.add(subtitle);
      }

      return result;
   }

   /**
    * The ad is as wide as the screen in dp and its height is that width divided by 3.2. For
    * example, 1080 px at density 3.0 gives 360 dp, and round(112.5) makes the height 113 dp.
    */
   private AdSize computeAdSize() {
      DisplayMetrics metrics = this.getResources().getDisplayMetrics();
      float widthPixels = metrics.widthPixels;
      float widthDp = widthPixels / metrics.density;
      return new AdSize((int) widthDp, Math.round(widthDp / 3.2F));
   }

   /**
    * Field 3 of each record, in record order, giving one title per row.
    */
   private ArrayList computeTitles(ArrayList records) {
      ArrayList result = new ArrayList();

      for (int i = 0; i < records.size(); ++i) {
         result.add(((String) records.get(i)).split("×")[3]);
      }

      return result;
   }

   /**
    * Field 0 of each record, in record order; these ids match favourites and selectedId.
    */
   private ArrayList computeIds(ArrayList records) {
      ArrayList result = new ArrayList();

      for (int i = 0; i < records.size(); ++i) {
         result.add(((String) records.get(i)).split("×")[0]);
      }

      return result;
   }

   /**
    * Each step has its own try, so a failing step, for example on an adapter that was never
    * created, does not skip the rest. Calling it twice does no harm.
    */
   private void clearLists() {
      try {
         this.stationAdapter.clear();
      } catch (Exception e) {
      }

      try {
         this.stationAdapter.notifyDataSetChanged();
      } catch (Exception e) {
      }

      try {
         this.genreAdapter.clear();
      } catch (Exception e) {
      }

      try {
         this.genreAdapter.notifyDataSetChanged();
      } catch (Exception e) {
      }
   }

   private String getLastPlayedId() {
      String saved = this.loadLastPlayed();
      // The saved value must split into exactly two fields. "42×Radio" gives "42"; an empty value,
      // or a title that itself contains "×", gives "".
      if (saved.length() > 0 && saved.split("×").length == 2) {
         return saved.split("×")[0];
      }

      return "";
   }

   /**
    * Returns a new list that the caller can change; it is empty when the key has never been saved.
    */
   private static ArrayList getFavorites() {
      ArrayList empty = new ArrayList();
      Set saved = prefs.getStringSet("omiljeni", null);
      return saved != null ? new ArrayList(saved) : empty;
   }

   // Looks up a bundled logo by field name; 0 when there is none.
   private int getResourceIdByName(String name) {
      try {
         // R.mipmap fields are static, so getInt(null) reads them. A name with no field throws
         // NoSuchFieldException, which gives 0.
         return R.mipmap.class.getField(name).getInt(null);
      } catch (Exception e) {
         return 0;
      }
   }

   // Shows the cached logo once it exists, checking again every second up to a few times.
   private static void loadStationImageWithRetry(final Context context, final ImageView imageView, final int position, final StationItem item, final int attempt) {
      // The position is looked up in the current static station list, so polling stops once the
      // row view shows another station or another genre has replaced the list.
      if (imageView.getTag() != item || position >= stations.size()) {
         return;
      }
      // Field 7 is the cached logo's file name, the name downloadImage writes.
      String fileName = ((String) stations.get(position)).split("×")[7];
      File filesDir = context.getFilesDir();
      File file = new File(filesDir, fileName);
      if (file.exists()) {
         Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
         // A file that exists but does not decode stops the polling and leaves the waiting
         // placeholder in place.
         if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
            item.logo = bitmap;
         }
      } else {
         // Attempts 0 to 5 each schedule another check, so a row is checked at most seven times
         // over about six seconds.
         if (attempt > 5) {
            return;
         }

         (new Handler(Looper.getMainLooper())).postDelayed(new Runnable() {
            @Override
            public void run() {
               FragmentZanrovi.loadStationImageWithRetry(context, imageView, position, item, attempt + 1);
            }
         }, 1000L);
      }
   }

   /**
    * Stored under the same key that loadLastPlayed reads.
    */
   private void saveLastPlayed(String value) {
      SharedPreferences.Editor editor = prefs.edit();
      editor.putString("poslednji_slusan", value);
      editor.apply();
   }

   void showToast(String message) {
      Toast.makeText(this.getContext(), message, Toast.LENGTH_LONG).show();
   }

   @Override
   public void onViewCreated(View view, Bundle savedInstanceState) {
      super.onViewCreated(view, savedInstanceState);
      // The ad view is built in code and added to this container.
      final LinearLayout adContainer = view.findViewById(R.id.linearLayout_2);
      AdView adView = new AdView(this.requireActivity().getApplicationContext());
      adView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
      adContainer.addView(adView);
      AdRequest adRequest = (new AdRequest.Builder()).build();
      // The ad size is set before loadAd, because an AdView needs its size and unit id before it
      // loads.
      adView.setAdSize(this.computeAdSize());
      adView.loadAd(adRequest);
      adView.setAdListener(new AdListener() {
         @Override
         public void onAdLoaded() {
            // The X rotation is reset to 0 before the container goes to MainActivity.rotateView
            // with 360 and 2000.
            adContainer.setRotationX(0.0F);
            MainActivity.rotateView(adContainer, 360.0F, 2000);
         }
      });
      // package name + "_preferences" is the file name PreferenceManager uses for default
      // preferences, so these values are shared with that store.
      prefs = this.requireContext().getSharedPreferences(this.requireContext().getPackageName() + "_preferences", Context.MODE_PRIVATE);
      this.searchField = view.findViewById(R.id.editText1);
      this.stationList = view.findViewById(R.id.listView);
      this.genreList = view.findViewById(R.id.listView_mali);
      // Every visit starts on the genre list.
      this.stationList.setVisibility(View.GONE);
      this.genreList.setVisibility(View.VISIBLE);
      this.searchField.setVisibility(View.VISIBLE);
      // ArrayAdapter keeps the list it is given, so items is the adapter's own storage; add and
      // clear on the adapter show up in items.
      this.stationAdapter = new StationAdapter(this.requireContext(), new ArrayList());
      this.genreAdapter = new GenreAdapter(this.requireContext(), new ArrayList());
      this.stationList.setAdapter(this.stationAdapter);
      this.genreList.setAdapter(this.genreAdapter);
      TypedValue typedValue = new TypedValue();
      this.requireContext().getTheme().resolveAttribute(R.attr.colorOnPrimary, typedValue, true);
      int color = typedValue.data;
      // Alpha 80 out of 255, about 31% opacity, applied to the theme's colorOnPrimary.
      highlightColor = Color.argb(80, Color.red(color), Color.green(color), Color.blue(color));
      lastPlayed = this.loadLastPlayed();
      selectedId = this.getLastPlayedId();
      this.stationList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
      this.genreList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
      this.stationList.setLongClickable(true);
      this.stationList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
         @Override
         public boolean onItemLongClick(AdapterView parent, View itemView, int position, long id) {
            (new StationDialog()).show((String) stations.get(position), requireContext(), requireActivity());
            return true;
         }
      });
      this.stationList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
         @Override
         public void onItemClick(AdapterView parent, View itemView, int position, long id) {
            // The row position indexes the static stations list, which is kept in adapter order.
            selectedStation = (String) stations.get(position);
            playSelectedStation();
            // Redraws the rows so that the highlight moves to the new selectedId.
            stationAdapter.notifyDataSetChanged();
         }
      });
      this.searchField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
         @Override
         public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
            // The field accepts the Search and Done IME actions, or an Enter key-down event.
            // With Shift held, the event is left to the field.
            if ((actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE || event != null && event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) && (event == null || !event.isShiftPressed())) {
               clearFocusAndHideKeyboard();
               // showGenres lowercases each genre name before matching it, so the search ignores
               // case.
               showGenres(textView.getText().toString().toLowerCase());
               return true;
            } else {
               return false;
            }
         }
      });
      final Toolbar toolbar = this.requireActivity().findViewById(R.id.toolbar);
      // Saved so that back can restore the drawer icon after the station list has swapped in the
      // back arrow.
      final Drawable navigationIcon = toolbar.getNavigationIcon();
      final DrawerLayout drawer = this.requireActivity().findViewById(R.id.drawer_layout);
      // On the station list, back returns to the genres. On the genre list, the callback disables
      // itself and dispatches back again so that the activity handles it; a genre click turns it
      // back on.
      final OnBackPressedCallback backCallback = new OnBackPressedCallback(true) {
         @Override
         public void handleOnBackPressed() {
            if (genreList.getVisibility() != View.VISIBLE) {
               genreList.setVisibility(View.VISIBLE);
               searchField.setVisibility(View.VISIBLE);
               stationList.setVisibility(View.GONE);
               toolbar.setNavigationIcon(navigationIcon);
               toolbar.setTitle(getString(R.string.nav_menu_zanrovi));
            } else {
               this.setEnabled(false);
               requireActivity().onBackPressed();
            }
         }
      };
      // Tied to the view's lifecycle, so the callback is removed when the view is destroyed.
      this.requireActivity().getOnBackPressedDispatcher().addCallback(this.getViewLifecycleOwner(), backCallback);
      this.genreList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
         @Override
         public void onItemClick(AdapterView parent, View itemView, int position, long id) {
            backCallback.setEnabled(true);
            showStationsForGenre(((GenreCount) genres.get(position)).name);
            toolbar.setNavigationIcon(R.drawable.meni_back_svg);
            // The title becomes the menu title, a "/" and the tapped row's genre text.
            toolbar.setTitle(getString(R.string.nav_menu_zanrovi) + "/" + ((TextView) itemView.findViewById(R.id.textView1)).getText());
         }
      });
      this.stationList.setOnScrollListener(new AbsListView.OnScrollListener() {
         @Override
         public void onScroll(AbsListView listView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            // page is the 40-row block holding the row just below the last visible one. For
            // example, first 30 with 15 visible gives 45 / 40 = 1, and logos reload only when this
            // number changes.
            int page = (firstVisibleItem + visibleItemCount) / 40;
            if (pageIndex != page) {
               pageIndex = page;
               reloadBitmaps();
            }
         }

         @Override
         public void onScrollStateChanged(AbsListView listView, int scrollState) {
         }
      });
      toolbar.setNavigationOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View clicked) {
            if (genreList.getVisibility() != View.VISIBLE) {
               // While the station list shows, the toolbar icon is the back arrow and acts like
               // the back key.
               requireActivity().onBackPressed();
            } else {
               drawer.open();
            }
         }
      });
      // A database with fewer than two records is reported as an error instead of showing an empty
      // genre list.
      if (MainActivity.stations.length < 2) {
         this.showToast("Database ERROR.\nTry to synchronize.");
      } else {
         this.showGenres(null);
      }
   }

   // Only logos within two pages (40 rows each) of the current page are loaded; the rest stay null.
   private ArrayList loadBitmapsForPage(ArrayList records) {
      ArrayList result = new ArrayList();

      for (int i = 0; i < records.size(); ++i) {
         Bitmap bitmap;
         // The window is (pageIndex-2)*40 to (pageIndex+2)*40, inclusive. For example, page 3
         // covers rows 40 to 200, and page 0 covers rows up to 80.
         if (i >= (pageIndex - 2) * 40 && i <= (pageIndex + 2) * 40) {
            // A logo that is already in the adapter row is reused instead of being decoded again.
            if (i < this.stationAdapter.items.size() && ((StationItem) this.stationAdapter.items.get(i)).logo != null) {
               bitmap = ((StationItem) this.stationAdapter.items.get(i)).logo;
            } else {
               // A bundled resource is looked up by the file name up to its first dot, so
               // "abc.png" is looked up as "abc".
               int resourceId = this.getResourceIdByName(((String) records.get(i)).split("×")[7].split("\\.")[0]);
               if (resourceId != 0) {
                  bitmap = BitmapFactory.decodeResource(this.getResources(), resourceId);
               } else {
                  String fileName = ((String) records.get(i)).split("×")[7];
                  File filesDir = this.requireActivity().getFilesDir();
                  File file = new File(filesDir, fileName);
                  if (!file.exists()) {
                     // null keeps the result aligned with the records; the download fills the
                     // cache, and the row's polling then shows the file.
                     result.add(null);
                     this.downloadImage(null, this.getString(R.string.host_domen) + fileName, fileName);
                     continue;
                  }

                  // A cached file that does not decode gets the bundled placeholder instead.
                  if (BitmapFactory.decodeFile(file.getAbsolutePath()) != null) {
                     bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                  } else {
                     bitmap = BitmapFactory.decodeResource(this.getResources(), R.mipmap.no);
                  }
               }
            }
         } else {
            bitmap = null;
         }

         result.add(bitmap);
      }

      return result;
   }

   private String loadLastPlayed() {
      // Gives "" when nothing has been played yet.
      return prefs.getString("poslednji_slusan", "");
   }

   /**
    * Mirrors addFavorite; an id that is not stored changes nothing.
    */
   public static void removeFavorite(String id) {
      ArrayList favorites = getFavorites();
      if (!favorites.contains(id)) {
         return;
      }

      favorites.remove(id);
      SharedPreferences.Editor editor = prefs.edit();
      editor.putStringSet("omiljeni", new HashSet(favorites));
      editor.apply();
   }

   // Lists genres with their station counts, most frequent first; a null filter lists all of them.
   private void showGenres(String filter) {
      this.stationList.setVisibility(View.GONE);
      this.genreList.setVisibility(View.VISIBLE);
      this.searchField.setVisibility(View.VISIBLE);

      try {
         // Both the static list and the adapter are emptied so that a refill does not add to the
         // old entries.
         genres.clear();
      } catch (Exception e) {
      }

      try {
         this.genreAdapter.clear();
      } catch (Exception e) {
      }

      HashMap<String, Integer> genreCounts = new HashMap<>();

      // Each station adds one to every genre it lists that matches. The count key keeps the
      // original spelling, so "Pop" and "pop" stay separate entries.
      for (int i = 0; i < MainActivity.stations.length; ++i) {
         String[] stationGenres = MainActivity.stations[i].split("×")[5].split(";");

         for (int j = 0; j < stationGenres.length; ++j) {
            if (filter == null || stationGenres[j].toLowerCase().contains(filter)) {
               if (genreCounts.containsKey(stationGenres[j])) {
                  genreCounts.put(stationGenres[j], genreCounts.get(stationGenres[j]) + 1);
               } else {
                  genreCounts.put(stationGenres[j], 1);
               }
            }
         }
      }

      for (Map.Entry<String, Integer> entry : genreCounts.entrySet()) {
         genres.add(new GenreCount(entry.getKey(), entry.getValue()));
      }

      // Collections.sort is stable, so genres with equal counts keep the HashMap's iteration
      // order, which is unspecified.
      Collections.sort(genres, new Comparator<GenreCount>() {
         @Override
         public int compare(GenreCount first, GenreCount second) {
            return Integer.compare(second.count, first.count);
         }
      });
      this.genreAdapter.addAll(genres);
      this.genreAdapter.notifyDataSetChanged();
      this.genreList.setSelection(0);
   }

   private void showStationsForGenre(String genre) {
      // Resetting to page 0 makes the first logo window cover rows 0 to 80.
      pageIndex = 0;
      this.genreList.setVisibility(View.GONE);
      this.searchField.setVisibility(View.GONE);
      this.stationList.setVisibility(View.VISIBLE);

      try {
         stations.clear();
      } catch (Exception e) {
      }

      try {
         this.stationAdapter.clear();
      } catch (Exception e) {
      }

      for (int i = 0; i < MainActivity.stations.length; ++i) {
         String[] stationGenres = MainActivity.stations[i].split("×")[5].split(";");

         for (int j = 0; j < stationGenres.length; ++j) {
            // The match is exact and case-sensitive, and break adds a station only once even if it
            // lists the genre twice.
            if (stationGenres[j].equals(genre)) {
               stations.add(MainActivity.stations[i]);
               break;
            }
         }
      }

      // Five parallel lists are built in the same record order and joined by index into
      // StationItems.
      ArrayList ids = this.computeIds(stations);
      // The first window of logos is decoded here, on the main thread; rows outside it start with
      // a null logo.
      ArrayList logos = this.loadBitmapsForPage(stations);
      ArrayList titles = this.computeTitles(stations);
      ArrayList subtitles = this.computeSubtitles(stations);
      ArrayList favorites = this.computeFavorites(stations);

      for (int i = 0; i < stations.size(); ++i) {
         StationItem item = new StationItem((String) ids.get(i), (Bitmap) logos.get(i), (String) titles.get(i), (String) subtitles.get(i), (Boolean) favorites.get(i));
         this.stationAdapter.add(item);
      }

      this.stationAdapter.notifyDataSetChanged();
      this.stationList.setSelection(0);
   }

   private void playSelectedStation() {
      String title = this.selectedStation.split("×")[3];
      String streamAddress = this.selectedStation.split("×")[8];
      // The listener receives address "×" title "×" id, while the stored value is id "×" title,
      // which is the form getLastPlayedId expects.
      selectedId = this.selectedStation.split("×")[0];
      lastPlayed = selectedId + "×" + title;
      playListener.play(streamAddress + "×" + title + "×" + selectedId);
      this.saveLastPlayed(lastPlayed);
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      super.onCreateView(inflater, container, savedInstanceState);
      return inflater.inflate(R.layout.fragment_zanrovi, container, false);
   }

   @Override
   public void onDestroy() {
      this.clearLists();
      super.onDestroy();
   }

   @Override
   public void onDestroyView() {
      this.clearLists();
      super.onDestroyView();
   }

   /**
    * Binds StationItems to row views and reads selectedId, highlightColor and stations from the
    * fragment's static fields.
    */
   private static class StationAdapter extends ArrayAdapter {
      private final Context context;
      ArrayList items;

      StationAdapter(Context context, ArrayList items) {
         super(context, R.layout.row, items);
         this.context = context;
         this.items = items;
      }

      @Override
      public void clear() {
         super.clear();
         this.items.clear();
      }

      @Override
      public View getView(final int position, View convertView, ViewGroup parent) {
         // A row's layout is inflated only when there is no recycled view; a recycled view brings
         // its holder back through the tag.
         final StationItem item = (StationItem) this.getItem(position);
         final StationViewHolder holder;
         View row;
         if (convertView == null) {
            holder = new StationViewHolder();
            row = ((LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.row, parent, false);
            holder.logo = row.findViewById(R.id.imageViewLogo);
            holder.title = row.findViewById(R.id.textView1);
            holder.subtitle = row.findViewById(R.id.textView2);
            holder.favIcon = row.findViewById(R.id.imageViewOmiljen);
            row.setTag(holder);
         } else {
            holder = (StationViewHolder) convertView.getTag();
            row = convertView;
         }

         // The logo view is tagged with the item, so polling stops once this view has been rebound
         // to another row.
         holder.logo.setTag(item);
         if (item.logo == null) {
            // The no_wait placeholder shows while polling waits for the cached file.
            holder.logo.setImageBitmap(BitmapFactory.decodeResource(this.context.getResources(), R.mipmap.no_wait));
            FragmentZanrovi.loadStationImageWithRetry(this.context, holder.logo, position, item, 0);
         } else {
            holder.logo.setImageBitmap(item.logo);
         }

         holder.title.setText(item.title);
         holder.subtitle.setText(item.subtitle);
         int background;
         if (item.id.equals(FragmentZanrovi.selectedId)) {
            background = FragmentZanrovi.highlightColor;
         } else {
            background = 0;
         }

         row.setBackgroundColor(background);
         int favResource;
         if (item.favorite) {
            favResource = R.mipmap.fav_ok;
         } else {
            favResource = R.mipmap.fav_no;
         }

         holder.favIcon.setImageResource(favResource);
         // The listener is set on every bind so that it captures this row's item and position.
         holder.favIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View clicked) {
               // The row's in-memory flag is flipped first, so the icon updates right away, and
               // the id is then saved or removed in preferences.
               item.favorite = !item.favorite;
               holder.favIcon.setImageResource(item.favorite ? R.mipmap.fav_ok : R.mipmap.fav_no);
               String id = ((String) stations.get(position)).split("×")[0];
               if (item.favorite) {
                  FragmentZanrovi.addFavorite(id);
               } else {
                  FragmentZanrovi.removeFavorite(id);
               }
            }
         });
         return row;
      }

      private static class StationViewHolder {
         private ImageView logo;
         private TextView title;
         private TextView subtitle;
         private ImageView favIcon;
      }
   }

   /**
    * Rows show a genre name and how many stations list it.
    */
   private static class GenreAdapter extends ArrayAdapter {
      private final Context context;
      ArrayList items;

      GenreAdapter(Context context, ArrayList items) {
         super(context, R.layout.row_mala_zanrovi, items);
         this.context = context;
         this.items = items;
      }

      @Override
      public void clear() {
         super.clear();
         this.items.clear();
      }

      @Override
      public View getView(int position, View convertView, ViewGroup parent) {
         GenreCount item = (GenreCount) this.getItem(position);
         GenreViewHolder holder;
         View row;
         if (convertView == null) {
            holder = new GenreViewHolder();
            row = ((LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.row_mala_zanrovi, parent, false);
            holder.title = row.findViewById(R.id.textView1);
            holder.count = row.findViewById(R.id.textView2);
            row.setTag(holder);
         } else {
            holder = (GenreViewHolder) convertView.getTag();
            row = convertView;
         }

         holder.title.setText(item.name);
         // Turned into a String because setText with an int would be read as a resource id.
         holder.count.setText("" + item.count);
         return row;
      }

      private static class GenreViewHolder {
         private TextView title;
         private TextView count;
      }
   }

   /**
    * One genre and the number of stations that list it.
    */
   private static class GenreCount {
      public String name;
      public int count;

      public GenreCount(String name, int count) {
         this.name = name;
         this.count = count;
      }
   }

   /**
    * logo stays null until it is loaded or found by polling; favorite mirrors whether the id is in
    * the stored set.
    */
   private static class StationItem {
      public String id;
      public Bitmap logo;
      public String title;
      public String subtitle;
      public Boolean favorite;

      public StationItem(String id, Bitmap logo, String title, String subtitle, Boolean favorite) {
         this.id = id;
         this.logo = logo;
         this.title = title;
         this.subtitle = subtitle;
         this.favorite = favorite;
      }
   }
}
