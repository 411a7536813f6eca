/*
 * A file-browser view built on a RelativeLayout. The constructor inflates the layout and wires up
 * the file list, the up button, the select-all checkbox, the sort spinner and the device/shortcut
 * spinner. Every way of navigating sets currentDirectory and then calls showCurrentDirectory,
 * which clears the adapter and starts a DirectoryListUpdater. That background task lists the
 * directory through fileFilter, sorts the entries and hands them back to FileAdapter on the UI
 * thread. Selection lives in selectedFiles, which is passed to FileAdapter when the adapter is
 * built.
 */
package com.udojava.androfilepicker;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public class AndroFilePickerView extends RelativeLayout {
	/**
	 * Absolute path of the directory being shown. The string "/" counts as the root: directoryUp
	 * stops there and showCurrentDirectory makes the up button unclickable.
	 */
	private String currentDirectory = "/";
	/**
	 * The background task reads these flags each time it runs, so a change only shows after the
	 * next showCurrentDirectory call.
	 */
	private boolean sortByName = true;
	private boolean sortDirectoriesFirst = true;
	private boolean showEmptyDirectories = false;
	private boolean showOnlyWritableFiles = true;
	private boolean hideSystemFolders = true;
	/**
	 * FileAdapter gets this value once, at construction, while the row-click listener reads the
	 * field on every click.
	 */
	boolean multiSelect = true;


    /**
     * Both the background task and the empty-directory check call this filter from a worker
     * thread, and it reads the flag fields directly.
     */
    FileFilter fileFilter = new FileFilter() {

        public boolean accept(File f) {
            boolean result = false;
            // return true if this file should be shown
            if (!showOnlyWritableFiles || f.canWrite() || !f.isFile()) {
                String path = f.getPath();
                if (hideSystemFolders) { // remove system folders
                    // These are plain string-prefix tests, so "/system" also matches "/sys" and
                    // "/devices" matches "/dev".
                    if (path.startsWith("/dev") || path.startsWith("/proc")
                            || path.startsWith("/sys")
                            || path.startsWith("/acct")) {
                        return result;
                    }
                }
                // skip entries whose path is not canonical (e.g. links)
                try {
                    // A symbolic link's path differs from its resolved canonical path, so links
                    // are hidden, as are paths that contain "." or "..". If resolving the path
                    // throws an IOException, the entry is hidden too.
                    if (!path.equals(f.getCanonicalPath())) {
                        return result;
                    }
                } catch (IOException e) {
                    return result;
                }
                // dont show empty dirs
                if (!showEmptyDirectories && f.isDirectory()) {
                    // listFiles returns null for a directory that cannot be read, so unreadable
                    // directories are hidden the same way as empty ones.
                    File[] files = f.listFiles();
                    if (files == null || files.length == 0) {
                        return result;
                    }
                }
                result = true;
            }
            return result;

        }
    };

	/**
	 * Selected entries, kept across directory changes. The select-all checkbox edits the list that
	 * fileAdapter.getSelectedList() returns.
	 */
	List<FileInfo> selectedFiles = new ArrayList<FileInfo>();
    protected FileAdapter fileAdapter;

	public AndroFilePickerView(Context context, boolean sortByNameParam,
			boolean sortDirectoriesFirstParam,
			boolean showWritableFilesParam,
            boolean showEmptyDirectoriesParam, List<FileInfo> selectedFilesParam) {
		super(context);
		// initiate params
        setSortByName(sortByNameParam);
        setSortDirectoriesFirst(sortDirectoriesFirstParam);
        setShowOnlyWritableFiles(showWritableFilesParam);
        setShowEmptyDirectories(showEmptyDirectoriesParam);
		// The initial selection is added before the adapter is created, so FileAdapter receives a
		// list that already holds it.
		addSelectedFiles(selectedFilesParam);

		// inflate layout
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.layout_pickerlist, this);

		// set up adapter & listener for list showing files in the current
		// directory
		ListView lv = (ListView) findViewById(R.id.fileList);

		// The adapter starts empty and is filled only when showCurrentDirectory runs.
		fileAdapter = new FileAdapter(this, context,
				R.layout.layout_pickerrow, new ArrayList<FileInfo>(),
				multiSelect, selectedFiles);
		lv.setAdapter(fileAdapter);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				FileInfo fi = fileAdapter.getItem(position);
				// Tapping a directory opens it. Tapping a file only flips the checkbox of its row,
				// and only in multi-select mode.
				if (fi.getFile().isDirectory()) {
					currentDirectory = fi.getFile().getAbsolutePath();
					showCurrentDirectory();
				} else {
					if (multiSelect) {// update checkbox of the row
						CheckBox cb = (CheckBox) view
								.findViewById(FileAdapter.ID_SELECTED);
						cb.setChecked(!cb.isChecked());
					}
				}
			}
		});

		// Lets the row, rather than its child views, take focus, so the item-click listener above
		// still fires on rows that contain a checkbox.
		lv.setItemsCanFocus(false);

		// set up the `up` button
		findViewById(R.id.actionUp).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						directoryUp();
					}

				});
		// set up select all checkbox
		CheckBox cb = (CheckBox) findViewById(R.id.selectAllCheckbox);
		cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// Each visible entry is first removed and then added back only when the box is
				// checked. Checking therefore never duplicates an entry that was already selected,
				// and entries selected in other directories are left alone. For example, with
				// three visible files of which one is already selected, checking leaves exactly
				// those three in the list.
				List<FileInfo> files = fileAdapter.getSelectedList();
				for (int i = 0; i < fileAdapter.getCount(); i++) {
					FileInfo fi = fileAdapter.getItem(i);
					files.remove(fi);
					if (isChecked) {
						files.add(fi);
					}
				}
				fileAdapter.notifyDataSetChanged();
			}
		});

		// set up sort method spinner
		List<String> list = new ArrayList<String>(2);
		// Position 0 is date sorting and position 1 is name sorting, which is why the selection
		// indices below are 1 and 0.
		final String dateString = getResources().getString(R.string.sort_date);
		final String nameString = getResources().getString(R.string.sort_name);
		
		list.add(dateString);
		list.add(nameString);

		ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(
				getContext(), android.R.layout.simple_spinner_item, list);
		// Drop down layout style – list view with radio button
		dataAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		// attaching data adapter to spinner

		Spinner spinner = (Spinner) findViewById(R.id.sortSpinner);
		// Setting the ArrayAdapter data on the Spinner
		spinner.setAdapter(dataAdapter);

		if (sortByName) {
			// Passing false selects the item without animation.
			spinner.setSelection(1, false);
		} else {
			spinner.setSelection(0, false);
		}

		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int pos, long id) {
				// The sort order is chosen by comparing the displayed label with the two resource
				// strings, not by position.
				String sortName = parent.getItemAtPosition(pos).toString();
				if (sortName.equals(dateString)) {
					sortByName = false;
				} else if (sortName.equals(nameString)) {
					sortByName = true;
				}
				showCurrentDirectory();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		// set up devices / shortcuts spinner
		updateDeviceList();
		// show one tip on using the app
		Toast tip = Toast.makeText(context, R.string.app_tip1,
				Toast.LENGTH_SHORT);
		tip.setGravity(Gravity.TOP, 0, 50);
		// show the toast
		tip.show();
	}

	/**
	 * Goes up one level. For example, "/mnt/sdcard" becomes "/mnt". getParent returns null when
	 * there is no parent, and that case falls back to "/".
	 */
	public void directoryUp() {
		if (currentDirectory.equals("/")) { // already at the top
			return;
		}
		File f = new File(currentDirectory);
		currentDirectory = f.getParent();
		if (currentDirectory == null) {
			currentDirectory = "/";
		}
		showCurrentDirectory();
	}

	@SuppressLint("DefaultLocale")
	protected void updateDeviceList() {
		// The spinner lists the device names first, followed by the five shortcut labels in the
		// order added below.
		List<DeviceInfo> devices = DeviceInfo.getDevices();

		List<String> list = new ArrayList<String>(devices.size());
		for (DeviceInfo device : devices) {
			list.add(device.getName());
		}
		final String cameraName = getResources().getString(R.string.camera);
		final String picturesName = getResources().getString(R.string.pictures);
		final String moviesName = getResources().getString(R.string.movies);
		final String	podcastsName = getResources().getString(R.string.podcasts);
		final String	downloadsName = getResources().getString(R.string.downloads);

		list.add(cameraName);
		list.add(picturesName);
		list.add(moviesName);
		list.add(downloadsName);
		list.add(podcastsName);

		ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(
				getContext(), android.R.layout.simple_spinner_item, list);
		// Drop down layout style – list view with radio button
		dataAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		// attaching data adapter to spinner

		Spinner spinner = (Spinner) findViewById(R.id.deviceSpinner);
		// Setting the ArrayAdapter data on the Spinner
		spinner.setAdapter(dataAdapter);

		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int pos, long id) {
				String deviceName = parent.getItemAtPosition(pos).toString();
				// The device list is fetched again here, and device names are checked before the
				// shortcut labels. A device whose name equals a shortcut label therefore takes
				// precedence.
				for (DeviceInfo device : DeviceInfo.getDevices()) {
					if (device.getName().equals(deviceName)) {
						currentDirectory = device.getPath();
						showCurrentDirectory();
						return;
					}
				}
				if (deviceName.equals(picturesName)) {
					currentDirectory = Environment
							.getExternalStoragePublicDirectory(
									Environment.DIRECTORY_PICTURES)
							.getAbsolutePath();
					showCurrentDirectory();
				} else if (deviceName.equals(moviesName)) {
					currentDirectory = Environment
							.getExternalStoragePublicDirectory(
									Environment.DIRECTORY_MOVIES)
							.getAbsolutePath();
					showCurrentDirectory();
				} else if (deviceName.equals(downloadsName)) {
					currentDirectory = Environment
							.getExternalStoragePublicDirectory(
									Environment.DIRECTORY_DOWNLOADS)
							.getAbsolutePath();
					showCurrentDirectory();
				} else if (deviceName.equals(podcastsName)) {
					currentDirectory = Environment
							.getExternalStoragePublicDirectory(
									Environment.DIRECTORY_PODCASTS)
									.getAbsolutePath();
					showCurrentDirectory();
				}  else if (deviceName.equals(cameraName)) {
					currentDirectory = Environment
							.getExternalStoragePublicDirectory(
									Environment.DIRECTORY_DCIM)
									.getAbsolutePath();
					showCurrentDirectory();
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
	}

	/**
	 * This touches views and starts an AsyncTask, so it must be called on the UI thread.
	 */
	public void showCurrentDirectory() {
		// set up the path display
		((TextView) findViewById(R.id.folder)).setText(currentDirectory);

		// clear the list.adapter
		fileAdapter.clear();
		if (currentDirectory.equals("/")) {
			findViewById(R.id.actionUp).setClickable(false);
		} else {
			findViewById(R.id.actionUp).setClickable(true);
		}

		// fill the list.adapter
		DirectoryListUpdater async = new DirectoryListUpdater();
		// The path is passed to the task, but doInBackground reads the currentDirectory field
		// instead.
		async.execute(currentDirectory);
	}

	/**
	 * Returns a new list that holds the same FileInfo references, so adding to or removing from it
	 * does not change the selection.
	 */
	public List<FileInfo> getSelectedFiles() {
		List<FileInfo> files = new ArrayList<FileInfo>(selectedFiles.size());
		for (FileInfo fi : selectedFiles) {
			files.add(fi);
		}
		return files;
	}

	/**
	 * @param fileInfos
	 */
	public void addSelectedFiles(List<FileInfo> fileInfos) {
		for (FileInfo fi : fileInfos) {
			selectedFiles.add(fi);
		}
	}

	/**
	 * @return the sortByName
	 */
	public boolean isSortByName() {
		return sortByName;
	}

	/**
	 * @param sortByName
	 *            the sortByName to set
	 */
	public void setSortByName(boolean sortByName) {
		this.sortByName = sortByName;
	}

	/**
	 * @return the sortDirectoriesFirst
	 */
	public boolean isSortDirectoriesFirst() {
		return sortDirectoriesFirst;
	}

	/**
	 * @param sortDirectoriesFirst
	 *            the sortDirectoriesFirst to set
	 */
	public void setSortDirectoriesFirst(boolean sortDirectoriesFirst) {
		this.sortDirectoriesFirst = sortDirectoriesFirst;
	}

	/**
	 * @return the showEmptyDirectories
	 */
	public boolean isShowEmptyDirectories() {
		return showEmptyDirectories;
	}

	/**
	 * @param showEmptyDirectories
	 *            the showEmptyDirectories to set
	 */
	public void setShowEmptyDirectories(boolean showEmptyDirectories) {
		this.showEmptyDirectories = showEmptyDirectories;
	}

	/**
	 * @return the showOnlyWritableFiles
	 */
	public boolean isShowOnlyWritableFiles() {
		return showOnlyWritableFiles;
	}

	/**
	 * @param showOnlyWritableFiles
	 *            the showOnlyWritableFiles to set
	 */
	public void setShowOnlyWritableFiles(boolean showOnlyWritableFiles) {
		this.showOnlyWritableFiles = showOnlyWritableFiles;
	}

	/**
	 * @return the multiSelect
	 */
	public boolean isMultiSelect() {
		return multiSelect;
	}

	/**
	 * @param multiSelect
	 *            the multiSelect to set
	 */
	public void setMultiSelect(boolean multiSelect) {
		this.multiSelect = multiSelect;
	}

	public boolean isHideSystemFolders() {
		return hideSystemFolders;
	}

	/**
	 * @param hideSystemFolders
	 */
	public void setHideSystemFolders(boolean hideSystemFolders) {
		this.hideSystemFolders = hideSystemFolders;
	}

	/**
	 * Lists, filters and sorts one directory off the UI thread. A non-cancelable progress dialog
	 * stays open until onPostExecute runs.
	 */
	private class DirectoryListUpdater extends
			AsyncTask<String, List<FileInfo>, Void> {
		private ProgressDialog dialog;

		@Override
		protected void onPreExecute() {
			dialog = new ProgressDialog(getContext());
			dialog.setMessage(getContext().getText(R.string.progress_text));
			dialog.setIndeterminate(true);
			dialog.setCancelable(false);
			dialog.show();

			fileAdapter.clear();
		}

		@Override
		protected Void doInBackground(String... params) {
			// Reads the field rather than params[0], so if currentDirectory changes before this
			// runs, the newer path is the one listed.
			File f = new File(currentDirectory);
			File[] list = f.listFiles(fileFilter);
			// A null result (not a directory, or unreadable) publishes nothing, so the list stays
			// empty.
			if (list != null) {
				if (sortByName) {
					// Sort alphabetically
					Arrays.sort(list, new Comparator<File>() {
						@Override
						public int compare(File lhs, File rhs) {
							// Compares names case-insensitively using the default locale, so
							// "B.txt" sorts between "a.txt" and "c.txt".
							return lhs.getName().toLowerCase()
									.compareTo(rhs.getName().toLowerCase());
						}
					});
				} else {
					Arrays.sort(list, new Comparator<File>() {
						@Override
						public int compare(File lhs, File rhs) {
							// Sorts oldest first. The sign of the long difference is mapped to -1,
							// 0 or 1 instead of cast to int, so large gaps cannot overflow. For
							// example, lhs 1000 and rhs 3000 gives -1.
							long diff = lhs.lastModified()
									- rhs.lastModified();
							if (diff < 0)
								return -1;
							else if (diff > 0)
								return 1;
							else {
								return 0;
							}
						}
					});
				}

				if (sortDirectoriesFirst) {

					// Two passes split the sorted array into directories and then other entries,
					// keeping the sort order within each group. For example, [a.txt, B/, c/]
					// becomes [B/, c/, a.txt].
					File[] newList = new File[list.length];
					// new array, but folders first
					int newListPos = 0;
					for (int i = 0; i < list.length; i++) {
						if (list[i].isDirectory()) {
							newList[newListPos] = list[i];
							newListPos++;
						}
					}
					for (int i = 0; i < list.length; i++) {
						if (!list[i].isDirectory()) {
							newList[newListPos] = list[i];
							newListPos++;
						}
					}

					// switch to new list
					list = newList;
				}
				ArrayList<FileInfo> infos = new ArrayList<FileInfo>(
						list.length);
				for (File file : list) {
					FileInfo fi = new FileInfo(file);
					infos.add(fi);
				}

				// The whole directory is published in one update, and onProgressUpdate adds it on
				// the UI thread.
				publishProgress(infos);
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(List<FileInfo>... values) {
			try {
				// values[0] is the single list published above.
				fileAdapter.addAll(values[0]);
			} catch (Exception e) {
			}

		}

		@Override
		protected void onPostExecute(Void result) {
			try {
				// Closes the dialog opened in onPreExecute. This runs after the published list has
				// reached the adapter.
				dialog.dismiss();
			} catch (Exception e) {
			}
		}

	}

}
