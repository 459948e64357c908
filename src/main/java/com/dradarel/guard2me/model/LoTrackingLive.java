/*
 * Loads the current tracking positions. The response is a top-level JSON array, and each element
 * becomes a TRACKING_LIVE MoLocation.
 */
package com.dradarel.guard2me.model;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.dradarel.guard2me.core.HttpWorker;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoTrackingLive extends HttpLoader<Set<MoLocation>> {

	public LoTrackingLive(FragmentActivity activityContext, LoaderType loaderType, Bundle args, String progressCallbackName, Bundle progressCallbackArgs) {
		super(activityContext, loaderType, args, progressCallbackName, progressCallbackArgs);
	}

	@Override
	protected Set<MoLocation> handleHttpRequest(HttpWorker httpWorker)
			throws MoException.HttpException, MoException.ConnectionException {
		// A HashSet, so locations equal under MoLocation.equals are kept once and the order is not
		// kept.
		Set<MoLocation> locations = new HashSet<MoLocation>();
		try {
			String json = httpWorker.performHttpRequest();
			JSONArray jLocations = new JSONArray(json);
			for (int i = 0; i < jLocations.length(); i++) {
				JSONObject jLocation = jLocations.getJSONObject(i);
				MoLocation location = MoLocation.newInstance(jLocation, MoLocation.LocationType.TRACKING_LIVE);

				locations.add(location);
			}
		}
		catch(JSONException e) {
			e.printStackTrace();
		}
		
		return locations;
	}
}
