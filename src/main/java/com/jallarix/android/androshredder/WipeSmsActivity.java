/*
 * Lets the user choose how many dummy SMS messages to write per pass and how many passes to run,
 * then fills and empties the SMS store again and again in a background task. The start button
 * first asks to make this app the default SMS app through startActivityForResult, and wipe() runs
 * only after a RESULT_OK reply in onActivityResult. Each pass writes numMessages dummies, then
 * deletes them by their sender marker, and a dialog shows the progress. The previous default SMS
 * package is saved to preferences and is asked back when the wipe finishes, when it is cancelled,
 * or when the user presses Back.
 */
package com.jallarix.android.androshredder;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Telephony;
import android.support.v4.app.NavUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.udojava.androfilepicker.DeviceInfo;

public class WipeSmsActivity extends BaseActivity {
    /**
     * Request code that ties the default-SMS-app prompt to its reply in onActivityResult.
     */
    public static final int SMS_REQUEST_CODE = 9999;
    /**
     * Comes from the launching intent; its total space fills the header text and goes with the
     * start event.
     */
    DeviceInfo device = null;
    /**
     * Messages written per pass, shared by the seekbar listener and the background task; once the
     * bar has been moved it is a multiple of 10.
     */
    int numMessages = 100;
    /**
     * Number of write-then-delete passes; multiplied by numMessages, it sets the progress dialog
     * maximum.
     */
    int numIterations = 10;
    /**
     * Volatile because the UI thread sets it (cancel button, onCancelled) while doInBackground
     * polls it on a worker thread.
     */
    volatile boolean cancelFlag = false;
    /**
     * Package that gets the default SMS role back after the wipe.
     */
    String defaultSmsApp = null;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wipe_sms);
        setupActionBar();

        // The extra must be present: a missing extras bundle throws here, and a missing entry
        // throws at the header text below.
        device = (DeviceInfo) getIntent().getExtras().get("com.jallarix.android.androshredder.extra.DeviceInfo");
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // populate Device Info header
        FrameLayout infoView = (FrameLayout) findViewById(R.id.wipeSmsMethodDeviceInfo);
        Resources res = getResources();

        View rowView = inflater.inflate(R.layout.layout_wipe_row_sms, infoView, false);
        TextView name = (TextView) rowView.findViewById(R.id.deviceNameSms);
        TextView info = (TextView) rowView.findViewById(R.id.deviceInfoSms);

        name.setText(R.string.wipe_sms_label);
        info.setText(String.format(res.getString(R.string.wipe_sms_info), device.getTotalSpace()));

        infoView.addView(rowView);

        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);

        // The preferences are stored as strings and parsed. If only the iterations string fails to
        // parse, numMessages keeps its new value and numIterations stays at 10.
        String numMessagesString = sharedPrefs.getString("pref_sms_messages", "100");
        String numIterationsString = sharedPrefs.getString("pref_sms_iterations", "5");
        try {
            numMessages = Integer.parseInt(numMessagesString);
            numIterations = Integer.parseInt(numIterationsString);
        } catch (Exception ex) {
        }

        SeekBar seekBar = (SeekBar) findViewById(R.id.wipeSmsMethodNumMessagesSeekbar);
        // The bar runs from 0 to 900, and the listener pushes values below 10 back up to 10.
        seekBar.setMax(900);
        seekBar.setProgress(numMessages);

        final TextView seekBarValue = (TextView) findViewById(R.id.wipeSmsMethodNumMessagesLabel);
        seekBarValue.setText(res.getString(R.string.wipe_sms_numMessages) + " " + seekBar.getProgress());
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                Resources res = getResources();
                // Clamps to a minimum of 10; setProgress calls this listener again with 10.
                if (progress < 10) {
                    progress = 10;
                    seekBar.setProgress(progress);
                }
                // Rounds down to a multiple of 10, for example 237 becomes 230. The bar itself
                // still shows 237.
                progress = (progress / 10) * 10;
                numMessages = progress;
                seekBarValue.setText(res.getString(R.string.wipe_sms_numMessages) + " " + progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        SeekBar iterationsSeekBar = (SeekBar) findViewById(R.id.wipeSmsMethodNumIterationsSeekbar);
        iterationsSeekBar.setMax(30);
        iterationsSeekBar.setProgress(numIterations);

        final TextView iterationsSeekBarValue = (TextView) findViewById(R.id.wipeSmsMethodNumIterationsLabel);
        iterationsSeekBarValue.setText(res.getString(R.string.wipe_sms_numIterations) + " " + iterationsSeekBar.getProgress());
        iterationsSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                Resources res = getResources();
                // At least one pass is always run, so 0 is pushed up to 1.
                if (progress < 1) {
                    progress = 1;
                    seekBar.setProgress(progress);
                }
                numIterations = progress;
                iterationsSeekBarValue.setText(res.getString(R.string.wipe_sms_numIterations) + " " + progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });


        findViewById(R.id.wipeSmsMethodStartWipeButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The wipe does not start here; it waits for the user to accept the default-SMS
                // prompt.
                askForDefaultSMSApp();
            }
        });
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void askForDefaultSMSApp() {
        // Remembers the current default so it can be restored later.
        defaultSmsApp = Telephony.Sms.getDefaultSmsPackage(this);

        // If this app is already the default, giving the role back to itself would change nothing,
        // so a fixed fallback package is stored instead.
        if (getPackageName().equals(defaultSmsApp)) {
            defaultSmsApp = "com.android.mms";
        }
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        sharedPref.edit().putString("defaultSmsApp", defaultSmsApp).apply();

        Intent smsIntent = new Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
        smsIntent.putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, getPackageName());
        // The reply arrives in onActivityResult under SMS_REQUEST_CODE.
        startActivityForResult(smsIntent, SMS_REQUEST_CODE);
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void resetDefaultSMSApp() {
        // Clears the preferred-activity defaults kept for this package before asking the system to
        // move the SMS role back.
        getPackageManager().clearPackagePreferredActivities(getPackageName());
        if (getPackageName().equals(defaultSmsApp)) {
            defaultSmsApp = "com.android.mms";
        }
        Intent smsIntent = new Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
        // Asks the system to make the remembered package the default again; the system shows its
        // own prompt for this.
        smsIntent.putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, defaultSmsApp);
        startActivity(smsIntent);
    }


    private void wipe() {
        Tools.sendGAEvent(this, "ui_action", "button_press", "sms_start", device.getTotalSpace());
        final Resources res = getResources();
        final WipeSmsActivity activity = this;
        // doInBackground runs on a worker thread, and the pre, progress, post and cancelled
        // callbacks run on the UI thread.
        AsyncTask<DeviceInfo, SMSWipeProgressInfo, Void> wiper = new AsyncTask<DeviceInfo, SMSWipeProgressInfo, Void>() {
            ProgressDialog pd = null;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // Cleared so that a flag left set by an earlier cancelled run does not stop this
                // run at once.
                cancelFlag = false;
                pd = new ProgressDialog(activity);
                // Back dismisses the dialog without setting cancelFlag. Only the negative button
                // stops the wipe.
                pd.setCancelable(true);
                pd.setCanceledOnTouchOutside(false);
                pd.setIndeterminate(false);
                // For example, 100 messages times 5 passes gives a maximum of 500, which
                // messagesTotalWritten reaches on a full run.
                pd.setMax(numIterations * numMessages);
                pd.setTitle(R.string.wipe_sms_progressTitle);
                pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                pd.setButton(ProgressDialog.BUTTON_NEGATIVE, res.getString(R.string.action_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        cancelFlag = true;
                        // cancel(false) lets the current insert finish. Once doInBackground
                        // returns, onCancelled runs instead of onPostExecute.
                        cancel(false);
                    }
                });
                pd.show();
            }

            @Override
            protected Void doInBackground(DeviceInfo... params) {
                // One progress object is reused for every publishProgress call. onProgressUpdate
                // reads whatever values it holds when it runs, so the dialog may skip counts.
                SMSWipeProgressInfo pi = new SMSWipeProgressInfo();
                pi.iterationCount = 0;
                pi.messageCount = 0;
                pi.messagesTotalWritten = 0;

                // The pass loop checks cancelFlag before each pass, and the message loop checks it
                // after each insert.
                for (int iter = 0; iter < numIterations && !cancelFlag; iter++) {
                    // write messages
                    for (int msg = 0; msg < numMessages; msg++) {
                        try {
                            // Every dummy has the same sender marker and a fixed body;
                            // deleteDummyMessages later matches on that marker.
                            SMSHelper.createDummyMessage(activity, WipeActivity.SMS_URI,
                                    "AndroShredder",
                                    "0000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000");
                            if (cancelFlag) {
                                break;
                            }
                            pi.iterationCount = iter + 1;
                            pi.messageCount = msg + 1;
                            pi.messagesTotalWritten++;
                            publishProgress(pi);
                        } catch (Exception e) {
                            // A failed insert sets cancelFlag, so no further pass begins.
                            cancelFlag = true;
                        }
                    }

                    // The delete runs even when the pass was cut short, so that pass's dummies are
                    // removed unless the delete itself fails.
                    try {
                        // delete messages
                        SMSHelper.deleteDummyMessages(activity, WipeActivity.SMS_URI, "AndroShredder");
                    } catch (Exception e) {
                        cancelFlag = true;
                    }
                }
                return null;
            }

            @Override
            protected void onProgressUpdate(SMSWipeProgressInfo... pi) {
                // The text shows the current pass against the total, while the bar follows the
                // total written across all passes.
                String msg = String.format(res.getString(R.string.wipe_sms_progressMessage),
                        pi[0].iterationCount, numIterations);
                pd.setProgress(pi[0].messagesTotalWritten);
                pd.setMessage(msg);
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                // When the activity is not visible, a notification is posted in addition to the
                // popup.
                if (!isVisible()) {
                    Tools.doNotify(WipeSmsActivity.this.getApplicationContext(), getApplicationContext().getResources().getString(R.string.wipe_complete_title), R.drawable.ic_shred_small);
                }
                // The default SMS app is restored only when the user dismisses the completion
                // popup.
                Tools.popupMessage(WipeSmsActivity.this, getResources().getString(R.string.wipe_complete_title),
                        null, 0, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                    resetDefaultSMSApp();
                                }
                            }
                        });
                pd.dismiss();
            }

            @Override
            protected void onCancelled(Void result) {
                super.onCancelled(result);

                // Setting the flag here also stops the worker loops if the cancel came through a
                // path other than the dialog button.
                cancelFlag = true;

                try {
                    // Removes any dummies left by the unfinished pass; errors are ignored so the
                    // popup still appears.
                    SMSHelper.deleteDummyMessages(activity, WipeActivity.SMS_URI, "AndroShredder");
                } catch (Exception ex) {
                }
                Tools.popupMessage(WipeSmsActivity.this, getResources().getString(R.string.wipe_cancelled_title),
                        null, 0, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                    resetDefaultSMSApp();
                                }
                            }
                        });
                pd.dismiss();
            }
        };

        wiper.execute(device);
    }

    private void setupActionBar() {

        ActionBar ab = getActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                // Handles the action bar Up arrow; other menu items go to the superclass.
                NavUtils.navigateUpFromSameTask(this);
                return result;
        }

        result = super.onOptionsItemSelected(item);
        return result;
    }

    public void onBackPressed() {
        // Asks for the SMS role back before leaving. The Telephony default-SMS calls need KitKat
        // or later, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            resetDefaultSMSApp();
        }
        super.onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a confirmed switch starts the wipe; if the prompt is refused, nothing happens.
        if (requestCode == SMS_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            wipe();
        }
    }

    /**
     * Mutable holder passed from the worker to onProgressUpdate: the current pass (1-based), the
     * message within that pass, and the total written so far.
     */
    protected class SMSWipeProgressInfo {
        int iterationCount;
        int messageCount;
        int messagesTotalWritten;
    }
}
