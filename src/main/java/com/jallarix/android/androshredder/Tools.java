package com.jallarix.android.androshredder;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.support.v4.provider.DocumentFile;
import android.text.Html;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.View;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.security.SecureRandom;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Static helpers shared by the tabs, the services and the earlier-version screens.
 */
public final class Tools {

    private static final String TAG = "Shredder";
    private static final String EXTERNAL_STORAGE_AUTHORITY = "com.android.externalstorage.documents";
    private static final String NOTIFY_CHANNEL_ID = "AndroShredder";
    private static final int NOTIFY_ID = 3;
    /**
     * A free-space wipe spreads over part files of at most this size: the file itself, then its
     * path with 1, 2, ... appended.
     */
    static final long WIPE_PART_SIZE = 1024L * 1024 * 1024;
    private static final int WIPE_BLOCK_SIZE = 1024 * 1024;
    /**
     * Passes of each wipe method, in the order of R.array.app_method_codes: QUICK, GOST, DOD,
     * DOD_ECE, GUTMANN.
     */
    private static final int[] METHOD_PASSES = {1, 2, 3, 7, 35};
    private static final String[] IMAGE_VIDEO_EXTENSIONS = {"jpg", "jpeg", "png", "gif", "bmp", "webp", "heic",
            "mp4", "mov", "avi", "mpg", "mpeg", "3gp", "mkv", "webm", "wmv"};

    private static volatile boolean cancelled = false;

    private Tools() {
    }

    /**
     * Human readable size, e.g. "1.50 KB".
     */
    public static String sizeInfo(long size) {
        return com.udojava.androfilepicker.DeviceInfo.sizeInfo(size);
    }

    /**
     * Duration in milliseconds as elapsed time text, e.g. "1:02:05".
     */
    public static String getTimeInfo(Context context, long millis) {
        return timeInfo(millis / 1000);
    }

    /**
     * Duration in seconds as elapsed time text, e.g. "02:05".
     */
    public static String timeInfo(long seconds) {
        return DateUtils.formatElapsedTime(seconds);
    }

    /**
     * Share of part in total, in percent with two decimals; 0 for an empty total.
     */
    public static BigDecimal percentValue(long total, long part) {
        if (total == 0) return BigDecimal.ZERO;
        return BigDecimal.valueOf(part).multiply(BigDecimal.valueOf(100))
                .divide(BigDecimal.valueOf(total), 2, RoundingMode.HALF_UP);
    }

    /**
     * Percent value with the given number of decimals and a percent sign.
     */
    public static String percentString(BigDecimal value, int decimals) {
        return value.setScale(decimals, RoundingMode.HALF_UP).toPlainString() + "%";
    }

