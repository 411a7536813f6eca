package com.jallarix.android.androshredder;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.provider.DocumentFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONException;

public class ScheduleTasksService extends BroadcastReceiver {
    public static final String LOGFILE_PREFIX = "tasklog_";
    public static final String EXTRA_TASK_ID = "taskId";

    /* Sets up the next AlarmManager trigger for a given task.
     * The alarm is supposed to start this receiver again
     */
    static void setAlarm(Context context, int taskId, long nextTrigger){
        // create pending intent to start receiver again
        AlarmManager alarmMgr =  (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if(alarmMgr != null) {
            Intent rerunIntent = new Intent(context, ScheduleTasksService.class);
            rerunIntent.putExtra(EXTRA_TASK_ID, taskId);
            // The request code is taskId, so each task owns one PendingIntent. FLAG_UPDATE_CURRENT
            // replaces the extras of an existing one instead of adding a second alarm.
            PendingIntent pending = PendingIntent.getBroadcast(context, taskId, rerunIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            // set the next AlarmManager trigger
            // avoid starting ahead of time. If the next trigger is supposed to be in the past then
            // simply schedule the next trigger in 10 seconds
            long waitTime = 10 * 1000;
            long triggerAt;
            if (nextTrigger <= System.currentTimeMillis())
                triggerAt = System.currentTimeMillis() + waitTime;
            else
                triggerAt = nextTrigger;

            // RTC_WAKEUP uses wall clock time and wakes the device.
            alarmMgr.setExact(AlarmManager.RTC_WAKEUP, triggerAt, pending);
        }
    }

    static void cancelAlarm(Context context, int taskId){
        // create the same pending intent so the alarm can be cancelled
        AlarmManager alarmMgr =  (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if(alarmMgr != null) {
            Intent rerunIntent = new Intent(context, ScheduleTasksService.class);
            rerunIntent.putExtra(EXTRA_TASK_ID, taskId);
            // Must match the intent from setAlarm in component and request code. Extras are not
            // part of PendingIntent matching.
            PendingIntent pending = PendingIntent.getBroadcast(context, taskId, rerunIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            alarmMgr.cancel(pending);
        }
    }

   /* Called from the system when the alarm triggers.
    * Parameters:
    * - context: the receiver's context
    * - intent: extras contain the task ID
    */
    @Override
    public void onReceive(Context context, Intent intent) {

        if(intent.hasExtra(EXTRA_TASK_ID)) {
            // get the matching task
            int taskId = intent.getIntExtra(EXTRA_TASK_ID, -1);
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            List<TaskData> tasks = new ArrayList<>();
            String tasklistJSON = prefs.getString(TabSchedule.PREFERENCE_TASKLIST, "[]");
            try {
                tasks = TaskData.fromJSONtoList(tasklistJSON);
                for (TaskData task : tasks) {
                    // Every task with this id is started, including duplicates. The default id of
                    // -1 only matches a task stored with id -1.
                    if (taskId == task.id) {
                        startTask(context, task);
                    }
                }
            } catch (JSONException ignored) {
            }

            // write back the tasks to preferences, containing next and last run date times now
            try {
                // Written back after the loop so nextRunAt and lastRun set in startTask persist.
                prefs.edit().putString(TabSchedule.PREFERENCE_TASKLIST, TaskData.listToJSON(tasks)).apply();
            } catch (JSONException ignored) {
            }
        }
    }

    /**
     * The next alarm is scheduled before the task runs, so a failing task still keeps its
     * schedule. calculateNextStart counts from this run, so lastRun is set first.
     */
    private void startTask(Context ctx, TaskData task){
        // lastRun is set even when the task throws or its name matches no case. onReceive persists
        // it with nextRunAt.
        task.lastRun = System.currentTimeMillis();
        task.nextRunAt = calculateNextStart(task);
        setAlarm(ctx, task.id, task.nextRunAt);

        // switch according to task
        // in case of an exception write a log file,
        // because otherwise we wouldn't see any indication of an error
        String taskName = "unknown";
        try {
            switch (task.taskName) {
                case TaskData.TASK_DATA_TASK_SHRED_DIRECTORY:
                    taskName = ctx.getString(R.string.shred_title) + " " + task.directory;
                    SearchAndShredAsyncTask searchAndShred = new SearchAndShredAsyncTask(ctx, Uri.parse(task.directory),
                            task.searchType, task.searchPattern, task.searchAge, task.shredIntensity);
                    searchAndShred.execute();
                    break;
                case TaskData.TASK_DATA_TASK_WIPE_DEVICE:
                    taskName = ctx.getString(R.string.wipe_title) + " " + task.deviceName;
                    Intent intent = new Intent(ctx, WipeStorageService.class);
                    intent.putExtra(WipeStorageService.PARAM_NAME, task.deviceName);
                    intent.putExtra(WipeStorageService.PARAM_PATH, task.absolutePath);
                    intent.putExtra(WipeStorageService.PARAM_WRITE_LOG, true);
                    // Android 8 and later requires startForegroundService for a service started
                    // from a receiver.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                        ctx.startForegroundService(intent);
                    else
                    ctx.startService(intent);
                    break;
                case TaskData.TASK_DATA_TASK_CLEAR_CLIPBOARD:
                    taskName = ctx.getString(R.string.clipboard_title);

                    long clipSize = Tools.calculateClipboardSize(ctx);
                    Tools.clearClipboardData(ctx);
                    ScheduleTasksService.writeLogfile(ctx, ctx.getString(R.string.clipboard_title),
                            ctx.getString(R.string.info_clipboard_cleared, clipSize));

                    break;
            }
        } catch (Exception ex){
            ScheduleTasksService.writeLogfile(ctx, taskName, ctx.getString(R.string.schedule_run_error_starting) + " " + ex.getMessage());
        }

    }

    /* Begins at the last run, or now when that is earlier, and calculates when the next run
     * will be based on all options, so the next run is never before now
     */
    static long calculateNextStart(TaskData task){

        // task.time is expected as "H:M" with numeric parts. Seconds and milliseconds are kept
        // from fromTime.
        String[] dateTime = task.time.split(":");
        long fromTime = task.lastRun;
        // A lastRun in the past (0 when the task never ran, or days ago when an edited task is
        // saved) counts from now.
        if(fromTime < System.currentTimeMillis())
            fromTime = System.currentTimeMillis();

        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(fromTime);

        // monthly
        if(task.every.equals(TaskData.TASK_DATA_EVERY_MONTH)) {
            int currentDayInMonth = cal.get(Calendar.DAY_OF_MONTH);
            // is today mid month but has passed 15th? -> set month to next
            if(task.inMonth.equals(TaskData.TASK_DATA_MONTH_MID) && currentDayInMonth >=15)
                cal.add(Calendar.MONTH, 1);
            // is it start of month? -> set month to next (at first)
            if(task.inMonth.equals(TaskData.TASK_DATA_MONTH_START))
                cal.add(Calendar.MONTH, 1);
            // is it the last day already? -> set month to next
            if(task.inMonth.equals(TaskData.TASK_DATA_MONTH_END) && currentDayInMonth == cal.getActualMaximum(Calendar.DAY_OF_MONTH))
                cal.add(Calendar.MONTH, 1);

            // set the first or 15th or last day
            switch (task.inMonth){
                case TaskData.TASK_DATA_MONTH_START:
                    cal.set(Calendar.DAY_OF_MONTH, 1);
                    break;
                case TaskData.TASK_DATA_MONTH_MID:
                    cal.set(Calendar.DAY_OF_MONTH, 15);
                    break;
                case TaskData.TASK_DATA_MONTH_END:
                    cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DAY_OF_MONTH));
                    break;
            }
        }

        // weekly: get the first day set from its current day (which might be advanced beyond today from last run)
        else if(task.every.equals(TaskData.TASK_DATA_EVERY_WEEK)) {
            boolean match = false;

            // is it today that matches? but then also make sure its time is still ahead
            Calendar calNow = Calendar.getInstance();
            calNow.setTimeInMillis(System.currentTimeMillis());
            // days is indexed by DAY_OF_WEEK - 1, so it needs 7 entries with index 0 for Sunday.
            // Today only counts if its time is a later hour, or the same hour and more than 2
            // minutes ahead.
            if(task.days[calNow.get(Calendar.DAY_OF_WEEK) -1]) {
                int hourFrom = Integer.parseInt(dateTime[0]);
                int minuteFrom = Integer.parseInt(dateTime[1]);
                int nowHour = calNow.get(Calendar.HOUR_OF_DAY);
                int nowMinute = calNow.get(Calendar.MINUTE);

                if (hourFrom > nowHour)
                    match = true;
                if (hourFrom == nowHour && minuteFrom > nowMinute + 2)
                    match = true;
            }

            // A match found for today skips any advance. Otherwise days are added to cal until an
            // enabled weekday is hit, so at least one entry of days must be true for this loop to
            // end.
            do {
                if(!match) {
                    cal.add(Calendar.DAY_OF_MONTH, 1);
                    int currentDay = cal.get(Calendar.DAY_OF_WEEK);
                    if (task.days[currentDay - 1])
                        match = true;
                }
            } while(!match);
        }

        // For "every" values other than month or week, only the time of day is replaced on
        // fromTime's date. setAlarm moves a past result to 10 seconds from now.
        cal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(dateTime[0]));
        cal.set(Calendar.MINUTE, Integer.parseInt(dateTime[1]));

        return cal.getTime().getTime();
    }

    /* Writes a file named with a prefix, the task name and a timestamp
     */
    public static void writeLogfile(Context ctx, String taskName, String message){
        // write a log file
        Date now = new Date();
        File dir = ctx.getFilesDir();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");

        // LOGFILE_PREFIX already ends in "_", so names look like "tasklog__<task>_20240101120000".
        // Two logs for the same task within one second overwrite each other.
        File logFile =  new File(dir, LOGFILE_PREFIX + "_" + taskName + "_" + sdf.format(now));
        try (FileOutputStream stream = new FileOutputStream(logFile)) {
            stream.write(message.getBytes());
        } catch (IOException e) {
            // ignore...
        }
    }


    /* Runs a search in a separate background thread.
     * When finished calls the shredder by launching a service,
     * logging if starting it fails
     */
    @SuppressLint("StaticFieldLeak")
    class SearchAndShredAsyncTask extends AsyncTask<Void, Void, Void> {
        static final long millisDay = 1000L * 60L * 60L * 24L;
        private List<Uri> directoryVisited = new ArrayList<>();
        String searchForType = TabSearch.PREFERENCE_TYPE_ALL;
        Uri root;

        String pattern = "";
        int ageInDays = -1;
        int intensity = 1;

        Context context = null;
        DocumentFile searchRoot;
        ArrayList<DocumentFile> foundFiles = new ArrayList<>();
        long totalSize = 0;

        SearchAndShredAsyncTask(Context context, Uri root, String searchForType, String pattern,
                                int ageInDays, int intensity){
            this.context = context;
            this.root = root;
            this.searchForType = searchForType;
            this.pattern = pattern;

            // remap to become a regular expression (search for none case sensitive)
            this.pattern = this.pattern.toUpperCase();
            // Every character but letters, digits, "*" and "?" (dots, brackets, "+"...) must be
            // escaped before "*" becomes ".*", otherwise the inserted dots would be escaped too.
            // For example, "*.jpg" becomes ".*\.JPG".
            this.pattern = this.pattern.replaceAll("[^*?\\w]", "\\\\$0");
            // matches() in the search has to match the whole name.
            this.pattern = this.pattern.replace("*", ".*");
            this.pattern = this.pattern.replace("?", ".");

            this.ageInDays = ageInDays;
            totalSize = 0;
            this.intensity = intensity;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // get the tree root and clear the list of directories  we already visited
            searchRoot = DocumentFile.fromTreeUri(context, root);
            directoryVisited.clear();
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
        }

        /*
        Recursive search over all directories and all files below df
         */
        void searchFilesRecursively(String pathName, DocumentFile df){

            // avoid visiting the same directory twice until the search ends
            if(directoryVisited.contains(df.getUri()))
                return;

            // URIs are remembered so a directory reachable twice is searched only once per run.
            // The list is cleared in onPreExecute.
            directoryVisited.add(df.getUri());

            DocumentFile[] files = df.listFiles();
            // loop over all files and directories within df an recursively search directories
            for(DocumentFile file: files) {
                if (file.isDirectory())
                    searchFilesRecursively(pathName + file.getName() + "/", file);
                else {
                    boolean match = true;

                    // check filetype
                    if (searchForType.equals(TabSearch.PREFERENCE_TYPE_PICS_VIDEOS))
                        match = Tools.isImageOrVideo(file);
                    if (match && searchForType.equals(TabSearch.PREFERENCE_TYPE_OTHERS))
                        match = !Tools.isImageOrVideo(file);

                    // check age (always in days)
                    if (match && ageInDays != -1) {
                        long currentTime = System.currentTimeMillis();
                        long mod = file.lastModified();
                        // The division is done on longs, so only whole days count. A file 36 hours
                        // old has age 1. An ageInDays of 0 keeps every file, and -1 disables the
                        // check.
                        double ageFile = (currentTime - mod) / millisDay;
                        if (ageFile < ageInDays)
                            match = false;
                    }

                    // check name
                    if (match && pattern.length() > 0) {
                        String name = file.getName();
                        name = name.toUpperCase();
                        // match can be noted with a regular expression
                        if (!name.matches(pattern)) {
                            match = false;
                        }
                    }

                    if(match) {
                        foundFiles.add(file);
                        totalSize += file.length();
                    }
                }
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            searchFilesRecursively(searchRoot.getName() + "/", searchRoot);
            Intent intent = new Intent(context, ShredFilesService.class);
            String[] urisAdded= new String[foundFiles.size()];
            for(int i=0; i < foundFiles.size(); i++)
                urisAdded[i] = foundFiles.get(i).getUri().toString();
            intent.putExtra(ShredFilesService.PARAM_URIS, urisAdded);
            intent.putExtra(ShredFilesService.PARAM_INTENSITY, intensity);
            // This is the total bytes written across all passes. For example, 10 MB at intensity 3
            // gives 30 MB.
            intent.putExtra(ShredFilesService.PARAM_TOTAL_SIZE, totalSize * intensity);
            intent.putExtra(ShredFilesService.PARAM_WRITE_LOG, true);
            try {
                // As for the wipe task, Android 8 and later needs a foreground start from here.
                ContextCompat.startForegroundService(context, intent);
            } catch (IllegalStateException ex) {
                ScheduleTasksService.writeLogfile(context, context.getString(R.string.schedule_taskedit_task_shredDirectory),
                        context.getString(R.string.schedule_run_error_starting) + ": " + ex.getMessage());
            }
            return null;
        }
    }

}
