/*
 * Loads name/value details for a location. The response is an object of objects, each inner entry
 * holding "name" and "value". The entry named title is kept apart and read through getTitle after
 * the load.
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

public class LoLocationInfo extends HttpLoader<List<MoLocation.MoInfo>> {

	private String title;

	public LoLocationInfo(FragmentActivity activityContext, LoaderType loaderType, Bundle args, String progressCallbackName, Bundle progressCallbackArgs) {
		super(activityContext, loaderType, args, progressCallbackName, progressCallbackArgs);
	}

	@Override
	protected List<MoLocation.MoInfo> handleHttpRequest(HttpWorker httpWorker)
			throws MoException.HttpException, MoException.ConnectionException {
		List<MoLocation.MoInfo> infos = new ArrayList<MoLocation.MoInfo>();
		String json = httpWorker.performHttpRequest(); 

		// For example,
		// {"a":{"x":{"name":"Title","value":"Home"},"y":{"name":"Speed","value":"5"}}} sets title
		// to "Home" and returns one MoInfo("Speed","5"). The name check ignores case. On a
		// JSONException the entries parsed so far are returned.
		try {
			JSONObject jContainer = new JSONObject(json);
			Iterator<?> containerKeys = jContainer.keys();

			while (containerKeys.hasNext()) {
				String key1 = (String) containerKeys.next();
				JSONObject jContainer1 = jContainer.getJSONObject(key1);
				Iterator<?> container1Keys = jContainer1.keys();

				while ( container1Keys.hasNext() ) {
					String key2 = (String) container1Keys.next();
					JSONObject jItem = jContainer1.getJSONObject(key2);

					String name = jItem.getString("name");
					if ( name.equalsIgnoreCase("title") ) {
						// If several title entries appear, the last one read wins.
						title = jItem.getString("value");
					} else {
						String value = jItem.getString("value");
						infos.add(new MoLocation.MoInfo(name, value));
					}
				}
			}
		}
		catch (JSONException e) {
			e.printStackTrace();
		}

		return infos;
	}

	/**
	 * Null until a load has seen a title entry.
	 */
	public String getTitle() {
		return title;
	}

}
