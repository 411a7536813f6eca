/*
 * The device radio buttons get ids equal to their position in the devices list, plus a button with
 * the sentinel id 999999 that stands for searching from the root path. The chosen date lives only
 * as text in the search_dates_text view. The range listener, the DatePickerFragment and
 * searchClicked all format or parse that text with the locale's date format, so they must keep
 * using the same format. searchClicked reads every view back, saves the item limit to preferences
 * and passes all options as intent extras.
 */
package com.jallarix.android.androshredder;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.NavUtils;
import android.text.format.DateFormat;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.udojava.androfilepicker.DeviceInfo;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Manages the search options screen: the user selects a device,
 * a date range, a name pattern, file types and the maximum number
 * of results, then the search result screen is opened.
 * @class SearchActivity
 *
 */
public class SearchActivity extends BaseActivity {

	/**
	 * Intent extras that searchClicked passes to SearchResultActivity.
	 */
	public static final String PARAM_PATH = "search.path";
	public static final String PARAM_NAME = "search.name";
	public static final String PARAM_DATE = "search.date";
	/**
	 * Filled when the activity instance is built; a list position doubles as a radio button id, so
	 * the order must not change between onCreate and searchClicked.
	 */
	List<DeviceInfo> devices = DeviceInfo.getDevices();
	public static final String PARAM_MAXITEMS = "search.maxitems";
	public static final String PARAM_TYPES = "search.types";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search);
		setupActionBar();

		RadioGroup deviceGroup = (RadioGroup) findViewById(R.id.search_devices_group);

		// Create radio select group for all external media to wipe
        int i = 0;
		for (DeviceInfo device : devices) {
			RadioButton rb = new RadioButton(this);
			rb.setText(device.getName());
            // Ids run 0, 1, 2 and so on, which lets searchClicked use the checked id directly as
            // an index into devices.
            rb.setId(i++);
			deviceGroup.addView(rb);
		}

        RadioButton rb = new RadioButton(this);
        rb.setText(R.string.search_devices_all);
        // The sentinel id must stay above every device index, because searchClicked treats any id
        // below 999999 as a device index.
        rb.setId(999999);
        deviceGroup.addView(rb);

		// Pre-checks the first device, or the all-devices button when the list is empty.
		deviceGroup.check(deviceGroup.getChildAt(0).getId());

		// Handler to monitor every change on the day range
		RadioGroup datesGroup = (RadioGroup) findViewById(R.id.search_dates_group);
		datesGroup
				.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(RadioGroup group, int checkedId) {
						// Starts from now: a day subtracts 1 day, a week subtracts 7 days, a month
						// subtracts one calendar month, and infinity resets to epoch zero. Any
						// other id leaves today's date.
						Calendar c = Calendar.getInstance();
						if (checkedId == R.id.search_dates_aday) {
							c.add(Calendar.DAY_OF_MONTH, -1);
						} else if (checkedId == R.id.search_dates_aweek) {
							c.add(Calendar.DAY_OF_MONTH, -7);
						} else if (checkedId == R.id.search_dates_amonth) {
							c.add(Calendar.MONTH, -1);
						} else if (checkedId == R.id.search_dates_infinity) {
							c.setTimeInMillis(0);
						}
						TextView theDate = (TextView) findViewById(R.id.search_dates_text);
						String dateString = DateFormat
								.getDateFormat(getApplicationContext()).format(
										c.getTime());
						theDate.setText(dateString);
					}
				});
		// The listener is attached first so this check fires it and fills the date text before the
		// user touches anything.
		datesGroup.check(datesGroup.getChildAt(0).getId());

		TextView theDate = (TextView) findViewById(R.id.search_dates_text);
		theDate.setFocusable(false);
		// The text cannot take focus, so a tap reaches the click listener and opens the picker
		// instead of a keyboard.
		theDate.setFocusableInTouchMode(false);

		final EditText theName = (EditText) findViewById(R.id.search_names_pattern);
		theName.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				boolean handled = false;
				// Only a key event for Enter hides the soft keyboard. IME actions without an event
				// return false and get default handling.
				if ((event != null) && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {

					InputMethodManager in = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
					in.hideSoftInputFromWindow(theName.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
					handled = true;
				}
				return handled;
			}
		});

		theDate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DialogFragment newFragment = new DatePickerFragment();
				newFragment.show(getSupportFragmentManager(), "datePicker");
			}
		});

		SeekBar maxItems = (SeekBar) findViewById(R.id.search_maxitems_value);
        Resources res = getResources();
        // Uses 100 when no value was saved. The listener is not attached yet, so the label below
        // must be set by hand.
        int maxValue = PreferenceManager.getDefaultSharedPreferences(this).getInt("pref_search_maxitems", 100);
        maxItems.setProgress(maxValue);
        TextView label = (TextView) findViewById(R.id.search_maxitems_title);
        label.setText(String.format(res.getString(R.string.search_maxitems_title), maxValue));

		maxItems.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				int stepSize = 10;
				// progress/stepSize is integer division, so values truncate rather than round: 47
				// becomes 4, then 40. Setting 40 calls this method again, and that call computes
				// 40 once more.
				progress = Math.round(progress/stepSize)*stepSize;
				seekBar.setProgress(progress);

				Resources res = getResources();
				TextView label = (TextView) findViewById(R.id.search_maxitems_title);
				label.setText(String.format(res.getString(R.string.search_maxitems_title), progress));
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});
	}

    /**
     * Collects all entered and marked options in the search option screen
     * and opens the search result screen
     * @param view the view that was invoked with the click
     */
	public void searchClicked(View view) {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);

		Intent intent = new Intent(this, SearchResultActivity.class);

        SeekBar maxItems = (SeekBar) findViewById(R.id.search_maxitems_value);
        // Saved before the extras are filled so the next onCreate restores the same limit; commit
        // writes synchronously.
        sharedPrefs.edit().putInt("pref_search_maxitems", maxItems.getProgress()).commit();
		intent.putExtra(PARAM_MAXITEMS, maxItems.getProgress());

		RadioGroup deviceGroup = (RadioGroup) findViewById(R.id.search_devices_group);
        int deviceId = deviceGroup.getCheckedRadioButtonId();

        String path = "/";
        // The sentinel or any higher id keeps the root path "/".
        if( deviceId < 999999 ) {
            path = devices.get(deviceId).getPath();
        }
        intent.putExtra(PARAM_PATH, path);

		TextView theDate = (TextView) findViewById(R.id.search_dates_text);
		Calendar c = Calendar.getInstance();
		// Current date used as the fallback when the text cannot be parsed.
		int year = c.get(Calendar.YEAR);
		int month = c.get(Calendar.MONTH);
		int day = c.get(Calendar.DAY_OF_MONTH);
		try {
			Date date = DateFormat.getDateFormat(getApplicationContext())
					.parse(theDate.getText().toString());
			year = date.getYear() + 1900;
			// Date.getMonth is zero-based, so one is added: March gives 2 + 1 = 3.
			month = date.getMonth() + 1;
			day = date.getDate();
		} catch (ParseException e) {
		}

		// Sent as year-month-day with no zero padding, so single-digit months and days stay one
		// character.
		intent.putExtra(PARAM_DATE, year + "-" + month + "-" + day);

		TextView namePattern = (TextView) findViewById(R.id.search_names_pattern);
		// The name extra is left out entirely when the pattern is empty, rather than sent as an
		// empty string.
		if (namePattern.getText().toString().length() > 0) {
			intent.putExtra(PARAM_NAME, namePattern.getText().toString());
		}

		// Selected types are joined with semicolons in a fixed order, so JPEG and MOV give
		// "JPEG;MOV". An empty string is still sent when nothing is checked.
		String types = "";
		CheckBox cbJPEG = (CheckBox) findViewById(R.id.search_types_images_jpeg);
		if (cbJPEG.isChecked()) {
			types += "JPEG";
		}
		CheckBox cbPNG = (CheckBox) findViewById(R.id.search_types_images_png);
		if (cbPNG.isChecked()) {
			types += (types.length() > 0 ? ";" : "") + "PNG";
		}
		CheckBox cbMOV = (CheckBox) findViewById(R.id.search_types_movies);
		if (cbMOV.isChecked()) {
			types += (types.length() > 0 ? ";" : "") + "MOV";
		}
		CheckBox cbANY = (CheckBox) findViewById(R.id.search_types_any);
		if (cbANY.isChecked()) {
			types += (types.length() > 0 ? ";" : "") + "ANY";
		}
		intent.putExtra(PARAM_TYPES, types);

		startActivity(intent);
	}

	private void setupActionBar() {
		getActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// Navigates up to this activity's declared parent instead of just finishing.
			NavUtils.navigateUpFromSameTask(this);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * A public static class, so that it can be recreated from instance state; it reaches the
	 * activity's views through getActivity().
	 */
	public static class DatePickerFragment extends DialogFragment implements
			DatePickerDialog.OnDateSetListener {

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {

			// Today is the fallback when the shown text cannot be parsed.
			final Calendar c = Calendar.getInstance();
			int year = c.get(Calendar.YEAR);
			int month = c.get(Calendar.MONTH);
			int day = c.get(Calendar.DAY_OF_MONTH);

			TextView theDate = (TextView) getActivity().findViewById(R.id.search_dates_text);
			try {
				Date date = DateFormat.getDateFormat(getActivity())
						.parse(theDate.getText().toString());
				year = date.getYear() + 1900;
				// Stays zero-based here because DatePickerDialog expects months 0 to 11, unlike
				// the +1 in searchClicked.
				month = date.getMonth();
				day = date.getDate();
			} catch (ParseException e) {
			}

			return new DatePickerDialog(getActivity(), this, year, month, day);
		}

		@Override
		public void onDateSet(DatePicker view, int year, int month, int day) {
			Calendar c = Calendar.getInstance();
			// Only the date fields are replaced, so the time of day from now is kept. The text is
			// formatted with the same locale format that onCreateDialog and searchClicked parse.
			c.set(Calendar.DATE, day);
			c.set(Calendar.MONTH, month);
			c.set(Calendar.YEAR, year);

			TextView theDate = (TextView) getActivity().findViewById(R.id.search_dates_text);
			String dateString = DateFormat.getDateFormat(getActivity())
					.format(c.getTime());
			theDate.setText(dateString);
		}
	}
}
