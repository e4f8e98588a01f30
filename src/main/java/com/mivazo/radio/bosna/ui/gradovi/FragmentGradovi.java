/*
 * Shows radio stations grouped by city in two modes: a city list with station counts that a search
 * field can filter, and, after a city is tapped, that city's stations with logo, subtitle and
 * favorite toggle. Station records come from MainActivity.stations as "×"-separated strings
 * (column 0 key, 3 name, 5 genres, 6 city, 7 logo file, 8 stream URL). The static stations list
 * holds the shown city's records in the same order as the station adapter's items, and click
 * handlers, logo loading and favorite toggles index both by row position. Tapping a station hands
 * its URL to the static playListener and stores it as last played. Logos come from bundled mipmap
 * resources, files in the app's files directory or a download, and scrolling to a new page of 40
 * rows reloads them on a background thread. Favorites live in the SharedPreferences string set
 * "omiljeni".
 */
package com.mivazo.radio.bosna.ui.gradovi;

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
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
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

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import common.PlayListener;
import common.StationDialog;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

/**
 * Most state is static, so it is shared by every instance and outlives a single view;
 * onViewCreated assigns prefs, which the static favorite methods need before they can be called.
 */
public class FragmentGradovi extends Fragment{
	ListView stationList, cityCountList;
	EditText searchField;
	StationListAdapter stationAdapter;
	CityCountAdapter cityCountAdapter;
	static PlayListener playListener;
	static SharedPreferences prefs;
	/**
	 * Raw records of the city currently shown, kept in the same order as the station adapter's
	 * items; row positions index straight into it.
	 */
	static ArrayList stations = new ArrayList();
	/**
	 * City names with their station counts, rebuilt and sorted on every showCityGroups call.
	 */
	static ArrayList cityCounts = new ArrayList();
	
	/**
	 * Full record of the last tapped station; playSelected splits it into name, URL and key.
	 */
	String selectedStation = "";
	/**
	 * lastPlayed is stored as "key×name"; selectedKey is the station key that getView compares to
	 * pick the highlighted row.
	 */
	static String lastPlayed = "", selectedKey = "";
	/**
	 * Translucent form of the theme's colorOnPrimary, computed once per view in onViewCreated.
	 */
	static int highlightColor = 0;
	/**
	 * Index of the 40-row page holding the last visible row; loadBitmaps decodes logos only within
	 * two pages of it.
	 */
	private static int currentPage = 0;
	/**
	 * Starts as an unstarted Thread, so isAlive is false on the first applyBitmaps call and
	 * nothing is interrupted.
	 */
	private static Thread loadThread = new Thread();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		// attachToRoot is false because the fragment manager attaches the returned view itself.
		return inflater.inflate(R.layout.fragment_gradovi, container, false);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		LinearLayout adContainer = view.findViewById(R.id.linearLayout_2);
		// The banner is built on the application context and sized by getAdSize, which scales its
		// height with the screen width.
		AdView adView = new AdView(requireActivity().getApplicationContext());
		adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
		adContainer.addView(adView);
		AdRequest adRequest = new AdRequest.Builder().build();
		adView.setAdSize(getAdSize());
		adView.loadAd(adRequest);
        adView.setAdListener(new AdListener() {
    		@Override
			public void onAdLoaded() {
				super.onAdLoaded();
				// Puts the X rotation back to 0 before MainActivity.rotateView runs with 360 and
				// 2000, each time an ad loads.
				adContainer.setRotationX(0);
				MainActivity.rotateView(adContainer, 360, 2000);
			}
        });
		
