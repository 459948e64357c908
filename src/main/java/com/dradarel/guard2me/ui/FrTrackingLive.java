/*
 * Shows the latest reported positions for the selected device on a retained map fragment. It
 * fetches them through a loader with a shared id and draws a labelled marker and an accuracy
 * circle for each location. onActivityCreated wires the map listeners once and starts the loader,
 * with a launch flag that is true only when a password and a device id are set. Menu actions,
 * device selection and the retry dialog restart or recreate that loader. onLoadFinished draws only
 * while the marker set is empty, so resetMap has to run before a reload can produce new markers,
 * and the camera listener keeps the zoom that a single location is shown at.
 */
package com.dradarel.guard2me.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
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
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.dradarel.guard2me.R;
import com.dradarel.guard2me.core.Helper;
import com.dradarel.guard2me.model.HttpLoader;
import com.dradarel.guard2me.model.LoTrackingLive;
import com.dradarel.guard2me.model.MoLocation;

import java.util.HashSet;
import java.util.Set;

public class FrTrackingLive extends SupportMapFragment implements
		LoaderManager.LoaderCallbacks<Set<MoLocation>>, AcMain.IFragment, FrDialogAlert.IAlertCallback,
		FrDialogProgress.IProgressCallback {

	/**
	 * Passed both to LoTrackingLive and to FrDialogAlert.newInstance as the tag naming this
	 * fragment.
	 */
	public static final String tTrackingLive = "tTrackingLive"; // fragments and loaders tag
	/**
	 * Zoom recorded on the first camera change, which a single location is then centered with.
	 */
	public static final float MAX_UNCERTAINTY_ZOOM = 11.5f;

	/**
	 * Guards the one-time map setup; because the instance is retained, the flag survives activity
	 * recreation and the listeners are not set twice.
	 */
	private boolean isFirstLaunch = true; // the first launch of the fragment
	/**
	 * Also serves as the already-drawn flag, since onLoadFinished draws nothing while this set
	 * holds markers; the directions action targets one of them.
	 */
	private Set<Marker> markers = new HashSet<Marker>(); // markers displayed on the map
	/**
	 * Stays 0 until the first camera change, which replaces that 0 with MAX_UNCERTAINTY_ZOOM
	 * rather than the camera's real zoom.
	 */
	private float zoomLevel; // the current zoom level of the map

	/**
	 * Displays all the options of the actionbar
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Needed for onCreateOptionsMenu to be called for this fragment at all.
		setHasOptionsMenu(true);
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.menu_trackinglive, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	/**
	 * Initializes the map on the first launch and starts the loader.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Retaining keeps markers, zoomLevel and isFirstLaunch across activity recreation, so the
		// map is not rewired.
		setRetainInstance(true);

		if (isFirstLaunch) {
			isFirstLaunch = false;
			Helper.initMap(this.getMap());
			this.getMap().setOnMarkerClickListener(markerClickListener);
			this.getMap().setOnCameraChangeListener(cameraChangeListener);
		}

		// launch the loader only if the application is configured correctly
		boolean isLaunchRequired = (Helper.getPassword() != null)
				&& (Helper.getDeviceId() != null);
		Bundle args = new Bundle();
		args.putBoolean("kLaunchRequired", isLaunchRequired);
		// initLoader reuses an existing loader with this id and redelivers its last result; the
		// args are only read when a new loader is built in onCreateLoader.
		getLoaderManager().initLoader(Helper.idLoaderLocationListLive, args, this);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	@Override
	public void onLoginCompleted() {
	}

	@Override
	public void onDeviceSelected(String deviceId) {
		// Destroying first forces initLoader to build a fresh loader, whose URL reads
		// Helper.getDeviceId() at creation, so the newly chosen device is used.
		getLoaderManager().destroyLoader(Helper.idLoaderLocationListLive);
		if (!isDetached()) {
			Bundle args = new Bundle();
			args.putBoolean("kLaunchRequired", true);
			getLoaderManager().initLoader(Helper.idLoaderLocationListLive, args, this);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean isConsumed;
		switch (item.getItemId()) {
		case R.id.menutrackinglive_logout:
			((AcMain) getActivity()).handleLogout();
			isConsumed = true;
			break;

		case R.id.menutrackinglive_maptype:
			Helper.setNextMapType(this.getMap());
			isConsumed = true;
			break;

		case R.id.menutrackinglive_devicelist:
			((AcMain) getActivity()).displayDevicesList();
			isConsumed = true;
			break;

		case R.id.menutrackinglive_directions:
			// With no markers drawn the item does nothing, yet it is still reported as consumed.
			if (markers.size() != 0) {
				LocationManager manager = (LocationManager) getActivity()
						.getSystemService(Context.LOCATION_SERVICE);
				if (manager
						.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
					// HashSet order is unspecified, so with several markers any one of them
					// becomes the destination.
					LatLng latLng = markers.iterator().next().getPosition();
					String position = String.valueOf(latLng.latitude)
							+ "," + String.valueOf(latLng.longitude);
					StringBuilder nav = new StringBuilder();
					// The start address is left empty; for a marker at 46.5, 6.6 the URL ends in
					// daddr=46.5,6.6&directionsmode=driving.
					nav.append("http://maps.google.com/maps?saddr=&daddr=");
					nav.append(position);
					nav.append("&directionsmode=driving");
					Intent intent = new Intent(
							android.content.Intent.ACTION_VIEW, Uri.parse(nav
									.toString()));
					startActivity(intent);
				} else {
					Toast.makeText(getActivity(), R.string.disabled_gps,
							Toast.LENGTH_LONG).show();
				}
			}
			isConsumed = true;
			break;

		case R.id.menutrackinglive_reload:
			// Clearing the markers first is required, because onLoadFinished ignores results while
			// the marker set is non-empty.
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
		// Only a positive answer to the retry dialog downloads again; a failed load adds no
		// markers, so no reset is needed first.
		if ((type == FrDialogAlert.DialogType.FRAGM_RETRY) && isPositiveResponse) {
			downloadLocations();
		}
	}

	/**
	 * Cancels the loader.
	 */
	@Override
	public void onProgressCancel(Bundle args) {
		Loader<Set<MoLocation>> loader = getLoaderManager().getLoader(Helper.idLoaderLocationListLive);
		((LoTrackingLive) loader).cancelLoading();
		getLoaderManager().destroyLoader(Helper.idLoaderLocationListLive);
	}

	/**
	 * Restart the loader in order to download the locations.
	 */
	private void downloadLocations() {
		Bundle args = new Bundle();
		args.putBoolean("kLaunchRequired", true);
		// restartLoader discards the current loader and builds a new one through onCreateLoader,
		// whereas initLoader would hand back the old result.
		getLoaderManager().restartLoader(Helper.idLoaderLocationListLive, args, this);
	}

	// --------------------------------------------------------------
	// HANDLE MAP //HANDLE MAP//HANDLE MAP//HANDLE MAP//HANDLE MAP//HANDLE MAP//HANDLE MAP//HANDLE MAP//

	/**
	 * Reset the map.
	 */
	private void resetMap() {
		// Markers are cleared even when the map is null so the next result gets drawn; clearing
		// the map also removes the accuracy circles, which are not tracked anywhere.
		markers.clear();
		if (getMap() != null) {
			getMap().clear();
		}
	}

	/**
	 * Creates the loader which will download all the locations.
	 */
	@Override
	public Loader<Set<MoLocation>> onCreateLoader(int id, Bundle args) {
		// Written into the bundle given to initLoader or restartLoader; the device id is read only
		// here, so switching devices needs a new loader.
		args.putString("kUrl", "track/livetracking/"
				+ Helper.getDeviceId());
		return new LoTrackingLive(getActivity(), HttpLoader.LoaderType.LOCATIONLIST_LIVE,
				args, tTrackingLive, null);
	}

	/**
	 * Display the downloaded locations.
	 */
	@Override
    public void onLoadFinished(Loader<Set<MoLocation>> loader, Set<MoLocation> data) {
        // Once markers exist, later deliveries, such as a cached result redelivered by initLoader
        // after recreation, are ignored so nothing is drawn twice.
        if (markers.size() == 0) {
            if (data != null) {
                // All four bounds start at 0, which the test below takes as no point yet: the
                // first location sets them and later ones widen them, so (46.5, 6.6) then (46.2,
                // 6.1) give south 46.2, north 46.5, west 6.1 and east 6.6.
                double northMost = 0;
                double southMost = 0;
                double eastMost = 0;
                double westMost = 0;
                for (MoLocation loc : data) { // create a marker for each document in the data set
                    if ((northMost == 0) && (southMost == 0) && (eastMost == 0) && (westMost == 0)) {
                        southMost = northMost = loc.getLat();
                        westMost = eastMost = loc.getLon();
                    } else {
                        southMost = Math.min(southMost, loc.getLat());
                        northMost = Math.max(northMost, loc.getLat());
                        westMost = Math.min(westMost, loc.getLon());
                        eastMost = Math.max(eastMost, loc.getLon());
                    }
                                        
                    // Left-facing icon by default, right-facing when the location says so.
                    int drawableId = R.drawable.loc_live_left;
                    if (loc.isIconDirectionRight()) {
                    	drawableId = R.drawable.loc_live_right;
                    }
                                               
                    LatLng latLng = new LatLng(loc.getLat(), loc.getLon());
                    // The title carries the location id and the snippet the device id;
                    // markerClickListener reads both back to open the detail screen.
                    Marker mkr = getMap().addMarker(new MarkerOptions().position(latLng)
                            .title(String.valueOf(loc.getId()))
                            .snippet(loc.getDeviceId())
                            .anchor(loc.getAnchorU(), loc.getAnchorV())); 
                    // add the generated icon to the marker
                    mkr.setIcon(BitmapDescriptorFactory
                    		.fromBitmap(bitmapWithTextFromResource(
                    				drawableId, loc.getDeviceName())));
                    markers.add(mkr);
                    
                    // The radius is the location's accuracy, in metres as CircleOptions expects;
                    // these circles are not kept in markers.
                    getMap().addCircle(new CircleOptions()
                        .center(latLng)
                        .radius(loc.getAccuracy())
                        .fillColor(getResources().getColor(R.color.blue_bright_map))
                        .strokeColor(getResources().getColor(R.color.blue_bright_transp))
                        .strokeWidth(3));
                }
                // update the map : several pins are all fitted in the view,
                // a single pin is shown with the current zoom level
                if (data.size() > 1) {
                    // With one location, north equals south and west equals east, so the next
                    // branch centers on that point at the remembered zoom; with none, the camera
                    // stays.
                    getMap().animateCamera(CameraUpdateFactory.newLatLngBounds((new LatLngBounds(
                            new LatLng(southMost, westMost), new LatLng(northMost, eastMost))),
                    		Helper.convertDipToPixels(124)));
                } else if (data.size() == 1) {
                    // Uses the zoom last recorded by cameraChangeListener, so a reload keeps the
                    // user's zoom.
                    getMap().animateCamera(CameraUpdateFactory.newLatLngZoom(
                            new LatLng(northMost, westMost), zoomLevel));
                }
            } else {
                // A null result counts as failure; the loader's stored exception is shown in a
                // retry dialog, whose answer comes back through onAlertDialogClose.
                Exception e = ((LoTrackingLive) loader).getException();
                FrDialogAlert frAlert = FrDialogAlert.newInstance(
                		tTrackingLive, e, FrDialogAlert.DialogType.FRAGM_RETRY, null);
                FragmentTransaction ft = getFragmentManager()
                        .beginTransaction();
                ft.add(frAlert, "tDialogAlert");
                // Allowing state loss lets the dialog be added even if the result arrives after
                // the activity has saved its state.
                ft.commitAllowingStateLoss();
            }
        }
    }
	
	@Override
	public void onLoaderReset(Loader<Set<MoLocation>> loader) {
		// A reset loader no longer holds its data, so the markers and circles drawn from it are
		// cleared as well.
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
            // Returning true consumes the click, so the map's default info window and camera move
            // are skipped.
            return true;
        }
    };
    
    final GoogleMap.OnCameraChangeListener cameraChangeListener = 
    		new GoogleMap.OnCameraChangeListener() {
    	
		@Override
		public void onCameraChange(CameraPosition cameraPosition) {
			// The first change stores the fixed default instead of the camera's zoom; every later
			// change tracks the actual zoom.
			if (zoomLevel == 0) {
				zoomLevel = MAX_UNCERTAINTY_ZOOM; // default zoom level on the first change
			} else {
				zoomLevel = cameraPosition.zoom;
			}
		}
    };

    /**
     * Return a bitmap filled with text.
     * 
     * @param id: the id of the resource to decode
     * @param text: the text to add to the resource
     * @return the created bitmap
     */
    private Bitmap bitmapWithTextFromResource(int id, String text) {
        // The decoded resource cannot be drawn on, so a mutable ARGB_8888 copy is made for the
        // Canvas.
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), id)
                .copy(Bitmap.Config.ARGB_8888, true);
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.WHITE);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(convertToPixels(getActivity(), 12)); //12dp
        Canvas canvas = new Canvas(bitmap);
        // Centre alignment with x at half the width centres the text horizontally; y is the text
        // baseline, so the label sits just above the vertical middle.
        canvas.drawText(text, (float) (bitmap.getWidth() / 2.0), (float) (bitmap.getHeight() / 2.0), paint);
        return bitmap;
    }

    /**
     * Convert dp into pixels
     * 
     * @param context: the current activity
     * @param nDP: the number of dp to convert
     * @return the number of pixels
     */
    private static int convertToPixels(Context context, int nDP) {
        final float conversionScale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncating rounds to the nearest pixel: 12dp at density 2.625 gives
        // 31.5 + 0.5 = 32.
        return (int) ((nDP * conversionScale) + 0.5f);
    }
}
