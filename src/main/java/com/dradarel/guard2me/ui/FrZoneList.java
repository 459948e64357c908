/*
 * Shows the selected device's zones in a list that a LoZoneList loader fills over HTTP under the
 * id Helper.idLoaderZoneGet. The options menu lets the user select, add, edit, delete or reload
 * zones. Selections, results from the edit screen and successful deletes are applied by casting
 * that loader to LoZoneList, after which ZoneAdapter is told to redraw. onLoadFinished passes each
 * result to the adapter, and a null result raises a retry alert. The alert and progress callbacks
 * read the id stored under kLoaderId in their extras to decide whether to reload or to delete
 * again.
 */
package com.dradarel.guard2me.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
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
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.dradarel.guard2me.R;
import com.dradarel.guard2me.core.App;
import com.dradarel.guard2me.core.Helper;
import com.dradarel.guard2me.model.HttpLoader;
import com.dradarel.guard2me.model.LoZoneList;
import com.dradarel.guard2me.model.MoZone;
import com.dradarel.guard2me.ui.AcCommon.ActivityType;
import com.dradarel.guard2me.ui.FrDialogAlert.DialogType;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.List;

public class FrZoneList extends ListFragment implements
		LoaderManager.LoaderCallbacks<List<MoZone>>, AcMain.IFragment,
		FrDialogProgress.IProgressCallback,
		FrDialogAlert.IAlertCallback {
	public static final String tZoneList = "tZoneList";

	
	/**
	 * Bundle key for the id that the extras carry, either Helper.idLoaderZoneGet or
	 * Helper.idLoaderZoneDelete, so a retry can tell a failed load from a failed delete.
	 */
	private final String kLoaderId = "kLoaderId";
	
	private ZoneAdapter adapter;
	/**
	 * Both request codes open AcCommon as ZONE_EDIT. Only the code tells onActivityResult whether
	 * to add the returned zone or replace an existing one.
	 */
	private final int rcZoneCreate = 200;
	private final int rcZoneEdit = 300;
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.menu_preferencelist_zone, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Without this flag the fragment is never asked for its menu, and onCreateOptionsMenu is
		// not called.
		setHasOptionsMenu(true);
		return inflater.inflate(R.layout.fr_commonlist, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		setRetainInstance(false);
		getListView().setOnItemClickListener(listItemClickListener);
		adapter = new ZoneAdapter();
		setListAdapter(adapter);
		
		// The flag is true only when both a password and a device id are known. For example, with
		// no device chosen yet it is false.
		boolean isLaunchRequired = (Helper.getPassword() != null && Helper.getDeviceId() != null); 
		Bundle args = new Bundle();
		args.putBoolean("kLaunchRequired", isLaunchRequired);
		// initLoader reuses an existing loader with this id, so these args only take effect when
		// no such loader exists yet.
		getLoaderManager().initLoader(Helper.idLoaderZoneGet, args, this);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);
	    // Only RESULT_OK changes the list. A cancelled edit screen leaves the zones as they were.
	    if (requestCode == rcZoneCreate && resultCode == Activity.RESULT_OK) {
	    	MoZone zone = data.getParcelableExtra("nZone");
	    	Loader<List<MoZone>> loZoneList = getLoaderManager().getLoader(Helper.idLoaderZoneGet);
	    	((LoZoneList)loZoneList).addZone(zone);
	    	adapter.notifyDataSetChanged();
	    }
	    else if (requestCode == rcZoneEdit && resultCode == Activity.RESULT_OK) {
	    	MoZone zone = data.getParcelableExtra("nZone");
	    	Loader<List<MoZone>> loZoneList = getLoaderManager().getLoader(Helper.idLoaderZoneGet);
	    	((LoZoneList)loZoneList).editZone(zone);
	    	adapter.notifyDataSetChanged();
	    }
	}
	
	/**
	 * Removes the deleted zone through the loader and redraws the rows from the adapter's current
	 * list.
	 */
	public void onZoneDeleteSuccess(MoZone zone) {
    	Loader<List<MoZone>> loZoneList = getLoaderManager().getLoader(Helper.idLoaderZoneGet);
    	((LoZoneList)loZoneList).deleteZone(zone);
    	adapter.notifyDataSetChanged();
	}
	/**
	 * The alert is tagged with idLoaderZoneDelete, so a positive answer in onAlertDialogClose runs
	 * deleteZone again. commitAllowingStateLoss lets the dialog be added even after the activity
	 * state was saved.
	 */
	public void onZoneDeleteFailure(Exception e) {
		Bundle extras = new Bundle();
		extras.putInt(kLoaderId, Helper.idLoaderZoneDelete);
		FrDialogAlert frAlert = FrDialogAlert.newInstance(tZoneList, e,
				DialogType.FRAGM_RETRY, extras);
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		ft.add(frAlert, "tDialogAlert");
		ft.commitAllowingStateLoss();
	}
	
	
	@Override
	public void onLoginCompleted() {
	}
	@Override
	public void onDeviceSelected(String deviceId) {
		// Restart the Loader to get list of zones
		getLoaderManager().destroyLoader(Helper.idLoaderZoneGet); 
		
		if (!isDetached()) {
			Bundle args = new Bundle();
			args.putBoolean("kLaunchRequired", true);
			getLoaderManager().initLoader(Helper.idLoaderZoneGet, args, this);
		}
	}
	protected void onBackClick() {
		FrPreferenceList frPrefList = (FrPreferenceList)
			getFragmentManager().findFragmentByTag("tPreferenceList");
		// Passes 300L to the preference list fragment that is found by its tag.
		frPrefList.initLoaderDelayed(300L);		
	}

	/**
	 * Caches a row's two text views on the row through setTag, so a recycled row skips the
	 * findViewById lookups.
	 */
	private static class ViewHolder {
		TextView txtName;
		TextView txtRadius;
	}

	/**
	 * A static class holds no reference to the fragment and inflates rows through App.context. A
	 * null zoneList means there is no data: getCount returns 0 and the other accessors throw.
	 */
	private static class ZoneAdapter extends BaseAdapter {
		private LayoutInflater inflater;
		private List<MoZone> zoneList;
		
		private ZoneAdapter() {
			this.inflater = (LayoutInflater) App.context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		
		/**
		 * A null list invalidates the data instead of reporting a change, so the list view drops
		 * all rows.
		 */
		private void swapData(List<MoZone> data) {
			zoneList = data;
			if (data != null) {
				notifyDataSetChanged();
			} else {
				notifyDataSetInvalidated();
			}
	    }
		
		/**
		 * Returns the first zone flagged as selected, or null when there is no list or no zone is
		 * selected.
		 */
		private MoZone getSelectedZone() {
			MoZone zoneSelected = null;
			if (zoneList == null) {
				return zoneSelected;
			}
			for (MoZone zone : zoneList) {
				if (zone.isSelected()) {
					zoneSelected = zone;
					break;
				}
			}
			return zoneSelected;
		}

		@Override
		public int getCount() {
			return zoneList != null ? zoneList.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			if (zoneList == null) {
				throw new IllegalStateException(
						"getItem() can only be called when data is valid");
			}
			return zoneList.get(position);
		}

		@Override
		public long getItemId(int position) {
			if (zoneList == null) {
				throw new IllegalStateException(
						"getItemId() can only be called when data is valid");
			}
			MoZone zone = (MoZone) getItem(position);
			// Row ids are zone sequence numbers, not list positions.
			return zone.getSequenceNr();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (zoneList == null) {
				throw new IllegalStateException(
						"getView() can only be called when data is valid");
			}
			if (convertView == null) {
				holder = new ViewHolder();

				convertView = inflater.inflate(R.layout.lr_zone, parent, false);
				holder.txtName = (TextView) convertView
						.findViewById(R.id.lrzone_name);
				holder.txtRadius = (TextView) convertView
						.findViewById(R.id.lrzone_radius);
				convertView.setBackgroundResource(R.drawable.sh_bkg_gray);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
  		
    		// The radius is divided by 1000 and shown with one decimal, rounded half up. For
    		// example, 1250 gives 1.25, shown as "1.3 km".
    		DecimalFormat df = new DecimalFormat("0.0");
            df.setRoundingMode(RoundingMode.HALF_UP);
			MoZone zone = (MoZone) getItem(position);
			holder.txtName.setText(zone.getName());
			holder.txtRadius.setText(df.format(zone.getRadius()/1000.00) + " km");
			
			// Both branches set colours and background because a recycled row may still carry the
			// other state's styling.
			if (zone.isSelected()) {
				holder.txtName.setTextColor(App.context.getResources()
						.getColor(android.R.color.white));
				holder.txtRadius.setTextColor(App.context.getResources()
						.getColor(android.R.color.white));
				convertView.setBackgroundResource(R.drawable.sh_bkg_blue_bright);
			} else {
				holder.txtName.setTextColor(App.context.getResources()
						.getColor(android.R.color.black));
				holder.txtRadius.setTextColor(App.context.getResources()
						.getColor(android.R.color.black));
				convertView.setBackgroundResource(R.drawable.sh_bkg_gray);
			}
			return convertView;
		}
	}
	
	private final OnItemClickListener listItemClickListener = new OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			Loader<List<MoZone>> loZoneList = getLoaderManager().getLoader(Helper.idLoaderZoneGet);
			((LoZoneList)loZoneList).setSelectedZone(position);
			adapter.notifyDataSetChanged();
		}
	};
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retVal;
		switch (item.getItemId()) {
		case R.id.menupreferencelist_zone_logout:
			((AcMain) getActivity()).handleLogout();
			retVal = true;
			break;

		case R.id.menupreferencelist_zone_reload:
			downloadZones();
			retVal = true;
			break;

		case R.id.menupreferencelist_zone_delete:
			deleteZone();
			retVal = true;
			break;
			
		case R.id.menupreferencelist_zone_edit:
			// With nothing selected, a toast asks the user to pick a zone instead of opening the
			// editor.
			MoZone zoneToEdit = adapter.getSelectedZone();
			if (zoneToEdit != null) {
		    	Intent intent = new Intent(getActivity(), AcCommon.class);
		    	intent.putExtra("nActivityType", ActivityType.ZONE_EDIT); 
		    	intent.putExtra("nZone", zoneToEdit);
		    	startActivityForResult(intent, rcZoneEdit);
			}
			else {
    			String strError = getResources().getString(R.string.edit_zone_prompt);
    			Toast.makeText(getActivity(), strError, Toast.LENGTH_LONG).show();
			}
			retVal = true;
			break;
			
		case R.id.menupreferencelist_zone_add:
	    	Loader<List<MoZone>> loZoneList = getLoaderManager().getLoader(Helper.idLoaderZoneGet);
	    	// A cancelled load leaves no zones to number the new one from, so they are loaded again.
	    	if (loZoneList == null) {
	    		downloadZones();
	    		retVal = true;
	    		break;
	    	}
	    	// The new zone is numbered one past the highest existing sequence number. If the
	    	// highest is 4, the new zone gets 5.
	    	int lastSequenceNr = ((LoZoneList)loZoneList).getMaxSequenceNr();
	    	MoZone newZone = MoZone.defaultZone(lastSequenceNr+1);
	    	Intent intent = new Intent(getActivity(), AcCommon.class);
	    	intent.putExtra("nActivityType", ActivityType.ZONE_EDIT); 
	    	intent.putExtra("nZone", newZone);
	    	startActivityForResult(intent, rcZoneCreate);
			retVal = true;
			break;
			
		case R.id.menupreferencelist_zone_devicelist:
			((AcMain) getActivity()).displayDevicesList();
			retVal = true;
			break;
			
		default:
			retVal = super.onOptionsItemSelected(item);
			break;
		}
		return retVal;
	}
	
	/***************************************************************************************
	 * Retry handling, zone download and deletion
	 **************************************************************************************/
	@Override
	public void onAlertDialogClose(boolean positiveResponse, DialogType dlgType, Bundle extras) {
		// Only a positive answer to a retry dialog acts. Declining leaves the list and the loader
		// untouched.
		if (dlgType == DialogType.FRAGM_RETRY) {
			if (positiveResponse) {
				if (extras.getInt(kLoaderId) == Helper.idLoaderZoneGet) {
					downloadZones();
				}
				else if (extras.getInt(kLoaderId) == Helper.idLoaderZoneDelete) {
					deleteZone();
				}
			}
		} 
	}
	@Override
	public void onProgressCancel(Bundle extras) {
		if (extras.getInt(kLoaderId) == Helper.idLoaderZoneGet) {
			Loader<List<MoZone>> loGet = getLoaderManager().getLoader(Helper.idLoaderZoneGet);
			((LoZoneList)loGet).cancelLoading();
			getLoaderManager().destroyLoader(Helper.idLoaderZoneGet);
		}
	}
	
	private void downloadZones() {
		Bundle args = new Bundle();
		args.putBoolean("kLaunchRequired", true);
		// Unlike initLoader, restartLoader always replaces the loader with a new one, so the zones
		// are fetched again with the launch flag forced to true.
		getLoaderManager().restartLoader(Helper.idLoaderZoneGet, args, this);
	}

	private void deleteZone() {
		
		// Deletion is confirmed in an FrZoneDelete dialog that receives the selected zone under
		// "kZone". The dialog is shown on the activity's fragment manager.
		MoZone zoneToDelete = adapter.getSelectedZone();
		if (zoneToDelete != null) {
			Bundle args = new Bundle();
			args.putParcelable("kZone", zoneToDelete);
		
			FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
			FrZoneDelete frZoneDelete = FrZoneDelete.newInstance(args);
			frZoneDelete.show(fragmentManager, "tZoneDelete");
		}
		else {
			String strError = getResources().getString(R.string.delete_zone_prompt);
			Toast.makeText(getActivity(), strError, Toast.LENGTH_LONG).show();
		}

	}
	
	/***************************************************************************************
	 * Overridden Methods of LoaderManager.LoaderCallbacks<List<MoZone>>
	 **************************************************************************************/
	@Override
	public Loader<List<MoZone>> onCreateLoader(int id, Bundle args) {
		// The extras record which loader reports back, so a progress cancel can be matched to this
		// id.
		Bundle extras = new Bundle();
		extras.putInt(kLoaderId, id);
		
		LoZoneList loader = null;
		// Only the zone-get id builds a loader; any other id returns null. The url and the current
		// device id are added to the caller's args bundle, so a loader created after a device
		// change uses the new id.
		if (id == Helper.idLoaderZoneGet) {
			args.putString("kUrl", "overview/geofence");
			args.putString("kDeviceId", Helper.getDeviceId());
			loader = new LoZoneList(getActivity(), HttpLoader.LoaderType.ZONE_GET,
					args, tZoneList, extras); 
		}
		return loader;
	}

	@Override
	public void onLoadFinished(Loader<List<MoZone>> loader, List<MoZone> data) {
		// A failed load still falls through to swapData(null) below, so the list empties while the
		// retry alert is shown.
		if (data == null) {
			Bundle extras = new Bundle();
			extras.putInt(kLoaderId, Helper.idLoaderZoneGet);
			Exception e = ((LoZoneList)loader).getException();
			FrDialogAlert frAlert = FrDialogAlert.newInstance(tZoneList, e,
					DialogType.FRAGM_RETRY, extras);
			FragmentTransaction ft = getFragmentManager().beginTransaction();
			ft.add(frAlert, "tDialogAlert");
			ft.commitAllowingStateLoss();
		}
		
		if (loader.getId() == Helper.idLoaderZoneGet) {
			adapter.swapData(data);
		}
	}

	@Override
	public void onLoaderReset(Loader<List<MoZone>> loader) {
		// Drop the reference to the existing zone list
		if (loader.getId() == Helper.idLoaderZoneGet) {
			// The adapter drops its list here because it must not keep rows that belong to a
			// loader being reset.
			adapter.swapData(null);
		}
	}

}
