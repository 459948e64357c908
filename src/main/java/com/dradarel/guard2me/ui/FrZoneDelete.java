/*
 * Runs one zone deletion request as a retained dialog fragment and reports the outcome to the zone
 * list fragment. newInstance attaches the caller's bundle, which must hold the zone under kZone.
 * onActivityCreated starts the loader, and onCreateLoader builds the request path from the device
 * id and the zone's sequence number. onLoadFinished passes either the zone or the loader's
 * exception to the fragment tagged "tZoneList", then dismisses itself. A cancel from the progress
 * dialog stops and destroys the same loader and dismisses with no result.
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
import com.dradarel.guard2me.model.MoZone;

public class FrZoneDelete extends DialogFragment implements
		LoaderManager.LoaderCallbacks<String>, FrDialogProgress.IProgressCallback {
	// ////////////////////////////////////////////////////////////////////////////////////////////////
	// //////////////////////////////////// VARIABLES /////////////////////////////////////////
	// ////////////////////////////////////////////////////////////////////////////////////////////////

	public static final String kZone = "kZone";
	/**
	 * Passed to LoString as its tag.
	 */
	public static final String tZoneDelete = "tZoneDelete";

	// ////////////////////////////////////////////////////////////////////////////////////////////////
	// ////////////////////////////////////// INTERFACE ///////////////////////////////////////////
	// ////////////////////////////////////////////////////////////////////////////////////////////////

	static FrZoneDelete newInstance(Bundle extras) {
		// The bundle becomes the arguments as given, so it must carry a MoZone under kZone; both
		// onCreateLoader and onLoadFinished cast it back from getArguments().
		FrZoneDelete fragment = new FrZoneDelete();
		fragment.setArguments(extras);
		return fragment;
	}

	// ///////////////////////////////////////////////////////////////////////////////////////////////
	// //////////////////////////////////// OVERRIDES /////////////////////////////////////////
	// ///////////////////////////////////////////////////////////////////////////////////////////////

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		setHasOptionsMenu(false);
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// keep fragment on rotation
		setRetainInstance(true);
		Bundle extras = new Bundle();
		// The loader receives this bundle in onCreateLoader, which also adds "kUrl" to it.
		extras.putBoolean("kLaunchRequired", true);
		// initLoader reuses a loader already registered under id 62, so a recreated activity does
		// not send the delete twice.
		getLoaderManager().initLoader(Helper.idLoaderZoneDelete, extras, this);
	}

	@Override
	public void onProgressCancel(Bundle extras) {
		Loader<String> loader = getLoaderManager().getLoader(Helper.idLoaderZoneDelete);
		((LoString) loader).cancelLoading();
		// Destroying the loader after cancelling it means a later initLoader with the same id
		// builds a fresh loader instead of returning the cancelled one.
		getLoaderManager().destroyLoader(Helper.idLoaderZoneDelete);
		dismissAllowingStateLoss();
	}

	@Override
	public Loader<String> onCreateLoader(int id, Bundle extras) {
		MoZone zone = (MoZone) getArguments().get(kZone);
		// For sequence number 7 the path is "watchiemanager/safezone/", then the device id, then
		// "/7".
		extras.putString("kUrl",
				"watchiemanager/safezone/" + Helper.getDeviceId() + "/" + zone.getSequenceNr());

		return new LoString(getActivity(), HttpLoader.LoaderType.ZONE_DELETE, extras,
				tZoneDelete, null);
	}

	@Override
	public void onLoadFinished(Loader<String> loader, String jsonResponse) {
		FrZoneList frZoneList = (FrZoneList) getFragmentManager().findFragmentByTag(
				"tZoneList");

		// A null response marks a failed request, and LoString keeps the cause.
		if (jsonResponse == null) {
			Exception ex = ((LoString) loader).getException();
			
			frZoneList.onZoneDeleteFailure(ex);
		} else {
			MoZone zone = (MoZone) getArguments().get(kZone);
			frZoneList.onZoneDeleteSuccess(zone);
		}

		// Dismissal runs in both branches, and the state-loss variant still works if the load ends
		// after the activity has saved its state.
		dismissAllowingStateLoss();
	}

	@Override
	public void onLoaderReset(Loader<String> loader) {
		// Do nothing
	}
}
