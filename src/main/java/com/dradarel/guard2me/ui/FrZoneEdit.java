/*
 * Shows a map editor for one zone: a draggable marker for its centre, a circle for its radius, and
 * text fields and a seek bar for its name and radius. On the first onActivityCreated the zone is
 * read from the hosting activity's intent under nZone. The marker, seek bar and text listeners
 * then write edits straight into that shared MoZone, so uploadZone sends whatever the controls
 * last set. The radius is held in meters by the zone and the circle, shown in kilometres with one
 * decimal, and counted on the seek bar as meters above RADIUS_MIN. A successful save returns the
 * zone as the activity's result and finishes the activity; a failure shows a retry alert, and a
 * positive answer to it uploads again.
 */
package com.dradarel.guard2me.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.dradarel.guard2me.R;
import com.dradarel.guard2me.core.Helper;
import com.dradarel.guard2me.model.HttpLoader;
import com.dradarel.guard2me.model.LoString;
import com.dradarel.guard2me.model.MoZone;

import java.math.RoundingMode;
import java.text.DecimalFormat;

import org.json.JSONException;
import org.json.JSONObject;

public class FrZoneEdit extends SupportMapFragment implements LoaderManager.LoaderCallbacks<String>, 
		FrDialogProgress.IProgressCallback, FrDialogAlert.IAlertCallback {
	// ////////////////////////////////////////////////////////////////////////////////////////////////
	// //////////////////////////////////// VARIABLES /////////////////////////////////////////
	// ////////////////////////////////////////////////////////////////////////////////////////////////

	// Fragment
	public static final String nZone = "nZone";
	public static final String tZoneEdit = "tZoneEdit";

	/**
	 * Formats kilometres with one decimal; onCreate sets HALF_UP rounding, so 1250 m shows as
	 * "1.3".
	 */
	private final DecimalFormat df = new DecimalFormat("0.0");
	// GUI
	private float zoom = Helper.getMapZoom();
	/**
	 * Because the instance is retained, this stays false after a rotation, so the map setup and
	 * the zone load in onActivityCreated run only once.
	 */
	private boolean isFirstLaunch = true;
	private Circle circle;
	/**
	 * The one zone instance edited by all listeners and sent by onCreateLoader; it is null until
	 * the first onActivityCreated.
	 */
	private MoZone zone;
	private EditText txtName;
	private EditText txtRadius;
	private SeekBar seekBar;

	// /////////////////////////////////////////////////////////////////////////////////////////////
	// //////////////////////////////////// OVERRIDES///////////////////////////////////////////
	// /////////////////////////////////////////////////////////////////////////////////////////////

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		df.setRoundingMode(RoundingMode.HALF_UP);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.menu_zoneedit, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		setHasOptionsMenu(true);

		View mapView = super.onCreateView(inflater, container, savedInstanceState);
		View view = inflater.inflate(R.layout.fr_zoneedit, container, false);
		RelativeLayout framelay = (RelativeLayout) view.findViewById(R.id.frzoneedit_root);
		framelay.addView(mapView, 0);

		txtName = (EditText) view.findViewById(R.id.frzoneedit_txtname);
		txtName.addTextChangedListener(nameTextChangeListener);

		txtRadius = (EditText) view.findViewById(R.id.frzoneedit_txtradius);
		txtRadius.addTextChangedListener(radiusTextChangeListener);

		seekBar = (SeekBar) view.findViewById(R.id.frzoneedit_seekbar);
		// Progress counts meters above RADIUS_MIN, so 0 means RADIUS_MIN and the maximum means
		// RADIUS_MAX.
		seekBar.setMax((int) (MoZone.RADIUS_MAX - MoZone.RADIUS_MIN));
		seekBar.setOnSeekBarChangeListener(seekBarChangeListener);

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// keep fragment on rotation
		setRetainInstance(true);

		if (isFirstLaunch) {
			isFirstLaunch = false;
			// The listeners set here feed zone edits and the zoom that onDestroy saves.
			Helper.initMap(getMap());
			getMap().setOnMarkerDragListener(markerDragListener);
			getMap().setOnCameraChangeListener(cameraChangeListener);

			zone = getActivity().getIntent().getParcelableExtra(nZone);
			getMap().addMarker(
					new MarkerOptions().position(zone.getCenter())
							.icon(BitmapDescriptorFactory.defaultMarker()).draggable(true));
			circle = addCircle(zone);
			getMap().animateCamera(
					CameraUpdateFactory.newLatLngZoom(zone.getCenter(), Helper.getMapZoom()));

			txtName.requestFocus();
			txtName.setText(zone.getName());
			// Setting this text fires radiusTextChangeListener, which parses the rounded value
			// back. A 1250 m zone therefore shows "1.3", and if 1300 m is within range the seek
			// bar, circle and zone all take 1300 m.
			txtRadius.setText(df.format(zone.getRadius() / 1000.0));
		}
	}

	@Override
	public void onDestroy() {
		// Stores the last zoom reported by cameraChangeListener as the next starting zoom.
		Helper.setMapZoom(zoom);
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean success = true;

		if (item.getItemId() == R.id.menuzoneedit_save) {
			// Saving needs a non-empty name; otherwise only a toast appears and nothing is sent.
			if (!txtName.getText().toString().equalsIgnoreCase("")) {
				uploadZone();
			} else {
				Toast
						.makeText(getActivity(), getResources().getString(R.string.enter_zone),
								Toast.LENGTH_LONG).show();
			}

		} else if (item.getItemId() == R.id.menuzoneedit_maptype) {
			Helper.setNextMapType(getMap());

		} else {
			success = super.onOptionsItemSelected(item);
		}

		return success;
	}

	// ////// Dialogs Listeners //////

	@Override
	public void onAlertDialogClose(boolean isPositive, final FrDialogAlert.DialogType type,
			Bundle extras) {
		// Only a positive answer to the retry alert shown by onLoadFinished starts a new upload;
		// other alerts and answers are ignored.
		if (type == FrDialogAlert.DialogType.FRAGM_RETRY && isPositive) {
			uploadZone();
		}
	}

	@Override
	public void onProgressCancel(Bundle extras) {
		Loader<String> loader = getLoaderManager().getLoader(Helper.idLoaderZoneSet);
		((LoString) loader).cancelLoading();
		// Unlike the delete dialog, this does not dismiss anything, so the editor stays open with
		// its edits.
		getLoaderManager().destroyLoader(Helper.idLoaderZoneSet);
	}

	// //////////////////////////////////////////////////////////////////////////////////////////////////
	// //////////////////////////////////// ZONE UPLOAD
	// ///////////////////////////////////////////////
	// //////////////////////////////////////////////////////////////////////////////////////////////////

	private void uploadZone() {
		Bundle extras = new Bundle();
		extras.putBoolean("kLaunchRequired", true);
		// restartLoader discards any loader with this id, so each save or retry sends a new
		// request built from the zone's current values.
		getLoaderManager().restartLoader(Helper.idLoaderZoneSet, extras, this);
	}

	private Circle addCircle(MoZone zone) {
		return getMap().addCircle(
				new CircleOptions().center(zone.getCenter()).radius(zone.getRadius())
						.fillColor(getResources().getColor(R.color.blue_bright_map))
						.strokeColor(getResources().getColor(R.color.blue_bright_transp))
						.strokeWidth(3));
	}

	@Override
	public Loader<String> onCreateLoader(int id, Bundle extras) {
		JSONObject jsonPayload = new JSONObject();

		try {
			jsonPayload.put("id", Helper.getDeviceId());
			// The numbers 1 for "type" and "mode" are sent exactly as given.
			jsonPayload.put("type", 1);
			jsonPayload.put("mode", 1);
			jsonPayload.put("key", zone.getSequenceNr());
			// The centre travels as one "lat,lon" string, and the radius is converted to
			// kilometres, so 1500 m is sent as 1.5.
			jsonPayload.put("center", zone.getCenter().latitude + "," + zone.getCenter().longitude);
			jsonPayload.put("radius", zone.getRadius() / 1000.0);
			jsonPayload.put("name", zone.getName());

		} catch (JSONException e) {
			// If a put fails, the exception is only printed, and the request still goes out with
			// the fields added before the failure.
			e.printStackTrace();
		}

		extras.putString("kUrl", "watchiemanager/safezone");
		extras.putString("kJsonBody", jsonPayload.toString());

		return new LoString(getActivity(), HttpLoader.LoaderType.ZONE_SET, extras, tZoneEdit, null);
	}

	@Override
	public void onLoadFinished(Loader<String> loader, String jsonResponse) {

		if (jsonResponse == null) {
			Exception ex = ((LoString) loader).getException();
			// The alert is built with the FRAGM_RETRY type that onAlertDialogClose checks for
			// before uploading again.
			FrDialogAlert frAlert = FrDialogAlert.newInstance(tZoneEdit,ex,FrDialogAlert.DialogType.FRAGM_RETRY, null);
			FragmentTransaction fragTrans = getFragmentManager().beginTransaction();
			fragTrans.add(frAlert, "tDialogAlert");
			// The state-loss commit lets the alert be added even if the load finishes after the
			// activity has saved its state.
			fragTrans.commitAllowingStateLoss();
		} else {
			Intent returnIntent = new Intent();
			// The caller gets back the zone object as edited here, not a value parsed from the
			// server response.
			returnIntent.putExtra(FrZoneEdit.nZone, zone);
			getActivity().setResult(Activity.RESULT_OK, returnIntent);
			getActivity().finish();
		}
	}

	@Override
	public void onLoaderReset(Loader<String> loader) {
		// do nothing
	}

	// ////// CONTROL LISTENERS //////

	private final SeekBar.OnSeekBarChangeListener seekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			// Progress p maps back to p + RADIUS_MIN meters, the inverse of the mapping in the
			// radius text watcher.
			double newRadius = (seekBar.getProgress() + MoZone.RADIUS_MIN);
			circle.setFillColor(getResources().getColor(R.color.blue_bright_map));
			zone.setRadius(newRadius);
			// The zone and Helper get the new radius only when the drag ends; during the drag the
			// circle follows through the text field.
			Helper.setZoneRad((float) newRadius);
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			double newRadius = (seekBar.getProgress() + MoZone.RADIUS_MIN);
			txtRadius.setText(df.format(newRadius / 1000.0));
			// The fill is cleared while the thumb is held and restored in onStopTrackingTouch.
			circle.setFillColor(getResources().getColor(android.R.color.transparent));
		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
			// Only user moves rewrite the text. Progress set by the radius text watcher arrives
			// with fromUser false, which stops the text and seek bar from updating each other in a
			// loop.
			if (fromUser) {
				double newRadius = (progress + MoZone.RADIUS_MIN);
				// The new text triggers radiusTextChangeListener, which resizes the circle and
				// updates the zone radius.
				txtRadius.setText(df.format(newRadius / 1000));
			}
		}
	};

	private final GoogleMap.OnMarkerDragListener markerDragListener = new GoogleMap.OnMarkerDragListener() {

		@Override
		public void onMarkerDragStart(Marker marker) {
			circle.setFillColor(getResources().getColor(android.R.color.transparent));
			// The circle follows the marker on every drag event, but the zone centre and the
			// stored coordinates change only in onMarkerDragEnd.
			circle.setCenter(marker.getPosition());
		}

		@Override
		public void onMarkerDragEnd(Marker marker) {
			circle.setFillColor(getResources().getColor(R.color.blue_bright_map));
			circle.setCenter(marker.getPosition());
			zone.setCenter(marker.getPosition());
			Helper.setZoneLat((float) marker.getPosition().latitude);
			Helper.setZoneLon((float) marker.getPosition().longitude);
		}

		@Override
		public void onMarkerDrag(Marker marker) {
			circle.setCenter(marker.getPosition());
		}
	};

	private final TextWatcher nameTextChangeListener = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start,
				int before, int count) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start,
				int count, int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			// Every keystroke is copied into the zone, so a save sends the name as currently
			// typed.
			zone.setName(s.toString());
		}
	};

	private final TextWatcher radiusTextChangeListener = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start,
				int before, int count) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start,
				int count, int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			try {
				// df writes the locale's decimal separator, which may be a comma.
				double newMeters = (Double.valueOf(s.toString().replace(',', '.')) * 1000);
				// Values outside the allowed range are ignored, which leaves the seek bar, circle
				// and zone at their last valid radius. For example, "1,5" parses to 1500 m and
				// sets progress to 1500 minus RADIUS_MIN.
				if (newMeters >= MoZone.RADIUS_MIN && newMeters <= MoZone.RADIUS_MAX) {
					// This programmatic setProgress reaches onProgressChanged with fromUser false,
					// so it does not rewrite the text.
					seekBar.setProgress((int) (newMeters - MoZone.RADIUS_MIN));
					circle.setRadius(newMeters);
					zone.setRadius(newMeters);
				}
			} catch (NumberFormatException e) {
				// do nothing, <s> is not a valid double in the meantime
			}
		}
	};

	private final GoogleMap.OnCameraChangeListener cameraChangeListener = new GoogleMap.OnCameraChangeListener() {

		@Override
		public void onCameraChange(CameraPosition position) {
			// The value is kept only in the field, and onDestroy passes it to Helper.
			zoom = position.zoom;
		}
	};
}
