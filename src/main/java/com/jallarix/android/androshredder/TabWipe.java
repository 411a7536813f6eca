/*
 * Lists the device's storage volumes with their total and free space, lets the user choose a wipe
 * intensity, and starts a wipe of the tapped volume through WipeStorageService. The screen has
 * three panels: selection, progress and finished. updateUI hides all three, rebuilds the volume
 * list, then shows at most one panel, chosen from the service's state once all services are
 * attached. One broadcast receiver drives these refreshes; it is registered in onCreateView and
 * unregistered in onDestroyView. The intensity is kept in the activity's private preferences,
 * while the wipe results and flags are read from default shared preferences under
 * WipeStorageService keys.
 */
package com.jallarix.android.androshredder;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import at.grabner.circleprogress.CircleProgressView;

import java.io.File;
import java.security.SecureRandom;
import java.util.List;

public class TabWipe extends BaseFragment {


    public static final String PREF_WIPE_INTENSITY = "wipeIntensity";
    /**
     * 1-based position of the checked intensity radio button. It is loaded from preferences in
     * onCreateView, defaulting to 1, and is passed to the service when a wipe starts.
     */
    private int intensity = 1;

    /**
     * The same receiver instance is registered with two filters below. Every broadcast it gets
     * just triggers a full updateUI.
     */
    private BroadcastReceiver receiverToUpdateUI = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            updateUI();
        }
    };


    /**
     * Key in the default shared preferences. Once it is true, tapping a volume starts the wipe
     * directly, without the information dialog.
     */
    public static final String PREFERENCE_WIPE_INFO_READ = "wipeInfoRead";


    public TabWipe()
    {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View rootView = inflater.inflate(R.layout.tab_wipe, container, false);


        // Disabling the button after asking the service to cancel stops repeated presses.
        // startWipe enables it again for the next wipe.
        rootView.findViewById(R.id.wipeProgress_buttonCancel).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        activity.getWipeStorageService().cancelWipeProcess();
                        view.setClickable(false);
                        view.setEnabled(false);
                    }
                });

        rootView.findViewById(R.id.wipeProgress_buttonOK).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // Clears the finished flag before onResume reruns updateUI, which then
                        // chooses a panel from the service state again.
                        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean(WipeStorageService.PREFERENCE_WIPE_FINISHED_FLAG, false).apply();
                        if (activity.getWipeStorageService() != null)
                            activity.getWipeStorageService().removeNotificationIcon();

                        onResume();

                        // show the interstitial ad only part of the time
                        SecureRandom random = new SecureRandom();
                        // nextInt(10) returns 0 to 9, and only 4 to 9 pass, so the ad appears in
                        // about 6 of 10 confirmations.
                        if (random.nextInt(10) > 3)
                            activity.showWipeFinishedInterstitialAd();

                    }
                });


        // Read before the radio listeners and panels use it. With no stored value it stays 1.
        this.intensity = activity.getPreferences(Context.MODE_PRIVATE).getInt(PREF_WIPE_INTENSITY, 1);


        final RadioGroup intensityGroup = (RadioGroup) rootView.findViewById(R.id.wipe_intensity);
        // Each listener finds its own button's index by identity. For example, tapping the third
        // child sets intensity 3, saves it and refreshes the labels.
        for (int i=0; i<intensityGroup.getChildCount(); i++) {
            final RadioButton rb = (RadioButton) intensityGroup.getChildAt(i);
            rb.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    for (int j=0; j<intensityGroup.getChildCount(); j++ ) {
                        if (intensityGroup.getChildAt(j) != view)
                            continue;
                        intensity = j+1;

                        SharedPreferences sharedPref = activity.getPreferences(Context.MODE_PRIVATE);
                        sharedPref.edit().putInt(PREF_WIPE_INTENSITY, intensity).apply();
                        updateUI();
                        break;
                    }
                }
            });
        }



        // Media broadcasts carry a file URI, so this filter needs the "file" data scheme to match
        // them. A filter with a data scheme does not match intents without data, so the app's own
        // actions go in a separate filter.
        IntentFilter filterStorage = new IntentFilter();
        filterStorage.addAction(Intent.ACTION_MEDIA_MOUNTED);
        filterStorage.addAction(Intent.ACTION_MEDIA_REMOVED);
        filterStorage.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
        filterStorage.addAction(Intent.ACTION_MEDIA_EJECT);
        filterStorage.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        filterStorage.addDataScheme("file");
        activity.registerReceiver(receiverToUpdateUI, filterStorage);

        IntentFilter filter = new IntentFilter();
        filter.addAction(WipeStorageService.BROADCAST_ACTION_WIPE_COMPLETE);
        filter.addAction(MainActivity.BROADCAST_ACTION_SERVICES_CONNECTED);
        activity.registerReceiver(receiverToUpdateUI, filter);


        return rootView;
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        // Unregistering removes both filter registrations made in onCreateView.
        activity.unregisterReceiver(receiverToUpdateUI);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        activity.triggerProgressUpdater(0);
        updateUI();
    }


    /**
     * Stats the directory before inflating anything. If that fails, the error is logged and the
     * volume simply gets no row. The bar shows used space in percent: with total 1000 and free
     * 250, it is 100 - 25 = 75.
     */
    private void showDevice(ViewGroup container, final String name, final File storeDir)
    {
        long total,free;
        try {

            StatFs stat = new StatFs(storeDir.getPath());
            total = stat.getTotalBytes();
            free = stat.getAvailableBytes();
        } catch (Throwable t) {
            Log.e(getClass().getName(), "Can't stat file "+storeDir.getPath(), t);
            return;
        }

        LayoutInflater inflater = LayoutInflater.from(activity);
        View v =inflater.inflate(R.layout.layout_device_info, container, false);

        TextView device_label1 = (TextView) v.findViewById(R.id.deviceInfoLabel1);
        TextView device_label2 = (TextView) v.findViewById(R.id.deviceInfoLabel2);
        ProgressBar progress = (ProgressBar) v.findViewById(R.id.deviceInfoProgress);


        device_label1.setText(name);
        device_label2.setText(getString(R.string.wipe_deviceInfo, Tools.sizeInfo(total),Tools.sizeInfo(free)));
        progress.setProgress(100 - (int)(100L*free/total));

        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The info dialog is shown only until the user ticks its skip box once. After
                // that, the wipe starts straight from the tap.
                boolean skipInfo = PreferenceManager.getDefaultSharedPreferences(activity).getBoolean(PREFERENCE_WIPE_INFO_READ, false);

                if (!skipInfo) {
                    Tools.confirmCheckboxDialog(activity, getString(R.string.general_info), getString(R.string.wipe_information),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int button) {

                                // The checkbox is looked up inside the shown dialog and may be
                                // absent. Only a checked box stores the skip flag, and this
                                // listener then starts the wipe either way.
                                CheckBox skipCB = (CheckBox)((AlertDialog)dialog).findViewById(R.id.dialog_skip);
                                if (skipCB != null && skipCB.isChecked()) {
                                    PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean(PREFERENCE_WIPE_INFO_READ, true).apply();
                                }
                                dialog.dismiss();
                                startWipe(name, storeDir);
                            }
                        });
                } else {
                    startWipe(name, storeDir);
                }
            }
        });

        container.addView(v);
    }

    /**
     * Resets the progress panel for the chosen volume and switches to it. It then starts the
     * service with the name, absolute path and current intensity.
     */
    private void startWipe(String name, File storeDir)  {
        Button cancelButton = (Button)activity.findViewById(R.id.wipeProgress_buttonCancel);
        cancelButton.setClickable(true);
        cancelButton.setEnabled(true);

        TextView label1 =(TextView) activity.findViewById(R.id.wipeProgress_label1);
        TextView label2 =(TextView) activity.findViewById(R.id.wipeProgress_label2);
        CircleProgressView
                circleView = (CircleProgressView) activity.findViewById(R.id.wipeProgress_circleView);
        circleView.setValue(0);
        label1.setText(getString(R.string.wipeProgress_label1,name));
        label2.setText(getString(R.string.wipeProgress_initialize));

        // The panels switch at once, without waiting for the service; later updateUI calls choose
        // the panel from the service state.
        activity.findViewById(R.id.wipe_selection).setVisibility(View.GONE);
        activity.findViewById(R.id.wipe_progress).setVisibility(View.VISIBLE);

        Intent intent = new Intent(activity, WipeStorageService.class);
        intent.putExtra(WipeStorageService.PARAM_NAME, name);
        intent.putExtra(WipeStorageService.PARAM_PATH, storeDir.getAbsolutePath());
        intent.putExtra(WipeStorageService.PARAM_INTENSITY, this.intensity);
        activity.startService(intent);

        activity.triggerProgressUpdater(2000);
    }

    @Override
    protected void updateUI()
    {
        // Does nothing when the fragment has no activity or the tab layout is not inflated, such
        // as when a broadcast arrives before the view exists.
        if (activity == null)
            return;
        View container = activity.findViewById(R.id.wipe_container);
        if (container == null)
            return;

        // All panels start hidden. If the services are not all attached yet, they stay hidden, and
        // only the volume list is refreshed.
        activity.findViewById(R.id.wipe_selection).setVisibility(View.GONE);
        activity.findViewById(R.id.wipe_progress).setVisibility(View.GONE);
        activity.findViewById(R.id.wipe_finished).setVisibility(View.GONE);

        final LinearLayout deviceList = (LinearLayout) activity.findViewById(R.id.wipe_linearLayout);
        updateDeviceList(deviceList);


        if (activity.allServicesAttached()) {
            // Finished is checked before running, so a completed wipe shows its results even if
            // the service also reports running.
            if (activity.getWipeStorageService().isFinished()) {

                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);

                // Missing values fall back to 0 or "?", so the result text can still be built.
                long wipedBytes = prefs.getLong(WipeStorageService.PREFERENCE_WIPE_FINISHED_WIPED, 0);
                String name = prefs.getString(WipeStorageService.PREFERENCE_WIPE_FINISHED_NAME, "?");
                long duration = prefs.getLong(WipeStorageService.PREFERENCE_WIPE_FINISHED_DURATION, 0);
                float mbs = prefs.getFloat(WipeStorageService.PREFERENCE_WIPE_FINISHED_MBS, 0.0f);

                TextView result = (TextView) activity.findViewById(R.id.wipeProgress_result);
                result.setText(getResources().getString(R.string.wipeProgress_result, Tools.sizeInfo(wipedBytes), name, Tools.getTimeInfo(activity, duration), mbs));

                activity.findViewById(R.id.wipe_finished).setVisibility(View.VISIBLE);
            } else if (activity.getWipeStorageService().isRunning()) {
                activity.findViewById(R.id.wipe_progress).setVisibility(View.VISIBLE);
                activity.triggerProgressUpdater(0);
            } else {


                // Idle state: shows the selection panel with the current intensity and its
                // method-equivalent name.
                TextView intensityLabel = (TextView) activity.findViewById(R.id.wipe_intensity_label);
                intensityLabel.setText(getString(R.string.shred_intensity_label, this.intensity));

                activity.findViewById(R.id.wipe_selection).setVisibility(View.VISIBLE);

                TextView methodLabel = (TextView) activity.findViewById(R.id.wipe_method_equivalent);
                methodLabel.setText(getString(R.string.general_method_equivalent, Tools.getMethodEquivalentName(activity, this.intensity)));


                final RadioGroup intensityGroup = (RadioGroup) activity.findViewById(R.id.wipe_intensity);
                // Brings the radio checks in line with intensity. For example, intensity 2 leaves
                // only the second child checked.
                for (int i=0; i<intensityGroup.getChildCount(); i++) {
                    final RadioButton rb = (RadioButton) intensityGroup.getChildAt(i);
                    if (this.intensity == (i+1))
                        rb.setChecked(true);
                    else
                        rb.setChecked(false);

                }


            }
        }
    }

    private void updateDeviceList(LinearLayout deviceList) {
        // Clearing first stops repeated updateUI calls from adding duplicate rows.
        deviceList.removeAllViews();

        final List<DeviceInfo> devices = DeviceInfo.getWipeDevices(activity);


        for (DeviceInfo di : devices)  {
            showDevice(deviceList, di.name, di.f);
        }

    }
}
