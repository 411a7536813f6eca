/*
 * Robolectric tests for the search tab. setUp builds a "docs" folder on emulated external storage,
 * holding files of known size and age and one real PNG. pickFolder answers the folder picker with
 * that folder's tree URI, search() runs the search and waits for the result buttons, and
 * names/rowNames read file names from adapter rows. The tests cover filtering, thumbnails and row
 * reuse, the detail dialog, multi-select, sharing, and hand-off to the shred tab. Native graphics
 * mode lets the PNG decode into a real bitmap for its thumbnail.
 */
package com.jallarix.android.androshredder;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import javax.imageio.ImageIO;

import hoststubs.ExternalStorageDocuments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SearchTest {
    private static final long DAY = 24 * 3600 * 1000L;
    private AppHost host;
    private File dir;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
        ExternalStorageDocuments.install();
        dir = new File(Environment.getExternalStorageDirectory(), "docs");
        // The "sub" folder must exist before file() writes sub/clip.mp4 into it.
        new File(dir, "sub").mkdirs();
        ImageIO.write(new BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB), "png", new File(dir, "photo.png"));
        // Ages: photo.png is new, recent.txt is 2 hours old, photo.png.bak and clip.mp4 are 3 days
        // old, notes.TXT is 10 days old and report.pdf is 40 days old.
        file("recent.txt", 2 * 3600 * 1000L);
        file("notes.TXT", 10 * DAY);
        file("report.pdf", 40 * DAY);
        file("photo.png.bak", 3 * DAY);
        file("sub/clip.mp4", 3 * DAY);
    }

    /**
     * Writes 1000 zero bytes, then sets the modification time back by age milliseconds; the name
     * may include an existing subfolder.
     */
    private void file(String name, long age) throws Exception {
        File f = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(new byte[1000]);
        }
        f.setLastModified(System.currentTimeMillis() - age);
    }

    private void pickFolder(MainActivity activity) throws Exception {
        activity.findViewById(R.id.search_button_select).performClick();
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.getAction());
        Intent result = new Intent().setData(ExternalStorageDocuments.treeUri(dir))
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, result);
        host.waitFor(() -> true);
    }

    /**
     * The cancel button is visible right after the click, while the search runs; the helper then
     * waits until the result buttons appear.
     */
    private ListView search(MainActivity activity) throws Exception {
        activity.findViewById(R.id.search_button_search).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.search_result_buttonCancel).getVisibility());
        host.waitFor(() -> activity.findViewById(R.id.search_result_buttons).getVisibility() == View.VISIBLE);
        return activity.findViewById(R.id.search_resultList);
    }

    /**
     * Accepts an Activity, a Dialog or a View as the place to look up the TextView.
     */
    private static String text(Object parent, int id) {
        View view = parent instanceof Activity ? ((Activity) parent).findViewById(id)
                : parent instanceof Dialog ? ((Dialog) parent).findViewById(id) : ((View) parent).findViewById(id);
        return ((TextView) view).getText().toString();
    }

    /**
     * Keeps adapter order, which the tests use to find a row's position by file name.
     */
    private static List<String> rowNames(ListView lv) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            View row = lv.getAdapter().getView(i, null, lv);
            names.add(text(row, R.id.search_result_fileName));
        }
        return names;
    }

    private static List<String> names(ListView lv) {
        List<String> names = rowNames(lv);
        // Natural String order, which is case-sensitive by character code, gives a stable list to
        // compare against.
        names.sort(null);
        return names;
    }

    @Test
    public void searchFolderShowsMatchesAndSelectionActions() throws Exception {
        MainActivity activity = host.startOnTab(MainActivity.TAB_SEARCH, R.id.search_container);
        pickFolder(activity);
        assertEquals("docs", text(activity, R.id.search_selected_directory));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.search_options).getVisibility());
        activity.findViewById(R.id.search_ageWeek).performClick();
        ListView lv = search(activity);
        // The week window keeps files up to 3 days old, including clip.mp4 from the subfolder, and
        // drops notes.TXT (10 days) and report.pdf (40 days).
        assertEquals(List.of("clip.mp4", "photo.png", "photo.png.bak", "recent.txt"), names(lv));

        int photo = rowNames(lv).indexOf("photo.png");
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            View row = lv.getAdapter().getView(i, null, lv);
            String name = text(row, R.id.search_result_fileName);
            ImageView thumb = row.findViewById(R.id.search_result_thumbnail);
            host.waitFor(() -> thumb.getVisibility() == View.VISIBLE);
            if (name.equals("photo.png")) {
                assertTrue(thumb.getDrawable() instanceof BitmapDrawable);
            } else if (name.equals("recent.txt")) {
                // Comparing constant states checks for the same drawable resource, since each
                // getDrawable call returns its own object.
                assertEquals(activity.getDrawable(R.drawable.ic_document_text_01).getConstantState(), thumb.getDrawable().getConstantState());
            }
            if (name.equals("clip.mp4")) {
                assertEquals("docs/sub/", text(row, R.id.search_result_path));
                assertEquals(Tools.sizeInfo(1000), text(row, R.id.search_result_size));
            }
        }
        // A row reused for another file keeps that file's icon when the picture's thumbnail comes later.
        int recent = rowNames(lv).indexOf("recent.txt");
        List<Runnable> loads = new ArrayList<>();
        // Captured loads are queued instead of run. The first getView schedules the photo's load
        // as index 0, and reusing that row for recent.txt schedules index 1. Running index 1
        // before the late photo load checks that the stale photo result does not replace the text
        // icon. Passing null afterwards restores the default executor.
        ShadowPausedAsyncTask.overrideExecutor(loads::add);
        View reused = lv.getAdapter().getView(photo, null, lv);
        lv.getAdapter().getView(recent, reused, lv);
        loads.get(1).run();
        loads.get(0).run();
        host.waitFor(() -> true);
        assertEquals(activity.getDrawable(R.drawable.ic_document_text_01).getConstantState(),
                ((ImageView) reused.findViewById(R.id.search_result_thumbnail)).getDrawable().getConstantState());
        ShadowPausedAsyncTask.overrideExecutor(null);

        // Detail dialog of the picture.
        lv.performItemClick(null, photo, 0);
        AlertDialog detail = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("photo.png", text(detail, R.id.search_item_detail_name));
        long size = new File(dir, "photo.png").length();
        // The detail size text must include the exact byte count of the PNG on disk.
        assertTrue(text(detail, R.id.search_item_detail_size).contains("(" + size + " bytes)"));
        detail.dismiss();

        // Long press: multi-select with the hint; then all, share, shred.
        lv.getOnItemLongClickListener().onItemLongClick(lv, null, photo, 0);
        TextView hint = activity.findViewById(R.id.search_result_select_info);
        assertEquals(View.VISIBLE, hint.getVisibility());
        assertEquals("1 of 4 selected", hint.getText().toString());
        activity.findViewById(R.id.search_result_select_all).performClick();
        assertEquals("4 of 4 selected", hint.getText().toString());
        activity.findViewById(R.id.search_result_select_none).performClick();
        lv.performItemClick(null, photo, 0);
        assertEquals("1 of 4 selected", hint.getText().toString());

        activity.findViewById(R.id.search_result_share).performClick();
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
        // Only the selected photo is shared, as a single stream URI; that URI is then expected
        // among the shred tab's selected files.
        ArrayList<Uri> uris = share.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        Uri photoUri = uris.get(0);
        assertEquals(1, uris.size());
        assertTrue(photoUri.toString().endsWith("photo.png"));

        activity.findViewById(R.id.search_result_shred).performClick();
        host.waitFor(() -> true);
        assertTrue(activity.selectedFilesContains(photoUri));
        assertEquals(MainActivity.TAB_SHRED, ((TabLayout) activity.findViewById(R.id.tabs)).getSelectedTabPosition());

        // "New search" returns to the form; the form comes back after a restart.
        activity.findViewById(R.id.search_result_search).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.search_options).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.search_result).getVisibility());
        // After a restart, the age choice and the picked folder come back.
        MainActivity restarted = host.startOnTab(MainActivity.TAB_SEARCH, R.id.search_container);
        assertTrue(((android.widget.RadioButton) restarted.findViewById(R.id.search_ageWeek)).isChecked());
        assertEquals("docs", text(restarted, R.id.search_selected_directory));
    }

    /** Chooses the day in the date dialog that the date button opens. */
    private void pickDate(MainActivity activity, Calendar day) throws Exception {
        activity.findViewById(R.id.search_button_date).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.waitFor(() -> true);
    }

    /** Searches with the form as set, returns the sorted names and goes back to the form. */
    private List<String> searchNames(MainActivity activity) throws Exception {
        List<String> names = names(search(activity));
        activity.findViewById(R.id.search_result_search).performClick();
        return names;
    }

    @Test
    public void filtersSelectByTypePatternAgeAndDate() throws Exception {
        MainActivity activity = host.startOnTab(MainActivity.TAB_SEARCH, R.id.search_container);
        pickFolder(activity);
        EditText pattern = activity.findViewById(R.id.search_FilePattern);
        // The month window drops only report.pdf (40 days). Type filters then split on kind:
        // photo.png.bak is counted among other files, not pictures.
        activity.findViewById(R.id.search_ageMonth).performClick();

        activity.findViewById(R.id.search_picsAndVideos).performClick();
        assertEquals(List.of("clip.mp4", "photo.png"), searchNames(activity));
        activity.findViewById(R.id.search_otherFiles).performClick();
        assertEquals(List.of("notes.TXT", "photo.png.bak", "recent.txt"), searchNames(activity));
        activity.findViewById(R.id.search_allFiles).performClick();

        // Wildcards, any case, the whole name.
        pattern.setText("*.txt");
        assertEquals(List.of("notes.TXT", "recent.txt"), searchNames(activity));
        pattern.setText("PHOTO.PNG");
        assertEquals(List.of("photo.png"), searchNames(activity));
        pattern.setText("?ecent.t?t");
        assertEquals(List.of("recent.txt"), searchNames(activity));
        // Brackets and "+" are taken as they are.
        file("v+1 (2).txt", 0);
        pattern.setText("v+1 (?).*");
        assertEquals(List.of("v+1 (2).txt"), searchNames(activity));
        assertTrue(new File(dir, "v+1 (2).txt").delete());
        // An empty pattern removes the name filter for the remaining checks.
        pattern.setText("");

        // In the last day: 2 hours old is in, 30 hours old is not.
        file("day.txt", 30 * 3600 * 1000L);
        activity.findViewById(R.id.search_ageDay).performClick();
        // A 30-hour-old file falls outside the one-day window, while recent.txt (2 hours) and
        // photo.png stay in.
        assertEquals(List.of("photo.png", "recent.txt"), searchNames(activity));

        // Since a date chosen in the date dialog: 20 days back keeps all but the 40-day-old file.
        activity.findViewById(R.id.search_ageDate).performClick();
        Calendar since = Calendar.getInstance();
        since.add(Calendar.DAY_OF_MONTH, -20);
        pickDate(activity, since);
        assertEquals(DateFormat.getDateInstance(DateFormat.MEDIUM).format(since.getTime()),
                text(activity, R.id.search_button_date));
        // A date 20 days back admits everything up to 10 days old, including day.txt, and excludes
        // only report.pdf.
        assertEquals(List.of("clip.mp4", "day.txt", "notes.TXT", "photo.png", "photo.png.bak", "recent.txt"), searchNames(activity));

        // Since today: from the start of the day, not the second before.
        Calendar today = Calendar.getInstance();
        long midnight = new GregorianCalendar(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH)).getTimeInMillis();
        // day.txt sits exactly on today's midnight and recent.txt one second before it, so only
        // the first passes when today is picked: the bound is inclusive at the start of the day.
        new File(dir, "day.txt").setLastModified(midnight);
        new File(dir, "recent.txt").setLastModified(midnight - 1000);
        pickDate(activity, today);
        assertEquals(List.of("day.txt", "photo.png"), searchNames(activity));

        // The form, the pattern with it, comes back after a restart.
        activity.findViewById(R.id.search_otherFiles).performClick();
        pattern.setText("*.txt");
        MainActivity restarted = host.startOnTab(MainActivity.TAB_SEARCH, R.id.search_container);
        assertEquals("*.txt", text(restarted, R.id.search_FilePattern));
        assertTrue(((android.widget.RadioButton) restarted.findViewById(R.id.search_otherFiles)).isChecked());
    }

    @Test
    public void sendToShredAddsExistingFilesOnceAndShreddedFilesLeaveTheList() throws Exception {
        MainActivity activity = host.startOnTab(MainActivity.TAB_SEARCH, R.id.search_container);
        pickFolder(activity);
        activity.findViewById(R.id.search_ageMonth).performClick();
        // Month window plus other files gives notes.TXT, photo.png.bak and recent.txt.
        activity.findViewById(R.id.search_otherFiles).performClick();
        ListView lv = search(activity);
        assertEquals(3, lv.getAdapter().getCount());

        // A file gone since the search: its detail is an error popup, and shred skips it.
        int gone = rowNames(lv).indexOf("photo.png.bak");
        assertTrue(new File(dir, "photo.png.bak").delete());
        lv.performItemClick(null, gone, 0);
        assertEquals(activity.getString(R.string.search_item_file_gone),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        // Sending the selection twice must still leave two files: the deleted photo.png.bak is
        // skipped, and repeats are not added again. Two files of 1000 bytes give the 2000-byte
        // summary.
        lv.getOnItemLongClickListener().onItemLongClick(lv, null, 0, 0);
        activity.findViewById(R.id.search_result_select_all).performClick();
        activity.findViewById(R.id.search_result_shred).performClick();
        TabLayout tabs = activity.findViewById(R.id.tabs);
        tabs.getTabAt(MainActivity.TAB_SEARCH).select();
        activity.findViewById(R.id.search_result_shred).performClick();
        host.waitFor(() -> true);
        assertEquals(2, activity.getSelectedUriStrings().length);
        assertEquals(MainActivity.TAB_SHRED, tabs.getSelectedTabPosition());
        assertEquals(activity.getString(R.string.shred_text_summary_n_selected, 2, Tools.sizeInfo(2000)),
                text(activity, R.id.shred_text_summary));
        activity.findViewById(R.id.shred_button_start).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // After confirming, the two shredded rows leave the result list; the row of the already
        // deleted file remains, and photo.png, which the filter never listed, is untouched.
        host.waitFor(() -> lv.getAdapter().getCount() == 1);
        assertTrue(!new File(dir, "recent.txt").exists() && !new File(dir, "notes.TXT").exists());
        assertTrue(new File(dir, "photo.png").exists());
    }
}
