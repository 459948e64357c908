/*
 * Loads past tracking positions. Unlike the live loader, it reads an object whose "posdata_values"
 * array holds the points, and each point becomes a TRACKING_PAST MoLocation.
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

public class LoTrackingPast extends HttpLoader<Set<MoLocation>> {

	public LoTrackingPast(FragmentActivity activityContext, LoaderType loaderType, Bundle args, String progressCallbackName, Bundle progressCallbackArgs) {
		super(activityContext, loaderType, args, progressCallbackName, progressCallbackArgs);
	}

	@Override
	protected Set<MoLocation> handleHttpRequest(HttpWorker httpWorker)
			throws MoException.HttpException, MoException.ConnectionException {
		Set<MoLocation> locations = new HashSet<MoLocation>();
		
		// Called outside the try, so request failures propagate as declared, while JSON errors
		// below give back a partial or empty set.
		String json = httpWorker.performHttpRequest();
		
		try {
			JSONObject jLocationContainer = new JSONObject(json);
			JSONArray jLocations = jLocationContainer.getJSONArray("posdata_values");
			for (int i = 0; i < jLocations.length(); i++) {
				JSONObject jLocation = jLocations.getJSONObject(i);
				MoLocation location = MoLocation.newInstance(jLocation, MoLocation.LocationType.TRACKING_PAST);

				locations.add(location);
			}
		}
		catch(JSONException e) {
			e.printStackTrace();
		}
		
		return locations;
	}
}
