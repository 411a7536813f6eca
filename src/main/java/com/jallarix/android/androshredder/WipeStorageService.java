/*
 * Fills the free space of a chosen directory with random data and then deletes the fill files,
 * running as an IntentService that handles one request at a time on its worker thread.
 * onStartCommand tags each request with its start id, and onHandleIntent copies the extras into
 * fields and calls startWipe. startWipe resets state through initialize, writes numbered files in
 * 5 MiB blocks, and ends in notifyFinished. Progress lives in fields that a bound client reads
 * through MyBinder and the getters, while cancelWipeProcess sets a flag that the write loops poll.
 * The end of a wipe is published as a notification, in shared preferences and as a broadcast.
 */
package com.jallarix.android.androshredder;

import android.annotation.SuppressLint;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.system.Os;
import android.system.OsConstants;
import android.util.Log;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.SecureRandom;

public class WipeStorageService extends IntentService {
    public static final String WIPE_FILE_PREFIX = "AndroShredderWipeFile";
    public static final String BROADCAST_ACTION_WIPE_COMPLETE = "com.jallarix.android.androshredder.BROADCAST_ACTION_WIPE_COMPLETE";
    public static final String PREFERENCE_WIPE_FINISHED_FLAG = "wipeFinishedFlag";
    public static final String PREFERENCE_WIPE_FINISHED_NAME = "wipeFinishedName";
    public static final String PREFERENCE_WIPE_FINISHED_TOTAL = "wipeFinishedTotal";
    public static final String PREFERENCE_WIPE_FINISHED_WIPED = "wipeFinishedWiped";
    public static final String PREFERENCE_WIPE_FINISHED_MBS = "wipeFinishedMBS";
    public static final String PREFERENCE_WIPE_FINISHED_DURATION = "wipeFinishedDuration";
    public static final String PARAM_NAME = "name";
    public static final String PARAM_PATH = "paramPath";
    public static final String PARAM_INTENSITY = "intensity";
    public static final String PARAM_WRITE_LOG = "writeLog";
    private static final String PARAM_START_ID = "startId";

    private static final int WIPE_NOTIFICATION_ID = 1;
    private static final String WIPE_CHANNEL_ID = "AndroShredderWipe";

    private NotificationManager notificationManager;
    private Notification.Builder notificationBuilder;
    private double mbs;
    private final IBinder binder = new MyBinder();
    /**
     * wipedBytes grows in whole blocks, so the last block can carry it past totalBytesToWipe by
     * less than one block.
     */
    private long totalBytesToWipe=0, wipedBytes=0;
    /**
     * Volatile because cancelWipeProcess runs on a binder caller's thread while the worker thread
     * polls the flag before each block.
     */
    private volatile boolean cancel=false;
    private long startTime = 0;
    private String name = null, path = null;
    private boolean running = false;
    private boolean writeLog = false;
    private int intensity = 1;
    /**
     * Start id of the request being handled, later passed to stopSelf(startId).
     */
    private int startId = 0;

    public WipeStorageService() {
        super("WipeStorageService");
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }


    @Override
    public void onCreate() {
        super.onCreate();
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // One builder is reused for every update, and setOnlyAlertOnce keeps the repeated notify
        // calls from alerting again.
        notificationBuilder = new Notification.Builder(this);
        notificationBuilder.setOnlyAlertOnce(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // A low-importance channel with sound, lights and vibration off keeps progress updates
            // quiet; the finish sound is played separately through a Ringtone.
            NotificationChannel mChannel = new NotificationChannel(WIPE_CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW);
            mChannel.setSound(null, null);
            mChannel.enableLights(false);
            mChannel.enableVibration(false);
            notificationManager.createNotificationChannel(mChannel);
            notificationBuilder.setChannelId(WIPE_CHANNEL_ID);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The builder has no title or icon yet; later notify calls use the same id and replace
            // this notification.
            startForeground(WIPE_NOTIFICATION_ID, notificationBuilder.build());
        }
    }

