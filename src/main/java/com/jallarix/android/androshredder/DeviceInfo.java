package com.jallarix.android.androshredder;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;

/**
 * One wipeable storage: its display name and a cache directory on it. isFile is always true here.
 */
public class DeviceInfo {

    String name = "";
    File f = null;
    boolean isFile = true;

    /**
     * Lists the storages that can be wiped: the internal storage and every non-emulated external storage.
     * @param context the context used to look up the cache directories
     */
    static ArrayList<DeviceInfo> getWipeDevices(Context context) {
        ArrayList<DeviceInfo> result = new ArrayList<>();

        // Internal storage is always available
        File internalCache = context.getCacheDir();
        DeviceInfo diInternal = new DeviceInfo();
        diInternal.f = internalCache;
        diInternal.isFile = true;
        diInternal.name = context.getString(R.string.wipe_internalStorage);
        result.add(diInternal);

        // Discover external sdcards
        File[] fileList = context.getExternalCacheDirs();
        if (fileList != null) {
            for (File f : fileList) {
                int indexMountRoot;
                if (f != null) {
                    try {
                        // Emulated external storage is backed by the internal storage, so it is
                        // skipped to avoid listing the same space twice.
                        if (Environment.isExternalStorageEmulated(f)) {  // sdcard0 emulated, not a real sdcard in the normal terms
                            continue;
                        }
                    } catch (Exception e) {
                        // ignore and continue if isExternalStorageEmulated fails.
                        continue;
                    }
                    //Cut from e.g. '/storage/A981-138D/Android/data/com.jallarix.android.androshredder/cache' to '/storage/A981-138D'
                    String path = f.getAbsolutePath();
                    indexMountRoot = path.indexOf("/Android/data/");
                    if ((indexMountRoot < 0) || (indexMountRoot > (path.length()))) {
                        // Coud not find base path. Path seems invalid, don't use this entry
                        continue;
                    }
                    // Continuing the example, the name becomes 'A981-138D'. A mount root outside
                    // /storage/ keeps its full path as the name.
                    String name1 = path.substring(0, indexMountRoot);
                    if (name1.startsWith("/storage/")) {
                        name1 = name1.substring("/storage/".length());
                    }
                    DeviceInfo di = new DeviceInfo();
                    di.name = name1;
                    di.f = f;
                    di.isFile = true;
                    result.add(di);
                }
            }
        }
        return result;
    }

    @Override
    public String toString() {
        return name;
    }
}
