/*
 * Lists the selected device's recent alerts and opens a map for the one tapped. onActivityCreated
 * attaches an AlertAdapter and starts a LoAlertList loader, passing a kLaunchRequired flag. The
 * flag is true only when Play Services, a password and a device id are all present. onCreateLoader
 * builds the request URL from the current device id. onLoadFinished either swaps the returned
 * MoLocation list into the adapter or shows a retry dialog. The reload menu, the retry answer and
 * a new device selection all restart the loader, and a progress cancel stops and destroys it.
 * Tapping a row starts AcCommon in ALERT_MAP mode with that MoLocation.
 */
package com.dradarel.guard2me.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.dradarel.guard2me.R;
import com.dradarel.guard2me.core.App;
import com.dradarel.guard2me.core.Helper;
import com.dradarel.guard2me.model.HttpLoader;
import com.dradarel.guard2me.model.LoAlertList;
import com.dradarel.guard2me.model.MoLocation;

import java.util.List;

public class FrAlertList extends ListFragment implements LoaderManager.LoaderCallbacks<List<MoLocation>>,
	AcMain.IFragment, FrDialogProgress.IProgressCallback, FrDialogAlert.IAlertCallback {

	/********************
	 * CONSTANT VALUES
	 ********************/
	// Fragment tag
	public final static String tAlertList = "tAlertList";



	/********************
	 * Member variables
	 ********************/
	// Adapter for displaying past notifications from GCM
	private AlertAdapter adapter;



	/********************
	 * LIFECYCLE METHODS
	 ********************/
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Without this, onCreateOptionsMenu is never called and the reload, device and logout
		// items would not appear.
		setHasOptionsMenu(true);
		return inflater.inflate(R.layout.fr_commonlist, container, false);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.menu_alertlist, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Keeps this fragment instance across configuration changes; the list view and adapter are
		// still rebuilt here each time.
		setRetainInstance(true);

		// Initialise list view
		ListView lvAlertString = getListView();
		lvAlertString.setOnItemClickListener(listItemClickListener);
		adapter = new AlertAdapter();
		setListAdapter(adapter);

		// Launch request if application setup successfully
		boolean launchRequired = false;
		int play = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getActivity());
		// All three conditions must hold; otherwise the loader is created with kLaunchRequired
		// false.
		if (play == ConnectionResult.SUCCESS && Helper.getPassword() != null && Helper.getDeviceId() != null) {
			launchRequired = true;
		}
		Bundle instanceState = new Bundle();
		instanceState.putBoolean("kLaunchRequired", launchRequired);
		// If a loader with this id already exists, initLoader reuses it and ignores the new
		// bundle, so the flag only affects the first creation.
		getLoaderManager().initLoader(Helper.idLoaderAlertList, instanceState, this);
	}



	@Override
	public void onLoginCompleted() {
		// NOP - all data refreshed when device selected
	}

	@Override
	public void onDeviceSelected(String deviceId) {
		// Reset loader to load data for newly selected device
		getLoaderManager().destroyLoader(Helper.idLoaderAlertList);
		// Destroying first makes the following initLoader build a new loader with kLaunchRequired
		// true; while detached as an unselected tab, no new loader is started.
		if (!isDetached()) {
			Bundle instanceState = new Bundle();
			instanceState.putBoolean("kLaunchRequired", true);
			getLoaderManager().initLoader(Helper.idLoaderAlertList, instanceState, this);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retValue;
		switch (item.getItemId()) {
			// These casts assume the host activity is AcMain; any other host throws
			// ClassCastException.
			case R.id.menualertlist_logout:
				((AcMain)getActivity()).handleLogout();
				retValue = true;
				break;
			case R.id.menualertlist_devicelist:
				((AcMain)getActivity()).displayDevicesList();
				retValue = true;
				break;
			case R.id.menualertlist_reload:
				downloadAlerts();
				retValue = true;
				break;
			default:
				retValue = super.onOptionsItemSelected(item);
		}
		return retValue;
	}

	@Override
	public void onAlertDialogClose(boolean positiveResponse, FrDialogAlert.DialogType dialogType, Bundle instanceState) {
		// Answers the FRAGM_RETRY dialog that onLoadFinished raises when a download fails.
		if (dialogType == FrDialogAlert.DialogType.FRAGM_RETRY && positiveResponse) {
			downloadAlerts();
		}
	}

	@Override
	public void onProgressCancel(Bundle instanceState) {
		// The load in progress is cancelled before the loader is destroyed, and destroying it
		// triggers onLoaderReset, which empties the list.
		Loader<List<MoLocation>> loader = getLoaderManager().getLoader(Helper.idLoaderAlertList);
		((LoAlertList)loader).cancelLoading();
		getLoaderManager().destroyLoader(Helper.idLoaderAlertList);
	}



	/********************
	 * PRIVATE METHODS
	 ********************/
	private void downloadAlerts() {
		Bundle instanceState = new Bundle();
		instanceState.putBoolean("kLaunchRequired", true);
		// Unlike initLoader, restartLoader drops any existing loader and always starts one with
		// these arguments.
		getLoaderManager().restartLoader(Helper.idLoaderAlertList, instanceState, this);
	}



	/********************
	 * LOADER CALLBACKS
	 ********************/
	@Override
	public Loader<List<MoLocation>> onCreateLoader(int id, Bundle extraArgs) {
		// Every caller in this class passes a non-null bundle, which gains the URL. For example,
		// device id 42 gives "overview/lastalertsin30days/1/42".
		String url = "overview/lastalertsin30days/1/" + Helper.getDeviceId();
		extraArgs.putString("kUrl", url);
		return new LoAlertList(getActivity(), HttpLoader.LoaderType.ALERT_LIST, extraArgs, tAlertList, null);
	}

	@Override
	public void onLoadFinished(Loader<List<MoLocation>> loader, List<MoLocation> data) {
		// Report a failed load, otherwise display the downloaded alerts
		if (data == null) {
			// Null data marks a failed load; the loader's exception becomes the dialog's content.
			// The commit allows state loss because results can arrive after the activity has saved
			// its state.
			Exception ex = ((LoAlertList)loader).getException();
			FrDialogAlert frDialogAlert = FrDialogAlert.newInstance(tAlertList, ex, FrDialogAlert.DialogType.FRAGM_RETRY, null);
			FragmentTransaction fragTransaction = getFragmentManager().beginTransaction();
			fragTransaction.add(frDialogAlert, "tDialogAlert");
			fragTransaction.commitAllowingStateLoss();
		} else {
			adapter.swapData(data);
		}
	}

	/**
	 * Passing null makes the adapter report zero rows and invalidate the list.
	 */
	@Override
	public void onLoaderReset(Loader<List<MoLocation>> loader) {
		// Clear the list data
		adapter.swapData(null);
	}


	/********************
	 * LIST ITEM CLICK LISTENER
	 ********************/
	AdapterView.OnItemClickListener listItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
			// Rows exist only while data is loaded, so getItem does not meet the null-list
			// exception here.
			MoLocation moLocation = (MoLocation)adapter.getItem(pos);
			Intent intent = new Intent(getActivity(), AcCommon.class);
			intent.putExtra(AcCommon.nActivityType, AcCommon.ActivityType.ALERT_MAP);
			intent.putExtra("nLocation", moLocation);
			startActivity(intent);
		}
	};



	/***********************************
	 * LIST ITEM HOLDER
	 ***********************************/
	private static class ViewHolder {
		/**
		 * Row views found once at inflation, so recycled rows skip the findViewById lookups.
		 */
		TextView txtAddress;
		TextView txtAlert;
		TextView txtTime;
	}



	/***********************************
	 * ADAPTER FOR DISPLAYING LIST ITEMS
	 ***********************************/
	private static class AlertAdapter extends BaseAdapter {

		/********************
		 * Member variables
		 * *******************/
		private LayoutInflater inflater;
		// List of alerts to be displayed
		private List<MoLocation> alertList;



		/********************
		 * Constructor
		 ********************/
		public AlertAdapter() {
			// Inflater comes from the application context, so this static adapter holds no
			// reference to the activity.
			inflater = (LayoutInflater)App.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}


		/********************
		 * Adapter methods
		 ********************/
		private void swapData(List<MoLocation> list) {
			alertList = list;
			// Non-null data refreshes the rows; null makes the ListView treat the old data as
			// invalid.
			if (list != null) {
				notifyDataSetChanged();
			} else {
				notifyDataSetInvalidated();
			}
		}

		@Override
		public int getCount() {
			// Returning 0 for a null list means the ListView never calls getItem or getView, which
			// would throw.
			return (alertList != null) ? alertList.size() : 0;
		}

		public Object getItem(int position) {
			if (alertList == null) {
				throw new IllegalStateException("getItem() can only be called when data is valid");
			}
			return alertList.get(position);
		}

		public long getItemId(int position) {
			if (alertList == null) {
				throw new IllegalStateException("getItemId() can only be called when data is valid");
			}
			return ((MoLocation)getItem(position)).getId();
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			if (alertList == null) {
				throw new IllegalStateException("getView() can only be called when data is valid");
			}
			// Recycled rows reuse their holder; only newly inflated rows get views found and the
			// background set.
			if (convertView == null) {
				viewHolder = new ViewHolder();
				convertView = inflater.inflate(R.layout.lr_alert, parent, false);
				viewHolder.txtAlert = (TextView)convertView.findViewById(R.id.lralert_alert);
				viewHolder.txtAddress = (TextView)convertView.findViewById(R.id.lralert_address);
				viewHolder.txtTime = (TextView)convertView.findViewById(R.id.lralert_time);
				convertView.setBackgroundResource(R.drawable.sh_bkg_gray);
				convertView.setTag(viewHolder);
			}	else {
				viewHolder = (ViewHolder)convertView.getTag();
			}
			MoLocation moLocation = (MoLocation)getItem(position);
			viewHolder.txtAlert.setText(moLocation.getAlert());
			viewHolder.txtAddress.setText(moLocation.getAddress());
			viewHolder.txtTime.setText(moLocation.getTime());
			return convertView;
		}
	}
}
