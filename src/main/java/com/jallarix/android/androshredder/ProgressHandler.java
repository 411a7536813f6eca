/*
 * Callback interface through which a ProgressInfo is handed to a listener.
 */
package com.jallarix.android.androshredder;

public interface ProgressHandler {
    void progress(ProgressInfo info);
}
