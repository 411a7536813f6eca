/*
 * Renders each FileInfo as a list row with a type icon, the file name, and a line with the
 * last-modified time plus, for files, the size. A checkbox is added when multi-select is on.
 * Checkbox changes write straight into the selected list, which is shared with whoever passed it
 * in; FileInfo's path-based equality lets rows rebuilt later match it. Tapping the icon, or the
 * name of a non-directory, runs ItemPreviewListener, which picks a video, web, image or
 * character-dump preview in a non-cancelable dialog.
 */
package com.udojava.androfilepicker;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import java.io.FileReader;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * FileAdapter for each list item on dialog
 * 
 */
public class FileAdapter extends ArrayAdapter<FileInfo> {

	private boolean multiSelect = true;
	private List<FileInfo> selectedList;
	private List<FileInfo> fileInfos;

	public FileAdapter(View parent, Context context, int textViewResourceId, ArrayList<FileInfo> objects,
			boolean multiSelect, List<FileInfo> selectedList) {
		super(context, textViewResourceId, objects);
		this.multiSelect = multiSelect;
		// A null selection starts empty. Otherwise the caller's list is used as is, so checks made
		// here are visible to the caller.
		this.selectedList = selectedList == null ? new ArrayList<FileInfo>() : selectedList;
		fileInfos = objects;
	}

	/**
	 * Builds a fresh row on every call. Children are placed with RelativeLayout rules that refer
	 * to the fixed IDs, so those IDs must stay distinct within a row.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		final FileInfo fi = getItem(position);

		Context context = getContext();

		// Icon
		RelativeLayout rowView = new RelativeLayout(context);
		ImageView icon = new ImageView(context);
		icon.setId(ID_ICON);

		icon.setImageResource(AndroFilePickerFileTypes.getIconResourceId(fi.getFile()));
		RelativeLayout.LayoutParams relativeParams =
				new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.WRAP_CONTENT,
						RelativeLayout.LayoutParams.WRAP_CONTENT);
		relativeParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		relativeParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		relativeParams.setMargins(5, 5, 0, 5);

		icon.setLayoutParams(relativeParams);
		icon.setOnClickListener(new ItemPreviewListener(fi));
		rowView.addView(icon);

		// Name
		TextView name = new TextView(context);
		name.setId(ID_NAME);
		name.setTextAppearance(context, android.R.style.TextAppearance_Medium);
		name.setText(fi.getFile().getName());
		RelativeLayout.LayoutParams relativeParams2 =
				new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.WRAP_CONTENT,
						RelativeLayout.LayoutParams.WRAP_CONTENT);
		relativeParams2.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		relativeParams2.addRule(RelativeLayout.RIGHT_OF, icon.getId());
		relativeParams2.setMargins(10, 0, 20, 0);
		name.setLayoutParams(relativeParams2);

		rowView.addView(name);
		if (!fi.getFile().isDirectory()) {
			name.setOnClickListener(new ItemPreviewListener(fi));
		}

		// Info
		TextView info = new TextView(context);
		info.setId(ID_INFO);
		info.setTextAppearance(context, android.R.style.TextAppearance_Small);

		DateFormat dateTimeInstance = DateFormat.getDateTimeInstance(
				DateFormat.SHORT, DateFormat.SHORT);

		String strInfo = dateTimeInstance.format(new Date(fi.getFile()
				.lastModified()));
		// Only files get a size, via DeviceInfo.sizeInfo; a 1536-byte file shows its time followed
		// by 1.50 KB.
		if (!fi.getFile().isDirectory())
			strInfo += "   " + DeviceInfo.sizeInfo(fi.getFile().length());
		info.setText(strInfo);

		RelativeLayout.LayoutParams relativeParams3 =
				new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.WRAP_CONTENT,
						RelativeLayout.LayoutParams.WRAP_CONTENT);

		relativeParams3.addRule(RelativeLayout.BELOW, name.getId());
		relativeParams3.addRule(RelativeLayout.RIGHT_OF, icon.getId());
		relativeParams3.setMargins(10, 0,  20,0);

		info.setLayoutParams(relativeParams3);

		rowView.addView(info);

		// Selected
		if (multiSelect) {
			CheckBox selected = new CheckBox(context);
			// Files that cannot be written get a disabled checkbox, which still appears checked if
			// the file is already selected.
			if (!fi.getFile().canWrite())
				selected.setEnabled(false);
			selected.setId(ID_SELECTED);
			selected.setFocusable(false);
			selected.setFocusableInTouchMode(false);
			RelativeLayout.LayoutParams relativeParams4 =
					new RelativeLayout.LayoutParams(
							RelativeLayout.LayoutParams.WRAP_CONTENT,
							RelativeLayout.LayoutParams.WRAP_CONTENT);
			relativeParams4.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			relativeParams4.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

			selected.setLayoutParams(relativeParams4);
			selected.setChecked(selectedList.contains(fi));
			selected
			.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					// Removing first and adding only when checked avoids a second copy on a
					// repeated check; remove matches by path through FileInfo.equals.
					selectedList.remove(fi);
					if (isChecked)
						selectedList.add(fi);
				}

			});
			rowView.addView(selected);
		}

		return rowView;
	}

	public List<FileInfo> getFileInfos() {
		return fileInfos;
	}

	public List<FileInfo> getSelectedList() {
		return selectedList;
	}

	/*****************************************************************************
	 * Definition of Pre View Listener
	 *****************************************************************************/

	class ItemPreviewListener implements View.OnClickListener {

		private FileInfo fi;

		public ItemPreviewListener(FileInfo fi) {
			this.fi = fi;
		}

