/*
 * Drives the Shred tab of MainActivity under Robolectric and checks the results on disk and on
 * screen. Test files are written as zero bytes under external storage and reach the app as
 * document or tree URIs served by ExternalStorageDocuments, which is installed before each test.
 * The helpers click a button, answer the picker it started, idle the main looper so the answer is
 * handled, confirm the start dialog and wait through the host until the finished view shows. The
 * tests then check which files are gone or overwritten, the summary and result texts, the deletion
 * broadcasts, the notification, tree-access prompts and cancelling.
 */
package com.jallarix.android.androshredder;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import hoststubs.ExternalStorageDocuments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ShredTest {
    /**
     * The tests use the host to wait for conditions, to start the activity on a tab and to reach
     * the running shred service.
     */
    private final AppHost host = new AppHost();

    @Before
    public void installDocumentsProvider() {
        // Registered before each test so that the document and tree URIs built by the helpers
        // resolve to real files under external storage.
        ExternalStorageDocuments.install();
    }

    /**
     * Files always start as zero bytes: holdsRandomBytes counts zeros to tell overwritten data
     * apart, and the cancel test compares untouched files with zero arrays.
     */
    private static File file(String name, int size) throws Exception {
        File f = new File(Environment.getExternalStorageDirectory(), name);
        // Creates folders for names such as dir/b.bin. The result is not checked, because the
        // folder may already exist.
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(new byte[size]);
        }
        return f;
    }

    /** True when the file's first MiB is random data: under 1 % zero bytes (test files start as zeros). */
    static boolean holdsRandomBytes(File f) throws Exception {
        // Only the first 1 << 20 = 1,048,576 bytes are examined. A shorter file fills less of the
        // buffer, and n records how much was read.
        byte[] head = new byte[1 << 20];
        int n, zeros = 0;
        try (FileInputStream in = new FileInputStream(f)) {
            n = in.readNBytes(head, 0, head.length);
        }
        for (int i = 0; i < n; i++) if (head[i] == 0) zeros++;
        // Integer division sets the limit. A full head of 1,048,576 bytes passes with at most
        // 10,484 zeros. An empty file gives n = 0 and returns false.
        return n > 0 && zeros < n / 100;
    }

    private MainActivity start(Intent intent) throws Exception {
        // setup() takes the activity through create, start and resume with the given intent.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // Tests act only once the activity reports allServicesAttached, so later clicks reach
        // attached services.
        host.waitFor(activity::allServicesAttached);
        return activity;
    }

    /** Answers the picker the button starts with the data. */
    private static void pick(MainActivity activity, int button, Intent data) {
        activity.findViewById(button).performClick();
        // The click must have started an activity for result. The result is routed back with that
        // same intent so that it matches the request.
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, data);
        // Runs the work the result posted, so the selection is in place before the helper returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The picker's answer for several files: their document URIs, in order, as clip data. */
    private static Intent documents(File first, File... more) {
        // The first URI makes the clip and the others are appended after it, so the app sees the
        // files in the order they were given.
        ClipData clip = ClipData.newRawUri("files", ExternalStorageDocuments.documentUri(first));
        for (File f : more) clip.addItem(new ClipData.Item(ExternalStorageDocuments.documentUri(f)));
        Intent data = new Intent();
        data.setClipData(clip);
        return data;
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void shred(MainActivity activity) throws Exception {
        activity.findViewById(R.id.shred_button_start).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The start button opens a confirmation dialog. The shred begins only after the dialog's
        // positive button is clicked, and then the progress view must be visible.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.shred_progress).getVisibility());
    }

    private void waitFinished(MainActivity activity) throws Exception {
        // The shred runs off the main thread, so the test waits until the finished view turns
        // visible.
        host.waitFor(() -> activity.findViewById(R.id.shred_finished).getVisibility() == View.VISIBLE);
    }

    @Test
    public void shredTwoPickedFiles() throws Exception {
        // a is 3,000 bytes and b is 5 << 20 = 5,242,880 bytes in a subfolder, so together they
        // make 5,245,880 bytes.
        File a = file("a.txt", 3000), b = file("dir/b.bin", 5 << 20);
        MainActivity activity = host.startOnTab(MainActivity.TAB_SHRED, R.id.shred_container);
        pick(activity, R.id.shred_button_select, documents(a, b));
        long size = (5 << 20) + 3000;
        assertEquals(activity.getString(R.string.shred_text_summary_n_selected, 2, Tools.sizeInfo(size)), text(activity, R.id.shred_text_summary));

        ((ViewGroup) activity.findViewById(R.id.shred_intensity)).getChildAt(1).performClick();
        // A hard link shares b's data. After b's name is deleted, keep still shows what the
        // shredder wrote.
        File keep = new File(b.getParentFile(), "b.link");
        Files.createLink(keep.toPath(), b.toPath());
        shred(activity);
        waitFinished(activity);

        // Two passes over both files in place, then both are gone and announced as deleted.
        assertFalse(a.exists() || b.exists());
        // The length stays 5,242,880 bytes, so the data was overwritten in place rather than
        // truncated.
        assertEquals(5 << 20, keep.length());
        assertTrue(holdsRandomBytes(keep));
        // The result must start with 2 × 5,245,880 = 10,491,760 bytes: the combined size counted
        // once for each pass. The actual text is the failure message.
        assertTrue(text(activity, R.id.shredProgress_result), text(activity, R.id.shredProgress_result).startsWith("2 files, " + Tools.sizeInfo(2 * size) + " shredded"));
        assertEquals(View.GONE, activity.findViewById(R.id.shredProgress_errorLabel).getVisibility());
        int deleted = 0;
        // Counts only deletion broadcasts among all sent intents. Exactly one is expected per
        // file.
        for (Intent i : shadowOf(activity.getApplication()).getBroadcastIntents()) {
            if (ShredFilesService.BROADCAST_ACTION_SHRED_FILE_DELETED.equals(i.getAction())) deleted++;
        }
        assertEquals(2, deleted);

        // The service's notification opens MainActivity on the Shred tab.
        NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // Takes the intent saved in the notification's PendingIntent and starts a second
        // MainActivity with it.
        Intent open = shadowOf(shadowOf(nm).getNotification(2).contentIntent).getSavedIntent();
        assertEquals(MainActivity.TAB_SHRED, ((TabLayout) start(open).findViewById(R.id.tabs)).getSelectedTabPosition());

        // OK returns to the selection view and clears the summary back to its empty text.
        activity.findViewById(R.id.shredProgress_buttonOK).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.shred_selection).getVisibility());
        assertEquals(activity.getString(R.string.shred_text_summary), text(activity, R.id.shred_text_summary));
    }

    @Test
    public void shareOneFileOpensShredTabWithIt() throws Exception {
        File a = file("shared.jpg", 2048);
        // A single shared stream with ACTION_SEND, as another app would share an image.
        MainActivity activity = start(new Intent(Intent.ACTION_SEND).setType("image/jpeg")
                .putExtra(Intent.EXTRA_STREAM, ExternalStorageDocuments.documentUri(a)));
        // Runs any work posted while the shared intent was handled before the tab and summary are
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(MainActivity.TAB_SHRED, ((TabLayout) activity.findViewById(R.id.tabs)).getSelectedTabPosition());
        assertEquals(activity.getString(R.string.shred_text_summary_one_selected, Tools.sizeInfo(2048)), text(activity, R.id.shred_text_summary));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.shred_start).getVisibility());
    }

    @Test
    public void folderAddedRecursivelyAndFailedFileListed() throws Exception {
        File single = file("single.txt", 10);
        // Three files nest one level deeper each and total 100 + 200 + 300 = 600 bytes. Only a
        // recursive walk of d finds all three.
        File x = file("d/x.txt", 100), y = file("d/sub/y.txt", 200), z = file("d/sub/deeper/z.txt", 300);
        MainActivity activity = host.startOnTab(MainActivity.TAB_SHRED, R.id.shred_container);
        // A single pick answers with setData and no ClipData.
        pick(activity, R.id.shred_button_select, new Intent().setData(ExternalStorageDocuments.documentUri(single)));
        assertEquals(activity.getString(R.string.shred_text_summary_one_selected, Tools.sizeInfo(10)), text(activity, R.id.shred_text_summary));
        // Reset must clear the selection, so single.txt is not shredded later.
        activity.findViewById(R.id.shred_button_reset).performClick();
        assertEquals(activity.getString(R.string.shred_text_summary), text(activity, R.id.shred_text_summary));

        // The folder arrives as a tree URI for d.
        pick(activity, R.id.shred_button_directory, new Intent().setData(ExternalStorageDocuments.treeUri(x.getParentFile())));
        // Adding a folder finishes later than a single pick, so the test waits until start is
        // enabled and all three URIs are selected.
        host.waitFor(() -> activity.findViewById(R.id.shred_button_start).isEnabled() && activity.getSelectedUriStrings().length == 3);
        assertEquals(activity.getString(R.string.shred_text_summary_n_selected, 3, Tools.sizeInfo(600)), text(activity, R.id.shred_text_summary));

        // z disappears before shredding: it is listed with its error, the others are shredded.
        assertTrue(z.delete() && z.getParentFile().delete());
        shred(activity);
        waitFinished(activity);
        assertFalse(x.exists() || y.exists());
        // single.txt was reset out of the selection, so it survives.
        assertTrue(single.exists());
        assertTrue(text(activity, R.id.shredProgress_result).startsWith("2 files, "));
        assertEquals(activity.getString(R.string.shredProgress_errors, 1), text(activity, R.id.shredProgress_errorLabel));
        ViewGroup errors = activity.findViewById(R.id.shredProgress_errorsList);
        assertEquals(1, errors.getChildCount());
        // Each failed file gets one row in the error list. Its message names the file.
        String message = ((TextView) errors.getChildAt(0).findViewById(R.id.errorMessage)).getText().toString();
        assertTrue(message, message.contains("z.txt"));
    }

    /** Clicks the popup's button, which must open the tree picker, and answers it with the folder. */
    private static void grantTree(MainActivity activity, AlertDialog popup, File dir) {
        // Only the positive button is used. The assertion below requires that it started the tree
        // picker.
        popup.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.getAction());
        // The answer carries read and write grant flags, as a tree picker grants. The test later
        // finds the folder among the persisted permissions.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(ExternalStorageDocuments.treeUri(dir))
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }

    @Test
    public void unusableSharedUriAsksForTreeAccess() throws Exception {
        File ok = file("ok.txt", 10), sub = file("sub/any.txt", 1).getParentFile();
        File last = file("last.txt", 20);
        // The middle URI belongs to an authority that no provider in the test serves, so the app
        // cannot use it.
        ArrayList<Uri> uris = new ArrayList<>(Arrays.asList(ExternalStorageDocuments.documentUri(ok),
                Uri.parse("content://com.example.other/files/secret.pdf"), ExternalStorageDocuments.documentUri(last)));
        MainActivity activity = start(new Intent(Intent.ACTION_SEND_MULTIPLE).setType("*/*")
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris));
        // Every usable URI is added, also after an unusable one.
        assertEquals(Arrays.asList(uris.get(0).toString(), uris.get(2).toString()), Arrays.asList(activity.getSelectedUriStrings()));
        // After the usable URIs are added, the latest dialog must ask for folder access.
        AlertDialog popup = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.shred_error_add_permission), message(popup));

        // A folder that is not a volume root is kept, and the user is asked again.
        grantTree(activity, popup, sub);
        // The granted subfolder is persisted even though it is not accepted as a volume root.
        assertEquals(ExternalStorageDocuments.treeUri(sub), activity.getContentResolver().getPersistedUriPermissions().get(0).getUri());
        popup = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.shred_error_not_root_directory), message(popup));
        // Confirming the not-root message leads back to the access request.
        popup.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        popup = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.shred_error_add_permission), message(popup));

        // The volume root is accepted without a further question.
        grantTree(activity, popup, Environment.getExternalStorageDirectory());
        // The root grant adds a second persisted permission.
        assertEquals(2, activity.getContentResolver().getPersistedUriPermissions().size());
        // The same dialog object is still the latest, so no new dialog followed the root grant.
        assertSame(popup, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void sharedRemovableStorageFilesAreAddedByTheirDocumentUri() throws Exception {
        // Volume ABCD-1234 is served beside external storage; its /storage path is not writable.
        File song = new File(Environment.getExternalStorageDirectory().getParentFile(), "ABCD-1234/My Music/a b.mp3");
        song.getParentFile().mkdirs();
        // 700 bytes is what the added document's length must report.
        Files.write(song.toPath(), new byte[700]);
        // The first URI is a file path on the removable volume. The second is the document URI of
        // the root of another volume, which has no folder beside external storage.
        ArrayList<Uri> uris = new ArrayList<>(Arrays.asList(Uri.fromFile(new File("/storage/ABCD-1234/My Music/a b.mp3")),
                Uri.parse("content://com.android.externalstorage.documents/document/EF01-2345%3A")));
        MainActivity activity = start(new Intent(Intent.ACTION_SEND_MULTIPLE).setType("*/*")
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris));
        // The song's document is found, spaces and all; the volume root that maps to nothing asks for access.
        Uri added = Uri.parse(activity.getSelectedUriStrings()[0]);
        // DocumentFile reads the size through the provider. 700 proves that the file path was
        // mapped to the song's document.
        assertEquals(700, android.support.v4.provider.DocumentFile.fromSingleUri(activity, added).length());
        assertEquals(activity.getString(R.string.shred_error_add_permission), message(ShadowAlertDialog.getLatestAlertDialog()));
    }

    @Test
    public void cancelStopsWritingAndLeavesTheFilesNotReached() throws Exception {
        File big = new File(Environment.getExternalStorageDirectory(), "big.bin");
        try (RandomAccessFile raf = new RandomAccessFile(big, "rw")) {
            // setLength makes a file of 4L << 30 = 4,294,967,296 bytes without writing data.
            raf.setLength(4L << 30);
        }
        File b = file("b.txt", 3000), c = file("c.txt", 3000);
        // A sparse 4 GiB file first: only cancelling ends this shred early.
        MainActivity activity = host.startOnTab(MainActivity.TAB_SHRED, R.id.shred_container);
        // big comes first, so b and c are reached only if the shred is not cancelled.
        pick(activity, R.id.shred_button_select, documents(big, b, c));
        ShredFilesService service = host.shred.get();
        // The finally block stops the service even when an assertion fails, so the 4 GiB shred
        // does not keep running.
        try {
            shred(activity);
            // Cancel is clicked only after writing has begun.
            host.waitFor(() -> service.getShredBytes() > 0);
            activity.findViewById(R.id.shredProgress_buttonCancel).performClick();
            // Waits for the service to stop, or gives up past 500 MiB (524,288,000 bytes) so the
            // test cannot hang. The next assertion then fails in that case.
            host.waitFor(() -> !service.isRunning() || service.getShredBytes() > (500L << 20));
            assertTrue(service.getShredBytes() <= (500L << 20));
            waitFinished(activity);
        } finally {
            service.cancelShredProcess();
        }
        // The file being shredded when cancel came is still deleted.
        assertFalse(big.exists());
        // The files not reached are left as they were and are not counted.
        assertTrue(Arrays.equals(new byte[3000], Files.readAllBytes(b.toPath())));
        assertTrue(Arrays.equals(new byte[3000], Files.readAllBytes(c.toPath())));
        assertTrue(text(activity, R.id.shredProgress_result).startsWith("1 files, "));
    }
}
