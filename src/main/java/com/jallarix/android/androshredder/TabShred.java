/*
 * Lets the user pick single files or a whole directory tree through the Storage Access Framework,
 * gathers their URIs in the activity's selection, and starts the shredding service with the chosen
 * intensity. updateUI switches among the selection, progress and finished panels according to the
 * service's state. It runs again on resume, when the tab becomes visible, after picker results and
 * on broadcasts. Directory picks are walked on an AsyncTask that adds files one at a time and can
 * be stopped through the shared cancelAdding flag. When the service reports a finished file, the
 * receiver rescans that path and deletes any media-store entry that is still returned.
 */
package com.jallarix.android.androshredder;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.provider.DocumentFile;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import at.grabner.circleprogress.CircleProgressView;

import java.io.File;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TabShred extends BaseFragment {

    /**
     * Request codes let onActivityResult tell the tree picker apart from the multi-file picker.
     */
    private static final int OPEN_DIRECTORY_REQUEST_CODE = 2;
    private static final int OPEN_FILES_REQUEST_CODE = 1;
    public static final String PREFERENCE_SHRED_INFO_READ = "shredInfoRead";
    public static final String PREF_SHRED_INTENSITY = "shredIntensity";
    /**
     * Holds the 1-based index of the checked intensity radio button. It defaults to 1 and scales
     * the total size handed to the service.
     */
    private int intensity = 1;
    /**
     * Volatile because the cancel button sets it on the UI thread while the AsyncTask reads it on
     * its background thread. Each doInBackground resets it to false.
     */
    private volatile boolean cancelAdding = false;

    public TabShred() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View rootView = inflater.inflate(
                R.layout.tab_shred,
                container,
                false);

        // The adding spinner and its cancel button stay hidden until a directory walk starts;
        // onPreExecute shows them and onPostExecute hides them again.
        rootView.findViewById(R.id.shred_adding_progress).setVisibility(View.GONE);
        rootView.findViewById(R.id.shred_button_cancelAdding).setVisibility(View.GONE);
        rootView.findViewById(R.id.shred_button_cancelAdding).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cancelAdding = true;
            }
        });

        rootView.findViewById(R.id.shred_button_select).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With EXTRA_ALLOW_MULTIPLE, the result comes back either as getData for one file
                // or as ClipData for several. onActivityResult handles both cases.
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("*/*");
                intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
                startActivityForResult(intent, OPEN_FILES_REQUEST_CODE);
            }
        });
        rootView.findViewById(R.id.shred_button_directory).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only the tree picker is wrapped in a try, so a device with no handler for
                // ACTION_OPEN_DOCUMENT_TREE gets an error popup instead of a crash.
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);
                intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
                try {
                    startActivityForResult(intent, OPEN_DIRECTORY_REQUEST_CODE);
                } catch (ActivityNotFoundException ex) {
                    Tools.popupMessage(activity, getString(R.string.general_error), getString(R.string.general_error_notSupported), null);
                }
            }
        });
        // Intensity lives in the activity's private preferences, not the default ones. It is
        // loaded here, before onResume's updateUI checks the matching radio button.
        SharedPreferences sharedPref = activity.getPreferences(Context.MODE_PRIVATE);
        intensity = sharedPref.getInt(PREF_SHRED_INTENSITY, 1);

        rootView.findViewById(R.id.shred_button_start).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The info dialog appears until the user confirms it with the skip box ticked.
                // startShred runs only from the dialog's positive button or when the dialog is
                // skipped.
                final boolean skipInfo = PreferenceManager.getDefaultSharedPreferences(activity).getBoolean(PREFERENCE_SHRED_INFO_READ, false);
                if (!skipInfo) {
                    Tools.confirmCheckboxDialog(activity, getString(R.string.general_info), getString(R.string.shred_information), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int i) {
                            // The skip checkbox is looked up inside the shown dialog and
                            // null-checked. A missing box means the flag is simply not saved.
                            CheckBox skipCB = (CheckBox) ((AlertDialog) dialog).findViewById(R.id.dialog_skip);
                            if (skipCB != null && skipCB.isChecked()) {
                                PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean(PREFERENCE_SHRED_INFO_READ, true).apply();
                            }
                            dialog.dismiss();
                            startShred();
                        }
                    });
                } else {
                    startShred();
                }
            }
        });
        rootView.findViewById(R.id.shred_button_reset).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clearing the selection alone would leave the old summary and start button
                // visible, so the UI is redrawn right away.
                activity.clearSelectedFiles();
                updateUI();
            }
        });

        // Progress screen buttons
        rootView.findViewById(R.id.shredProgress_buttonCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // No updateUI call is made here, so the panel change depends on a later broadcast
                // or the progress updater.
                activity.getShredFilesService().cancelShredProcess();
                activity.clearSelectedFiles();
            }
        });

        rootView.findViewById(R.id.shredProgress_buttonOK).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clear the "shredFinishedFlag" so we don't show the finished screen next time the app is started
                PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean(ShredFilesService.PREFERENCE_SHRED_FINISHED_FLAG, false).apply();
                // The service reference may be null at this point, so it is checked before the
                // notification is removed.
                if (null != activity.getShredFilesService()) activity.getShredFilesService().removeNotificationIcon();
                activity.clearSelectedFiles();
                // Clear the result screen and reset
                onResume();

                // Once in a while show the AD
                final int num = new SecureRandom().nextInt(10);
                // nextInt(10) yields 0 to 9, and only 6, 7, 8 and 9 pass, so the ad shows on about
                // four taps in ten.
                if (num > 5) {
                    activity.showShredFinishedInterstitialAd();
                }
            }
        });

        // Event handler for intensity radio button
        final RadioGroup intensityGroup = (RadioGroup) rootView.findViewById(R.id.shred_intensity);
        // Each radio button gets its own listener instead of a group listener, and the listener
        // finds its button's position by identity.
        for (int i = 0; i < intensityGroup.getChildCount(); i++) {
            final RadioButton rb = ((RadioButton) intensityGroup.getChildAt(i));
            rb.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The clicked child's position sets the intensity, so the third button gives
                    // 3. That value is saved, and updateUI then refreshes the label and the check
                    // marks.
                    for (int i = 0; i < intensityGroup.getChildCount(); i++) {
                        if (intensityGroup.getChildAt(i) == view) {
                            intensity = (i + 1);
                            SharedPreferences sharedPref = activity.getPreferences(Context.MODE_PRIVATE);
                            sharedPref.edit().putInt(PREF_SHRED_INTENSITY, intensity).apply();
                            updateUI();
                            return;
                        }
                    }
                }
            });
        }


        // Registered per view and unregistered in onDestroyView, so each created view has exactly
        // one matching registration.
        IntentFilter filter = new IntentFilter();
        filter.addAction(ShredFilesService.BROADCAST_ACTION_SHRED_COMPLETE);
        filter.addAction(MainActivity.BROADCAST_ACTION_SERVICES_CONNECTED);
        activity.registerReceiver(receiverToUpdateUI, filter);

        return rootView;
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with the registerReceiver call in onCreateView. Without it, every recreated view
        // would leave a receiver attached to the activity.
        activity.unregisterReceiver(receiverToUpdateUI);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Asks the activity's progress updater to run, passing 2000, before the panels are
        // redrawn.
        activity.triggerProgressUpdater(2000);
        updateUI();
    }

    /**
     * Both registered actions redraw the UI. Only intents that carry the finished-file extra also
     * trigger the media-store cleanup.
     */
    private BroadcastReceiver receiverToUpdateUI = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateUI();

            // trigger a scan of the shredded file so it right away gets deleted from the android mediadb
            String uriString = intent.getStringExtra(ShredFilesService.PREFERENCE_SHRED_FINISHED_FILE);
            if (uriString != null) {
                try {
                    // Any exception from resolving the path or starting the scan is swallowed, so
                    // one bad URI never escapes onReceive.
                    String fname = Tools.getFilePath(activity, Uri.parse(uriString));
                    File f = new File(fname);
                    // The file is scanned with a wildcard MIME type. If the scan still finds a
                    // content URI, that entry is deleted through the content resolver.
                    MediaScannerConnection.scanFile(activity, new String[]{f.getPath()}, new String[]{"*/*"},
                            new MediaScannerConnection.OnScanCompletedListener() {
                                @Override
                                public void onScanCompleted(String path, Uri uri) {
                                    // A path no longer in the media store gives a null uri.
                                    if (uri != null) activity.getContentResolver().delete(uri, null, null);
                                }
                            });
                } catch (Throwable t) {
                }
            }
        }
    };

    /**
     * Switches to the progress panel right away with placeholder text and a zeroed circle, then
     * hands the URIs to the service. The total size is the selected bytes times intensity, so 10
     * MB at intensity 3 is reported as 30 MB.
     */
    private void startShred() {
        activity.findViewById(R.id.shred_selection).setVisibility(View.GONE);
        activity.findViewById(R.id.shred_start).setVisibility(View.GONE);
        activity.findViewById(R.id.shred_progress).setVisibility(View.VISIBLE);
        activity.findViewById(R.id.shred_finished).setVisibility(View.GONE);
        TextView label1 = (TextView) activity.findViewById(R.id.shredProgress_label1);
        TextView label2 = (TextView) activity.findViewById(R.id.shredProgress_label2);
        CircleProgressView circleProgressView = (CircleProgressView) activity.findViewById(R.id.shredProgress_circleView);
        label1.setText(getString(R.string.shredProgress_label1, "..."));
        label2.setText(getString(R.string.shredProgress_initialize));
        circleProgressView.setValue(0);
        Intent intent = new Intent(activity, ShredFilesService.class);
        String[] uris = activity.getSelectedUriStrings();
        intent.putExtra(ShredFilesService.PARAM_URIS, uris);
        intent.putExtra(ShredFilesService.PARAM_INTENSITY, intensity);
        intent.putExtra(ShredFilesService.PARAM_TOTAL_SIZE, getFilesSize() * intensity);
        // If startService throws, only a popup is shown, and the progress panel set above stays
        // visible.
        try {
            activity.startService(intent);
        } catch (Exception ex) {
            Tools.popupMessage(activity, getString(R.string.general_error), getString(R.string.shred_error_starting), null);
        }
        // The progress updater is triggered even when starting the service failed.
        activity.triggerProgressUpdater(2000);
    }

    /**
     * Chooses among three summary strings by selection count: none, exactly one with its size, or
     * n files with their combined size.
     */
    private void updateSummary() {
        if (!isAttachedToActivity()) return;
        TextView summaryLabel = (TextView) activity.findViewById(R.id.shred_text_summary);

        if (activity.getSelectedUriStrings().length == 0) {
            summaryLabel.setText(getString(R.string.shred_text_summary));
        } else if (activity.getSelectedUriStrings().length == 1) {
            summaryLabel.setText(getString(R.string.shred_text_summary_one_selected, getFileSizeInfo()));
        } else {
            summaryLabel.setText(getString(R.string.shred_text_summary_n_selected, activity.getSelectedUriStrings().length, getFileSizeInfo()));
        }
    }

    @Override
    public void updateUI() {
        // Bails out when the fragment is detached or the shred layout is not in the activity's
        // view tree. This happens when the broadcast or the visibility hint fires early.
        if (!isAttachedToActivity() || null == activity || activity.findViewById(R.id.shred_container) == null) return;

        TextView intensityLabel = (TextView) activity.findViewById(R.id.shred_intensity_label);
        intensityLabel.setText(getString(R.string.shred_intensity_label, intensity));

        updateSummary();


        final RadioGroup intensityGroup = (RadioGroup) activity.findViewById(R.id.shred_intensity);
        for (int i = 0; i < intensityGroup.getChildCount(); i++) {
            final RadioButton rb = ((RadioButton) intensityGroup.getChildAt(i));
            // Keeps the radio buttons in line with intensity, which may have been loaded from
            // preferences rather than clicked.
            if (intensity == (i + 1)) {
                rb.setChecked(true);
            } else {
                rb.setChecked(false);
            }
        }


        //initialize UI after services have been attached
        if (activity.allServicesAttached()) {

            // All four panels are hidden first and exactly one is shown below. Reordering this
            // could leave two panels visible at once.
            activity.findViewById(R.id.shred_selection).setVisibility(View.GONE);
            activity.findViewById(R.id.shred_start).setVisibility(View.GONE);
            activity.findViewById(R.id.shred_progress).setVisibility(View.GONE);
            activity.findViewById(R.id.shred_finished).setVisibility(View.GONE);
            // The finished state is checked before running, so the results screen wins until the
            // OK button clears the flag.
            if (activity.getShredFilesService().isFinished()) {
                // show finished screen
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
                long wipedBytes = prefs.getLong(ShredFilesService.PREFERENCE_SHRED_FINISHED_WIPED, 0);
                long duration = prefs.getLong(ShredFilesService.PREFERENCE_SHRED_FINISHED_DURATION, 0);

                float mbs = prefs.getFloat(ShredFilesService.PREFERENCE_SHRED_FINISHED_MBS, 0);
                int numFiles = prefs.getInt(ShredFilesService.PREFERENCE_SHRED_FINISHED_NUMFILES, 0);
                // Errors default to an empty JSON array, which leaves the error label and list
                // hidden.
                String errorsString = prefs.getString(ShredFilesService.PREFERENCE_SHRED_FINISHED_ERRORS, "[]");
                activity.findViewById(R.id.shredProgress_errorLabel).setVisibility(View.GONE);
                activity.findViewById(R.id.shredProgress_errorsScrollview).setVisibility(View.GONE);
                // show result
                try {
                    // Each error is an object with "uri" and "message". The row shows the
                    // document's display name rather than the raw URI.
                    JSONArray errors = new JSONArray(errorsString);
                    if (errors.length() > 0) {
                        TextView errorLabel = (TextView) activity.findViewById(R.id.shredProgress_errorLabel);
                        errorLabel.setText(getString(R.string.shredProgress_errors, errors.length()));
                        LayoutInflater inflater = LayoutInflater.from(activity);

                        // Show the error label and container if any errors were shown
                        activity.findViewById(R.id.shredProgress_errorLabel).setVisibility(View.VISIBLE);
                        activity.findViewById(R.id.shredProgress_errorsScrollview).setVisibility(View.VISIBLE);

                        LinearLayout container = (LinearLayout) activity.findViewById(R.id.shredProgress_errorsList);
                        // Old rows are removed first, so repeated updateUI calls do not stack
                        // duplicate error entries.
                        container.removeAllViews();
                        for (int i = 0; i < errors.length(); i++) {
                            JSONObject error = (JSONObject) errors.get(i);
                            Uri uri = Uri.parse((String) error.get("uri"));
                            DocumentFile df = DocumentFile.fromSingleUri(getContext(), uri);
                            View v = inflater.inflate(R.layout.layout_error, container, false);
                            TextView path = (TextView) v.findViewById(R.id.errorPath);
                            TextView message = (TextView) v.findViewById(R.id.errorMessage);
                            path.setText(df.getName());
                            message.setText((String) error.get("message"));
                            container.addView(v);
                        }
                    }
                } catch (JSONException e) {
                    // A malformed error string is only logged, and the result line below is still
                    // filled in.
                    Log.e(getClass().getName(), "Can't create error JSON", e);
                }
                TextView result = (TextView) activity.findViewById(R.id.shredProgress_result);
                // The result line combines file count, wiped size, formatted duration and the
                // stored throughput value.
                result.setText(getResources().getString(R.string.shredProgress_result, numFiles, Tools.sizeInfo(wipedBytes), Tools.getTimeInfo(activity, duration), mbs));
                activity.findViewById(R.id.shred_finished).setVisibility(View.VISIBLE);
            } else if (activity.getShredFilesService().isRunning()) {
                activity.findViewById(R.id.shred_progress).setVisibility(View.VISIBLE);
                activity.triggerProgressUpdater(2000);
            } else { // Default status
                // show selection screen
                activity.findViewById(R.id.shred_selection).setVisibility(View.VISIBLE);
                TextView methodLabel = (TextView) activity.findViewById(R.id.shred_method_equivalent);
                // The method label and start button appear only when something is selected; an
                // empty selection shows just the picker panel.
                if (activity.getSelectedUriStrings().length > 0) {
                    methodLabel.setText(getString(R.string.general_method_equivalent, Tools.getMethodEquivalentName(activity, intensity)));
                    methodLabel.setVisibility(View.VISIBLE);
                    activity.findViewById(R.id.shred_start).setVisibility(View.VISIBLE);
                } else {
                    methodLabel.setVisibility(View.GONE);
                }
            }
        }

    }


    /**
     * Duplicate check used by both pickers and the directory walk, so the same URI is never added
     * twice.
     */
    private boolean uriAlreadyAdded(Uri checkUri) {
        return activity.selectedFilesContains(checkUri);
    }

    /**
     * Each call starts a new task on the current fragment, and every task shares the single
     * cancelAdding flag.
     */
    public void addFilesRecursivelyAsync(DocumentFile dir) {
        AddRecursivelyAsyncTask task = new AddRecursivelyAsyncTask(dir);
        task.execute();
    }

    /**
     * Takes no parameters, publishes one Uri per added file and returns nothing.
     */
    class AddRecursivelyAsyncTask extends AsyncTask<Void, Uri, Void> {
        DocumentFile rootDir;
        /**
         * Remembers tree URIs already listed, so a directory reached twice is not walked again.
         */
        List<Uri> directoryVisited = new ArrayList<Uri>();

        public AddRecursivelyAsyncTask(DocumentFile dir) {
            this.rootDir = dir;
        }


        /**
         * The walk is depth-first. Cancellation is checked only on entering a directory, so after
         * cancel the current directory's remaining files are still added, but no further
         * subdirectory is listed.
         */
        void addFilesRecursively(DocumentFile dir) {
            if (cancelAdding) return;
            if (directoryVisited.contains(dir.getUri())) return;
            directoryVisited.add(dir.getUri());
            DocumentFile[] files = dir.listFiles();

            for (DocumentFile df : files) {
                Uri uri = df.getUri();
                if (df.isDirectory()) {
                    addFilesRecursively(df);
                } else {
                    // Virtual documents, null URIs and already selected files are skipped. Each
                    // accepted file is added immediately and reported so the summary grows live.
                    if (!df.isVirtual() && uri != null && !uriAlreadyAdded(uri)) {
                        activity.addSelectedFile(uri);
                        publishProgress(uri);
                    }
                }
            }
        }


        /**
         * Runs on the UI thread before the walk and disables every selection and action button, so
         * the selection cannot change under the walk.
         */
        protected void onPreExecute() {
            activity.findViewById(R.id.shred_adding_progress).setVisibility(View.VISIBLE);
            activity.findViewById(R.id.shred_button_cancelAdding).setVisibility(View.VISIBLE);
            activity.findViewById(R.id.shred_button_select).setEnabled(false);
            activity.findViewById(R.id.shred_button_select).setClickable(false);
            activity.findViewById(R.id.shred_button_directory).setEnabled(false);
            activity.findViewById(R.id.shred_button_directory).setClickable(false);
            activity.findViewById(R.id.shred_button_start).setEnabled(false);
            activity.findViewById(R.id.shred_button_start).setClickable(false);
            activity.findViewById(R.id.shred_button_reset).setEnabled(false);
            activity.findViewById(R.id.shred_button_reset).setClickable(false);
        }

        /**
         * Re-enables the buttons but does not call updateUI, so panel visibility stays as it was.
         */
        protected void onPostExecute(Void nothing) {
            if (activity != null) {
                activity.findViewById(R.id.shred_adding_progress).setVisibility(View.GONE);
                activity.findViewById(R.id.shred_button_cancelAdding).setVisibility(View.GONE);
                activity.findViewById(R.id.shred_button_select).setEnabled(true);
                activity.findViewById(R.id.shred_button_select).setClickable(true);
                activity.findViewById(R.id.shred_button_directory).setEnabled(true);
                activity.findViewById(R.id.shred_button_directory).setClickable(true);
                activity.findViewById(R.id.shred_button_start).setEnabled(true);
                activity.findViewById(R.id.shred_button_start).setClickable(true);
                activity.findViewById(R.id.shred_button_reset).setEnabled(true);
                activity.findViewById(R.id.shred_button_reset).setClickable(true);
            }
        }

        /**
         * Runs on the UI thread once per published URI and refreshes the count and size text.
         */
        protected void onProgressUpdate(Uri... values) {
            if (values != null && values.length > 0 && values[0] != null) {
                updateSummary();
            }
        }

        @Override
        protected Void doInBackground(Void... nothing) {
            // Cleared here so that a cancel from an earlier walk does not stop this one at once.
            cancelAdding = false;
            addFilesRecursively(rootDir);
            return null;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode,
                                 Intent resultData) {
        super.onActivityResult(requestCode, resultCode, resultData);
        // A tree URI is wrapped as a DocumentFile and walked asynchronously. The updateUI at the
        // end runs before that walk finishes.
        if (requestCode == OPEN_DIRECTORY_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            Uri directoryUri = null;
            if (resultData != null) {
                directoryUri = resultData.getData();
                if (directoryUri != null) {
                    final DocumentFile pickedDir = DocumentFile.fromTreeUri(getContext(), directoryUri);
                    addFilesRecursivelyAsync(pickedDir);
                }
            }
        } else if (requestCode == OPEN_FILES_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            // The result data contains a URI for the document or directory that
            // the user selected.
            if (resultData != null) {
                // getData is checked first, so when it is set any ClipData is ignored. Multiple
                // picks arrive with getData null and every clip item is added.
                if (resultData.getData() != null) {
                    Uri uri = resultData.getData();
                    if (uri != null && !uriAlreadyAdded(uri)) {
                        activity.addSelectedFile(uri);
                    }
                } else if (resultData.getClipData() != null) {
                    ClipData data = resultData.getClipData();
                    if (data != null) {
                        for (int i = 0; i < data.getItemCount(); i++) {
                            ClipData.Item item = data.getItemAt(i);
                            Uri uri = item.getUri();
                            if (uri != null && !uriAlreadyAdded(uri)) {
                                activity.addSelectedFile(uri);
                            }
                        }
                    }
                }
            }
        }
        // Runs for every result, including cancelled pickers, so the summary and start button
        // reflect the current selection.
        updateUI();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Tabs can stay created while hidden, so the UI is refreshed whenever this tab becomes
        // visible.
        if (isVisibleToUser) {
            updateUI();
        }
    }

    private String getFileSizeInfo() {
        // Formats the byte total from getFilesSize for the summary strings.
        return Tools.sizeInfo(getFilesSize());
    }

    private long getFilesSize() {
        // The selection's byte total comes from the activity. startShred multiplies it by
        // intensity.
        return activity.getSelectedFilesSize();
    }


}
