/*
 * Polls the wipe and shred services from a background thread and pushes their progress into the
 * MainActivity views on the UI thread. doInBackground first sleeps for the optional delay. It then
 * waits in 200 ms steps until the activity reports both services bound. After that it calls
 * publishProgress every 200 ms while either service runs, and once more after the loop so the last
 * state is shown. onProgressUpdate fills the circle view and two labels of each running service's
 * container, if that container is in the current layout. The running and cancel flags let
 * MainActivity.triggerProgressUpdater stop an older updater before starting a new one.
 */
package com.jallarix.android.androshredder;

import android.os.AsyncTask;
import android.widget.LinearLayout;
import android.widget.TextView;

import at.grabner.circleprogress.CircleProgressView;

/**
 * This class is responsible for updating the UI to reflect any changes in the active wipe or shred process.
 */

public class AsyncProgressUpdater extends AsyncTask<Long, String, Void> {
    /**
     * Owns the service references and the views; it is read both on the background thread and on
     * the UI thread.
     */
    MainActivity activity;
    /**
     * Set by onPreExecute and cleared by onPostExecute, so it is true only while one execution is
     * in progress.
     */
    boolean running;
    /**
     * Set by cancel(); the polling loop checks it right after each publish, so it stops within
     * about one 200 ms step.
     */
    boolean cancel;


    public AsyncProgressUpdater(MainActivity activity) {
        this.activity = activity;
        running = false;
        cancel = false;
    }

    /**
     * Runs on the UI thread for each publishProgress call and skips any service that is not
     * running or whose container is not found.
     */
    @Override
    protected void onProgressUpdate(String... values) {
        // Update UI
        WipeStorageService wipeStorageService = activity.getWipeStorageService();
        ShredFilesService shredFilesService = activity.getShredFilesService();

        // Update the user interface showing the progress of the active wiping process.
        if (wipeStorageService.isRunning()) {
            LinearLayout layoutWipe = activity.findViewById( R.id.wipe_container );
            if (layoutWipe != null) {
                CircleProgressView viewWipeProgress = layoutWipe.findViewById(R.id.wipeProgress_circleView);
                TextView description1 = layoutWipe.findViewById(R.id.wipeProgress_label1);
                TextView description2 = layoutWipe.findViewById(R.id.wipeProgress_label2);

                if ((viewWipeProgress != null) || (description1 != null) || (description2 != null)) {
                    long wipedBytes = wipeStorageService.getWipedBytes();
                    long totalBytes = wipeStorageService.getTotalBytesToWipe();

                    // Integer percentage, multiplied before dividing to keep precision: 250 MB of
                    // 1000 MB gives 100*250/1000 = 25. A zero count on either side shows 0, which
                    // also keeps totalBytes out of the divisor.
                    if ((wipedBytes > 0) && (totalBytes > 0)) {
                        viewWipeProgress.setValue(100 * wipedBytes / totalBytes);
                    } else {
                        viewWipeProgress.setValue(0);
                    }
                    // The first label names the storage being wiped; the second shows done and
                    // total sizes via Tools.sizeInfo plus the current rate.
                    description1.setText(activity.getString(R.string.wipeProgress_label1, wipeStorageService.getName()));
                    description2.setText(activity.getString(R.string.wipeProgress_progress, Tools.sizeInfo(wipedBytes), Tools.sizeInfo(totalBytes), wipeStorageService.getMbs()));

                }
            }
        }

        // Update the user interface showing the progress of the active shredding process.
        if (shredFilesService.isRunning()) {
            LinearLayout layoutShred = activity.findViewById( R.id.shred_container );
            if (layoutShred != null) {
                CircleProgressView viewShredProgress = layoutShred.findViewById(R.id.shredProgress_circleView);
                TextView description1 = layoutShred.findViewById(R.id.shredProgress_label1);
                TextView description2 = layoutShred.findViewById(R.id.shredProgress_label2);

                if ((viewShredProgress != null) || (description1 != null) || (description2 != null)) {
                    long shreddedBytes = shredFilesService.getShredBytes();
                    long totalBytes = shredFilesService.getTotalBytesToShred();

                    // Same rule as the wipe branch, e.g. 3 of 4 bytes shred gives 100*3/4 = 75.
                    if ((shreddedBytes > 0) && (totalBytes > 0)) {
                        viewShredProgress.setValue(100 * shreddedBytes / totalBytes);
                    } else {
                        viewShredProgress.setValue(0);
                    }
                    // Shred labels show the file currently being shred instead of a storage name.
                    description1.setText(activity.getString(R.string.shredProgress_label1, shredFilesService.getCurrentFileName()));
                    description2.setText(activity.getString(R.string.shredProgress_progress, Tools.sizeInfo(shreddedBytes), Tools.sizeInfo(totalBytes), shredFilesService.getMbs()));
                }
            }
        }
    }

    @Override
    protected void onPreExecute() {
        running = true;
        cancel = false;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        running = false;
        cancel = false;
    }

    /**
     * params[0] is the initial delay in milliseconds; only the first value is read, and zero or a
     * negative value skips the sleep.
     */
    @Override
    protected Void doInBackground(Long... params) {
        // Wait at first
        if (params[0] > 0) {
            Tools.sleep(params[0]);
        }

        // WipeStorageService and ShredFilesService are not guaranteed to be bound when AsyncProgressUpdater is executed.
        // Wait until they are attached to this activity
        while(!activity.allServicesAttached()) {
            // No time limit here; the loop ends only once onServiceConnected has set both services
            // on the activity.
            Tools.sleep(200);
        }

        // This also turns false when the services detach, because oneOrMoreServicesRunning
        // requires both to be attached.
        while (activity.oneOrMoreServicesRunning()) {
            publishProgress(); // Calls onProgressUpdate()
            if (cancel) {
                break;
            }
            Tools.sleep(200);
        }
        publishProgress(); // Calls onProgressUpdate() a final time
        return null;
    }


    public boolean isRunning() {
        return running;
    }

    /**
     * Only raises the flag; the background loop sees it after its next publish and still sends one
     * final update before it finishes.
     */
    public void cancel() {
        cancel = true;
    }
}
