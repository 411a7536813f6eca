/*
 * Checks what MainActivity shows at first start and how the app is declared for the default SMS
 * app role. The first test starts the activity with its services bound and checks the storage
 * permission request, the five tabs with Info selected, and the internal storage row sized from
 * AppHost's StatFs figures. The second test queries the package manager for the SMS and MMS
 * receivers, the respond-via-message service and the compose activities, then opens the app
 * through an smsto compose intent.
 */
package com.jallarix.android.androshredder;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.Telephony;
import android.telephony.TelephonyManager;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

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

        // A first start asks for the storage write permission before anything else is done.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        TabLayout tabs = activity.findViewById(R.id.tabs);
        assertEquals(5, tabs.getTabCount());
        assertEquals(activity.getString(R.string.tab_schedule), tabs.getTabAt(MainActivity.TAB_SCHEDULE).getText().toString());
        // With no other intent, the Info tab is the one selected.
        assertEquals(MainActivity.TAB_INFO, tabs.getSelectedTabPosition());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.info_info_group).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.info_about_group).getVisibility());

        ViewGroup rows = activity.findViewById(R.id.wipe_linearLayout);
        TextView name = rows.getChildAt(0).findViewById(R.id.deviceInfoLabel1);
        assertEquals(activity.getString(R.string.wipe_internalStorage), name.getText().toString());
        TextView sizes = rows.getChildAt(0).findViewById(R.id.deviceInfoLabel2);
        // AppHost gives every wipe storage 4096 blocks; with the 4096-byte block size the test
        // assumes, the row shows 4096 × 4096 bytes, which is 16 MiB.
        assertTrue(sizes.getText().toString().contains(Tools.sizeInfo(AppHost.TOTAL_BLOCKS * 4096L)));
    }

    @Test
    public void smsRoleComponentsAreDeclaredAndComposeOpensTheApp() throws Exception {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        // Each SMS role component must resolve to exactly one entry: the SMS deliver receiver, the
        // MMS WAP push receiver and, below, the respond-via-message service.
        assertEquals(1, pm.queryBroadcastReceivers(new Intent(Telephony.Sms.Intents.SMS_DELIVER_ACTION), 0).size());
        assertEquals(1, pm.queryBroadcastReceivers(new Intent(Telephony.Sms.Intents.WAP_PUSH_DELIVER_ACTION).setType("application/vnd.wap.mms-message"), 0).size());
        assertEquals(1, pm.queryIntentServices(new Intent(TelephonyManager.ACTION_RESPOND_VIA_MESSAGE, Uri.parse("smsto:1")), 0).size());
        for (String to : new String[]{"sms:1", "smsto:1", "mms:1", "mmsto:1"}) {
            List<ResolveInfo> compose = pm.queryIntentActivities(new Intent(Intent.ACTION_SENDTO, Uri.parse(to)), 0);
            // For each of the four compose schemes, MainActivity is the first activity that
            // resolves.
            assertEquals(MainActivity.class.getName(), compose.get(0).activityInfo.name);
        }
        // The host is built only now because the manifest queries above need no bound services.
        AppHost host = new AppHost();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:1"))).setup().get();
        host.waitFor(activity::allServicesAttached);
        // Opened through a compose intent, the app still lands on the Info tab.
        assertEquals(MainActivity.TAB_INFO, ((TabLayout) activity.findViewById(R.id.tabs)).getSelectedTabPosition());
    }
}
