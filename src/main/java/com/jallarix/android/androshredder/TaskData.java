/*
 * Holds one scheduled task: its schedule (weekday flags or a position in the month, plus a time),
 * the action to run with that action's parameters, and run timestamps. Lists of tasks convert to
 * and from a JSON array string. listToJSON writes every field under its own name, and
 * fromJSONtoList reads the same keys back. Each parsed entry starts from the constructor defaults
 * and then has every field overwritten.
 */
package com.jallarix.android.androshredder;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class TaskData {

    /**
     * Allowed values of the every field.
     */
    static final String TASK_DATA_EVERY_WEEK = "everyWeek";
    static final String TASK_DATA_EVERY_MONTH = "everyMonth";

    /**
     * Allowed values of the inMonth field.
     */
    static final String TASK_DATA_MONTH_START = "monthStart";
    static final String TASK_DATA_MONTH_MID = "monthMid";
    static final String TASK_DATA_MONTH_END = "monthEnd";

    /**
     * Allowed values of the taskName field.
     */
    static final String TASK_DATA_TASK_CLEAR_CLIPBOARD = "clearClipboard";
    static final String TASK_DATA_TASK_SHRED_DIRECTORY = "shredDirectory";
    static final String TASK_DATA_TASK_WIPE_DEVICE = "wipeDevice";

    int id;

    String every;
    /**
     * Exactly seven flags, one per weekday; both JSON methods read indexes 0 to 6.
     */
    boolean days[];
    String inMonth;


    String time;
    String taskName;

    String directory;
    String searchType;
    String searchPattern;
    int searchAge;

    String deviceName;
    String absolutePath;

    int shredIntensity;

    long lastRun;
    long nextRunAt;


    /**
     * Defaults: a fresh unique id, weekly on days[0] only at "03:00", a device wipe with intensity
     * 1, empty paths, all search types, searchAge -1, and both timestamps 0.
     */
    TaskData() {
        id = Tools.generateUniqueId();

        every =  TASK_DATA_EVERY_WEEK;
        days = new boolean[] {true, false, false, false, false, false, false};
        inMonth =  TASK_DATA_MONTH_END;
        time = "03:00";
        taskName =  TASK_DATA_TASK_WIPE_DEVICE;

        directory="";
        deviceName="";
        absolutePath="";

        lastRun=0;
        nextRunAt=0;

        shredIntensity = 1;

        searchType = TabSearch.PREFERENCE_TYPE_ALL;
        searchPattern = "";
        searchAge = -1;
    }

    static String listToJSON(List<TaskData> list) throws JSONException
    {
        JSONArray array = new JSONArray();

        for (TaskData task: list)
        {
            JSONObject t = new JSONObject();

            t.put("id", task.id);

            t.put("every", task.every);
            JSONArray days = new JSONArray();
            // Writes exactly seven booleans in index order. A shorter days array would throw here.
            for (int i=0; i<7; i++) {
                days.put(task.days[i]);
            }
            t.put("days", days);
            t.put("inMonth", task.inMonth);

            t.put("time", task.time);
            t.put("taskName", task.taskName);

            t.put("directory", task.directory);
            t.put("deviceName", task.deviceName);
            t.put("absolutePath", task.absolutePath);

            t.put("lastRun", task.lastRun);
            t.put("nextRunAt", task.nextRunAt);


            t.put("shredIntensity", task.shredIntensity);
            t.put("searchType", task.searchType);
            t.put("searchPattern", task.searchPattern);
            t.put("searchAge", task.searchAge);

            array.put(t);
        }
        return array.toString();
    }

    /**
     * Strict parsing: a missing key, a wrong value type, or fewer than seven day entries throws
     * JSONException. A non-object array element fails the cast.
     */
    static List<TaskData> fromJSONtoList(String json) throws JSONException
    {
        List<TaskData> result = new ArrayList<>();

        JSONArray jsonTaskList = new JSONArray(json);
        for (int i=0; i<jsonTaskList.length(); i++)
        {
            JSONObject jsonTask = (JSONObject)jsonTaskList.get(i);

            TaskData task = new TaskData();
            // The stored id replaces the one generated by the constructor, so ids survive a round
            // trip.
            task.id =  jsonTask.getInt("id");

            task.every = jsonTask.getString("every");
            JSONArray jsonDays = jsonTask.getJSONArray("days");
            for (int d=0; d<7; d++)
                task.days[d] = jsonDays.getBoolean(d);
            task.every = jsonTask.getString("every");
            task.inMonth = jsonTask.getString("inMonth");

            task.time = jsonTask.getString("time");
            task.taskName = jsonTask.getString("taskName");

            task.directory = jsonTask.getString("directory");
            task.deviceName = jsonTask.getString("deviceName");
            task.absolutePath = jsonTask.getString("absolutePath");

            // Read as longs to match the long values that listToJSON writes.
            task.lastRun = jsonTask.getLong("lastRun");
            task.nextRunAt = jsonTask.getLong("nextRunAt");


            task.shredIntensity = jsonTask.getInt("shredIntensity");
            task.searchType = jsonTask.getString("searchType");
            task.searchPattern = jsonTask.getString("searchPattern");
            task.searchAge = jsonTask.getInt("searchAge");

            result.add(task);
        }
        return result;
    }

}