    /**
     * Message dialog with an OK button; the listener (may be null) is called on OK.
     */
    public static void popupMessage(Context context, String title, String message, DialogInterface.OnClickListener listener) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.general_ok, listener)
                .show();
    }

    /**
     * Message dialog with an optional icon (0 for none) and an OK button.
     */
    public static void popupMessage(Context context, String title, String message, int icon) {
        popupMessage(context, title, message, icon, null);
    }

    /**
     * Message dialog with an optional icon (0 for none) and HTML message; the listener (may be
     * null) is called on OK.
     */
    public static void popupMessage(Context context, String title, String message, int icon, DialogInterface.OnClickListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        if (icon != 0) builder.setIcon(icon);
        builder.setTitle(title);
        if (message != null) builder.setMessage(Html.fromHtml(message));
        builder.setPositiveButton(R.string.action_ok, listener);
        builder.show();
    }

    /**
     * Dialog with a positive and, when its text is given, a negative button.
     */
    public static void confirmDialog(Context context, int icon, String title, String message,
                                     String positiveText, DialogInterface.OnClickListener positiveListener,
                                     String negativeText, DialogInterface.OnClickListener negativeListener,
                                     boolean cancelable) {
        confirmDialog(context, icon, title, message, positiveText, positiveListener, negativeText, negativeListener, cancelable, null);
    }

    /**
     * Dialog with a positive and, when its text is given, a negative button, showing the custom
     * view below the message.
     */
    public static void confirmDialog(Context context, int icon, String title, String message,
                                     String positiveText, DialogInterface.OnClickListener positiveListener,
                                     String negativeText, DialogInterface.OnClickListener negativeListener,
                                     boolean cancelable, View view) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        if (icon != 0) builder.setIcon(icon);
        builder.setTitle(title);
        if (message != null) builder.setMessage(Html.fromHtml(message));
        if (view != null) builder.setView(view);
        builder.setPositiveButton(positiveText, positiveListener);
        if (negativeText != null) builder.setNegativeButton(negativeText, negativeListener);
        builder.setCancelable(cancelable);
        builder.show();
    }

    /**
     * Information dialog with a "skip" box (R.id.dialog_skip); the caller reads the box in the
     * OK listener and remembers it.
     */
    public static void confirmCheckboxDialog(Context context, String title, String message, DialogInterface.OnClickListener listener) {
        View view = View.inflate(context, R.layout.layout_dialog_skip, null);
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setView(view)
                .setPositiveButton(R.string.general_ok, listener)
                .show();
    }

    /**
     * File system path of a file URI or of an external-storage document or tree URI, e.g.
     * "primary:dir/a.txt" or "A981-138D:dir/a.txt"; null when unknown.
     */
    public static String getFilePath(Context context, Uri uri) {
        if ("file".equals(uri.getScheme())) return uri.getPath();
        if (!EXTERNAL_STORAGE_AUTHORITY.equals(uri.getAuthority())) return null;

        // document/<id>, tree/<id> or tree/<id>/document/<id>
        List<String> segments = uri.getPathSegments();
        String documentId;
        if (segments.size() >= 4 && "document".equals(segments.get(2))) {
            documentId = segments.get(3);
        } else if (segments.size() >= 2) {
            documentId = segments.get(1);
        } else {
            return null;
        }
        int colon = documentId.indexOf(':');
        if (colon < 0) return null;
        String volume = documentId.substring(0, colon);
        String relativePath = documentId.substring(colon + 1);
        File root = "primary".equalsIgnoreCase(volume) ? Environment.getExternalStorageDirectory() : new File("/storage/" + volume);
        return relativePath.isEmpty() ? root.getPath() : new File(root, relativePath).getPath();
    }

    /**
     * Opens the document read-write; null when it cannot be opened.
     */
    public static ParcelFileDescriptor openParcelFileDescriptor(Context context, Uri uri) {
        try {
            return context.getContentResolver().openFileDescriptor(uri, "rw");
        } catch (Exception e) {
            Log.d(TAG, "Can't open " + uri, e);
            return null;
        }
    }

    /**
     * Display name of a document or tree URI, or its last path segment when the provider has none.
     */
    public static String getDocumentName(Context context, Uri uri) {
        List<String> segments = uri.getPathSegments();
        DocumentFile df;
        if (segments.size() == 2 && "tree".equals(segments.get(0))) {
            df = DocumentFile.fromTreeUri(context, uri);
        } else {
            df = DocumentFile.fromSingleUri(context, uri);
        }
        String name = null;
        try {
            if (df != null) name = df.getName();
        } catch (Exception e) {
            Log.d(TAG, "Can't get name of " + uri, e);
        }
        return name != null ? name : uri.getLastPathSegment();
    }

    /**
     * True for an image or video, by MIME type or else by file extension.
     */
    public static boolean isImageOrVideo(DocumentFile df) {
        String type = df.getType();
        if (type != null && (type.startsWith("image/") || type.startsWith("video/"))) return true;
        String name = df.getName();
        if (name == null || name.lastIndexOf('.') < 0) return false;
        String extension = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        for (String e : IMAGE_VIDEO_EXTENSIONS) {
            if (e.equals(extension)) return true;
        }
        return false;
    }

    /**
     * Decodes the image with the largest power-of-two reduction that keeps both sides at least
     * size pixels; null when it is no image.
     */
    public static Bitmap getImageThumbnail(Context context, Uri uri, int size) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        InputStream in = context.getContentResolver().openInputStream(uri);
        if (in == null) return null;
        try {
            BitmapFactory.decodeStream(in, null, options);
        } finally {
            in.close();
        }
        if (options.outWidth <= 0 || options.outHeight <= 0) return null;

        int sampleSize = 1;
        while (options.outWidth / (sampleSize * 2) >= size && options.outHeight / (sampleSize * 2) >= size) {
            sampleSize *= 2;
        }
        options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize;
        in = context.getContentResolver().openInputStream(uri);
        if (in == null) return null;
        try {
            return BitmapFactory.decodeStream(in, null, options);
        } finally {
            in.close();
        }
    }

    /**
     * Renders the first page of a PDF document; null when none can be made.
     */
    public static Bitmap getPDFThumbNail(Context context, Uri uri) throws IOException {
        ParcelFileDescriptor pfd = context.getContentResolver().openFileDescriptor(uri, "r");
        if (pfd == null) return null;
        PdfRenderer renderer = null;
        try {
            renderer = new PdfRenderer(pfd);
            if (renderer.getPageCount() == 0) return null;
            PdfRenderer.Page page = renderer.openPage(0);
            Bitmap bitmap = Bitmap.createBitmap(page.getWidth(), page.getHeight(), Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(Color.WHITE);
            page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
            page.close();
            return bitmap;
        } catch (Throwable e) {
            // Also where the platform's renderer itself is missing: the callers then show the icon.
            Log.d(TAG, "No PDF thumbnail for " + uri, e);
            return null;
        } finally {
            if (renderer != null) renderer.close();
            pfd.close();
        }
    }

    /**
     * Asks the media scanner to scan the path again, so its entry and thumbnail are rebuilt, or
     * dropped once the file is gone.
     */
    public static void rebuildThumbnail(Context context, String path) {
        MediaScannerConnection.scanFile(context, new String[]{path}, null, null);
    }

    /**
     * Date and time in the device's short formats.
     */
    public static String getLocalShortDateTimeDisplay(Context context, long millis) {
        Date date = new Date(millis);
        return android.text.format.DateFormat.getDateFormat(context).format(date) + " "
                + android.text.format.DateFormat.getTimeFormat(context).format(date);
    }

    /**
     * A "HH:mm" time in the locale's short time format; the text itself when it does not parse.
     */
    public static String getLocalShortTimeDisplay(String time) {
        try {
            Date date = new SimpleDateFormat("HH:mm", Locale.ROOT).parse(time);
            return DateFormat.getTimeInstance(DateFormat.SHORT).format(date);
        } catch (ParseException e) {
            return time;
        }
    }

    /**
     * Total length of the texts (or else URIs) in the primary clip.
     */
    public static long calculateClipboardSize(Context context) {
        ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        if (cm == null || !cm.hasPrimaryClip()) return 0;
        ClipData clip = cm.getPrimaryClip();
        if (clip == null) return 0;
        long size = 0;
        for (int i = 0; i < clip.getItemCount(); i++) {
            ClipData.Item item = clip.getItemAt(i);
            if (item.getText() != null) size += item.getText().length();
            else if (item.getUri() != null) size += item.getUri().toString().length();
        }
        return size;
    }

    /**
     * Empties the clipboard.
     */
    public static void clearClipboardData(Context context) {
        ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        if (cm == null) return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            cm.clearPrimaryClip();
        } else {
            cm.setPrimaryClip(ClipData.newPlainText("", ""));
        }
    }

    /**
     * A random positive id for a new task.
     */
    public static int generateUniqueId() {
        return new SecureRandom().nextInt(Integer.MAX_VALUE);
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
        }
    }

    /**
     * Deletes the wipe files (WipeStorageService.WIPE_FILE_PREFIX*) in the directory.
     */
    public static void deleteWipeFiles(File dir) {
        File[] files = dir.listFiles();
        if (files == null) return;
        for (File f : files) {
            if (f.getName().startsWith(WipeStorageService.WIPE_FILE_PREFIX)) {
                boolean deleted = f.delete();
                Log.d(TAG, "Deleted wipe file " + f.getPath() + " : " + deleted);
            }
        }
    }

    /**
     * Deletes the wipe files of every wipe storage on a background thread.
     */
    public static void deleteWipeFilesAsync(Context context) {
        final Context appContext = context.getApplicationContext();
        new Thread(new Runnable() {
            @Override
            public void run() {
                for (DeviceInfo di : DeviceInfo.getWipeDevices(appContext)) {
                    if (di.f != null) deleteWipeFiles(di.f);
                }
            }
        }).start();
    }

    /**
     * Passes of the wipe method at this index of R.array.app_method_codes.
     */
    public static int getAlgoIterations(int algo) {
        return METHOD_PASSES[algo];
    }

    /**
     * Name of the wipe method with the given number of passes, or else of the one with the most
     * passes below it.
     */
    public static String getMethodEquivalentName(Context context, int passes) {
        String[] names = context.getResources().getStringArray(R.array.app_method_names);
        int best = 0;
        for (int i = 0; i < METHOD_PASSES.length; i++) {
            if (METHOD_PASSES[i] <= passes && METHOD_PASSES[i] > METHOD_PASSES[best]) best = i;
        }
        return names[best];
    }

    /**
     * Writes size bytes of random data once per pass of the method algo and reports the progress.
     * An existing file is overwritten in place; a new one (a free-space wipe) is spread over part
     * files of up to 1 GiB, the file itself and its path with 1, 2, ... appended, until the size
     * is written. When the device is full first, the first pass ends there and the later passes
     * overwrite what it wrote. Stops when cancelled.
     */
    public static void wipeFile(File f, long size, int algo, ProgressHandler handler) throws IOException {
        int passes = getAlgoIterations(algo);
        long partSize = f.exists() ? size : WIPE_PART_SIZE;
        byte[] buffer = new byte[WIPE_BLOCK_SIZE];
        SecureRandom random = new SecureRandom();
        long totalWritten = 0;
        long startTime = System.currentTimeMillis();

        for (int pass = 1; pass <= passes; pass++) {
            random.nextBytes(buffer);
            long passWritten = 0;
            try {
                for (int part = 0; passWritten < size; part++) {
                    File target = part == 0 ? f : new File(f.getAbsolutePath() + part);
                    RandomAccessFile raf = new RandomAccessFile(target, "rw");
                    try {
                        long partWritten = 0;
                        while (partWritten < partSize && passWritten < size) {
                            if (isCancelled()) return;
                            int length = (int) Math.min(buffer.length, Math.min(partSize - partWritten, size - passWritten));
                            raf.write(buffer, 0, length);
                            partWritten += length;
                            passWritten += length;
                            totalWritten += length;

                            ProgressInfo pi = new ProgressInfo();
                            pi.setIteration(pass);
                            pi.setTotalBytesWritten(totalWritten);
                            long millis = Math.max(1, System.currentTimeMillis() - startTime);
                            pi.setBytesPerSecond((int) Math.min(Integer.MAX_VALUE, totalWritten * 1000 / millis));
                            handler.progress(pi);
                        }
                        raf.getFD().sync();
                    } finally {
                        raf.close();
                    }
                }
            } catch (IOException e) {
                if (pass > 1 || !isDeviceFull(e)) throw e;
                size = passWritten;
            }
        }
    }

    /**
     * Whether the failure is a full device: its message names ENOSPC or "no space". A failure
     * without a message is not.
     */
    public static boolean isDeviceFull(Throwable t) {
        String upperMessage = t.getMessage() == null ? "" : t.getMessage().toUpperCase();
        return upperMessage.contains("ENOSPC") || upperMessage.contains("NO SPACE");
    }

    public static void setCancelled(boolean value) {
        cancelled = value;
    }

    public static boolean isCancelled() {
        return cancelled;
    }

    /**
     * Renames the file to a random name of the same length in its folder, so the old name is
     * gone too, then deletes it. Returns whether it is deleted.
     */
    public static boolean deleteFileSavely(File f) {
        File target = f;
        File parent = f.getParentFile();
        if (parent != null) {
            SecureRandom random = new SecureRandom();
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < f.getName().length(); i++) {
                sb.append((char) ('a' + random.nextInt(26)));
            }
            File renamed = new File(parent, sb.toString());
            if (!renamed.exists() && f.renameTo(renamed)) target = renamed;
        }
        return target.delete();
    }

    /**
     * Number of files among the names, counting the files below folders recursively.
     */
    public static int countFilesRecursive(String[] fileNames) {
        if (fileNames == null) return 0;
        int count = 0;
        for (String name : fileNames) {
            if (name != null) count += countFiles(new File(name));
        }
        return count;
    }

    private static int countFiles(File f) {
        if (!f.isDirectory()) return f.exists() ? 1 : 0;
        File[] files = f.listFiles();
        if (files == null) return 0;
        int count = 0;
        for (File child : files) count += countFiles(child);
        return count;
    }

    /**
     * Posts a notification with the app name as title and the text.
     */
    public static void doNotify(Context context, String text, int icon) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;
        Notification.Builder builder = new Notification.Builder(context);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            nm.createNotificationChannel(new NotificationChannel(NOTIFY_CHANNEL_ID, context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
            builder.setChannelId(NOTIFY_CHANNEL_ID);
        }
        builder.setSmallIcon(icon)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(text)
                .setAutoCancel(true);
        nm.notify(NOTIFY_ID, builder.build());
    }

    /**
     * Logs a user action; no analytics service is used.
     */
    public static void sendGAEvent(Context context, String category, String action, String label, Long value) {
        Log.i(TAG, "Event " + category + " / " + action + " / " + label + " / " + value);
    }
}
