package com.jallarix.android.androshredder;

import android.Manifest;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startAsksForStorageAndShowsTabsInfoAndInternalStorage() throws Exception {
        AppHost host = new AppHost();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        host.waitFor(activity::allServicesAttached);

        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        TabLayout tabs = activity.findViewById(R.id.tabs);
        assertEquals(5, tabs.getTabCount());
        assertEquals(activity.getString(R.string.tab_schedule), tabs.getTabAt(MainActivity.TAB_SCHEDULE).getText().toString());
        assertEquals(MainActivity.TAB_INFO, tabs.getSelectedTabPosition());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.info_info_group).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.info_about_group).getVisibility());

        ViewGroup rows = activity.findViewById(R.id.wipe_linearLayout);
        TextView name = rows.getChildAt(0).findViewById(R.id.deviceInfoLabel1);
        assertEquals(activity.getString(R.string.wipe_internalStorage), name.getText().toString());
        TextView sizes = rows.getChildAt(0).findViewById(R.id.deviceInfoLabel2);
        assertTrue(sizes.getText().toString().contains(Tools.sizeInfo(AppHost.TOTAL_BLOCKS * 4096L)));
    }
}
