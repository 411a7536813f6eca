/*
 * Drives the Wipe tab of MainActivity under Robolectric. A tap on the internal storage row may
 * first show an information dialog, which the helper confirms, with its skip box set as asked. The
 * tests wait for the finished view and read the results the service stored in the default shared
 * preferences. They cover the result text, the started service's intensity, the notification, the
 * remembered skip box and intensity after the activity is destroyed, and cancelling partway
 * through a large wipe. Each test uses its own AppHost to wait and to reach the wipe service.
 */
package com.jallarix.android.androshredder;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WipeTest {
    private final AppHost host = new AppHost();

    /**
     * Builds and resumes the activity, then waits until it reports allServicesAttached.
     */
    private MainActivity start(Intent intent) throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        host.waitFor(activity::allServicesAttached);
        return activity;
    }

    /** Taps the internal storage row; confirms the information dialog when it shows. */
    private AlertDialog tapInternalStorage(MainActivity activity, boolean tickSkip) {
        // Keeps the latest dialog before the tap. If it is unchanged afterwards, the tap showed no
        // dialog and the wipe started at once.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        ((ViewGroup) activity.findViewById(R.id.wipe_linearLayout)).getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog == before) return null;
        ((CheckBox) dialog.findViewById(R.id.dialog_skip)).setChecked(tickSkip);
        // Confirming the dialog starts the wipe. The skip box state is set just before, so
        // confirming is what records it.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    private void waitFinished(MainActivity activity) throws Exception {
        host.waitFor(() -> activity.findViewById(R.id.wipe_finished).getVisibility() == View.VISIBLE);
    }

    @Test
    public void wipeFreeSpaceOfInternalStorage() throws Exception {
        // A null intent starts the activity without any shared or notification intent.
        MainActivity activity = start(null);
        tapInternalStorage(activity, false);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.wipe_progress).getVisibility());
        waitFinished(activity);

        // The free space (1 MiB here) is filled with one 5 MiB block, and the wipe files are gone.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        // The total stored is the available block count times 4,096 bytes per block.
        assertEquals(AppHost.AVAILABLE_BLOCKS * 4096L, prefs.getLong(WipeStorageService.PREFERENCE_WIPE_FINISHED_TOTAL, 0));
        // 5L << 20 = 5,242,880 bytes were written. That is more than the free space, because the
        // wipe writes whole blocks.
        assertEquals(5L << 20, prefs.getLong(WipeStorageService.PREFERENCE_WIPE_FINISHED_WIPED, 0));
        String result = ((TextView) activity.findViewById(R.id.wipeProgress_result)).getText().toString();
        assertTrue(result, result.startsWith(Tools.sizeInfo(5L << 20) + " of free space on " + activity.getString(R.string.wipe_internalStorage)));
        // The wipe files are created in the cache folder, so an empty cache folder shows that each
        // one was deleted.
        assertEquals(0, activity.getCacheDir().list().length);
        // The speed is the written MB over the elapsed time, finite even for a wipe under a second.
        float mbs = prefs.getFloat(WipeStorageService.PREFERENCE_WIPE_FINISHED_MBS, 0);
        long millis = prefs.getLong(WipeStorageService.PREFERENCE_WIPE_FINISHED_DURATION, 0);
        // With millis = 250, the lower bound is 5 × 1000 / 250 = 20 MB/s. A duration of 0 would
        // make the bound infinite and fail the check.
        assertTrue(mbs + " MB/s", !Float.isInfinite(mbs) && mbs >= 5 * 1000f / millis);

        // The service's notification opens MainActivity on the Wipe tab.
        NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification's saved intent is started in a second activity, which must open on the
        // Wipe tab.
        Intent open = shadowOf(shadowOf(nm).getNotification(1).contentIntent).getSavedIntent();
        assertEquals(MainActivity.TAB_WIPE, ((TabLayout) start(open).findViewById(R.id.tabs)).getSelectedTabPosition());

        // OK hides the finished view and shows the selection again.
        activity.findViewById(R.id.wipeProgress_buttonOK).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.wipe_selection).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.wipe_finished).getVisibility());
    }

    @Test
    public void skipBoxAndIntensityAreRemembered() throws Exception {
        // The controller is kept so the activity can be destroyed later, which simulates a
        // restart.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        host.waitFor(activity::allServicesAttached);
        RadioGroup intensity = activity.findViewById(R.id.wipe_intensity);
        // The third radio button is clicked. The started service then receives intensity 3.
        intensity.getChildAt(2).performClick();

        // Confirmed without the box: the dialog shows again next time; with it, never again.
        assertNotNull(tapInternalStorage(activity, false));
        assertEquals(3, shadowOf(activity).peekNextStartedService().getIntExtra(WipeStorageService.PARAM_INTENSITY, 0));
        waitFinished(activity);
        activity.findViewById(R.id.wipeProgress_buttonOK).performClick();
        // Still returns a dialog: this time the box is ticked, so the dialog must not show again.
        assertNotNull(tapInternalStorage(activity, true));
        waitFinished(activity);
        activity.findViewById(R.id.wipeProgress_buttonOK).performClick();
        // Preferences survive destroying the activity within one test, so the next activity reads
        // what this one stored.
        controller.pause().stop().destroy();

        // After a restart the intensity and its method name still show, and a wipe starts at once.
        activity = start(null);
        intensity = activity.findViewById(R.id.wipe_intensity);
        assertTrue(((RadioButton) intensity.getChildAt(2)).isChecked());
        // The method name shown matches the restored intensity.
        assertEquals(activity.getString(R.string.general_method_equivalent, "DoD 5220.22-M"),
                ((TextView) activity.findViewById(R.id.wipe_method_equivalent)).getText().toString());
        // Null means no dialog appeared, because the skip choice was remembered.
        assertNull(tapInternalStorage(activity, false));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.wipe_progress).getVisibility());
        assertEquals(3, shadowOf(activity.getApplication()).peekNextStartedService().getIntExtra(WipeStorageService.PARAM_INTENSITY, 0));
    }

    @Test
    public void cancelStopsTheWipeBetweenBlocks() throws Exception {
        MainActivity activity = start(null);
        // 128 GiB free: only cancelling ends this wipe.
        ShadowStatFs.registerStats(activity.getCacheDir(), 1 << 26, 1 << 25, 1 << 25);
        // The service handle is taken before the wipe so the finally block can stop it.
        WipeStorageService service = host.wipe.get();
        File copy = new File(activity.getFilesDir(), "copy");
        try {
            tapInternalStorage(activity, false);
            host.waitFor(() -> service.getWipedBytes() > 0);
            // A second name keeps the first wipe file's data once the service deletes it.
            Files.createLink(copy.toPath(), new File(activity.getCacheDir(), WipeStorageService.WIPE_FILE_PREFIX + 0).toPath());
            activity.findViewById(R.id.wipeProgress_buttonCancel).performClick();
            // The cancel button is disabled as soon as it is clicked, before the service has
            // stopped.
            assertFalse(activity.findViewById(R.id.wipeProgress_buttonCancel).isEnabled());
            // Waits for the service to stop, or gives up past 500 MiB (524,288,000 bytes). The
            // following assertion turns that case into a failure.
            host.waitFor(() -> !service.isRunning() || service.getWipedBytes() > (500L << 20));
            assertTrue(service.getWipedBytes() <= (500L << 20));
            waitFinished(activity);
        } finally {
            // Stops the service even when an assertion fails.
            service.cancelWipeProcess();
        }
        // The copy lives in the files folder, not the cache folder. It does not count in the
        // emptiness check, and it shows that the wipe wrote random data.
        assertTrue(ShredTest.holdsRandomBytes(copy));
        assertEquals(0, activity.getCacheDir().list().length);
    }
}
