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
import com.google.android.gms.ads.BaseAdView;

public class FragmentGradovi extends Fragment{
	ListView cityList, cityCountList;
	EditText searchField;
	CityListAdapter cityAdapter;
	CityCountAdapter cityCountAdapter;
	static PlayListener playListener;
	static SharedPreferences prefs;
	static ArrayList cities = new ArrayList();
	static ArrayList cityCounts = new ArrayList();
	
	String selectedEntry = "";
	static String lastPlayed = "", selectedCity = "";
	static int highlightColor = 0;
	private static int currentPage = 0;
	private static Thread loadThread = new Thread();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		return inflater.inflate(R.layout.fragment_gradovi, container, false);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		LinearLayout ll = view.findViewById(R.id.linearLayout_2);
		BaseAdView mAdView = new AdView(requireActivity().getApplicationContext());
		mAdView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
		ll.addView(mAdView);
		AdRequest adRequest = new AdRequest.Builder().build();
		mAdView.setAdSize(getAdSize());
		mAdView.loadAd(adRequest);
        mAdView.setAdListener(new AdListener() {
    		@Override
			public void onAdLoaded() {
				super.onAdLoaded();
				ll.setRotationX(0);
				MainActivity.rotateView(ll, 360, 2000);
			}
        });
		
		// Stored in a static field, so the static favorite helpers use the last fragment's
		// preferences. They need onViewCreated to have run first.
		prefs = requireContext().getSharedPreferences(requireContext().getPackageName() + "_preferences", Context.MODE_PRIVATE);
		searchField = view.findViewById(R.id.editText1);
		cityList = view.findViewById(R.id.listView);
		cityCountList = view.findViewById(R.id.listView_mali);
		cityList.setVisibility(View.GONE);
		cityCountList.setVisibility(View.VISIBLE);
		searchField.setVisibility(View.VISIBLE);
		cityAdapter = new CityListAdapter(requireContext(), new ArrayList());
		cityCountAdapter = new CityCountAdapter(requireContext(), new ArrayList());
		cityList.setAdapter(cityAdapter);
		cityCountList.setAdapter(cityCountAdapter);
		highlightColor = getHighlightColor();
        lastPlayed = loadLastPlayed();
		selectedCity = loadLastCity();
		cityList.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
		cityCountList.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);

		cityList.setLongClickable(true);
		
		cityList.setOnItemLongClickListener(new OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				new StationDialog().show((String) cities.get(position), requireContext(), requireActivity());
				return true;
			}
		});
		
		// PLAY on click in cityList
		cityList.setOnItemClickListener(new OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int index, long arg3) {
				selectedEntry = (String) cities.get(index);
				playSelected();  									// PLAY Selected
                cityAdapter.notifyDataSetChanged(); 			// REFRESH Selection Highlight
			}
		});

		// IME_ACTION_SEARCH
		searchField.setOnEditorActionListener(new EditText.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            	if ((actionId == EditorInfo.IME_ACTION_SEARCH
            			|| actionId == EditorInfo.IME_ACTION_DONE
            			|| (event != null
            			&& event.getAction() == KeyEvent.ACTION_DOWN
            			&& event.getKeyCode() == KeyEvent.KEYCODE_ENTER))
            			&& !(event != null && event.isShiftPressed())) {
    				hideKeyboard();
    				showCityGroups(v.getText().toString().toLowerCase()); // SHOW FILTER Results
    				return true;
            	}
            	return false;
            }
        });
		
		final Toolbar toolbar = requireActivity().findViewById(R.id.toolbar);
		final Drawable navIcon = toolbar.getNavigationIcon();
		final DrawerLayout drawerLayout = requireActivity().findViewById(R.id.drawer_layout);
		
		final OnBackPressedCallback callback = new OnBackPressedCallback(true) {
	        @Override public void handleOnBackPressed() {
	        	// On the group list, the callback disables itself and passes Back on to the
	        	// activity. On a city's station list, Back returns to the groups instead.
	        	if(cityCountList.getVisibility()==View.VISIBLE) {
	            	setEnabled(false);
	        		requireActivity().onBackPressed();
	        	}else {
					
					cityCountList.setVisibility(View.VISIBLE);
					searchField.setVisibility(View.VISIBLE);
					cityList.setVisibility(View.GONE);
					toolbar.setNavigationIcon(navIcon);
					toolbar.setTitle(getString(R.string.nav_menu_gradovi));
	        	}
	        }
	    };
		requireActivity().getOnBackPressedDispatcher().addCallback(getViewLifecycleOwner(),callback);
		
		// SHOW stations of the clicked city
		cityCountList.setOnItemClickListener(new OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> arg0, View view, int index, long arg3) {
				// Re-enabling the callback lets Back return from the station list to the groups.
				callback.setEnabled(true);
				showCities(((CityCount) cityCounts.get(index)).name); // Filter MARKED City
				toolbar.setNavigationIcon(R.drawable.meni_back_svg);
				toolbar.setTitle(getString(R.string.nav_menu_gradovi)+"/"+((TextView) view.findViewById(R.id.textView1)).getText());
			}
		});

		OnScrollListener scrollListener = new OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {}
			@Override
			public void onScroll(AbsListView view, int firstItem, int visibleItemCount, int totalItemCount) {
				// Pages are 40 items, counted from the index just past the last visible row. For
				// example, firstItem 75 with 10 visible rows gives page 2.
				int page = (firstItem + visibleItemCount)/40;
				// Bitmaps reload only when the page changes, not on every scroll callback.
				if (currentPage != page){
					currentPage = page;
					applyBitmaps();
				}
			}
		};
		cityList.setOnScrollListener(scrollListener);

		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if(cityCountList.getVisibility()==View.VISIBLE) {
					// On the group list the navigation icon opens the drawer. Otherwise it acts as
					// Back.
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
	private void showCities(String category) {
// A new city always starts at page 0, so loadBitmaps covers indexes 0 to 80.
currentPage = 0;
		/** RESET **/
		cityCountList.setVisibility(View.GONE);
		searchField.setVisibility(View.GONE);
		cityList.setVisibility(View.VISIBLE);

		try{cities.clear();}catch(Exception e){}
		try{cityAdapter.clear();}catch(Exception e){}
		
		for (int index = 0; index < MainActivity.stations.length; index++) { // Filter cityList
			// Column 6 is the city name. An empty name is mapped to the unnamed-city string here,
			// just as showCityGroups does, so a group tapped there finds its stations.
			String city = MainActivity.stations[index].split("×")[6]; // City NAME
			if(city.equals(""))city = getString(R.string.naimenovan_grad); // for empty city name
			if(city.equals(category)) cities.add(MainActivity.stations[index]); // Add Station to cityList
		}
		
		// These lists are built from the same cities list and stay index-aligned, so the loop
		// below can combine them by position.
		final ArrayList names = extractNames(cities);
		final ArrayList bitmaps = loadBitmaps(cities);
		final ArrayList slugs = extractSlugs(cities);
		final ArrayList subtexts = buildSubtitles(cities);
		final ArrayList favs = buildFavoriteFlags(cities);
		
		for (int index = 0; index < cities.size(); index++) {
			cityAdapter.add(new CityItem(
				(String) names.get(index),
				(Bitmap) bitmaps.get(index),
				(String) slugs.get(index),
				(String) subtexts.get(index),
				(Boolean) favs.get(index)
			));
		}
		cityAdapter.notifyDataSetChanged();
		cityList.setSelection(0);
	}
	
	private ArrayList buildSubtitles(ArrayList cities) {
		ArrayList subtexts = new ArrayList();
		for (int i = 0; i < cities.size(); i++) {
			String st = "";
			String city = ((String) cities.get(i)).split("×")[6];
			// Column 5 holds genres separated by semicolons, shown comma-separated. For example,
			// "City: Pop, Rock", or only the genres when the city is empty.
			String gen = TextUtils.join(", ", ((String) cities.get(i)).split("×")[5].split(";"));
			if(!city.equals("")) st += city;
			if(!gen.equals("")) st += ((city.equals(""))? "" : ": ") + gen;
			subtexts.add(st);
		}
		return subtexts;
	}
	
	private ArrayList extractNames(ArrayList cities) {
		ArrayList names = new ArrayList();
		for (int i = 0; i < cities.size(); i++) {
			names.add(((String) cities.get(i)).split("×")[0]);
		}
		return names;
	}
	
	private ArrayList extractSlugs(ArrayList cities) {
		ArrayList slugs = new ArrayList();
		for (int i = 0; i < cities.size(); i++) {
			slugs.add(((String) cities.get(i)).split("×")[3]);
		}
		return slugs;
	}
	
	private ArrayList buildFavoriteFlags(ArrayList cities) {
		ArrayList favorites = new ArrayList();
		ArrayList favoritesList = loadFavorites();
		for (int i = 0; i < cities.size(); i++) {
			favorites.add(false);
			for (int j = 0; j < favoritesList.size(); j++) {
				// Favorites are matched by the station name in column 0.
				if (((String)favoritesList.get(j)).equals(((String) cities.get(i)).split("×")[0])) {
					favorites.set(i, true);
					break;
				}
			}
		}
		return favorites;
	}
	
	// Loads logos only for items within two pages (of 40) around the current page
	private ArrayList loadBitmaps(ArrayList cities) {
		ArrayList bitmaps = new ArrayList();
		for (int i = 0; i < cities.size(); i++) {
			// Loads a logo only when its index lies within two pages of 40 around currentPage. For
			// example, with currentPage 3 that is 40 to 200, inclusive on both ends; every other
			// index gets null so the list still lines up with cities.
			if (i >= (currentPage-2)*40 && i <= (currentPage+2)*40) {
				Bitmap bitmap;
				// Keeps a bitmap already held by the adapter item at the same index. It decodes
				// again only past the end of the adapter or where that item has no bitmap.
				if (i >= cityAdapter.items.size() || ((CityItem) cityAdapter.items.get(i)).bitmap == null) {
					// Column 7 holds the logo file name. Its part before the first dot is looked
					// up as a field of R.mipmap, and 0 means there is no bundled resource.
					int resID = getResourceIdByName(((String) cities.get(i)).split("×")[7].split("\\.")[0]);
					if (resID != 0) {
						bitmap = BitmapFactory.decodeResource(getResources(), resID);
					} else {
						String logo = ((String) cities.get(i)).split("×")[7];
						File file = new File(requireActivity().getFilesDir(), logo);
						if (!file.exists()) {
							bitmap = null;
							// A missing file still adds null to keep the indexes aligned. The
							// download runs in the background and writes the file, which
							// loadLogoAttempt then picks up.
							bitmaps.add(bitmap);
							downloadLogo(null, getString(R.string.host_domen) + logo, logo);
							continue;
						} else { 
							// Falls back to the placeholder when the stored file cannot be
							// decoded.
							bitmap = ((BitmapFactory.decodeFile(file.getAbsolutePath()) != null) ? BitmapFactory.decodeFile(file.getAbsolutePath()) : BitmapFactory.decodeResource(getResources(), R.mipmap.no));
						}
					}
				} else {
					bitmap = ((CityItem) cityAdapter.items.get(i)).bitmap;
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
		// Interrupting does not stop loadBitmaps, which never checks the flag. It only signals the
		// old thread before a new one replaces it in the shared field.
		if (loadThread.isAlive()) { // Ako je thread u akciji, prekini ga i postavi nov
			try {
				loadThread.interrupt(); // Prekini trenutni thread
			} catch(Exception e) {
				// Ignoriraj grešku
			}
		}
		final ArrayList list = new ArrayList(cities);
		loadThread = new Thread(new Runnable(){
			@Override
			public void run() {
				// Runs on a background thread, so decoding does not block scrolling. It reads a copy
				// of cities, as the main thread may clear and refill the shared lists meanwhile.
				final ArrayList bitmaps;
				try {
					bitmaps = loadBitmaps(list);
				} catch (Exception e) {
					return; // the adapter changed under the loop, or the screen is gone
				}
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						// Writes each bitmap back into the adapter item at the same index, only while
						// the adapter still holds the stations they were loaded for.
						if(list.equals(cities) && cityAdapter.items.size() > 0) {
							for (int i = 0; i < cities.size(); i++) {
								((CityItem) cityAdapter.items.get(i)).bitmap = (Bitmap) bitmaps.get(i);
							}
						}
					}
				});
			}
		});
		loadThread.start();
	}
	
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
					// The bitmap is saved only when the file does not exist yet, so the first
					// successful download is the one kept.
					if (logoFileName != null && !logoFileName.equals("")) {
						try {
							File file = new File(requireActivity().getFilesDir(), logoFileName);
							if (!file.exists()) {
								FileOutputStream fos = null;
								// written aside and renamed once whole, so no reader sees half a logo
								File part = File.createTempFile(logoFileName, ".part", file.getParentFile());
								try {
									fos = new FileOutputStream(part);
								} catch (Exception e) {
								}
								// A FileOutputStream that failed to open stays null here. The
								// outer catch then absorbs the failure.
								bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
								fos.close();
								part.renameTo(file);
							}
						} catch (Exception e) {
						}
					}
				} else {
					// A failed download falls back to the placeholder resource.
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
	public static void addFavorite(String fav_Name) {
		final ArrayList favorites = loadFavorites();
		// Returns early on a duplicate, so the stored set is left untouched.
		if (favorites.contains(fav_Name)) {
			return;
		}
		favorites.add(fav_Name);
		final SharedPreferences.Editor editor = prefs.edit();
		editor.putStringSet("omiljeni", new HashSet<String>(favorites));
		editor.apply();
	}
	// FAVORITES Remove from Shared Preferences
	public static void removeFavorite(String fav_Name) {
		final ArrayList favorites = loadFavorites();
		// Returns early when the name is absent, so nothing is written.
		if (!favorites.contains(fav_Name)) {
			return;
		}
		favorites.remove(fav_Name);
		final SharedPreferences.Editor editor = prefs.edit();
		editor.putStringSet("omiljeni", new HashSet<String>(favorites));
		editor.apply();
	}
	// FAVORITES Load from Shared Preferences
	private static ArrayList loadFavorites() {
		ArrayList favorites = new ArrayList();
		// A missing key yields an empty list.
		Set<String> favoritesSet = prefs.getStringSet("omiljeni", null);
		if (favoritesSet != null) {
			favorites = new ArrayList(favoritesSet);
		}
		return favorites;
	}
	
	// CLEAR LISTS WHEN GONE
	private void clearLists() {
		// Each call is guarded separately so one failure does not skip the rest.
		try{cityAdapter.clear();}catch(Exception e){}
		try{cityAdapter.notifyDataSetChanged();}catch(Exception e){}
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
		// The theme color is given alpha 80 of 255 so the selected row stays readable.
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
		String slug = selectedEntry.split("×")[3];
		String src = selectedEntry.split("×")[8];
		selectedCity = selectedEntry.split("×")[0];
		// Saved as "name×slug"; loadLastCity expects exactly this form.
		lastPlayed = selectedCity + "×" + slug;
		// Sent as "source×slug×name", with column 8 as the stream source.
		playListener.play(src+"×"+slug+"×"+selectedCity); // Sending SRC to START Streaming
        saveLastPlayed(lastPlayed);
    }

	private String loadLastCity() {
		String cityName = "";
		String lastStation = loadLastPlayed();
		// The saved value is "name×slug". Anything that does not split into exactly two parts
		// yields an empty name.
		if(lastStation.length() > 0 && lastStation.split("×").length == 2) {
			cityName = lastStation.split("×")[0];
		}
		return cityName;
	}

	// HIDE KEYBOARD
	private void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager) requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		// Nothing may have focus here. The guard absorbs the null case.
		try{imm.hideSoftInputFromWindow(requireActivity().getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);}catch(Exception e){}
		try{requireActivity().getCurrentFocus().clearFocus();}catch(Exception e){}
	}
	
	// SEARCH GROUPS
	@SuppressWarnings({ "unchecked" })
	private void showCityGroups(String searchText) {
		cityList.setVisibility(View.GONE);
		cityCountList.setVisibility(View.VISIBLE);
		searchField.setVisibility(View.VISIBLE);
		
		try{cityCounts.clear();}catch(Exception e){}
		try{cityCountAdapter.clear();}catch(Exception e){}

		/** LOAD CITY's and DISPLAY **/
		Map cityCountMap = new HashMap();
		for (int index = 0; index < MainActivity.stations.length; index++) { // Go throu cities by index
			String currentCityName = MainActivity.stations[index].split("×")[6]; // City NAME from Line
			// The search text is lowercased by the caller and matched against the lowercased city
			// name. Null means no filter.
			if(searchText == null || currentCityName.toLowerCase().contains(searchText)) { // SEARCH in City name
				// The empty-name check comes after the search match, so a search never matches the
				// unnamed-city label.
				if(currentCityName.equals(""))currentCityName = getString(R.string.naimenovan_grad); // no CITY NAME
				// Counts stations per city; the first sighting stores 1.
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


	private AdSize getAdSize() {
	    DisplayMetrics outMetrics = getResources().getDisplayMetrics();
	    float widthPixels = outMetrics.widthPixels;
	    float density = outMetrics.density;
	    float widthDp = widthPixels / density;

		// The height is the width in dp divided by 3.2. For example, 360 dp gives 113.
		int height = Math.round(widthDp/3.2f);
		
		return new AdSize((int) widthDp, height);
		
	}
	
	private static class CityListAdapter extends ArrayAdapter {
		private final Context context;
		ArrayList items;
		
	    private static class MyViewHolder {
	    	private ImageView imgView, imgViewOmiljen;
	    	private TextView textViewL1, textViewL2;
			public static ImageView getHolder(MyViewHolder viewHolder) {
				return viewHolder.imgView;
			}
			public static ImageView getImgViewOmiljen(MyViewHolder viewHolder) {
				return viewHolder.imgViewOmiljen;
			}
			public static TextView getTextViewL1(MyViewHolder viewHolder) {
				return viewHolder.textViewL1;
			}
			public static TextView getTextViewL2(MyViewHolder viewHolder) {
				return viewHolder.textViewL2;
			}
			public static void setHolder(MyViewHolder viewHolder, ImageView holder) {
				viewHolder.imgView = holder;
			}
			public static void setImgViewOmiljen(MyViewHolder viewHolder, ImageView imgViewOmiljen) {
				viewHolder.imgViewOmiljen = imgViewOmiljen;
			}
			public static void setTextViewL1(MyViewHolder viewHolder, TextView textViewL1) {
				viewHolder.textViewL1 = textViewL1;
			}
			public static void setTextViewL2(MyViewHolder viewHolder, TextView textViewL2) {
				viewHolder.textViewL2 = textViewL2;
			}
	    }

	    public CityListAdapter(Context context, ArrayList items) {
	    	super(context, R.layout.row, items);
	        this.context = context;
	        this.items = items;
	    }
	    
	    @Override
	    public void clear(){
	    	// Also clears the shared items list, which applyBitmaps and loadBitmaps read by index.
	    	super.clear();
	    	items.clear();
	    }

		@Override
	    public View getView(final int position, View convertView, final ViewGroup parent) {

	        View rowView = convertView;
	        final MyViewHolder viewHolder;
	        final CityItem city = (CityItem) getItem(position);

	        if (convertView == null) {
	        	viewHolder = new MyViewHolder();
	            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	            rowView = inflater.inflate(R.layout.row, parent, false);
	            viewHolder.setHolder(viewHolder, (ImageView) rowView.findViewById(R.id.imageViewLogo));
	            viewHolder.setTextViewL1(viewHolder, (TextView) rowView.findViewById(R.id.textView1));
				viewHolder.setTextViewL2(viewHolder, (TextView) rowView.findViewById(R.id.textView2));
	            viewHolder.setImgViewOmiljen(viewHolder, (ImageView) rowView.findViewById(R.id.imageViewOmiljen));
	            rowView.setTag(viewHolder);
	        } else {
	            viewHolder = (MyViewHolder) convertView.getTag();
	        }

				// A row without a bitmap shows the waiting placeholder first, then polls for the
				// downloaded file.
				viewHolder.getHolder(viewHolder).setTag(city);
				if (city.bitmap == null) {
					viewHolder.getHolder(viewHolder).setImageBitmap(BitmapFactory.decodeResource(context.getResources(), R.mipmap.no_wait));
					loadLogoAttempt(context, viewHolder.getHolder(viewHolder), position, city, 0);
				} else {
					viewHolder.getHolder(viewHolder).setImageBitmap(city.bitmap);
				}

	        viewHolder.getTextViewL1(viewHolder).setText(city.slug);
			viewHolder.getTextViewL2(viewHolder).setText(city.subtitle);

			// The highlight compares the row's station name with selectedCity, which playSelected
			// sets to the station name (column 0), not to a city name.
			rowView.setBackgroundColor((city.name.equals(selectedCity)) ? highlightColor : 0);

			// Handle favorite
	        viewHolder.getImgViewOmiljen(viewHolder).setImageResource(city.favorite ? R.mipmap.fav_ok : R.mipmap.fav_no);
			// Set favorite icon click listener
	        viewHolder.getImgViewOmiljen(viewHolder).setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View v) {
	            	// Flipping the flag on the item keeps the icon right when the row view is
	            	// recycled.
	            	city.favorite = !city.favorite;
	            	viewHolder.getImgViewOmiljen(viewHolder).setImageResource(city.favorite ? R.mipmap.fav_ok : R.mipmap.fav_no);
	            	// The name is read from the static cities list by row position. This must stay
	            	// parallel to the adapter items.
	            	String fav_Name = ((String) cities.get(position)).split("×")[0];
	            
	            	if(city.favorite) {
	            		addFavorite(fav_Name);
	            	}else{
	            		removeFavorite(fav_Name);
	            	}
	            }
	        });

	        return rowView;
	    }
	    
	}  
	
	// Retries loading a downloaded logo file once a second, up to six more times
	private static void loadLogoAttempt(final Context context, final ImageView logoView, final int position, final CityItem city, final int attempt) {
		// Stops once the row view shows another station, or another city has replaced the list.
		if (logoView.getTag() != city || position >= cities.size()) return;
		String logoURL = ((String) cities.get(position)).split("×")[7];
		File file = new File(context.getFilesDir(), logoURL);
		// Only checks the local file. It relies on downloadLogo having saved it under the same
		// name from column 7.
		if (file.exists()) {
			Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
			if (bitmap != null) {
				logoView.setImageBitmap(bitmap);
				city.bitmap = bitmap;
			}
		} else {
			if (attempt <= 5) {
				new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
					@Override
					public void run() {
						loadLogoAttempt(context, logoView, position, city, attempt + 1);
					}
				}, 1000);
			}
		}
	}
	
	private static class CityCountAdapter extends ArrayAdapter {
		private final Context context;
		ArrayList items;
		
		private static class CityViewHolder {
		    private TextView textViewL1;
		    private TextView textViewL2;

			public static TextView getTextViewL1(CityViewHolder viewHolder) {
				return viewHolder.textViewL1;
			}

			public static TextView getTextViewL2(CityViewHolder viewHolder) {
				return viewHolder.textViewL2;
			}

			public static void setTextViewL1(CityViewHolder viewHolder, TextView textViewL1) {
				viewHolder.textViewL1 = textViewL1;
			}

			public static void setTextViewL2(CityViewHolder viewHolder, TextView textViewL2) {
				viewHolder.textViewL2 = textViewL2;
			}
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
	            viewHolder.setTextViewL1(viewHolder, (TextView) rowView.findViewById(R.id.textView1));
				viewHolder.setTextViewL2(viewHolder, (TextView) rowView.findViewById(R.id.textView2));
	            rowView.setTag(viewHolder);
	        }else {
	            viewHolder = (CityViewHolder) convertView.getTag();
	        }
	        
			viewHolder.getTextViewL1(viewHolder).setText(city.name);
			viewHolder.getTextViewL2(viewHolder).setText(city.count+"");
			return rowView;
	    }
	    
	}
	
	private static class CityItem {
	    public String name;
	    public Bitmap bitmap;
	    public String slug;
	    public String subtitle;
	    public Boolean favorite;

	    public CityItem(String name, Bitmap bitmap, String slug, String subtitle, Boolean favorite) {
	        this.name = name;
	        this.bitmap = bitmap;
	        this.slug = slug;
	        this.subtitle = subtitle;
	        this.favorite = favorite;
	    }
	}
	private static class CityCount {
		public String name;
		public int count;

		public CityCount(String name, int count) {
			this.name = name;
			this.count = count;
		}
	}

}
