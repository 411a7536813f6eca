/*
 * Starts MainActivity on a fixed 360 × 640 dp xhdpi screen with native graphics and reports what
 * the first screen shows. It prints the tab titles with the selected one in brackets, the visible
 * texts of the info group, and one "label: value" line for each row of the wipe storage list. It
 * then draws the window's decor view into a bitmap and writes it as a PNG. It asserts nothing.
 */
package com.jallarix.android.androshredder;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app: MainActivity on Robolectric, the host. Run with {@code mvn -B test -Dtest=StartApp};
 * it prints what the first screen shows and saves a screenshot to target/start-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        AppHost host = new AppHost();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        // Waits until the activity reports allServicesAttached, so the info texts and storage rows
        // have been filled in before they are read.
        host.waitFor(activity::allServicesAttached);
        host.waitFor(() -> true);

        TabLayout tabs = activity.findViewById(R.id.tabs);
        StringBuilder out = new StringBuilder("Tabs:");
        for (int i = 0; i < tabs.getTabCount(); i++) {
            // The selected tab is wrapped in brackets, for example "Tabs: Info [Shred] Wipe".
            out.append(i == tabs.getSelectedTabPosition() ? " [" : " ").append(tabs.getTabAt(i).getText())
                    .append(i == tabs.getSelectedTabPosition() ? "]" : "");
        }
        out.append("\nInfo tab:\n");
        texts(activity.findViewById(R.id.info_info_group), out);
        out.append("Wipe tab storages:\n");
        ViewGroup rows = activity.findViewById(R.id.wipe_linearLayout);
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            // Each storage row shows its two labels as name and value.
            out.append("  ").append(((TextView) row.findViewById(R.id.deviceInfoLabel1)).getText())
                    .append(": ").append(((TextView) row.findViewById(R.id.deviceInfoLabel2)).getText()).append('\n');
        }
        System.out.println(out);

        View root = activity.getWindow().getDecorView();
        // The bitmap takes the laid-out size of the decor view, so the whole window is captured.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The relative path resolves against the working directory, which is the module folder
        // when run through Maven.
        File png = new File("target/start-screen.png");
        try (FileOutputStream stream = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }

    private static void texts(View view, StringBuilder out) {
        // A hidden view is skipped together with all its children.
        if (view.getVisibility() != View.VISIBLE) return;
        // Buttons extend TextView, so their captions are printed too. The TextView check must come
        // before the ViewGroup check.
        if (view instanceof TextView) {
            out.append("  ").append(((TextView) view).getText()).append('\n');
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
        }
    }
}
