/*
 * Lists the device's storage locations, plus the SMS store when it can be counted, as rows that
 * open a wiping screen. Locations that report the same total and free space are merged. A tap on a
 * row passes that row's DeviceInfo to either the SMS wiping activity or the method selection
 * activity, depending on whether its path is SMS_URI. The screen also loads an ad into its ad
 * view.
 */
package com.jallarix.android.androshredder;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.udojava.androfilepicker.DeviceInfo;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

public class WipeActivity extends BaseActivity
	{
	List<DeviceInfo> devices = new ArrayList<DeviceInfo>();
	
	/**
	 * Acts as the path of the SMS entry; the adapter and the click handler identify that entry by
	 * comparing paths to it case-insensitively.
	 */
	public static String SMS_URI = "content://sms/";
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
		{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_wipe);
		setupActionBar();
		
		this.devices = DeviceInfo.getDevices();
		// remove duplicates
		List<DeviceInfo> cleanedDevices = new ArrayList<DeviceInfo>();
		// The first device seen with a given total and free space is kept, and later matches are
		// dropped.
		for (DeviceInfo device : this.devices)
			{
			if (!isAlreadyInList(device, cleanedDevices))
				{
				cleanedDevices.add(device);
				}
			}
		this.devices = cleanedDevices;

		int numSMS = SMSHelper.countMessages(this, SMS_URI);
		// A negative count means no SMS row is added; zero still adds one.
		if (numSMS >= 0)
			{
			Log.d("Shredder", "Found " + numSMS + " entries");
			// The message count fills the numeric fields; the SMS row later reads it back through
			// getTotalSpace.
			DeviceInfo sms = new DeviceInfo(SMS_URI, numSMS, numSMS, numSMS, false, false);
			devices.add(sms);
			}
		ListView lv = (ListView) findViewById(R.id.deviceList);
		lv.setAdapter(new DeviceAdapter(this, devices));

		lv.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
				{
				// position indexes the same list the adapter was built on, so the tapped row and
				// the device match.
				DeviceInfo device = devices.get(position);
				Intent intent;
				if (device.getPath().equalsIgnoreCase(SMS_URI)) // SMS
					{
					intent = new Intent(WipeActivity.this, WipeSmsActivity.class);
					} else
					{
					intent = new Intent(WipeActivity.this, SelectMethodActivity.class);
					}
				// The chosen DeviceInfo travels to the next activity as an extra under this key.
				intent.putExtra("com.jallarix.android.androshredder.extra.DeviceInfo", device);
				WipeActivity.this.startActivity(intent);
				}
		
		});

		AdView adView = (AdView) this.findViewById(R.id.wipeAd);
		AdRequest adRequest = new AdRequest.Builder().build();
		adView.loadAd(adRequest);
		}
	
	/**
	 * Guess check whether a device with the same total and free space is already in the list.
	 */
	private boolean isAlreadyInList(DeviceInfo device, List<DeviceInfo> cleanedDevices)
		{
		// Paths are not compared, so two different mounts such as /sdcard and /storage/emulated/0,
		// with equal totals and equal free space, count as one device.
		boolean result=false;
		for (DeviceInfo other: cleanedDevices){
			if (device.getTotalSpace()==other.getTotalSpace() && device.getFreeSpace() == other.getFreeSpace()) {
				result = true;
				break;
				}
			}
		return result;
		}
	
	/**
	 * Set up the {@link android.app.ActionBar}.
	 */
	private void setupActionBar()
		{
		getActionBar().setDisplayHomeAsUpEnabled(true);
		}
	
	private class DeviceAdapter extends ArrayAdapter<DeviceInfo>
		{
		
		public DeviceAdapter(Context context, List<DeviceInfo> devices)
			{
			// A layout resource of 0 works here because getView inflates its own row layout.
			super(context, 0, devices);
			}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
			{
			DeviceInfo device = getItem(position);
			LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			Resources res = WipeActivity.this.getResources();
			
			View rowView;
			// SMS rows use their own layout and show the count; all other rows show the path,
			// sizes, percent and a bar.
			if (device.getPath().equalsIgnoreCase(SMS_URI)) // SMS
				{
				rowView = inflater.inflate(R.layout.layout_wipe_row_sms, parent, false);
				
				TextView name = (TextView) rowView.findViewById(R.id.deviceNameSms);
				TextView info = (TextView) rowView.findViewById(R.id.deviceInfoSms);
				name.setText(R.string.wipe_sms_label);
				info.setText(String.format(res.getString(R.string.wipe_sms_info), device.getTotalSpace()));
				
				} else
				{
				rowView = inflater.inflate(R.layout.layout_wipe_row, parent, false);
				
				TextView name = (TextView) rowView.findViewById(R.id.deviceName);
				TextView info = (TextView) rowView.findViewById(R.id.deviceInfo);
				ProgressBar sizeBar = (ProgressBar) rowView.findViewById(R.id.deviceSizeBar);
				
				name.setText(device.getPath());
				BigDecimal percent = Tools.percentValue(device.getTotalSpace(), device.getUsableSpace());
				String percentString = Tools.percentString(percent, 0);
				String text = String.format(res.getString(R.string.wipe_device_info), Tools.sizeInfo(device.getUsableSpace()), Tools.sizeInfo(device.getTotalSpace()), percentString);
				info.setText(text);
				// The bar shows 100 minus the percent rounded up, e.g. 24.3 becomes 25, so the bar
				// is at 75.
				sizeBar.setProgress(100 - percent.setScale(0, RoundingMode.UP).intValue());
				}
			
			return rowView;
			}
		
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
	}
