/*
 * Shows an indeterminate spinner with a loading message while work runs, and lets the back key
 * cancel it by telling a callback fragment, found by tag, to stop. The fragment is retained across
 * activity re-creation. The callback and extras are read from its arguments each time the dialog
 * is built.
 */
package com.dradarel.guard2me.ui;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dradarel.guard2me.R;

public class FrDialogProgress extends DialogFragment {
    /**
     * Told when the user backs out of the progress dialog; receives the extras given to
     * newInstance, or an empty bundle.
     */
    public interface IProgressCallback {
        public void onProgressCancel(Bundle extras);        
    }

    private static final String kCallback = "kCallback";
    private static final String kExtras = "kExtras";

    private IProgressCallback callback;
    private Bundle extras;

    public static FrDialogProgress newInstance(String callbackFragmentTag, Bundle dialogExtras) {
        FrDialogProgress frProgress = new FrDialogProgress();
        Bundle arguments = new Bundle();
        arguments.putString(kCallback, callbackFragmentTag);
        arguments.putBundle(kExtras, dialogExtras);
        frProgress.setArguments(arguments);
        return frProgress;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String callbackFragmentTag = getArguments().getString(kCallback);
        callback = (IProgressCallback) getFragmentManager().findFragmentByTag(callbackFragmentTag);
        extras = getArguments().getBundle(kExtras);
        // A null extras bundle is replaced, so the callback never receives null.
        if (extras == null )
            extras = new Bundle();
                
        ProgressDialog progressDialog;
        // show a progress dialog
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage(getActivity().getString(R.string.LoadingWait));
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(true);
        progressDialog.show();

        return progressDialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keep this fragment instance across re-creation of its activity
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Outside touches are ignored, so the back key is the only way the user can cancel.
        getDialog().setCanceledOnTouchOutside(false);
        getDialog().setOnKeyListener(onBackClickListener);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    private final DialogInterface.OnKeyListener onBackClickListener = new DialogInterface.OnKeyListener() {
        @Override
        public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
            // Only the key release triggers the callback, so one press notifies once rather than
            // on both down and up. Returning false lets the cancelable dialog still handle back
            // and close itself.
            if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_UP))
                callback.onProgressCancel(extras);
            return false;
        }
    };
}