    @Override
    protected void onHandleIntent(@Nullable Intent intent) {
        // A null intent, as a START_STICKY restart can deliver, leaves the fields unchanged and
        // starts no wipe.
        if (intent != null) {
            name = intent.getStringExtra(PARAM_NAME);
            path = intent.getStringExtra(PARAM_PATH);
            // An intensity above 1 adds that many write, seek and fsync passes before each block's
            // final write, so intensity 3 writes every block four times.
            intensity = intent.getIntExtra(PARAM_INTENSITY, 1);
            writeLog = intent.getBooleanExtra(PARAM_WRITE_LOG, false);
            startId = intent.getIntExtra(PARAM_START_ID, 0);

            startWipe();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each request carries its start id, so a finished wipe stops the service only when no
        // later request is waiting.
        if (intent != null) intent.putExtra(PARAM_START_ID, startId);
        super.onStartCommand(intent, flags, startId);
        // Returning START_STICKY replaces the IntentService default, so after the process is
        // killed the system may restart the service with a null intent.
        return START_STICKY;
    }

    private void updateStatsAndNotify() {
        long duration = (System.currentTimeMillis() - startTime);
        // For example, 7,340,032 bytes and 2,900 ms give 7 / 2.9 = 2.41 MB/s.
        double megabytes = wipedBytes / (1024.0 * 1024L);
        double seconds = duration / 1000.0;
        mbs = megabytes / seconds;

        notificationBuilder.setContentTitle(getString(R.string.wipeProgress_label1, name));
        // The percent is computed in long before the cast, e.g. 52,428,800 of 1,048,576,000 bytes
        // gives 5. The loop condition in startWipe only reaches here while totalBytesToWipe is
        // above wipedBytes, so it is never zero.
        notificationBuilder.setProgress(100, (int) (wipedBytes*100 / totalBytesToWipe), false);
        notificationBuilder.setContentText(getString(R.string.wipeProgress_progress, Tools.sizeInfo(wipedBytes), Tools.sizeInfo(totalBytesToWipe), mbs));

        Notification nf = notificationBuilder.build();
        // Clearing defaults drops any default sound, vibration or light for each progress update.
        nf.defaults = 0;
        notificationManager.notify(WIPE_NOTIFICATION_ID, nf);
    }

    @SuppressLint("ApplySharedPref")
    @SuppressWarnings("deprecation")
    private void notifyFinished() {
        // Cleared first so a client polling isRunning sees the wipe as over while the results are
        // still being stored.
        running = false;

        notificationBuilder.setContentTitle(getString(R.string.wipeProgress_finished));
        notificationBuilder.setProgress(0, 0, false);

        notificationBuilder.setContentText(getString(R.string.wipeProgress_result, Tools.sizeInfo(wipedBytes), name, Tools.getTimeInfo(this, System.currentTimeMillis() - startTime), getMbs()));

        Notification nf = notificationBuilder.build();
        notificationManager.notify(WIPE_NOTIFICATION_ID, nf);

        // signal to gui that wipe is finished
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor preferenceEditor = preferences.edit();
        preferenceEditor.putBoolean(PREFERENCE_WIPE_FINISHED_FLAG, true);
        preferenceEditor.putString(PREFERENCE_WIPE_FINISHED_NAME, name);
        preferenceEditor.putLong(PREFERENCE_WIPE_FINISHED_TOTAL, totalBytesToWipe);
        preferenceEditor.putLong(PREFERENCE_WIPE_FINISHED_WIPED, wipedBytes);
        preferenceEditor.putFloat(PREFERENCE_WIPE_FINISHED_MBS, (float) mbs);
        preferenceEditor.putLong(PREFERENCE_WIPE_FINISHED_DURATION, (System.currentTimeMillis() - startTime));
        // commit is synchronous, so the flag is stored before the broadcast goes out, and its
        // success is sent as the broadcast's extra.
        boolean result = preferenceEditor.commit();

        Intent broadcastIntent = new Intent();
        broadcastIntent.putExtra(PREFERENCE_WIPE_FINISHED_FLAG, result);
        broadcastIntent.setAction(BROADCAST_ACTION_WIPE_COMPLETE);
        sendBroadcast(broadcastIntent);


        // play sound
        Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        Ringtone r = RingtoneManager.getRingtone(getApplicationContext(), notification);
        if (r != null)
            r.play();

        stopSelf(startId);

        // write logfile
        if (writeLog) {
            // The log entry repeats the text shown in the finished notification.
            ScheduleTasksService.writeLogfile(this, getString(R.string.wipe_title), getString(R.string.wipeProgress_result, Tools.sizeInfo(wipedBytes), name, Tools.getTimeInfo(this, System.currentTimeMillis() - startTime), getMbs()));
        }
    }

    private void initialize() {
        // reset finished flag, signaling gui that wipe is running
        PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean(PREFERENCE_WIPE_FINISHED_FLAG, false).apply();

        // A nonzero placeholder until startWipe measures free space; the mocked run overrides it
        // too.
        totalBytesToWipe = 99999;
        wipedBytes = 0;
        mbs = 0;
        running = true;
        cancel = false;

        startTime = System.currentTimeMillis();

        notificationBuilder.setSmallIcon(R.drawable.ic_wipe_24dp);

        Intent notificationIntent = new Intent(this, MainActivity.class);
        notificationIntent.putExtra(MainActivity.EXTRA_OPEN_TAB, MainActivity.TAB_WIPE);
        // FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent with this request
        // code, so a tap always opens the wipe tab.
        @SuppressLint("WrongConstant") PendingIntent pendingIntent = PendingIntent.getActivity(this, WIPE_NOTIFICATION_ID, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        notificationBuilder.setContentIntent(pendingIntent);
    }

    /**
     * Simulates a wipe without touching storage: 50 steps of 500 ms each add 100,000 bytes,
     * reaching 5,000,000 bytes in about 25 seconds. A cancel is seen after the step's bytes are
     * counted, which then skips that step's notification.
     */
    protected void  startWipeMocked() {
        initialize();

        name = "mocked_" + name;
        float factor = 5;
        totalBytesToWipe = (long)(1000000 * factor);

        for (int i = 0; i < (int) (10 * factor); i++) {
            Tools.sleep(500);
            wipedBytes += 100000;
            if (cancel) break;
            updateStatsAndNotify();
        }
        notifyFinished();
    }

    protected void startWipe() {
        initialize();

        File d = new File(path);

        final int BLOCK_SIZE = 1024*1024*5;
        // One 5 MiB buffer is filled once, so every block and every pass writes the same random
        // bytes.
        byte[] bytes = new byte[BLOCK_SIZE];
        SecureRandom generator = new SecureRandom();
        generator.nextBytes(bytes);

        // An existing directory is used as is; otherwise mkdirs tries to create it and its
        // parents.
        if (d.isDirectory() || d.mkdirs()) {
            if (d.canWrite()) {
                // Free space is measured once before writing, so the target does not follow space
                // freed or used during the wipe.
                totalBytesToWipe = new StatFs(d.getPath()).getAvailableBytes();
                int fileNr = 0;
                FileOutputStream out = null;
                // The cap is checked before each block, so a file ends at 20 blocks: after 19
                // blocks the counter is 99,614,720, still below 100,000,000, and the 20th brings
                // it to 104,857,600 bytes.
                long maxPartFileSize = 100000000L;

               // Each round opens the next numbered file until the target is reached or a cancel
               // is seen.
               while (wipedBytes < totalBytesToWipe && !cancel) {
                    // write file
                    File f = new File(d, WIPE_FILE_PREFIX + (fileNr++));
                    try {
                        out = new FileOutputStream(f);

                        FileDescriptor fd = out.getFD();
                        long tmpWriteCounter = 0;
                        while (wipedBytes < totalBytesToWipe && tmpWriteCounter < maxPartFileSize) {
                            if (cancel) break;

                            if (intensity > 1) {
                                for (int pass = 1; pass <= intensity; pass++) {
                                    // write block
                                    Os.write(fd, bytes, 0, BLOCK_SIZE);
                                    // move file pointer back to the start of this block
                                    Os.lseek(fd, -BLOCK_SIZE, OsConstants.SEEK_CUR);
                                    // solid flush (wait for file completely written filesystem data and metadata)
                                    Os.fsync(fd);
                                }
                            }
                            // This write leaves the file pointer after the block, so the next
                            // block is appended behind it.
                            Os.write(fd, bytes, 0, BLOCK_SIZE);
                            wipedBytes += BLOCK_SIZE;
                            tmpWriteCounter += BLOCK_SIZE;
                            // The notification and speed are refreshed after every block.
                            updateStatsAndNotify();
                        }

                        out.close();
                    } catch (Exception e) {
                        if (out != null) {
                            try {
                                out.close();
                            } catch (IOException e1) {
                                Log.e(getClass().getName(), "Can't close wipefile " + f.getName(), e1);
                            }
                        }
                        Log.e(getClass().getName(), "Error writing wipefile " + f.getName(), e);
                        // A failure to open or write ends all filling. The files already written
                        // are still deleted below.
                        break;
                    }finally {
                        // Runs after success and error alike, logging how much the file holds.
                        Log.d(getClass().getName(), "Written to file " + f.getName() + " " + Tools.sizeInfo(f.length()));
                    }
                }

                // Reached after the target, a cancel or a write error, so the fill files are
                // removed in each case.
                Tools.deleteWipeFiles(d);

                notifyFinished();

            } else {
                // The finished path is skipped here, so the finished flag stays false and stopSelf
                // is not called.
                running = false;
                if (writeLog) ScheduleTasksService.writeLogfile(this, getString(R.string.wipe_title), getString(R.string.wipeErrorCantWrite, d.getAbsolutePath(), "NotWritable"));
                else throw new RuntimeException("Can't write to " + d.getAbsolutePath());
            }
        } else {
            running = false;
            if (writeLog) ScheduleTasksService.writeLogfile(this, getString(R.string.wipe_title), getString(R.string.wipeErrorCantWrite, d.getAbsolutePath(), "CreateDirs"));
            else
                throw new RuntimeException("Can't create wipe directory " + d.getAbsolutePath());
        }
    }

    /**
     * Only sets the flag; the loops stop at their next check, after which the fill files are still
     * deleted and notifyFinished runs.
     */
    public void cancelWipeProcess() {
        cancel = true;
    }

    public long getTotalBytesToWipe() {
        return totalBytesToWipe;
    }

    public long getWipedBytes() {
        return wipedBytes;
    }

    public String getName() {
        return name;
    }

    public boolean isRunning() {
        return running;
    }

    public double getMbs() {
        return mbs;
    }

    /**
     * Reads the stored flag rather than a field, so it reports the last completed wipe across
     * service instances until initialize resets it.
     */
    public boolean isFinished() {
        return PreferenceManager.getDefaultSharedPreferences(this).getBoolean(PREFERENCE_WIPE_FINISHED_FLAG, false);
    }

    /**
     * Removes the wipe notification by its fixed id.
     */
    public void removeNotificationIcon() {
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (nm != null) nm.cancel(WIPE_NOTIFICATION_ID);
    }

    /**
     * Hands the service instance to bound clients in the same process so they can call the getters
     * and cancelWipeProcess directly.
     */
    class MyBinder extends Binder {
        WipeStorageService getService() {
            return WipeStorageService.this;
        }
    }
}
