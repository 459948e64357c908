package com.dradarel.guard2me.ui;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.KeyEvent;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.dradarel.guard2me.R;
import com.dradarel.guard2me.core.GcmReceiver;
import com.dradarel.guard2me.core.Helper;
import com.dradarel.guard2me.model.MoMessage;

/********************
 * Top level interface to the application; provides navigation tabs
 *		Level 1:
 *			Locate:  Map showing current position of monitored device
 *			History:  Past positions of monitored device
 *			Alerts:  List of alerts received from GCM service
 *			Settings:  User configurable application settings
 ********************/
public class AcMain extends ActionBarActivity implements FrLogin.ILoginCallback,
	FrDialogAlert.IAlertCallback {

	/********************
	 * CONSTANT VALUES
	 ********************/
	// Keys used to store/retrieve data from member variables
	private final String kSelectedNavigationIndex = "kSelectedNavigationIndex";
	// Request Codes for startActivityForResult() calls
	private final int rcGooglePlayServicesRequest = 150;
	/**
	 * The device list returns RESULT_OK with the chosen id in the "kDeviceId" extra.
	 * onActivityResult matches on this code.
	 */
	private final int rcDeviceRequest = 100;
	// Saved state keys
	private final String kGoogleServicesAlert = "kGoogleServicesAlert";



	/********************
	 * Member variables
	 ********************/
	private BroadcastReceiver broadcastReceiver;

	// Flag to indicate that alert to check if Google Play Services is available has been issued
	private boolean googleServicesAlertIssued;



	/********************
	 * LIFECYCLE METHODS
	 ********************/
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The same instance must be passed to both registerReceiver and unregisterReceiver.
		broadcastReceiver = getGcmBroadcastReceiver(this);

		ActionBar actionBar = getSupportActionBar();
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		actionBar.setDisplayShowHomeEnabled(false);

		// If activity is being reloaded dismiss an alert dialog that has been rebuilt
		FragmentManager fragManager = getSupportFragmentManager();
		if (fragManager.findFragmentByTag("tDialogAlert") != null) {
			FrDialogAlert dialogAlert = (FrDialogAlert)fragManager.findFragmentByTag("tDialogAlert");
			dialogAlert.dismiss();
		}

		// Without Play Services, only the Alerts and Settings tabs are added, so there are 2 tabs
		// instead of 4. The error dialog is shown at most once, because its flag survives
		// recreation through the saved state.
		int play = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
		if (play != ConnectionResult.SUCCESS) {
			// The flag is restored before it is tested, so a rotation does not show the error
			// dialog again.
			if (savedInstanceState != null) {
				googleServicesAlertIssued = savedInstanceState.getBoolean(kGoogleServicesAlert);
			}
			if (!googleServicesAlertIssued) {
				googleServicesAlertIssued = true;
				Dialog dialog = GooglePlayServicesUtil.getErrorDialog(play, this, rcGooglePlayServicesRequest);
				dialog.show();
			}
		} else {
			// Add tab for live tracking
			actionBar.addTab(actionBar.newTab().setText(R.string.Locate).setTag("tTrackingLive")
				.setTabListener(new CustomTabListener<FrTrackingLive>(this, "tTrackingLive", FrTrackingLive.class)));
			// Add tab for historical tracking
			actionBar.addTab(actionBar.newTab().setText(R.string.History).setTag("tTrackingPast")
				.setTabListener(new CustomTabListener<FrTrackingPast>(this, "tTrackingPast", FrTrackingPast.class)));
			// Launch device list / login dialogs in response to preference settings
			if (Helper.getPassword() == null) {
				displayLoginDialog(true);
			} else if (Helper.getDeviceId() == null) {
				displayDevicesList();
			}
		}
		// Add tab for displaying notifications
		actionBar.addTab(actionBar.newTab().setText(R.string.Alerts).setTag("tAlertList")
			.setTabListener(new CustomTabListener<FrAlertList>(this, "tAlertList", FrAlertList.class)));
		// Add tab for preferences
		actionBar.addTab(actionBar.newTab().setText(R.string.Settings).setTag("tPreferenceList")
			.setTabListener(new CustomTabListener<FrPreferenceList>(this, "tPreferenceList",
				FrPreferenceList.class)));
		// If activity is being reloaded (as a result of a state change) re-sync with selected tab
		if (savedInstanceState != null) {
			// This runs after every tab is added, because the index points into the tab list.
			// Index 0 is Locate when Play Services is available and Alerts when it is not.
			int index = savedInstanceState.getInt(kSelectedNavigationIndex);
			getSupportActionBar().setSelectedNavigationItem(index);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		IntentFilter filter = new IntentFilter("com.google.android.c2dm.intent.RECEIVE");
		filter.addCategory("com.dradarel.guard2me");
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
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		try {
			// Every tab whose fragment exists is told about the new device, not just the selected
			// one. Tabs never opened have no fragment and are skipped.
			if (requestCode == rcDeviceRequest && resultCode == RESULT_OK) {
				for (int idx = 0; idx < getSupportActionBar().getTabCount(); ++idx) {
					String tag = (String)getSupportActionBar().getTabAt(idx).getTag();
					IFragment fragment = (IFragment)getSupportFragmentManager().findFragmentByTag(tag);
					if (fragment != null) {
						fragment.onDeviceSelected(data.getStringExtra("kDeviceId"));
					}
				}
			}
		} catch (ClassCastException ex) {
			throw new IllegalStateException(this.getClass().getSimpleName() +
				" child fragments must implement IFragment interface.");
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// This is saved before super, so the values are in the bundle that is persisted.
		outState.putInt(kSelectedNavigationIndex, getSupportActionBar().getSelectedNavigationIndex());
		outState.putBoolean(kGoogleServicesAlert, googleServicesAlertIssued);
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}



	@Override
	public void onLoginComplete() {
		// Remove LoginFragment from activity now that credentials are valid
		FrLogin loginFragm = (FrLogin)getSupportFragmentManager().findFragmentByTag("tag_login");
		// This assumes the login fragment is present under "tag_login". Allowing state loss lets
		// the dismiss run even after state has been saved.
		loginFragm.dismissAllowingStateLoss();

		// Reload statistics for active tab
		Helper.resetDevice();
		// The id is read after resetDevice(). If none remains, the device list opens instead of
		// refreshing the selected tab.
		if (Helper.getDeviceId() != null) {
			try {
				String tag = (String)getSupportActionBar().getSelectedTab().getTag();
				IFragment fragment = (IFragment)getSupportFragmentManager().findFragmentByTag(tag);
				fragment.onLoginCompleted();
			} catch (ClassCastException ex) {
				throw new IllegalStateException(this.getClass().getSimpleName() +
					" child fragments must implement IFragment interface.");
			}
		} else {
			displayDevicesList();
		}
	}

	public void displayDevicesList() {
		Intent intent = new Intent(this, AcCommon.class);
		intent.putExtra(AcCommon.nActivityType, AcCommon.ActivityType.DEVICE_LIST);
		startActivityForResult(intent, rcDeviceRequest);
	}

	private void displayLoginDialog(boolean loginRequired) {
		FragmentManager fragManager = getSupportFragmentManager();
		// The tag check stops a second login dialog from stacking when one is already showing, for
		// example one restored after recreation. Allowing state loss lets this run after
		// onSaveInstanceState.
		if (fragManager.findFragmentByTag("tag_login") == null) {
			Bundle instanceState = new Bundle();
			instanceState.putBoolean("kLoginRequired", loginRequired);
			FrLogin loginFragm = FrLogin.newInstance(instanceState);
			FragmentTransaction fragTransaction = getSupportFragmentManager().beginTransaction();
			fragTransaction.add(loginFragm, "tag_login");
			fragTransaction.commitAllowingStateLoss();
		}
	}

	public void handleLogout() {
		FragmentManager fragManager = getSupportFragmentManager();
		FrLogout frag = FrLogout.newInstance(null);
		frag.show(fragManager, "tLogout");
	}

	public void onLogoutSuccess() {
		displayLoginDialog(true);
	}

	public void onLogoutFailure(Exception ex) {
		// A positive answer to this ACT_RETRY dialog calls handleLogout again in
		// onAlertDialogClose.
		FrDialogAlert frDialogAlert = FrDialogAlert.newInstance(null, ex,
			FrDialogAlert.DialogType.ACT_RETRY, null);
		FragmentTransaction fragTransaction = getSupportFragmentManager().beginTransaction();
		fragTransaction.add(frDialogAlert, "tDialogAlert");
		fragTransaction.commitAllowingStateLoss();
	}



	@Override
	public void onAlertDialogClose(boolean positiveResponse, FrDialogAlert.DialogType dialogType, Bundle args) {
		if (dialogType == FrDialogAlert.DialogType.ACT_GCM && positiveResponse) {
			// Display dialog in response to notification received from GCM service
			MoMessage message = args.getParcelable("nMessage");
			Intent intent = GcmReceiver.getAlertMapIntent(this, message);
			startActivity(intent);
		} else if (dialogType == FrDialogAlert.DialogType.ACT_RETRY && positiveResponse) {
			handleLogout();
		}
	}



	/********************
	 * BACK BUTTON HANDLING
	 ********************/
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// A fragment under "tZoneList" must be an FrZoneList. It sees Back first, and super still
		// handles the key afterwards.
		FrZoneList frZoneList =
			(FrZoneList)getSupportFragmentManager().findFragmentByTag("tZoneList");
		if (frZoneList != null) {
			if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
				frZoneList.onBackClick();
			}
		}
		return super.onKeyDown(keyCode, event);
	}



	/***********************************
	 * GCM BROADCAST RECEIVER
	 ***********************************/
	protected static BroadcastReceiver getGcmBroadcastReceiver(final ActionBarActivity activity) {
		// Shared with AcCommon: the dialog is added to whichever activity is passed in. The
		// broadcast is aborted even when no message is parsed, so while resumed every broadcast
		// matching the filter is consumed.
		BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				MoMessage message = GcmReceiver.getMessage(context, intent);
				if (message != null) {
					Bundle instanceState = new Bundle();
					instanceState.putParcelable("nMessage", message);
					FrDialogAlert frDialog = FrDialogAlert.newInstance(null, message.getTitle(),
						message.getText(), FrDialogAlert.DialogType.ACT_GCM, instanceState);
					FragmentTransaction fragTransaction = activity.getSupportFragmentManager().beginTransaction();
					fragTransaction.add(frDialog, "tDialogAlert");
					fragTransaction.commitAllowingStateLoss();
				}
				// Abort broadcast to ensure message not displayed by other apps
				abortBroadcast();
			}
		};
		return broadcastReceiver;
	}



	/********************
	 * CUSTOM TAB LISTENER
	 *******************/
	private static class CustomTabListener<T extends Fragment> implements ActionBar.TabListener {

		private final ActionBarActivity activity;
		private final String fragmentTag;
		private final Class<T> fragmentClass;
		private Fragment fragment;

		public CustomTabListener(ActionBarActivity activity, String fragTag, Class<T> fragClass) {
			this.activity = activity;
			this.fragmentTag = fragTag;
			this.fragmentClass = fragClass;
			fragment = activity.getSupportFragmentManager().findFragmentByTag(fragmentTag);
		}

		@Override
		public void onTabReselected(ActionBar.Tab tab, FragmentTransaction fragTransaction) {
		}

		@Override
		public void onTabSelected(ActionBar.Tab tab, FragmentTransaction fragTransaction) {
			// Instantiate fragment if it does not exist
			if (fragment == null) {
				fragment = Fragment.instantiate(activity, fragmentClass.getName());
				fragTransaction.add(android.R.id.content, fragment, fragmentTag);
			}	else if (fragment.isDetached()) {
				// Attach existing fragment to the interface
				fragTransaction.attach(fragment);
			}
			// Set fragments for selected tab visible
			if (fragment.getTag().equalsIgnoreCase("tPreferenceList")) {
				Fragment frZoneList = activity.getSupportFragmentManager()
					.findFragmentByTag("tZoneList");
				if (frZoneList != null && frZoneList.isDetached()) {
					fragTransaction.attach(frZoneList);
				}
			}
			// Update action bar based on options associated with selected tab
			ActionBar actionBar = activity.getSupportActionBar();
			// The title shows only for Settings. The other three tabs hide it.
			if (fragment.getTag().equalsIgnoreCase("tTrackingLive") ||
				fragment.getTag().equalsIgnoreCase("tTrackingPast") ||
				fragment.getTag().equalsIgnoreCase("tAlertList")) {
				actionBar.setDisplayShowTitleEnabled(false);
			} else if (fragment.getTag().equalsIgnoreCase("tPreferenceList")) {
				actionBar.setDisplayShowTitleEnabled(true);
			}
		}

		@Override
		public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction fragTransaction) {
			// Set fragments for unselected tab invisible
			if (fragment != null) {
				if (fragment.getTag().equalsIgnoreCase("tPreferenceList")) {
					Fragment frZoneList = activity.getSupportFragmentManager()
						.findFragmentByTag("tZoneList");
					if (frZoneList != null && frZoneList.isAdded()) {
						fragTransaction.detach(frZoneList);
					}
				}
				// Detach our existing fragment from the interface
				fragTransaction.detach(fragment);
			}
		}
	}



	/********************
	 * INTERFACE DECLARATIONS
	 ********************/
	public interface IFragment {
		public void onDeviceSelected(String deviceId);
		public void onLoginCompleted();
	}
}
