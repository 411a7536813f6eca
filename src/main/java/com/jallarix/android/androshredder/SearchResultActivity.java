/*
 * Runs a background file search described by the launching intent's extras and shows the matches
 * as tiles in a grid, each with a checkbox, a tap-to-preview dialog and a way to send files to
 * ShredSelectMethodActivity. onCreate reads the extras, turns the wildcard name into a regex and
 * starts SearchTask. SearchTask walks directories on a worker thread, filters each file by name,
 * modification time and type, and hands each hit to addResult on the UI thread, which fills
 * ResultListAdapter. When the shred screen returns RESULT_OK, onActivityResult uses clickedItem to
 * decide whether to drop one tapped entry or every selected entry.
 */
package com.jallarix.android.androshredder;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.NavUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.udojava.androfilepicker.AndroFilePickerFileTypes;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class SearchResultActivity extends BaseActivity {

	/**
	 * Set by a preview dialog's shred button and cleared by the shred-selected button. When
	 * non-null, onActivityResult removes only this entry; when null, it removes every selected
	 * entry.
	 */
	ResultEntry clickedItem = null;
	/**
	 * Created empty in onCreate before the search starts; every result goes through it.
	 */
	ResultListAdapter resultAdapter = null;
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Both shredClicked and the shred-selected button use request code 1. Any result other
		// than RESULT_OK leaves the grid unchanged.
		if (requestCode == 1) {
			if(resultCode == RESULT_OK){
				if(clickedItem!=null){
					resultAdapter.remove(clickedItem);
					resultAdapter.notifyDataSetChanged();
				} else {
					// Entries are collected first and removed afterwards so that removing does not
					// shift the indices the loop is walking. The entries taken are the selected
					// ones that were sent to shred, also those whose row was never built.
					List<ResultEntry> selected = new ArrayList<ResultEntry>();
					for(int i=0; i<resultAdapter.getCount(); i++){
						if(resultAdapter.getItem(i).selected){
							selected.add(resultAdapter.getItem(i));
						}
					}
					for(ResultEntry re:selected){
						resultAdapter.remove(re);
					}
					resultAdapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * One search hit. selected holds the selection state, because grid rows are rebuilt. cb points
	 * at the checkbox of the most recently built row and stays null until one is built. type is
	 * the tag checkFile assigns ("video/any", "image/jpeg", "image/png" or "data/any"), and
	 * getView uses it to choose the tile layout.
	 */
	public class ResultEntry {
		public CheckBox cb=null;
		public boolean selected=false;
		public String filePath;
		public String name;
		public String type;
	}
	
	/**
	 * getView ignores convertView, so each call builds a fresh tile and decodes its thumbnail
	 * again.
	 */
	public class ResultListAdapter extends ArrayAdapter<ResultEntry> {
		public ResultListAdapter(Context context, List<ResultEntry> entries) {
			super(context,0, entries);
		}
	
		/**
		 * Wraps the single path in an array under the same extra key the multi-select button uses,
		 * so the shred screen reads both cases alike.
		 */
		public void shredClicked(File f) {
        	Intent intent = new Intent(getContext(),ShredSelectMethodActivity.class);
            String[] files = {f.getPath()};
            intent.putExtra("com.jallarix.android.androshredder.extra.FileList", files);
            SearchResultActivity.this.startActivityForResult(intent, 1);
		}
		
		@SuppressLint("DefaultLocale")
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			

			final ResultEntry entry = this.getItem(position);

			LinearLayout ll = new LinearLayout(this.getContext());
			ll.setOrientation(LinearLayout.VERTICAL);
			ll.setBackgroundDrawable(getResources().getDrawable(R.drawable.border));
							
			// Tags starting with "image/" get a decoded thumbnail and "video/" gets a video frame
			// plus its duration. Anything else gets the file-type icon with a "name : type" label.
			if(entry.type.startsWith("image/")){
				createImageThumb(entry, ll);
			}else if(entry.type.startsWith("video/")){
	        	try {
		            
					// If the thumbnail or the MediaPlayer throws anywhere in this block, the catch
					// falls back to an icon tile, or to the bare label if the icon lookup fails
					// too.
					Bitmap thumbImage = ThumbnailUtils.createVideoThumbnail(
							entry.filePath, MediaStore.Video.Thumbnails.MICRO_KIND);
					ImageView iv = new ImageView(this.getContext());
					iv.setImageBitmap(thumbImage);
					ll.addView(iv);
					ll.addView(createCheckableLabel(entry, entry.name));
			        MediaPlayer mp = MediaPlayer.create(this.getContext(),Uri.parse(entry.filePath));
		            int duration = mp.getDuration();//total time duration of video in milli seconds.
		            mp.release();
		            
		    	    // Prints minutes and the leftover seconds, each padded with spaces by %2d. For
		    	    // example, 125000 ms gives toMinutes 2 and 125 - 120 = 5 seconds, so the text
		    	    // is " 2: 5".
		    	    String durationSt = String.format("%2d:%2d",
		    	    	    TimeUnit.MILLISECONDS.toMinutes(duration),
		    	    	    TimeUnit.MILLISECONDS.toSeconds(duration) - 
		    	    	    TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(duration))
		    	    );

		            
		            TextView tv2 = new TextView(this.getContext());
		            tv2.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
		            tv2.setGravity(Gravity.CENTER_HORIZONTAL);
		            tv2.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)); 
		    		tv2.setText(durationSt);
		    		ll.addView(tv2);	
				} catch (Exception e) {
					try {
			            ImageView iv = new ImageView(this.getContext());
			            File f = new File(entry.filePath);
			            iv.setImageResource(AndroFilePickerFileTypes.getIconResourceId(f));
			            ll.addView(iv);
			            ll.addView(createTextEntry(entry));
					} catch (Exception  e1) {
			            ll.addView(createTextEntry(entry));
					}		
				}
			}else{
				try {
		            ImageView iv = new ImageView(this.getContext());
		            File f = new File(entry.filePath);
		            iv.setImageResource(AndroFilePickerFileTypes.getIconResourceId(f));
		            ll.addView(iv);
		            ll.addView(createTextEntry(entry));
				} catch (Exception  e1) {
		            ll.addView(createTextEntry(entry));
				}
			}

			
			// Captured by the click listener below and its dialog buttons.
			final File f = new File(entry.filePath);

			
			// Tapping a tile opens a preview dialog. The kind of preview is chosen from the
			// extension first; only if that fails is the file probed by decoding it as a bitmap.
			ll.setOnClickListener(new View.OnClickListener() {
        
		        @SuppressLint("DefaultLocale")
				public void onClick(View v) {
        			System.gc(); System.gc();
        			
        	        AlertDialog.Builder builder = new AlertDialog.Builder(ResultListAdapter.this.getContext());
        	 
        	        builder.setTitle(f.getName());
    	            builder.setIcon(AndroFilePickerFileTypes.getIconResourceId(f));
        	        
        	        builder.setNeutralButton(R.string.action_close,
        	            new DialogInterface.OnClickListener() {
        	                public void onClick(DialogInterface dialog, int button) {
    	                	dialog.dismiss();
        	                }
        	            });
        	        // clickedItem is set before shredClicked so that onActivityResult removes only
        	        // this entry on success.
        	        builder.setPositiveButton(R.string.search_result_shred_button,
        	            new DialogInterface.OnClickListener() {
        	                public void onClick(DialogInterface dialog, int button) {
        	                	clickedItem = entry;
        	                	shredClicked(f);
        	                }
        	            });
        	        // Not cancelable, so the dialog closes only through Close or Shred.
        	        builder.setCancelable(false);
        	        final AlertDialog preview = builder.create();

					String fnameU = f.getName().toUpperCase(); 
    				try {
						// Same video extension list checkFile uses for the "video/any" tag.
						// Playback starts before the dialog is shown.
						if(fnameU.endsWith(".MOV") || fnameU.endsWith(".AVI") 
								|| fnameU.endsWith(".MPG")|| fnameU.endsWith(".MPEG") 
								|| fnameU.endsWith(".WMA") || fnameU.endsWith(".MP4") ){
							
				            LinearLayout ll = new LinearLayout(ResultListAdapter.this.getContext());
				            ll.setOrientation(LinearLayout.VERTICAL);
				            TextView tv = new TextView(ResultListAdapter.this.getContext());
				            tv.setText(entry.filePath);
							ll.addView(tv);

							VideoView vv = new VideoView(ResultListAdapter.this.getContext());
							ll.addView(vv);
		
							vv.setVideoPath(f.getAbsolutePath());
							preview.setView(ll);
							vv.setZOrderOnTop(true);
							vv.start();
							preview.show();
						} else if(fnameU.endsWith(".TXT") || fnameU.endsWith(".TEXT") 
								|| fnameU.endsWith(".HTM")|| fnameU.endsWith(".HTML") 
								|| fnameU.endsWith(".XML") || fnameU.endsWith(".CSV") || fnameU.endsWith(".PROPERTIES")   ){
				            WebView wv = new WebView(ResultListAdapter.this.getContext());

				            wv.loadUrl("file://"+entry.filePath);
				            wv.setWebViewClient(new MyWebViewClient());
				            preview.setView(wv);

							preview.show();
						} else {
							// A known image extension is trusted as is; otherwise the trial decode
							// below decides.
							boolean isImage = false;
							if(	fnameU.endsWith(".JPG") || fnameU.endsWith(".PNG") || fnameU.endsWith(".GIF")
									|| fnameU.endsWith(".BMP")	|| fnameU.endsWith(".JPEG") ) { 
								isImage = true;
								
							}
							// Files up to 3 MB without a known image extension are probed by decoding them
							if(!isImage && f.length()<3*1024*1024){
								try {
									BitmapFactory.Options opts = new BitmapFactory.Options();
									opts.inSampleSize=4;
									Bitmap b = BitmapFactory.decodeFile(f.getAbsolutePath(), opts);
									// A null or zero-sized bitmap means the file is not an image.
									// Catching Throwable also turns an OutOfMemoryError during the
									// probe into "not an image".
									isImage = b!=null && b.getWidth()>0 && b.getHeight()>0;
								} catch(Throwable t){
									isImage = false;
								}
							}
							
							if( isImage ){
				            
				            	ImageView iv = new ImageView(ResultListAdapter.this.getContext());
				            	LinearLayout ll = new LinearLayout(ResultListAdapter.this.getContext());
				   	            ll.setOrientation(LinearLayout.VERTICAL);

				   	            // Decodes again at a quarter of the width and height for display.
				   	            BitmapFactory.Options opts = new BitmapFactory.Options();
								opts.inSampleSize=4;
		 			            Bitmap bm = BitmapFactory.decodeFile(f.getAbsolutePath(), opts);
		 			        

				            	iv.setImageBitmap(bm);
								ll.addView(iv);
				   	            TextView tv = new TextView(ResultListAdapter.this.getContext());
				   	            tv.setGravity(Gravity.CENTER_HORIZONTAL);
				   	            tv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)); 
				   	            tv.setText(entry.filePath);
								ll.addView(tv);
								preview.setView(ll);
								preview.show();
							} else {
				            	// Hex-dump style preview of the first 4096 characters
				            	FileReader fr = new FileReader(new File(entry.filePath));
				            	char[] data = new char[4096];
				            	// One read call fills at most 4096 characters, decoded with the
				            	// platform's default charset. An empty file returns -1: the
				            	// builder capacity becomes 999, the loop runs zero times and only
				            	// the heading and an empty pre block are shown.
				            	int size = fr.read(data);
				            	fr.close();
				            	
				            	StringBuilder sb = new StringBuilder(size+1000);
				            	sb.append("<h4>Data</h4>");
				            	sb.append("<pre>");
				            	for(int i=0; i<size; i++){
				            		char ch = data[i];
				            		// Only letters, digits and spaces pass through; everything
				            		// else becomes '.', so characters such as '<' and '&' never
				            		// reach the HTML. For example, "a<b" becomes "a.b". A break
				            		// follows every 40th character (i = 39, 79, ...).
				            		if(!Character.isLetterOrDigit(ch) && ch!=' ') ch='.';
				            		sb.append(ch);
				            		if((i+1)%40==0) sb.append("<br/>");
				            	}
				            	sb.append("</pre>");
				            	
				            	
				            	WebView wv = new WebView(ResultListAdapter.this.getContext());
				            	// Uses loadData with a null encoding, so the markup is taken as
				            	// plain, not base64.
				            	wv.loadData(sb.toString(), "text/html; charset=UTF-8", null);
				            	wv.setWebViewClient(new MyWebViewClient());
				            	preview.setView(wv);

								preview.show();
							}
						}
					} catch (Throwable t) {
		    			// Any failure while building the preview, including read errors or running
		    			// out of memory, still shows the same dialog, with errPreview formatted
		    			// around the throwable's text as its message.
		    			System.gc(); System.gc();
		    			String msg = String.format(v.getResources().getString(R.string.errPreview),t.toString());
		    			preview.setMessage(msg);
						preview.show();
					}
				}
			});   
					
			
			return ll;
		}

		/**
		 * Picks a coarser sample size as the file grows: 4 up to 100000 bytes, then 8, 16 above
		 * 500000 and 32 above 1000000. The tests run in sequence, so a 600000-byte file passes the
		 * first two and ends at 16.
		 */
		private void createImageThumb(ResultEntry entry, LinearLayout ll) {
			BitmapFactory.Options opts = new BitmapFactory.Options();
			try {
				
				File f = new File(entry.filePath);
				// 1 = 100%, 4 = 25%
				int samples = 4; 
				if(f.length()>100000){
					samples = 8;
				}
				if(f.length()>500000){
					samples = 16;
				}
				if(f.length()>1000000){
					samples = 32;
				}

				opts.inSampleSize = samples;
	            Bitmap bm = BitmapFactory.decodeFile(entry.filePath, opts);
	           
	            // extractThumbnail scales and center-crops to 128x128 pixels.
	            Bitmap thumbImage = ThumbnailUtils.extractThumbnail(bm,128,128);
				// The size shown is the decoded size multiplied back by samples. It is a multiple
				// of samples and only approximates the real image size; for example, 125x94 at 32
				// reports 4000x3008.
				int width = bm.getWidth()*samples;
				int height = bm.getHeight()*samples;

	            ImageView iv = new ImageView(this.getContext());
	            iv.setImageBitmap(thumbImage);
	            ll.addView(iv);
	            ll.addView(createCheckableLabel(entry, entry.name));
	            TextView tv2 = new TextView(this.getContext());
	            tv2.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
	            tv2.setGravity(Gravity.CENTER_HORIZONTAL);
	            tv2.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)); 
	    		tv2.setText(width+"x"+height+" "+"Pixel");
	    		ll.addView(tv2);
			} catch (Throwable e) {
				try {
					System.gc();
		            ImageView iv = new ImageView(this.getContext());
		            File f = new File(entry.filePath);
		            iv.setImageResource(AndroFilePickerFileTypes.getIconResourceId(f));
		            ll.addView(iv);
		            ll.addView(createTextEntry(entry));
				} catch (Exception  e1) {
		            ll.addView(createTextEntry(entry));
				}		
			}
		}
		
		private View createTextEntry(ResultEntry entry) {
			return createCheckableLabel(entry, entry.name+" : "+entry.type);
		}
		
		/**
		 * Builds a checkbox bound to entry and stores it in entry.cb, replacing any box from an
		 * earlier row, so the select buttons in onCreate reach the most recently built one.
		 */
		private View createCheckableLabel(final ResultEntry entry, String label) {
			LinearLayout ll = new LinearLayout(this.getContext());
			ll.setOrientation(LinearLayout.HORIZONTAL);
			
			entry.cb = new CheckBox(getContext());
			entry.cb.setChecked(entry.selected);
			entry.cb.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
				
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					buttonView.setChecked(isChecked);
					entry.selected = isChecked;
					// After each toggle, the whole adapter is scanned. The shred-selected button
					// is enabled at the first selected entry found and disabled if none is
					// selected.
					for(int i=0; i<ResultListAdapter.this.getCount(); i++){
						if(ResultListAdapter.this.getItem(i).selected){
							findViewById(R.id.search_result_shred_selected).setEnabled(true);
							return;
						}
					}
					findViewById(R.id.search_result_shred_selected).setEnabled(false);
					
				}
			});
			ll.addView(entry.cb);
			
			LinearLayout ll2 = new LinearLayout(this.getContext());
			ll2.setOrientation(LinearLayout.VERTICAL);
			ll.addView(ll2);
			
	        TextView tv = new TextView(this.getContext());
	        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
	        tv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)); 
	        
	        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
	        tv.setGravity(Gravity.CENTER_VERTICAL);
	        tv.setText(label);
	        ll2.addView(tv);
	        
			return ll;
			
		}

	    /**
	     * Split the specified string into a list of strings of at most
	     * length 'size', splitting at 'size' boundaries.
	     *
	     * @return List of strings, in order
	     */
	    public List<String> splitEqually(String text, int size) {
	        // Give the list the right capacity to start with.
	        List<String> ret = new ArrayList<String>((text.length() + size - 1) / size);
	 
	        // The capacity is the ceiling of length/size. For example, length 10 and size 4 give
	        // capacity 3 and the pieces [0,4), [4,8) and [8,10). Empty text gives an empty list.
	        // size must be positive: 0 throws ArithmeticException in the capacity division.
	        for (int start = 0; start < text.length(); start += size) {
	            ret.add(text.substring(start, Math.min(text.length(), start + size)));
	        }
	        return ret;
	    }

	}
	 
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_result);

		setupActionBar();

		findViewById(R.id.search_result_select_visible).setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
		        GridView gv = (GridView)findViewById(R.id.search_result_grid);
		        	
				// Covers only the positions the grid currently shows. Each is marked selected, and
				// its checkbox is ticked if a row was built.
				for(int i=gv.getFirstVisiblePosition(); i<=gv.getLastVisiblePosition(); i++){
					resultAdapter.getItem(i).selected = true;
					if(resultAdapter.getItem(i).cb!=null){
						resultAdapter.getItem(i).cb.setChecked(true);
					}
				}
			}
		});
		
		findViewById(R.id.search_result_select_all).setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
		        	
				// Marks every entry, including those whose row was never built. Ticking an
				// existing box fires its listener, which recomputes the shred button's state.
				for(int i=0; i<resultAdapter.getCount(); i++){
					resultAdapter.getItem(i).selected = true;
					if(resultAdapter.getItem(i).cb!=null){
						resultAdapter.getItem(i).cb.setChecked(true);
					}
				}
			}
		});
		
		findViewById(R.id.search_result_deselect_all).setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
		        	
				// Clears every entry's flag and unticks the boxes that exist.
				for(int i=0; i<resultAdapter.getCount(); i++){
					resultAdapter.getItem(i).selected = false;
					if(resultAdapter.getItem(i).cb!=null){
						resultAdapter.getItem(i).cb.setChecked(false);
					}
				}
			}
		});
		
		findViewById(R.id.search_result_shred_selected).setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				
				// Cleared so that onActivityResult removes the whole selection rather than a
				// previously tapped entry.
				clickedItem = null;
	        	Intent intent = new Intent(SearchResultActivity.this,ShredSelectMethodActivity.class);
				List<String> selected = new ArrayList<String>();
				// Collects the paths of all selected entries, not just visible ones.
				for(int i=0; i<resultAdapter.getCount(); i++){
					if(resultAdapter.getItem(i).selected) {
						selected.add(resultAdapter.getItem(i).filePath);
					}
				}
				String[] files = selected.toArray(new String[selected.size()]);
		        intent.putExtra("com.jallarix.android.androshredder.extra.FileList", files);
		        startActivityForResult(intent, 1);
			}
		});

		// Starts empty; addResult fills it as the search finds files.
		resultAdapter = new ResultListAdapter(this,new ArrayList<ResultEntry>());
        GridView gv = (GridView)findViewById(R.id.search_result_grid);
        gv.setAdapter(resultAdapter);

        // Expects the extras bundle to be present; getExtras() returns null otherwise, and this
        // line throws. A missing max-items extra reads as 0, so found >= 0 holds at once and
        // searchPath checks no file.
        String path = getIntent().getExtras().getString(SearchActivity.PARAM_PATH);
        String date = getIntent().getExtras().getString(SearchActivity.PARAM_DATE);
        String types = getIntent().getExtras().getString(SearchActivity.PARAM_TYPES);
        String namePattern = getIntent().getExtras().getString(SearchActivity.PARAM_NAME);
        int maxItems = getIntent().getExtras().getInt(SearchActivity.PARAM_MAXITEMS);
        
        // Turn the wildcard pattern into a regular expression
        if(namePattern!=null){
            namePattern = namePattern.toUpperCase();
            namePattern = namePattern.replaceAll("[^*?\\w]", "\\\\$0");
            // Every character but letters, digits, "*" and "?" is escaped (dots, brackets, "+"...)
            // before "*" and "?" turn into regex dots, so the dots they add stay wildcards; e.g.
            // "*.JPG" becomes ".*\.JPG". The pattern is uppercased here and
            // checkFile uppercases each name, so matching ignores case.
            namePattern = namePattern.replace("*", ".*");
            namePattern = namePattern.replace("?", ".");
        }
        // Starts disabled; only the checkbox listener enables it.
        findViewById(R.id.search_result_shred_selected).setEnabled(false);
        SearchTask task = new SearchTask(path,date,types,namePattern,maxItems);
        task.execute();
	}
	
	/**
	 * Adds a found file to the result grid; called on the UI thread.
	 */
	public void addResult(File f, String type) {
		// Entries are added on the UI thread via runOnUiThread in SearchTask.addFileToResult.
		ResultEntry entry = new ResultEntry();
		entry.filePath = f.getPath();
		entry.name = f.getName();
		entry.type = type;
		resultAdapter.add(entry);
	}

	/**
	 * Set up the {@link android.app.ActionBar}.
	 */
	private void setupActionBar() {
		getActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// The home button navigates up to the parent activity.
		case android.R.id.home:
			NavUtils.navigateUpFromSameTask(this);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * onPreExecute shows a progress dialog, doInBackground walks the tree on a worker thread, each
	 * checked file publishes a progress update, and onPostExecute closes the dialog and reports an
	 * empty result.
	 */
	private class SearchTask extends AsyncTask<Void, Void, Void> {

		String path;
		String types;
		String namePattern;
		/**
		 * scanned and found are written on the worker thread and read by onProgressUpdate on the
		 * UI thread.
		 */
		volatile int scanned=0;
		volatile int found=0;
		ProgressDialog progress;
		/**
		 * Defaults to the moment the task is created. A date that fails to parse leaves this
		 * value, so only files modified since then match.
		 */
		long timestamp = System.currentTimeMillis();
		/**
		 * Set from the cancel confirmation on the UI thread and read by searchPath on the worker
		 * thread.
		 */
		volatile boolean cancelSearch = false;
		boolean searchFinished = false;
		int maxItems = 100;
		
		@SuppressLint("SimpleDateFormat")
		public SearchTask(String path, String date, String types, String namePattern, int maxItems) {
			this.path = path;
			this.types = types;
			this.namePattern = namePattern;
			this.cancelSearch = false;
			this.searchFinished = false;
			this.maxItems = maxItems;
			
			// A parsed date means midnight at the start of that day in the default time zone.
			SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd");
			try{
				Date d = fmt.parse(date);
				timestamp = d.getTime();
			} catch(ParseException pe){
				
			}

		}
		
		private int getMaxItems(){
			return this.maxItems;
		}

		// A file is a symlink if its canonical path differs from its path inside the canonical parent
		private boolean isSymlink(File file) throws IOException {
			    File canon;
			    // The parent is resolved first, so only the last name component is tested: if it
			    // points elsewhere, the canonical form of the rebuilt path differs from its
			    // absolute form. A file without a parent is compared with itself.
			    if (file.getParent() == null) {
			        canon = file;
			    } else {
			        File canonDir = file.getParentFile().getCanonicalFile();
			        canon = new File(canonDir, file.getName());
			    }
			    return !canon.getCanonicalFile().equals(canon.getAbsoluteFile());
		}


		@SuppressLint("DefaultLocale")
		private void checkFile(File f) throws IOException {
			// Counts every file that reaches this point, matched or not, and publishes progress
			// each time.
			scanned++;
			publishProgress();

			// String.matches must match the whole uppercased name; for example, ".*\.JPG" matches
			// "PHOTO.JPG" but not "PHOTO.JPG.BAK".
			if(namePattern!=null){
				String name = f.getName();
				name = name.toUpperCase();
				boolean match = name.matches(namePattern);
				if(!match) return;
			}
			
			// Files older than timestamp are skipped. types is tested by substring for "MOV",
			// "JPEG", "PNG" or "ANY".
			if(f.lastModified()>=timestamp){
				if( types.contains("MOV") || types.contains("ANY") ){	
					String fnameU = f.getName().toUpperCase(); 
					if(   fnameU.endsWith(".MOV") || fnameU.endsWith(".AVI") 
						|| fnameU.endsWith(".MPG") || fnameU.endsWith(".MPEG") 
						|| fnameU.endsWith(".WMA") || fnameU.endsWith(".MP4") 
						){
							addFileToResult(f,"video/any");
							return;
					}
				}
				// Up to 32 header bytes are read. read is -1 for an empty file, so neither
				// signature matches and it is added only under "ANY". A video extension match
				// above returns before this read.
				byte[] header = new byte[32];
				FileInputStream fis = new FileInputStream(f);
				int read = fis.read(header);
				fis.close();
				// JPEG magic bytes
				if(read>2 
					&& header[0]==(byte)0xFF
					&& header[1]==(byte)0xD8
					&& header[2]==(byte)0xFF
					&& ( types.contains("JPEG") || types.contains("ANY") )
					){
					addFileToResult(f,"image/jpeg");						
				} else
				// PNG signature
				if(read>7 
					&& header[0]==(byte)0x89
					&& header[1]==(byte)'P'
					&& header[2]==(byte)'N'
					&& header[3]==(byte)'G'
					&& header[4]==(byte)0xD
					&& header[5]==(byte)0xA
					&& header[6]==(byte)0x1A
					&& header[7]==(byte)0xA
					&& ( types.contains("PNG") || types.contains("ANY") )
					){
					addFileToResult(f,"image/png");						
				}  else
				if(   types.contains("ANY") ){	
					addFileToResult(f,"data/any");
				}
			}

		}
		
		/**
		 * found is counted at once on the worker thread, so the maxItems check in searchPath sees
		 * it even before the UI thread adds the entry.
		 */
		private void addFileToResult(final File f, final String type) {
			found++;
			runOnUiThread(new Runnable() {
				
				public void run() {
					addResult(f, type);
					
				}
			});

		}
		
		private void searchPath(String path){
			// Checked once per directory, so after cancelling, the remaining files of the current
			// directory are still checked, but each deeper directory returns at once.
			if(cancelSearch){
				return;
			}

			File dir = new File(path);
			
			if(!dir.isDirectory()) return;
			// These are plain string prefixes, so a path such as "/system" also starts with "/sys"
			// and is skipped.
			if( path.startsWith("/dev") ) return;
			if( path.startsWith("/sys") ) return;
			if( path.startsWith("/proc") ) return;

			File[] list = dir.listFiles();
			// listFiles returns null when the directory cannot be read, and such a directory is
			// skipped.
			if (list != null) {
				for (File f : list) {
					try {
						if(isSymlink(f)) continue;
		
						if (f.isDirectory() ) {
							searchPath(f.getAbsolutePath());
						} else if(f.isFile()){
						    // Returns only from this directory's loop; the callers continue and
						    // hit the same check on their next file, while subdirectories are
						    // still entered.
						    if(found>=getMaxItems()){
						    	return;
						    }
							checkFile(f);
						}
					} catch (IOException e) {
					}
				}
			}
		}
		

		/**
		 * When nothing was found, the dialog's OK button closes this activity.
		 */
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			progress.dismiss();
			if(this.found==0){
				Activity c = SearchResultActivity.this;
				
				String title = c.getResources().getString(R.string.search_nothing_found);
				Tools.confirmDialog(
						c, R.drawable.ic_search_small, title,
						null, getResources().getString(R.string.action_ok),
						new DialogInterface.OnClickListener() {
							
							public void onClick(DialogInterface dialog, int which) {
								SearchResultActivity.this.finish();
							}
						}, null, null, false);
			}				
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			// Reset here on the UI thread before the walk starts.
			found = 0;
			scanned = 0;
		    progress = new ProgressDialog(SearchResultActivity.this);
		    progress.setIndeterminate(true);
		    progress.setTitle("Scanning ...");
		    progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		    progress.setCancelable(false);
		    // Pressing the button dismisses the progress dialog. "Yes" sets cancelSearch; "No"
		    // shows the progress dialog again unless the walk has already ended.
		    progress.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.action_cancel), 
		    	new DialogInterface.OnClickListener() {
					
					public void onClick(DialogInterface dialog, int which) {
						Tools.confirmDialog(
								SearchResultActivity.this, 0,
								getResources().getString(R.string.search_cancel_search),
								null,
								getResources().getString(R.string.action_yes),
								new DialogInterface.OnClickListener() {
									
									public void onClick(
											DialogInterface dialog,
											int which) {
										cancelSearch = true;
									}
								},
								getResources().getString(R.string.action_no),
								new DialogInterface.OnClickListener() {
									
									public void onClick(
											DialogInterface dialog,
											int which) {
										if(!searchFinished){
											progress.show();
										}
									}
								},
								false);
					}
				});
		    progress.show();
			
		}

		@Override
		protected void onProgressUpdate(Void... values) {
			super.onProgressUpdate(values);
		    // The title becomes "scanned/found", for example "120/7", replacing "Scanning ..."
		    // after the first file.
		    progress.setTitle(scanned+"/"+found);
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			searchPath(path);
			// Reached both after a full walk and after a cancelled one.
			searchFinished = true;
			return null;
		}
		
	}
    /**
     * Loads every followed link in the same view and returns true, so the system browser is not
     * opened.
     */
    private class MyWebViewClient extends WebViewClient {  
        @Override  
        public boolean shouldOverrideUrlLoading(WebView view, String url) { 
            view.loadUrl(url);  
            return true;  
        }  
    }
}
