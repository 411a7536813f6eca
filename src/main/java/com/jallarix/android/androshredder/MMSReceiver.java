package com.jallarix.android.androshredder;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Empty broadcast receiver for incoming MMS messages; it does nothing.
 */
public class MMSReceiver extends BroadcastReceiver {

    /**
     * Every delivered broadcast is accepted and dropped without doing any work.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
    }

}
