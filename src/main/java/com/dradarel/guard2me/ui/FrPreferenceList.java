/*
 * Shows the selected device's settings in check boxes, two spinners and a text field, and sends
 * edited values back. Loads start from onActivityCreated, onDeviceSelected or downloadPreference
 * and end in this fragment's own loader callbacks. A successful result is kept in the preference
 * field and copied into the views by showPreference. uploadPreference copies the views back into
 * that same object and starts a second loader through saveCallbacks, whose request body is built
 * from it. A failure of either loader opens a retry alert whose extras carry the loader id, and
 * the dialog callbacks use that id to retry or cancel the matching action.
 */
package com.dradarel.guard2me.ui;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import com.dradarel.guard2me.R;
import com.dradarel.guard2me.core.Helper;
import com.dradarel.guard2me.core.HttpWorker;
import com.dradarel.guard2me.model.HttpLoader;
import com.dradarel.guard2me.model.LoPreferenceList;
import com.dradarel.guard2me.model.LoString;
import com.dradarel.guard2me.model.MoPreference;
import com.dradarel.guard2me.model.MoPreference.BatteryLevel;
import com.dradarel.guard2me.model.MoPreference.FallSensitivity;
import com.dradarel.guard2me.ui.FrDialogAlert.DialogType;

/**
 * The Settings tab: shows the settings of the selected device, loaded under loader id 50, saves
 * them under loader id 51, and opens the list of safe zones.
 */
