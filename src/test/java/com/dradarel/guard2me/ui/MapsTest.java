/*
 * Robolectric tests of the map screens: the live tab, the past tab and its time intervals, the
 * location info list, and the alert map opened from a push message. Each test starts logged in
 * with device 1001 chosen and checks the GoogleMap's markers, circles, camera and map type.
 * tapMarker taps a marker through the text row that the map's view shows for it, and allIcons
 * serves as a wait condition on the past map's markers.
 */
package com.dradarel.guard2me.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.dradarel.guard2me.R;
import com.dradarel.guard2me.model.AppTestBase;
import com.dradarel.guard2me.model.MoLocation;
import com.dradarel.guard2me.model.MoMessage;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.net.URI;
import java.util.HashSet;

import trackerservice.TrackerService;

public class MapsTest extends AppTestBase {

	/** Taps the marker's row in the map's view, as a user taps the marker. */
	static void tapMarker(GoogleMap map, View mapView, String title) {
		for (int i = 0; i < ((ViewGroup) mapView).getChildCount(); i++) {
			TextView row = (TextView) ((ViewGroup) mapView).getChildAt(i);
			// A row matches only the exact title followed by " /", so title "1" hits "Marker 1 /
			// ..." but not "Marker 10 / ...". Every match is clicked, and every child of mapView
			// must be a TextView or the cast fails.
			if (row.getText().toString().startsWith("Marker " + title + " /")) {
				row.performClick();
			}
		}
	}

	/**
	 * True only when every marker has the given icon resource and there are exactly count markers,
	 * so a wait on it holds until both are right.
	 */
	static boolean allIcons(GoogleMap map, int count, int resourceId) {
		for (Marker marker : map.getMarkers()) {
			if (marker.getIcon().getResourceId() != resourceId) {
				return false;
			}
		}
		return map.getMarkers().size() == count;
	}

	@Test
	public void liveMapShowsEachLocationAndOpensItsInfo() throws Exception {
		loggedIn("1001", "Anna");
		AcMain main = start(AcMain.class, null);
		final FrTrackingLive live = fragment(main, FrTrackingLive.tTrackingLive);
		waitUntil(() -> live.getMap().getMarkers().size() == 3);

		assertEquals(3, live.getMap().getCircles().size());
		assertEquals(15.0, live.getMap().getCircles().get(0).getRadius(), 0);
		// The map's camera starts at zoom 2, so a zoom above 4 shows it was moved in.
		assertTrue(live.getMap().getCameraPosition().zoom > 4);
		tapMarker(live.getMap(), live.getView(), "1");
		Intent info = shadowOf(main).getNextStartedActivity();
		assertEquals(AcCommon.ActivityType.LOCATION_INFO, info.getSerializableExtra(AcCommon.nActivityType));
		// The tapped marker's title "1" comes back as the position id.
		assertEquals("1", info.getStringExtra("nPositionId"));
		assertEquals("1001", info.getStringExtra("nDeviceId"));

		LocationManager location = (LocationManager) main.getSystemService(Context.LOCATION_SERVICE);
		// With GPS off, directions show only a toast; with GPS on, a maps link with an empty start
		// address is opened.
		shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		clickMenu(main, R.id.menutrackinglive_directions);
		assertEquals(main.getString(R.string.disabled_gps), ShadowToast.getTextOfLatestToast());
		shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		clickMenu(main, R.id.menutrackinglive_directions);
		assertTrue(shadowOf(main).getNextStartedActivity().getDataString().startsWith("http://maps.google.com/maps?saddr=&daddr=47."));
	}

