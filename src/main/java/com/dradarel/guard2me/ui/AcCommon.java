/*
 * Hosts one screen chosen by the ActivityType extra in its launching intent, adding the matching
 * fragment to the root layout unless a fragment with that tag already exists. The GCM receiver
 * from AcMain.getGcmBroadcastReceiver is built once in onCreate, registered in onResume and
 * unregistered in onPause, so GCM alert dialogs only appear while this activity is in front. A
 * positive answer to such a dialog opens the alert map for the received message. In device-list
 * mode, the back key is held until a device has been chosen.
 */
package com.dradarel.guard2me.ui;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBarActivity;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.Toast;

import com.dradarel.guard2me.R;
import com.dradarel.guard2me.core.GcmReceiver;
import com.dradarel.guard2me.core.Helper;
import com.dradarel.guard2me.model.MoMessage;

public class AcCommon extends ActionBarActivity implements FrDialogAlert.IAlertCallback {

	/**
	 * Intent extra key; AcMain.displayDevicesList and FrAlertList's item click store an
	 * ActivityType under it.
	 */
	public final static String nActivityType = "nActivityType";
	public static enum ActivityType {
		ALERT_MAP,
		DEVICE_LIST,
		LOCATION_INFO,
		ZONE_EDIT,
	}
	/**
	 * Null when the extra is absent; then onCreate adds no fragment and onKeyDown passes every key
	 * to the superclass.
	 */
	private ActivityType activityType;

	/**
	 * The same instance must reach both registerReceiver and unregisterReceiver, so it is built
	 * once rather than per resume.
	 */
	private BroadcastReceiver broadcastReceiver;



	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ac_common);

		broadcastReceiver = AcMain.getGcmBroadcastReceiver(this);
		getSupportActionBar().setDisplayShowHomeEnabled(false);

		activityType = (ActivityType)this.getIntent().getSerializableExtra(nActivityType);

		// If activity is being reloaded dismiss an alert dialog that has been rebuilt
		FragmentManager fragManager = getSupportFragmentManager();
		// A restored dialog would hold a stale GCM message, so it is dismissed rather than shown
		// again.
		if (fragManager.findFragmentByTag("tDialogAlert") != null) {
			FrDialogAlert dialogAlert = (FrDialogAlert) fragManager.findFragmentByTag("tDialogAlert");
			dialogAlert.dismiss();
		}
		// Add the fragment for the requested activity type unless it already exists
		if (activityType == ActivityType.ALERT_MAP &&
				fragManager.findFragmentByTag("tAlertMap") == null) {
			// The tag check matters on recreation: the fragment manager restores earlier fragments
			// itself, and adding again would stack a duplicate.
			FrAlertMap frAlertMap = new FrAlertMap();
			FragmentTransaction fragTransaction = fragManager.beginTransaction();
			fragTransaction.add(R.id.accommon_rootlayout, frAlertMap, "tAlertMap");
			fragTransaction.commit();
		} else if (activityType == ActivityType.DEVICE_LIST &&
				fragManager.findFragmentByTag("tDeviceList") == null) {
			FrDeviceList frDeviceList = new FrDeviceList();
			FragmentTransaction fragTransaction = fragManager.beginTransaction();
			fragTransaction.add(R.id.accommon_rootlayout, frDeviceList, "tDeviceList");
			fragTransaction.commit();
		} else if (activityType == ActivityType.LOCATION_INFO &&
				fragManager.findFragmentByTag("tLocationInfo") == null) {
			FrLocationInfo frLocationInfo = new FrLocationInfo();
			FragmentTransaction fragTransaction = fragManager.beginTransaction();
			fragTransaction.add(R.id.accommon_rootlayout, frLocationInfo, "tLocationInfo");
			fragTransaction.commit();
		} else if (activityType == ActivityType.ZONE_EDIT &&
				fragManager.findFragmentByTag("tZoneEdit") == null) {
			// Only the zone editor resizes the layout for the soft keyboard.
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
					| WindowManager.LayoutParams.SOFT_INPUT_STATE_UNCHANGED);
			FrZoneEdit frZoneEdit = new FrZoneEdit();
			FragmentTransaction fragTransaction = fragManager.beginTransaction();
			fragTransaction.add(R.id.accommon_rootlayout, frZoneEdit, "tZoneEdit");
			fragTransaction.commit();
		}
	}



	@Override
	protected void onResume() {
		super.onResume();
		IntentFilter filter = new IntentFilter("com.google.android.c2dm.intent.RECEIVE");
		filter.addCategory("com.dradarel.guard2me");
		// Priority 1 places this receiver ahead of default-priority receivers in the ordered
		// broadcast, so its abortBroadcast stops delivery to them.
		filter.setPriority(1);
		// Stop the broadcast propagating to other apps and register our listener
		registerReceiver(broadcastReceiver, filter, "com.google.android.c2dm.permission.SEND", null);
	}



	@Override
	protected void onPause() {
		super.onPause();
		// Unregister the broadcast listener
		unregisterReceiver(broadcastReceiver);
	}



	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// True consumes the key, so when no device is set, back only shows the toast and the
		// activity stays open.
		boolean retValue = true;
		if (activityType == ActivityType.DEVICE_LIST &&
				keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			// For example, with getDeviceId() null the toast appears and true is returned; once a
			// device id exists, the superclass handles back normally.
			if (Helper.getDeviceId() != null) {
				retValue =  super.onKeyDown(keyCode, event);
			} else {
				Toast.makeText(this, getResources().getString(R.string.select_device), Toast.LENGTH_LONG).show();
			}
		}	else {
			return super.onKeyDown(keyCode, event);
		}
		return retValue;
	}



	@Override
	public void onAlertDialogClose(boolean positiveResponse, FrDialogAlert.DialogType dialogType, Bundle args) {
		// Other dialog types and negative answers are ignored; "nMessage" is the key under which
		// the GCM receiver stores the MoMessage.
		if (dialogType == FrDialogAlert.DialogType.ACT_GCM && positiveResponse) {
			// Display dialog in response to notification received from GCM service
			MoMessage notification = args.getParcelable("nMessage");
			Intent intent = GcmReceiver.getAlertMapIntent(this, notification);
			startActivity(intent);
		}
	}
}
