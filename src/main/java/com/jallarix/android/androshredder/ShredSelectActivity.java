package com.jallarix.android.androshredder;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.NavUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.udojava.androfilepicker.AndroFilePickerView;
import com.udojava.androfilepicker.FileAdapter;
import com.udojava.androfilepicker.FileInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * In this activity, files to shred are selected
 *
 */
public class ShredSelectActivity extends BaseActivity {
	
	/**
	 *  List of files selected to shred
	 */
	private FileAdapter fileAdapter = null;
	
	/**
	 * Flag for indicating whether the tip1 pop-up message was shown yet
	 */
	private boolean showTip1 = true;	

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // request next step (select method)
    	if(requestCode == 1) {
            // Request code 1 is the one the next-step button passes to startActivityForResult.
            // Only a successful result clears the list.
            if(resultCode == RESULT_OK){
            	// remove already processed files
            	fileAdapter.clear();
            	checkButtons();
            }
    	}
    }    
        
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.activity_shred_select);
        setupActionBar();

        final ListView listView = (ListView) findViewById(R.id.listSelectedFiles);
        fileAdapter = new FileAdapter(listView, listView.getContext(), R.layout.layout_pickerrow, new ArrayList<FileInfo>(), true, null);
        listView.setAdapter(fileAdapter);
        
        // Next step button: shred selection - method selection
        findViewById(R.id.buttonShredNextStep).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// open shredding method activity
				Intent intent = new Intent(ShredSelectActivity.this, ShredSelectMethodActivity.class);
				
				// collect paths to shred
				String[] files = new String[fileAdapter.getFileInfos().size()];
				// The array keeps the adapter's order and is sized from the same list.
				int i = 0;
				for(FileInfo fi : fileAdapter.getFileInfos()) {
					files[i++] = fi.getFile().getPath();
				}
				// add list to extra
				intent.putExtra("com.jallarix.android.androshredder.extra.FileList", files);
				
				// call new activity, request result
				ShredSelectActivity.this.startActivityForResult(intent, 1);
			}
		});

        // Save selection button
        findViewById(R.id.buttonShredSave).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				AlertDialog.Builder adb = new AlertDialog.Builder(v.getContext());
				final EditText input = new EditText(adb.getContext());
				input.setSingleLine();
				adb.setView(input);
				// pre-fill text box with selected preset
				final Spinner presets = (Spinner) findViewById(R.id.spinnerShredPresets); 
				input.setText(presets.getSelectedItem().toString());
				// depends on whether any item was selected
				if(fileAdapter.getFileInfos().size() > 0) {
					adb.setTitle(R.string.shred_save_title);
					adb.setMessage(R.string.shred_save_message);
				}
				else {
					adb.setTitle(R.string.shred_remove_title);
					adb.setMessage(R.string.shred_remove_message);
					// Removal applies to the preset already shown in the spinner, so the name
					// cannot be edited.
					input.setEnabled(false);
				}
				adb.setPositiveButton(R.string.action_ok, null);
				adb.setNegativeButton(R.string.action_cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					    // do nothing
					}
				});
				final AlertDialog dialog = adb.create();
				dialog.show();
				
				// override default OK button to prevent auto-hide dialog on click
				dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// get name from text box
						String name = input.getText().toString();
						
						// if name empty, indicate there's an error
						if(name.length()==0) {
							// The error hint clears itself after 3000 ms.
							input.setError(ShredSelectActivity.this.getResources().getString(R.string.shred_err_enter_name));
					    	Handler h = new Handler();
					    	h.postDelayed(new Runnable() {
					    	    public void run() {
					    	    	input.setError(null);
					    	    }

					    	}, 3000);
						}
						else {
							// dismiss dialog
							dialog.dismiss();
						
							// save preset (key: preset_<name>)
							SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
							SharedPreferences.Editor edit = preferences.edit();
							
							// Paths are joined with ";", the same separator that
							// getSavedSelections and onItemSelected split on. A path that contains
							// ";" is read back as several entries.
							String value = "";
							// save or remove option, depending on whether there are files selected
							if(fileAdapter.getFileInfos().size() > 0) {
								// put them into value separated by semicolon
								for(FileInfo f : fileAdapter.getFileInfos()) {
									String path = f.getFile().getPath();
									if(value.length() > 0) value += ";" + path;
									else value = path;
								}
								// With an empty list the disabled text box still holds the
								// spinner's preset name, so OK removes that preset.
								edit.putString("preset_"+name, value);
							}
							else {
								// delete option
								edit.remove("preset_"+name);
							}
							
							// persist changes
							edit.commit();
							
							// rebuild spinner to show newly created/removed preset
							Spinner presets = (Spinner) findViewById(R.id.spinnerShredPresets); 
							ArrayAdapter<String> adapter = (ArrayAdapter<String>) presets.getAdapter();
							adapter.clear();
							// update presets
							Map<String, String[]> savedSelections = getSavedSelections();					
							// Position 0 holds the blank entry added below, so preset names start
							// at 1. This keeps pos equal to the adapter position that setSelection
							// needs.
							int pos = 1;
							adapter.add("");
							// The blank entry is selected when no preset matches, for example
							// after a removal.
							presets.setSelection(0);
							// The order of a HashMap key set is not defined, so this list is not
							// sorted the way onCreate sorts it.
							for(String preset_name : savedSelections.keySet()) {
								adapter.add(preset_name);
								if(preset_name.equals(name)) presets.setSelection(pos);
								pos++;
							}							
						}
					}
				});
			}
		});

        // Add files button
        findViewById(R.id.buttonShredAddFiles).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(v.getContext());
				
				// build file selection dialog
				AlertDialog.Builder adb = new AlertDialog.Builder(v.getContext());
				// respect preferences
				boolean sortByName = sharedPrefs.getBoolean("pref_browse_sort", true);
				boolean sortDirectoriesFirst = sharedPrefs.getBoolean("pref_browse_dirfirst", true);
				boolean showWritableFiles = sharedPrefs.getBoolean("pref_browse_hide_readonly", true);
				// note: hide empty dirs option has reversed logic
				boolean showEmptyDirectories = !sharedPrefs.getBoolean("pref_browse_hide_empty_dirs", true);
				// The picker starts from the current list, so its result is the complete new
				// selection.
				List<FileInfo> selectedFiles = fileAdapter.getFileInfos();
				final AndroFilePickerView fpv = new AndroFilePickerView(v.getContext(), sortByName, sortDirectoriesFirst, showWritableFiles, showEmptyDirectories, selectedFiles);
				adb.setView(fpv);
				adb.setTitle(R.string.shred_select_dialog_title);
				adb.setIcon(android.R.drawable.ic_dialog_info);
				adb.setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// addFiles replaces the list rather than appending, which relies on the
						// picker being seeded with the current files.
						addFiles(fpv.getSelectedFiles());
						checkButtons();
					}
				});
				adb.setNegativeButton(R.string.action_cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						checkButtons();
					}
				});
				// permit back navigation inside the file picker
				adb.setOnKeyListener(new DialogInterface.OnKeyListener() {
				    @Override
				    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				    	boolean handled = false;
				        // handle back up
				        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
				            fpv.directoryUp();
				            handled = true;
				        }
				        return handled;
				    }
				});				
				adb.show();
			}
		});
        
        // Clear selection button
        findViewById(R.id.buttonShredClear).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// If rows are highlighted, only those rows are removed. With no highlight, the
				// user confirms clearing the whole list.
				if(fileAdapter.getSelectedList().size() > 0) {
					for(FileInfo fi : fileAdapter.getSelectedList()) {
						fileAdapter.remove(fi);
					}
					// clear selection
					fileAdapter.getSelectedList().clear();
				}
				else {
					AlertDialog.Builder adb = new AlertDialog.Builder(v.getContext());
					adb.setTitle(R.string.shred_clear_title);
					adb.setIcon(android.R.drawable.ic_dialog_info);
					adb.setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							fileAdapter.clear();
							// clear selection
							fileAdapter.getSelectedList().clear();
							checkButtons();
						}
					});
					adb.setNegativeButton(R.string.action_cancel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							//do nothing...
						}
					});
					adb.show();
				}
				// This runs at once, before the confirm dialog is answered. The dialog's OK
				// handler calls it again after clearing.
				checkButtons();
			}
		});
                
        // Saved selections spinner
        Spinner presets = (Spinner) findViewById(R.id.spinnerShredPresets); 
        Map<String, String[]> savedSelections = getSavedSelections();

        List<String> list = new ArrayList<String>(savedSelections.size());
        list.add("");
        for(String name : savedSelections.keySet()) {
        	list.add(name);
        }
        // The blank entry sorts before every name, so it stays at position 0.
        Collections.sort(list);
        
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, list);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        presets.setAdapter(dataAdapter);
        
        // load preset and check button states on preset selection change
        presets.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
				// do nothing
			}
			
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
				// get preset name and check files in it
				String presetName = parent.getItemAtPosition(pos).toString();
				// if preset name is empty: do nothing (we're probably loading it initially)
				if(!presetName.equals("")) {
					// clear list
					fileAdapter.clear();
					
					SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
					String value = preferences.getString("preset_"+presetName, null);
					if(value != null) {
						// split drops trailing empty strings, and the length check below skips
						// empty entries elsewhere, such as after ";;".
						String[] fnames = value.split(";");
						for(String fname : fnames) {
							// just in case...
							if(fname.length() > 0) {
								File f = new File(fname);
								FileInfo fi = new FileInfo(f);
								// add to list view
								fileAdapter.add(fi);
							}
						}
					}

					// The tip shows once per activity instance, because the flag is a field and
					// resets when the activity is recreated.
					if(showTip1) {
						try {
							Toast tip = Toast.makeText(view.getContext(), R.string.app_tip1, Toast.LENGTH_LONG);
							// show toast in the center
							tip.setGravity(Gravity.CENTER, 0, 0);
							tip.show();
				            showTip1 = false;							
						}
						catch (Exception ignored) { } // just in case
					}
				}
				
				checkButtons();
			}
        });
        
        // set proper button states
        checkButtons();
        
		// admob ads
		AdView adView = (AdView) this.findViewById(R.id.shredSelectAd);
		AdRequest adRequest = new AdRequest.Builder().build();
		adView.loadAd(adRequest);
		
		boolean isSDPresent = false;
				
		// detect external sd card
		File file = new File("/mnt/extSdCard");
		try {
		  // listFiles returns null when the path is missing or is not a directory. The
		  // NullPointerException is caught, and isSDPresent stays false.
		  File[] entries = file.listFiles();
		  isSDPresent = entries.length > 0;
		} catch (Throwable ignored) { }
		
		// detect android version
		int sdkVersion = Build.VERSION.SDK_INT;
		
		// warn when an external sd card is present on KitKat or newer
		if (isSDPresent && sdkVersion >= Build.VERSION_CODES.KITKAT) {
			Tools.popupMessage(this, getResources().getString(R.string.android_shred_version_warning_title),
			getResources().getString(R.string.android_shred_version_warning),
			android.R.drawable.ic_dialog_info);
		}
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
            case android.R.id.home:
                NavUtils.navigateUpFromSameTask(this);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
    
    @Override
    public void onBackPressed() {
        // Leaving with files in the list needs confirmation. With an empty list, back acts as
        // usual.
        if(fileAdapter.getFileInfos().size() > 0) {
	        AlertDialog.Builder adb = new AlertDialog.Builder(this);
			adb.setTitle(R.string.shred_leave_title);
			adb.setIcon(android.R.drawable.ic_dialog_info);
			adb.setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					ShredSelectActivity.super.onBackPressed();
				}
			});
			adb.setNegativeButton(R.string.action_cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					//do nothing...
				}
			});
			adb.show();
        }
        else super.onBackPressed();
    }
    
    /**
     * Add files to listview
     * 
     * @param newItems files replacing the current list content
     */
    public void addFiles(List<FileInfo> newItems) {
    	// clear adapter
    	fileAdapter.clear();
    	// add new items
    	fileAdapter.addAll(newItems);    	
    }
    
    /**
     * Enable/disable buttons depending on whether there are files in the list view.
     * If yes, whole group is enabled. Otherwise, buttons are chosen as follows:
     * 
     * <ul>
     * <li>Save: enabled if preset selection is not blank</li>
     * <li>Clear: disabled</li>
     * <li>Next step: disabled</li>
     * </ul>
     * 
     */
    private void checkButtons() {
    	if(fileAdapter.getFileInfos().size() > 0) {
    		// list not empty: enable save, clear and next step buttons
            findViewById(R.id.buttonShredSave).setEnabled(true);
            findViewById(R.id.buttonShredClear).setEnabled(true);
            findViewById(R.id.buttonShredNextStep).setEnabled(true);
    	}
    	else {
    		// list empty: disable clear and next step buttons, save depends on preset selection
    		// Saved selections spinner
    		Spinner presets = (Spinner) findViewById(R.id.spinnerShredPresets);
            // "".equals handles a null selected item as well. Save stays enabled for a named
            // preset so that it can be removed.
            if("".equals(presets.getSelectedItem())) findViewById(R.id.buttonShredSave).setEnabled(false);
            else findViewById(R.id.buttonShredSave).setEnabled(true);
            findViewById(R.id.buttonShredClear).setEnabled(false);
            findViewById(R.id.buttonShredNextStep).setEnabled(false);
    	}
    }
    
    /**
     * Get shred selections saved in application preferences.
     * 
     * Preferences are stored in the following way:
     * <ul>
     * <li>preset_<name> - name of preset, value: files selected for this preset</li>
     * </ul>
     * 
     * @return map of preset names to the file paths stored for them
     */
    private Map<String, String[]> getSavedSelections() {
    	SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
    	Map<String, String[]> presets = new HashMap<String, String[]>();
    	// Every preference is scanned, and only keys with the "preset_" prefix count. Other
    	// settings, such as the browse options, share the same store.
    	for(Map.Entry<String, ?> entry : preferences.getAll().entrySet()) {
    		if(entry.getKey() != null && entry.getValue() != null && entry.getKey().startsWith("preset_")) {
    			// get name
    			String name = entry.getKey().substring(7);
    			// this preference is preset - split values and add to the map
    			presets.put(name, entry.getValue().toString().split(";"));
    		}
    	}
    	return presets;
    }
}
