/*
 * Overwrites each document in a list of content URIs with random bytes for a chosen number of
 * passes, then deletes it and reports the outcome. onHandleIntent unpacks the extras and calls
 * startShred, which first calls initialize to reset the counters, build the notification and
 * record the start time. It then writes each file through a file descriptor or, failing that, a
 * file path, refreshing progress via updateStatsAndNotify. Failures per file gather in shredErrors
 * keyed by URI, and notifyFinished stores totals, errors and handled URIs in default shared
 * preferences and broadcasts completion. Bound clients poll the getters and may set the cancel
 * flag while the worker thread runs.
 */
package com.jallarix.android.androshredder;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaScannerConnection;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceManager;
import android.provider.DocumentsContract;
import android.support.annotation.Nullable;
import android.support.v4.provider.DocumentFile;
import android.system.Os;
import android.system.OsConstants;
import android.util.Log;

import java.io.File;
import java.io.FileDescriptor;
import java.io.RandomAccessFile;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A service to shred given files.
 */
public class ShredFilesService extends IntentService {

    /**
     * One ID is shared by the foreground, progress and finished notifications, so each update
     * replaces the previous one and removeNotificationIcon clears whichever is showing.
     */
    private static final int SHRED_NOTIFICATION_ID = 0x02;
    private static final String SHRED_CHANNEL_ID = "AndroShredderShred";

    /**
     * Intent extra keys read by onHandleIntent: a String array of URIs, the number of overwrite
     * passes, the byte total used for the progress percentage, and whether to write a log entry.
     */
    public static final String PARAM_URIS = "uris";
    public static final String PARAM_INTENSITY = "intensity";
    public static final String PARAM_TOTAL_SIZE = "totalSize";
    public static final String PARAM_WRITE_LOG = "writeLog";

    /**
     * Keys in default shared preferences written by notifyFinished. The flag is set false by
     * initialize and true at the end, which is what isFinished reports; the last key is used only
     * as the extra of the per-file broadcast.
     */
    public static final String PREFERENCE_SHRED_FINISHED_FLAG = "shredFinishedFlag";
    public static final String PREFERENCE_SHRED_FINISHED_WIPED = "shredFinishedShredded";
    public static final String PREFERENCE_SHRED_FINISHED_TOTAL = "shredFinishedTotal";
    public static final String PREFERENCE_SHRED_FINISHED_MBS = "shredFinishedMBS";
    public static final String PREFERENCE_SHRED_FINISHED_DURATION = "shredFinishedDuration";
    public static final String PREFERENCE_SHRED_FINISHED_NUMFILES = "shredFinishedNumFiles";
    public static final String PREFERENCE_SHRED_FINISHED_ERRORS = "shredFinishedErrors";
    public static final String PREFERENCE_SHRED_FINISHED_FILES = "shredFinishedFiles";
    public static final String PREFERENCE_SHRED_FINISHED_FILE = "shredFinishedFile";

    /**
     * The completion broadcast carries the preference commit result under the flag key; the
     * per-file broadcast carries the handled document's URI string.
     */
    public static final String BROADCAST_ACTION_SHRED_COMPLETE = "com.jallarix.android.androshredder.BROADCAST_ACTION_SHRED_COMPLETE";
    public static final String BROADCAST_ACTION_SHRED_FILE_DELETED = "com.jallarix.android.androshredder.BROADCAST_ACTION_SHRED_FILE_DELETED";

    private NotificationManager notificationManager;
    private Notification.Builder notificationBuilder;

    private final IBinder binder = new MyBinder();
    /**
     * Replaced for each intent and, after a cancel, trimmed to the files actually handled.
     */
    private Uri[] uris;
    private long totalBytesToShred=0;
    /**
     * Counts bytes written over every pass, so a 10 MiB file at intensity 2 adds 20 MiB; the
     * percentage only reaches 100 if the caller's total counts passes the same way.
     */
    private long shredBytes=0;
    /**
     * Volatile because cancelShredProcess is called from a bound client's thread while the worker
     * thread's write loops read it.
     */
    private volatile boolean cancel=false;
    private long startTime=0;
    private double mbs;
    private boolean running=false;
    private String currentFileName="...";
    private int intensity=1;
    /**
     * Replaced with a fresh map at the start of each run, so errors from a previous intent are not
     * carried over.
     */
    private Map<Uri,String> shredErrors = new HashMap<>();
    private boolean writeLog=false;

