/*
 * Lets the user pick a wiping method for a list of paths and then shreds those paths on a
 * background task. The paths come either from a share intent, with each shared URI resolved to a
 * file path, or from a string-array extra sent by another screen of the app. Radio buttons are
 * built from resource arrays, and the checked button's id is used as the method index. The start
 * button opens a confirmation dialog that also sets whether top folders are removed. The task then
 * wipes and deletes each writable file, reports progress to a ShredderProgressDialog, collects
 * exception messages in a shared list, and stops between files once the cancel flag in Tools is
 * set.
 */
package com.jallarix.android.androshredder;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.app.NavUtils;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

public class ShredSelectMethodActivity extends BaseActivity
	{
	/**
	 * Filled with one button per method in onCreate, so a checked button's id is also the method's
	 * index.
	 */
	RadioGroup methods = null;
	String[] fileNames = new String[0];
	/**
	 * Method index handed to Tools.wipeFile; it is written only by the radio group listener.
	 */
	int algo;
	/**
	 * Name shown in the progress title; it keeps this initial value until the listener first
	 * fires.
	 */
	String algoName = "Quick";
	/**
	 * Recursive file count; it is the progress bar maximum and the number in the confirmation
	 * title.
	 */
	int totalFilesCount = 1;
	/**
	 * Written by the checkbox in the confirmation dialog and read by the background loop.
	 */
	boolean shredTopFolders = false;
	/**
	 * Exception messages from the background task; the result and cancel dialogs read them
	 * afterwards.
	 */
	ArrayList<String> errors = new ArrayList<String>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
		{
		super.onCreate(savedInstanceState);
		// Set only when a share intent produced paths; the shred confirmation then opens without a
		// tap.
		boolean calledFromOutside = false;
		Intent intent = getIntent();
		String action = intent.getAction();
		String type = intent.getType();
		
		// A single shared stream: the URI is resolved to a path, and the user is told when that
		// fails.
		if (Intent.ACTION_SEND.equals(action) && type != null)
			{
			Uri uri = (Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM);
			if (uri != null)
				{
				String path = getRealPathFromURI(this, uri);
				if (path != null && path.length() > 0)
					{
					this.fileNames = new String[] { path };
					calledFromOutside = true;
					}
				else
					Tools.popupMessage(this, getResources().getString(R.string.shred_unable_to_shred), null, 0);
				}
			else
				{
				Tools.popupMessage(this, getResources().getString(R.string.shred_unable_to_shred), null, 0);
				}
			}
		else if (Intent.ACTION_SEND_MULTIPLE.equals(action) && type != null)
			{
			// Multiple shared streams: each URI is resolved in order, and the result is stored
			// as-is at the same index.
			ArrayList<Uri> uris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
			if (uris != null)
				{
				this.fileNames = new String[uris.size()];
				int i = 0;
				for (Uri uri : uris)
					{
					String path = getRealPathFromURI(this, uri);
					this.fileNames[i++] = path;
					}
				calledFromOutside = true;
				}
			else
				Tools.popupMessage(this, getResources().getString(R.string.shred_unable_to_shred), null, 0);
			}
		else
			{
			// Opened from inside the app, so the caller supplies the paths directly as a string
			// array.
			this.fileNames = getIntent().getExtras().getStringArray("com.jallarix.android.androshredder.extra.FileList");
			}
		
		// Counted before the layout is built because the confirmation title and the progress bar
		// both need this number.
		this.totalFilesCount = Tools.countFilesRecursive(this.fileNames);
		
		setContentView(R.layout.activity_shred_select_method);
		setupActionBar();
		this.methods = (RadioGroup) this.findViewById(R.id.shredSelectMethodGroup);
		final Activity hostActivity = this;
		// Registered before the buttons are added, so adding the preselected button fires it and
		// sets algo, algoName and the description text.
		this.methods.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
			{
				@Override
				public void onCheckedChanged(RadioGroup radioGroup, int selection)
					{
					ShredSelectMethodActivity.this.algo = ShredSelectMethodActivity.this.methods.getCheckedRadioButtonId();
					String[] methodDescriptions = radioGroup.getResources().getStringArray(R.array.app_method_description);
					TextView desc = (TextView) hostActivity.findViewById(R.id.shredSelectMethodDescription);
					
					// selection is the button id, which equals the array index, so names,
					// descriptions and codes all line up.
					ShredSelectMethodActivity.this.algoName = radioGroup.getResources().getStringArray(R.array.app_method_names)[selection];
					if (desc != null)
						desc.setText(Html.fromHtml(methodDescriptions[selection]));
					}
				
			});
		
		String[] methodNames = getResources().getStringArray(R.array.app_method_names);
		String[] methodCodes = getResources().getStringArray(R.array.app_method_codes);
		
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		// The stored code is matched case-insensitively against app_method_codes; "QUICK" is used
		// when nothing is stored.
		String defaultMethod = sharedPrefs.getString("pref_general_shred_method", "QUICK");
		
		for (int i = 0; i < methodNames.length; i++)
			{
			RadioButton b = new RadioButton(this);
			// Ids 0 to n-1 make a button's id double as an index into all three method arrays.
			b.setId(i);
			b.setText(methodNames[i]);
			if (methodCodes[i].equalsIgnoreCase(defaultMethod)) b.setChecked(true);
			this.methods.addView(b);
			}
		
		// performClick runs the start button's click handler, so shared files go straight to the
		// confirmation step.
		if (calledFromOutside) this.findViewById(R.id.shredSelectMethodStartWipeButton).performClick();
		
		}
	
	private void shred(final int totalFiles)
		{
		Tools.sendGAEvent(this, "ui_action", "button_press", "shred_start", (long) fileNames.length);
		// Clears a flag left over from an earlier cancelled run; otherwise this run would stop
		// before its first file.
		Tools.setCancelled(false);
		
		final Activity hostActivity = this;
		
		AsyncTask<String[], ProgressInfo, Void> shredder = new AsyncTask<String[], ProgressInfo, Void>()
			{
				// index counts files whose wipe has started, across top-level paths and recursion,
				// e.g. "3 of 10", and drives the bar.
				int index = 0;
				ShredderProgressDialog pd = null;
				
				@Override
				protected void onPreExecute()
					{
					index = 0;
					this.pd = new ShredderProgressDialog(ShredSelectMethodActivity.this);
					this.pd.getProgressBar().setMax(totalFiles);
					
					String t = String.format(ShredSelectMethodActivity.this.getResources().getString(R.string.shred_progress_title), algoName);
					this.pd.setTitle(t);
					
					Button b = (Button) this.pd.findViewById(R.id.buttonProgressCancel);
					
					b.setOnClickListener(new View.OnClickListener()
						{
						@Override
						public void onClick(View v)
							{
							// Choosing yes sets the shared cancel flag, which the loops check
							// before each entry, and closes the dialog. Choosing no shows the
							// progress dialog again.
							Tools.confirmDialog(ShredSelectMethodActivity.this, 0, getResources().getString(R.string.shred_cancel_title), null, getResources().getString(R.string.action_yes),
								new DialogInterface.OnClickListener()
									{
									@Override
									public void onClick(DialogInterface dialog, int which)
										{
										Tools.sendGAEvent(hostActivity, "ui_action", "button_press", "shred_cancel", null);
										Tools.setCancelled(true);
										pd.cancel();
										}
									}, getResources().getString(R.string.action_no), new DialogInterface.OnClickListener()
									{
									
									@Override
									public void onClick(DialogInterface dialog, int which)
										{
										pd.show();
										}
									}, false);
							}
						});
					
					this.pd.show();
					
					}
				
				@Override
				protected void onPostExecute(Void result)
					{
					// A notification is posted only when the activity is not visible; the result
					// dialog is shown in every case.
					if (!ShredSelectMethodActivity.this.isVisible())
						Tools.doNotify(ShredSelectMethodActivity.this.getApplicationContext(), ShredSelectMethodActivity.this.getApplicationContext().getResources().getString(R.string.shred_complete_title),
							R.drawable.ic_shred_small);
					this.pd.dismiss();					
					final Activity activity = ShredSelectMethodActivity.this;
					AlertDialog.Builder builder = new AlertDialog.Builder(ShredSelectMethodActivity.this);
					// If any entry failed, the title is an error and the message lists the
					// messages; otherwise only the completion title is shown.
					if (errors.size() > 0)
						{
						builder.setTitle(activity.getResources().getString(R.string.shred_error));
						builder.setMessage(Html.fromHtml(buildErrorMessage()));
						}
					else
						{
						builder.setTitle(activity.getResources().getString(R.string.shred_complete_title));
						
						}
					builder.setNeutralButton(R.string.action_ok, new DialogInterface.OnClickListener()
						{
						@Override
						public void onClick(DialogInterface dialog, int button)
							{
							// The result goes to the parent activity when there is one; after that
							// the activity always finishes.
							if (activity.getParent() != null)
								activity.getParent().setResult(Activity.RESULT_OK);
							else
								activity.setResult(Activity.RESULT_OK);
							ShredSelectMethodActivity.this.finish();
							}
						
						});
					
					AlertDialog dialog = builder.create();
					dialog.show();
					}
				
				// Builds HTML for Html.fromHtml: a bold label, then each message followed by a
				// line break.
				private String buildErrorMessage()
					{
					Activity activity = ShredSelectMethodActivity.this;
					String errsLabel = activity.getResources().getString(R.string.app_errors);
					StringBuilder sb = new StringBuilder();
					sb.append("<b>" + errsLabel + "</b><br/>");
					for (String err : ShredSelectMethodActivity.this.errors)
						sb.append(err).append("<br/>");
					String msg = sb.toString();
					return msg;
					}
				
				/**
				 * Shreds all files below the given directory.
				 *
				 * @param dir directory to shred
				 * @param delete whether emptied subdirectories are deleted
				 */
				protected void shredDirectory(File dir, boolean delete)
					{
					// listFiles returns null for a path it cannot list, and such a directory is
					// then skipped without an error.
					final File[] files = dir.listFiles();
					if (files == null) return;
					for (final File f : files)
						{
						// cancel(false) lets the current wipe finish and makes the task end in
						// onCancelled instead of onPostExecute.
						if (Tools.isCancelled())
							{
							cancel(false);
							return;
							}
						
						try
							{
							if (f.exists())
								{
								if (!f.isDirectory())
									{
									// Files that are not writable are skipped without a message,
									// and index does not advance for them.
									if (f.canWrite())
										{
										index++;
										// The wipe runs over the file's whole length, and each
										// progress report is tagged with the path before it goes
										// to the UI thread.
										Tools.wipeFile(f, f.length(), ShredSelectMethodActivity.this.algo, new ProgressHandler()
											{
												@Override
												public void progress(ProgressInfo progressInfo)
													{
													progressInfo.setFileName(f.getAbsolutePath());
													publishProgress(progressInfo);
													}
											});
										Tools.rebuildThumbnail(hostActivity, f.getPath());
										Tools.deleteFileSavely(f);
										}
									}
								else
									{
									// Nested directories are always emptied and then deleted,
									// because recursion passes true; the delete parameter governs
									// only the directory being visited.
									shredDirectory(f, true);
									if (delete) Tools.deleteFileSavely(f);
									}
								}
							}
						catch (Exception e)
							{
							// One failing entry is recorded, and the loop carries on with its
							// siblings.
							ShredSelectMethodActivity.this.errors.add(e.getMessage());
							}
						}
					}
				
				@Override
				protected Void doInBackground(String[]... params)
					{
					
					// Reads the fileNames field, not params, which holds the same array passed to
					// execute.
					for (int i = 0; i < ShredSelectMethodActivity.this.fileNames.length; i++)
						{
						if (Tools.isCancelled())
							{
							cancel(false);
							break;
							}
						
						try
							{
							final File f = new File(fileNames[i]);
							
							if (f.exists())
								{
								if (!f.isDirectory())
									{
									if (f.canWrite())
										{
										index++;
										Tools.wipeFile(f, f.length(), ShredSelectMethodActivity.this.algo, new ProgressHandler()
											{
												@Override
												public void progress(ProgressInfo progressInfo)
													{
													progressInfo.setFileName(f.getAbsolutePath());
													publishProgress(progressInfo);
													}
											});
										Tools.deleteFileSavely(f);
										Tools.rebuildThumbnail(hostActivity, f.getPath());
										}
									}
								else
									{
									
									// The top-level directory is emptied, and its subfolders are
									// removed. The directory itself is removed only when the
									// confirmation checkbox was ticked.
									this.shredDirectory(f, true);
									if (shredTopFolders) Tools.deleteFileSavely(f);
									}
								}
							}
						catch (Throwable e)
							{
							// Catches Throwable, so errors as well as exceptions are recorded, and
							// the remaining paths are still processed.
							ShredSelectMethodActivity.this.errors.add(e.getMessage());
							}
						}
					return null;
					}
				
				@Override
				protected void onCancelled(Void result)
					{
					super.onCancelled(result);
					// Runs instead of onPostExecute after cancel(false); it closes the progress
					// dialog and shows any errors gathered so far.
					this.pd.dismiss();
					String msg = null;
					if (ShredSelectMethodActivity.this.errors.size() > 0)
						msg = buildErrorMessage();
					Tools.popupMessage(ShredSelectMethodActivity.this, getResources().getString(R.string.shred_cancelled_title), msg, 0);
					}
				
				@Override
				protected void onProgressUpdate(ProgressInfo... values)
					{
					super.onProgressUpdate(values);
					// Only the latest report is shown; earlier reports in the same batch are
					// dropped.
					ProgressInfo progressInfo = values[0];
					String fname = progressInfo.getFileName();
					File f = new File(fname);
					String name = f.getName();
					String dir = f.getParent();
					
					// getParent is null for a path with no directory part, so "/" is shown
					// instead.
					if (dir == null) dir = "/";
					String fl = String.format(getResources().getString(R.string.shred_progress_title2), index, totalFiles);
					
					this.pd.getFooterLeft().setText(fl);
					
					int bps = progressInfo.getBytesPerSecond();
					String bpsString = Tools.sizeInfo(bps) + "/s";
					
					this.pd.getFooterRight().setText(bpsString);
					
					this.pd.getTitle().setText(name);
					
					// shorten long directory names to their start and end
					String st = dir;
					// A 40-character directory becomes its first 12 characters, "...", and its
					// last 12: 27 characters in all.
					if (st.length() > 30)
						{
						String st1 = st.substring(0, 12);
						String st2 = st.substring(st.length() - 12);
						
						st = st1 + "..." + st2;
						}
					
					this.pd.getSubTitle().setText(st);
					this.pd.getProgressBar().setProgress(index);
					}
				}
			;
		
		shredder.execute(fileNames);
		}
	
	public void shredClicked(View view)
		{
		String message = getResources().getString(R.string.shred_start_text);
		String title = String.format(getResources().getString(R.string.shred_start_title), totalFilesCount);
		
		// The confirmation dialog embeds this view so the top-folder checkbox appears alongside
		// the message.
		View customView = View.inflate(view.getContext(), R.layout.layout_shred_confirm, null);
		CheckBox checkBox = (CheckBox) customView.findViewById(R.id.checkbox_delete_folder);

		checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Stored right away, so the value in effect when OK is pressed is the one the task
				// uses.
				shredTopFolders=isChecked;
			}
		});

		Tools.confirmDialog(this, R.drawable.ic_shred_small, title, message, getResources().getString(R.string.action_ok),
		new DialogInterface.OnClickListener()
			{
				
				@Override
				public void onClick(DialogInterface dialog, int button)
					{
					shred(totalFilesCount);
					}
			}, getResources().getString(R.string.action_cancel), null, true,customView);
		}
	
	/**
	 * Set up the {@link android.app.ActionBar}.
	 */
	private void setupActionBar()
		{
		getActionBar().setDisplayHomeAsUpEnabled(true);
		}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
		{
		switch (item.getItemId())
			{
			case android.R.id.home:
			// This ID represents the Home or Up button.
				NavUtils.navigateUpFromSameTask(this);
				return true;
			}
		return super.onOptionsItemSelected(item);
		}
	
	/**
	 * Looks up the MediaStore DATA column for the URI. Any failure along the way, such as a null
	 * cursor, a missing column or an empty result where getString throws, falls through to the
	 * catch.
	 */
	private String getRealPathFromURI(Context context, Uri contentUri)
		{
		Cursor cursor = null;
		try
			{
			String[] proj = { MediaStore.Images.Media.DATA };
			cursor = context.getContentResolver().query(contentUri, proj, null, null, null);
			int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			cursor.moveToFirst();
			return cursor.getString(column_index);
			
			}
		catch (Throwable e)
			{
			// Only a file URI's path names a file; for other URIs null means "unable to shred".
			return "file".equals(contentUri.getScheme()) ? contentUri.getPath() : null;
			}
		finally
			{
			// Runs after the return in try as well, so the cursor is closed on every path.
			if (cursor != null) cursor.close();
			}
		
		}
	}
