package com.jallarix.android.androshredder;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * Broadcast receiver to be notified when the boot procedure of Android OS is completed.
 */
public class BootCompleteBroadcastReceiver extends BroadcastReceiver {

    /**
     * Handles ACTION_BOOT_COMPLETED by deleting any old temporary wipe files.
     *
     * Additionally setup tasks again and create alarms in the scheduler.
     * @param context The context under which this receiver is running.
     * @param intent The intent being received.
     */
    @Override
    @SuppressLint("UnsafeProtectedBroadcastReceiver")
    public void onReceive(Context context, Intent intent) {
        // Removes temporary wipe files left over from before the reboot, before tasks are set up
        // again.
        Tools.deleteWipeFilesAsync(context);

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        List<TaskData> list = new ArrayList<>();
        // The "[]" default makes a missing preference parse to an empty list, so no alarm is set.
        String tasksData = sp.getString(TabSchedule.PREFERENCE_TASKLIST, "[]");
        try {
            list = TaskData.fromJSONtoList(tasksData);
            for (TaskData td : list) {
                // Alarms do not survive a reboot, so every stored task is registered again for its
                // nextRunAt.
                ScheduleTasksService.setAlarm(context, td.id, td.nextRunAt);
            }
        } catch (JSONException e) {
            // Nothing to be done
        }

        try {
            // If parsing failed, list is still the empty list created above, and that is what gets
            // written back.
            sp.edit().putString(TabSchedule.PREFERENCE_TASKLIST, TaskData.listToJSON(list)).apply();
        } catch (JSONException e) {
            // Nothing to be done
        }
    }
}