	@Test
	public void pastMapAsksForEachIntervalAndFallsBackToTheUnknownIcon() throws Exception {
		loggedIn("1001", "Anna");
		AcMain main = start(AcMain.class, null);
		final FrTrackingPast past = selectTab(main, 1);
		waitUntil(() -> past.getMap().getMarkers().size() > 0);

		// Positions 30 and 300 minutes, 1, 2, 5.5, 14 and 28 days old.
		clickMenu(main, R.id.menutrackingpast_last24h);
		// The last 24 hours hold the 30- and 300-minute positions (2). The last 7 days add those
		// 1, 2 and 5.5 days old (5), and the last month holds all 7. Each marker keeps the unknown
		// icon.
		waitUntil(() -> allIcons(past.getMap(), 2, R.drawable.loc_past_unknown));
		clickMenu(main, R.id.menutrackingpast_last7d);
		waitUntil(() -> allIcons(past.getMap(), 5, R.drawable.loc_past_unknown));
		clickMenu(main, R.id.menutrackingpast_lastmonth);
		waitUntil(() -> allIcons(past.getMap(), 7, R.drawable.loc_past_unknown));
		clickMenu(main, R.id.menutrackingpast_maptype);
		// The hybrid map type swaps every icon for its _wh variant.
		waitUntil(() -> allIcons(past.getMap(), 7, R.drawable.loc_past_unknown_wh));
		assertEquals(GoogleMap.MAP_TYPE_HYBRID, past.getMap().getMapType());
	}

	@Test
	public void pastMapDrawsTheRetryAndKeepsTheCameraWithoutLocations() throws Exception {
		loggedIn("1001", "Anna");
		final AcMain main = start(AcMain.class, null);
		// The port is read before stopping, so the new service listens where the app's base URL
		// still points; the alert's positive button then retries the load.
		int port = URI.create(service.getBaseUrl()).getPort();
		service.stop();
		final FrTrackingPast past = selectTab(main, 1);
		waitUntil(() -> alert(main) != null);
		service = new TrackerService(port);
		alert(main).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitUntil(() -> past.getMap().getMarkers().size() > 0);

		// An interval with no locations leaves the camera where it was.
		LatLng target = past.getMap().getCameraPosition().target;
		past.onLoaderReset(null);
		past.onLoadFinished(null, new HashSet<MoLocation>());
		assertEquals(target.toString(), past.getMap().getCameraPosition().target.toString());
	}

	@Test
	public void locationInfoShowsTheRowsAndTheTitle() throws Exception {
		loggedIn("1001", "Anna");
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), AcCommon.class)
				.putExtra(AcCommon.nActivityType, AcCommon.ActivityType.LOCATION_INFO)
				.putExtra("nDeviceId", "1001").putExtra("nPositionId", "2");
		final AcCommon info = start(AcCommon.class, intent);
		final ListView list = (ListView) info.findViewById(android.R.id.list);
		waitUntil(() -> list.getAdapter().getCount() == 4);

		assertTrue(info.getSupportActionBar().getTitle().toString().startsWith("Anna, "));
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("Address", ((TextView) row.findViewById(R.id.lrinfo_name)).getText().toString());
		assertEquals("Limmatquai 30, Zurich", ((TextView) row.findViewById(R.id.lrinfo_value)).getText().toString());
	}

	@Test
	public void alertMapFromAPushMessageLoadsTheAlertById() throws Exception {
		loggedIn("1001", "Anna");
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), AcCommon.class)
				.putExtra(AcCommon.nActivityType, AcCommon.ActivityType.ALERT_MAP)
				.putExtra("nMessage", new MoMessage("1002", 10, "Guard2Me", "Low battery"));
		AcCommon common = start(AcCommon.class, intent);
		final FrAlertMap map = fragment(common, FrAlertMap.tAlertMap);
		waitUntil(() -> map.getMap().getMarkers().size() == 1);

		Marker marker = map.getMap().getMarkers().get(0);
		assertEquals("10", marker.getTitle());
		assertEquals(R.drawable.loc_past_unknown, marker.getIcon().getResourceId());
		assertEquals(1, map.getMap().getCircles().size());
		clickMenu(common, R.id.menualertmap_maptype);
		// The marker read before the switch changes its icon, so the switch must update markers
		// already on the map.
		assertEquals(R.drawable.loc_past_unknown_wh, marker.getIcon().getResourceId());
	}
}
