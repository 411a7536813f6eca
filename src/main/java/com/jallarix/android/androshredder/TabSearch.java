/*
 * Lets the user pick a folder through the Storage Access Framework, choose a file type, a name
 * pattern and an age or date limit, then walks the folder tree on a background task and lists the
 * matching files. The search options live in default shared preferences. UI listeners write them
 * through saveValues, and updateUI reads them back through setValuesFromPrefs before switching
 * between the options view, the running view and the result view. Results are kept in
 * searchResults and shown by SearchResultAdapter, whose thumbnails load on separate tasks.
 * Selected results can be shared, opened in a detail dialog or handed to the shred tab, and a
 * broadcast receiver drops files from the list once the shred service reports them deleted.
 */
package com.jallarix.android.androshredder;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.TabLayout;
import android.support.v4.provider.DocumentFile;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.io.IOException;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Tab for searching files and folders.
 */
public class TabSearch extends BaseFragment {
    /**
     * Stores the currently selected directory.
     */
    private static final String PARAM_DIRECTORY = "SearchDirectory";

    /**
     * Preference name for search directory.
     */
    public static final String PREFERENCE_DIRECTORY = "SearchDirectory";

    /**
     * Preference name for search type.
     */
    public static final String PREFERENCE_TYPE = "SearchType";

    /**
     * Preference name for search pattern.
     */
    public static final String PREFERENCE_PATTERN = "SearchPattern";

    /**
     * Preference name for search age.
     */
    public static final String PREFERENCE_AGE = "SearchAge";

    /**
     * Preference name for search date.
     */
    public static final String PREFERENCE_DATE = "SearchDate";

    /**
     * Search type value for all files was selected.
     */
    public static final String PREFERENCE_TYPE_ALL = "SearchTypeAll";

    /**
     * Search type value for pictures and videos was selected.
     */
    public static final String PREFERENCE_TYPE_PICS_VIDEOS = "SearchTypePicsVideos";

    /**
     * Search type value for other files was selected.
     */
    public static final String PREFERENCE_TYPE_OTHERS = "SearchTypeOthers";

    /**
     * Request code for SAF.
     */
    private static final int OPEN_DIRECTORY_REQUEST_CODE = 2;

    /**
     * Maps a file extension to its icon drawable resource id.
     */
    private static Map<String, Integer> fileExtMap = new HashMap<>();

    /**
     * Stores the currently selected URI via SAF using Uri object.
     */
    private Uri selectedDirectoryUri = null;

    /**
     * Flag indicates if search is currently running.
     */
    private boolean searching = false;

    /**
     * Flag indiciates if search is finished.
     */
    private boolean searchFinished = false;

    /**
     * ListView adapter for search result.
     */
    private SearchResultAdapter adapter;

    /**
     * Stores search result.
     */
    private List<SearchItem> searchResults = new ArrayList<>();

    /**
     * Flag indicates if multi selection is enabled in the search result list.
     */
    private boolean isInMultiSelect = false;

    /**
     * Search result list.
     */
    private ListView lv = null;

    /**
     * Flag indicates if user cancelled search.
     */
    private boolean searchCancelled = false;

