/*
 * Robolectric tests for the schedule tab and its alarm service, driving the task editor through
 * the activity's views and then checking three things: the task list kept as JSON in the default
 * shared preferences, the alarms held by the shadow alarm manager, and the rows the list adapter
 * builds. The helpers store() and stored() write and read that preference directly, so a test can
 * seed tasks without the editor and inspect what the app saved. fire() arms one task's alarm and
 * sends its pending intent the way the alarm manager would. Other tests cover re-arming after
 * boot, next-start date arithmetic and a JSON round trip.
 */
package com.jallarix.android.androshredder;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import hoststubs.ExternalStorageDocuments;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScheduleTest {
    /**
     * 86,400,000 ms, used to backdate last runs and to bound how far ahead a next run may lie.
     */
    private static final long DAY = 24 * 3600 * 1000L;
    /**
     * A new host is built before each test, and alarms is bound to that host's alarm manager, so
     * the alarm checks see only what the current test scheduled.
     */
    private AppHost host;
    private ShadowAlarmManager alarms;

    @Before
    public void setUp() {
        host = new AppHost();
        alarms = shadowOf((AlarmManager) host.app.getSystemService(Context.ALARM_SERVICE));
    }

    /**
     * Falls back to "[]", an empty JSON array, when no task list has been stored yet.
     */
    private List<TaskData> stored() throws Exception {
        return TaskData.fromJSONtoList(PreferenceManager.getDefaultSharedPreferences(host.app).getString(TabSchedule.PREFERENCE_TASKLIST, "[]"));
    }

    /**
     * Replaces the whole stored list with the given tasks; commit() writes synchronously, so the
     * list is in place before the next step of the test reads it.
     */
    private void store(TaskData... tasks) throws Exception {
        PreferenceManager.getDefaultSharedPreferences(host.app).edit()
                .putString(TabSchedule.PREFERENCE_TASKLIST, TaskData.listToJSON(List.of(tasks))).commit();
    }

    /**
     * Asks the adapter for a new row with a null convertView, so the row reflects the adapter's
     * current data without any layout pass on the ListView.
     */
    private static View row(MainActivity activity, int position) {
        ListView lv = activity.findViewById(R.id.schedule_tasklist);
        return lv.getAdapter().getView(position, null, lv);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /**
     * Formats the clock time with the default locale's short time format, as the task row shows
     * it; the date 2000-01-01 only carries the hour and minute.
     */
    private static String shortTime(int hour, int minute) {
        return DateFormat.getTimeInstance(DateFormat.SHORT).format(new GregorianCalendar(2000, 0, 1, hour, minute).getTime());
    }

    /**
     * Clicks the view, then calls host.waitFor with a condition that is already true before
     * returning.
     */
    private void click(MainActivity activity, int id) throws Exception {
        activity.findViewById(id).performClick();
        host.waitFor(() -> true);
    }

    @Test
    public void addWeeklyClipboardTaskSetsItsAlarmAndListRowThenDeleteCancelsIt() throws Exception {
        MainActivity activity = host.startOnTab(MainActivity.TAB_SCHEDULE, R.id.schedule_container);
        click(activity, R.id.schedule_button_add);
        ((Spinner) activity.findViewById(R.id.schedule_taskedit_execute_task_select)).setSelection(2);
        host.waitFor(() -> true);

        // getShortWeekdays is indexed from 1 (1 is Sunday, 2 is Monday), while the toggle row is
        // indexed from 0, so child 1 shows the first two letters of Monday's short name.
        String[] dayNames = new DateFormatSymbols().getShortWeekdays();
        LinearLayout days = activity.findViewById(R.id.schedule_taskedit_every_day_list);
        assertEquals(dayNames[2].substring(0, 2), ((ToggleButton) days.getChildAt(1)).getTextOn().toString());
        days.getChildAt(0).performClick(); // Sunday off
        // Children 1 and 3 are Monday and Wednesday, which gives the stored days
        // {false,true,false,true,false,false,false}, with index 0 as Sunday.
        days.getChildAt(1).performClick();
        days.getChildAt(3).performClick();
        click(activity, R.id.schedule_taskedit_button_time);
        // The time button opens a TimePickerDialog; setting 19:05 and pressing its positive button
        // stores the time as "19:05" in 24-hour form.
        TimePickerDialog timePicker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        timePicker.updateTime(19, 5);
        timePicker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.waitFor(() -> true);
        click(activity, R.id.schedule_taskedit_button_add);

        TaskData task = stored().get(0);
        assertEquals(TaskData.TASK_DATA_TASK_CLEAR_CLIPBOARD, task.taskName);
        assertEquals("19:05", task.time);
        assertArrayEquals(new boolean[]{false, true, false, true, false, false, false}, task.days);
        assertTrue(task.nextRunAt > System.currentTimeMillis());

        // The armed alarm fires exactly at the stored nextRunAt, and its pending intent targets
        // ScheduleTasksService with the task id as an extra.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(task.nextRunAt, alarm.triggerAtTime);
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        // Joining class name and id compares both in one assertion; if the id extra were missing,
        // the -1 default would make the strings differ.
        assertEquals(ScheduleTasksService.class.getName() + task.id, fired.getComponent().getClassName() + fired.getIntExtra(ScheduleTasksService.EXTRA_TASK_ID, -1));

        // The row, also after a restart.
        MainActivity restarted = host.startOnTab(MainActivity.TAB_SCHEDULE, R.id.schedule_container);
        View row = row(restarted, 0);
        assertEquals(activity.getString(R.string.schedule_taskedit_task_clearClipboard), text(row, R.id.schedule_taskitem_taskname));
        // Day names come from the short weekday names, joined by ", " and followed by the short
        // time; in a US English locale this reads "Every Mon, Wed 7:05 PM".
        assertEquals("Every " + dayNames[2] + ", " + dayNames[4] + " " + shortTime(19, 5), text(row, R.id.schedule_taskitem_when));
        assertTrue(text(row, R.id.schedule_taskitem_next).endsWith(Tools.getLocalShortDateTimeDisplay(activity, task.nextRunAt)));

        // Edit and delete: the alarm goes with the task.
        ListView lv = restarted.findViewById(R.id.schedule_tasklist);
        // Clicking row 0 opens the editor on the stored task, and delete must remove the task from
        // preferences, the alarm manager and the adapter alike.
        lv.performItemClick(null, 0, 0);
        host.waitFor(() -> true);
        click(restarted, R.id.schedule_taskedit_button_delete);
        assertTrue(stored().isEmpty());
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertEquals(0, lv.getAdapter().getCount());
    }

    @Test
    public void folderTaskEnablesAddOnlyWithItsFolder() throws Exception {
        ExternalStorageDocuments.install();
        File dir = new File(Environment.getExternalStorageDirectory(), "docs");
        dir.mkdirs();
        MainActivity activity = host.startOnTab(MainActivity.TAB_SCHEDULE, R.id.schedule_container);
        click(activity, R.id.schedule_button_add);
        Spinner kind = activity.findViewById(R.id.schedule_taskedit_execute_task_select);
        View add = activity.findViewById(R.id.schedule_taskedit_button_add);
        // Position 1 is the folder-shred task: Add stays disabled until a folder is chosen.
        // Position 2, the clipboard task, needs no folder, so Add is enabled.
        kind.setSelection(1);
        host.waitFor(() -> true);
        assertFalse(add.isEnabled());
        kind.setSelection(2);
        host.waitFor(() -> true);
        assertTrue(add.isEnabled());
        kind.setSelection(1);
        host.waitFor(() -> true);

        // The folder button first shows an alert, and its positive button starts the
        // ACTION_OPEN_DOCUMENT_TREE picker; the test answers with the folder's tree URI and
        // read/write grant flags.
        click(activity, R.id.schedule_taskedit_button_dir_select);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.waitFor(() -> true);
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.getAction());
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(ExternalStorageDocuments.treeUri(dir))
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
        host.waitFor(() -> true);
        assertTrue(add.isEnabled());
        // Once a folder is picked, the button shows the folder's name, and the task row appends it
        // after " : ".
        assertEquals("docs", text(activity.getWindow().getDecorView(), R.id.schedule_taskedit_button_dir_select));
        click(activity, R.id.schedule_taskedit_button_add);
        assertEquals(activity.getString(R.string.schedule_taskedit_task_shredDirectory) + " : docs",
                text(row(activity, 0), R.id.schedule_taskitem_taskname));
    }

    /**
     * A task set to run on all seven weekdays with the given last run; other tests reuse it as a
     * base and change its task name and fields.
     */
    private static TaskData clipboardTask(long lastRun) {
        TaskData task = new TaskData();
        task.taskName = TaskData.TASK_DATA_TASK_CLEAR_CLIPBOARD;
        task.days = new boolean[]{true, true, true, true, true, true, true};
        task.lastRun = lastRun;
        return task;
    }

    @Test
    public void firedAlarmClearsClipboardLogsItAndReArms() throws Exception {
        ClipboardManager clipboard = (ClipboardManager) host.app.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("pin", "secret"));
        // The last run a week ago means the task is due when its alarm fires.
        TaskData task = clipboardTask(System.currentTimeMillis() - 7 * DAY);
        store(task);
        ScheduleTasksService.setAlarm(host.app, task.id, 0);

        // Captured before the intent is sent, so lastRun >= before in the wait condition only
        // holds once the service has run the task and stored it again.
        long before = System.currentTimeMillis();
        alarms.peekNextScheduledAlarm().operation.send();
        host.waitFor(() -> stored().get(0).lastRun >= before);
        assertFalse(clipboard.hasPrimaryClip());
        TaskData ran = stored().get(0);
        // With every weekday chosen, the re-armed run must fall within the next DAY.
        assertTrue(ran.nextRunAt > System.currentTimeMillis() && ran.nextRunAt <= System.currentTimeMillis() + DAY);
        assertEquals(ran.nextRunAt, alarms.peekNextScheduledAlarm().triggerAtTime);
        // A single scheduled alarm shows that re-arming replaced the earlier alarm rather than
        // adding a second one.
        assertEquals(1, alarms.getScheduledAlarms().size());

        // The task log is listed in the Info tab.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        host.waitFor(activity::allServicesAttached);
        TextView messages = activity.findViewById(R.id.info_button_messages);
        assertEquals(activity.getString(R.string.info_button_messages, 1), messages.getText().toString());
        messages.performClick();
        AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
        String entry = list.getListView().getAdapter().getItem(0).toString();
        assertTrue(entry, entry.endsWith(" : " + activity.getString(R.string.info_clipboard_cleared, 6)));
    }

    /** Fires the task's alarm as the alarm manager does. */
    private void fire(TaskData task) throws Exception {
        ScheduleTasksService.setAlarm(host.app, task.id, 0);
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if (shadowOf(alarm.operation).getSavedIntent().getIntExtra(ScheduleTasksService.EXTRA_TASK_ID, -1) == task.id) alarm.operation.send();
        }
    }

    @Test
    public void firedFolderTaskShredsItsMatchesAndAFailedWipeEnds() throws Exception {
        ExternalStorageDocuments.install();
        File docs = new File(Environment.getExternalStorageDirectory(), "scans");
        docs.mkdirs();
        // The pattern "scan (?).txt" matches "scan (1).txt", with ? standing for the 1; it does
        // not match "scan 1.txt", which has no brackets. The second file must therefore survive
        // the shred.
        File match = new File(docs, "scan (1).txt"), other = new File(docs, "scan 1.txt");
        Files.write(match.toPath(), new byte[100]);
        Files.write(other.toPath(), new byte[100]);
        TaskData shred = clipboardTask(0), wipe = clipboardTask(0);
        shred.taskName = TaskData.TASK_DATA_TASK_SHRED_DIRECTORY;
        shred.directory = ExternalStorageDocuments.treeUri(docs).toString();
        shred.searchPattern = "scan (?).txt";
        wipe.taskName = TaskData.TASK_DATA_TASK_WIPE_DEVICE;
        wipe.deviceName = "SD";
        // The wipe path lies under a regular file, so no folder can be created there; the expected
        // log text uses the "CreateDirs" argument.
        wipe.absolutePath = new File(other, "wipe").getPath();
        store(shred, wipe);

        // The pattern's brackets are plain characters; the shred runs as a foreground service.
        fire(shred);
        host.waitFor(() -> !match.exists());
        assertTrue(other.exists());
        assertTrue(shadowOf(host.shred.get()).getLastForegroundNotification() != null);

        // A wipe folder that cannot be made is logged, and the wipe is no longer running.
        fire(wipe);
        String error = host.app.getString(R.string.wipeErrorCantWrite, wipe.absolutePath, "CreateDirs");
        host.waitFor(() -> logs().contains(error));
        assertFalse(host.wipe.get().isRunning());
    }

    /**
     * Reads every file in the app's files directory as one string each; logs().contains(error)
     * therefore needs some log file's whole content to equal error.
     */
    private List<String> logs() throws Exception {
        List<String> logs = new java.util.ArrayList<>();
        for (File f : host.app.getFilesDir().listFiles()) logs.add(new String(Files.readAllBytes(f.toPath())));
        return logs;
    }

    @Test
    public void bootReArmsStoredAlarmsAndRemovesLeftOverWipeFiles() throws Exception {
        // Only the file named with WIPE_FILE_PREFIX should be deleted on boot; keep.txt in the
        // same cache directory must remain.
        File wipeFile = new File(host.app.getCacheDir(), WipeStorageService.WIPE_FILE_PREFIX + "1");
        assertTrue(wipeFile.createNewFile());
        File other = new File(host.app.getCacheDir(), "keep.txt");
        assertTrue(other.createNewFile());
        TaskData first = clipboardTask(0), second = clipboardTask(0);
        first.nextRunAt = System.currentTimeMillis() + DAY;
        second.nextRunAt = System.currentTimeMillis() + 2 * DAY;
        store(first, second);

        host.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        host.waitFor(() -> !wipeFile.exists());
        assertTrue(other.exists());
        List<ShadowAlarmManager.ScheduledAlarm> set = alarms.getScheduledAlarms();
        assertEquals(2, set.size());
        // Both stored tasks are re-armed from their stored nextRunAt: the first alarm's time and
        // the second alarm's task id are checked.
        assertEquals(first.nextRunAt, set.get(0).triggerAtTime);
        assertEquals(second.id, shadowOf(set.get(1).operation).getSavedIntent().getIntExtra(ScheduleTasksService.EXTRA_TASK_ID, -1));
    }

    /**
     * Parses the date at 03:00 in the default time zone into epoch milliseconds.
     */
    private static long at(String day) throws Exception {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(day + " 03:00").getTime();
    }

    @Test
    public void nextStartFollowsWeekDaysAndMonthParts() throws Exception {
        TaskData task = new TaskData();
        task.time = "03:00";
        task.every = TaskData.TASK_DATA_EVERY_MONTH;
        // Counted from the later of the last run and now: dates ahead of now stand for "today".
        String[][] cases = {
                {TaskData.TASK_DATA_MONTH_START, "2098-11-20", "2098-12-01"},
                {TaskData.TASK_DATA_MONTH_START, "2099-01-01", "2099-02-01"},
                {TaskData.TASK_DATA_MONTH_MID, "2099-01-10", "2099-01-15"},
                {TaskData.TASK_DATA_MONTH_MID, "2099-01-15", "2099-02-15"},
                {TaskData.TASK_DATA_MONTH_END, "2099-01-10", "2099-01-31"},
                {TaskData.TASK_DATA_MONTH_END, "2099-01-31", "2099-02-28"},
        };
        // lastRun is set 5 seconds after 03:00 on the given day, so that day's run counts as done.
        // Dividing and multiplying by 60000 drops seconds and milliseconds before comparing. For
        // example, MONTH_MID from 2099-01-15 gives 2099-02-15 03:00, and MONTH_END from 2099-01-31
        // gives 2099-02-28, because 2099 is not a leap year.
        for (String[] c : cases) {
            task.inMonth = c[0];
            task.lastRun = at(c[1]) + 5000;
            assertEquals(c[0] + " from " + c[1], at(c[2]), ScheduleTasksService.calculateNextStart(task) / 60000 * 60000);
        }

        // Weekly from now: the next chosen day; today's time gone by means the same day next week.
        task.every = TaskData.TASK_DATA_EVERY_WEEK;
        // A lastRun of 0 makes now the starting point, and a time of 00:00 has already passed
        // today.
        task.lastRun = 0;
        task.time = "00:00";
        Calendar today = Calendar.getInstance();
        // DAY_OF_WEEK runs from 1 (Sunday) to 7, so subtracting 1 matches the days array, where
        // index 0 is Sunday.
        int dayIndex = today.get(Calendar.DAY_OF_WEEK) - 1;
        for (int ahead : new int[]{2, 7}) {
            task.days = new boolean[7];
            // With ahead 2 the only chosen day is two days from now, at midnight. With ahead 7,
            // (dayIndex + 7) % 7 is today, whose 00:00 is past, so the expected run is seven days
            // later.
            task.days[(dayIndex + ahead) % 7] = true;
            Calendar expected = new GregorianCalendar(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH));
            expected.add(Calendar.DAY_OF_MONTH, ahead);
            assertEquals(expected.getTimeInMillis(), ScheduleTasksService.calculateNextStart(task) / 60000 * 60000);
        }
    }

    @Test
    public void taskListRoundTripsThroughJson() throws Exception {
        // Every field is set away from its default, so a field lost or altered in either direction
        // of conversion changes the second JSON string.
        TaskData task = new TaskData();
        task.every = TaskData.TASK_DATA_EVERY_MONTH;
        task.days = new boolean[]{false, true, false, false, true, false, true};
        task.inMonth = TaskData.TASK_DATA_MONTH_MID;
        task.time = "21:45";
        task.taskName = TaskData.TASK_DATA_TASK_SHRED_DIRECTORY;
        task.directory = "content://x/tree/primary%3Adocs";
        task.searchType = "SearchTypeOthers";
        task.searchPattern = "*.tmp";
        task.searchAge = 7;
        task.deviceName = "SD";
        task.absolutePath = "/storage/SD";
        task.shredIntensity = 3;
        task.lastRun = 1234;
        task.nextRunAt = 5678;
        String json = TaskData.listToJSON(List.of(task));
        assertEquals(json, TaskData.listToJSON(TaskData.fromJSONtoList(json)));
    }

    @Test
    public void editThenBackDiscardsAndSaveStores() throws Exception {
        // The task row's "when" text is recorded before editing, so it can be compared after Back.
        store(clipboardTask(System.currentTimeMillis() - 3 * DAY));
        MainActivity activity = host.startOnTab(MainActivity.TAB_SCHEDULE, R.id.schedule_container);
        ListView lv = activity.findViewById(R.id.schedule_tasklist);
        String when = text(row(activity, 0), R.id.schedule_taskitem_when);

        lv.performItemClick(null, 0, 0);
        host.waitFor(() -> true);
        // Switching to monthly and toggling Sunday, then pressing Back, must leave the row's text
        // as it was.
        click(activity, R.id.schedule_taskedit_every_month);
        ((LinearLayout) activity.findViewById(R.id.schedule_taskedit_every_day_list)).getChildAt(0).performClick();
        click(activity, R.id.schedule_taskedit_button_back);
        assertEquals(when, text(row(activity, 0), R.id.schedule_taskitem_when));

        // Saved unchanged days after its last run: the next run and its alarm lie ahead.
        lv.performItemClick(null, 0, 0);
        host.waitFor(() -> true);
        click(activity, R.id.schedule_taskedit_button_save);
        TaskData saved = stored().get(0);
        assertTrue(saved.nextRunAt > System.currentTimeMillis());
        assertEquals(saved.nextRunAt, alarms.peekNextScheduledAlarm().triggerAtTime);

        lv.performItemClick(null, 0, 0);
        host.waitFor(() -> true);
        // The task is still weekly: neither the discarded edit nor the unchanged save altered its
        // schedule.
        assertTrue(((android.widget.RadioButton) activity.findViewById(R.id.schedule_taskedit_every_week)).isChecked());
        click(activity, R.id.schedule_taskedit_every_month);
        click(activity, R.id.schedule_taskedit_every_month_begin);
        click(activity, R.id.schedule_taskedit_button_save);
        saved = stored().get(0);
        assertEquals(TaskData.TASK_DATA_MONTH_START, saved.inMonth);
        assertEquals(saved.nextRunAt, alarms.peekNextScheduledAlarm().triggerAtTime);
        // With monthly start chosen, the row shows the month-begin label and the time, formatted
        // here for 3:00.
        assertEquals("Every " + activity.getString(R.string.schedule_taskedit_every_month_begin) + " " + shortTime(3, 0),
                text(row(activity, 0), R.id.schedule_taskitem_when));
    }
}
