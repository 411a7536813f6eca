/*
 * Finds candidate storage locations on Android and describes each as a DeviceInfo holding its
 * path, a display name, free, usable and total space, and directory and write flags. getDevices
 * gathers paths from the EXTERNAL_STORAGE, EMULATED_STORAGE_TARGET and SECONDARY_STORAGE
 * environment variables. It then merges in getDevicesOld, which reads /proc/mounts, adds the data,
 * external and root directories and scans a few storage folders. Finally it keeps only the devices
 * where a probe file can be written. When merging, isInDevices matches paths ignoring case and
 * keeps the first entry seen. sizeInfo formats byte counts for display.
 */
package com.udojava.androfilepicker;

import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.Serializable;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.regex.Pattern;

/*
 * Gets possible storage devices on Android.
 */

public class DeviceInfo implements Serializable {

	private static final long serialVersionUID = 8680737063251781347L;

	private static final String CATEGORY = DeviceInfo.class.getName();


	/**
	 * A HashSet first collects raw path strings, so a path named by two variables is kept once.
	 * Each path then becomes a DeviceInfo, and getDevicesOld's entries are appended before the
	 * write probe filters the whole list.
	 */
	public static List<DeviceInfo> getDevices() {
		final Set<String> rv = new HashSet<>();

		// Each variable is null when unset; TextUtils.isEmpty treats null and "" alike, so both
		// take the fallback branches below.
		final String rawEmulatedStorageTarget = System.getenv("EMULATED_STORAGE_TARGET");

		String rawSecondaryStoragesStr = System.getenv("SECONDARY_STORAGE");
		String rawExternalStorage = System.getenv("EXTERNAL_STORAGE");
		if (TextUtils.isEmpty(rawEmulatedStorageTarget)) {
			// Device has physical external storage; use plain paths.
			if (TextUtils.isEmpty(rawExternalStorage)) {
				// EXTERNAL_STORAGE undefined; falling back to default.

				rv.add("/storage/sdcard0");
			} else {
				rv.add(rawExternalStorage);
			}
		} else {
			String rawUserId = "";
			// Below API 17 the user id stays empty, and the emulated target itself is added.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
			} else {
				final String path = Environment.getExternalStorageDirectory().getAbsolutePath();
				// The user id is the last segment of the external storage path when it parses as
				// an integer. For example, /storage/emulated/0 splits into "", "storage",
				// "emulated", "0", so the candidate becomes the target followed by /0. A last
				// segment such as sdcard0 fails to parse and leaves the id empty.
				final String[] folders = DIR_SEPARATOR.split(path);
				final String lastFolder = folders[folders.length - 1];
				boolean isDigit = false;
				try {
					Integer.valueOf(lastFolder);

					isDigit = true;
				} catch (final NumberFormatException ignored) {
				}
				rawUserId = isDigit ? lastFolder : "";
			}
			// /storage/emulated/0[1,2,...]
			if (TextUtils.isEmpty(rawUserId)) {

				rv.add(rawEmulatedStorageTarget);
			} else {

				rv.add(rawEmulatedStorageTarget + File.separator + rawUserId);
			}
		}

		if (!TextUtils.isEmpty(rawSecondaryStoragesStr)) {
			// SECONDARY_STORAGE may hold several paths joined by File.pathSeparator; each piece
			// becomes its own candidate.
			final String[] rawSecondaryStorages = rawSecondaryStoragesStr.split(File.pathSeparator);
			Collections.addAll(rv, rawSecondaryStorages);
		}
		ArrayList<DeviceInfo> devices = new ArrayList<>();
		for (String path : rv) {
			try {
				File f = new File(path);
				DeviceInfo di = new DeviceInfo(path, f.getFreeSpace(), f.getUsableSpace(), f.getTotalSpace(), f.isDirectory(), f.canWrite());
				// File reports 0 for a path that does not exist, so such paths are logged and
				// skipped. The catch below keeps one bad path from ending the loop.
				if ((di.getFreeSpace()!=0) &&  (di.getTotalSpace()!=0)) {
					if (!isInDevices(devices, di)) {
						devices.add(di);
						Log.d(CATEGORY, "Added device " + di.toString());
					}
				} else {
					Log.d(CATEGORY, "Skipping device " + di.toString());
				}
			} catch (Throwable t) {
				Log.e(CATEGORY, "Error adding device " + path, t);
			}
		}
		
