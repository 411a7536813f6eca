/*
 * Hosts the five tabs, binds the wipe and shred services, and keeps the list of content URIs
 * chosen for shredding together with their total size. Files arrive through ACTION_SEND or
 * ACTION_SEND_MULTIPLE intents, through addSelectedFile, or from saved instance state. Shared
 * files are checked for access; if that fails, the user is asked to grant a storage root through
 * the document tree picker. Services are bound in onResume and unbound in onPause, and a broadcast
 * is sent once both binders have arrived. Progress polling goes through one static
 * AsyncProgressUpdater, replaced on each triggerProgressUpdater call, and interstitial ads are
 * loaded in onCreate and reloaded before being shown.
 */
package com.jallarix.android.androshredder;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.support.annotation.NonNull;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.provider.DocumentFile;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class MainActivity extends AppCompatActivity implements ServiceConnection {
    public static final String PREFERENCE_WELCOME_INFO_READ = "welcomeInfoRead";
    /**
     * Index of a tab to open; only values above 0 are applied, so TAB_INFO (0) or the -1 default
     * leave the first page shown.
     */
    public static final String EXTRA_OPEN_TAB = "opentab";
    /**
     * Sent from onServiceConnected once both services are bound.
     */
    public static String BROADCAST_ACTION_SERVICES_CONNECTED = "com.jallarix.android.androshredder.BROADCAST_ACTION_SERVICES_CONNECTED";
    /**
     * These indices are the positions SectionsPagerAdapter.getItem maps to fragments.
     */
    public static final int TAB_INFO = 0;
    public static final int TAB_WIPE = 1;
    public static final int TAB_SHRED = 2;
    public static final int TAB_SEARCH = 3;
    public static final int TAB_SCHEDULE = 4;

    /**
     * Guarded by synchronizing on the list itself; selectedFilesSize is changed under the same
     * lock so both stay consistent.
     */
    private List<Uri> selectedFilesToShred = new ArrayList<>();
    /**
     * Running sum of DocumentFile lengths of added entries; set to 0 only by clearSelectedFiles
     * and otherwise restored from saved state.
     */
    private long selectedFilesSize;

    private WipeStorageService wipeStorageService;
    private ShredFilesService shredFilesService;
    /**
     * Static, so one updater is shared by every instance of this activity, e.g. across a
     * recreation; triggerProgressUpdater replaces it.
     */
    private static AsyncProgressUpdater asyncProgressUpdater = null;

    private InterstitialAd wipeFinishedAd;
    private InterstitialAd shredFinishedAd;

    /**
     * Request code for the runtime permission prompt raised by verifyStoragePermissions.
     */
    private static final int REQUEST_EXTERNAL_STORAGE = 99;
    private static String[] PERMISSIONS_STORAGE = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.MANAGE_DOCUMENTS
    };

    /**
     * Request code matched in onActivityResult for the document tree picker opened by
     * askForShredPermission.
     */
    private static final int ADD_DIRECTORY_PERMISSION_REQUEST_CODE = 123;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The ads SDK is initialized before the InterstitialAd objects below are created and
        // loaded.
        MobileAds.initialize(this, "YOUR_ADMOB_APP_ID");

        setContentView(R.layout.activity_main);
        // Pager and tabs are wired before the intent is handled, because selecting a tab below
        // needs the TabLayout.
        SectionsPagerAdapter mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());
        ViewPager mViewPager = (ViewPager) findViewById(R.id.container);
        mViewPager.setAdapter(mSectionsPagerAdapter);

        TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs);
        mViewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        tabLayout.addOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(mViewPager));


        // Runs on every creation; the prompt appears only while write permission is missing.
        verifyStoragePermissions();

        // The URI strings and their size total survive recreation, as saved in
        // onSaveInstanceState under "uris" and "size".
        if (savedInstanceState != null) {
            String[] uriStrings = savedInstanceState.getStringArray("uris");
            selectedFilesToShred.clear();
            if (uriStrings != null) {
                for (String uriString : uriStrings) {
                    selectedFilesToShred.add(Uri.parse(uriString));
                }
            }
            // getLong yields 0 when "size" is absent from the bundle.
            selectedFilesSize = savedInstanceState.getLong("size");
        }

        if (getIntent() != null) {
            Intent intent = getIntent();
            // -1 when the extra is missing, so no tab is selected.
            int tabToOpen = intent.getIntExtra(EXTRA_OPEN_TAB, -1);
            if (tabToOpen > 0) {
                TabLayout.Tab tab = tabLayout.getTabAt(tabToOpen);
                if (tab != null) {
                    tab.select();
                }
            }

            String action = intent.getAction();
            // A single shared file: a failed add opens the permission dialog, and the shred tab is
            // selected either way.
            if (Intent.ACTION_SEND.equals(action)) {
                Uri uri = (Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM);
                if (uri != null) {
                    boolean successfullyAdded = addThisOrAlternateUri(uri);
                    if (!successfullyAdded) {
                        askForShredPermission(this);
                    }
                }
                TabLayout.Tab tab = tabLayout.getTabAt(TAB_SHRED);
                tab.select();
            }

            if (Intent.ACTION_SEND_MULTIPLE.equals(action)) {
                ArrayList<Uri> uriList = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
                if (uriList != null) {
                    boolean successfullyAdded = true;
                    for (Uri uri : uriList) {
                        synchronized (selectedFilesToShred) {
                            // Every URI is tried; one that fails still asks for permission.
                            successfullyAdded = addThisOrAlternateUri(uri) && successfullyAdded;
                        }
                    }
                    if (!successfullyAdded) {
                        askForShredPermission(this);
                    }
                }
                TabLayout.Tab tab = tabLayout.getTabAt(TAB_SHRED);
                tab.select();
            }
        }

        // Both ads are requested up front so one can be ready when a wipe or shred finishes.
        wipeFinishedAd = new InterstitialAd(this);
        wipeFinishedAd.setAdUnitId("YOUR_WIPE_FINISHED_AD_UNIT_ID");
        AdRequest request = new AdRequest.Builder().build();
        wipeFinishedAd.loadAd(request);

        shredFinishedAd = new InterstitialAd(this);
        shredFinishedAd.setAdUnitId("YOUR_SHRED_FINISHED_AD_UNIT_ID");
        request = new AdRequest.Builder().build();
        shredFinishedAd.loadAd(request);
    }

    /**
     * Shows an error popup whose button opens the document tree picker; the chosen tree comes back
     * in onActivityResult with ADD_DIRECTORY_PERMISSION_REQUEST_CODE. If no app handles the
     * picker, a not-supported message is shown instead.
     */
    private void askForShredPermission(Activity activity) {
        Tools.popupMessage(this,
                getString(R.string.general_error),
                getString(R.string.shred_error_add_permission),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                        // Only one tree is chosen per request.
                        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);
                        try {
                            startActivityForResult(intent, ADD_DIRECTORY_PERMISSION_REQUEST_CODE);
                        } catch (ActivityNotFoundException e) {
                            Tools.popupMessage(activity,
                                    getString(R.string.general_error),
                                    getString(R.string.general_error_notSupported),
                                    null);
                        }
                    }
                });
    }

    /**
     * This method makes sure that the file specified by the URI can successfully be opened and subsequently be listed as
     * being available for shred process.
     * @param uri the URI of the file to be included.
     * @return true in case the URI (or derived alternate URI) was successfully added.
     */
    private boolean addThisOrAlternateUri(Uri uri) {
        boolean result = true;
        ParcelFileDescriptor pfd;
        // The whole check runs under the list lock, so list entries and the size total change
        // together.
        synchronized (selectedFilesToShred) {
            DocumentFile df = DocumentFile.fromSingleUri(this, uri);
            // First try: if the URI opens directly, it is added unchanged in the else branch
            // below.
            pfd = Tools.openParcelFileDescriptor(this, uri);
            if (pfd == null) {
                result = false;
                try {
                    // Second try: resolve a file path for the URI and accept it when that file is
                    // writable.
                    String filePath = Tools.getFilePath(this, uri);
                    if ((filePath != null) && (new File(filePath).canWrite())) {
                        selectedFilesToShred.add(uri);
                        df = DocumentFile.fromSingleUri(this, uri);
                        selectedFilesSize += df.length();
                        result = true;
                    } else if ((filePath != null) && (filePath.startsWith("/storage/"))) {
                        //Uri stripped from /storage/nnnn-1234/ ... => content://com.android.externalstorage.documents/tree/nnnn-1234%3A/document/nnnn-1234%3A...
                        String alternateUriString = filePath.substring("/storage/".length());
                        // Turns 'A981-138D/Music/a.mp3' into 'A981-138D:Music/a.mp3', the volume
                        // id followed by the path inside that volume.
                        if (alternateUriString.indexOf("/") >= 0) {
                            alternateUriString = alternateUriString.replaceFirst("/", ":");
                        }

                        String storageName = "";
                        // indexOf > 0 requires a non-empty volume id before the colon; otherwise
                        // storageName stays empty.
                        if (alternateUriString.indexOf(':') > 0) {
                            storageName = alternateUriString.substring(0, alternateUriString.indexOf(':'));
                        }
                        // ':' encodes to %3A, '/' to %2F and a space to %20, giving
                        // '.../tree/A981-138D%3A/document/A981-138D%3AMusic%2Fa.mp3'.
                        alternateUriString = URLEncoder.encode(alternateUriString, "UTF-8").replace("+", "%20");
                        // The tree segment names the volume root, which matches the root directory
                        // that onActivityResult requires the user to pick.
                        Uri alternateUri = Uri.parse("content://com.android.externalstorage.documents/tree/" + storageName + "%3A" + "/document/" + alternateUriString);

                        // The alternate URI is added and its size counted before it is tested
                        // below.
                        selectedFilesToShred.add(alternateUri);
                        df = DocumentFile.fromSingleUri(this, uri);
                        selectedFilesSize += df.length();

                        // Third try: open the alternate URI; if that fails, accept it only when
                        // its resolved file path is writable.
                        pfd = Tools.openParcelFileDescriptor(this, alternateUri);
                        if (pfd == null) {
                            result = false;
                            filePath = Tools.getFilePath(this, alternateUri);
                            if ((filePath != null) && new File(filePath).canWrite()) {
                                result = true;
                            }
                        } else {
                            result = true;
                            try {
                                pfd.close();
                            } catch (IOException e) {
                                // Not important
                            }
                        }
                    }
                } catch (UnsupportedEncodingException e) {
                    result = false;
                }
            } else {
                // The descriptor only tested access, so it is closed before the URI is stored.
                try {
                    pfd.close();
                } catch (Exception e) {
                }
                selectedFilesToShred.add(uri);
                df = DocumentFile.fromSingleUri(this, uri);
                selectedFilesSize += df.length();
            }
        }
        return result;
    }

    private Uri getAlternateUri(Uri uri) {
        Uri alternateUri = null;
        String alternateUriString = uri.toString();

        if (alternateUriString.indexOf("/storage/") > 0) {
            //Uri stripped from ...../storage/nnnn-1234/xyz => content://com.android.externalstorage.documents/document/nnnn-1234%3Axyz
            alternateUriString = alternateUriString.substring(alternateUriString.indexOf("/storage/") + "/storage/".length());
            if (alternateUriString.indexOf("/") >= 0) {
                alternateUriString = alternateUriString.replaceFirst("/", ":");
            }
            try {
                alternateUriString = URLEncoder.encode(alternateUriString, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                // Not important
            }
            alternateUri = Uri.parse("content://com.android.externalstorage.documents/document/" + alternateUriString);
        }
        return alternateUri;
    }

    public void showWipeFinishedInterstitialAd() {
        AdRequest request = new AdRequest.Builder().build();
        wipeFinishedAd.loadAd(request);
        wipeFinishedAd.show();
    }

    public void showShredFinishedInterstitialAd() {
        AdRequest request = new AdRequest.Builder().build();
        shredFinishedAd.loadAd(request);
        shredFinishedAd.show();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Always call the superclass so it can save the view hierarchy state
        super.onSaveInstanceState(savedInstanceState);
        // Stored as strings, since onCreate rebuilds the list by passing each entry to Uri.parse.
        savedInstanceState.putStringArray("uris", getSelectedUriStrings());
        savedInstanceState.putLong("size", selectedFilesSize);
    }

    public void verifyStoragePermissions() {
        // Check if we have write permission
        int permissionWrite = ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionWrite != PackageManager.PERMISSION_GRANTED) {
            // We do not have permission. Ask user for permission. This will bring up a permission dialog.
            ActivityCompat.requestPermissions(
                    this,
                    PERMISSIONS_STORAGE,
                    REQUEST_EXTERNAL_STORAGE
            );
        }
    }

    /**
     * Both services bind with this same ServiceConnection, so onServiceConnected runs once per
     * service and tells them apart by binder type.
     */
    @Override
    public void onResume() {
        super.onResume();
        Intent startIntentWipe = new Intent(this, WipeStorageService.class);
        bindService(startIntentWipe, this, BIND_AUTO_CREATE);

        Intent startIntentShred = new Intent(this, ShredFilesService.class);
        bindService(startIntentShred, this, BIND_AUTO_CREATE);
    }

    @Override
    public void onPause() {
        super.onPause();
        unbindService(this);
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // Either binder may arrive first; the broadcast goes out only after the second one has set
        // its field.
        if (service instanceof WipeStorageService.MyBinder) {
            WipeStorageService.MyBinder myBinder = (WipeStorageService.MyBinder) service;
            wipeStorageService = myBinder.getService();
        }
        if (service instanceof ShredFilesService.MyBinder) {
            ShredFilesService.MyBinder myBinder = (ShredFilesService.MyBinder) service;
            shredFilesService = myBinder.getService();
        }
        if ((wipeStorageService != null) && (shredFilesService != null)) {
            Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_ACTION_SERVICES_CONNECTED);
            sendBroadcast(broadcast);
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // Both references are cleared even if only one service went away, so allServicesAttached
        // becomes false and the updater loop ends.
        wipeStorageService = null;
        shredFilesService = null;
    }

    public WipeStorageService getWipeStorageService() {
        return wipeStorageService;
    }


    public ShredFilesService getShredFilesService() {
        return shredFilesService;
    }


    /**
     * True only after onServiceConnected has run for both services and before any disconnect.
     */
    public boolean allServicesAttached() {
        return (getWipeStorageService() != null) && (getShredFilesService() != null);
    }

    public boolean oneOrMoreServicesRunning() {
        return allServicesAttached() && (getWipeStorageService().isRunning() || getShredFilesService().isRunning());
    }

    /**
     * The old updater only gets a cancel flag, so it may publish one last update after the new one
     * has started.
     */
    public synchronized void triggerProgressUpdater(long initialWaitMilliseconds) {
        // Cancel progress updater if active
        if ((asyncProgressUpdater != null) && asyncProgressUpdater.isRunning() ) {
            asyncProgressUpdater.cancel();
        }
        // Create a new progress updater
        asyncProgressUpdater = new AsyncProgressUpdater(this);
        // An AsyncTask can be executed only once, hence a new instance on each trigger.
        asyncProgressUpdater.execute(initialWaitMilliseconds);
    }

    @NonNull
    public String[] getSelectedUriStrings() {
        // Builds a new array under the lock, so later changes to the list do not affect the
        // result.
        synchronized (selectedFilesToShred) {
            String[] uris = new String[selectedFilesToShred.size()];
            for (int i = 0; i < selectedFilesToShred.size(); i++) {
                uris[i] = selectedFilesToShred.get(i).toString();
            }
            return uris;
        }
    }


    /**
     * Add the URI of a file that has just been selected in "Select files"
     * @param uri
     */
    public void addSelectedFile(Uri uri) {
        synchronized (selectedFilesToShred) {
            try {
                DocumentFile df = DocumentFile.fromSingleUri(this, uri);
                // A URI whose document does not exist is not added, and any exception during the
                // check is swallowed.
                if (df != null && df.exists()) {
                    selectedFilesToShred.add(uri);
                    selectedFilesSize += df.length();
                }
            } catch (Exception e) {
                // Not important too much
            }
        }
    }

    public void clearSelectedFiles() {
        synchronized (selectedFilesToShred) {
            selectedFilesToShred.clear();
            selectedFilesSize = 0;
        }
    }

    /**
     * Uri equality compares the string form, so the same file reached through a different URI form
     * counts as absent.
     */
    public boolean selectedFilesContains(Uri uri) {
        synchronized (selectedFilesToShred) {
            return selectedFilesToShred.contains(uri);
        }
    }

    public long getSelectedFilesSize() {
        synchronized (selectedFilesToShred) {
            return selectedFilesSize;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        super.onActivityResult(requestCode, resultCode, resultData);
        // Only a successful tree picker result is handled; cancelling the picker does nothing.
        if (requestCode == ADD_DIRECTORY_PERMISSION_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            if (resultData != null && resultData.getData() != null) {
                // Get Uri from Storage Access Framework.
                Uri directoryUri = resultData.getData();

                // Persist access permission.
                if (directoryUri != null) {
                    // Keeps only the read and write grant bits from the result flags before
                    // persisting the permission.
                    final int takeFlags = resultData.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    getContentResolver().takePersistableUriPermission(directoryUri, takeFlags);

                    // A volume root tree URI ends with the encoded colon, e.g.
                    // '.../tree/A981-138D%3A'; a subfolder adds a path after it. The grant is
                    // already persisted at this point even when the user is asked again.
                    if (!directoryUri.toString().endsWith("%3A")) {
                        // The user selected a directory which is not the root. Ask again.
                        final Activity activity = this;
                        Tools.popupMessage(this,
                                getString(R.string.general_error),
                                getString(R.string.shred_error_not_root_directory),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        askForShredPermission(activity);
                                    }
                                });
                    }
                }
            }
        }
    }


    /**
     * Creates each tab fragment on demand by position; positions outside 0..4 give null, and
     * getCount keeps the pager within that range.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            BaseFragment result;

            switch (position) {
                case TAB_INFO:
                    result = new TabInfo();
                    break;

                case TAB_WIPE:
                    result = new TabWipe();
                    break;

                case TAB_SHRED:
                    result = new TabShred();
                    break;

                case TAB_SEARCH:
                    result = new TabSearch();
                    break;

                case TAB_SCHEDULE:
                    result = new TabSchedule();
                    break;

                default:
                    result = null;
                    break;
            }
            return result;
        }

        /**
         * Must equal the number of cases handled in getItem.
         */
        @Override
        public int getCount() {
            // Show 5 total pages.
            return 5;
        }

    }

}
