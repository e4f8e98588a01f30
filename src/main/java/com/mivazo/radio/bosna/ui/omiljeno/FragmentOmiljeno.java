/*
 * Shows the user's favorite radio stations as a list, with a banner ad above it. onViewCreated
 * opens the preferences, restores the last played station and calls reload, which keeps those
 * records of MainActivity.stations whose key is in the "omiljeni" string set and turns each into a
 * row with logo, name, description and favorite flag. Tapping a row plays it through the static
 * PlayListener and saves it under "poslednji_slusan"; a long press opens StationDialog; the heart
 * icon adds or removes the key through the static addFavorite/removeFavorite. The static fields
 * (prefs, playListener, favoriteStations, selectedKey, highlightColor) are shared by every
 * instance and by the static methods, so prefs must be set by onViewCreated before those methods
 * run.
 */
package com.mivazo.radio.bosna.ui.omiljeno;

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

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import common.PlayListener;
import common.StationDialog;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

public class FragmentOmiljeno extends Fragment {
	
	ListView stationList;
	/**
	 * selectedKey is read by the static adapter to pick the highlighted row; prefs is assigned
	 * only in onViewCreated, and the static favorite methods depend on it.
	 */
	static String selectedKey;static SharedPreferences prefs; static PlayListener playListener;
	/**
	 * Holds the full '×'-separated records in display order, so a list position indexes both this
	 * list and the adapter rows.
	 */
	static ArrayList<String> favoriteStations=new ArrayList<String>();
	StationAdapter adapter;
	String selectedStation="";
	static String lastPlayed="";
	static int highlightColor;
	/**
	 * playSelected calls this listener directly, so it has to be set before any row can be tapped.
	 */
	public static void setPlayListener(PlayListener listener){
		
		playListener =listener;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View rootView = inflater
				.inflate(R.layout.fragment_omiljeno, container, false);
		return rootView;
	}
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final LinearLayout adContainer = view.findViewById(R.id.linearLayout_2);
        // The banner is built with the application context and added to the container before its
        // size and request are set.
        AdView adView = new AdView(requireActivity().getApplicationContext());
		adView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
		adContainer.addView(adView);
		AdRequest adRequest = new  AdRequest.Builder().build();
		
		 AdSize adSize = getAdSize();		   
		   // Set the adapter banner size
		   adView.setAdSize(adSize);
		   adView.loadAd(adRequest);
		   // Once an ad has loaded, the container's X rotation is reset to 0 and then passed to
		   // MainActivity.rotateView with 360 and 2000.
		   adView.setAdListener(new AdListener(){
				@Override public void onAdLoaded() {
					super.onAdLoaded();
					adContainer.setRotationX(0);
					MainActivity.rotateView(adContainer,360, 2000);					
				}
			});
		// The file name is the package name plus "_preferences", the same name the default shared
		// preferences use, so values written elsewhere through those defaults are visible here.
		prefs =requireContext().getSharedPreferences(requireContext().getPackageName() + "_preferences", Context.MODE_PRIVATE);	
		 stationList = view.findViewById(R.id.listView);
		 // The adapter starts empty; reload fills it and later clears refill it in place.
		 adapter=new StationAdapter(requireContext(),new ArrayList<StationItem>());
	        stationList.setAdapter(adapter);
	        TypedValue typedValue = new TypedValue();
	        requireContext().getTheme().resolveAttribute(R.attr.colorOnPrimary, typedValue, true);
	        highlightColor=typedValue.data;   
	    // Only the RGB of the theme's colorOnPrimary is kept, and alpha is set to 80 out of 255
	    // (about 31% opacity), so the highlighted row still shows its text.
	    highlightColor= Color.argb(80, Color.red(highlightColor), Color.green(highlightColor), Color.blue(highlightColor));
     	                