		/**
		 * Chooses the preview by upper-cased file extension. Video types play in a VideoView, text
		 * and markup types load in a WebView from a file URL, and images are decoded at reduced
		 * size. Anything else shows a dump of its first characters. Any Throwable instead shows
		 * the errPreview message with the exception text in the same dialog.
		 */
		@Override
		public void onClick(View v) {

			System.gc();
			System.gc();
			final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());


			builder.setTitle(fi.getFile().getName());
			builder.setIcon(AndroFilePickerFileTypes.getIconResourceId(fi.getFile()));
			builder.setNeutralButton(R.string.action_close, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int button) {
					dialog.dismiss();
				}
			});
			builder.setCancelable(false);
			final AlertDialog preview = builder.create();
			// Locale.ROOT keeps upper-casing independent of the device language, so .mp4 always
			// becomes .MP4.
			final String fnameU = fi.getFile().getName().toUpperCase(Locale.ROOT);
			try {
				// Check for Video
				if (fnameU.endsWith(".MOV") ||
						fnameU.endsWith(".AVI") ||
						fnameU.endsWith(".MPG") ||
						fnameU.endsWith(".MPEG") ||
						fnameU.endsWith(".WMA") ||
						fnameU.endsWith(".MP4")) {
					VideoView vv = new VideoView(getContext());
					vv.setVideoPath(fi.getFile().getAbsolutePath());
					preview.setView(vv);
					vv.setZOrderOnTop(true);

					vv.start();
					preview.show();
				} else {

					// Check if readable text
					if (fnameU.endsWith(".TXT") ||
							fnameU.endsWith(".TEXT") ||
							fnameU.endsWith(".HTM") ||
							fnameU.endsWith(".HTML") ||
							fnameU.endsWith(".XML") ||
							fnameU.endsWith(".CSV") ||
							fnameU.endsWith(".PROPERTIES")) {

						WebView vv = new WebView(getContext());
						vv.loadUrl("file://" + fi.getFile().getAbsolutePath());
						vv.setWebViewClient(new MyWebViewClient());
						preview.setView(vv);
						preview.show();
					} else {

						boolean isImage = false;

						isImage =
								fnameU.endsWith(".JPG") ||
								fnameU.endsWith(".PNG") ||
								fnameU.endsWith(".GIF") ||
								fnameU.endsWith(".BMP") ||
								fnameU.endsWith(".JPEG");

						// A file without an image extension is still tried as an image when it is
						// under 3*1024*1024 = 3,145,728 bytes. A decode that yields a bitmap with
						// positive width and height counts as an image, and any failure counts as
						// not one.
						if (!isImage) {
							if (fi.getFile().length()<3*1024*1024) {
								try {
									BitmapFactory.Options opts= new BitmapFactory.Options();
									// inSampleSize 4 keeps every fourth pixel in each direction,
									// so a 4000x3000 image decodes as 1000x750, about a sixteenth
									// of the memory.
									opts.inSampleSize=4;
									Bitmap b = BitmapFactory.decodeFile(fi.getFile().getAbsolutePath(), opts);
									isImage = ((b != null) && (b.getWidth() > 0) && (b.getHeight() > 0));
								} catch (Throwable t) {
									isImage = false;
								}
							}
						}
						if (isImage) {
							ImageView iv = new ImageView(getContext());
							BitmapFactory.Options opts = new BitmapFactory.Options();
							opts.inSampleSize = 4;
							// The file is decoded again with the same options for display; the
							// probe bitmap is not reused.
							Bitmap bm = BitmapFactory.decodeFile(fi.getFile().getAbsolutePath(), opts);
							iv.setImageBitmap(bm);
							preview.setView(iv);
							preview.show();
						} else {

							// Reads one chunk of at most 256*16 = 4096 chars with the default
							// charset. An empty file returns -1, so the loop below adds nothing.
							FileReader fr = new FileReader(fi.getFile());
							final char[] data = new char[256 * 16];
							final int size = fr.read(data);
							fr.close();

							// convert to cols of 40 chars max
							StringBuilder sb = new StringBuilder(size + 1000);
							sb.append("<h4>Data</h4>");
							sb.append("<pre>");
							// Any char that is not a letter, digit or space is shown as a dot,
							// which also keeps < and & from acting as HTML. A <br/> follows every
							// 40th char, so 100 chars give lines of 40, 40 and 20.
							for (int i = 0; i < size; i++) {
								final char ch = data[i];
								if (!Character.isLetterOrDigit(ch) && ch!=' ') {
									sb.append(".");
								} else {
									sb.append(ch);
								}
								if ((i + 1) % 40 == 0) {
									sb.append("<br/>");
								}
							}
							sb.append("</pre>");

							WebView wv = new WebView(getContext());
							wv.loadData(sb.toString(), "text/html; charset=UTF-8", null);
							wv.setWebViewClient(new MyWebViewClient());
							preview.setView(wv);
							preview.show();
						}
					}
				}
			} catch (final Throwable t) {
				System.gc();
				System.gc();
				// errPreview is used as a format string, with the exception's toString as its
				// argument.
				final String msg = String.format(v.getResources().getString(R.string.errPreview), t.toString());
				preview.setMessage(msg);
				preview.show();
			}
		}
	}

	// Keep clicked links loading inside the WebView
	private class MyWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			view.loadUrl(url);
			// Returning true marks the URL as handled here after loading it into the same view.
			return true;
		}
	}

	/*****************************************************************************
	 * Render IDs
	 *****************************************************************************/

	public static final int ID_ICON = 1;
	/**
	 * These IDs need only be distinct among one row's children, since the layout rules look them
	 * up among siblings.
	 */
	public static final int ID_NAME = 2;
	public static final int ID_INFO = 3;
	public static final int ID_SELECTED = 4;

}
