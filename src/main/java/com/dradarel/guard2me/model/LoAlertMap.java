/*
 * Fetches the same alert payload as LoAlertList and picks out the single alert whose id matches
 * the kLocationId argument.
 */
package com.dradarel.guard2me.model;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.dradarel.guard2me.core.HttpWorker;

import java.util.Iterator;
import java.util.List;

public class LoAlertMap extends HttpLoader<MoLocation> {

	public static final String kLocationId = "kLocationId";
	
	public LoAlertMap(FragmentActivity activityContext, LoaderType loaderType, Bundle args, String progressCallbackName, Bundle progressCallbackArgs) {
		super(activityContext, loaderType, args, progressCallbackName, progressCallbackArgs);
	}

	@Override
	protected MoLocation handleHttpRequest(HttpWorker httpWorker)
			throws MoException.HttpException, MoException.ConnectionException {
		String json = httpWorker.performHttpRequest();
		
		// If kLocationId is absent, Bundle.getInt returns 0, so the search looks for id 0.
		int locationId = args.getInt(kLocationId);
		List<MoLocation> alerts = LoAlertList.parseAlertsJson(json);
		for (Iterator<MoLocation> iterator = alerts.iterator(); iterator.hasNext();) {
			MoLocation alert = iterator.next();
			if (alert.getId() == locationId) {
				return alert;
			}	
		}
		// Null when no alert has the requested id, including when the JSON could not be parsed.
		return null;		
	}

	/**
	 * Lets the caller put a location in place of the loaded result.
	 */
	public void setLocation(MoLocation location) {
		this.resultObject = location;
	}

	
}
