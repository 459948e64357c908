/*
 * Loads the preferences response and wraps the raw JSON in a MoPreference for the current device.
 */
package com.dradarel.guard2me.model;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.dradarel.guard2me.core.Helper;
import com.dradarel.guard2me.core.HttpWorker;

public class LoPreferenceList extends HttpLoader<MoPreference> {

	public LoPreferenceList(FragmentActivity activityContext, LoaderType loaderType, Bundle args, String progressCallbackName, Bundle progressCallbackArgs) {
		super(activityContext, loaderType, args, progressCallbackName, progressCallbackArgs);
	}

	@Override
	protected MoPreference handleHttpRequest(HttpWorker httpWorker)
			throws MoException.HttpException, MoException.ConnectionException {
		String json = httpWorker.performHttpRequest();
		// MoPreference gets the unparsed JSON along with the id from Helper.getDeviceId, not a
		// device named in the request arguments.
		return new MoPreference(json, Helper.getDeviceId());		
	}

	/**
	 * Puts the given preference in place of the loaded result.
	 */
	public void setPreference(MoPreference pref) {
		resultObject = pref;
	}

}
