/*
 * Common base for the MainActivity tab fragments: it tracks whether the fragment is attached and,
 * on every resume, redraws the subclass UI through updateUI and restarts the activity's progress
 * updater with no delay. onCreateView assigns the activity field that onResume then relies on.
 */
package com.jallarix.android.androshredder;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Base class of the tab fragments shown by MainActivity.
 */
public abstract class BaseFragment extends Fragment {
    protected MainActivity activity = (MainActivity) getActivity();
    protected boolean attachedToActivity = false;


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        attachedToActivity = true;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        attachedToActivity = false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Get the curent activity context
        activity = (MainActivity) getActivity();
        return null;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        updateUI();
        activity.triggerProgressUpdater(0);
    }


    public boolean isAttachedToActivity() {
        return attachedToActivity;
    }

    abstract void updateUI();

}
