/*
 * Runs the schedule screen: a list of recurring tasks (wipe a device, shred a directory, clear the
 * clipboard) and an editor for one task, switched by the editing flag. The list is kept as one
 * JSON string in the default shared preferences, read by loadTasks and written by saveTasks, and
 * each add, save or delete also sets or cancels that task's alarm through ScheduleTasksService.
 * The editor widgets write straight into the shared taskData object through their listeners, while
 * updateUI and setUiFromTask copy taskData back into the widgets and choose which panels and
 * buttons are visible. The directory for a shred task comes from the system folder picker and
 * returns through onActivityResult.
 */
package com.jallarix.android.androshredder;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.provider.DocumentFile;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.ToggleButton;

import java.text.DateFormatSymbols;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class TabSchedule extends BaseFragment {

    /**
     * Key under which the whole task list is stored as a single JSON array string in the default
     * shared preferences.
     */
    public static final String PREFERENCE_TASKLIST = "TaskList";
    /**
     * Preference flag set once the user ticks the skip box in the shred information dialog; while
     * it is true the dialog is skipped before the folder picker opens.
     */
    private static final String PREFERENCE_SHRED_INFO_READ = "scheduleShredInfoRead";

    /**
     * Passed to startActivityForResult in selectDirectory and checked in onActivityResult to
     * recognise the folder picker's answer.
     */
    private static final int OPEN_DIRECTORY_REQUEST_CODE = 815;

    /**
     * When true the task editor is shown instead of the overview list; updateUI reads it to switch
     * panels.
     */
    boolean editing = false;
    /**
     * Only meaningful while editing: true for a new task, so the Add button is shown; false for an
     * existing task, so Save and Delete are shown.
     */
    boolean adding = false;

    /**
     * Task shown in the editor. For an existing task this is the very object stored in tasks, so
     * listener changes alter the list entry in memory until Back reloads it from preferences.
     */
    TaskData taskData = new TaskData();
    /**
     * Index in tasks of the entry being edited; Save and Delete use it, so it only holds a valid
     * position when adding is false.
     */
    int selectedTask = 0;

    /**
     * In-memory copy of the persisted task list; the list adapter is backed by this same list
     * object.
     */
    private List<TaskData> tasks = new ArrayList<>();

    private TasklistAdapter adapter;

    /**
     * Item order in these two adapters fixes the positions that setUiFromTask selects.
     */
    ArrayAdapter<StringWithId> taskSpinnerAdapter = null;
    ArrayAdapter<DeviceInfo> deviceListAdapter = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Keeps this fragment instance across configuration changes, so tasks, taskData and the
        // editing flags survive, for example, a rotation.
        setRetainInstance(true);

        View rootView = inflater.inflate(R.layout.tab_schedule, container, false);

        // Fills tasks before the list adapter is built near the end of this method, so the first
        // list drawn already shows the stored tasks.
        loadTasks();

        rootView.findViewById(R.id.schedule_button_add).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                editing = true;
                adding = true;
                // Starts a fresh task and preselects the first device entry, so the device list
                // needs at least one item; absolutePath is only set when that entry is a file.
                taskData = new TaskData();
                taskData.deviceName = deviceListAdapter.getItem(0).name;
                if (deviceListAdapter.getItem(0).isFile) {
                    taskData.absolutePath = deviceListAdapter.getItem(0).f.getAbsolutePath();
                }
                updateUI();
            }
        });

        rootView.findViewById(R.id.schedule_taskedit_button_add).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The taskData object itself is stored in the list; it is replaced a few lines
                // below so that later editor changes cannot alter the entry just added.
                tasks.add(taskData);
                editing = false;
                adding = false;
                // The next start is computed before saveTasks so the stored JSON already holds
                // nextRunAt; the alarm is keyed by the task id so a later save can replace it and
                // delete can cancel it.
                taskData.nextRunAt = ScheduleTasksService.calculateNextStart(taskData);
                ScheduleTasksService.setAlarm(activity,taskData.id, taskData.nextRunAt);
                saveTasks();
                taskData = new TaskData();
                adapter.notifyDataSetChanged();
                updateUI();
            }
        });

        rootView.findViewById(R.id.schedule_taskedit_button_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                editing = false;
                adding = false;
                // Reloading from preferences discards any changes the listeners made to an
                // existing task, because taskData pointed at the list entry itself.
                loadTasks();
                adapter.notifyDataSetChanged();
                updateUI();
            }
        });

        rootView.findViewById(R.id.schedule_taskedit_button_delete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                editing = false;
                adding = false;
                // The task is fetched before removal so its id is still available to cancel its
                // alarm; after remove, the entries behind it shift down one index.
                TaskData task = tasks.get(selectedTask);
                ScheduleTasksService.cancelAlarm(activity, task.id);
                tasks.remove(selectedTask);
                saveTasks();
                adapter.notifyDataSetChanged();
                updateUI();
            }
        });

        rootView.findViewById(R.id.schedule_taskedit_button_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Puts taskData back at selectedTask; for a task opened from the list this is the
                // object already there. The alarm is set again because time, days or month
                // position may have changed.
                tasks.set(selectedTask, taskData);
                editing = false;
                adding = false;
                taskData.nextRunAt = ScheduleTasksService.calculateNextStart(taskData);
                ScheduleTasksService.setAlarm(activity, taskData.id, taskData.nextRunAt);
                saveTasks();
                adapter.notifyDataSetChanged();
                updateUI();
            }
        });

        rootView.findViewById(R.id.schedule_taskedit_button_dir_select).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The information dialog is shown until the user ticks its skip box; both paths
                // end in selectDirectory, so the folder picker opens once the dialog is confirmed.
                boolean skipInfo = PreferenceManager.getDefaultSharedPreferences(activity).getBoolean(PREFERENCE_SHRED_INFO_READ, false);
                if (!skipInfo) {
                    Tools.confirmCheckboxDialog(activity, getString(R.string.general_info), getString(R.string.shred_information), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // The skip checkbox lives inside the dialog's own layout, so it is
                            // looked up from the dialog; when it is missing or unticked the flag
                            // stays unset.
                            CheckBox skipCB = (CheckBox) ((AlertDialog) dialog).findViewById(R.id.dialog_skip);
                            if (skipCB != null && skipCB.isChecked()) {
                                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(activity).edit();
                                editor.putBoolean(PREFERENCE_SHRED_INFO_READ, true).apply();
                            }
                            dialog.dismiss();
                            selectDirectory();
                        }});
                } else {
                    selectDirectory();
                }
            }
        });

        RadioGroup intensityGroup = (RadioGroup)rootView.findViewById(R.id.schedule_taskedit_shred_intensity);
        // Buttons map to intensity by position: the child at index i sets shredIntensity to i+1,
        // so the third button gives 3. The listener searches for the clicked view's index because
        // the outer loop counter cannot be captured, and updateUI then refreshes the intensity
        // label.
        for(int i=0;i<intensityGroup.getChildCount();i++){
            RadioButton rb = (RadioButton)intensityGroup.getChildAt(i);
            rb.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    for(int i=0;i<intensityGroup.getChildCount();i++) {
                        if(intensityGroup.getChildAt(i) == view) {
                            taskData.shredIntensity = i+1;
                            updateUI();
                            break;
                        }
                    }
                }
            });
        }

        RadioGroup typeGroup = (RadioGroup)rootView.findViewById(R.id.schedule_taskedit_search_typeGroup);
        for(int i=0;i<typeGroup.getChildCount();i++){
            RadioButton rb = (RadioButton)typeGroup.getChildAt(i);
            // The listener fires on both checking and unchecking, so instead of using its
            // arguments it rereads all three buttons and keeps the value of whichever one is
            // checked.
            rb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    RadioButton rb = (RadioButton)activity.findViewById(R.id.schedule_taskedit_search_picsAndVideos);
                    if (rb.isChecked()) taskData.searchType = TabSearch.PREFERENCE_TYPE_PICS_VIDEOS;
                    rb = (RadioButton)activity.findViewById(R.id.schedule_taskedit_search_otherFiles);
                    if (rb.isChecked()) taskData.searchType = TabSearch.PREFERENCE_TYPE_OTHERS;
                    rb = (RadioButton)activity.findViewById(R.id.schedule_taskedit_search_allFiles);
                    if (rb.isChecked()) taskData.searchType = TabSearch.PREFERENCE_TYPE_ALL;
                }
            });
        }
        RadioGroup ageGroup = (RadioGroup)rootView.findViewById(R.id.schedule_taskedit_search_ageGroup);
        for(int i=0;i<ageGroup.getChildCount();i++){
            RadioButton rb = (RadioButton)ageGroup.getChildAt(i);
            // Same approach as the type group: day, week and month store 1, 7 and 30, and the
            // infinity button stores -1, which setUiFromTask maps back to the same buttons.
            rb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    RadioButton rb = (RadioButton) activity.findViewById(R.id.schedule_taskedit_search_ageDay);
                    if (rb.isChecked()) taskData.searchAge = 1;
                    rb = (RadioButton) activity.findViewById(R.id.schedule_taskedit_search_ageWeek);
                    if (rb.isChecked()) taskData.searchAge = 7;
                    rb = (RadioButton) activity.findViewById(R.id.schedule_taskedit_search_ageMonth);
                    if (rb.isChecked()) taskData.searchAge = 30;
                    rb = (RadioButton) activity.findViewById(R.id.schedule_taskedit_search_ageInfinity);
                    if (rb.isChecked()) taskData.searchAge = -1;
                }
            });
        }
        EditText patternEdit = (EditText) rootView.findViewById(R.id.schedule_taskedit_search_FilePattern);
        patternEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {}
            @Override
            public void afterTextChanged(Editable editable) {
                EditText patternEdit = (EditText)activity.findViewById(R.id.schedule_taskedit_search_FilePattern);
                taskData.searchPattern = patternEdit.getText().toString();
            }
        });

        rootView.findViewById(R.id.schedule_taskedit_button_time).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // time is split at the colon into hour and minute, so "07:05" opens the picker at
                // 7 and 5; the code relies on time always holding that two-part form.
                String[] dateTime = taskData.time.split("\\:");
                TimePickerDialog timePickerDialog = new TimePickerDialog(activity,
                        new TimePickerDialog.OnTimeSetListener() {
                            @Override
                            public void onTimeSet(TimePicker timePicker, int hour, int minute) {
                                // Two-digit formatting keeps the stored form regardless of the
                                // picker's 12 or 24 hour display, so hour 7 and minute 5 become
                                // "07:05".
                                NumberFormat fmt = new DecimalFormat("00");
                                taskData.time=fmt.format(hour)+":"+fmt.format(minute);
                                updateUI();
                            }
                        },
                        Integer.parseInt(dateTime[0]),
                        Integer.parseInt(dateTime[1]),
                        DateFormat.is24HourFormat(activity));
                timePickerDialog.show();
            }
        });

        rootView.findViewById(R.id.schedule_taskedit_every_week).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Week and month are alternatives; setUiFromTask shows either the day toggles or
                // the month position choices depending on every.
                taskData.every = TaskData.TASK_DATA_EVERY_WEEK;
                updateUI();
            }
        });

        rootView.findViewById(R.id.schedule_taskedit_every_month).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                taskData.every = TaskData.TASK_DATA_EVERY_MONTH;
                updateUI();
            }
        });

        rootView.findViewById(R.id.schedule_taskedit_every_month_begin).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each of the three month position buttons sets inMonth, and setUiFromTask then
                // rechecks exactly the matching one.
                taskData.inMonth = TaskData.TASK_DATA_MONTH_START;
                updateUI();
            }
        });

        rootView.findViewById(R.id.schedule_taskedit_every_month_mid).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                taskData.inMonth = TaskData.TASK_DATA_MONTH_MID;
                updateUI();
            }
        });

        rootView.findViewById(R.id.schedule_taskedit_every_month_end).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                taskData.inMonth = TaskData.TASK_DATA_MONTH_END;
                updateUI();
            }
        });

        /*
        Set day names of toggle buttons
         */
        DateFormatSymbols symbols=new DateFormatSymbols();
        // getShortWeekdays is indexed by the Calendar day constants 1 (Sunday) to 7 (Saturday)
        // with index 0 unused, so toggle i takes dayNames[i+1] and days[0] stands for Sunday.
        String[] dayNames = symbols.getShortWeekdays();
        final LinearLayout days = (LinearLayout)rootView.findViewById(R.id.schedule_taskedit_every_day_list);
        for(int i=0;i<7;i++) {
            ToggleButton tb = (ToggleButton)days.getChildAt(i);
            String abb = dayNames[i+1];
            // Labels are cut to two characters, so a short name such as Mon becomes Mo.
            if (abb.length()>2) abb = abb.substring(0,2);
            tb.setTextOn(abb);
            tb.setTextOff(abb);
            tb.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Each click rereads all seven toggles, so days always mirrors the whole row,
                    // not just the clicked button.
                    for(int i=0;i<7;i++) {
                        ToggleButton tb = (ToggleButton)days.getChildAt(i);
                        taskData.days[i] = tb.isChecked();
                    }
                }
            });
        }

        final Spinner taskSpinner = (Spinner) rootView.findViewById(R.id.schedule_taskedit_execute_task_select);
        // Insertion order wipe, shred, clear gives positions 0, 1 and 2, which setUiFromTask uses
        // to select the spinner entry; changing this order requires changing those positions too.
        ArrayList<StringWithId> taskSpinnerData = new ArrayList<>();
        taskSpinnerData.add(new StringWithId(TaskData.TASK_DATA_TASK_WIPE_DEVICE, getString(R.string.schedule_taskedit_task_wipeDevice)));
        taskSpinnerData.add(new StringWithId(TaskData.TASK_DATA_TASK_SHRED_DIRECTORY, getString(R.string.schedule_taskedit_task_shredDirectory)));
        taskSpinnerData.add(new StringWithId(TaskData.TASK_DATA_TASK_CLEAR_CLIPBOARD, getString(R.string.schedule_taskedit_task_clearClipboard)));
        taskSpinnerAdapter = new ArrayAdapter<>(activity, R.layout.layout_spinner_item_yellow, taskSpinnerData);
        taskSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        taskSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
            // The chosen item's id becomes taskName, and updateUI then shows the directory button,
            // the device list or neither for that task type.
            StringWithId selected = taskSpinnerAdapter.getItem(position);
            taskData.taskName = selected.getId();
            updateUI();
            }
            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                // With nothing selected the spinner falls back to its first entry.
                taskSpinner.setSelection(0);
                updateUI();
            }
        });
        taskSpinner.setAdapter(taskSpinnerAdapter);

        final Spinner deviceSpinner = (Spinner) rootView.findViewById(R.id.schedule_taskedit_device_select);
        // Device entries come from DeviceInfo.getWipeDevices; both the Add button and
        // setUiFromTask take item 0 as the default device.
        ArrayList<DeviceInfo> deviceInfoData = DeviceInfo.getWipeDevices(activity);
        deviceListAdapter = new ArrayAdapter<>(activity, R.layout.layout_spinner_item_blue, deviceInfoData);
        deviceListAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        deviceSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                // absolutePath is only overwritten for file entries; for other entries it keeps
                // whatever value it had before.
                DeviceInfo di = deviceListAdapter.getItem(position);
                taskData.deviceName = di.name;
                if (di.isFile) {
                    taskData.absolutePath = di.f.getAbsolutePath();
                }
                updateUI();
            }
            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                deviceSpinner.setSelection(0);
                updateUI();
            }
        });
        deviceSpinner.setAdapter(deviceListAdapter);
        deviceSpinner.setSelection(0);




        // Created after loadTasks so it starts with the stored tasks; later changes to tasks only
        // appear after notifyDataSetChanged.
        adapter = new TasklistAdapter(activity, tasks);
        ListView lv = (ListView) rootView.findViewById(R.id.schedule_tasklist);
        lv.setAdapter(adapter);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Opens the clicked entry itself, not a copy, and remembers its position for Save
                // and Delete.
                taskData = tasks.get(position);
                editing = true;
                adding = false;
                selectedTask = position;
                updateUI();
            }
        });

        return rootView;
    }

    /**
     * Replaces tasks with the list decoded from preferences; when nothing is stored, the default
     * "[]" yields an empty list. On a JSON error the user gets a message, the list stays empty and
     * the stored value is overwritten with the JSON of that empty list, so the next load does not
     * meet the same data; a failure during that rewrite is ignored.
     */
    private void loadTasks() {
        try {
            String tasklistJSON = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString(PREFERENCE_TASKLIST, "[]");
            // The list is refilled in place rather than replaced because the adapter holds this
            // same list object.
            tasks.clear();
            tasks.addAll(TaskData.fromJSONtoList(tasklistJSON));
        } catch (JSONException e) {
            Tools.popupMessage(activity, getString(R.string.general_error), getString(R.string.schedule_taskedit_load_error), null);
            Log.e(getClass().getName(), "Can't read tasklist", e);
            tasks.clear();
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
            try {
                prefs.edit().putString(PREFERENCE_TASKLIST, TaskData.listToJSON(tasks)).apply();
            } catch (JSONException e1) {
            }
        }
    }

    /**
     * Writes the whole list as one JSON string; apply updates the preferences in memory at once
     * and writes to disk in the background. On a JSON error only a message is shown, and the
     * stored list keeps its previous value because putString is never reached.
     */
    private void saveTasks() {
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
            prefs.edit().putString(PREFERENCE_TASKLIST, TaskData.listToJSON(tasks)).apply();
        } catch (JSONException e) {
            Tools.popupMessage(activity, getString(R.string.general_error), getString(R.string.schedule_taskedit_save_error), null);
        }
    }

    /**
     * Opens the system folder picker for a single directory tree, with non-local providers
     * allowed; the chosen URI comes back through onActivityResult under
     * OPEN_DIRECTORY_REQUEST_CODE.
     */
    private void selectDirectory() {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);
        intent.putExtra(Intent.EXTRA_LOCAL_ONLY, false);
        startActivityForResult(intent, OPEN_DIRECTORY_REQUEST_CODE);
    }

    /**
     * Does nothing when the fragment has no activity or the schedule layout is not in the
     * activity's view tree, since every lookup below goes through activity.findViewById. In edit
     * mode it chooses buttons by adding and task-specific controls by taskName, then leaves the
     * remaining widgets to setUiFromTask.
     */
    @Override
    void updateUI() {
        if (activity == null || activity.findViewById(R.id.schedule_container) == null) return;
        if (editing) {
            TextView intensityLabel = (TextView)activity.findViewById(R.id.schedule_taskedit_shred_intensity_label);
            intensityLabel.setText(getString(R.string.shred_intensity_label,taskData.shredIntensity));

            activity.findViewById(R.id.schedule_overview).setVisibility(View.GONE);
            activity.findViewById(R.id.schedule_taskedit_container).setVisibility(View.VISIBLE);
            if (adding) {
                activity.findViewById(R.id.schedule_taskedit_button_add).setVisibility(View.VISIBLE);
                activity.findViewById(R.id.schedule_taskedit_button_save).setVisibility(View.GONE);
                activity.findViewById(R.id.schedule_taskedit_button_delete).setVisibility(View.GONE);
                activity.findViewById(R.id.schedule_taskedit_button_back).setVisibility(View.VISIBLE);
            } else {
                activity.findViewById(R.id.schedule_taskedit_button_add).setVisibility(View.GONE);
                activity.findViewById(R.id.schedule_taskedit_button_save).setVisibility(View.VISIBLE);
                activity.findViewById(R.id.schedule_taskedit_button_delete).setVisibility(View.VISIBLE);
                activity.findViewById(R.id.schedule_taskedit_button_back).setVisibility(View.VISIBLE);
            }
            // Both task-specific controls are hidden first and at most one is shown again, so
            // switching the task type never leaves the other one visible.
            activity.findViewById(R.id.schedule_taskedit_button_dir_select).setVisibility(View.GONE);
            activity.findViewById(R.id.schedule_taskedit_device_select).setVisibility(View.GONE);
            if (taskData.taskName.equals(TaskData.TASK_DATA_TASK_SHRED_DIRECTORY)) {
                activity.findViewById(R.id.schedule_taskedit_button_dir_select).setVisibility(View.VISIBLE);
            } else if (taskData.taskName.equals(TaskData.TASK_DATA_TASK_WIPE_DEVICE)) {
                activity.findViewById(R.id.schedule_taskedit_device_select).setVisibility(View.VISIBLE);
            }

            setUiFromTask();

        } else {
            activity.findViewById(R.id.schedule_overview).setVisibility(View.VISIBLE);
            activity.findViewById(R.id.schedule_taskedit_container).setVisibility(View.GONE);
        }

    }

    /**
     * Pushes the fields of taskData into the editor widgets; checking buttons and setting text
     * here fires their listeners, which write the same values back into taskData. For shredding,
     * Save and Add stay disabled until a directory is chosen; for wiping they depend on the device
     * name; clearing the clipboard always enables them.
     */
    void setUiFromTask() {
        RadioButton everyWeek = (RadioButton)activity.findViewById(R.id.schedule_taskedit_every_week);
        RadioButton everyMonth = (RadioButton) activity.findViewById(R.id.schedule_taskedit_every_month);
        // Any value of every other than the week constant is treated as monthly.
        if (taskData.every.equals(TaskData.TASK_DATA_EVERY_WEEK)) {
            everyWeek.setChecked(true);
            everyMonth.setChecked(false);
            activity.findViewById(R.id.schedule_taskedit_every_day).setVisibility(View.VISIBLE);
            activity.findViewById(R.id.schedule_taskedit_every_month_container).setVisibility(View.GONE);
        } else {
            everyWeek.setChecked(false);
            everyMonth.setChecked(true);
            activity.findViewById(R.id.schedule_taskedit_every_day).setVisibility(View.GONE);
            activity.findViewById(R.id.schedule_taskedit_every_month_container).setVisibility(View.VISIBLE);
        }

        Button timeButton = (Button) activity.findViewById(R.id.schedule_taskedit_button_time);
        // time is string in a local independent 24 hour representation stored in SharedPreferences

        final LinearLayout days = (LinearLayout)activity.findViewById(R.id.schedule_taskedit_every_day_list);
        // days[i] lines up with toggle i, Sunday first, matching the labels set in onCreateView.
        for(int i=0;i<7;i++) {
            ToggleButton tb = (ToggleButton)days.getChildAt(i);
            tb.setChecked(taskData.days[i]);
        }

        RadioButton beginMonth = (RadioButton)activity.findViewById(R.id.schedule_taskedit_every_month_begin);
        RadioButton midMonth = (RadioButton)activity.findViewById(R.id.schedule_taskedit_every_month_mid);
        RadioButton endMonth = (RadioButton)activity.findViewById(R.id.schedule_taskedit_every_month_end);
        // When inMonth matches none of the three constants, the month buttons are left as they
        // are.
        if (taskData.inMonth.equals(TaskData.TASK_DATA_MONTH_START)) {
            beginMonth.setChecked(true);
            midMonth.setChecked(false);
            endMonth.setChecked(false);
        } else if (taskData.inMonth.equals(TaskData.TASK_DATA_MONTH_MID)) {
            beginMonth.setChecked(false);
            midMonth.setChecked(true);
            endMonth.setChecked(false);
        } else if (taskData.inMonth.equals(TaskData.TASK_DATA_MONTH_END)) {
            beginMonth.setChecked(false);
            midMonth.setChecked(false);
            endMonth.setChecked(true);
        }

        timeButton.setText(getString(R.string.schedule_taskedit_button_time, Tools.getLocalShortTimeDisplay(taskData.time)));

        final Spinner taskSpinner = (Spinner) activity.findViewById(R.id.schedule_taskedit_execute_task_select);
        // Positions 0 to 2 must match the order in which the task spinner adapter was filled in
        // onCreateView.
        if (taskData.taskName.equals(TaskData.TASK_DATA_TASK_WIPE_DEVICE)) {
            taskSpinner.setSelection(0);
        } else if (taskData.taskName.equals(TaskData.TASK_DATA_TASK_SHRED_DIRECTORY)) {
            taskSpinner.setSelection(1);
        } else if (taskData.taskName.equals(TaskData.TASK_DATA_TASK_CLEAR_CLIPBOARD)) {
            taskSpinner.setSelection(2);
        }

        if (taskData.taskName.equals(TaskData.TASK_DATA_TASK_SHRED_DIRECTORY)) {
            Button b = (Button)activity.findViewById(R.id.schedule_taskedit_button_dir_select);
            // An empty directory string means none has been picked yet; a stored tree URI is
            // turned back into a DocumentFile only to show its name on the button.
            if (taskData.directory.length() > 0) {
                DocumentFile df = DocumentFile.fromTreeUri(activity, Uri.parse(taskData.directory));
                b.setText(df.getName());
                activity.findViewById(R.id.schedule_taskedit_button_save).setEnabled(true);
                activity.findViewById(R.id.schedule_taskedit_button_save).setClickable(true);
                activity.findViewById(R.id.schedule_taskedit_button_add).setEnabled(true);
                activity.findViewById(R.id.schedule_taskedit_button_add).setClickable(true);
            } else {
                b.setText(R.string.schedule_taskedit_button_dir_select);
                activity.findViewById(R.id.schedule_taskedit_button_save).setEnabled(false);
                activity.findViewById(R.id.schedule_taskedit_button_save).setClickable(false);
                activity.findViewById(R.id.schedule_taskedit_button_add).setEnabled(false);
                activity.findViewById(R.id.schedule_taskedit_button_add).setClickable(false);
            }
            RadioGroup intensityGroup = (RadioGroup)activity.findViewById(R.id.schedule_taskedit_shred_intensity);
            // Only the button at index shredIntensity-1 ends up checked, mirroring the click
            // listener, so intensity 2 checks the second button.
            for(int i=0;i<intensityGroup.getChildCount();i++){
                RadioButton rb = (RadioButton)intensityGroup.getChildAt(i);
                if (taskData.shredIntensity == i+1)
                    rb.setChecked(true);
                else
                    rb.setChecked(false);
            }
            if (taskData.searchType.equals(TabSearch.PREFERENCE_TYPE_ALL)) {
                RadioButton rb = (RadioButton)activity.findViewById(R.id.schedule_taskedit_search_allFiles);
                rb.setChecked(true);
            } else if (taskData.searchType.equals(TabSearch.PREFERENCE_TYPE_PICS_VIDEOS)) {
                RadioButton rb = (RadioButton)activity.findViewById(R.id.schedule_taskedit_search_picsAndVideos);
                rb.setChecked(true);
            } else if (taskData.searchType.equals(TabSearch.PREFERENCE_TYPE_OTHERS)) {
                RadioButton rb = (RadioButton)activity.findViewById(R.id.schedule_taskedit_search_otherFiles);
                rb.setChecked(true);
            }
            EditText patternEdit = (EditText)activity.findViewById(R.id.schedule_taskedit_search_FilePattern);
            patternEdit.setText(taskData.searchPattern);

            if (taskData.searchAge == 1) {
                RadioButton rb = (RadioButton)activity.findViewById(R.id.schedule_taskedit_search_ageDay);
                rb.setChecked(true);
            } else if (taskData.searchAge == 7) {
                RadioButton rb = (RadioButton)activity.findViewById(R.id.schedule_taskedit_search_ageWeek);
                rb.setChecked(true);
            } else if (taskData.searchAge == 30) {
                RadioButton rb = (RadioButton)activity.findViewById(R.id.schedule_taskedit_search_ageMonth);
                rb.setChecked(true);
            } else if (taskData.searchAge == -1) {
                RadioButton rb = (RadioButton)activity.findViewById(R.id.schedule_taskedit_search_ageInfinity);
                rb.setChecked(true);
            }

            activity.findViewById(R.id.schedule_taskedit_shred_options).setVisibility(View.VISIBLE);
            activity.findViewById(R.id.schedule_taskedit_device_select).setVisibility(View.GONE);
        } else if (taskData.taskName.equals(TaskData.TASK_DATA_TASK_WIPE_DEVICE)) {
            Spinner deviceSpinner = (Spinner) activity.findViewById(R.id.schedule_taskedit_device_select);
            // A wipe task without a device name takes the first entry, as the Add button does, so
            // the name match below normally finds it.
            if (taskData.deviceName.length() == 0) {
                taskData.deviceName = deviceListAdapter.getItem(0).name;
                if ( deviceListAdapter.getItem(0).isFile) {
                    taskData.absolutePath = deviceListAdapter.getItem(0).f.getAbsolutePath();
                }
            }
            // Selects the spinner entry whose name equals the stored device name; when none
            // matches, the spinner keeps its current selection.
            for(int i = 0; i< deviceListAdapter.getCount(); i++) {
                if ( deviceListAdapter.getItem(i).name.equals(taskData.deviceName)) {
                    deviceSpinner.setSelection(i);
                    break;
                }
            }
            if (taskData.deviceName.length() > 0) {
                activity.findViewById(R.id.schedule_taskedit_button_save).setEnabled(true);
                activity.findViewById(R.id.schedule_taskedit_button_save).setClickable(true);
                activity.findViewById(R.id.schedule_taskedit_button_add).setEnabled(true);
                activity.findViewById(R.id.schedule_taskedit_button_add).setClickable(true);
            } else {
                activity.findViewById(R.id.schedule_taskedit_button_save).setEnabled(false);
                activity.findViewById(R.id.schedule_taskedit_button_save).setClickable(false);
                activity.findViewById(R.id.schedule_taskedit_button_add).setEnabled(false);
                activity.findViewById(R.id.schedule_taskedit_button_add).setClickable(false);
            }
            activity.findViewById(R.id.schedule_taskedit_shred_options).setVisibility(View.GONE);
            activity.findViewById(R.id.schedule_taskedit_device_select).setVisibility(View.VISIBLE);
        } else if (taskData.taskName.equals(TaskData.TASK_DATA_TASK_CLEAR_CLIPBOARD)) {
            activity.findViewById(R.id.schedule_taskedit_button_save).setEnabled(true);
            activity.findViewById(R.id.schedule_taskedit_button_save).setClickable(true);
            activity.findViewById(R.id.schedule_taskedit_button_add).setEnabled(true);
            activity.findViewById(R.id.schedule_taskedit_button_add).setClickable(true);
            activity.findViewById(R.id.schedule_taskedit_shred_options).setVisibility(View.GONE);
            activity.findViewById(R.id.schedule_taskedit_device_select).setVisibility(View.GONE);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        // Only a successful folder picker result is handled; every other result still reaches the
        // final updateUI.
        if (requestCode == OPEN_DIRECTORY_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            if (resultData == null || resultData.getData() == null) {
                // user didn't select a directory, setUiFromTask will change the button text to default
            } else {
                Uri directoryUri = resultData.getData();
                if (directoryUri != null) {
                    int takeFlags = resultData.getFlags();
                    // Keeps only the read and write grant bits from the returned flags, the ones
                    // takePersistableUriPermission accepts, so access to the folder is kept after
                    // the app restarts.
                    takeFlags &= (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    activity.getContentResolver().takePersistableUriPermission(directoryUri, takeFlags);
                    // The URI is stored as a string; setUiFromTask and the list rows parse it
                    // again to show the folder name.
                    taskData.directory = directoryUri.toString();
                }
            }
        }
        updateUI();
    }


    /**
     * Rows of the overview list, backed by the fragment's tasks list, so the notifyDataSetChanged
     * calls after add, save, delete and back redraw it.
     */
    class TasklistAdapter extends ArrayAdapter<TaskData> {
        public TasklistAdapter(Context context, List<TaskData> results) {
            super(context, 0, tasks);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new row view is inflated on every call; convertView is not reused.
            TaskData task = getItem(position);
            LayoutInflater inflater = activity.getLayoutInflater();
            ViewGroup itemView = (ViewGroup) inflater.inflate(R.layout.layout_schedule_tasklist_item, parent, false);
            ImageView icon = (ImageView)itemView.findViewById(R.id.schedule_taskitem_icon);
            TextView  name = (TextView)itemView.findViewById(R.id.schedule_taskitem_taskname);
            TextView  time = (TextView)itemView.findViewById(R.id.schedule_taskitem_when);
            TextView  nextExec = (TextView)itemView.findViewById(R.id.schedule_taskitem_next);

            // "?" stays as the name when taskName matches none of the three task types.
            String nameLabel="?";
            String timeLabel=getString(R.string.schedule_taskedit_every)+" ";
            if (task.taskName.equals(TaskData.TASK_DATA_TASK_WIPE_DEVICE)) {
                nameLabel = getString(R.string.schedule_taskedit_task_wipeDevice);
                nameLabel += " : "+task.deviceName;
                icon.setImageResource(R.drawable.ic_wipe_24dp);
            } else if(task.taskName.equals(TaskData.TASK_DATA_TASK_SHRED_DIRECTORY)) {
                nameLabel = getString(R.string.schedule_taskedit_task_shredDirectory);
                // Parsing the stored URI or reading its name may throw; the row then shows the
                // general error text instead of breaking the list.
                try {
                    DocumentFile df = DocumentFile.fromTreeUri(activity, Uri.parse(task.directory));
                    nameLabel = nameLabel + " : " + df.getName();
                } catch(Exception e)  {
                    nameLabel = nameLabel+ " : "+getString(R.string.general_error);
                }
                icon.setImageResource(R.drawable.ic_shredder_24dp);
            } else if(task.taskName.equals(TaskData.TASK_DATA_TASK_CLEAR_CLIPBOARD)) {
                nameLabel = getString(R.string.schedule_taskedit_task_clearClipboard);
                icon.setImageResource(R.drawable.ic_content_paste_black_24dp);
            }
            if (task.every.equals(TaskData.TASK_DATA_EVERY_WEEK)){
                DateFormatSymbols symbols=new DateFormatSymbols();
                String[] dayNames = symbols.getShortWeekdays();
                boolean first = true;
                // Selected days are joined with commas, so days true only at indexes 1 and 3 give
                // Mon, Wed in an English locale.
                for(int i = 0 ;i < 7; i++) {
                    if (task.days[i]) {
                        if (!first) timeLabel = timeLabel + ", ";
                        timeLabel = timeLabel + dayNames[i+1];
                        first = false;
                    }
                }
            } else if (task.every.equals(TaskData.TASK_DATA_EVERY_MONTH)){
                if (task.inMonth.equals(TaskData.TASK_DATA_MONTH_START)){
                    timeLabel = timeLabel + getString(R.string.schedule_taskedit_every_month_begin);
                } else if (task.inMonth.equals(TaskData.TASK_DATA_MONTH_MID)){
                    timeLabel = timeLabel + getString(R.string.schedule_taskedit_every_month_mid);
                } else if (task.inMonth.equals(TaskData.TASK_DATA_MONTH_END)){
                    timeLabel = timeLabel + getString(R.string.schedule_taskedit_every_month_end);
                }
            }
            timeLabel += " ";
            timeLabel += Tools.getLocalShortTimeDisplay(task.time);

            name.setText(nameLabel);
            time.setText(timeLabel);
            // One text shows both the last run time from lastRun and the next one from nextRunAt.
            nextExec.setText(getString(R.string.schedule_taskedit_nextDate, Tools.getLocalShortDateTimeDisplay(activity, task.lastRun), Tools.getLocalShortDateTimeDisplay(activity, task.nextRunAt)));

            return itemView;
        }

    }

}