    /**
     * This receiver listens for the broadcast action sent after a file was shredded.
     * If the file is in the search result list, it is removed from the listview.
     */
    private BroadcastReceiver receiverToUpdateUI = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The extra holds the URI string of the shredded file; an intent without it leaves the
            // list unchanged.
            String uriString = intent.getStringExtra(ShredFilesService.PREFERENCE_SHRED_FINISHED_FILE);
            if (uriString != null) {
                int position = -1;
                boolean found = false;
                // Linear scan comparing URI strings. position is raised before the test, so on
                // break it is the index of the match: a match at the third item leaves position at
                // 2. Only the first matching item is removed.
                for (SearchItem item : searchResults) {
                    position++;
                    if (uriString.equals(item.df.getUri().toString())) {
                        found = true;
                        break;
                    }
                }
                // found guards the removal, because after a full scan without a match position
                // still points at the last item.
                if (found) {
                    searchResults.remove(position);
                    adapter.notifyDataSetChanged();
                    // updateUI redraws the section for the current state; after a finished search
                    // that includes the selected/total hint, whose total just dropped.
                    updateUI();
                }
            }
        }
    };

    static {
        // Keys are upper case with a leading dot because getIconResourceId upper-cases the file
        // name and tests it with endsWith. The dot keeps a short key from matching inside a longer
        // extension, so "PAGE.HTML" only hits .HTML and not .HTM. Putting a key again replaces its
        // value.
        fileExtMap.put(".PDF", R.drawable.ic_adobe_pdf_document_01);
        fileExtMap.put(".RAR", R.drawable.ic_compressed_file_rar_01);
        fileExtMap.put(".SIT", R.drawable.ic_compressed_file_sit_01);
        fileExtMap.put(".ZIP", R.drawable.ic_compressed_file_zip_01);
        fileExtMap.put(".XLS", R.drawable.ic_document_microsoft_excel_01);
        fileExtMap.put(".XLSX", R.drawable.ic_document_microsoft_excel_01);
        fileExtMap.put(".PPT", R.drawable.ic_document_microsoft_powerpoint_01);
        fileExtMap.put(".PPTX", R.drawable.ic_document_microsoft_powerpoint_01);
        fileExtMap.put(".DOC", R.drawable.ic_document_microsoft_word_01);
        fileExtMap.put(".DOCX", R.drawable.ic_document_microsoft_word_01);
        fileExtMap.put(".TXT", R.drawable.ic_document_text_01);
        fileExtMap.put(".AIFF", R.drawable.ic_file_audio_aiff_01);
        fileExtMap.put(".MP3", R.drawable.ic_file_audio_mp3_01);
        fileExtMap.put(".WAV", R.drawable.ic_file_audio_wav_01);
        fileExtMap.put(".WMA", R.drawable.ic_file_audio_wma_01);
        fileExtMap.put(".3GP", R.drawable.ic_file_video_3gp_01);
        fileExtMap.put(".AVI", R.drawable.ic_file_video_avi_01);
        fileExtMap.put(".MOV", R.drawable.ic_file_video_mov_01);
        fileExtMap.put(".MPG", R.drawable.ic_file_video_mpeg_01);
        fileExtMap.put(".MP4", R.drawable.ic_file_video_mpeg_01);
        fileExtMap.put(".MPEG", R.drawable.ic_file_video_mpeg_01);
        fileExtMap.put(".MPEG", R.drawable.ic_file_video_mpeg_01);
        fileExtMap.put(".WMA", R.drawable.ic_file_audio_wma_01);
        fileExtMap.put(".BMP", R.drawable.ic_image_bmp_01);
        fileExtMap.put(".GIF", R.drawable.ic_image_gif_01);
        fileExtMap.put(".JPG", R.drawable.ic_image_jpeg_01);
        fileExtMap.put(".JPEG", R.drawable.ic_image_jpeg_01);
        fileExtMap.put(".PNG", R.drawable.ic_image_png_01);
        fileExtMap.put(".TIF", R.drawable.ic_image_tiff_01);
        fileExtMap.put(".TIFF", R.drawable.ic_image_tiff_01);
        fileExtMap.put(".HTML", R.drawable.ic_web_html_01);
        fileExtMap.put(".HTM", R.drawable.ic_web_html_01);
        fileExtMap.put(".XML", R.drawable.ic_web_xml_01);
    }

    /**
     * Called from Android to create the layout for this fragment.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Keep instance of fragment when navigating to another activity and returning to this activity.
        setRetainInstance(true);

        // Inflate the layout for this fragment, add click listeners for buttons.
        View rootView = inflater.inflate(R.layout.tab_search, container, false);

        // Search directory select button.
        rootView.findViewById(R.id.search_button_select).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the system folder picker, whose answer arrives in onActivityResult under
                // OPEN_DIRECTORY_REQUEST_CODE. The flags ask for read, write, persistable and
                // prefix access to the chosen tree.
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                int takeFlags = Intent.FLAG_GRANT_READ_URI_PERMISSION;
                takeFlags |= Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
                takeFlags |= Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION;
                takeFlags |= Intent.FLAG_GRANT_PREFIX_URI_PERMISSION;
                intent.addFlags(takeFlags);
                intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);
                intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
                startActivityForResult(intent, OPEN_DIRECTORY_REQUEST_CODE);
            }
        });

        // Cancel search button.
        rootView.findViewById(R.id.search_result_buttonCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only sets the flag. searchFilesRecursively checks it before each folder and each
                // entry and unwinds, after which onPostExecute shows what was found so far.
                searchCancelled = true;
            }
        });

        // Register listener to radio buttons.
        RadioGroup typeGroup = (RadioGroup) rootView.findViewById(R.id.search_typeGroup);
        // Each button's change listener persists the whole form. Checking one button in a group
        // fires for both the newly checked and the unchecked button, so saveValues runs twice per
        // change.
        for(int i = 0; i < typeGroup.getChildCount(); i++) {
            RadioButton rb = (RadioButton) typeGroup.getChildAt(i);
            rb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    saveValues();
                }
            });
        }

        // Register listener to radio buttons.
        RadioGroup ageGroup = (RadioGroup) rootView.findViewById(R.id.search_ageGroup);
        for(int i = 0; i < ageGroup.getChildCount(); i++) {
            RadioButton rb = (RadioButton) ageGroup.getChildAt(i);
            rb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // The date button is shown only while the date option is checked. That
                    // button's state is read directly, so it does not matter which of the two
                    // firing buttons this call is for.
                    saveValues();

                    // Hide or show date button
                    RadioButton rb = (RadioButton) activity.findViewById(R.id.search_ageDate);
                    if (rb.isChecked()) {
                        activity.findViewById(R.id.search_button_date).setVisibility(View.VISIBLE);
                    } else {
                        activity.findViewById(R.id.search_button_date).setVisibility(View.GONE);
                    }
                }
            });
        }

        // Register listener to text view
        EditText patternEdit = (EditText) rootView.findViewById(R.id.search_FilePattern);
        patternEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Saves after every edit, so the pattern in preferences follows the field and
                // startSearch can read it from there.
                saveValues();
            }
        });

        // Register listener to button.
        rootView.findViewById(R.id.search_button_search).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // startSearch takes its options from preferences, not from the views, relying on
                // the listeners above having saved them.
                startSearch();
            }
        });

        // Register listener to button.
        rootView.findViewById(R.id.search_result_search).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaves the result view: with both flags false, updateUI falls back to the folder
                // and options view.
                searchResults.clear();
                adapter.notifyDataSetChanged();
                searching = false;
                searchFinished = false;
                updateUI();
            }
        });

        // Click "select all".
        rootView.findViewById(R.id.search_result_select_all).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Select all and select none set the flag on every item. notifyDataSetChanged
                // redraws the row backgrounds and updateSelectionHint refreshes the count.
                for (SearchItem item : searchResults) {
                    item.selected = true;
                }
                adapter.notifyDataSetChanged();
                updateSelectionHint();
            }
        });

        // Click "share".
        rootView.findViewById(R.id.search_result_share).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends the URIs of the selected items to any app that accepts several streams of
                // any type. With nothing selected the list is empty, but the intent still starts.
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_SEND_MULTIPLE);
                intent.setType("*/*");
                ArrayList<Uri> uris = new ArrayList<>();

                for (SearchItem item : searchResults) {
                    if (item.selected) {
                        uris.add(item.df.getUri());
                    }
                }
                intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
                activity.startActivity(intent);
            }
        });

        // Click "shred".
        rootView.findViewById(R.id.search_result_shred).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Copies selected URIs to the activity's shred selection, skipping those already
                // there so a file is not queued twice, then switches to the shred tab.
                for (SearchItem item : searchResults) {
                    if (item.selected && !activity.selectedFilesContains(item.df.getUri())) {
                        activity.addSelectedFile(item.df.getUri());
                    }
                }

                // Switch to the shred tab.
                TabLayout tabLayout = (TabLayout) activity.findViewById(R.id.tabs);
                TabLayout.Tab tab = tabLayout.getTabAt(MainActivity.TAB_SHRED);
                tab.select();
            }
        });

        // Click "select none".
        rootView.findViewById(R.id.search_result_select_none).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                for (SearchItem item : searchResults) {
                    item.selected = false;
                }
                adapter.notifyDataSetChanged();
                updateSelectionHint();
            }
        });
        // Create listview for search result.
        adapter = new SearchResultAdapter(activity, searchResults);
        // The adapter wraps searchResults itself, so each change to that list is followed by
        // notifyDataSetChanged on the UI thread.
        lv = (ListView) rootView.findViewById(R.id.search_resultList);
        lv.setAdapter(adapter);

        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // In multi-select a tap toggles the row's selection; otherwise it opens the
                // details dialog.
                if (isInMultiSelect) {
                    searchResults.get(position).selected = !searchResults.get(position).selected;
                    adapter.notifyDataSetChanged();
                    updateSelectionHint();
                } else {
                    showDetailDialog(searchResults.get(position));
                }
            }
        });
        lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // A long press toggles multi-select. Entering it selects the pressed row; leaving
                // it keeps all current selections. Returning true consumes the press so no normal
                // click follows.
                if (!isInMultiSelect) {
                    searchResults.get(position).selected = true;
                }

                isInMultiSelect = !isInMultiSelect;
                adapter.notifyDataSetChanged();
                updateSelectionHint();
                return true;
            }
        });

        // Date button
        rootView.findViewById(R.id.search_button_date).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The stored date is year, zero-based month and day joined by dashes.
                // DatePickerDialog and onDateSet also use a zero-based month, so the value passes
                // through unchanged.
                String[] dates;
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
                dates = prefs.getString(PREFERENCE_DATE, "2000-01-01").split("-");

                DatePickerDialog datePickerDialog = new DatePickerDialog(activity,
                        new DatePickerDialog.OnDateSetListener() {

                            @Override
                            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                                // Pads month and day to two digits, so month 2 and day 5 become
                                // "02" and "05". updateUI then rewrites the date button label from
                                // the new value.
                                NumberFormat fmt = new DecimalFormat("00");
                                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
                                prefs.edit()
                                        .putString(PREFERENCE_DATE, year + "-" + fmt.format(monthOfYear) + "-" + fmt.format(dayOfMonth))
                                        .apply();
                                updateUI();
                            }
                        }, Integer.parseInt(dates[0]), Integer.parseInt(dates[1]), Integer.parseInt(dates[2]));
                datePickerDialog.show();
            }
        });
        // Register a broadcast receiver to be notified when a file has been deleted.
        // This is used to remove the file from the search result list if present.
        IntentFilter filter = new IntentFilter();
        // Registered on each view creation and unregistered in onDestroyView, so the receiver
        // lives as long as this view.
        filter.addAction(ShredFilesService.BROADCAST_ACTION_SHRED_FILE_DELETED);
        activity.registerReceiver(receiverToUpdateUI, filter);

        return rootView;
    }

    /**
     * Shows file details in dialog.
     * @param searchItem Contains the file to show the details for.
     */
    private void showDetailDialog(SearchItem searchItem) {
        // A file found earlier may have been shredded or removed since; in that case only an error
        // popup is shown.
        if (!searchItem.df.exists()) {
            Tools.popupMessage(activity, getString(R.string.general_error),
                    getString(R.string.search_item_file_gone), null);
            return;
        }

        LayoutInflater inflater = LayoutInflater.from(activity);
        View detailView = inflater.inflate(R.layout.layout_search_item_dialog, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        builder.setPositiveButton(getString(R.string.general_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        // Set image.
        ImageView img = (ImageView) detailView.findViewById(R.id.search_item_detail_image);
        // PDFs get a PDF thumbnail and other files an image thumbnail at size 512. An IOException
        // or a null result leaves thumb null, which falls through to the type icon below.
        Bitmap thumb = null;
        try {
            if (searchItem.df.getName().toLowerCase().endsWith(".pdf")) {
                thumb = Tools.getPDFThumbNail(activity, searchItem.df.getUri());
            } else {
                thumb = Tools.getImageThumbnail(activity, searchItem.df.getUri(), 512);
            }

            if (thumb != null) {
                img.setImageBitmap(thumb);
            }

        } catch (IOException e) {
        }
        if (thumb == null) {
            img.setImageResource(getIconResourceId(searchItem.df));
            // The fallback icon is set to 256 by 256, since layout params are in pixels;
            // requestLayout applies the new size.
            img.getLayoutParams().height = 256;
            img.getLayoutParams().width = 256;
            img.requestLayout();
        }

        // Set name.
        TextView name = (TextView) detailView.findViewById(R.id.search_item_detail_name);
        name.setText(searchItem.df.getName());

        // Set path.
        TextView path = (TextView) detailView.findViewById(R.id.search_item_detail_path);
        path.setText(searchItem.path);

        // Set size.
        TextView size = (TextView) detailView.findViewById(R.id.search_item_detail_size);
        // Shows the readable size from Tools.sizeInfo together with the exact byte count in locale
        // grouping, so 1234567 becomes "1,234,567" in English locales.
        size.setText(getString(R.string.search_item_detail_size,
                Tools.sizeInfo(searchItem.df.length()),
                NumberFormat.getNumberInstance().format(searchItem.df.length())));

        // Set date.
        TextView date = (TextView) detailView.findViewById(R.id.search_item_detail_date);
        // Short date with medium time, in the device locale.
        date.setText(DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM).format(new Date(searchItem.df.lastModified())));

        builder.setView(detailView);
        builder.setCancelable(true);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Unregister broadcast receiver
        activity.unregisterReceiver(receiverToUpdateUI);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebuilds the visible section on return from another tab or activity, using the
        // preferences and the search flags.
        updateUI();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Clears the old result and builds a task from the stored options, with selectedDirectoryUri
     * as the search root. A missing age preference gives -1, which selects the date cutoff.
     */
    public void startSearch() {
        this.searchResults.clear();
        this.adapter.notifyDataSetChanged();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        SearchAsyncTask task = new SearchAsyncTask(
                this.selectedDirectoryUri,
                prefs.getString(PREFERENCE_TYPE, PREFERENCE_TYPE_ALL),
                prefs.getString(PREFERENCE_PATTERN, ""),
                prefs.getInt(PREFERENCE_AGE, -1));
        task.execute();
    }

    @Override
    void updateUI() {
        // Check if UI was fully created.
        if ((activity == null) || (activity.findViewById(R.id.search_container) == null)) {
            return;
        }
        // Reloads every option, including selectedDirectoryUri, from preferences, so that field
        // matches what was last saved.
        setValuesFromPrefs((ViewGroup) activity.findViewById(R.id.search_container));

        // All three sections are hidden first, then the state decides which to show: searching
        // wins over finished, and neither gives the folder and options view.
        activity.findViewById(R.id.search_select).setVisibility(View.GONE);
        activity.findViewById(R.id.search_options).setVisibility(View.GONE);
        activity.findViewById(R.id.search_result).setVisibility(View.GONE);
        if (this.searching) {
            activity.findViewById(R.id.search_result).setVisibility(View.VISIBLE);
            activity.findViewById(R.id.search_progress).setVisibility(View.VISIBLE);
            activity.findViewById(R.id.search_result_progress_text).setVisibility(View.VISIBLE);
            activity.findViewById(R.id.search_result_buttonCancel).setVisibility(View.VISIBLE);
            activity.findViewById(R.id.search_result_buttons).setVisibility(View.GONE);
            activity.findViewById(R.id.search_result_select_info).setVisibility(View.GONE);
        } else if (this.searchFinished) {
            activity.findViewById(R.id.search_result).setVisibility(View.VISIBLE);
            activity.findViewById(R.id.search_progress).setVisibility(View.GONE);
            activity.findViewById(R.id.search_result_progress_text).setVisibility(View.GONE);
            activity.findViewById(R.id.search_result_buttonCancel).setVisibility(View.GONE);
            activity.findViewById(R.id.search_result_buttons).setVisibility(View.VISIBLE);
            updateSelectionHint();
        } else {
            // Without a folder only the picker row is shown; with one, the options and the
            // folder's display name are shown as well.
            if (this.selectedDirectoryUri == null) {
                // Show select directory
                activity.findViewById(R.id.search_select).setVisibility(View.VISIBLE);
            }

            if (this.selectedDirectoryUri != null) {
                activity.findViewById(R.id.search_select).setVisibility(View.VISIBLE);
                activity.findViewById(R.id.search_options).setVisibility(View.VISIBLE);

                // Set label for selected directory.
                TextView directoryLabel = (TextView) activity.findViewById(R.id.search_selected_directory);
                String label = Tools.getDocumentName(getContext(), this.selectedDirectoryUri);
                directoryLabel.setText(label);

                String[] dates;
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
                // Formats the stored date for the button. Calendar.set takes the same zero-based
                // month as the stored string. The time of day stays the current one, which the
                // date-only format hides.
                dates = prefs.getString(PREFERENCE_DATE, "2000-01-01").split("-");

                // Set date for old age.
                Button dateButton = (Button) activity.findViewById(R.id.search_button_date);
                Calendar c = Calendar.getInstance();
                c.set(Integer.parseInt(dates[0]), Integer.parseInt(dates[1]), Integer.parseInt(dates[2]));
                DateFormat df = DateFormat.getDateInstance(DateFormat.MEDIUM);
                dateButton.setText(df.format(new Date(c.getTimeInMillis())));
            }
        }
    }

    /**
     * Shows an information about the number of selected items in the list control.
     */
    private void updateSelectionHint() {
        // Counts the selected items afresh on each call with a pass over the whole result list.
        int selectedItemsCount = 0;
        for (SearchItem item : searchResults) {
            if (item.selected) {
                selectedItemsCount++;
            }
        }
        TextView tv = (TextView) activity.findViewById(R.id.search_result_select_info);
        tv.setText(getString(R.string.search_result_select_info, selectedItemsCount, searchResults.size()));
        // The hint text is refreshed on every call but only shown while in multi-select.
        if (isInMultiSelect) {
            tv.setVisibility(View.VISIBLE);
        } else {
            activity.findViewById(R.id.search_result_select_info).setVisibility(View.GONE);
        }
    }

    /**
     * Sets the values in the view from the preferences.
     * @param container Container with all views.
     */
    public void setValuesFromPrefs(ViewGroup container) {
        // Set value for search directory.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // A missing directory key yields null, which keeps the options view hidden in updateUI.
        String dir = prefs.getString(PREFERENCE_DIRECTORY, null);
        this.selectedDirectoryUri = (dir != null) ? Uri.parse(dir) : null;

        // Read before the type is restored: its listener saves the still-empty pattern field.
        String pattern = prefs.getString(PREFERENCE_PATTERN, "");
        // Set value for search types.
        String type = prefs.getString(PREFERENCE_TYPE, PREFERENCE_TYPE_ALL);
        // Restores one radio button per group; a stored value matching none of the checks leaves
        // the group as it is. setChecked fires the listeners set in onCreateView, which call
        // saveValues.
        if (type.equals(PREFERENCE_TYPE_ALL)) {
            RadioButton rb = (RadioButton) container.findViewById(R.id.search_allFiles);
            rb.setChecked(true);
        }
        if (type.equals(PREFERENCE_TYPE_PICS_VIDEOS)) {
            RadioButton rb = (RadioButton) container.findViewById(R.id.search_picsAndVideos);
            rb.setChecked(true);
        }
        if (type.equals(PREFERENCE_TYPE_OTHERS)) {
            RadioButton rb = (RadioButton) container.findViewById(R.id.search_otherFiles);
            rb.setChecked(true);
        }

        // Set value for search pattern.
        EditText patternEdit = (EditText) container.findViewById(R.id.search_FilePattern);
        patternEdit.setText(pattern);

        // Set values for age of file.
        int age = prefs.getInt(PREFERENCE_AGE, 1);
        // Age is stored as days: 1, 7, 30, or -1 for the date cutoff. A missing key shows the
        // one-day option.
        if (age == 1) {
            RadioButton rb = (RadioButton) container.findViewById(R.id.search_ageDay);
            rb.setChecked(true);
        }
        if (age == 7) {
            RadioButton rb = (RadioButton) container.findViewById(R.id.search_ageWeek);
            rb.setChecked(true);
        }
        if (age == 30) {
            RadioButton rb = (RadioButton) container.findViewById(R.id.search_ageMonth);
            rb.setChecked(true);
        }
        if (age == -1) {
            RadioButton rb = (RadioButton) container.findViewById(R.id.search_ageDate);
            rb.setChecked(true);
        }
    }

    /**
     * Read current values from UI and store them into preferences.
     */
    public void saveValues() {
        // Writes all options in one editor. apply updates the in-memory preferences at once and
        // writes to disk later, so a following read such as setValuesFromPrefs sees the new
        // values.
        SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();

        // Directory.
        if (selectedDirectoryUri != null) {
            // The directory is only written when set, so a null field never clears a saved folder.
            edit.putString(PREFERENCE_DIRECTORY, selectedDirectoryUri.toString());
        }

        // Type.
        RadioButton picsAndVideosButton = (RadioButton) activity.findViewById(R.id.search_picsAndVideos);
        // For each group the checked button decides the stored value; if none is checked, the
        // previous value stays.
        if (picsAndVideosButton.isChecked()) {
            edit.putString(PREFERENCE_TYPE, PREFERENCE_TYPE_PICS_VIDEOS);
        }
        RadioButton otherFilesButton = (RadioButton) activity.findViewById(R.id.search_otherFiles);
        if (otherFilesButton.isChecked()) {
            edit.putString(PREFERENCE_TYPE, PREFERENCE_TYPE_OTHERS);
        }
        RadioButton allFilesButton = (RadioButton) activity.findViewById(R.id.search_allFiles);
        if (allFilesButton.isChecked()) {
            edit.putString(PREFERENCE_TYPE, PREFERENCE_TYPE_ALL);
        }

        // Pattern
        edit.putString(PREFERENCE_PATTERN, ((EditText) activity.findViewById(R.id.search_FilePattern)).getText().toString());

        // Age
        RadioButton ageDayButton = (RadioButton) activity.findViewById(R.id.search_ageDay);
        if (ageDayButton.isChecked()) {
            edit.putInt(PREFERENCE_AGE, 1);
        }
        RadioButton ageWeekButton = (RadioButton) activity.findViewById(R.id.search_ageWeek);
        if (ageWeekButton.isChecked()) {
            edit.putInt(PREFERENCE_AGE, 7);
        }
        RadioButton ageMonthButton = (RadioButton) activity.findViewById(R.id.search_ageMonth);
        if (ageMonthButton.isChecked()) {
            edit.putInt(PREFERENCE_AGE, 30);
        }
        RadioButton ageDateButton = (RadioButton) activity.findViewById(R.id.search_ageDate);
        if (ageDateButton.isChecked()) {
            edit.putInt(PREFERENCE_AGE, -1);
        }

        edit.apply();
    }

    /**
     * Called from Android after an activity delivered its result, e.g. when directory
     * selected in SAF.
     * @param requestCode Identifies the request.
     * @param resultCode Identifies the result in general.
     * @param resultData Identifies the exact result the picker established (i.e. the Uri).
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        super.onActivityResult(requestCode, resultCode, resultData);

        // Other request codes, a cancelled picker or an empty result just redraw the view.
        if (requestCode == OPEN_DIRECTORY_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            // The result data contains a URI for the document or directory that the user selected.
            if (resultData != null && resultData.getData() != null) {
                Uri directoryUri = resultData.getData();
                if (directoryUri != null) {
                    this.selectedDirectoryUri = directoryUri;

                    // Only the read and write bits may be passed to takePersistableUriPermission,
                    // so the other returned flags are masked off. The persisted grant lets the
                    // saved tree URI be opened again after a restart.
                    int takeFlags = resultData.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    activity.getContentResolver().takePersistableUriPermission(directoryUri, takeFlags);

                    // Must run before updateUI. updateUI reloads selectedDirectoryUri from
                    // preferences, so a folder that was not saved would be replaced by the old
                    // one.
                    saveValues();
                }
            }
        }
        updateUI();
    }

    /**
     * Returns the icon resource id for the specified file.
     * @param df File of which the icon is wanted.
     * @return resource id of the icon.
     */
    public static int getIconResourceId(DocumentFile df) {
        // Folders get the folder icon. For files, the upper-cased name is tested against every
        // extension key, so "REPORT.PDF" ends with ".PDF". No match, a null name or any thrown
        // error yields the blank document icon.
        try {
            if (df.isDirectory()) {
                return R.drawable.ic_folder_01;
            } else {
                // Determine matching icon from file extension.
                String nameToMatch = df.getName().toUpperCase();
                for (Map.Entry<String, Integer> entry : fileExtMap.entrySet()) {
                    if (nameToMatch.endsWith(entry.getKey())) {
                        return entry.getValue();
                    }
                }
            }
        } catch (Throwable e) {
        }
        return R.drawable.ic_document_blank_01;
    }

    /**
     * Async task for loading a thumbnail and placing it in the ListView result.
     */
    private static class ThumbnailTask extends AsyncTask {
        /**
         * The row index this task was started for, compared with holder.position when the bitmap
         * arrives.
         */
        private int position;
        private ViewHolder holder;
        private DocumentFile df;
        private Context context;

        public ThumbnailTask(Context context, int p, ViewHolder vh, DocumentFile df) {
            this.position = p;
            this.holder = vh;
            this.df = df;
            this.context = context;
        }

        @Override
        protected void onPostExecute(Object o) {
            // The row was reused for another position meanwhile: its own task sets it.
            if (this.holder.position != this.position) return;
            // A null bitmap means no thumbnail, so the type icon is shown. Either way the image
            // view, hidden in getView, is made visible again.
            if (o != null) {
                this.holder.thumbnail.setImageBitmap((Bitmap) o);
            } else {
                this.holder.thumbnail.setImageResource(getIconResourceId(this.df));
            }
            this.holder.thumbnail.setVisibility(View.VISIBLE);
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            Bitmap bitmap = null;
            try {
                // Only files under 8 MiB (8 * 1024 * 1024 = 8,388,608 bytes) that still exist are
                // decoded, at size 128. Larger files, missing files and IOExceptions give null.
                if ((this.df.length() < 1024 * 1024 * 8) && (df.exists())) {
                    bitmap = Tools.getImageThumbnail(context, this.df.getUri(), 128);
                }
            } catch (IOException e) {
            }
            return bitmap;
        }
    }

    /**
     * Adapter class which contains the adapter for search items.
     */
    class SearchResultAdapter extends ArrayAdapter<SearchItem> {

        /**
         * Creates an array adapter.
         * @param context Type of context.
         * @param results Results to insert into the array.
         */
        public SearchResultAdapter(Context context, List<SearchItem> results) {
            // Resource id 0 is passed because getView inflates its own row layout.
            super(context, 0, results);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are recycled. A new row caches its views in a ViewHolder stored as its tag, and
            // a reused row takes the holder back from the tag.
            SearchItem item = getItem(position);
            ViewHolder holder;
            if (convertView == null) {
                // There is no view at this position, we create a new one.
                // In this case by inflating a predefined layout.
                convertView = activity.getLayoutInflater().inflate(R.layout.layout_search_result_item, parent, false);

                holder = new ViewHolder();

                holder.thumbnail = (ImageView) convertView.findViewById(R.id.search_result_thumbnail);
                holder.name = (TextView) convertView.findViewById(R.id.search_result_fileName);
                holder.path = (TextView) convertView.findViewById(R.id.search_result_path);
                holder.date = (TextView) convertView.findViewById(R.id.search_result_modified);
                holder.size = (TextView) convertView.findViewById(R.id.search_result_size);
                holder.position = position;

                convertView.setTag(holder);
            } else {
                // Reuse existing view.
                // This is efficient because we don't need to inflate views each time.
                holder = (ViewHolder) convertView.getTag();
                // holder.position is updated on every bind, so a pending ThumbnailTask for the
                // row's previous position can tell that the row has moved on.
                holder.position = position;
            }

            // Content is only filled in when the item, its file and every holder view are present.
            if (item != null && item.df != null && holder.thumbnail != null && holder.name != null
                    && holder.path != null && holder.date != null && holder.size != null) {
                final DocumentFile df = item.df;

                holder.name.setText(df.getName());

                String path = item.path;
                // Long paths keep their last 60 characters behind "...", so the deepest folders
                // stay visible: a 75-character path shows as 63 characters.
                if (path.length() > 60) {
                    path = "..." + path.substring(path.length() - 60);
                }
                holder.path.setText(path);
                holder.size.setText(Tools.sizeInfo(df.length()));

                String lastModifiedAsString = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT)
                        .format(new Date(df.lastModified()));
                holder.date.setText(lastModifiedAsString);

                // Load a thumbnail of this file.
                holder.thumbnail.setVisibility(View.INVISIBLE);
                try {
                    // Each bind starts its own task on the shared thread pool so thumbnails load
                    // in parallel. If starting it throws, the type icon is set directly.
                    ThumbnailTask task = new ThumbnailTask(activity, position, holder, df);
                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } catch (Throwable e) {
                    holder.thumbnail.setImageResource(getIconResourceId(item.df));
                }
            }

            // The background is set in both branches because a recycled row keeps the previous
            // item's background.
            if (item.selected) {
                convertView.setBackgroundResource(R.drawable.background_search_item_selected);
            } else {
                convertView.setBackgroundResource(R.drawable.background_search_item_deselected);
            }

            return convertView;
        }
    }

    /**
     * Internal ViewHolder for ListView.
     */
    static class ViewHolder {
        /**
         * Views of one row plus the position last bound to it, which is -1 until the first bind.
         */
        ImageView thumbnail = null;
        TextView name = null;
        TextView path = null;
        TextView date = null;
        TextView size = null;
        int position = -1;
    }

    /**
     * Container for search results which are displayed in the ListView.
     */
    private class SearchItem {
        /**
         * path is the folder path from the search root and ends with '/'; the file name comes from
         * df. addToSearch tells onProgressUpdate whether to add the item or only show it as
         * progress.
         */
        DocumentFile df;
        String path;
        boolean selected = false;
        boolean addToSearch = false;
    }

    /**
     * Async task for searching files and directories.
     */
    class SearchAsyncTask extends AsyncTask<Void, SearchItem, Void> {
        /**
         * Number of milliseconds in one day.
         */
        static final long millisDay = 24 * 3600 * 1000;

        /**
         * URIs of folders already walked. contains is a linear check, so each lookup costs more as
         * more folders are visited.
         */
        private List<Uri> directoryVisited = new ArrayList<>();

        String searchForType = PREFERENCE_TYPE_ALL;
        String pattern = "";
        int ageInDays = -1;
        /**
         * Counts files, not folders, for the progress text and for the every-20th-file update.
         */
        long scannedFiles = 0;
        String date = "2000-01-01";
        DocumentFile searchRoot;
        Uri root;

        /**
         * Runs on the UI thread from startSearch. The pattern is upper-cased because names are
         * upper-cased before matching, which makes the match case-insensitive.
         */
        SearchAsyncTask(Uri root, String searchForType, String pattern, int ageInDays) {
            this.root = root;
            this.searchForType = searchForType;
            this.pattern = pattern;
            this.pattern = this.pattern.toUpperCase();
            // Order matters here. Every character but letters, digits, "*" and "?" is escaped
            // (dots, brackets, "+"...) before "*" becomes ".*" and before "?" becomes ".", so the
            // dots these steps add stay wildcards. For example, "*.jpg" becomes ".*\.JPG".
            this.pattern = this.pattern.replaceAll("[^*?\\w]", "\\\\$0");
            this.pattern = this.pattern.replace("*", ".*");
            this.pattern = this.pattern.replace("?", ".");
            this.ageInDays = ageInDays;
            this.date = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString(PREFERENCE_DATE, "2000-01-01");

            // Clears a cancel left over from an earlier search before this one starts.
            TabSearch.this.searchCancelled = false;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the UI thread before doInBackground. It resolves the tree URI into a
            // DocumentFile and switches the view to the running state.
            searchRoot = DocumentFile.fromTreeUri(activity, this.root);
            directoryVisited.clear();
            searching = true;
            searchFinished = false;
            updateUI();
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Also reached after a cancel, since the walk simply returns; the result view then
            // shows what was found so far.
            searching = false;
            searchFinished = true;
            updateUI();
        }

        @Override
        protected void onProgressUpdate(SearchItem... values) {
            super.onProgressUpdate(values);
            // Runs on the UI thread, so searchResults grows only here and never from the
            // background walk. Each call carries one item, and its path together with the
            // found/scanned counts forms the progress text.
            SearchItem item = values[0];
            if (item != null) {
                TextView textInfo = (TextView) activity.findViewById(R.id.search_result_progress_text);
                if (textInfo != null) {
                    textInfo.setText(item.path + " ... (" + searchResults.size() + "/" + scannedFiles + ")");
                }
                if (item.addToSearch) {
                    searchResults.add(item);
                    adapter.notifyDataSetChanged();
                }
            }
        }

        /**
         * Depth-first walk on the background thread. pathName is the display path of dir with a
         * trailing '/', and each child folder gets pathName plus its name plus '/'.
         */
        public void searchFilesRecursively(String pathName, DocumentFile dir) {
            // Skip if search was cancelled.
            if (TabSearch.this.searchCancelled) {
                return;
            }

            // Skip directories already visited to counter loops.
            if (!directoryVisited.contains(dir.getUri())) {
                directoryVisited.add(dir.getUri());
            } else {
                return;
            }
            if (dir != null) {
                // Find all subdirectories and files in this directory.
                DocumentFile[] files = dir.listFiles();
                for (DocumentFile df : files) {

                    if (TabSearch.this.searchCancelled) {
                        return;
                    }

                    // Handle directory.
                    if (df.isDirectory()) {
                        // Folders are published only as progress, with addToSearch false, before
                        // the walk descends into them.
                        SearchItem item = new SearchItem();
                        item.df = df;
                        item.selected = false;
                        item.path = pathName;
                        item.addToSearch = false;
                        publishProgress(item);
                        searchFilesRecursively(pathName + df.getName() + "/", df);
                    } else {
                        scannedFiles++;
                        boolean match = true;

                        // Skip file if it is not an image or video.
                        if (searchForType.equals(PREFERENCE_TYPE_PICS_VIDEOS)) {
                            match = Tools.isImageOrVideo(df);
                        }

                        if (match && searchForType.equals(PREFERENCE_TYPE_OTHERS)) {
                            if (Tools.isImageOrVideo(df)) {
                                match = false;
                            } else {
                                match = true;
                            }
                        }

                        // Skip file if it does not match the age.
                        if (match && (this.ageInDays != -1)) {
                            long now = System.currentTimeMillis();
                            long lastModified = df.lastModified();
                            // millisDay is 24 * 3600 * 1000 = 86,400,000. The division is in
                            // double, so a file 30 hours old is 1.25 days and fails an age of 1.
                            double fileAgeInDays = (now - lastModified) / (double) (millisDay);
                            if (fileAgeInDays > this.ageInDays) {
                                match = false;
                            }
                        }

                        // Skip file if it does not match the date, which has been specified.
                        if (match && (this.ageInDays == -1)) {
                            String[] dates = this.date.split("-");
                            Calendar c = Calendar.getInstance();
                            // clear() drops the time of day, so the cutoff is the start of the
                            // stored day. The month part is zero-based as in Calendar, so
                            // "2000-01-01" means 1 February 2000.
                            c.clear();
                            c.set(Integer.parseInt(dates[0]), Integer.parseInt(dates[1]), Integer.parseInt(dates[2]));
                            long cutoffInMs = c.getTimeInMillis();
                            long lastModified = df.lastModified();
                            if (lastModified < cutoffInMs) {
                                match = false;
                            }
                        }

                        // Skip file if name does not match.
                        if (match && ((this.pattern.length() > 0))) {
                            if ((df.getName() != null) && (!df.getName().toUpperCase().matches(pattern))) {
                                match = false;
                            }
                        }

                        // Report progress; matching files are added to the search result.
                        SearchItem item = new SearchItem();
                        item.df = df;
                        item.selected = false;
                        item.path = pathName;
                        item.addToSearch = match;
                        // Matches are always published. Files that do not match are published only
                        // on every 20th scanned file (20, 40, ...) to limit progress updates.
                        if ((match) || (scannedFiles % 20 == 0)) {
                            publishProgress(item);
                        }
                    }
                }
            }
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // The walk starts with the name Tools.getDocumentName gives for the root plus '/', so
            // item paths begin with that name.
            searchFilesRecursively(Tools.getDocumentName(activity, searchRoot.getUri()) + "/", searchRoot);
            return null;
        }
    }

}