		// Add devices from old method
		List<DeviceInfo> oldDevices = getDevicesOld();
		// Entries from the old method are appended only when no path matches ignoring case, so the
		// entries built from environment variables take precedence.
		for (DeviceInfo device : oldDevices)
			if (!isInDevices(devices, device))
				devices.add(device);
		
		// Filter writable devices
		return checkWritableDevices(devices);
	}

	/**
	 * Keeps each device where a one-byte file can be created under the device's Android/data
	 * folder and then deleted. Any Throwable from opening, writing or closing drops that device.
	 * Folders made by mkdirs are left in place. A null list gives an empty list, and order is
	 * preserved.
	 */
	private static List<DeviceInfo> checkWritableDevices(List<DeviceInfo> originalList)
	{
		List<DeviceInfo> newList = null;
		if (originalList == null)
			newList = new ArrayList<DeviceInfo>();
		else
		{
			newList = new ArrayList<DeviceInfo>();
			for (DeviceInfo device : originalList)
			{
				boolean writable = true;
				// The probe path is fixed, so every device is tested with the same relative file.
				String probePath = device.getPath() + "/Android/data/com.jallarix.android.androshredder/files/AndroShredder.wipefile";
				try
				{
					File f = new File(probePath);
					
					File dir = f.getParentFile();
		        	if (dir != null)
		        		dir.mkdirs();

					FileOutputStream fos = new FileOutputStream(f);
					try {
						// close and delete run in finally, so the probe file is removed even when
						// the write throws; the outer catch then marks the device unwritable.
						fos.write(0);
					} finally {
						fos.close();
						f.delete();
					}
				}
				catch(Throwable e)
				{
					writable = false;
				}
				
				if (writable)
					newList.add(device);
			}
		}
				
		return newList;
	}
	
	/**
	 * Used by getDevices to split the external storage path into segments.
	 */
	private static final Pattern DIR_SEPARATOR = Pattern.compile("/");
	
	/**
	 * Only /proc/mounts lines containing vfat or /mnt are read, and the second space-separated
	 * token is taken as the mount point. A mount is kept when it equals the external, data or root
	 * directory, or when it is a vold block device other than secure, asec, obb, device-mapper or
	 * tmpfs mounts. An exception ends the read but keeps what was already gathered.
	 */
	public static final List<DeviceInfo> getDevicesOld() {
		ArrayList<DeviceInfo> devices = new ArrayList<DeviceInfo>();
		BufferedReader buffReader = null;
		try {
			String rootDirectory = Environment.getRootDirectory().getAbsolutePath();
			String externalStorage = Environment.getExternalStorageDirectory().getAbsolutePath();
			String dataDirectory = Environment.getDataDirectory().getAbsolutePath();

			Log.d(CATEGORY, "Root is " + rootDirectory);
			Log.d(CATEGORY, "External is " + externalStorage);
			Log.d(CATEGORY, "Data is " + dataDirectory);

			Log.d(CATEGORY, "Reading from /proc/mounts");
			buffReader = new BufferedReader(new FileReader("/proc/mounts"));
			String line = null;
			while ((line = buffReader.readLine()) != null) {
				Log.d(CATEGORY, "Read line: " + line);
				if (line.contains("vfat") || line.contains("/mnt")) {
					StringTokenizer tokens = new StringTokenizer(line, " ");
					// Skips the device token. A line with only one token throws
					// NoSuchElementException, which the outer catch handles, ending the read.
					tokens.nextToken();
					String path = tokens.nextToken();
					boolean add = false;

					if (path.equalsIgnoreCase(externalStorage) || path.equalsIgnoreCase(dataDirectory) || path.equalsIgnoreCase(rootDirectory)) {
						add = true;
					} else if (line.contains("/dev/block/vold")) {
						if (!line.contains("/mnt/secure") && !line.contains("/mnt/asec") && !line.contains("/mnt/obb")
								&& !line.contains("/dev/mapper") && !line.contains("tmpfs")) {
							add = true;
						// If external directory and path matches, allow the /secure point
						} else if (path.equals(Environment.getExternalStorageDirectory().getPath())) {
							add = true;
						}
					}

					if (add) {
						Log.d(CATEGORY, "Adding " + path);
						try {
							File f = new File(path);
							DeviceInfo di = new DeviceInfo(path, f.getFreeSpace(), f.getUsableSpace(), f.getTotalSpace(), f.isDirectory(), f.canWrite());
							if ((di.getFreeSpace()!=0) &&  (di.getTotalSpace()!=0)) {
								// Mount-table entries are added without an isInDevices check;
								// getDevices removes repeats when it merges them.
								devices.add(di);
								Log.d(CATEGORY, "Added " + di.toString());
							}
						} catch (Throwable t) {
							Log.e(CATEGORY, "Error adding " + path, t);
						}
					}
				}
			}
		} catch (Exception e) {
			Log.e(CATEGORY, "GetStorageDirectories: Error", e);
		} finally {
			if (buffReader != null) {
				try {
					buffReader.close();
				} catch (IOException ioe) {
					Log.e(CATEGORY, "GetStorageDirectories: Error closing reader", ioe);
				}
			}
		}
		File f;
		DeviceInfo di;

		// The data, external (only when mounted) and root directories are added without the
		// nonzero size check applied to mount-table entries.
		f = Environment.getDataDirectory();
		di = new DeviceInfo(f.getAbsolutePath(), f.getFreeSpace(), f.getUsableSpace(), f.getTotalSpace(),
				f.isDirectory(), f.canWrite());
		if (!isInDevices(devices, di)) {
			devices.add(di);
			Log.d(CATEGORY, "Added " + di.toString());
		}
		String state = Environment.getExternalStorageState();
		if (state.equals(Environment.MEDIA_MOUNTED)) {
			f = Environment.getExternalStorageDirectory();
			di = new DeviceInfo(f.getAbsolutePath(), f.getFreeSpace(), f.getUsableSpace(), f.getTotalSpace(),
					f.isDirectory(), f.canWrite());
			if (!isInDevices(devices, di)) {
				devices.add(di);
				Log.d(CATEGORY, "Added " + di.toString());
			}
		}
		f = Environment.getRootDirectory();
		di = new DeviceInfo(f.getAbsolutePath(), f.getFreeSpace(), f.getUsableSpace(), f.getTotalSpace(),
				f.isDirectory(), f.canWrite());
		if (!isInDevices(devices, di)) {
			devices.add(di);
			Log.d(CATEGORY, "Added " + di.toString());
		}

		// Try scannning the storage folder

		scanDirectory("/storage",devices);
		scanDirectory("/storage/emulated",devices);
		scanDirectory("/emulated",devices);
		return devices;
	}
	/**
	 * Adds each direct child of folder that is a directory with nonzero total and usable space and
	 * is not yet listed. A missing folder, a plain file or a null listing adds nothing.
	 */
	private static void scanDirectory(String folder, ArrayList<DeviceInfo> devices) {

		// Try scannning the storage folder
		File f;
		DeviceInfo di;
		File storage_file = new File(folder);

		if (storage_file.exists() && storage_file.isDirectory()) {
			String[] files = storage_file.list();
			if (files != null) {
				for (String dir: files) {
					String path = folder + "/" + dir;
					f = new File(path);
					di = new DeviceInfo(f.getAbsolutePath(), f.getFreeSpace(), f.getUsableSpace(), f.getTotalSpace(),
							f.isDirectory(), f.canWrite());

					if (f.getTotalSpace() != 0 &&
							f.getUsableSpace() != 0 &&
							f.isDirectory()){

						if (!isInDevices(devices, di)) {
							devices.add(di);
							Log.d(CATEGORY, "Added " + di.toString());
						}
					}
				}
			}
		}
	}

	/**
	 * Linear scan comparing with equalsIgnoreCase, so /storage/SDCARD1 and /storage/sdcard1 count
	 * as the same device.
	 */
	public static boolean isInDevices(ArrayList<DeviceInfo> devices, DeviceInfo newDevice) {
		for (DeviceInfo device : devices) {
			if (device.getPath().equalsIgnoreCase(newDevice.getPath())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Divides by 1024 while the value stays strictly above 1024, stopping at TB, and prints two
	 * decimals. For example, 1536 gives "1.50 KB", and 1024 itself stays "1024 Bytes".
	 * 5,368,709,120 passes through KB and MB and ends as "5.00 GB". Values beyond 1024 TB remain
	 * in TB.
	 */
	public static String sizeInfo(long size) {

		DecimalFormat df = new DecimalFormat("#.00");
		double gigaByte = 0;
		double megaByte = 0;
		double kiloByte = 0;
		double byteVal = 0;

		byteVal = size;
		String info = size + " Bytes";

		if (byteVal > 1024) {
			kiloByte = byteVal / 1024;
			info = df.format(kiloByte) + " KB";
		} else {
			return info;
		}

		if (kiloByte > 1024) {
			megaByte = kiloByte / 1024;
			info = df.format(megaByte) + " MB";
		} else {
			return info;
		}

		if (megaByte > 1024) {
			gigaByte = megaByte / 1024;
			info = df.format(gigaByte) + " GB";
		} else {
			return info;
		}

		if (gigaByte > 1024) {
			double teraByte = gigaByte / 1024;
			info = df.format(teraByte) + " TB";
		} else {
			return info;
		}

		return info;
	}

	private String name;
	private String path;
	private long freeSpace;
	private long usableSpace;
	private long totalSpace;

	private boolean isDirctory;
	private boolean canWrite;

	/**
	 * The name is the part from "emulated/" onward when the path contains /emulated/, and
	 * otherwise the last segment. So /storage/emulated/0 gives emulated/0, /storage/sdcard1 gives
	 * sdcard1, and a trailing slash gives an empty name. A null path throws NullPointerException.
	 */
	public DeviceInfo(String path, long freeSpace, long usableSpace, long totalSpace, boolean isDirectory, boolean canWrite) {
		this.path = path;
		if (path.indexOf("/emulated/")>=0) {
			setName(path.substring(path.indexOf("/emulated/") +1));
		} else {
			setName(path.substring(path.lastIndexOf(File.separatorChar) + 1));
		}
		this.freeSpace = freeSpace;
		this.usableSpace = usableSpace;
		this.totalSpace = totalSpace;
		this.isDirctory = isDirectory;
		this.canWrite = canWrite;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPath() {
		return path;
	}

	public long getFreeSpace() {
		return freeSpace;
	}
	
	public long getUsableSpace() {
		return usableSpace;
	}
	public long getTotalSpace() {
		return totalSpace;
	}

	public boolean isDirectory() {
		return isDirctory;
	}

	public boolean canWrite() {
		return canWrite;
	}

	@Override
	public String toString() {
		return "Device " + name + " (" + path + ")" + " TotalSpace: " + getTotalSpace() + " UsableSpace: " + getUsableSpace() + " FreeSpace: " + getFreeSpace() + " IsDirectory: " + isDirectory() + " CanWrite: " + canWrite();
	}
}
