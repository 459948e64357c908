package com.dradarel.guard2me.ui;

import android.content.Intent;
import android.content.res.Resources;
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

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.dradarel.guard2me.R;
import com.dradarel.guard2me.core.Helper;
import com.dradarel.guard2me.model.HttpLoader;
import com.dradarel.guard2me.model.LoTrackingPast;
import com.dradarel.guard2me.model.MoLocation;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

/**
 * Map fragment showing the past positions of the selected device over a chosen time interval.
 * Loader 31 fetches them, and each icon is picked from the location and the map type.
 */
public class FrTrackingPast extends SupportMapFragment implements
		LoaderManager.LoaderCallbacks<Set<MoLocation>>, AcMain.IFragment, FrDialogAlert.IAlertCallback,
		FrDialogProgress.IProgressCallback {

	public static final String tTrackingPast = "tTrackingPast"; //fragments and loaders tag

	private boolean isFirstLaunch = true; //the first launch of the fragment
	/**
	 * Raised by resetMap and lowered by the first onLoadFinished after it, so each reset is drawn
	 * exactly once.
	 */
	private boolean isMapReset = true; //if the map has to be reset
	private Interval interval = Interval.LASTDAY; //the interval of time for locations	

	/**
	 * Displays all the options of the actionbar
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		setHasOptionsMenu(true);
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.menu_trackingpast, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	/**
	 * Initializes the map on the first launch and starts the loader.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Retained fields such as interval and isFirstLaunch survive configuration changes, so the
		// map setup below runs once per instance.
		setRetainInstance(true);

		if (isFirstLaunch) {
			isFirstLaunch = false;
			Helper.initMap(this.getMap());
			this.getMap().setOnMarkerClickListener(markerClickListener);
		}
		
		boolean isLaunchRequired = (Helper.getPassword() != null) 
				&& (Helper.getDeviceId() != null); //launch the loader only if the app is configured
        Bundle args = new Bundle();
        args.putBoolean("kLaunchRequired", isLaunchRequired);
		// initLoader reuses an existing loader 31 and its last result, so a recreated fragment
		// does not download again.
		getLoaderManager().initLoader(Helper.idLoaderLocationListPast, args, this);
	}

	@Override
	public void onLoginCompleted() {
	}

	@Override
	public void onDeviceSelected(String deviceId) {
		// Destroying first forces onCreateLoader to run again and build the url for the new device
		// id.
		getLoaderManager().destroyLoader(Helper.idLoaderLocationListPast);
		if (!isDetached()) {
			Bundle args = new Bundle();
			args.putBoolean("kLaunchRequired", true);
			getLoaderManager().initLoader(Helper.idLoaderLocationListPast, args, this);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean isConsumed;
		switch (item.getItemId()) {
		case R.id.menutrackingpast_logout:
			((AcMain) getActivity()).handleLogout();
			isConsumed = true;
			break;
		case R.id.menutrackingpast_maptype:
            // initLoader on the existing loader 31 hands its last data to onLoadFinished again.
            // After resetMap that redraws the markers with icons suited to the new map type,
            // without a new download.
            resetMap();
			Helper.setNextMapType(this.getMap());
			 Bundle args = new Bundle();
		        args.putBoolean("kLaunchRequired", true);
				getLoaderManager().initLoader(Helper.idLoaderLocationListPast, args, this);
			isConsumed = true;
			break;
		case R.id.menutrackingpast_devicelist:
			((AcMain) getActivity()).displayDevicesList();
			isConsumed = true;
			break;
		case R.id.menutrackingpast_lastday:
			// The interval has to be set before downloadLocations, because onCreateLoader reads it
			// to build the url.
			interval = Interval.LASTDAY;
			resetMap();
			downloadLocations();
			isConsumed = true;
			break;
		case R.id.menutrackingpast_last24h:
			interval = Interval.LAST24H;
			resetMap();
			downloadLocations();
			isConsumed = true;
			break;
		case R.id.menutrackingpast_last7d:
			interval = Interval.LAST7D;
			resetMap();
			downloadLocations();
			isConsumed = true;
			break;
		case R.id.menutrackingpast_lastmonth:
			interval = Interval.LASTMONTH;
			resetMap();
			downloadLocations();
			isConsumed = true;
			break;
		case R.id.menutrackingpast_reload:
			resetMap();
			downloadLocations();
			isConsumed = true;
			break;
		default:
			isConsumed = super.onOptionsItemSelected(item);
		}
		return isConsumed;
	}

	@Override
	public void onAlertDialogClose(boolean isPositiveResponse, FrDialogAlert.DialogType type,
			Bundle args) {
		if ((type == FrDialogAlert.DialogType.FRAGM_RETRY) && isPositiveResponse) {
			// The failed result lowered isMapReset, so it is raised again for the retried one.
			resetMap();
			downloadLocations();
		}
	}

	/**
	 * Cancels the loader.
	 */
	@Override
	public void onProgressCancel(Bundle args) {
		Loader<Set<MoLocation>> loader = getLoaderManager().getLoader(Helper.idLoaderLocationListPast);
		((LoTrackingPast) loader).cancelLoading();
		getLoaderManager().destroyLoader(Helper.idLoaderLocationListPast);
	}
	
	/**
	 * Restart the loader in order to download the locations.
	 */
	private void downloadLocations() {
		Bundle args = new Bundle();
		args.putBoolean("kLaunchRequired", true);
		// restartLoader drops the old loader 31, so onCreateLoader rebuilds the url from the
		// current interval and device.
		getLoaderManager().restartLoader(Helper.idLoaderLocationListPast, args, this);
	}

//--------------------------------------------------------------------------------------------
//HANDLE MAP//HANDLE MAP//HANDLE MAP//HANDLE MAP//HANDLE MAP//HANDLE MAP//HANDLE MAP//	

	/**
	 * Reset the map.
	 */
	private void resetMap() {
		// the map is cleared only if it has been set
		isMapReset = true;
		// isMapReset is raised even when there is no map yet, so the next result still gets drawn.
		if (getMap() != null) {
			getMap().clear();
		}
	}

    /**
     * Format a UTC date for the request url
     * 
     * @param utcDate: the UTC date to format
     * @return the string of the time in UTC
     */
    private String getUrlUtcFromUtc(Date utcDate) {
        // Locale.ENGLISH keeps the digits ASCII whatever the device locale. The '+' between date
        // and time is a literal in the pattern.
        DateFormat df = new SimpleDateFormat(
        		"yyyy-MM-dd+HH:mm:ss", Locale.ENGLISH);
        df.setTimeZone(TimeZone.getTimeZone("GMT+00:00"));
        return df.format(utcDate);
    }
    
	/**
	 * Creates the loader which will download all the locations.
	 */
	@Override
	public Loader<Set<MoLocation>> onCreateLoader(int id, Bundle args) {
	    // The calendar and the formatter both use GMT, so the start and end stamps are in the same
	    // zone.
	    Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT+00:00")); //time in Utc
	    String intervalUrl = "";
	    switch (interval) {
	    case LASTDAY:
	    	break;
	    case LAST24H:
	        cal.add(Calendar.HOUR, -24);
	        // The range is appended as /start/end. The end is a new Date, which is the moment the
	        // loader is created.
	        intervalUrl = "/" + getUrlUtcFromUtc(cal.getTime()) 
	        		+ "/" + getUrlUtcFromUtc(new Date());
	        break;
	    case LAST7D:
	        cal.add(Calendar.DAY_OF_YEAR, -7);
	        intervalUrl = "/" + getUrlUtcFromUtc(cal.getTime()) 
	        		+ "/" + getUrlUtcFromUtc(new Date());
	        break;
	    case LASTMONTH:
	        // Calendar.add clamps the day of month, so a day 31 lands on the last day of a shorter
	        // month.
	        cal.add(Calendar.MONTH, -1);
	        intervalUrl = "/" + getUrlUtcFromUtc(cal.getTime()) 
	        		+ "/" + getUrlUtcFromUtc(new Date());
	        break;
	    default:
	    	break;
	    }
		//Request url
		args.putString("kUrl", "track/pasttracking/"
				+ Helper.getDeviceId() + intervalUrl);
		
		return new LoTrackingPast(getActivity(), HttpLoader.LoaderType.LOCATIONLIST_PAST, 
				args, tTrackingPast, null);
	}

    /**
     * Display the downloaded locations.
     */
	@Override
	public void onLoadFinished(Loader<Set<MoLocation>> loader,
			Set<MoLocation> data) {
		// Only the first result after a reset is drawn. Later deliveries from the same loader are
		// ignored until resetMap raises the flag again.
		if (isMapReset) {
			isMapReset = false;
			if (data != null) {
				// All four bounds at zero mean that no location has been seen yet, and the first
				// location then sets both corners.
				double northMost = 0;
				double southMost = 0;
				double eastMost = 0;
				double westMost = 0;

				boolean isWhite;
				for (MoLocation loc : data) { // create a marker for each
												// document of the data set
					if ((northMost == 0) && (southMost == 0) && (eastMost == 0)
							&& (westMost == 0)) {
						southMost = northMost = loc.getLat();
						westMost = eastMost = loc.getLon();
					} else {
						southMost = Math.min(southMost, loc.getLat());
						northMost = Math.max(northMost, loc.getLat());
						westMost = Math.min(westMost, loc.getLon());
						eastMost = Math.max(eastMost, loc.getLon());
					}
					// The title carries the location id and the snippet the device id, and
					// markerClickListener reads both back.
					Marker mkr = getMap().addMarker(
							new MarkerOptions()
									.position(
											new LatLng(loc.getLat(), loc.getLon()))
									.title(String.valueOf(loc.getId()))
									.snippet(loc.getDeviceId()));
					// get the ids of the icons (according to the map type)
					isWhite = getMap().getMapType() == GoogleMap.MAP_TYPE_HYBRID
							|| getMap().getMapType() == GoogleMap.MAP_TYPE_SATELLITE;
					// Hybrid and satellite maps use the "_wh" icon variants. getIdentifier returns
					// 0 for a missing name. For example, icon name abc resolves loc_past_abc or
					// loc_past_abc_wh, and otherwise falls back to the matching unknown icon.
					String pkName = getActivity().getPackageName();
					String iconName = loc.getIconName();
					Resources res = getResources();
					int drawableId;
					if (isWhite) {
						drawableId = res.getIdentifier("loc_past_" + iconName
								+ "_wh", "drawable", pkName);
					} else {
						drawableId = res.getIdentifier("loc_past_" + iconName,
								"drawable", pkName);
					}
					// add the icon to the marker if the icon drawable exists
					// otherwise, add the 'unknown' location icon
					if (drawableId == 0) {
						if (isWhite) {
							drawableId = res.getIdentifier("loc_past_unknown_wh",
									"drawable", pkName);
						} else {
							drawableId = res.getIdentifier("loc_past_unknown",
									"drawable", pkName);
						}
					}
					mkr.setIcon(BitmapDescriptorFactory.fromResource(drawableId));
				}
				// update the map : zoom always according to the bounds
				LatLngBounds bounds = new LatLngBounds(
						new LatLng(southMost, westMost), new LatLng(northMost, eastMost));
				// Unlike the live view, the camera fits the bounds even when there is only one
				// location. With none, it stays where it is.
				if (!data.isEmpty()) {
					getMap().animateCamera(CameraUpdateFactory.newLatLngBounds(bounds,
							Helper.convertDipToPixels(51)));
				}
            } else {
                Exception e = ((LoTrackingPast) loader).getException();
                FrDialogAlert frAlert = FrDialogAlert.newInstance(
                		tTrackingPast, e, FrDialogAlert.DialogType.FRAGM_RETRY, null);
                FragmentTransaction ft = getFragmentManager()
                        .beginTransaction();
                ft.add(frAlert, "tDialogAlert");
                // onLoadFinished can run after the activity has saved its state, and a plain
                // commit() would throw there.
                ft.commitAllowingStateLoss();
            }
		}
	}

	@Override
	public void onLoaderReset(Loader<Set<MoLocation>> loader) {
		// Clears the map and raises isMapReset, so the next loader result is drawn.
		resetMap();
	}
	
//--------------------------------------------------------------------------------------------
//HANDLE MARKERS//HANDLE MARKERS//HANDLE MARKERS//HANDLE MARKERS//HANDLE MARKERS//HANDLE MARKERS//
	
	final GoogleMap.OnMarkerClickListener markerClickListener = 
			new GoogleMap.OnMarkerClickListener() {

        @Override
        public boolean onMarkerClick(Marker marker) {
            String lcId = marker.getTitle();
            String deviceId = marker.getSnippet();
            Intent intent = new Intent(getActivity(), AcCommon.class);
            intent.putExtra("nActivityType", AcCommon.ActivityType.LOCATION_INFO);
            intent.putExtra("nPositionId", lcId);
            intent.putExtra("nDeviceId", deviceId);
            startActivity(intent);
            // Returning true consumes the click, so the map neither opens its own info window nor
            // moves the camera.
            return true;
        }
    };

    // the intervals for downloading locations
	private enum Interval {
		LASTDAY, //no date range in the request
		LAST24H, //from now minus 24hours to now
		LAST7D, //from now minus 7days to now
		LASTMONTH //from now minus 1month to now
	}
}
