/*
 * Loads alerts for all devices through the HttpLoader request flow and flattens them into one
 * list. The parsing is static, so LoAlertMap reuses it.
 */
package com.dradarel.guard2me.model;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.dradarel.guard2me.core.HttpWorker;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoAlertList extends HttpLoader<List<MoLocation>> {

	public LoAlertList(FragmentActivity activityContext, LoaderType loaderType, Bundle args, String progressCallbackName, Bundle progressCallbackArgs) {
		super(activityContext, loaderType, args, progressCallbackName, progressCallbackArgs);
	}

	@Override
	protected List<MoLocation> handleHttpRequest(HttpWorker httpWorker)
			throws MoException.HttpException, MoException.ConnectionException {
		String json = httpWorker.performHttpRequest();
		return parseAlertsJson(json);
	}

	/**
	 * Expects an object keyed by device id whose values are arrays of alerts. {"7":[a,b],"9":[c]}
	 * yields three ALERT locations, two tagged "7" and one tagged "9". On a JSONException the loop
	 * stops and returns the alerts parsed so far.
	 */
	protected static List<MoLocation> parseAlertsJson(String json) {
		List<MoLocation> alertList = new ArrayList<MoLocation>();

		try {
			JSONObject jAlerts = new JSONObject(json);

			Iterator<?> keysArrays = jAlerts.keys();

			while ( keysArrays.hasNext() ) {
				String devId = (String) keysArrays.next();
				JSONArray jAlertArray = jAlerts.getJSONArray(devId);
				for (int j=0; j<jAlertArray.length(); j++) {
					JSONObject jAlert = jAlertArray.getJSONObject(j);
					MoLocation alert = MoLocation.newInstance(jAlert, MoLocation.LocationType.ALERT);
					alert.setDeviceId(devId);
					alertList.add(alert);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return alertList;
	}
}
