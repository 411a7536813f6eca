/*
 * Wraps layout_progress in a dialog that cannot be dismissed with the back button. It starts in a
 * blank "initialising" state and exposes its title, subtitle, footers and bar so a caller can
 * update them during a long-running task.
 */
package com.jallarix.android.androshredder;

import android.app.Dialog;
import android.content.Context;
import android.widget.ProgressBar;
import android.widget.TextView;

public class ShredderProgressDialog extends Dialog
	{
	/**
	 * Initialize the standard fields of the progress dialog.
	 *
	 * @param context will be the parent of the dialog.
	 */
	public ShredderProgressDialog(Context context)
		{
		super(context);
		setContentView(R.layout.layout_progress);
		// With this set, the dialog closes only through code such as dismiss or cancel, for
		// example from the cancel button's confirmation.
		setCancelable(false);
		this.getTitle().setText(R.string.wipe_progress_init);
		this.getSubTitle().setText("");
		this.getProgressBar().setMax(100);
		this.getProgressBar().setProgress(0);

		this.getFooterLeft().setText("");
		this.getFooterCenter().setText("");
		this.getFooterRight().setText("");
		}
	
	/**
	 * Each getter calls findViewById on every use, which works because the constructor has already
	 * set the content view.
	 */
	public TextView getTitle()
		{
		return (TextView) this.findViewById(R.id.progressTitle);
		}
	
	public TextView getFooterLeft()
		{
		return (TextView) this.findViewById(R.id.footerLeft);
		}
	
	public TextView getFooterCenter()
		{
		return (TextView) this.findViewById(R.id.footerCenter);
		}
	
	public TextView getFooterRight()
		{
		return (TextView) this.findViewById(R.id.footerRight);
		}
	
	public TextView getSubTitle()
		{
		return (TextView) this.findViewById(R.id.progressSubtitle);
		}
	
	public ProgressBar getProgressBar()
		{
		return (ProgressBar) this.findViewById(R.id.progressBar);
		}
	
	}
