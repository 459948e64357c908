/*
 * Shows one alert location on a map fragment that is kept across activity recreation. A loader
 * fetches a MoLocation, and onLoadFinished places a marker and an accuracy circle and zooms to it;
 * the options menu switches the map type or opens driving directions to that marker. The marker,
 * its icon name and isMapReset are shared state: isMapReset stays true until a location has been
 * drawn, goes back to true when the loader is reset, and the menu touches the marker only while it
 * is false. A failed load shows a retry dialog, and cancelling the progress dialog cancels and
 * destroys the loader.
 */
package com.dradarel.guard2me.ui;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.dradarel.guard2me.R;
import com.dradarel.guard2me.core.Helper;
import com.dradarel.guard2me.model.HttpLoader;
import com.dradarel.guard2me.model.LoAlertMap;
import com.dradarel.guard2me.model.MoLocation;
import com.dradarel.guard2me.model.MoMessage;

public class FrAlertMap extends SupportMapFragment implements
		LoaderManager.LoaderCallbacks<MoLocation>, FrDialogAlert.IAlertCallback, FrDialogProgress.IProgressCallback {
	public static final String tAlertMap="tAlertMap";
	public static final String nLocation = "nLocation";
	public static final String nMessage = "nMessage";

	private Marker marker; // set in onLoadFinished() and used in onOptionsItemSelected()
	private boolean isMapReset; // it indicates if the map is reset
	private String iconName; // set in onLoadFinished() and used in onOptionsItemSelected()
	/**
	 * Guards the one-time map setup below. The instance is retained across activity recreation, so
	 * the flag stays false afterwards and the click listener is not attached twice.
	 */
	private boolean isFirstLaunch = true;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		isMapReset = true;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		this.setHasOptionsMenu(true);
		return super.onCreateView(inflater, container, savedInstanceState);
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.menu_alertmap, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		this.setRetainInstance(true);

		if (isFirstLaunch) {
			isFirstLaunch = false;
			Helper.initMap(getMap());
			getMap().setOnMarkerClickListener(markerClickListener);
		}

		boolean isLaunchRequired = false;
		// The loader is asked to start fetching only when a password is stored; otherwise
		// kLaunchRequired is false.
		if (Helper.getPassword() != null) {
			isLaunchRequired = true;
		}

		Bundle args = new Bundle();
		args.putBoolean("kLaunchRequired", isLaunchRequired);
		// initLoader reuses an existing loader with this id, so a recreated activity reconnects to
		// the running or finished load instead of starting a new one.
		this.getLoaderManager().initLoader(Helper.idLoaderAlertMap, args, this);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean isProcessed = true;

		if (item.getItemId() == R.id.menualertmap_maptype) {
			Helper.setNextMapType(getMap());
			if (!isMapReset) {
				// The icon is looked up again because its white variant depends on the map type
				// just chosen.
				int id = getIconResourceId(this.iconName);
				marker.setIcon(BitmapDescriptorFactory.fromResource(id));
			}
		}
		else if (item.getItemId() == R.id.menualertmap_directions) {
			if (!isMapReset) {
				final LocationManager manager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
				// Directions are offered only with the GPS provider enabled; otherwise a toast is
				// shown instead.
				if (manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
					LatLng latLng = marker.getPosition();
					String coord = new StringBuilder()
						.append(latLng.latitude).append(",")
						.append(latLng.longitude)
						.toString();
					// The start address is left empty and the destination is the marker position
					// as latitude,longitude, e.g. 45.5,9.1.
					String url = "http://maps.google.com/maps?saddr=&daddr=" + coord + "&directionsmode=driving";
					Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(url));
					startActivity(intent);
				}
				else {
					Toast.makeText(getActivity(), R.string.disabled_gps, Toast.LENGTH_LONG).show();
				}
			}
		}
		else {
			isProcessed = super.onOptionsItemSelected(item);
		}

		return isProcessed;
	}

	@Override
	public void onAlertDialogClose(boolean isPositive, FrDialogAlert.DialogType dialogType, Bundle optData) {
		// Only a positive answer to the retry dialog restarts the load, and this time
		// kLaunchRequired is always true.
		if (dialogType == FrDialogAlert.DialogType.FRAGM_RETRY && isPositive) {
			Bundle args = new Bundle();
			args.putBoolean("kLaunchRequired", true);
			getLoaderManager().restartLoader(Helper.idLoaderAlertMap, args, this);
		}
	}

	@Override
	public void onProgressCancel(Bundle optData) {
		// The loader is cancelled while it can still be looked up by id, and only then destroyed.
		Loader<MoLocation> loader = getLoaderManager().getLoader(Helper.idLoaderAlertMap);
		((LoAlertMap)loader).cancelLoading();
		getLoaderManager().destroyLoader(Helper.idLoaderAlertMap);
	}

	private void resetMap() {
		// Clearing removes both the marker and the accuracy circle, and the flag lets the next
		// onLoadFinished draw again.
		isMapReset = true;
		if (getMap() != null) {
			getMap().clear();
		}
	}
	
	/**
	 * Looks up a drawable named loc_past_ plus the icon name, with a _wh suffix on satellite or
	 * hybrid maps; icon name car on a hybrid map asks for loc_past_car_wh. getIdentifier returns 0
	 * when no such drawable exists, and then the matching loc_past_unknown variant is used.
	 */
	private int getIconResourceId(String iconName) {
		int id;

		// determine the type of the map so as to get an appropriate icon
		boolean isWhite = false;
		if (getMap().getMapType() == GoogleMap.MAP_TYPE_SATELLITE || getMap().getMapType() == GoogleMap.MAP_TYPE_HYBRID) {
			isWhite = true;
		}

		String pn = getActivity().getPackageName();
		Resources res = getResources();
		if (!isWhite) {
			id = res.getIdentifier("loc_past_" + iconName, "drawable", pn);
		}
		else {
			id = res.getIdentifier("loc_past_" + iconName + "_wh", "drawable", pn);
		}
		
		if (id == 0) {
			// icon not found, use the unknown one
			if (!isWhite) {
				id = res.getIdentifier("loc_past_unknown", "drawable", pn);
			}
			else {
				id = res.getIdentifier("loc_past_unknown_wh", "drawable", pn);
			}
		}
		
		return id;
	}

	@Override
	public Loader<MoLocation> onCreateLoader(int id, Bundle args) {
		MoLocation loc = getActivity().getIntent().getParcelableExtra(nLocation);
		MoMessage msg = getActivity().getIntent().getParcelableExtra(nMessage);
		// The location extra takes precedence over the message extra. A location builds the URL
		// from Helper's own device id, a message from its device id and location id; with neither,
		// args gets no kUrl or kLocationId.
		if (loc != null) {
			args.putString("kUrl", "overview/lastalertsin30days/1/" + Helper.getDeviceId());
			args.putInt("kLocationId", loc.getId());
		}
		else if (msg != null) {
			args.putString("kUrl", "overview/lastalertsin30days/1/" + msg.getDeviceId());
			args.putInt("kLocationId", msg.getLocationId());
		}
		LoAlertMap lo = new LoAlertMap(getActivity(), HttpLoader.LoaderType.ALERT_MAP, args, tAlertMap, null);
		if (loc != null) {
			// Only the location extra is handed to the loader directly.
			lo.setLocation(loc);
		}
		
		return lo;
	}

	@Override
	public void onLoadFinished(Loader<MoLocation> loader, MoLocation location) {
		// A result that arrives while a location is already drawn is ignored, so repeated
		// deliveries never add a second marker.
		if (isMapReset) {
			if (location != null) {
				// add the location to the map
				isMapReset = false;

				// The title carries the location id and the snippet the device id;
				// markerClickListener reads them back from there.
				marker = getMap().addMarker(new MarkerOptions()
						.position(new LatLng(location.getLat(), location.getLon()))
						.title(String.valueOf(location.getId()))
						.snippet(location.getDeviceId()));
				iconName = location.getIconName();
				int id = getIconResourceId(iconName); // get the icon name that matches the map type
				marker.setIcon(BitmapDescriptorFactory.fromResource(id));

				// draw a circle with the accuracy on the map
				LatLng coords = new LatLng(location.getLat(), location.getLon());
				// CircleOptions takes the radius in meters, so the accuracy value becomes a circle
				// of that size around the point.
				getMap().addCircle(new CircleOptions()
						.center(coords)
						.radius(location.getAccuracy())
						.fillColor(getResources().getColor(R.color.blue_bright_map))
						.strokeColor(getResources().getColor(R.color.blue_bright_transp))
						.strokeWidth(3));

				// zoom on the location (center map)
				getMap().animateCamera(CameraUpdateFactory.newLatLngZoom(coords, 11.5f));
			}
			else {
				// show an alert dialog
				Exception exc = ((LoAlertMap)loader).getException();
				// A null result means the load failed, so the loader's exception goes into a retry
				// dialog. commitAllowingStateLoss lets this run even if the activity has already
				// saved its state.
				FrDialogAlert frAlert = FrDialogAlert.newInstance(tAlertMap, exc, FrDialogAlert.DialogType.FRAGM_RETRY, null);
				FragmentTransaction tr = getFragmentManager().beginTransaction();
				tr.add(frAlert, "tDialogAlert");
				tr.commitAllowingStateLoss();
			}
		}
	}

	@Override
	public void onLoaderReset(Loader<MoLocation> loader) {
		resetMap();
	}
	
	final GoogleMap.OnMarkerClickListener markerClickListener = new GoogleMap.OnMarkerClickListener() {
		@Override
		public boolean onMarkerClick(Marker marker) {
			String id = marker.getTitle(); // get location_id
			String deviceId = marker.getSnippet();
			Intent intent = new Intent(getActivity(), AcCommon.class);
			intent.putExtra("nActivityType", AcCommon.ActivityType.LOCATION_INFO);
			intent.putExtra("nPositionId", id);
			intent.putExtra("nDeviceId", deviceId);
			startActivity(intent);
			// Returning true consumes the click, so the map's default info window and camera move
			// do not happen.
			return true;
		}
	};
}
