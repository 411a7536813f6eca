/*
 * Checks the Info tab end to end on a Robolectric host whose services are bound through AppHost.
 * The test seeds a five-character clipboard text and two task log entries before MainActivity
 * starts. It then drives the about group's buttons, the messages list and its clearing, and the
 * clipboard button, checking the views and the started intents after each click.
 */
package com.jallarix.android.androshredder;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class InfoTest {

    @Test
    public void infoTabShowsAboutLinksMessagesAndClearsClipboard() throws Exception {
        AppHost host = new AppHost();
        ClipboardManager clipboard = (ClipboardManager) host.app.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("note", "hello"));
        // The two entries make the messages button read a count of 2; the first entry's second
        // line tests that the list shows only first lines.
        ScheduleTasksService.writeLogfile(host.app, "Wipe", "Wiped\nsecond line");
        ScheduleTasksService.writeLogfile(host.app, "Shred", "Shredded");
        // The activity is built after the seeding so that its Info tab reads the clipboard and the
        // log files as they are now.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        host.waitFor(activity::allServicesAttached);

        activity.findViewById(R.id.info_button_about).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.info_about_group).getVisibility());
        activity.findViewById(R.id.info_button_about_help).performClick();
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());
        activity.findViewById(R.id.info_button_about_privacy).performClick();
        Intent privacy = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, privacy.getAction());
        // The privacy screen loads the same page.
        WebView web = Robolectric.buildActivity(PrivacyActivity.class).setup().get().findViewById(R.id.privacy_web_view);
        assertEquals(privacy.getDataString(), shadowOf(web).getLastLoadedUrl());
        activity.findViewById(R.id.info_button_about_contact).performClick();
        // The contact button's started intent wraps the mail intent in EXTRA_INTENT, so the test
        // unwraps it before checking for SENDTO.
        Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        activity.findViewById(R.id.info_button_about_back).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.info_info_group).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.info_about_group).getVisibility());

        // Task messages: count, first lines, clear.
        TextView messages = activity.findViewById(R.id.info_button_messages);
        assertEquals(activity.getString(R.string.info_button_messages, 2), messages.getText().toString());
        messages.performClick();
        AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
        // Each item gets a trailing newline, so " : Wiped\n" matches only when the entry ends
        // right after "Wiped", without its "second line".
        String entries = list.getListView().getAdapter().getItem(0) + "\n" + list.getListView().getAdapter().getItem(1) + "\n";
        assertTrue(entries, entries.contains(" : Wiped\n") && entries.contains(" : Shredded\n"));
        list.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The clearing is awaited by running the looper until the button is disabled, not checked
        // straight after the click.
        host.waitFor(() -> !messages.isEnabled());
        assertEquals(activity.getString(R.string.info_button_no_messages), messages.getText().toString());
        // Once cleared, the app's files directory holds nothing, so no log file is left behind.
        assertEquals(0, activity.getFilesDir().list().length);

        // Clipboard line and its button.
        TextView clipText = activity.findViewById(R.id.info_clipboard_text);
        View clear = activity.findViewById(R.id.info_button_clipboard);
        // "hello" is 5 characters, the text length that Tools.calculateClipboardSize sums for the
        // clip.
        assertEquals(activity.getString(R.string.info_clipboard_text, 5), clipText.getText().toString());
        assertTrue(clear.isEnabled());
        clear.performClick();
        assertFalse(clipboard.hasPrimaryClip());
        assertEquals(activity.getString(R.string.info_clipboard_text, 0), clipText.getText().toString());
        assertFalse(clear.isEnabled());
    }

}
