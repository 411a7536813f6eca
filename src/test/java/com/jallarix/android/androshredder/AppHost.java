package com.jallarix.android.androshredder;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.TabLayout;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowStatFs;

import java.time.Duration;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part that a device does for the app and Robolectric does not: StatFs figures for the
 * wipe storages, the two services bound and started, and waiting for their threads.
 */
class AppHost {
    /** Available space given to every wipe storage: a wipe writes one 5 MiB block. */
    static final int AVAILABLE_BLOCKS = 256;
    static final int TOTAL_BLOCKS = 4 * 1024;

    final Application app = RuntimeEnvironment.getApplication();
    final ServiceController<WipeStorageService> wipe = Robolectric.buildService(WipeStorageService.class).create();
    final ServiceController<ShredFilesService> shred = Robolectric.buildService(ShredFilesService.class).create();
    private int startId = 0;

    AppHost() {
        for (DeviceInfo di : DeviceInfo.getWipeDevices(app)) {
            ShadowStatFs.registerStats(di.f, TOTAL_BLOCKS, AVAILABLE_BLOCKS, AVAILABLE_BLOCKS);
        }
        ShadowApplication sa = shadowOf(app);
        // As on a device, unbinding (MainActivity.onPause) does not call onServiceDisconnected.
        sa.setUnbindServiceCallsOnServiceDisconnected(false);
        sa.setComponentNameAndServiceForBindServiceForIntent(new Intent(app, WipeStorageService.class),
                new ComponentName(app, WipeStorageService.class), wipe.get().onBind(null));
        sa.setComponentNameAndServiceForBindServiceForIntent(new Intent(app, ShredFilesService.class),
                new ComponentName(app, ShredFilesService.class), shred.get().onBind(null));
    }

    /** Hands each service start the app asked for to the matching service, as the system does. */
    void deliverStartedServices() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // bindService lands in the same list; the app's starts always carry extras.
            if (intent.getExtras() == null) continue;
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> target = name.equals(WipeStorageService.class.getName()) ? wipe : shred;
            target.withIntent(intent).startCommand(0, ++startId);
        }
    }

    /** Starts MainActivity with its services bound and selects the tab, whose container is then shown. */
    MainActivity startOnTab(int tab, int containerId) throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(activity::allServicesAttached);
        ((TabLayout) activity.findViewById(R.id.tabs)).getTabAt(tab).select();
        waitFor(() -> activity.findViewById(containerId) != null);
        return activity;
    }

    /** Runs the main looper and delivers service starts until the condition holds. */
    void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            deliverStartedServices();
            if (condition.call()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            Thread.sleep(20);
        }
    }
}
