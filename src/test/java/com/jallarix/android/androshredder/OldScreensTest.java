/*
 * Robolectric tests that drive the app's device wipe, SMS wipe, file search and shred screens
 * through their UI. Each test opens an activity from an explicit intent, clicks views and dialog
 * buttons, and then checks the dialog titles, the intents started and the files left on disk.
 * setUp gives every test an empty folder at the EXTERNAL_STORAGE path. Background work is awaited
 * with host.waitFor conditions. In the cancel test, AsyncTask runnables are instead held back and
 * run by hand, and the main looper is idled so that posted results reach the dialogs. The helpers
 * at the end find buttons by text, walk view trees breadth first and read dialog titles.
 */
package com.jallarix.android.androshredder;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Telephony;
import android.support.v4.app.NavUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.udojava.androfilepicker.DeviceInfo;
import com.udojava.androfilepicker.FileAdapter;
import com.udojava.androfilepicker.FileInfo;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import hoststubs.SmsProvider;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The screens of the earlier version, each started by an explicit intent. */
@RunWith(RobolectricTestRunner.class)
public class OldScreensTest {
    /**
     * Extra keys that the screens read: a serialized DeviceInfo for the wipe screens and a String
     * array of paths for the shred method screen. They must equal the keys the activities use, or
     * the screens receive no extra.
     */
    static final String EXTRA_DEVICE = "com.jallarix.android.androshredder.extra.DeviceInfo";
    static final String EXTRA_FILES = "com.jallarix.android.androshredder.extra.FileList";
    /**
     * 1,048,576 bytes. smallDevice reports 3 * MB of usable space, so a wipe of it writes 3 MB,
     * which is the figure the progress title is checked against.
     */
    static final long MB = 1024 * 1024;
    /**
     * Header bytes written as file contents, so that detection by content sees a JPEG or a PNG
     * whatever the file name says. The header-bytes test depends on this when p.jpg, which holds
     * PNG bytes, is typed image/png.
     */
    static final byte[] JPEG = {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xE0, 0, 0x10};
    static final byte[] PNG = {(byte) 0x89, 'P', 'N', 'G', 0x0D, 0x0A, 0x1A, 0x0A, 0, 0};

    /**
     * Each test gets a fresh folder that is removed afterwards. smallDevice makes "dev" inside it,
     * and newFolder throws if that name already exists.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Read when the test class is built. If the variable were unset, new File(null) would throw a
     * NullPointerException.
     */
    final File sdcard = new File(System.getenv("EXTERNAL_STORAGE"));
    /**
     * A new host per test, because JUnit builds a new instance of the class for each test method.
     */
    AppHost host;

    @Before
    public void setUp() throws Exception {
        // The device folders the picker probes (pointed into target/ by the pom): a fresh "sdcard".
        deleteAll(sdcard);
        // mkdirs returns false when the folder already exists, so this also fails if deleteAll
        // left anything behind.
        assertTrue(sdcard.mkdirs());
        // The data and system folders are only created when missing, so the mkdirs result is
        // ignored here.
        new File(System.getenv("ANDROID_DATA")).mkdirs();
        new File(System.getenv("ANDROID_ROOT")).mkdirs();
        host = new AppHost();
    }

    @Test
    public void eachScreenOpensFromItsIntentWithUpToItsParent() throws Exception {
        // A real file, so the shred method screen receives a path that exists.
        File file = write(tmp.newFile("a.txt"), "abc".getBytes());
        // intents[i] pairs with parents[i]. Both arrays hold seven entries, and the search result
        // screen is reached through searchIntent.
        Intent[] intents = {
                intent(WipeActivity.class), intent(SelectMethodActivity.class).putExtra(EXTRA_DEVICE, smallDevice()),
                intent(WipeSmsActivity.class).putExtra(EXTRA_DEVICE, new DeviceInfo(WipeActivity.SMS_URI, 0, 0, 0, false, false)),
                intent(SearchActivity.class), searchIntent(tmp.getRoot(), "ANY", null, 10, "2000-1-1"),
                intent(ShredSelectActivity.class), intent(ShredSelectMethodActivity.class).putExtra(EXTRA_FILES, new String[]{file.getPath()})};
        Class<?>[] parents = {MainActivity.class, WipeActivity.class, WipeActivity.class, MainActivity.class,
                SearchActivity.class, MainActivity.class, ShredSelectActivity.class};
        for (int i = 0; i < intents.length; i++) {
            // The class is resolved from the intent's component name, so one open call serves
            // every screen type.
            Activity a = open(Class.forName(intents[i].getComponent().getClassName()).asSubclass(Activity.class), intents[i]);
            assertFalse(a.isFinishing());
            // Up navigation is shown when the DISPLAY_HOME_AS_UP bit is set in the action bar
            // options.
            assertTrue((a.getActionBar().getDisplayOptions() & android.app.ActionBar.DISPLAY_HOME_AS_UP) != 0);
            // NavUtils resolves the declared parent activity, and its class name is compared with
            // the expected parent.
            assertEquals(parents[i].getName(), NavUtils.getParentActivityIntent(a).getComponent().getClassName());
        }
    }

