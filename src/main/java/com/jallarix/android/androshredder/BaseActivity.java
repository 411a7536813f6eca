package com.jallarix.android.androshredder;

import android.support.v4.app.FragmentActivity;

/**
 * Base class of the earlier-version screens; tells whether the screen is on view.
 */
public class BaseActivity extends FragmentActivity {
    private boolean visible = false;

    @Override
    protected void onResume() {
        super.onResume();
        visible = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        visible = false;
    }

    /**
     * True between onResume and onPause.
     */
    public boolean isVisible() {
        return visible;
    }
}