    public ShredFilesService() {
        super("ShredFilesService");
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    protected void onHandleIntent(@Nullable Intent intent) {
        // A null intent, which a sticky restart can deliver, does nothing.
        if (intent != null) {
            String[] uris = intent.getStringArrayExtra(PARAM_URIS);
            intensity = intent.getIntExtra(PARAM_INTENSITY,1);
            // Defaults to 1 when missing; the percentage calculation also guards against values of
            // zero or less.
            totalBytesToShred=intent.getLongExtra(PARAM_TOTAL_SIZE,1);
            writeLog = intent.getBooleanExtra(PARAM_WRITE_LOG,false);
            this.uris = new Uri[uris.length];
            for (int i=0;i<uris.length;i++) {
                this.uris[i]=Uri.parse(uris[i]);
            }
            // Runs synchronously on the IntentService worker thread, so one intent's files are all
            // handled before the next queued intent starts.
            startShred();
        }
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // Overrides IntentService's own return value so the system recreates the service if it is
        // killed.
        return Service.START_STICKY;
    }


    private void updateStatsAndNotify() {

        // Example: 8 MiB written in 2000 ms gives 8 / 2.0 = 4.0 MB/s; the zero checks keep mbs at
        // 0 instead of NaN or infinity at the very start.
        long millis = System.currentTimeMillis() - startTime;
        double mb = shredBytes==0 ? 0 : shredBytes / (1024.0*1024);
        double sec = millis == 0 ? 0 : millis/1000.0;
        mbs = mb==0 || sec==0 ? 0 : mb/sec;

        int progressPercent=0;
        // Multiplying before dividing keeps integer precision: 3 MiB of 12 MiB gives
        // 3145728*100/12582912 = 25.
        if (totalBytesToShred>0) progressPercent=(int) (shredBytes*100/totalBytesToShred);

        notificationBuilder.setContentTitle(getString(R.string.shredProgress_label1,currentFileName));
        notificationBuilder.setProgress(100,progressPercent,false);
        notificationBuilder.setContentText(getString(R.string.shredProgress_progress,
                Tools.sizeInfo(shredBytes),
                Tools.sizeInfo(totalBytesToShred),
                mbs
                ));

        Notification notice = notificationBuilder.build();
        // Clearing defaults keeps the frequent updates silent, together with setOnlyAlertOnce in
        // initialize.
        notice.defaults = 0;

        notificationManager.notify(SHRED_NOTIFICATION_ID,notice);
    }


    /**
     * Must run after startShred has trimmed uris, because the file counts in the text and
     * preferences come from uris.length.
     */
    private void notifyFinished() {
        //Fire a finished event(for update of View)
        running=false;
        notificationBuilder.setContentTitle(getString(R.string.shredProgress_finished));
        notificationBuilder.setProgress(0,0,false);
        notificationBuilder.setContentText(getString(R.string.shredProgress_result,
                uris.length,
                Tools.sizeInfo(shredBytes),
                Tools.getTimeInfo(this, System.currentTimeMillis()-startTime),
                getMbs()
        ));

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(PREFERENCE_SHRED_FINISHED_FLAG,true);
        editor.putLong(PREFERENCE_SHRED_FINISHED_TOTAL,totalBytesToShred);
        editor.putLong(PREFERENCE_SHRED_FINISHED_WIPED,shredBytes);
        editor.putFloat(PREFERENCE_SHRED_FINISHED_MBS, (float) mbs);
        editor.putLong(PREFERENCE_SHRED_FINISHED_DURATION,System.currentTimeMillis() - startTime);
        // Handled files minus those with a recorded error.
        editor.putInt(PREFERENCE_SHRED_FINISHED_NUMFILES,uris.length-shredErrors.size());
        JSONArray json = new JSONArray();
        // Each error becomes an object with "uri" and "message"; a null exception message leaves
        // the "message" key out, as org.json's put removes the mapping for null.
        try {
            for (Map.Entry<Uri,String> entry : this.shredErrors.entrySet()) {
                JSONObject errorObj = new JSONObject();
                errorObj.put("uri",entry.getKey().toString());
                errorObj.put("message",entry.getValue());
                json.put(errorObj);
            }
        } catch (JSONException e) {
            Log.e(getClass().getName(),"Can't create error JSON",e);
        }
        editor.putString(PREFERENCE_SHRED_FINISHED_ERRORS,json.toString());
        json = new JSONArray();
        for (Uri uri : this.uris) {
            json.put(uri.toString());
        }
        editor.putString(PREFERENCE_SHRED_FINISHED_FILES,json.toString());

        // commit is synchronous, so the results are stored before the broadcast goes out; its
        // success is sent as the extra.
        boolean result = editor.commit();

        Intent localIntent = new Intent();
        localIntent.putExtra(PREFERENCE_SHRED_FINISHED_FLAG, result);
        localIntent.setAction(BROADCAST_ACTION_SHRED_COMPLETE);
        sendBroadcast(localIntent);

        Notification notice = notificationBuilder.build();
        notice.defaults = 0;

        notificationManager.notify(SHRED_NOTIFICATION_ID,notice);

        //play success melody
        Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // The channel is silenced, so the single audible cue is this default notification sound
        // played once at the end, if the device has one.
        Ringtone r = RingtoneManager.getRingtone(getApplicationContext(), notification);
        if (r!=null) {
            r.play();
        }

        // The log entry reuses the same summary text as the finished notification.
        if (writeLog) {
            ScheduleTasksService.writeLogfile(this,
                    getString(R.string.shred_title),
                    getString(R.string.shredProgress_result,
                            uris.length,
                            Tools.sizeInfo(shredBytes),
                            Tools.getTimeInfo(this, System.currentTimeMillis() - startTime),
                            getMbs()
                    ));
        }

    }

    private void initialize() {
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // setOnlyAlertOnce stops each progress rebuild from alerting again.
        notificationBuilder = new Notification.Builder(this);
        notificationBuilder.setOnlyAlertOnce(true);

        // From Android O a channel is required; low importance and no sound, light or vibration
        // keep the progress notification quiet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(SHRED_CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setSound(null,null);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
            notificationBuilder.setChannelId(SHRED_CHANNEL_ID);
            // As background services are limited, the service runs in the foreground for the
            // whole shred (a scheduled task starts it with startForegroundService).
            startForeground(SHRED_NOTIFICATION_ID, notificationBuilder.build());
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // apply is asynchronous; clearing the flag marks the run as unfinished for isFinished
        // until notifyFinished sets it again.
        prefs.edit().putBoolean(PREFERENCE_SHRED_FINISHED_FLAG,false).apply();

        shredBytes = 0;
        mbs = 0;
        running=true;
        cancel=false;
        // Stats in updateStatsAndNotify and notifyFinished are measured from this time.
        startTime = System.currentTimeMillis();

        //init Intent to start Activity after click on Notification
        notificationBuilder.setSmallIcon(R.drawable.ic_shredder_24dp);
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra(MainActivity.EXTRA_OPEN_TAB, MainActivity.TAB_SHRED);
        // FLAG_UPDATE_CURRENT replaces the extras of an existing pending intent with request code
        // 2 so the tap opens the shred tab.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 2, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        notificationBuilder.setContentIntent(pendingIntent);

    }


    private void startShred() {

        initialize();

        SecureRandom random = new SecureRandom();

        Uri uri=null;
        DocumentFile df=null;
        shredErrors = new HashMap<>();

        // A 4 MiB buffer filled once with random bytes; every pass of every file writes this same
        // content.
        int BUFFER_SIZE=1024*1024*4;
        byte buffer[] = new byte[BUFFER_SIZE];
        random.nextBytes(buffer);
        int i;
        // i is declared outside the loop so that after a cancel it counts the files reached; the
        // file in progress is included because i is incremented after its body.
        for (i=0;i<uris.length && !cancel;i++) {
            uri = uris[i];
            df = DocumentFile.fromSingleUri(this, uri);
            // Shown in notifications and read by getCurrentFileName.
            currentFileName=df.getName();
            FileDescriptor fd = null;
            try {
                long totalFileBytesWritten = 0;
                // Read once, so every pass overwrites the size the file had before shredding.
                long fileSize = df.length();
                for (int j = 0; j < intensity && !cancel; j++) {

                    //use the FileDescriptor if one can be opened for the document,
                    //otherwise fall back to the file path
                    ParcelFileDescriptor pfd = Tools.openParcelFileDescriptor(this,uri);
                    if (pfd!=null) {
                        fd = pfd.getFileDescriptor();
                        // Rewinds to offset 0 so each pass overwrites the file from its first
                        // byte.
                        Os.lseek(fd, 0, OsConstants.SEEK_SET);
                        totalFileBytesWritten=0;

                        int loopCounter=0;
                        while (totalFileBytesWritten < fileSize && !cancel) {
                            // Writes full buffers, then the remainder: a 10 MiB file gets 4, 4 and
                            // 2 MiB.
                            long tmpWrite = totalFileBytesWritten + BUFFER_SIZE <= fileSize ? BUFFER_SIZE : fileSize - totalFileBytesWritten;
                            // The counters add the count Os.write returns, so a partial write is
                            // continued on the next iteration.
                            int bytesWritten = Os.write(fd, buffer, 0, (int) tmpWrite);
                            totalFileBytesWritten += bytesWritten;
                            shredBytes += bytesWritten;
                            loopCounter++;
                            // Every fifth write, i.e. every 20 MiB with full buffers, the
                            // notification is refreshed and the thread yields.
                            if (loopCounter % 5 == 0) {
                                updateStatsAndNotify();
                                Thread.yield();
                            }
                            // Syncing after each write forces the random bytes to storage before
                            // the next block.
                            Os.fsync(fd);
                        }
                        if (pfd!=null) try{pfd.close();}catch(Exception e){}

                        updateStatsAndNotify();

                    } else {

                        //get the file path if possible
                        String filePath = Tools.getFilePath(this, uri);
                        // With neither a descriptor nor a path the file is recorded as an error,
                        // yet the finally block still tries to delete it.
                        if (filePath==null) {
                            throw new UnsupportedOperationException("Can't map this document to a file");
                        }
                        File file = new File(filePath);

                        // Opened read-write without truncating, so the loop overwrites the file's
                        // own fileSize bytes from the start.
                        RandomAccessFile raf = new RandomAccessFile(file, "rw");
                        long passBytesWritten=0;
                        long tmpWrite = 0;
                        int loopCounter=0;
                        while (passBytesWritten<fileSize && !cancel) {
                            tmpWrite = passBytesWritten+BUFFER_SIZE <= fileSize ? BUFFER_SIZE : fileSize - passBytesWritten;
                            raf.write(buffer, 0, (int) tmpWrite);
                            // As in the descriptor branch, each block is synced before the next is
                            // written.
                            raf.getFD().sync();
                            passBytesWritten+=tmpWrite;
                            shredBytes += tmpWrite;
                            loopCounter++;
                            if (loopCounter % 5 == 0) {
                                updateStatsAndNotify();
                                Thread.yield();
                            }
                        }
                        updateStatsAndNotify();

                        raf.close();
                        Thread.yield();
                    }
                }

            }  catch (Throwable exc) {
                // Any failure ends the remaining passes for this file; the exception message,
                // which may be null, is kept as its error.
                this.shredErrors.put(uri,exc.getMessage());
            } finally {

                //close fileDescriptor if possible
                if (fd!=null) {
                    try {
                        Os.fsync(fd);
                        Os.close(fd);
                    } catch (Throwable t) {
                        Log.e(getClass().getName(),"Error on close/delete of file "+df.getName(),t);
                    }
                }

                //delete file
                try {
                    //try several ways to delete
                    String fileName = null;
                    // The path is looked up before deletion, since it may no longer resolve once
                    // the document is gone.
                    try {
                        fileName = Tools.getFilePath(this, uri);
                    } catch (Exception e) {}
                    boolean deleted = false;
                    // Deletion is tried in turn through the content resolver, DocumentsContract,
                    // DocumentFile and finally the plain file, stopping at the first that
                    // succeeds.
                    if (!deleted) {
                        try {
                            int deletedRows = getContentResolver().delete(uri, null, null);
                            if (deletedRows >= 1) {
                                deleted = true;
                            }
                        } catch (Throwable t) {}
                    }
                    if (!deleted) {
                        try {
                            deleted = DocumentsContract.deleteDocument(getContentResolver(), uri);
                        } catch (Exception e) {}
                    }
                    if (!deleted) {
                        deleted = df.delete();
                    }

                    //delete filesystem file and update media scanner
                    if (fileName!=null) {
                        File fileToDelete = new File(fileName);
                        if (!deleted) {
                            deleted = fileToDelete.delete();
                        }

                        //update media scanner
                        try {
                            // Scanning the deleted path lets the media store drop it; the callback
                            // removes any entry the scan still returns.
                            MediaScannerConnection.scanFile(this, new String[]{fileToDelete.getPath()}, new String[]{"*/*"},
                                    new MediaScannerConnection.OnScanCompletedListener() {
                                        public void onScanCompleted(String path, Uri uri) {
                                            //remove again from media store (a path not in it gives a null uri)
                                            if (uri != null) getContentResolver().delete(uri, null, null);
                                        }
                                    });
                            Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                            intent.setData(Uri.fromFile(fileToDelete));
                            sendBroadcast(intent);
                        } catch (Throwable t) {}

                    }

                    //update media scanner
                    Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                    intent.setData(uri);
                    sendBroadcast(intent);

                    // A delete failure is recorded only if the file has no earlier error, so the
                    // first message is kept.
                    if (!deleted) {
                        if (!this.shredErrors.containsKey(uri)) this.shredErrors.put(uri,"unable to delete the file");
                    }
                } catch (Throwable t) {
                    if (!this.shredErrors.containsKey(uri)) this.shredErrors.put(uri,"unable to delete the file ("+t.getMessage()+")");
                }
                // Sent for every uri handled, whether it was shredded, failed or was cancelled.
                String deletedUri = df.getUri().toString();

                //notify listeners that the file has been handled
                Intent localIntent = new Intent();
                localIntent.putExtra(PREFERENCE_SHRED_FINISHED_FILE, deletedUri);
                localIntent.setAction(BROADCAST_ACTION_SHRED_FILE_DELETED);
                sendBroadcast(localIntent);
            }
        }
        // After a cancel the files not reached stay as they are and are not counted.
        uris = Arrays.copyOf(uris, i);
        notifyFinished();
    }


    /**
     * The loops read this flag. Writing stops, but the finally block still deletes the current
     * file. Later files are not touched.
     */
    public void cancelShredProcess() {
        this.cancel = true;
    }

    /**Class used for the client Binder, giving clients direct access to this service.
     */
    class MyBinder extends Binder {
        /**
         * Binding clients cast the IBinder from onBind to MyBinder and call this to reach the
         * service's getters and cancelShredProcess.
         */
        ShredFilesService getService() {
            return ShredFilesService.this;
        }
    }

    public long getTotalBytesToShred() {
        return totalBytesToShred;
    }

    /**
     * Updated by the worker thread while shredding; clients poll it together with
     * getTotalBytesToShred for progress.
     */
    public long getShredBytes() {
        return shredBytes;
    }


    public boolean isRunning() {
        return running;
    }

    public String getCurrentFileName() {
        return currentFileName;
    }

    public double getMbs() {
        return mbs;
    }

    /**
     * Reads the stored flag rather than running, so it still answers after the service instance
     * has been recreated.
     */
    public boolean isFinished() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        return prefs.getBoolean(PREFERENCE_SHRED_FINISHED_FLAG,false);
    }

    public void removeNotificationIcon() {
        // Fetches its own manager, so it also works when initialize has never run on this
        // instance.
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            notificationManager.cancel(SHRED_NOTIFICATION_ID);
        }
    }

}
