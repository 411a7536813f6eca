/*
 * Lets the user pick a wipe method for one storage device and then fills that device's free space
 * with a wipe file. onCreate reads the DeviceInfo extra and shows its usage. It builds one radio
 * button per method, and the checked button's index becomes algo. wipeClicked finds a writable
 * path and asks for confirmation; wipe then opens the progress dialog and runs AsyncWiper, which
 * feeds progress back through updateProgressDialog. When the task ends or is cancelled, it deletes
 * its files and shows a result popup, whose button shows a loaded interstitial or else finishes
 * the activity.
 */
package com.jallarix.android.androshredder;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.NavUtils;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.udojava.androfilepicker.DeviceInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Select the wipe method.
 * 
 */
public class SelectMethodActivity extends BaseActivity
{

	/**
	 * Read from the intent extra in onCreate; its usable space sizes the wipe, the progress totals
	 * and the file clean-up.
	 */
	DeviceInfo device = null;
	/**
	 * Created anew by each wipe call and shared with AsyncWiper, which dismisses it when the task
	 * ends.
	 */
	ShredderProgressDialog pd = null;
	RadioGroup methods = null;
	/**
	 * Index of the checked method button, since each button's id is its position; it stays 0 when
	 * no method code matches the saved preference.
	 */
	int algo = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_method);

		/*
		 * Setup action bar for back action.
		 */
		setupActionBar();

		/*
		 * De-serialize the device data.
		 */
		device = (DeviceInfo) getIntent().getExtras().get("com.jallarix.android.androshredder.extra.DeviceInfo");

		// Show the device information box.
		LayoutInflater inflater = (LayoutInflater) getSystemService(Activity.LAYOUT_INFLATER_SERVICE);

		FrameLayout deviceInfoArea = (FrameLayout) findViewById(R.id.wipeSelectMethodDeviceInfo);
		View rowView = inflater.inflate(R.layout.layout_wipe_row, deviceInfoArea, false);

		// Set the text values of the device row.
		TextView deviceName = (TextView) rowView.findViewById(R.id.deviceName);
		TextView deviceInfo = (TextView) rowView.findViewById(R.id.deviceInfo);
		ProgressBar deviceSizeBar = (ProgressBar) rowView.findViewById(R.id.deviceSizeBar);
		final Resources res = getResources();
		deviceName.setText(device.getPath());
		// The bar gets 100 minus this percentage rounded up, so 37.2 becomes 38 and the bar shows
		// 62.
		BigDecimal usedPercent = Tools.percentValue(device.getTotalSpace(), device.getUsableSpace());
		String percent = Tools.percentString(usedPercent, 0);
		String infoText = String.format(res.getString(R.string.wipe_device_info), Tools.sizeInfo(device.getUsableSpace()),
				Tools.sizeInfo(device.getTotalSpace()), percent);
		deviceInfo.setText(infoText);
		deviceSizeBar.setProgress(100 - usedPercent.setScale(0, RoundingMode.UP).intValue());
		deviceInfoArea.addView(rowView);

		// Setup the methods display.
		methods = (RadioGroup) findViewById(R.id.wipeSelectMethodGroup);
		final Activity a = this;
		// Registered before the buttons are added, so adding the preselected button can fire it
		// and fill algo and the description at start-up.
		methods.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
		{

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId)
			{
				algo = methods.getCheckedRadioButtonId();

				// set the description from the resources.
				String descriptionsArray[] = group.getResources().getStringArray(R.array.app_method_description);

				// The checked id doubles as the index into the description array, which must
				// therefore line up with the names array.
				TextView methodDescription = (TextView) a.findViewById(R.id.wipeSelectMethodDescription);
				if (methodDescription != null)
					methodDescription.setText(Html.fromHtml(descriptionsArray[checkedId]));
			}
		});

		String methodNames[] = getResources().getStringArray(R.array.app_method_names);
		String methodCodes[] = getResources().getStringArray(R.array.app_method_codes);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// The saved preference is compared case-insensitively with the method codes; the default
		// is used when no value has been saved.
		String defaultMethod = prefs.getString("pref_general_wipe_method", "QUICK");

		for (int i = 0; i < methodNames.length; i++)
		{
			RadioButton b = new RadioButton(this);
			// Setting the id to the loop index is what lets algo and the description lookup use
			// the id as an array position.
			b.setId(i);
			b.setText(methodNames[i]);
			if (methodCodes[i].equalsIgnoreCase(defaultMethod))
				b.setChecked(true);

			methods.addView(b);
		}

		// Create the interstitial.
		mInterstitialAd = new InterstitialAd(this);
		mInterstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
		// Closing the ad loads the next one and then finishes the activity, so the ad takes the
		// place of the popup's plain finish.
		mInterstitialAd.setAdListener(new AdListener()
		{
			@Override
			public void onAdClosed()
			{
				requestNewInterstitial();
				a.finish();
			}
		});

		// Create ad request.
		requestNewInterstitial();
	}

	// Interstitial ad.
	InterstitialAd mInterstitialAd;

	private void requestNewInterstitial()
	{
		AdRequest adRequest = new AdRequest.Builder().build();

		mInterstitialAd.loadAd(adRequest);
	}

	@SuppressLint("DefaultLocale")
	public class AsyncWiper extends AsyncTask<Context, ProgressInfo, Void> implements ProgressHandler, DialogInterface.OnCancelListener
	{
		/**
		 * Starts as ERROR, so any path that never sets a result is reported as an error with the
		 * unknown-error text below.
		 */
		public static final int FINISH_STATE_ERROR = 0;
		public static final int FINISH_STATE_OK = 1;
		/**
		 * Volatile because doInBackground sets it on the worker thread while deleteWipeFiles reads
		 * and clears it on the UI thread.
		 */
		volatile File f = null;
		int finishState = FINISH_STATE_ERROR;
		String errText = getResources().getString(R.string.app_error_unknown);
		String errDetail = null;
		String wipeFilePath = null;
		Context context = null;

		public AsyncWiper(String wipePath, Context ctx)
		{
			this.wipeFilePath = wipePath;
			this.context = ctx;
		}

		/**
		 * Remove all the various wipe files that were created, then the
		 * parent directories.
		 */
		private void deleteWipeFiles()
		{
			if (f != null)
			{
				File parent = f.getParentFile();
				Log.d("Shredder", "Deleting wipe file: " + f.getAbsolutePath());

				// Try to delete them all...
				long numWipeFiles = (device.getUsableSpace() / Tools.WIPE_PART_SIZE) + 5;

				boolean deleted = f.delete();
				Log.d("Shredder", "Deleted wipe file: " + f.getAbsolutePath() + " : " + deleted);
				// The count above is the usable space divided by the part size plus five; with 3.5
				// parts of free space that gives 8, so this tries the base name and suffixes 1 to
				// 7, and missing files just fail to delete.
				for (int i = 1; i < numWipeFiles; i++)
				{
					File f2 = new File(f.getAbsolutePath() + i);
					deleted = f2.delete();
					Log.d("Shredder", "Deleted wipe file: " + f2.getAbsolutePath() + " : " + deleted);
				}
				// Walks up to the root; File.delete removes a directory only when it is empty, so
				// only directories left empty by the wipe disappear.
				while (parent != null)
				{
					parent.delete();
					parent = parent.getParentFile();
				}
				// Clearing the file makes a second call a no-op.
				f = null;
			}
		}

		/**
		 * AsyncTask calls this instead of onPostExecute once cancel has run, so clean-up and the
		 * result popup are repeated here.
		 */
		@Override
		protected void onCancelled(Void result)
		{
			super.onCancelled(result);

			deleteWipeFiles();

			pd.dismiss();
			// onCancel sets OK before cancelling, so a user cancel shows the cancelled title
			// rather than the error popup.
			if (finishState == FINISH_STATE_OK)
			{
				String message = "Cancelled";
				if (context != null)
					message = context.getResources().getString(R.string.wipe_cancelled_title);
				Tools.popupMessage(context, message, null, 0, new DialogInterface.OnClickListener()
				{

					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						if ( mInterstitialAd.isLoaded() )
						{
							mInterstitialAd.show();
						}
						else
						{
							((Activity) context).finish();
						}
					}
				});
			}
			else
			{
				Tools.popupMessage(context, errText, errDetail, R.drawable.ic_clip_alert_large, new DialogInterface.OnClickListener()
				{

					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						if ( mInterstitialAd.isLoaded() )
						{
							mInterstitialAd.show();
						}
						else
						{
							((Activity) context).finish();
						}
					}
				});
				// A notification is posted only when isVisible reports false.
				if (!isVisible())
				{
					Tools.doNotify(getApplicationContext(), errText + " : " + errDetail, R.drawable.ic_wipe_small);
				}
			}
		}

		/**
		 * Runs when the progress dialog is cancelled. The shared cancelled flag is set before
		 * cancel(true) interrupts the worker thread.
		 */
		@Override
		public void onCancel(DialogInterface dialog)
		{
			finishState = FINISH_STATE_OK;
			Tools.setCancelled(true);
			cancel(true);
		}

		@Override
		protected void onProgressUpdate(ProgressInfo... progress)
		{
			super.onProgressUpdate(progress);

			updateProgressDialog(progress);
		}

		/**
		 * Passed to Tools.wipeFile as its handler and called on the worker thread; publishProgress
		 * moves each update to the UI thread.
		 */
		@Override
		public void progress(ProgressInfo pi)
		{
			publishProgress(pi);
		}

		@Override
		protected void onPostExecute(Void result)
		{
			super.onPostExecute(result);

			deleteWipeFiles();
			// Errors from dismissing the dialog are swallowed so the result popup below still
			// appears.
			try
			{
				/*
				 * Now dismiss the wait dialog.
				 */
				pd.dismiss();
			}
			catch (Throwable t)
			{
			}

			if (finishState == FINISH_STATE_OK)
			{
				Tools.popupMessage(context, context.getResources().getString(R.string.wipe_complete_title), null, 0, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						if ( mInterstitialAd.isLoaded() )
						{
							mInterstitialAd.show();
						}
						else
						{
							((Activity) context).finish();
						}
					}
				});
				if (!isVisible())
				{
					Tools.doNotify(getApplicationContext(), context.getResources().getString(R.string.wipe_complete_title), R.drawable.ic_wipe_small);
				}
			}
			else
			{
				Tools.popupMessage(context, errText, errDetail, R.drawable.ic_clip_alert_large, new DialogInterface.OnClickListener()
				{

					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						if ( mInterstitialAd.isLoaded() )
						{
							mInterstitialAd.show();
						}
						else
						{
							((Activity) context).finish();
						}
					}
				});
				if (!isVisible())
				{
					Tools.doNotify(getApplicationContext(), errText + " : " + errDetail, R.drawable.ic_wipe_small);
				}
			}

		}

		/**
		 * Writes the wipe file from the worker thread and only records the outcome; all dialogs
		 * are left to the UI-thread callbacks.
		 */
		@Override
		protected Void doInBackground(Context... params)
		{
			String errorFilePath = wipeFilePath;
			try
			{
				f = new File(errorFilePath);
				Tools.wipeFile(f, device.getUsableSpace(), algo, this);
				finishState = FINISH_STATE_OK;
			}
			catch (Throwable t)
			{
				Log.e("Shredder", "Error writing wipe file " + errorFilePath, t);
				// A full device means the wipe has reached its end.
				if (Tools.isDeviceFull(t))
				{
					// A full device counts as success, since filling free space is the goal.
					finishState = FINISH_STATE_OK;
				}
				else
				{
					finishState = FINISH_STATE_ERROR;
					errText = getResources().getString(R.string.wipe_err_write);
					errDetail = errorFilePath + ": " + t.getMessage();
				}
			}
			return null;
		}

	}

	/**
	 * Fills the progress dialog. The total is usable space times the method's pass count: 2 GB
	 * with 3 passes gives 6 GB, and 1.5 GB written shows 25 percent.
	 */
	public void updateProgressDialog(ProgressInfo... values)
	{
		int bytesPerSecond = values[0].getBytesPerSecond();
		long progressVal = values[0].getTotalBytesWritten();
		long totalSize = ((device.getUsableSpace()) * Tools.getAlgoIterations(algo));

		BigDecimal p = Tools.percentValue(totalSize, progressVal);
		String progressText1 = String.format(getResources().getString(R.string.wipe_progress_message1), Tools.sizeInfo(progressVal), Tools.sizeInfo(totalSize));
		String progressText2 = String.format(getResources().getString(R.string.wipe_progress_message2), values[0].getIteration(), Tools.getAlgoIterations(algo));

		pd.getTitle().setText(progressText1);
		pd.getSubTitle().setText(progressText2);
		pd.getProgressBar().setProgress(p.intValue());

		// Set the speed.
		pd.getFooterRight().setText(Tools.sizeInfo(bytesPerSecond) + "/s");

		// Work out the ETA.
		if (bytesPerSecond > 0)
		{
			// Remaining bytes divided by speed gives whole seconds: 100,000,000 bytes left at
			// 2,000,000 bytes per second is 50. At zero speed the previous ETA text stays.
			int timeLeft = (int) (Math.floor((totalSize * 1.0) - (progressVal * 1.0)) / bytesPerSecond);
			String eta = Tools.timeInfo(timeLeft);
			pd.getFooterLeft().setText(eta);
		}
	}

	public void wipe(String filePath)
	{
		Tools.sendGAEvent(this, "ui_action", "button_press", "wipe_start", device.getUsableSpace());
		// Resets the shared flag that an earlier cancel may have left set.
		Tools.setCancelled(false);

		pd = new ShredderProgressDialog(this);
		final Activity activity = this;

		String str = String.format(getResources().getString(R.string.wipe_progress_title), device.getName());
		pd.setTitle(str);
		Button cancelButton = (Button) pd.findViewById(R.id.buttonProgressCancel);
		cancelButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Tools.confirmDialog(activity, 0, getResources().getString(R.string.wipe_cancel_wipe_title), null,
							  getResources().getString(R.string.action_yes), new DialogInterface.OnClickListener()
							  {
				
								  @Override
								  public void onClick(DialogInterface dialog, int which)
								  {
									  Tools.sendGAEvent(activity, "ui_action", "button_press", "wipe_cancel", null);
									  // Cancelling the dialog calls AsyncWiper.onCancel, which is
									  // registered as its cancel listener below.
									  pd.cancel();
								  }
				
							  },
							  getResources().getString(R.string.action_no), new DialogInterface.OnClickListener()
							  {
				
								  @Override
								  public void onClick(DialogInterface dialog, int which)
								  {
									  // Choosing No shows the progress dialog again and the wipe
									  // goes on.
									  pd.show();
								  }
				
							  }, false);
			}
		});

		AsyncWiper aw = new AsyncWiper(filePath, this);
		// Registered before the dialog is shown, so a cancel at any point reaches the task.
		pd.setOnCancelListener(aw);
		pd.show();

		// Initial progress.
		ProgressInfo pi = new ProgressInfo();
		pi.setIteration(1);
		pi.setTotalBytesWritten(0);
		// Fills the dialog with zero progress on pass 1 before the first background update
		// arrives.
		updateProgressDialog(pi);

		aw.execute(this);
	}

	/**
	 * Probes for write access by writing and deleting one byte, first under the app's data
	 * directory on the device and then at its root. The first path that works is used for the
	 * wipe.
	 */
	public void wipeClicked(View v)
	{
		boolean writePermission = false;

		String filePath = device.getPath() + "/Android/data/com.jallarix.android.androshredder/files/AndroShredder.wipefile";
		File parent = null;

		try
		{
			// Try #1 with an Android/data/com.jallarix.android.androshredder
			// /files directory
			File fullPath = new File(filePath);
			parent = fullPath.getParentFile();
			if (parent != null)
				parent.mkdirs();
			// The probe file is deleted in the finally block, and any exception leaves
			// writePermission false so the next option is tried.
			FileOutputStream fos = new FileOutputStream(fullPath);
			try {
				fos.write(0);
			} finally {
				fos.close();
				fullPath.delete();
			}
			writePermission = true;
		}
		catch (Throwable t)
		{
		}

		if (!writePermission)
		{
			try
			{
				// Try #2 on the device root with a file of AndroShredder.wipefile
				filePath = device.getPath() + File.separator + "AndroShredder.wipefile";
				File fullPath = new File(filePath);
				FileOutputStream fos = new FileOutputStream(fullPath);
				try {
					fos.write(0);
				} finally {
					fos.close();
					fullPath.delete();
				}
				writePermission = true;
			}
			catch (Throwable t)
			{
			}
		}

		if (writePermission)
		{
			String body = getResources().getString(R.string.wipe_start_text);
			String title = String.format(getResources().getString(R.string.wipe_start_title), Tools.sizeInfo(device.getUsableSpace()), device.getName());

			// Final copy so the dialog listener can use whichever path passed the probe.
			final String thePath = filePath;
			Tools.confirmDialog(this, R.drawable.ic_wipe_small, title, body, getResources().getString(R.string.action_ok), new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					wipe(thePath);
				}
			}, getResources().getString(R.string.action_cancel), null, false);
		}
		else
		{
			// Shown when neither location accepts a write, so no wipe starts.
			Tools.popupMessage(v.getContext(), getResources().getString(R.string.wipe_err_write), getResources().getString(R.string.app_error_no_write_permission), android.R.drawable.ic_dialog_alert);
		}
	}

	/**
	 * Set up the {@link android.app.ActionBar}.
	 */
	private void setupActionBar()
	{
		getActionBar().setDisplayHomeAsUpEnabled(true);
	}

	/**
	 * The home button navigates up to the parent activity; other items go to the base class.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
		case android.R.id.home:
			NavUtils.navigateUpFromSameTask(this);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