		// Uses the package name plus "_preferences", the same file name Android uses for default
		// shared preferences, so other screens using the default preferences see the same
		// favorites.
		prefs = requireContext().getSharedPreferences(requireContext().getPackageName() + "_preferences", Context.MODE_PRIVATE);
		searchField = view.findViewById(R.id.editText1);
		stationList = view.findViewById(R.id.listView);
		cityCountList = view.findViewById(R.id.listView_mali);
		// The screen always opens in city mode: city list and search field visible, station list
		// hidden.
		stationList.setVisibility(View.GONE);
		cityCountList.setVisibility(View.VISIBLE);
		searchField.setVisibility(View.VISIBLE);
		// Both adapters start empty; showCityGroups and showStations fill them later.
		stationAdapter = new StationListAdapter(requireContext(), new ArrayList());
		cityCountAdapter = new CityCountAdapter(requireContext(), new ArrayList());
		stationList.setAdapter(stationAdapter);
		cityCountList.setAdapter(cityCountAdapter);
		// These three values are read once here; lastPlayed and selectedKey then change only
		// through playSelected.
		highlightColor = getHighlightColor();
        lastPlayed = loadLastPlayed();
		selectedKey = loadLastKey();
		stationList.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
		cityCountList.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);

		stationList.setLongClickable(true);
		
		stationList.setOnItemLongClickListener(new OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				// The position indexes the static stations list, which matches the adapter order,
				// so the dialog gets the full record of the pressed row.
				new StationDialog().show((String) stations.get(position), requireContext(), requireActivity());
				return true;
			}
		});
		
		// PLAY on click in stationList
		stationList.setOnItemClickListener(new OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int index, long id) {
				// Same position-to-record mapping as the long press; the record is split later in
				// playSelected.
				selectedStation = (String) stations.get(index);
				playSelected();  									// PLAY Selected
                // Redrawing makes getView compare every visible row's key against the new
                // selectedKey, moving the highlight.
                stationAdapter.notifyDataSetChanged(); 			// REFRESH Selection Highlight
			}
		});

		// IME_ACTION_SEARCH
		searchField.setOnEditorActionListener(new EditText.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            	// Accepts the search or done action, or an Enter key-down, but never when Shift is
            	// held; with Shift+Enter it returns false so the field handles the key itself.
            	if ((actionId == EditorInfo.IME_ACTION_SEARCH
            			|| actionId == EditorInfo.IME_ACTION_DONE
            			|| (event != null
            			&& event.getAction() == KeyEvent.ACTION_DOWN
            			&& event.getKeyCode() == KeyEvent.KEYCODE_ENTER))
            			&& !(event != null && event.isShiftPressed())) {
    				hideKeyboard();
    				// Text is lowercased here and city names are lowercased in showCityGroups, so
    				// the filter is a case-insensitive substring match.
    				showCityGroups(v.getText().toString().toLowerCase()); // SHOW FILTER Results
    				return true;
            	}
            	return false;
            }
        });
		
		final Toolbar toolbar = requireActivity().findViewById(R.id.toolbar);
		// Kept so returning to city mode can restore the drawer icon that the back arrow replaced.
		final Drawable navIcon = toolbar.getNavigationIcon();
		final DrawerLayout drawerLayout = requireActivity().findViewById(R.id.drawer_layout);
		
		// In city mode the callback disables itself before calling onBackPressed, so the
		// dispatcher passes the press to the next handler instead of back into this one. In
		// station mode it only swaps views back, keeping the previous city filter and list.
		final OnBackPressedCallback callback = new OnBackPressedCallback(true) {
	        @Override public void handleOnBackPressed() {
	        	if(cityCountList.getVisibility()==View.VISIBLE) {
	            	setEnabled(false);
	        		requireActivity().onBackPressed();
	        	}else {
					
					cityCountList.setVisibility(View.VISIBLE);
					searchField.setVisibility(View.VISIBLE);
					stationList.setVisibility(View.GONE);
					toolbar.setNavigationIcon(navIcon);
					toolbar.setTitle(getString(R.string.nav_menu_gradovi));
	        	}
	        }
	    };
		// Registered with the view lifecycle owner, so it is removed when this view is destroyed.
		requireActivity().getOnBackPressedDispatcher().addCallback(getViewLifecycleOwner(),callback);
		
		// SHOW stations of the clicked city
		cityCountList.setOnItemClickListener(new OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int index, long id) {
				// Re-enables the callback, which the city-mode branch may have turned off, so Back
				// returns from the station list.
				callback.setEnabled(true);
				showStations(((CityCount) cityCounts.get(index)).name); // Filter MARKED City
				toolbar.setNavigationIcon(R.drawable.meni_back_svg);
				// The title becomes the menu name, "/", and the text of the tapped row's name
				// view, for example "Gradovi/Mostar" if those were the strings.
				toolbar.setTitle(getString(R.string.nav_menu_gradovi)+"/"+((TextView) view.findViewById(R.id.textView1)).getText());
			}
		});

		OnScrollListener scrollListener = new OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {}
			@Override
			public void onScroll(AbsListView view, int firstItem, int visibleItemCount, int totalItemCount) {
				// Page is the block of 40 rows holding the last visible row: first 75 with 10
				// visible gives 85 / 40 = 2. Only a change of page starts applyBitmaps, so
				// scrolling within one page does not restart the background load.
				int page = (firstItem + visibleItemCount)/40;
				if (currentPage != page){
					currentPage = page;
					applyBitmaps();
				}
			}
		};
		stationList.setOnScrollListener(scrollListener);

		// In city mode the nav button opens the drawer; in station mode it goes through the back
		// dispatcher, so the callback above switches views.
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if(cityCountList.getVisibility()==View.VISIBLE) {
					drawerLayout.open();
				}else {
					requireActivity().onBackPressed();
				}
			}
		});
		
		// Is the database complete?
		if(MainActivity.stations.length < 2) {
			showToast("Database ERROR.\nTry to synchronize.");	
		}else {
			
			showCityGroups(null); // INIT with NO FILTER
		}
	}
	
	// Show the stations of one city
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private void showStations(String cityName) {
// Resetting the page makes loadBitmaps cover rows 0 to 80 of the new list, since the lower bound
// (0-2)*40 is negative.
currentPage = 0;
		/** RESET **/
		cityCountList.setVisibility(View.GONE);
		searchField.setVisibility(View.GONE);
		stationList.setVisibility(View.VISIBLE);

		// The list and the adapter are cleared together; the adapter's clear override also empties
		// its items list.
		try{stations.clear();}catch(Exception e){}
		try{stationAdapter.clear();}catch(Exception e){}
		
		for (int index = 0; index < MainActivity.stations.length; index++) { // Filter stationList
			// Column 6 is the city. Empty names get the same placeholder as in showCityGroups, so
			// the name passed from the city list matches here.
			String city = MainActivity.stations[index].split("×")[6]; // City NAME
			if(city.equals(""))city = getString(R.string.naimenovan_grad); // for empty city name
			if(city.equals(cityName)) stations.add(MainActivity.stations[index]); // Add Station to stationList
		}
		
		// These lists are built from the same stations list and stay index-aligned, so the loop
		// below can combine them by position.
		final ArrayList keys = extractKeys(stations);
		// The adapter was cleared above, so loadBitmaps finds no earlier bitmaps and loads every
		// logo in range fresh.
		final ArrayList bitmaps = loadBitmaps(stations);
		final ArrayList names = extractNames(stations);
		final ArrayList subtitles = buildSubtitles(stations);
		final ArrayList favs = buildFavoriteFlags(stations);
		
		for (int index = 0; index < stations.size(); index++) {
			stationAdapter.add(new StationItem(
				(String) keys.get(index),
				(Bitmap) bitmaps.get(index),
				(String) names.get(index),
				(String) subtitles.get(index),
				(Boolean) favs.get(index)
			));
		}
		stationAdapter.notifyDataSetChanged();
		// Scrolls back to the top of the new city's list.
		stationList.setSelection(0);
	}
	
	/**
	 * Combines the city with the ";"-separated genres of column 5: city "Tuzla" with "pop;rock"
	 * gives "Tuzla: pop, rock", an empty city gives "pop, rock", and both empty give "". The raw
	 * city is used here, without the placeholder.
	 */
	private ArrayList buildSubtitles(ArrayList stations) {
		ArrayList subtitles = new ArrayList();
		for (int i = 0; i < stations.size(); i++) {
			String subtitle = "";
			String city = ((String) stations.get(i)).split("×")[6];
			String genres = TextUtils.join(", ", ((String) stations.get(i)).split("×")[5].split(";"));
			if(!city.equals("")) subtitle += city;
			if(!genres.equals("")) subtitle += ((city.equals(""))? "" : ": ") + genres;
			subtitles.add(subtitle);
		}
		return subtitles;
	}
	
	/**
	 * Column 0 of each record, in list order.
	 */
	private ArrayList extractKeys(ArrayList stations) {
		ArrayList keys = new ArrayList();
		for (int i = 0; i < stations.size(); i++) {
			keys.add(((String) stations.get(i)).split("×")[0]);
		}
		return keys;
	}
	
	/**
	 * Column 3 of each record, in list order.
	 */
	private ArrayList extractNames(ArrayList stations) {
		ArrayList names = new ArrayList();
		for (int i = 0; i < stations.size(); i++) {
			names.add(((String) stations.get(i)).split("×")[3]);
		}
		return names;
	}
	
	/**
	 * Each flag starts false and turns true on the first favorite key equal to the station's key;
	 * the favorites are read once and scanned for every station.
	 */
	private ArrayList buildFavoriteFlags(ArrayList stations) {
		ArrayList favoriteFlags = new ArrayList();
		ArrayList favoriteKeys = loadFavorites();
		for (int i = 0; i < stations.size(); i++) {
			favoriteFlags.add(false);
			for (int j = 0; j < favoriteKeys.size(); j++) {
				// Favorites are matched by the station key in column 0.
				if (((String)favoriteKeys.get(j)).equals(((String) stations.get(i)).split("×")[0])) {
					favoriteFlags.set(i, true);
					break;
				}
			}
		}
		return favoriteFlags;
	}
	
	// Loads logos only for items within two pages (of 40) around the current page
	private ArrayList loadBitmaps(ArrayList stations) {
		ArrayList bitmaps = new ArrayList();
		for (int i = 0; i < stations.size(); i++) {
			// Loads a logo only when its index lies within two pages of 40 around currentPage. For
			// example, with currentPage 3 that is 40 to 200, inclusive on both ends; every other
			// index gets null so the list still lines up with stations.
			if (i >= (currentPage-2)*40 && i <= (currentPage+2)*40) {
				Bitmap bitmap;
				// An earlier bitmap is reused only when an adapter item exists at the same index,
				// which relies on items and stations being index-aligned.
				if (i >= stationAdapter.items.size() || ((StationItem) stationAdapter.items.get(i)).bitmap == null) {
					// Column 7 holds the logo file name. Its part before the first dot is looked
					// up as a field of R.mipmap, and 0 means there is no bundled resource.
					int resID = getResourceIdByName(((String) stations.get(i)).split("×")[7].split("\\.")[0]);
					if (resID != 0) {
						bitmap = BitmapFactory.decodeResource(getResources(), resID);
					} else {
						String logoFileName = ((String) stations.get(i)).split("×")[7];
						File file = new File(requireActivity().getFilesDir(), logoFileName);
						if (!file.exists()) {
							bitmap = null;
							bitmaps.add(bitmap);
							// The download gets a null view, so it only saves the file;
							// loadLogoAttempt, started by getView, later picks the file up.
							downloadLogo(null, getString(R.string.host_domen) + logoFileName, logoFileName);
							// Skips the add below, because null was already added for this index.
							continue;
						} else { 
							// A file that exists but does not decode is shown as the R.mipmap.no
							// image.
							bitmap = ((BitmapFactory.decodeFile(file.getAbsolutePath()) != null) ? BitmapFactory.decodeFile(file.getAbsolutePath()) : BitmapFactory.decodeResource(getResources(), R.mipmap.no));
						}
					}
				} else {
					bitmap = ((StationItem) stationAdapter.items.get(i)).bitmap;
				}
				bitmaps.add(bitmap);
			} else {
				bitmaps.add(null);
			}
		}
		return bitmaps;
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	private void applyBitmaps() {
		if (loadThread.isAlive()) { // Ako je thread u akciji, prekini ga i postavi nov
			try {
				// interrupt only sets the interrupt flag on the running thread; a new thread is
				// started either way.
				loadThread.interrupt(); // Prekini trenutni thread
			} catch(Exception e) {
				// Ignoriraj grešku
			}
		}
		// Copying stations lets the post-back check whether the list still holds the same records.
		final ArrayList snapshot = new ArrayList(stations);
		loadThread = new Thread(new Runnable(){
			@Override
			public void run() {
				// Runs on a background thread, so decoding does not block scrolling. It reads a copy
				// of stations, as the main thread may clear and refill the shared lists meanwhile.
				final ArrayList bitmaps;
				try {
					bitmaps = loadBitmaps(snapshot);
				} catch (Exception e) {
					return; // the adapter changed under the loop, or the screen is gone
				}
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						// Writes each bitmap back into the adapter item at the same index, only while
						// the adapter still holds the stations they were loaded for.
						if(snapshot.equals(stations) && stationAdapter.items.size() > 0) {
							for (int i = 0; i < stations.size(); i++) {
								((StationItem) stationAdapter.items.get(i)).bitmap = (Bitmap) bitmaps.get(i);
							}
						}
					}
				});
			}
		});
		loadThread.start();
	}
	
	/**
	 * Looks up a public static int field of R.mipmap by reflection; any lookup failure, such as no
	 * field of that name, leaves the result 0.
	 */
	private int getResourceIdByName(String resourceName) {
		int resourceId = 0;
		try {
			@SuppressWarnings("rawtypes")
			Class res = R.mipmap.class;
			Field field = res.getField(resourceName);
			resourceId = field.getInt(null);
		} catch (Exception e) {
		}
		return resourceId;
	}
	
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private void downloadLogo(final ImageView logoView, final String logoURL, final String logoFileName) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				Bitmap bitmap = null;
				try (InputStream in = new URL(logoURL).openStream()) {
					bitmap = BitmapFactory.decodeStream(in);
				} catch (Exception e) {
					// ignore
				}
				if (bitmap != null) {
					// A null or empty file name means the download is shown but not saved.
					if (logoFileName != null && !logoFileName.equals("")) {
						try {
							File file = new File(requireActivity().getFilesDir(), logoFileName);
							// An existing file is never overwritten.
							if (!file.exists()) {
								FileOutputStream fos = null;
								// written aside and renamed once whole, so no reader sees half a logo
								File part = File.createTempFile(logoFileName, ".part", file.getParentFile());
								try {
									fos = new FileOutputStream(part);
								} catch (Exception e) {
								}
								// PNG is lossless, so the quality value 100 has no effect on the
								// output.
								bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
								fos.close();
								part.renameTo(file);
							}
						} catch (Exception e) {
						}
					}
				} else {
					try {
						bitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.no);
					} catch (Exception e) {
					}
				}
				final Bitmap finalBitmap = bitmap;
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						try {
							if (logoView != null) {
								logoView.setImageBitmap(finalBitmap);
							}
						} catch (Exception e) {
						}
					}
				});
			}
		}).start();
	}
	
	// FAVORITES Save to Shared Preferences
	public static void addFavorite(String key) {
		// Reads the whole stored set, adds the key and writes a new set; a key already present
		// returns early with no write.
		final ArrayList favorites = loadFavorites();
		if (favorites.contains(key)) {
			return;
		}
		favorites.add(key);
		final SharedPreferences.Editor editor = prefs.edit();
		editor.putStringSet("omiljeni", new HashSet<String>(favorites));
		// apply writes to disk in the background; the set keeps no order.
		editor.apply();
	}
	// FAVORITES Remove from Shared Preferences
	public static void removeFavorite(String key) {
		final ArrayList favorites = loadFavorites();
		// Returns early when the key is absent, so nothing is written.
		if (!favorites.contains(key)) {
			return;
		}
		favorites.remove(key);
		final SharedPreferences.Editor editor = prefs.edit();
		editor.putStringSet("omiljeni", new HashSet<String>(favorites));
		editor.apply();
	}
	// FAVORITES Load from Shared Preferences
	private static ArrayList loadFavorites() {
		ArrayList favorites = new ArrayList();
		Set<String> favoritesSet = prefs.getStringSet("omiljeni", null);
		if (favoritesSet != null) {
			favorites = new ArrayList(favoritesSet);
		}
		return favorites;
	}
	
	// CLEAR LISTS WHEN GONE
	private void clearLists() {
		try{stationAdapter.clear();}catch(Exception e){}
		try{stationAdapter.notifyDataSetChanged();}catch(Exception e){}
		try{cityCountAdapter.clear();}catch(Exception e){}
		try{cityCountAdapter.notifyDataSetChanged();}catch(Exception e){}
	}
	@Override
	public void onDestroy() {
		clearLists();
		super.onDestroy();
	}
	@Override
	public void onDestroyView() {
		clearLists();
		super.onDestroyView();
	}

	// STATIONS LISTENER
	public static void setPlayListener(PlayListener listener) {
		playListener = listener;
	}		
	
	// GET HIGHLIGHT COLOR
	private int getHighlightColor() {
		TypedValue typedValue = new TypedValue();
		requireContext().getTheme().resolveAttribute(R.attr.colorOnPrimary, typedValue, true);
		int color = typedValue.data;
		// Keeps the theme color's RGB with alpha 80 of 255; a white colorOnPrimary gives ARGB(80,
		// 255, 255, 255).
		return Color.argb(80, Color.red(color), Color.green(color), Color.blue(color));
	}
	
	// SAVE LAST SELECTION
    private void saveLastPlayed(String newStation) {
		final SharedPreferences.Editor editor = prefs.edit();
        editor.putString("poslednji_slusan", newStation);
        editor.apply();
    }

    private String loadLastPlayed() {
        return prefs.getString("poslednji_slusan", "");
    }

	// SELECTED ITEM PLAY
    private void playSelected() {
		// The record is split three times, once for each column read.
		String name = selectedStation.split("×")[3];
		String url = selectedStation.split("×")[8];
		selectedKey = selectedStation.split("×")[0];
		// Saved as "key×name"; loadLastKey expects exactly this form.
		lastPlayed = selectedKey + "×" + name;
		// Sent as "url×name×key", with column 8 as the stream URL.
		playListener.play(url+"×"+name+"×"+selectedKey); // Sending URL to START Streaming
        saveLastPlayed(lastPlayed);
    }

	private String loadLastKey() {
		String key = "";
		String lastStation = loadLastPlayed();
		// The saved value is "key×name". Anything that does not split into exactly two parts
		// yields an empty key.
		if(lastStation.length() > 0 && lastStation.split("×").length == 2) {
			// Example: "abc×Radio" gives "abc", while a name containing "×" gives three parts and
			// an empty key.
			key = lastStation.split("×")[0];
		}
		return key;
	}

	// HIDE KEYBOARD
	private void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager) requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		// getCurrentFocus can return null when nothing has focus, so both calls are wrapped.
		try{imm.hideSoftInputFromWindow(requireActivity().getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);}catch(Exception e){}
		try{requireActivity().getCurrentFocus().clearFocus();}catch(Exception e){}
	}
	
	// SEARCH GROUPS
	@SuppressWarnings({ "unchecked" })
	private void showCityGroups(String searchText) {
		stationList.setVisibility(View.GONE);
		cityCountList.setVisibility(View.VISIBLE);
		searchField.setVisibility(View.VISIBLE);
		
		// Clearing both lists before filling keeps cityCounts and the adapter in the same order.
		try{cityCounts.clear();}catch(Exception e){}
		try{cityCountAdapter.clear();}catch(Exception e){}

		/** LOAD CITY's and DISPLAY **/
		Map cityCountMap = new HashMap();
		for (int index = 0; index < MainActivity.stations.length; index++) { // Go through stations by index
			String currentCityName = MainActivity.stations[index].split("×")[6]; // City NAME from Line
			if(searchText == null || currentCityName.toLowerCase().contains(searchText)) { // SEARCH in City name
				if(currentCityName.equals(""))currentCityName = getString(R.string.naimenovan_grad); // no CITY NAME
				// Counts records per city name: three records for one city give 1, then 2, then 3.
				cityCountMap.put(currentCityName, cityCountMap.containsKey(currentCityName) ? ((int) cityCountMap.get(currentCityName)) + 1 : 1);
			}
		}
		
		/** Set CityCounts to List **/
		Iterator it = cityCountMap.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry pair = (Map.Entry)it.next();
			cityCounts.add(new CityCount((String) pair.getKey(), (int) pair.getValue() ));
		}
		
		/** Sort CityCounts List (DESCENDING) **/
		Collections.sort(cityCounts, new Comparator<CityCount>() {
			@Override
			public int compare(CityCount o1, CityCount o2) {
				return Integer.compare(o2.count, o1.count);
			}
		});
		
		cityCountAdapter.addAll(cityCounts);
		cityCountAdapter.notifyDataSetChanged();
		cityCountList.setSelection(0);
	}
	
	// SHOW TOAST
	void showToast(String message) {
		Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
    }


	/**
	 * Width is the screen width in dp and height is that width divided by 3.2, rounded: 1080 px at
	 * density 3 gives 360 dp and round(112.5) = 113.
	 */
	private AdSize getAdSize() {
	    DisplayMetrics outMetrics = getResources().getDisplayMetrics();
	    float widthPixels = outMetrics.widthPixels;
	    float density = outMetrics.density;
	    float widthDp = widthPixels / density;

		int height = Math.round(widthDp/3.2f);
		
		return new AdSize((int) widthDp, height);
		
	}
	
	/**
	 * Renders station rows; loadBitmaps and applyBitmaps read the items list directly by index.
	 */
	private static class StationListAdapter extends ArrayAdapter {
		private final Context context;
		ArrayList items;
		
	    private static class StationViewHolder {
	    	private ImageView logo, favorite;
	    	private TextView title, subtitle;
	    }

	    public StationListAdapter(Context context, ArrayList items) {
	    	super(context, R.layout.row, items);
	        this.context = context;
	        this.items = items;
	    }
	    
	    @Override
	    public void clear(){
	    	super.clear();
	    	items.clear();
	    }

		@Override
	    public View getView(final int position, View convertView, final ViewGroup parent) {

	        View rowView = convertView;
	        final StationViewHolder viewHolder;
	        final StationItem item = (StationItem) getItem(position);

	        if (convertView == null) {
	        	viewHolder = new StationViewHolder();
	            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	            rowView = inflater.inflate(R.layout.row, parent, false);
	            viewHolder.logo = rowView.findViewById(R.id.imageViewLogo);
	            viewHolder.title = rowView.findViewById(R.id.textView1);
				viewHolder.subtitle = rowView.findViewById(R.id.textView2);
	            viewHolder.favorite = rowView.findViewById(R.id.imageViewOmiljen);
	            rowView.setTag(viewHolder);
	        } else {
	            viewHolder = (StationViewHolder) convertView.getTag();
	        }

				// Tagging the logo with its item lets a delayed loadLogoAttempt detect that the
				// recycled row now shows another station.
				viewHolder.logo.setTag(item);
				if (item.bitmap == null) {
					// A row with no bitmap shows the no_wait image and starts polling for the
					// downloaded file at attempt 0.
					viewHolder.logo.setImageBitmap(BitmapFactory.decodeResource(context.getResources(), R.mipmap.no_wait));
					loadLogoAttempt(context, viewHolder.logo, position, item, 0);
				} else {
					viewHolder.logo.setImageBitmap(item.bitmap);
				}

	        viewHolder.title.setText(item.name);
			viewHolder.subtitle.setText(item.subtitle);

			// The highlight compares the row's station key with selectedKey, which playSelected
			// sets to the station key (column 0), not to a city name.
			rowView.setBackgroundColor((item.key.equals(selectedKey)) ? highlightColor : 0);

			// Handle favorite
	        viewHolder.favorite.setImageResource(item.favorite ? R.mipmap.fav_ok : R.mipmap.fav_no);
			// Set favorite icon click listener
	        viewHolder.favorite.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View v) {
	            	// The flag is flipped on the item itself, so a redrawn row keeps the new state
	            	// without rebuilding the list.
	            	item.favorite = !item.favorite;
	            	viewHolder.favorite.setImageResource(item.favorite ? R.mipmap.fav_ok : R.mipmap.fav_no);
	            	// The key is read from the static stations list by row position. This must stay
	            	// parallel to the adapter items.
	            	String key = ((String) stations.get(position)).split("×")[0];
	            
	            	if(item.favorite) {
	            		addFavorite(key);
	            	}else{
	            		removeFavorite(key);
	            	}
	            }
	        });

	        return rowView;
	    }
	    
	}  
	
	// Retries loading a downloaded logo file once a second, up to six more times
	private static void loadLogoAttempt(final Context context, final ImageView logoView, final int position, final StationItem item, final int attempt) {
		// Stops once the row view shows another station, or another city has replaced the list.
		if (logoView.getTag() != item || position >= stations.size()) return;
		String logoFileName = ((String) stations.get(position)).split("×")[7];
		File file = new File(context.getFilesDir(), logoFileName);
		if (file.exists()) {
			Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
			if (bitmap != null) {
				logoView.setImageBitmap(bitmap);
				item.bitmap = bitmap;
			}
		} else {
			if (attempt <= 5) {
				new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
					@Override
					public void run() {
						loadLogoAttempt(context, logoView, position, item, attempt + 1);
					}
				}, 1000);
			}
		}
	}
	
	/**
	 * Renders city rows, each showing the name and its station count.
	 */
	private static class CityCountAdapter extends ArrayAdapter {
		private final Context context;
		ArrayList items;
		
		private static class CityViewHolder {
		    private TextView name;
		    private TextView count;
		}

		public CityCountAdapter(Context context, ArrayList items) {
	    	super(context, R.layout.row_mala_gradovi, items);
	        this.context = context;
	        this.items = items;
	    }
		
		@Override
	    public void clear(){
	    	super.clear();
	    	items.clear();
	    }
	    
	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) {
	        View rowView = convertView;
	        final CityViewHolder viewHolder;
	        
	        CityCount city = (CityCount) getItem(position);
	        
	        if (convertView == null) {
	        	viewHolder = new CityViewHolder();
	            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	            rowView = inflater.inflate(R.layout.row_mala_gradovi, parent, false);
	            viewHolder.name = rowView.findViewById(R.id.textView1);
				viewHolder.count = rowView.findViewById(R.id.textView2);
	            rowView.setTag(viewHolder);
	        }else {
	            viewHolder = (CityViewHolder) convertView.getTag();
	        }
	        
			viewHolder.name.setText(city.name);
			// Adding "" passes a String; setText with an int would be read as a resource id.
			viewHolder.count.setText(city.count+"");
			return rowView;
	    }
	    
	}
	
	/**
	 * One row's display data; bitmap null means the logo is not loaded yet, and favorite is
	 * changed in place by the row's toggle.
	 */
	private static class StationItem {
	    public String key;
	    public Bitmap bitmap;
	    public String name;
	    public String subtitle;
	    public Boolean favorite;

	    public StationItem(String key, Bitmap bitmap, String name, String subtitle, Boolean favorite) {
	        this.key = key;
	        this.bitmap = bitmap;
	        this.name = name;
	        this.subtitle = subtitle;
	        this.favorite = favorite;
	    }
	}
	/**
	 * A city name with the number of station records that carry it.
	 */
	private static class CityCount {
		public String name;
		public int count;

		public CityCount(String name, int count) {
			this.name = name;
			this.count = count;
		}
	}

}