		// Restoring the key from preferences lets the last played station stay highlighted after
		// the fragment is recreated.
		lastPlayed= readLastPlayed();
		selectedKey= readLastPlayedKey();
	 	stationList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
	 	stationList.setLongClickable(true);
		stationList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener(){
		
					@Override public boolean onItemLongClick(AdapterView parent, 
						View view, int position, long id)
					{  
						
						// The dialog receives the whole station record at that position, not just
						// its key.
						new StationDialog().show(favoriteStations.get(position),requireContext(),requireActivity());
						  return true;
					}
				});
		stationList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	                        @Override
	                        public void onItemClick(AdapterView<?> parent, final View view,
	                                int position, long id) {
	                        	
	                        	// The tapped record is played and saved first;
	                        	// notifyDataSetChanged then redraws every row so the highlight
	                        	// moves to the new selectedKey.
	                        	selectedStation=favoriteStations.get(position);
	                        	playSelected();
	    
	                        	adapter.notifyDataSetChanged();
	                        }
	         });

	  // With fewer than two station records the list is not built at all and stays empty; only the
	  // toast is shown.
	  if (MainActivity.stations.length<2){
		  	showToast("Database ERROR.\nTry to synchronize.");
	        return;
	    }else{
			
			reload();
		}
		
	 
	       
	}

	void playSelected()
    {

    	
        // selectedStation is a '×'-separated record from MainActivity.stations; field 3 is the name
        // and field 8 the stream URL, so a record with fewer than 9 fields throws here.
        String stationName=selectedStation.split("×")[3];
        String url=selectedStation.split("×")[8];
        selectedKey=selectedStation.split("×")[0];
        // The saved value keeps exactly two fields, key and name, which is what
        // readLastPlayedKey checks for before taking the key back out.
        lastPlayed=selectedKey +"×"+stationName;
        // The player receives url, name and key in that order, joined by '×'.
        playListener.play(url+"×"+stationName+"×"+selectedKey);
      
        saveLastPlayed(lastPlayed);
    }
	 
	  void showToast(String message) {
			Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
		}
	  
	  /**
	   * apply writes the value in the background, so a read right after still sees the new value
	   * through the same SharedPreferences object.
	   */
	  private void saveLastPlayed(String station){
	    	
	    	SharedPreferences.Editor editor= prefs.edit();
	    	editor.putString("poslednji_slusan",station);
	    	editor.apply();
	    	
	    	
	    }
	  private String readLastPlayedKey(){
	    	String extracted=readLastPlayed();
	    	// Only a stored value that splits into exactly two parts yields a key; an empty or
	    	// differently shaped value gives "", so no row is highlighted.
	    	if (extracted.length()>0 && (extracted.split("×")).length==2){
	    		return extracted.split("×")[0];
	    	}
	    	return "";
	    }
	  private String readLastPlayed(){
	    	   	
	    	
	    	return prefs.getString("poslednji_slusan","");	    	
	    }


	    /**
	     * Returns a new list copied from the stored set, or an empty list when the key is missing;
	     * its order follows the set's iteration order and is not fixed.
	     */
	    private static ArrayList<String> loadFavorites() {
	        String key = "omiljeni";
	        ArrayList<String> data = new ArrayList<String>();
	        Set<String> set = prefs.getStringSet(key, null);
	        if (set != null) {
	            data = new ArrayList<String>(set);

	        } 
	        
	        return data;
	    }
	    /**
	     * Field 6 is the city and field 5 a ';'-separated genre list. For city "Sarajevo" and
	     * genres "pop;rock" the result is "Sarajevo: pop, rock"; with an empty city it is "pop,
	     * rock", and with empty genres just "Sarajevo", because the colon is added only when both
	     * parts are present.
	     */
	    private ArrayList<String> getDescriptions(ArrayList<String> list) {
			ArrayList<String> descriptions=new ArrayList<String>();
	        for (int i=0;i< list.size();i++){
	        	String city=list.get(i).split("×")[6];
	        	String genres=TextUtils.join(", ", list.get(i).split("×")[5].split(";"));
	        	if (!city.equals("") && !genres.equals("")){city=city+": ";}
	        	
				descriptions.add(city+genres);	
	        }
	        return descriptions;
		}
	    /**
	     * Field 0 of each record is the station key used for favorites, highlighting and the saved
	     * last played value.
	     */
	    private ArrayList<String> getStationKeys(ArrayList<String> list) {
			ArrayList<String> keys=new ArrayList<String>();
	        for (int i=0;i< list.size();i++){	      
				keys.add(list.get(i).split("×")[0]); 
	        }
	        return keys;
		}
	    private ArrayList<String> getNames(ArrayList<String> list) {
			ArrayList<String> names=new ArrayList<String>();
	        for (int i=0;i< list.size();i++){
	        	names.add(list.get(i).split("×")[3]);
	        }
	        return names;
		}
	    /**
	     * Marks each record true if its key is in the stored favorites, scanning the whole
	     * favorites list for each record. For lists built by reload every flag comes out true,
	     * since only favorite keys are taken.
	     */
	    private ArrayList<Boolean> getFavoriteFlags(ArrayList<String> list){
    	ArrayList<Boolean> flags=new ArrayList<Boolean>();
    	ArrayList<String> favorites = loadFavorites();
	        for (int i=0;i< list.size();i++){
	        	flags.add(false);
	        	for(int ia=0; ia < favorites.size();ia++){
		        	   
		  	      if((favorites.get(ia).equals(list.get(i).split("×")[0] ))){
		  	    	  flags.set(i, true);
		  	          break;
		  	        }
		        }
		     	        
	        }
	        return flags;
	    }
		 /**
		  * Field 7 is the logo file name. Its part before the first dot is first looked up as a
		  * bundled mipmap: "abc.png" looks for R.mipmap.abc. Otherwise the file is read from the
		  * app's files directory. A missing file shows no_reload now and starts a download that
		  * stores the file for the next reload; an existing file that cannot be decoded shows the
		  * "no" image.
		  */
		 private ArrayList<Bitmap> getLogos(ArrayList<String> list) {
			ArrayList<Bitmap> logos=new ArrayList<Bitmap>();
			for (int i=0;i< list.size();i++){
				   
			          int resId=getResId(list.get(i).split("×")[7].split("\\.")[0]);
			          if(resId!=0){
			        	  logos.add(BitmapFactory.decodeResource(getResources(), resId));
			        	 continue;
			          }
			          String fileName=list.get(i).split("×")[7];
					
				        File directory = requireActivity().getFilesDir();
				        
				        File file = new File(directory, fileName);
				        if (!file.exists()) {
				        	logos.add( BitmapFactory.decodeResource(getResources(), R.mipmap.no_reload));
				        	loadBitmap(getString(R.string.host_domen)+fileName, null, fileName);
				        }
				       else {
				    	 if (BitmapFactory.decodeFile(file.getAbsolutePath())!=null){
				    		logos.add( BitmapFactory.decodeFile(file.getAbsolutePath()));
				    	}else{
				    		logos.add(BitmapFactory.decodeResource( getResources(), R.mipmap.no));
				    	}
				        
				    }

			}
			
			return logos;
		}
		// Looks up a bundled logo resource id by its name
		private int getResId(String resName) {
			 
			// Reads the static field of that name from the generated R.mipmap class by reflection;
			// any failure, such as no field with that name, gives 0, which getLogos treats as not
			// bundled.
			try {
			      Field idField = R.mipmap.class.getField(resName);
			      return idField.getInt(null);
			    } catch (Exception e) {
				  return 0;
			    }
			  }
		/**
		 * Runs the download on a new thread and hands the result back to the main thread. When
		 * imageView is null, as in getLogos, the only lasting effect is the saved file.
		 */
		private void loadBitmap(final String url, final ImageView imageView, final String fileName) {

		        //do the bitmap loading in another thread to avoid blocking the UI
		        Thread thread = new Thread(new Runnable() {

		            @Override
		            public void run() {

		                //load a bitmap from network and check if it's not null
		                Bitmap bitmap = null;
		                try (InputStream in = new URL(url).openStream()) {
		                    bitmap = BitmapFactory.decodeStream(in);
		                } catch (Exception e) {}
		                if (bitmap != null) {
		                	
		                	 // With a null or empty file name the downloaded bitmap is not written
		                	 // anywhere.
		                	 if(fileName==null || fileName.equals("")){
		                		
		                	}else{
					                try{
								        File directory = requireActivity().getFilesDir();
								        File file = new File(directory, fileName);
								        // A file already present is left as it is, so whichever
								        // download finishes first is the one kept.
								        if (!file.exists()){
								            FileOutputStream fos = null;
								            // written aside and renamed once whole, so no reader sees half a logo
								            File part = File.createTempFile(fileName, ".part", directory);
								            try {
								                fos = new FileOutputStream(part);
								               
								            } catch (Exception e) {
								                
								            }
								        	
								        	// PNG is lossless, so the quality value of 100 has no
								        	// effect on the output.
								        	bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
								        	fos.close();
								        	part.renameTo(file);
								        }
								    }catch(Exception e){}
			                }
		                } else {
		                    try {
		                        bitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.no);
		                    } catch (Exception e) {}
		                    
		                }

		                //post the bitmap to the main thread, which loaded the imageview
		                final Bitmap bitmap1 = bitmap;
		                // ImageView may only be changed on the main thread, hence the post through
		                // a main-looper Handler.
		                Handler mainHandler = new Handler(Looper.getMainLooper());

		                mainHandler.post(new Runnable() {

		                    @Override
		                    public void run() {
		                        try {
		                        	if (imageView!=null){
		                   				imageView.setImageBitmap(bitmap1);	                    				
		                        	}
		                        } catch (Exception e) { 
		                        }

		                    }
		                });
		            }
		        });

		        thread.start();
		    }
	  /**
	   * Adding a key already present returns without writing. Otherwise the whole set is written
	   * again as a new HashSet rather than by changing the set returned by getStringSet.
	   */
	  public static void addFavorite(String stationKey){
			ArrayList<String> favorites = loadFavorites();
			if(favorites.contains(stationKey)){
				return; // odma ga izbaci da nima duplikata
			}
			
			favorites.add(stationKey);
	    	String key = "omiljeni";
	    	 Set<String> set = new HashSet<String>(favorites);	
			   SharedPreferences.Editor editor= prefs.edit();
	    	   editor.putStringSet(key, set);
	    	   editor.apply();
	    }
	  /**
	   * Mirrors addFavorite: an absent key returns without writing; otherwise the set is rewritten
	   * without that key.
	   */
	  public static void removeFavorite(String stationKey){
			ArrayList<String> favorites = loadFavorites();
			if(!favorites.contains(stationKey)){
				return;
			}
			favorites.remove(stationKey);
	    	String key = "omiljeni";
	    	 Set<String> set = new HashSet<String>(favorites);	
			   SharedPreferences.Editor editor= prefs.edit();
	    	   editor.putStringSet(key, set);
	    	   editor.apply();
	    }
	  /**
	   * Being a static nested class, the adapter can read only the fragment's static fields, such
	   * as selectedKey and highlightColor.
	   */
	  private static class StationAdapter extends ArrayAdapter<StationItem>{
		  ArrayList<StationItem> items;
          private final Context context;
              
              StationAdapter(Context context, ArrayList<StationItem> items) {
                 super(context, R.layout.row, items);
                 this.context = context;
                 this.items=items;
              }
              /**
               * Empties the adapter's own data and the items list it was built with, so both stay
               * empty together.
               */
              @Override 
             public void clear() {
            	 super.clear();
                     items.clear(); 
                   } 
              /**
               * Keeps the row's child views so findViewById runs only when a row is first
               * inflated, not on every bind.
               */
              private static class ViewHolder {
            	    private ImageView logo;
            	    private TextView title;
            	    private TextView subtitle;
            	    private ImageView favorite;
            	 
            	
            	}
              @Override
             public View getView(int position, View convertView, ViewGroup parent) {
            	 StationItem item= getItem(position);
                 ViewHolder holder; // to reference the child views for later actions
                 if (convertView == null) {
                 holder = new ViewHolder();                 
                 LayoutInflater inflater = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
                 convertView = inflater.inflate
                       (R.layout.row, parent, false); 
                 holder.logo = convertView.findViewById(R.id.imageViewLogo);
                 holder.title = convertView.findViewById(R.id.textView1);
                 holder.subtitle = convertView.findViewById(R.id.textView2);
                 holder.favorite = convertView.findViewById(R.id.imageViewOmiljen);
           
                    convertView.setTag(holder);
                 }
                 else {
                 holder = (ViewHolder) convertView.getTag();
                 }
                                  
                 holder.logo.setImageBitmap(item.logo);
                 holder.title.setText((item.title));
                 holder.subtitle.setText((item.subtitle));
                 // The row whose station key equals the last played key gets the translucent
                 // theme color; every other row is reset to 0 (transparent), which matters because
                 // recycled views keep their old background.
                 convertView.setBackgroundColor((item.stationKey.equals(selectedKey) ? (highlightColor):(0)));
              
                 holder.favorite.setImageResource(item.isFavorite ? R.mipmap.fav_ok:R.mipmap.fav_no);
                 final ViewHolder rowHolder = holder;
                  
           		// A new listener is set on every bind, so a recycled row acts on the item and
           		// position it currently shows.
           		holder.favorite.setOnClickListener(new View.OnClickListener() {
           			
           			
           		     @Override
           		     public void onClick(View v) {
           		    	// The flag and icon change at once and the stored set is updated
           		    	// afterwards; a row switched off stays in the list until reload runs
           		    	// again.
           		    	item.isFavorite = !item.isFavorite; 
           		    	 
           		        rowHolder.favorite.setImageResource(item.isFavorite ? R.mipmap.fav_ok:R.mipmap.fav_no);
           		    	
           		    	 // The key is taken from favoriteStations at the same position, which holds only
           		    	 // while favoriteStations and the adapter items are filled in the same order.
           		    	 String key=favoriteStations.get(position).split("×")[0]; 
           		        	if(item.isFavorite){
           		        		
           		        		addFavorite(key);
           		        	}else{
           		        		removeFavorite(key);
           		        	}
           		   	      

           		     }
           		   }); 
               
                 return convertView;
                 }
   }
	  /**
	   * Row data for one station; isFavorite is changed in place by the heart click, so the icon
	   * stays right when the row is redrawn.
	   */
	  private static class StationItem {
		    public String stationKey;
		    public Bitmap logo;
		    public String title;
		  
		    public String subtitle;
		    public Boolean isFavorite;
		    public StationItem(String stationKey, Bitmap logo, String title,  String subtitle,Boolean isFavorite) {
		        this.stationKey = stationKey;
		        this.logo = logo;
		        this.title = title;	
		        this.subtitle=subtitle;	
		        this.isFavorite=isFavorite;
		    }
		
		}
	  private void reload() {
			// favoriteStations is static and shared between instances, so it is emptied before it is rebuilt
			// to avoid duplicate rows.
			try{favoriteStations.clear();}catch(Exception r){}
			try{adapter.clear();}catch(Exception r){}
			ArrayList<String> favorites = loadFavorites();

			 // Favorites are kept as an unordered string set, so the list is built in the order of
			 // MainActivity.stations rather than the order stations were added. Each matched key
			 // is removed from favorites so a key repeated in stations is listed only once.
			 for(int i=0; i< MainActivity.stations.length;i++){
					
					String key=MainActivity.stations[i].split("×")[0];
					
					// Each matched key is removed and the loop ends at once, so removing while
					// walking the list does not skip entries. Example: stations with keys A, B, C
					// and favorites {C, A} give favoriteStations [A record, C record].
					for(int ia=favorites.size()-1; ia>=0;ia--){
						if( key.equals(favorites.get(ia))){
							  favoriteStations.add(MainActivity.stations[i]); 			          
					         favorites.remove(ia);
					         break;
						}
					}
				}
			 // All five helper lists are built from the same favoriteStations, so index j refers to the same
			 // station in each of them.
			 ArrayList<String> keys= getStationKeys(favoriteStations);
			 ArrayList<Bitmap> logos=getLogos(favoriteStations);
			 ArrayList<String> names= getNames(favoriteStations);
			 ArrayList<String> descriptions=getDescriptions(favoriteStations);
			 ArrayList<Boolean> favoriteFlags=  getFavoriteFlags(favoriteStations);
			 for(int j=0; j <favoriteStations.size();j++){
	  		    	// One StationItem is added per record, taking index j from each helper list.
	  		    	adapter.add(new StationItem(keys.get(j),logos.get(j),names.get(j),descriptions.get(j),favoriteFlags.get(j)));
	  				
	  		    }			 
			 // Redraws the list once, after all rows have been added.
			 adapter.notifyDataSetChanged();		
		}

	    @Override
	    public void onDestroy(){
	        
	    	// If the view was never created, adapter is null; the resulting exception is caught
	    	// and ignored, so destruction still reaches super.onDestroy.
	    	try{adapter.clear();}catch(Exception r){}
	    	try{adapter.notifyDataSetChanged();}catch(Exception r){}
	        super.onDestroy();
	    }
	    @Override
	    public void onDestroyView(){
	    	// The adapter is cleared when the view goes away, and reload refills it when a new
	    	// view is created.
	    	try{adapter.clear();}catch(Exception r){}
	    	try{adapter.notifyDataSetChanged();}catch(Exception r){}
	        super.onDestroyView();
	    }
	    /**
	     * The ad width is the screen width in dp and the height is that width divided by 3.2; both
	     * are dp values, as AdSize expects. Example: 1080 px at density 2.75 gives 392.7 dp, cast
	     * to 392, and a height of round(122.7) = 123.
	     */
	    private AdSize getAdSize() {
			   // Determine the screen width to use for the ad width.
			   DisplayMetrics display = getResources().getDisplayMetrics();

			   float widthPixels = display.widthPixels;
			   float density = display.density;

			   float adWidth = widthPixels / density;

			       int heightPx =Math.round(adWidth/3.2f);
			       return new AdSize((int)adWidth,heightPx);
			   
			}
}