    @Test
    public void deviceWipeFillsTheUsableSpaceAndDeletesTheWipeFile() throws Exception {
        // Installed before the list opens, so that the SMS row can count the single message
        // inserted next.
        SmsProvider.install();
        sms("+100");
        WipeActivity list = open(WipeActivity.class, intent(WipeActivity.class));
        ListView rows = list.findViewById(R.id.deviceList);
        // The first row is the external storage folder. The last row is the SMS pseudo-device,
        // whose total space equals the message count: 1 here.
        DeviceInfo first = (DeviceInfo) rows.getAdapter().getItem(0);
        assertEquals(sdcard.getPath(), first.getPath());
        DeviceInfo smsRow = (DeviceInfo) rows.getAdapter().getItem(rows.getAdapter().getCount() - 1);
        assertEquals(WipeActivity.SMS_URI, smsRow.getPath());
        assertEquals(1, smsRow.getTotalSpace());
        // A null view is enough for the click. Row 0 starts SelectMethodActivity with that row's
        // DeviceInfo as the extra.
        rows.performItemClick(null, 0, 0);
        Intent next = shadowOf(list).getNextStartedActivity();
        assertEquals(SelectMethodActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(sdcard.getPath(), ((DeviceInfo) next.getSerializableExtra(EXTRA_DEVICE)).getPath());
        rows.performItemClick(null, rows.getAdapter().getCount() - 1, 0);
        assertEquals(WipeSmsActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());

        // The wipe itself runs on a small temp device.
        DeviceInfo device = smallDevice();
        SelectMethodActivity a = open(SelectMethodActivity.class, intent(SelectMethodActivity.class).putExtra(EXTRA_DEVICE, device));
        RadioGroup methods = a.findViewById(R.id.wipeSelectMethodGroup);
        // Five wipe methods are offered. With no choice made, the checked id is 0.
        assertEquals(5, methods.getChildCount());
        assertEquals(0, methods.getCheckedRadioButtonId());
        clickText(a, a.getString(R.string.wipe_button_wipe));
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // The confirm title carries the usable space (3 MB) and the device folder's name "dev"
        // from smallDevice.
        assertEquals(a.getString(R.string.wipe_start_title, Tools.sizeInfo(3 * MB), "dev"), title(confirm));
        click(confirm, AlertDialog.BUTTON_POSITIVE);
        // The wipe runs in the background. Waiting until the complete dialog is the latest one
        // ensures that the progress values below are final.
        host.waitFor(() -> title(ShadowAlertDialog.getLatestAlertDialog()).equals(a.getString(R.string.wipe_complete_title)));
        // 3 MB written of 3 MB, and pass 1 of 1 for the default method.
        assertEquals(a.getString(R.string.wipe_progress_message1, Tools.sizeInfo(3 * MB), Tools.sizeInfo(3 * MB)), a.pd.getTitle().getText().toString());
        assertEquals(a.getString(R.string.wipe_progress_message2, 1, 1), a.pd.getSubTitle().getText().toString());
        assertFalse(new File(device.getPath(), "Android").exists());
        click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        // OK on the complete dialog ends the screen.
        assertTrue(a.isFinishing());
    }

    @Test
    public void smsWipeWritesAndDeletesDummyMessagesPerPass() throws Exception {
        SmsProvider.install();
        sms("+100");
        sms("+200");
        // The device totals of 2 match the two messages inserted just above.
        WipeSmsActivity a = open(WipeSmsActivity.class, intent(WipeSmsActivity.class)
                .putExtra(EXTRA_DEVICE, new DeviceInfo(WipeActivity.SMS_URI, 2, 2, 2, false, false)));
        SeekBar messages = a.findViewById(R.id.wipeSmsMethodNumMessagesSeekbar);
        SeekBar passes = a.findViewById(R.id.wipeSmsMethodNumIterationsSeekbar);
        // The bars snap their values: progress 3 reads back as 10 and 0 reads back as 1. The
        // minimums are therefore 10 messages and 1 pass.
        messages.setProgress(3);
        passes.setProgress(0);
        assertEquals(10, messages.getProgress());
        assertEquals(1, passes.getProgress());
        // 27 is shown as 20, so the message count drops to a multiple of 10. Three passes of 20
        // give the 60 steps checked below.
        messages.setProgress(27);
        passes.setProgress(3);
        assertEquals(a.getString(R.string.wipe_sms_numMessages) + " 20",
                ((TextView) a.findViewById(R.id.wipeSmsMethodNumMessagesLabel)).getText().toString());

        // Starting the wipe first asks for the default SMS role. The RESULT_OK fed back below is
        // what lets the wipe proceed.
        a.findViewById(R.id.wipeSmsMethodStartWipeButton).performClick();
        Intent role = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT, role.getAction());
        assertEquals(a.getPackageName(), role.getStringExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME));
        shadowOf(a).receiveResult(role, Activity.RESULT_OK, null);
        // The progress dialog is kept now, because the complete dialog later becomes the latest
        // dialog.
        ProgressDialog pd = (ProgressDialog) ShadowDialog.getLatestDialog();
        host.waitFor(() -> title(ShadowAlertDialog.getLatestAlertDialog()).equals(a.getString(R.string.wipe_complete_title)));
        // 20 messages × 3 passes = 60 steps, all done.
        assertEquals(60, pd.getMax());
        assertEquals(60, pd.getProgress());
        // Only the two real messages remain, so every dummy written per pass was deleted again.
        assertEquals(2, SMSHelper.countMessages(a, WipeActivity.SMS_URI));
    }

    @Test
    public void searchFindsTypedFilesAndShredsTheSelected() throws Exception {
        File dir = new File(sdcard, "pics");
        dir.mkdirs();
        write(new File(dir, "a.jpg"), JPEG);
        File png = write(new File(dir, "b.png"), PNG);
        write(new File(dir, "c.mp4"), "movie".getBytes());
        write(new File(dir, "d.txt"), "text".getBytes());
        // Backdated by 20 days, which is older than the date 10 days back that is picked below, so
        // this file must not be found. The 1000L keeps the product in long arithmetic.
        write(new File(dir, "old.jpg"), JPEG).setLastModified(System.currentTimeMillis() - 20 * 24 * 3600 * 1000L);
        SearchActivity s = open(SearchActivity.class, intent(SearchActivity.class));
        // Only the JPEG, PNG and movie boxes are set, so d.txt must not be found.
        for (int id : new int[]{R.id.search_types_images_jpeg, R.id.search_types_images_png, R.id.search_types_movies}) {
            ((CheckBox) s.findViewById(id)).setChecked(true);
        }
        // A date from the picker shows in the field; the search keeps out the older file.
        TextView date = s.findViewById(R.id.search_dates_text);
        // The click posts the date picker. Idling the looper shows it so that shown() can find it.
        date.performClick();
        idle();
        DatePickerDialog picker = (DatePickerDialog) shown(DatePickerDialog.class);
        Calendar since = Calendar.getInstance();
        since.add(Calendar.DAY_OF_MONTH, -10);
        picker.updateDate(since.get(Calendar.YEAR), since.get(Calendar.MONTH), since.get(Calendar.DAY_OF_MONTH));
        click(picker, DatePickerDialog.BUTTON_POSITIVE);
        // The field shows the picked date in the locale's short date format.
        assertEquals(android.text.format.DateFormat.getDateFormat(s).format(since.getTime()), date.getText().toString());
        clickText(s, s.getString(R.string.search_button_search));
        Intent search = shadowOf(s).getNextStartedActivity();
        // The search path defaults to the sdcard, and the types are joined with ';'.
        assertEquals(sdcard.getPath(), search.getStringExtra(SearchActivity.PARAM_PATH));
        assertEquals("JPEG;PNG;MOV", search.getStringExtra(SearchActivity.PARAM_TYPES));

        SearchResultActivity r = searchResults(search);
        assertEquals(new HashSet<>(Arrays.asList("a.jpg", "b.png", "c.mp4")), names(r));
        GridView grid = r.findViewById(R.id.search_result_grid);
        // The grid builds row views asynchronously. The click needs all three to exist.
        host.waitFor(() -> grid.getChildCount() == 3);
        grid.getChildAt(0).performClick();
        // Tapping a tile shows a dialog titled with that file's name. The neutral button closes
        // it.
        assertEquals(r.resultAdapter.getItem(0).name, title(ShadowAlertDialog.getLatestAlertDialog()));
        click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEUTRAL);

        View shred = r.findViewById(R.id.search_result_shred_selected);
        // Selecting the visible rows enables shredding, and deselecting all disables it again.
        r.findViewById(R.id.search_result_select_visible).performClick();
        assertTrue(shred.isEnabled());
        r.findViewById(R.id.search_result_deselect_all).performClick();
        assertFalse(shred.isEnabled());
        // Result order is not fixed, so b.png is found by name. cb is its row checkbox.
        for (int i = 0; i < 3; i++) {
            if (r.resultAdapter.getItem(i).name.equals("b.png")) r.resultAdapter.getItem(i).cb.setChecked(true);
        }
        shred.performClick();
        // Only the checked file's path is handed to the shred method screen, started for a result.
        ShadowActivity.IntentForResult sent = shadowOf(r).getNextStartedActivityForResult();
        assertEquals(ShredSelectMethodActivity.class.getName(), sent.intent.getComponent().getClassName());
        assertArrayEquals(new String[]{png.getPath()}, sent.intent.getStringArrayExtra(EXTRA_FILES));
        // RESULT_OK removes the shredded entry from the results. No file is touched, because the
        // method screen never runs.
        shadowOf(r).receiveResult(sent.intent, Activity.RESULT_OK, null);
        assertEquals(new HashSet<>(Arrays.asList("a.jpg", "c.mp4")), names(r));

        // Select all also takes the files whose rows were never built, and all leave the grid.
        for (int i = 0; i < 60; i++) write(new File(dir, "m" + i + ".jpg"), JPEG);
        SearchResultActivity many = searchResults(search);
        GridView manyGrid = many.findViewById(R.id.search_result_grid);
        host.waitFor(() -> manyGrid.getChildCount() > 0);
        assertTrue(many.resultAdapter.getItem(many.resultAdapter.getCount() - 1).cb == null);
        many.findViewById(R.id.search_result_select_all).performClick();
        many.findViewById(R.id.search_result_shred_selected).performClick();
        sent = shadowOf(many).getNextStartedActivityForResult();
        // Every result is sent, including the items that have no checkbox.
        assertEquals(many.resultAdapter.getCount(), sent.intent.getStringArrayExtra(EXTRA_FILES).length);
        shadowOf(many).receiveResult(sent.intent, Activity.RESULT_OK, null);
        assertEquals(0, many.resultAdapter.getCount());
    }

    @Test
    public void searchTypesByHeaderBytesAndHonoursPatternMaxItemsAndDate() throws Exception {
        // File names and contents disagree on purpose: the JPEG and PNG types come from header
        // bytes, not extensions.
        write(tmp.newFile("p.jpg"), PNG);
        write(tmp.newFile("T.JPG"), "text".getBytes());
        write(tmp.newFile("j.png"), JPEG);
        write(tmp.newFile("m.MOV"), "movie".getBytes());
        SearchResultActivity r = searchResults(searchIntent(tmp.getRoot(), "JPEG;PNG;MOV", null, 100, "2000-1-1"));
        Set<String> typed = new HashSet<>();
        for (int i = 0; i < r.resultAdapter.getCount(); i++) {
            typed.add(r.resultAdapter.getItem(i).name + "=" + r.resultAdapter.getItem(i).type);
        }
        // T.JPG, which holds text, is left out. m.MOV, which also holds text, is still typed
        // video/any, so movies are matched by the extension in any case.
        assertEquals(new HashSet<>(Arrays.asList("p.jpg=image/png", "j.png=image/jpeg", "m.MOV=video/any")), typed);

        // p.jpg and T.JPG both match "*.jpg", but maxItems 1 caps the results at one.
        r = searchResults(searchIntent(tmp.getRoot(), "ANY", "*.jpg", 1, "2000-1-1"));
        assertEquals(1, r.resultAdapter.getCount());
        assertTrue(r.resultAdapter.getItem(0).name.toUpperCase().endsWith(".JPG"));
        // "?.JPG" matches both one-letter names in either case, which gives 2 results.
        r = searchResults(searchIntent(tmp.getRoot(), "ANY", "?.JPG", 100, "2000-1-1"));
        assertEquals(2, r.resultAdapter.getCount());
        write(tmp.newFile("scan (1).jpg"), "text".getBytes());
        // The parentheses and the space match literally, while "?" matches the "1".
        r = searchResults(searchIntent(tmp.getRoot(), "ANY", "* (?).jpg", 100, "2000-1-1"));
        assertEquals(new HashSet<>(Arrays.asList("scan (1).jpg")), names(r));

        // Nothing newer than the date: a dialog whose OK closes the screen.
        r = searchResults(searchIntent(tmp.getRoot(), "ANY", null, 100, "2999-1-1"));
        assertEquals(0, r.resultAdapter.getCount());
        AlertDialog none = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(r.getString(R.string.search_nothing_found), title(none));
        click(none, AlertDialog.BUTTON_POSITIVE);
        assertTrue(r.isFinishing());
    }

    @Test
    public void shredSelectionPicksFilesAndSavesLoadsAndRemovesPresets() throws Exception {
        File keep = new File(sdcard, "keep");
        keep.mkdirs();
        File x = write(new File(keep, "x.txt"), "x".getBytes());
        File y = write(new File(keep, "y.txt"), "y".getBytes());
        ShredSelectActivity a = open(ShredSelectActivity.class, intent(ShredSelectActivity.class));
        ListView selected = a.findViewById(R.id.listSelectedFiles);
        FileAdapter files = (FileAdapter) selected.getAdapter();

        // Picker dialog: the first device is shown, open "keep", select all, OK.
        a.findViewById(R.id.buttonShredAddFiles).performClick();
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        ListView list = picker.findViewById(R.id.fileList);
        // The picker lists folders asynchronously, so the test waits for "keep" before clicking
        // it.
        host.waitFor(() -> position(list, keep) >= 0);
        // Clicking a folder opens it. Its two files appear, with no extra entry for the parent.
        list.performItemClick(null, position(list, keep), 0);
        host.waitFor(() -> position(list, y) >= 0);
        assertEquals(2, list.getAdapter().getCount());
        ((CheckBox) picker.findViewById(R.id.selectAllCheckbox)).setChecked(true);
        click(picker, AlertDialog.BUTTON_POSITIVE);
        // FileInfo equality by file, in listing order x, y.
        assertEquals(Arrays.asList(new FileInfo(x), new FileInfo(y)), files.getFileInfos());

        // Save as a preset: an empty name is refused.
        a.findViewById(R.id.buttonShredSave).performClick();
        AlertDialog save = ShadowAlertDialog.getLatestAlertDialog();
        // The name field is found by walking the dialog's window, because no id is used for it.
        EditText name = (EditText) findInstance(save.getWindow().getDecorView(), EditText.class);
        // OK with an empty name sets an error and keeps the dialog open.
        click(save, AlertDialog.BUTTON_POSITIVE);
        assertNotNull(name.getError());
        assertTrue(save.isShowing());
        name.setText("mine");
        click(save, AlertDialog.BUTTON_POSITIVE);
        assertFalse(save.isShowing());
        // Presets are stored in default preferences under "preset_" + name, as the paths joined
        // with ';'.
        assertEquals(x.getPath() + ";" + y.getPath(),
                PreferenceManager.getDefaultSharedPreferences(a).getString("preset_mine", null));

        // Clear all (asks first), then load the preset again.
        a.findViewById(R.id.buttonShredClear).performClick();
        // Clear asks first, and only the positive button empties the list.
        click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals(0, files.getCount());
        Spinner presets = a.findViewById(R.id.spinnerShredPresets);
        // Selecting 0 first makes position 1 a new selection, which loads the saved preset's two
        // files.
        presets.setSelection(0);
        host.waitFor(() -> true);
        presets.setSelection(1);
        host.waitFor(() -> files.getCount() == 2);

        // Back with files asks first; next hands the list on and a RESULT_OK empties it.
        a.onBackPressed();
        assertEquals(a.getString(R.string.shred_leave_title), title(ShadowAlertDialog.getLatestAlertDialog()));
        assertFalse(a.isFinishing());
        a.findViewById(R.id.buttonShredNextStep).performClick();
        ShadowActivity.IntentForResult next = shadowOf(a).getNextStartedActivityForResult();
        assertArrayEquals(new String[]{x.getPath(), y.getPath()}, next.intent.getStringArrayExtra(EXTRA_FILES));
        // RESULT_OK from the next step empties the selection.
        shadowOf(a).receiveResult(next.intent, Activity.RESULT_OK, null);
        assertEquals(0, files.getCount());

        // With an empty list, "save" removes the preset shown.
        a.findViewById(R.id.buttonShredSave).performClick();
        // With the list empty, saving deletes the preset selected in the spinner.
        click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        assertFalse(PreferenceManager.getDefaultSharedPreferences(a).contains("preset_mine"));
    }

    @Test
    public void shredWithMethodOverwritesAndDeletesFilesAndFolders() throws Exception {
        // A folder with a nested file plus a single file. The hard link keeps the single file's
        // data reachable after its name is deleted.
        File top = tmp.newFolder("top");
        write(new File(top, "a.txt"), "aaaa".getBytes());
        new File(top, "sub").mkdirs();
        write(new File(top, "sub/b.txt"), "bbbb".getBytes());
        File single = write(tmp.newFile("one.txt"), "secret secret".getBytes());
        File link = new File(tmp.getRoot(), "link");
        Files.createLink(link.toPath(), single.toPath());
        ShredSelectMethodActivity a = open(ShredSelectMethodActivity.class, intent(ShredSelectMethodActivity.class)
                .putExtra(EXTRA_FILES, new String[]{top.getPath(), single.getPath()}));
        RadioGroup methods = a.findViewById(R.id.shredSelectMethodGroup);
        assertEquals(0, methods.getCheckedRadioButtonId());
        // Picks a method other than the default id 0.
        methods.check(1);

        a.findViewById(R.id.shredSelectMethodStartWipeButton).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // Folders are expanded into their files for the count: a.txt, sub/b.txt and one.txt make
        // 3.
        assertEquals(a.getString(R.string.shred_start_title, 3), title(confirm));
        ((CheckBox) confirm.findViewById(R.id.checkbox_delete_folder)).setChecked(true);
        click(confirm, AlertDialog.BUTTON_POSITIVE);
        host.waitFor(() -> title(ShadowAlertDialog.getLatestAlertDialog()).equals(a.getString(R.string.shred_complete_title)));
        ShredderProgressDialog pd = null;
        // The progress dialog is searched for among all shown dialogs, because alert dialogs were
        // shown after it.
        for (Dialog d : ShadowDialog.getShownDialogs()) if (d instanceof ShredderProgressDialog) pd = (ShredderProgressDialog) d;

        assertFalse(top.exists());
        assertFalse(single.exists());
        // Through the hard link, the same 13 bytes are seen to be overwritten in place, with no
        // "secret" left.
        assertEquals(13, link.length());
        assertFalse(new String(Files.readAllBytes(link.toPath())).contains("secret"));
        assertEquals(a.getString(R.string.shred_progress_title2, 3, 3), pd.getFooterLeft().getText().toString());
        // The media scanner is told about the deleted path.
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(single.getPath()));
        // Closing the complete dialog sets RESULT_OK, which is the result the selection screen
        // reacts to by emptying its list.
        click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEUTRAL);
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertTrue(a.isFinishing());
    }

    @Test
    public void sharedFilesGoStraightToConfirmation() throws Exception {
        File one = write(tmp.newFile("one.txt"), "1".getBytes());
        File two = write(tmp.newFile("two.txt"), "2".getBytes());
        // Shared file URIs are turned into paths, and the screen goes straight to the confirm
        // dialog for 2 files.
        ShredSelectMethodActivity a = open(ShredSelectMethodActivity.class, new Intent(Intent.ACTION_SEND_MULTIPLE)
                .setClass(RuntimeEnvironment.getApplication(), ShredSelectMethodActivity.class).setType("text/plain")
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, new ArrayList<>(Arrays.asList(Uri.fromFile(one), Uri.fromFile(two)))));
        assertArrayEquals(new String[]{one.getPath(), two.getPath()}, a.fileNames);
        assertEquals(a.getString(R.string.shred_start_title, 2), title(ShadowAlertDialog.getLatestAlertDialog()));

        // A send with no stream gives nothing to shred.
        ShredSelectMethodActivity none = open(ShredSelectMethodActivity.class, new Intent(Intent.ACTION_SEND)
                .setClass(RuntimeEnvironment.getApplication(), ShredSelectMethodActivity.class).setType("text/plain"));
        assertEquals(a.getString(R.string.shred_unable_to_shred), title(ShadowAlertDialog.getLatestAlertDialog()));
        // Starting anyway shreds nothing and ends.
        none.findViewById(R.id.shredSelectMethodStartWipeButton).performClick();
        click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        host.waitFor(() -> title(ShadowAlertDialog.getLatestAlertDialog()).equals(none.getString(R.string.shred_complete_title)));

        // A document that maps to no file path cannot be shredded.
        open(ShredSelectMethodActivity.class, new Intent(Intent.ACTION_SEND)
                .setClass(RuntimeEnvironment.getApplication(), ShredSelectMethodActivity.class).setType("application/pdf")
                .putExtra(Intent.EXTRA_STREAM, Uri.parse("content://com.example.other/files/secret.pdf")));
        assertEquals(a.getString(R.string.shred_unable_to_shred), title(ShadowAlertDialog.getLatestAlertDialog()));
    }

    @Test
    public void fullDeviceEndsTheFirstPassAndAllPartFilesAreDeleted() throws Exception {
        // A device in memory: the first 1 GiB part file fits, the second part is a full device,
        // and part 4 is left over from an earlier wipe.
        File root = Files.createTempDirectory(Paths.get("/dev/shm"), "dev").toFile();
        try {
            // Every write to /dev/full fails with "no space left". The wipe must treat that
            // failure as a full device, not as an error.
            Files.createSymbolicLink(new File(root, "w1").toPath(), Paths.get("/dev/full"));
            File part4 = write(new File(root, "w4"), "4".getBytes());
            // 2048 MB of usable space needs more than one part file.
            DeviceInfo device = new DeviceInfo(root.getPath(), 2048 * MB, 2048 * MB, 4096 * MB, true, true);
            SelectMethodActivity a = open(SelectMethodActivity.class, intent(SelectMethodActivity.class).putExtra(EXTRA_DEVICE, device));
            ((RadioGroup) a.findViewById(R.id.wipeSelectMethodGroup)).check(2);
            // wipe is called directly with the base path for the part files, so no confirm dialog
            // is involved.
            a.wipe(new File(root, "w").getPath());
            host.waitFor(() -> !a.pd.isShowing());
            // DoD: the later passes overwrite what the first one wrote, then the wipe ends normally.
            assertEquals(a.getString(R.string.wipe_complete_title), title(ShadowAlertDialog.getLatestAlertDialog()));
            assertEquals(a.getString(R.string.wipe_progress_message2, 3, 3), a.pd.getSubTitle().getText().toString());
            // The stale part and the device folder itself are removed.
            assertFalse(part4.exists());
            assertFalse(root.exists());

            // Any other write failure is an error.
            a.wipe(new File(tmp.getRoot(), "missing/w").getPath());
            host.waitFor(() -> !a.pd.isShowing());
            assertEquals(a.getString(R.string.wipe_err_write), title(ShadowAlertDialog.getLatestAlertDialog()));
        } finally {
            // /dev/shm is not covered by TemporaryFolder, so the folder is removed here even when
            // an assertion fails.
            deleteAll(root);
        }
    }

    @Test
    public void cancelAsksFirstAndStopsWipeAndShred() throws Exception {
        File file = write(tmp.newFile("keep.txt"), "keep".getBytes());
        List<Runnable> held = new ArrayList<>();
        // Background runnables are collected instead of run, so the cancel happens before any work
        // starts. held.remove(0).run() then runs the oldest one.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        DeviceInfo device = smallDevice();
        SelectMethodActivity a = open(SelectMethodActivity.class, intent(SelectMethodActivity.class).putExtra(EXTRA_DEVICE, device));
        File wipe = new File(device.getPath(), "w");
        a.wipe(wipe.getPath());
        // Cancel asks first. The negative answer keeps the progress dialog showing.
        a.pd.findViewById(R.id.buttonProgressCancel).performClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(a.getString(R.string.wipe_cancel_wipe_title), title(ask));
        click(ask, AlertDialog.BUTTON_NEGATIVE);
        assertTrue(a.pd.isShowing());
        a.pd.findViewById(R.id.buttonProgressCancel).performClick();
        click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        // Running the held task after a confirmed cancel ends with the cancelled dialog and no
        // wipe file.
        held.remove(0).run();
        idle();
        assertEquals(a.getString(R.string.wipe_cancelled_title), title(ShadowAlertDialog.getLatestAlertDialog()));
        assertFalse(wipe.exists());
        // The next wipe runs in full.
        a.wipe(wipe.getPath());
        held.remove(0).run();
        idle();
        assertEquals(a.getString(R.string.wipe_complete_title), title(ShadowAlertDialog.getLatestAlertDialog()));
        assertEquals(a.getString(R.string.wipe_progress_message1, Tools.sizeInfo(3 * MB), Tools.sizeInfo(3 * MB)), a.pd.getTitle().getText().toString());

        ShredSelectMethodActivity s = open(ShredSelectMethodActivity.class, intent(ShredSelectMethodActivity.class)
                .putExtra(EXTRA_FILES, new String[]{file.getPath()}));
        s.findViewById(R.id.shredSelectMethodStartWipeButton).performClick();
        click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        // The progress dialog is the latest one right after the confirm.
        Dialog pd = ShadowDialog.getLatestDialog();
        pd.findViewById(R.id.buttonProgressCancel).performClick();
        click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEGATIVE);
        assertTrue(pd.isShowing());
        pd.findViewById(R.id.buttonProgressCancel).performClick();
        assertEquals(s.getString(R.string.shred_cancel_title), title(ShadowAlertDialog.getLatestAlertDialog()));
        click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        held.remove(0).run();
        idle();
        assertEquals(s.getString(R.string.shred_cancelled_title), title(ShadowAlertDialog.getLatestAlertDialog()));
        // The cancelled shred left the file's content as it was.
        assertEquals("keep", new String(Files.readAllBytes(file.toPath())));
    }

    // --- helpers ---

    DeviceInfo smallDevice() throws Exception {
        // Usable space 3 MB, free space 3 MB, total 10 MB. Can be called once per test, because
        // "dev" can be created only once.
        File root = tmp.newFolder("dev");
        return new DeviceInfo(root.getPath(), 3 * MB, 3 * MB, 10 * MB, true, true);
    }

    static Intent intent(Class<?> c) {
        // An explicit intent for the Robolectric application.
        return new Intent(RuntimeEnvironment.getApplication(), c);
    }

    static Intent searchIntent(File path, String types, String name, int maxItems, String date) {
        // A null name puts a null extra, so no name pattern is given.
        return intent(SearchResultActivity.class).putExtra(SearchActivity.PARAM_PATH, path.getPath())
                .putExtra(SearchActivity.PARAM_TYPES, types).putExtra(SearchActivity.PARAM_NAME, name)
                .putExtra(SearchActivity.PARAM_MAXITEMS, maxItems).putExtra(SearchActivity.PARAM_DATE, date);
    }

    SearchResultActivity searchResults(Intent intent) throws Exception {
        // Opening the screen starts the search, which is finished once no progress dialog is
        // showing.
        SearchResultActivity r = open(SearchResultActivity.class, intent);
        host.waitFor(() -> shown(ProgressDialog.class) == null);
        return r;
    }

    /** The dialog of that type still showing, or null. */
    static Dialog shown(Class<? extends Dialog> type) {
        // Scans every dialog shown so far and returns the first one of the type that still shows.
        for (Dialog d : ShadowDialog.getShownDialogs()) if (type.isInstance(d) && d.isShowing()) return d;
        return null;
    }

    static Set<String> names(SearchResultActivity r) {
        // A set, because result order is not asserted.
        Set<String> names = new HashSet<>();
        for (int i = 0; i < r.resultAdapter.getCount(); i++) names.add(r.resultAdapter.getItem(i).name);
        return names;
    }

    static <T extends Activity> T open(Class<T> c, Intent intent) {
        // setup drives the activity through create, start, post-create, resume and visible.
        return Robolectric.buildActivity(c, intent).setup().get();
    }

    static void sms(String address) {
        // The only two columns given to the SMS insert.
        ContentValues values = new ContentValues();
        values.put("address", address);
        values.put("body", "hello");
        RuntimeEnvironment.getApplication().getContentResolver().insert(Uri.parse(WipeActivity.SMS_URI), values);
    }

    static int position(ListView list, File file) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Returns -1 when the file is not listed yet, so waitFor conditions can poll this.
            if (((FileInfo) list.getAdapter().getItem(i)).getFile().equals(file)) return i;
        }
        return -1;
    }

    static String title(AlertDialog dialog) {
        // An empty string when there is no dialog, so waitFor conditions can call equals before
        // any dialog is shown.
        return dialog == null ? "" : String.valueOf(shadowOf(dialog).getTitle());
    }

    static void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        // Idling runs whatever the button posted to the main thread before the next assertion.
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void clickText(Activity a, String text) {
        // Clicks the first Button whose text matches exactly. An AssertionError names the missing
        // text.
        for (View v : all(a.getWindow().getDecorView())) {
            if (v instanceof Button && text.equals(((Button) v).getText().toString())) {
                v.performClick();
                return;
            }
        }
        throw new AssertionError("no button " + text);
    }

    static View findInstance(View root, Class<?> type) {
        // Null if no view of that type exists under root.
        for (View v : all(root)) if (type.isInstance(v)) return v;
        return null;
    }

    static List<View> all(View root) {
        List<View> views = new ArrayList<>();
        views.add(root);
        // Breadth first: children are appended to the list being walked, and the index loop
        // reaches them later.
        for (int i = 0; i < views.size(); i++) {
            if (views.get(i) instanceof ViewGroup) {
                ViewGroup g = (ViewGroup) views.get(i);
                for (int j = 0; j < g.getChildCount(); j++) views.add(g.getChildAt(j));
            }
        }
        return views;
    }

    static File write(File f, byte[] data) throws Exception {
        // Creates or truncates the file. The file is returned so calls can be chained.
        Files.write(f.toPath(), data);
        return f;
    }

    static void deleteAll(File f) {
        // listFiles returns null for a plain file or a missing path, which ends the recursion.
        // Delete results are ignored.
        File[] children = f.listFiles();
        if (children != null) for (File c : children) deleteAll(c);
        f.delete();
    }
}
