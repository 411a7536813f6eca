/*
 * Builds an info tab that switches between an info panel and an about panel, opens web pages or an
 * email composer from the about panel, and loads a banner ad. updateUI resets the tab to the info
 * panel and scans the app's private files directory for log files. It lists each file's first line
 * with its modification time in a dialog that can delete all of them. It also shows the clipboard
 * size and offers to clear it. onCreateView assigns activity, so updateUI must run after it. Views
 * are found through the activity, so the fragment's layout must already be attached.
 */
package com.jallarix.android.androshredder;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Scanner;

public class TabInfo extends BaseFragment {

    @SuppressLint("SetTextI18n")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Stores the host activity in the inherited field that every listener and updateUI use;
        // the cast requires the host to be a MainActivity.
        activity = (MainActivity) getActivity();

        View rootView = inflater.inflate(R.layout.tab_info, container, false);

        TextView welcomeText = (TextView) rootView.findViewById(R.id.info_welcome_text);

        rootView.findViewById(R.id.info_button_about).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Looked up through the activity rather than rootView, so this only resolves once
                // the inflated layout is in the activity's hierarchy; the about and back handlers
                // set the two panels to opposite visibilities.
                LinearLayout info_group = (LinearLayout) activity.findViewById(R.id.info_info_group);
                info_group.setVisibility(View.GONE);

                LinearLayout about_group = (LinearLayout) activity.findViewById(R.id.info_about_group);
                about_group.setVisibility(View.VISIBLE);
            }
        });

        rootView.findViewById(R.id.info_button_about_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LinearLayout info_group = (LinearLayout) activity.findViewById(R.id.info_info_group);
                info_group.setVisibility(View.VISIBLE);

                LinearLayout about_group = (LinearLayout) activity.findViewById(R.id.info_about_group);
                about_group.setVisibility(View.GONE);
            }
        });

        rootView.findViewById(R.id.info_button_about_help).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ACTION_VIEW with an https URI is handled by whatever browser the system picks.
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://vendor.example/welcome/app/"));
                startActivity(browserIntent);
            }
        });

        rootView.findViewById(R.id.info_button_about_privacy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://vendor.example/privacypolicy/"));
                startActivity(browserIntent);
            }
        });

        rootView.findViewById(R.id.info_button_about_contact).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ACTION_SENDTO with a bare mailto: URI limits the handlers to email apps;
                // recipient and subject travel as extras, and the chooser gets a localized title.
                Intent intent = new Intent(Intent.ACTION_SENDTO);
                intent.setData(Uri.parse("mailto:"));
                intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"contact@vendor.example"});
                intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.info_about_mail_subject));
                startActivity(Intent.createChooser(intent, getString(R.string.info_about_mail_title)));
            }
        });

        //Advertisements
        AdView mAdView = (AdView) rootView.findViewById(R.id.info_ad_main);
        // A default request with no targeting options.
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

        return rootView;
    }

    @Override
    void updateUI() {

        // Every refresh returns the tab to the info panel, whatever was showing before.
        LinearLayout info_group = (LinearLayout) activity.findViewById(R.id.info_info_group);
        info_group.setVisibility(View.VISIBLE);

        LinearLayout about_group = (LinearLayout) activity.findViewById(R.id.info_about_group);
        about_group.setVisibility(View.GONE);

        // Rebuilt on each call and captured by the dialog listener below, so the dialog shows the
        // files found by the latest updateUI.
        final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1);

        final Button messagesButton = (Button) activity.findViewById(R.id.info_button_messages);

        File dir = activity.getFilesDir();
        // Both sides are lowercased, so the prefix match ignores case; a prefix of "Log" would
        // accept "LOG_1" as well as "log_1".
        String[] logfiles = dir.list(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name.toLowerCase().startsWith(ScheduleTasksService.LOGFILE_PREFIX.toLowerCase());
            }
        });
        // File.list returns null on an I/O error, which is handled the same as finding no files.
        if (logfiles != null && logfiles.length > 0) {
            // The button label counts every matching file, including ones whose line could not be
            // read below.
            messagesButton.setText(getString(R.string.info_button_messages, logfiles.length));
            messagesButton.setEnabled(true);
            messagesButton.setClickable(true);

            for (String name : logfiles) {
                File f = new File(dir, name);
                String m;
                try {
                    // Only the first line is read; an empty file throws NoSuchElementException,
                    // which the catch swallows, so that file is counted but not listed.
                    m = new Scanner(f).nextLine();
                    String time = Tools.getLocalShortDateTimeDisplay(activity, f.lastModified());
                    arrayAdapter.add(time + " : " + m);
                } catch (Exception e) {
                }
            }
        } else {
            messagesButton.setText(getString(R.string.info_button_no_messages));
            messagesButton.setEnabled(false);
            messagesButton.setClickable(false);
        }

        // Attached in both branches; when the button is disabled it receives no clicks.
        messagesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                AlertDialog.Builder builderSingle = new AlertDialog.Builder(activity);
                builderSingle.setTitle(getString(R.string.info_messages_title));

                // Selecting an entry does nothing; the adapter only displays the messages.
                builderSingle.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
                builderSingle.setPositiveButton(R.string.general_clear, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Rescans the directory instead of reusing the earlier list, so log files
                        // written since the last refresh are deleted too.
                        File dir = getActivity().getFilesDir();
                        String[] logfiles = dir.list(new FilenameFilter() {
                            @Override
                            public boolean accept(File dir, String name) {
                                return name.toLowerCase().startsWith(ScheduleTasksService.LOGFILE_PREFIX.toLowerCase());
                            }
                        });
                        if (logfiles != null && logfiles.length > 0) {
                            for (String name : logfiles) {
                                File f = new File(dir, name);
                                boolean result = f.delete();
                                if (!result){
                                    // Inside the anonymous listener, this.getClass() is the
                                    // listener's own class, which sets the log tag.
                                    Log.e(this.getClass().getName(), "Can't delete " + f.getName());
                                }
                            }
                            // The button is reset to the no-messages state even if some deletions
                            // failed; failures are only logged.
                            messagesButton.setText(getString(R.string.info_button_no_messages));
                            messagesButton.setEnabled(false);
                            messagesButton.setClickable(false);
                        }
                        dialog.dismiss();
                    }
                });
                builderSingle.show();
            }
        });

        TextView cb_text = (TextView) activity.findViewById(R.id.info_clipboard_text);
        // The returned size is formatted into the label, and the code below treats any size above
        // zero as content that can be cleared.
        long cb_size = Tools.calculateClipboardSize(activity);
        cb_text.setText(getString(R.string.info_clipboard_text, cb_size));

        Button clipboardButton = (Button) activity.findViewById(R.id.info_button_clipboard);
        if (cb_size > 0) {
            clipboardButton.setClickable(true);
            clipboardButton.setEnabled(true);
            clipboardButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Tools.clearClipboardData(activity);
                    // Refreshing after the clear recomputes the size, so the button disables
                    // itself once the clipboard reads as empty.
                    updateUI();
                }
            });
        } else {
            clipboardButton.setClickable(false);
            clipboardButton.setEnabled(false);
        }
    }
}
