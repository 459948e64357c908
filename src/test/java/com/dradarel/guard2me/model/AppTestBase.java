package com.dradarel.guard2me.model;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.dradarel.guard2me.core.ApacheClient;
import com.dradarel.guard2me.core.Helper;
import com.dradarel.guard2me.core.HttpWorker;
import com.dradarel.guard2me.ui.FrLogin;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import trackerservice.TrackerService;

/**
 * Starts the stand-in tracker service for each test and points the app at it, as the start does.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	protected TrackerService service;

	@Before
	public void startService() throws Exception {
		service = new TrackerService(0);
		System.setProperty("guard2me.baseUrl", service.getBaseUrl());
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
				Settings.Secure.ANDROID_ID, "5ca1ab1e0000c0de");
		ApacheClient.getClient().getCookieStore().clear();
	}

	@After
	public void stopService() {
		service.stop();
	}

	/** Stored credentials and device, and a live session, as after a login. */
	protected void loggedIn(String deviceId, String deviceName) throws Exception {
		Helper.setUsername("demo");
		Helper.setPassword("secret");
		Helper.setDeviceId(deviceId);
		Helper.setDeviceName(deviceName);
		new HttpWorker(HttpWorker.URL_LOGIN, FrLogin.getLoginRequestJsonBody("demo", "secret"),
				HttpWorker.HttpMethod.POST).performHttpRequest();
	}

	/** Runs the main looper until the condition holds; loaders run on real threads. */
	protected static void waitUntil(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				fail("timed out");
			}
			Thread.sleep(10);
		}
	}

	protected static <A extends ActionBarActivity> A start(Class<A> activity, Intent intent) {
		A started = Robolectric.buildActivity(activity, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return started;
	}

	/** Opens the options menu as the activity builds it, and picks the item, which must be there. */
	protected static void clickMenu(ActionBarActivity activity, int id) {
		Menu menu = new RoboMenu(activity);
		activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		MenuItem item = menu.findItem(id);
		assertNotNull("menu item", item);
		activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
	}

	/** Selects the tab and returns its fragment. */
	protected static <F extends Fragment> F selectTab(ActionBarActivity activity, int index) {
		ActionBar bar = activity.getSupportActionBar();
		bar.selectTab(bar.getTabAt(index));
		shadowOf(Looper.getMainLooper()).idle();
		return fragment(activity, (String) bar.getTabAt(index).getTag());
	}

	@SuppressWarnings("unchecked")
	protected static <F extends Fragment> F fragment(FragmentActivity activity, String tag) {
		return (F) activity.getSupportFragmentManager().findFragmentByTag(tag);
	}

	/** The dialog of the alert fragment, or null while none is shown. */
	protected static AlertDialog alert(FragmentActivity activity) {
		DialogFragment alert = fragment(activity, "tDialogAlert");
		return alert == null ? null : (AlertDialog) alert.getDialog();
	}

	/** The texts of the shown text views under the view. */
	protected static List<String> texts(View view) {
		List<String> texts = new ArrayList<String>();
		if (view instanceof TextView && view.isShown()) {
			texts.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
			}
		}
		return texts;
	}
}