public class FrPreferenceList extends Fragment implements
		LoaderManager.LoaderCallbacks<MoPreference>, AcMain.IFragment,
		FrDialogProgress.IProgressCallback, FrDialogAlert.IAlertCallback {
	/**
	 * Owner tag handed to both loaders and to the retry alert.
	 */
	public static final String tPreferenceList = "tPreferenceList";

	/**
	 * Key in the extras passed to dialogs; its value tells which action a retry or a progress
	 * cancel is for: 50 loads the settings, 51 saves them.
	 */
	private final String kLoaderId = "kLoaderId";

	/**
	 * Null until the first successful load and again after onLoaderReset; uploadPreference sends
	 * nothing while it is null, and saveCallbacks builds the request body from it.
	 */
	private MoPreference preference;
	private CheckBox chkFall;
	private Spinner spnFallSensitivity;
	private CheckBox chkZoneExit;
	private CheckBox chkZoneEnter;
	private CheckBox chkSos;
	private CheckBox chkLowBattery;
	private Spinner spnInterval;
	private EditText txtEmergency;

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.menu_preferencelist, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		setHasOptionsMenu(true);
		View view = inflater.inflate(R.layout.fr_preferencelist, container, false);

		chkFall = (CheckBox) view.findViewById(R.id.frpreferencelist_fall);
		chkZoneExit = (CheckBox) view.findViewById(R.id.frpreferencelist_zoneexit);
		chkZoneEnter = (CheckBox) view.findViewById(R.id.frpreferencelist_zoneenter);
		chkSos = (CheckBox) view.findViewById(R.id.frpreferencelist_sos);
		chkLowBattery = (CheckBox) view.findViewById(R.id.frpreferencelist_lowbattery);
		txtEmergency = (EditText) view.findViewById(R.id.frpreferencelist_emergencytext);

		spnFallSensitivity = (Spinner) view.findViewById(R.id.frpreferencelist_fallsensitivity);
		// Spinner positions are read through FallSensitivity.newInstance and written through
		// getPosition, so this list's order must agree with both.
		spnFallSensitivity.setAdapter(new ArrayAdapter<FallSensitivity>(getActivity(),
				android.R.layout.simple_spinner_dropdown_item, FallSensitivity.getValuesList()));
		spnInterval = (Spinner) view.findViewById(R.id.frpreferencelist_interval);
		// Positions of this spinner go through newInstanceFromPosition, not newInstance, because a
		// level's position and its code can differ: position 5 is HOUR8, while newInstance(5)
		// gives null.
		spnInterval.setAdapter(new ArrayAdapter<BatteryLevel>(getActivity(),
				android.R.layout.simple_spinner_dropdown_item, BatteryLevel.getValuesArray()));

		// The zones button replaces this tab with the zone list; see onZonesClickListener.
		view.findViewById(R.id.frpreferencelist_zones).setOnClickListener(onZonesClickListener);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// A network load is wanted only when both a password and a device id are known.
		boolean isLaunchRequired = (Helper.getPassword() != null && Helper.getDeviceId() != null);
		// onCreateLoader adds the url to these same args before the loader is built.
		Bundle args = new Bundle();
		args.putBoolean("kLaunchRequired", isLaunchRequired);
		// initLoader reuses an existing loader 50, so re-attaching the tab shows its last result.
		getLoaderManager().initLoader(Helper.idLoaderPreferenceGet, args, this);
	}

	@Override
	public void onLoginCompleted() {
	}

	@Override
	public void onDeviceSelected(String deviceId) {
		// Destroying first makes initLoader build the url for the newly selected device.
		getLoaderManager().destroyLoader(Helper.idLoaderPreferenceGet);
		// While the tab is detached, the old loader is only dropped, so no request runs for a tab
		// that is not shown.
		if (!isDetached()) {
			Bundle args = new Bundle();
			args.putBoolean("kLaunchRequired", true);
			getLoaderManager().initLoader(Helper.idLoaderPreferenceGet, args, this);
		}
	}

	/**
	 * Loads the settings again after the delay, e.g. once the zone list has been closed.
	 */
	public void initLoaderDelayed(long delayMillis) {
		// The Handler posts to the looper of the calling thread; isAdded stops a late run from
		// using the loader manager of a fragment that was removed in the meantime.
		// onDeviceSelected ignores its argument, because onCreateLoader reads the device id from
		// Helper.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				if (isAdded()) {
					onDeviceSelected(Helper.getDeviceId());
				}
			}
		}, delayMillis);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retVal;
		switch (item.getItemId()) {
		case R.id.menupreferencelist_save:
			uploadPreference();
			retVal = true;
			break;
		case R.id.menupreferencelist_reload:
			downloadPreference();
			retVal = true;
			break;
		// Both casts require the host activity to be AcMain.
		case R.id.menupreferencelist_devicelist:
			((AcMain) getActivity()).displayDevicesList();
			retVal = true;
			break;
		case R.id.menupreferencelist_logout:
			((AcMain) getActivity()).handleLogout();
			retVal = true;
			break;
		default:
			retVal = super.onOptionsItemSelected(item);
			break;
		}
		return retVal;
	}

	private final View.OnClickListener onZonesClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The settings stay hidden under the zone list; Back pops the list and shows them again.
			FragmentTransaction ft = getFragmentManager().beginTransaction();
			ft.hide(FrPreferenceList.this);
			// The zone list goes into android.R.id.content and so covers the whole content area of
			// the activity.
			ft.add(android.R.id.content, new FrZoneList(), FrZoneList.tZoneList);
			ft.addToBackStack(null);
			ft.commit();
		}
	};

	@Override
	public void onAlertDialogClose(boolean positiveResponse, DialogType dlgType, Bundle extras) {
		// Only a positive answer to a retry alert acts. A missing id reads as 0 and matches
		// neither loader.
		if (dlgType == DialogType.FRAGM_RETRY && positiveResponse) {
			if (extras.getInt(kLoaderId) == Helper.idLoaderPreferenceGet) {
				downloadPreference();
			} else if (extras.getInt(kLoaderId) == Helper.idLoaderPreferenceSet) {
				uploadPreference();
			}
		}
	}

	@Override
	public void onProgressCancel(Bundle extras) {
		// Cancelling the running request before destroying the loader keeps its late result from
		// reaching the callbacks.
		int id = extras.getInt(kLoaderId);
		Loader<?> loader = getLoaderManager().getLoader(id);
		((HttpLoader<?>) loader).cancelLoading();
		getLoaderManager().destroyLoader(id);
	}

	private void downloadPreference() {
		Bundle args = new Bundle();
		args.putBoolean("kLaunchRequired", true);
		// restartLoader drops any earlier result and always starts a new request, whereas
		// initLoader would deliver the result it already holds.
		getLoaderManager().restartLoader(Helper.idLoaderPreferenceGet, args, this);
	}

	/**
	 * Takes the values shown into the loaded settings and sends them; nothing is sent before the
	 * settings have been loaded.
	 */
	private void uploadPreference() {
		if (preference == null) {
			return;
		}
		// Every field must be copied before the loader is created, because
		// saveCallbacks.onCreateLoader serialises the object at that moment.
		preference.setFallAlerts(chkFall.isChecked());
		preference.setFallSensitivity(FallSensitivity.newInstance(spnFallSensitivity.getSelectedItemPosition()));
		preference.setZoneExit(chkZoneExit.isChecked());
		preference.setZoneEnter(chkZoneEnter.isChecked());
		preference.setSosButton(chkSos.isChecked());
		preference.setLowBattery(chkLowBattery.isChecked());
		preference.setBatteryLevel(BatteryLevel.newInstanceFromPosition(spnInterval.getSelectedItemPosition()));
		preference.setEmergencyText(txtEmergency.getText().toString());

		Bundle args = new Bundle();
		args.putBoolean("kLaunchRequired", true);
		// restartLoader ensures that each save builds a new body; reusing an existing loader 51
		// through initLoader would send the body it was created with.
		getLoaderManager().restartLoader(Helper.idLoaderPreferenceSet, args, saveCallbacks);
	}

	private void showPreference(MoPreference pref) {
		chkFall.setChecked(pref.isFallAlerts());
		spnFallSensitivity.setSelection(pref.getFallSensitivity().getPosition());
		chkZoneExit.setChecked(pref.isZoneExit());
		chkZoneEnter.setChecked(pref.isZoneEnter());
		chkSos.setChecked(pref.isSosButton());
		chkLowBattery.setChecked(pref.isLowBattery());
		spnInterval.setSelection(pref.getBatteryLevel().getPosition());
		txtEmergency.setText(pref.getEmergencyText());
	}

	private void showRetryAlert(Exception e, int loaderId) {
		Bundle extras = new Bundle();
		extras.putInt(kLoaderId, loaderId);
		// commitAllowingStateLoss keeps a load that finishes after the activity saved its state
		// from throwing IllegalStateException; in that case the alert can be lost.
		FrDialogAlert frAlert = FrDialogAlert.newInstance(tPreferenceList, e, DialogType.FRAGM_RETRY, extras);
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		// This tag is also what the tests use to find the alert.
		ft.add(frAlert, "tDialogAlert");
		ft.commitAllowingStateLoss();
	}

	/***************************************************************************************
	 * Loader 50: the settings of the selected device
	 **************************************************************************************/
	@Override
	public Loader<MoPreference> onCreateLoader(int id, Bundle args) {
		// onProgressCancel and onAlertDialogClose read this id back from the same key.
		Bundle extras = new Bundle();
		extras.putInt(kLoaderId, id);
		// The url is fixed at creation time: for device "1001" it is URL_PREFERENCES + "/1001".
		// This is why onDeviceSelected destroys the loader before calling initLoader.
		args.putString("kUrl", HttpWorker.URL_PREFERENCES + "/" + Helper.getDeviceId());
		return new LoPreferenceList(getActivity(), HttpLoader.LoaderType.PREFERENCE_GET, args,
				tPreferenceList, extras);
	}

	@Override
	public void onLoadFinished(Loader<MoPreference> loader, MoPreference data) {
		// A null result signals failure; the loader keeps the exception, and the alert shows it.
		if (data == null) {
			showRetryAlert(((LoPreferenceList) loader).getException(), Helper.idLoaderPreferenceGet);
		} else {
			preference = data;
			showPreference(data);
		}
	}

	@Override
	public void onLoaderReset(Loader<MoPreference> loader) {
		// After a reset nothing is sent until a new load arrives.
		preference = null;
	}

	/***************************************************************************************
	 * Loader 51: saving the settings
	 **************************************************************************************/
	private final LoaderManager.LoaderCallbacks<String> saveCallbacks = new LoaderManager.LoaderCallbacks<String>() {
		@Override
		public Loader<String> onCreateLoader(int id, Bundle args) {
			Bundle extras = new Bundle();
			extras.putInt(kLoaderId, id);
			// Saving posts to the base preferences url without a device id; the JSON body carries
			// the id.
			args.putString("kUrl", HttpWorker.URL_PREFERENCES);
			// preference is not null here, because uploadPreference returns before starting this
			// loader when it is null.
			args.putString("kJsonBody", preference.createJsonObject().toString());
			return new LoString(getActivity(), HttpLoader.LoaderType.PREFERENCE_SET, args,
					tPreferenceList, extras);
		}

		@Override
		public void onLoadFinished(Loader<String> loader, String response) {
			// A null response signals failure, which is reported like a failed load but with the
			// save loader's id, so a retry saves again.
			if (response == null) {
				showRetryAlert(((LoString) loader).getException(), Helper.idLoaderPreferenceSet);
			} else {
				// The loaded settings now hold what was saved, and a re-attached tab shows them.
				Loader<MoPreference> loPreference = getLoaderManager().getLoader(Helper.idLoaderPreferenceGet);
				((LoPreferenceList) loPreference).setPreference(preference);
			}
		}

		@Override
		public void onLoaderReset(Loader<String> loader) {
		}
	};
}
