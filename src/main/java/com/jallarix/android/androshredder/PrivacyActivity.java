/*
 * Shows a screen whose web view, once the activity is created, loads the address kept in the
 * urlPrivacy string resource, so the page follows the resources rather than the code.
 */
package com.jallarix.android.androshredder;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.webkit.WebView;

public class PrivacyActivity extends FragmentActivity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy);
        WebView wv=(WebView) findViewById(R.id.privacy_web_view);
        wv.loadUrl(getResources().getString(R.string.urlPrivacy));
    }

}
