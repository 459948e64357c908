/*
 * Lists the devices grouped by fleet in an expandable list and lets the user pick the active
 * device. Two loaders fetch the device and fleet lists as JSON strings. The adapter keeps both
 * strings and builds its groups only once both are present, usually adding an All devices group.
 * Clicking an unselected device stores it in Helper and finishes with RESULT_OK and kDeviceId;
 * clicking the selected one finishes with RESULT_CANCELED. Reload and retry clear the strings and
 * restart both loaders, and a failed load or bad JSON shows the retry dialog.
 */
package com.dradarel.guard2me.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.dradarel.guard2me.R;
import com.dradarel.guard2me.core.App;
import com.dradarel.guard2me.core.Helper;
import com.dradarel.guard2me.model.HttpLoader;
import com.dradarel.guard2me.model.LoString;
import com.dradarel.guard2me.model.MoDevice;
import com.dradarel.guard2me.model.MoFleet;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FrDeviceList extends Fragment implements
		LoaderManager.LoaderCallbacks<String>, FrDialogProgress.IProgressCallback, FrDialogAlert.IAlertCallback {
	public static final String tDeviceList = "tDeviceList";

	public static final String kDeviceId = "kDeviceId"; // the id of the device that should be set as active

	/**
	 * Created in onActivityCreated, so the loader callbacks and click listener rely on it existing
	 * by then.
	 */
	private DeviceAdapter adapter;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		this.setHasOptionsMenu(true);
		return inflater.inflate(R.layout.fr_devicelist, container, false);
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.menu_devicelist, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The retained instance keeps its fields across recreation, but a new adapter is still
		// built here each time the activity is created.
		this.setRetainInstance(true);

		ExpandableListView list = (ExpandableListView)getActivity().findViewById(R.id.frdevicelist_list);
		list.setOnGroupCollapseListener(onGroupCollapseListener);
		list.setOnGroupExpandListener(onGroupExpandListener);
		list.setOnChildClickListener(onChildClickListener);
		
		adapter = new DeviceAdapter(getFragmentManager());
		list.setAdapter(adapter);
		
		Bundle args = new Bundle();
		args.putBoolean("kLaunchRequired", true);
		// Both loaders start together and may finish in either order; the adapter waits until it
		// holds both results.
		getLoaderManager().initLoader(Helper.idLoaderDeviceList, args, this);
		getLoaderManager().initLoader(Helper.idLoaderFleetList, args, this);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean isProcessed = true;
		
		if (item.getItemId() == R.id.menudevice_reload) {
			downloadDevicesAndFleets();
		}
		else {
			isProcessed = super.onOptionsItemSelected(item);
		}

		return isProcessed;
	}
	
	@Override
	public void onAlertDialogClose(boolean isPositive, FrDialogAlert.DialogType dialogType, Bundle optData) {
		if (dialogType == FrDialogAlert.DialogType.FRAGM_RETRY && isPositive) {
			downloadDevicesAndFleets();
		}
	}
	
	@Override
	public void onProgressCancel(Bundle optData) {
		// Both loaders are cancelled first and destroyed afterwards, because after destroyLoader
		// getLoader no longer finds them by id.
		Loader<String> loader = getLoaderManager().getLoader(Helper.idLoaderDeviceList);
		((LoString)loader).cancelLoading();
		loader = getLoaderManager().getLoader(Helper.idLoaderFleetList);
		((LoString)loader).cancelLoading();
		getLoaderManager().destroyLoader(Helper.idLoaderDeviceList);
		getLoaderManager().destroyLoader(Helper.idLoaderFleetList);
	}

	private void downloadDevicesAndFleets() {
		// Clearing the stored strings makes parsing wait until both restarted loaders have
		// delivered again; the current groups stay visible meanwhile.
		if (adapter != null) {
			adapter.resetData();
		}
		Bundle args = new Bundle();
		args.putBoolean("kLaunchRequired", true);
		// restartLoader, unlike initLoader, drops any previous result and starts a new load.
		getLoaderManager().restartLoader(Helper.idLoaderDeviceList, args, this);
		getLoaderManager().restartLoader(Helper.idLoaderFleetList, args, this);
	}
	
	@Override
	public Loader<String> onCreateLoader(int id, Bundle args) {
		LoString loader = null;
		if (id == Helper.idLoaderDeviceList) {
			args.putString("kUrl", "track/devices");
			loader = new LoString(getActivity(), HttpLoader.LoaderType.DEVICE_LIST, args, tDeviceList, null);
		}
		else if (id == Helper.idLoaderFleetList) {
			args.putString("kUrl", "track/fleets");
			loader = new LoString(getActivity(), HttpLoader.LoaderType.FLEET_LIST, args, tDeviceList, null);
		}
		return loader;
	}
	
	@Override
	public void onLoadFinished(Loader<String> loader, String data) {
		if (data != null) {
			if (loader.getId() == Helper.idLoaderDeviceList) {
				adapter.swapDeviceData(data);
			}
			else if (loader.getId() == Helper.idLoaderFleetList) {
				adapter.swapFleetData(data);
			}
			
			ExpandableListView list = (ExpandableListView)getActivity().findViewById(R.id.frdevicelist_list);
			// Every group is expanded after each delivery. Before both strings are present the
			// group count is 0 and the loop does nothing.
			for (int i = 0; i < adapter.getGroupCount(); i++) {
				list.expandGroup(i);
			}
		}
		else {
			// show an alert dialog with the error message
			Exception exc = ((LoString)loader).getException();
			// commitAllowingStateLoss lets the dialog be added even if the activity has already
			// saved its state.
			FrDialogAlert frAlert = FrDialogAlert.newInstance(tDeviceList, exc, FrDialogAlert.DialogType.FRAGM_RETRY, null);
			FragmentTransaction tr = getFragmentManager().beginTransaction();
			tr.add(frAlert, "tDialogAlert");
			tr.commitAllowingStateLoss();
		}
	}
	
	@Override
	public void onLoaderReset(Loader<String> loader) {
		// A null device string drops the built groups and invalidates the list.
		adapter.swapDeviceData(null);
	}
	
	ExpandableListView.OnChildClickListener onChildClickListener = new ExpandableListView.OnChildClickListener() {
		@Override
		public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
			// Groups are MoFleet and children MoDevice. In the All devices group the fleet id is
			// 0, so choosing a device there stores fleet id 0 in Helper.
			MoDevice device = (MoDevice) adapter.getChild(groupPosition, childPosition);
			MoFleet fleet = (MoFleet) adapter.getGroup(groupPosition);
			
			if (!device.isSelected()) {
				Helper.setDeviceId(device.getId());
				Helper.setDeviceName(device.getName());
				Helper.setFleetId(fleet.getId());
				Intent data = new Intent();
				data.putExtra(kDeviceId, device.getId());
				getActivity().setResult(Activity.RESULT_OK, data);
				getActivity().finish();
			}
			else {
				// if an already selected item was clicked, just close the activity
				getActivity().setResult(Activity.RESULT_CANCELED);
				getActivity().finish();
			}
			
			// Returning true marks the click as handled.
			return true;
		}
	};
	
    ExpandableListView.OnGroupExpandListener onGroupExpandListener = new ExpandableListView.OnGroupExpandListener() {
		@Override
		public void onGroupExpand(int groupPosition) {
		}
	};
	
    ExpandableListView.OnGroupCollapseListener onGroupCollapseListener = new ExpandableListView.OnGroupCollapseListener() {
		@Override
		public void onGroupCollapse(int groupPosition) {
		}
	};

	private static class ParentViewHolder {
		TextView txtName;
	}

	private static class ChildViewHolder {
		TextView txtName;
		TextView txtBattery;
		ImageView imgBattery;
	}

	/**
	 * Renders fleets as group rows and devices as child rows. Row views are reused by keeping a
	 * holder in each view's tag.
	 */
	private static class DeviceAdapter extends BaseExpandableListAdapter {
		private LayoutInflater inflater;
		private FragmentManager fragmentManager;
		private List<MoFleet> fleetList;
		private String deviceData; // leaked between swapDeviceData() and swapFleetData()
		private String fleetData; // leaked between swapFleetData() and swapDeviceData()

		public DeviceAdapter(FragmentManager fragmentManager) {
			this.inflater = (LayoutInflater)App.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			this.fragmentManager = fragmentManager;
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			// getGroupCount and getChildrenCount report 0 while fleetList is null, so the list has
			// no positions to ask for then.
			if (fleetList == null) {
				throw new IllegalStateException("getChild() can only be called when data is valid");
			}
			return fleetList.get(groupPosition).getDevice(childPosition);
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			// I don't need to know real IDs so I just use position since it's enough
			return childPosition;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
			if (fleetList == null) {
				throw new IllegalStateException("getChildView() can only be called when data is valid");
			}
			ChildViewHolder holder;
			if (convertView == null) {
				holder = new ChildViewHolder();
				convertView = inflater.inflate(R.layout.lr_device, parent, false);
				holder.txtName = (TextView)convertView.findViewById(R.id.lrdevice_txtname);
				holder.txtBattery = (TextView)convertView.findViewById(R.id.lrdevice_txtbattery);
				holder.imgBattery = (ImageView)convertView.findViewById(R.id.lrdevice_imgbattery);
				convertView.setTag(holder);
			} else {
				holder = (ChildViewHolder)convertView.getTag();
			}
			
			MoDevice device = (MoDevice)getChild(groupPosition, childPosition);
			holder.txtName.setText(device.getName());
			holder.txtBattery.setText(device.getBatteryLevel());

    		// "-" marks a missing level and clears the battery image. Otherwise
    		// Integer.parseInt throws NumberFormatException unless exactly two characters follow
    		// the digits.
    		String strLevel = device.getBatteryLevel();
    		if (!strLevel.equalsIgnoreCase("-")) {
    			strLevel = strLevel.substring(0, strLevel.length()-2); // strip the last two characters and leave only digits
        		int level = Integer.parseInt(strLevel);
        		Drawable image;
        		// Each band covers 20 levels: below 20, 20 to 39, 40 to 59, 60 to 79, and 80 or
        		// more use the 20, 40, 60, 80 and 100 images. For a battery string of 45 %,
        		// dropping two characters leaves 45, which picks img_battery_60.
        		if (level < 20) {
        			image = App.context.getResources().getDrawable(R.drawable.img_battery_20);
        		}
        		else if (level < 40) {
        			image = App.context.getResources().getDrawable(R.drawable.img_battery_40);
        		}
        		else if (level < 60) {
        			image = App.context.getResources().getDrawable(R.drawable.img_battery_60);
        		}
        		else if (level < 80) {
        			image = App.context.getResources().getDrawable(R.drawable.img_battery_80);
        		}
        		else {
        			image = App.context.getResources().getDrawable(R.drawable.img_battery_100);
        		}
        		holder.imgBattery.setImageDrawable(image);
    		} else {
    			// Clearing matters because a reused row could still show the previous device's
    			// icon.
    			holder.imgBattery.setImageDrawable(null);
    		}

			// Both branches set text color and background, so a recycled row never keeps the
			// selected look of another device.
			if (device.isSelected()) {
				holder.txtName.setTextColor(App.context.getResources().getColor(android.R.color.white));
				convertView.setBackgroundResource(R.drawable.sh_bkg_blue_bright);
			}
			else {
				holder.txtName.setTextColor(App.context.getResources().getColor(android.R.color.black));
				convertView.setBackgroundResource(R.drawable.sh_bkg_gray);
			}

			return convertView;
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			return fleetList != null ? fleetList.get(groupPosition).devicesCount() : 0;
		}

		@Override
		public Object getGroup(int groupPosition) {
			if (fleetList == null) {
				throw new IllegalStateException("getGroup() can only be called when data is valid");
			}
			return fleetList.get(groupPosition);
		}

		@Override
		public int getGroupCount() {
			return fleetList != null ? fleetList.size() : 0;
		}

		@Override
		public long getGroupId(int groupPosition) {
			// The fleet id serves as the group id, and All devices uses 0.
			return fleetList != null ? fleetList.get(groupPosition).getId() : 0;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
			if (fleetList == null) {
				throw new IllegalStateException("getGroupView() can only be called when data is valid");
			}
			ParentViewHolder holder;
			if (convertView == null) {
				holder = new ParentViewHolder();
				convertView = inflater.inflate(R.layout.lr_fleet, parent, false);
				holder.txtName = (TextView)convertView.findViewById(R.id.lrfleet_text);
				convertView.setTag(holder);
			} else {
				holder = (ParentViewHolder)convertView.getTag();
			}

			MoFleet fleet = (MoFleet)getGroup(groupPosition);
			// Both sizes are in dp. The icon becomes a w by w square moved h right and h/2 down;
			// at density 1 the bounds are 4, 2, 21, 19. setCompoundDrawables draws with the
			// drawable's own bounds, which is why they are set here.
			int w = Helper.convertDipToPixels(17);
			int h = Helper.convertDipToPixels(4);
			Drawable d; 
			if (isExpanded) {
				d = App.context.getResources().getDrawable(R.drawable.img_groupopen);
			}
			else {
				d = App.context.getResources().getDrawable(R.drawable.img_groupclosed);
			}
			d.setBounds(h, h/2, w+h, h/2+w); // normalize the image size
			holder.txtName.setCompoundDrawables(d, null, null, null);
			holder.txtName.setText(fleet.getName());
			
			return convertView;
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}
		
		public void resetData() {
			// Only the raw strings are cleared; fleetList and the shown groups remain until new
			// data arrives.
			deviceData = null;
			fleetData = null;
		}

		public void swapDeviceData(String newData) {
			// The string is stored even when the fleet string is still missing; parseData then
			// does nothing and the old groups are redrawn.
			deviceData = newData;
			if (newData != null) {
				parseData(fleetData, newData);
				notifyDataSetChanged();
			}
			else {
				// A null string drops the groups entirely and invalidates the list.
				fleetList = null;
				notifyDataSetInvalidated();
			}
		}
		
		public void swapFleetData(String newData) {
			fleetData = newData;
			if (newData != null) {
				parseData(newData, deviceData); // parsed only once the device list is loaded too
				notifyDataSetChanged();
			}
			else {
				fleetList = null;
				notifyDataSetInvalidated();
			}
		}
		
		/**
		 * Builds a fresh fleetList: each fleet gets every device whose fleet_id equals its own,
		 * scanning the whole device array once per fleet. A device is marked selected when the
		 * group id equals Helper's fleet id and the device id matches Helper's, ignoring case.
		 */
		private void parseData(String fleetData, String deviceData) {
			// both data have to be loaded
			if (fleetData != null && deviceData != null) {
				fleetList = new ArrayList<MoFleet>();
				try {
					JSONArray arrFleet = new JSONArray(fleetData);
					JSONArray arrDevice = new JSONArray(deviceData);
	
					boolean isParentlessDeviceExists = false; // devices can be assigned with no fleet, so track it
					for (int i = 0; i < arrFleet.length(); i++) {
						JSONObject objFleet = arrFleet.getJSONObject(i);
						MoFleet fleet = new MoFleet(objFleet.getInt("fleet_id"), objFleet.getString("fleet_name"));
						for (int j = 0; j < arrDevice.length(); j++) {
							JSONObject objDevice = arrDevice.getJSONObject(j);
							int id = objDevice.getInt("fleet_id");
							if (id == fleet.getId()) {
								MoDevice device = new MoDevice(objDevice.getString("device_id"), objDevice.getString("device_name"), objDevice.getString("battery"));
								fleet.addDevice(device);
								if (fleet.getId() == Helper.getFleetId() && device.getId().equalsIgnoreCase(Helper.getDeviceId())) {
									device.setSelected(true);
								}
							}
							// A fleet_id of 0 means the device has no fleet. The flag is only set
							// inside the fleet loop, so with no fleets it stays false.
							if (id == 0) {
								isParentlessDeviceExists = true;
							}
						}
						fleetList.add(fleet);
					}
	
					// With one fleet and no device of fleet_id 0, that fleet is the only group.
					// With an empty fleet array the length is 0, so All devices is still built and
					// becomes the only group.
					if (!isParentlessDeviceExists && arrFleet.length() == 1) { // no need to create the group "All Devices", since there's only one group available anyway
						return;
					}

					// All devices lists every device again under fleet id 0. A device thus appears
					// twice, but this copy is marked selected only when Helper's fleet id is 0.
					MoFleet allDevices = new MoFleet(0, App.context.getResources().getString(R.string.All_devices));
					for (int j = 0; j < arrDevice.length(); j++) {
						JSONObject objDevice = arrDevice.getJSONObject(j);
						MoDevice device = new MoDevice(objDevice.getString("device_id"), objDevice.getString("device_name"), objDevice.getString("battery"));
						allDevices.addDevice(device);
						if (allDevices.getId() == Helper.getFleetId() && device.getId().equalsIgnoreCase(Helper.getDeviceId())) {
							device.setSelected(true);
						}
					}
					fleetList.add(allDevices);
				}
				catch (JSONException e) {
					// Bad JSON stops parsing. fleetList keeps the fleets added so far, and the
					// retry dialog is shown through the fragment manager the adapter was given.
					FrDialogAlert frAlert = FrDialogAlert.newInstance(tDeviceList, e, FrDialogAlert.DialogType.FRAGM_RETRY, null);
					FragmentTransaction tr = fragmentManager.beginTransaction();
					tr.add(frAlert, "tDialogAlert");
					tr.commitAllowingStateLoss();
				}
			}
		}
	}
}
