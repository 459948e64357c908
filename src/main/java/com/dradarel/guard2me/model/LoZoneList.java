/*
 * Loads the zones of one device and then keeps that list as editable state. handleHttpRequest
 * reads the entry for the kDeviceId argument, lists only zones of type 1 and tracks the highest
 * zone number seen. After the load, the select, add, edit and delete methods change resultObject
 * in place, and addZone keeps maxSequenceNr current.
 */
package com.dradarel.guard2me.model;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.dradarel.guard2me.core.HttpWorker;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class LoZoneList extends HttpLoader<List<MoZone>> {

	public static final String kDeviceId = "kDeviceId";
	/**
	 * Highest zone number seen over this loader's lifetime, starting at 0. It counts zones of
	 * every type, not only listed ones.
	 */
	private int maxSequenceNr = 0;

	public LoZoneList(FragmentActivity activityContext, LoaderType loaderType, Bundle args, String progressCallbackName, Bundle progressCallbackArgs) {
		super(activityContext, loaderType, args, progressCallbackName, progressCallbackArgs);
	}

	@Override
	protected List<MoZone> handleHttpRequest(HttpWorker httpWorker)
			throws MoException.HttpException, MoException.ConnectionException {

		List<MoZone> zones = new ArrayList<MoZone>();
		String json = httpWorker.performHttpRequest();

		try {
			JSONObject jZonesContainer = new JSONObject(json);

			Iterator<?> devIterator = jZonesContainer.keys();
			while (devIterator.hasNext()) {
				String devId = (String) devIterator.next();

				// Device ids are compared ignoring case.
				if ( !devId.equalsIgnoreCase(args.getString(kDeviceId)) )
					continue;
				// only the first matching deviceId is read

				Object jZonesOrString = jZonesContainer.get(devId);

				// A value that is not an object adds no zones, but the loop still ends at the
				// break.
				if ( jZonesOrString instanceof JSONObject ) {
					JSONObject jZones = (JSONObject) jZonesOrString;
					Iterator<?> zoneIterator = jZones.keys();
					while (zoneIterator.hasNext()){
						String sZoneSequenceNr = (String) zoneIterator.next();
						int zoneSequenceNr = Integer.valueOf(sZoneSequenceNr);
						// For keys "3" (type 1) and "5" (type 2), the list holds zone 3 and
						// maxSequenceNr becomes 5, so numbers are not reused for unlisted zones.
						if (zoneSequenceNr > maxSequenceNr)
							maxSequenceNr = zoneSequenceNr;
						JSONObject jZone = jZones.getJSONObject(String.valueOf(zoneSequenceNr));
						int zoneShape = jZone.getInt("type");

						if ( zoneShape != 1 ) {
							// only zones of type 1 are listed
							continue;
						}
						zones.add(new MoZone(zoneSequenceNr, jZone));
					}
				}
				break;
			}
		}
		catch (JSONException e) {
			e.printStackTrace();
		}

		return zones;
	}

	/**
	 * Exactly one zone ends up selected; position must be a valid index into the loaded list.
	 */
	public void setSelectedZone (int position) {
		for (MoZone z : resultObject ) {
			z.setSelected(false);
		}
		resultObject.get(position).setSelected(true);
	}

	public int getMaxSequenceNr() {
		return maxSequenceNr;
	}

	/**
	 * For example, with a max of 5, adding zone 8 raises it to 8, and adding zone 2 leaves it at
	 * 5.
	 */
	public void addZone(MoZone zone) {
		resultObject.add(zone);		
		maxSequenceNr = Math.max(maxSequenceNr, zone.getSequenceNr());
	}

	/**
	 * Finds the first zone equal under MoZone.equals and replaces it at the same index, so the
	 * list order is kept.
	 */
	public void editZone(MoZone zone) {
		int location = -1;
		for (int i=0; i<resultObject.size(); i++) {
			MoZone cZone = resultObject.get(i);
			if ( cZone.equals(zone) ) {
				location = i;
				break;
			}
		}
		resultObject.set(location, zone);		
	}

	/**
	 * Removes only the first equal zone; if none matches, the list is unchanged.
	 */
	public void deleteZone(MoZone zone) {
		for (Iterator<MoZone> iterator = resultObject.iterator(); iterator.hasNext();) {
			MoZone cZone = iterator.next();
			if ( cZone.equals(zone) ) {
				iterator.remove();
				break;
			}
		}
	}
}
