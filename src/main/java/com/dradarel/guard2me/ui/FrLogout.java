/*
 * Sends a logout request through a loader as soon as the fragment's activity is created, then
 * reports the outcome to the hosting activity, which must be AcMain. The fragment is retained
 * across activity re-creation. It dismisses itself after the result, or after the user backs out
 * of the progress dialog.
 */
package com.dradarel.guard2me.ui;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dradarel.guard2me.core.Helper;
import com.dradarel.guard2me.model.HttpLoader;
import com.dradarel.guard2me.model.LoString;

public class FrLogout extends DialogFragment implements LoaderManager.LoaderCallbacks<String>, FrDialogProgress.IProgressCallback {
    public static final String tLogout = "tLogout";

    static FrLogout newInstance(Bundle args) {
        FrLogout frLogout = new FrLogout();
        frLogout.setArguments(args);
        return frLogout;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        setHasOptionsMenu(false);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override    
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setRetainInstance(true);
        Bundle args = new Bundle();
        args.putBoolean("kLaunchRequired", true); 
        // initLoader reconnects to an existing logout loader with this id rather than starting a
        // second request.
        getLoaderManager().initLoader(Helper.idLoaderLogout, args, this);
    }

    @Override
    public void onProgressCancel(Bundle extras) {
        // After cancelling, destroying the loader means onLoadFinished is not called, so AcMain
        // gets neither the success nor the failure callback.
        Loader<String> loader = getLoaderManager().getLoader(Helper.idLoaderLogout);
        ((LoString) loader).cancelLoading();
        getLoaderManager().destroyLoader(Helper.idLoaderLogout);  
        dismissAllowingStateLoss();
    }

    @Override
    public Loader<String> onCreateLoader(int id, Bundle args) {
        args.putString("kUrl", "track/logout");
        return new LoString(getActivity(), HttpLoader.LoaderType.LOGOUT, args, tLogout, null);
    }

    @Override
    public void onLoadFinished(Loader<String> loader, String result) {
        AcMain acMain = (AcMain) getActivity();
        // A null result is a failure, and the loader's exception is passed on to AcMain.
        if (result == null)
            acMain.onLogoutFailure(((LoString) loader).getException());
        else
            acMain.onLogoutSuccess();
        dismissAllowingStateLoss();
    }

    @Override
    public void onLoaderReset(Loader<String> loader) {
    }
}
