/*
 * Service that can be started but not bound: onBind returns null, so clients calling bindService
 * receive no binder.
 */
package com.jallarix.android.androshredder;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;

/**
 * SMS service without binding support.
 */
public class SMSService extends Service {

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
