/*
 * Robolectric tests of the device picker. The first test follows the whole path: AcMain requests
 * the list for a result, and the list shows fleet groups with device rows. It holds back the back
 * key until a device is picked, then stores the pick in Helper and finishes, and the result handed
 * back to AcMain makes the live tab load its markers. The second test reaches the list's adapter
 * by reflection and feeds it JSON directly, to pin down when the extra "All devices" group
 * appears.
 */
package com.dradarel.guard2me.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.dradarel.guard2me.R;
import com.dradarel.guard2me.core.Helper;
import com.dradarel.guard2me.model.AppTestBase;
import com.dradarel.guard2me.model.MoDevice;
import com.dradarel.guard2me.model.MoFleet;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DeviceListTest extends AppTestBase {

	@Test
	public void pickingADeviceStoresItAndReloadsTheOpenTabs() throws Exception {
		loggedIn(null, null);
		final AcMain main = start(AcMain.class, null);
		// The intent that AcMain starts for a result is replayed into AcCommon, so the list sees
		// the same extras the app gives it.
		ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
		final AcCommon list = start(AcCommon.class, request.intent);
		final ExpandableListView view = (ExpandableListView) list.findViewById(R.id.frdevicelist_list);
		waitUntil(() -> view.getExpandableListAdapter().getGroupCount() == 3);

		// Two fleets and a device without one: the fleets, then "All devices" with every device.
		String[] groups = new String[3];
		for (int i = 0; i < 3; i++) {
			groups[i] = ((MoFleet) view.getExpandableListAdapter().getGroup(i)).getName();
		}
		assertEquals(Arrays.asList("Family", "Pets", "All devices"), Arrays.asList(groups));
		assertEquals(3, view.getExpandableListAdapter().getChildrenCount(2));
		// A null convertView makes the adapter build a fresh row for child (0, 0), so the texts
		// read below come from its own binding.
		View anna = view.getExpandableListAdapter().getChildView(0, 0, false, null, view);
		assertEquals("Anna", ((TextView) anna.findViewById(R.id.lrdevice_txtname)).getText().toString());
		assertEquals("85 %", ((TextView) anna.findViewById(R.id.lrdevice_txtbattery)).getText().toString());
		assertNotNull(((ImageView) anna.findViewById(R.id.lrdevice_imgbattery)).getDrawable());
		View rex = view.getExpandableListAdapter().getChildView(1, 0, false, null, view);
		assertNull(((ImageView) rex.findViewById(R.id.lrdevice_imgbattery)).getDrawable());

		// Back before a device is chosen keeps the list open.
		list.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertFalse(list.isFinishing());
		assertEquals(list.getString(R.string.select_device), ShadowToast.getTextOfLatestToast());

		// The expandable list's click takes a flat position, so it is computed from the packed
		// group 0, child 0 position.
		view.performItemClick(anna, view.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, 0)), 0);
		assertTrue(list.isFinishing());
		assertEquals("1001", Helper.getDeviceId());
		assertEquals(2, Helper.getFleetId());
		assertTrue(((MoDevice) view.getExpandableListAdapter().getChild(0, 0)).getId().equals("1001"));

		// Robolectric does not pass a finished activity's result back by itself, so the list's
		// result code and intent are handed to AcMain here.
		shadowOf(main).receiveResult(request.intent, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
		final FrTrackingLive live = fragment(main, FrTrackingLive.tTrackingLive);
		waitUntil(() -> live.getMap().getMarkers().size() == 3);
	}

	/**
	 * Only the fleet id varies: every device built here has id "1", and fleet 0 matches none of
	 * the fleets the second test gives.
	 */
	private static String device(int fleetId) {
		return "{\"device_id\":\"1\",\"device_name\":\"A\",\"battery\":\"-\",\"fleet_id\":" + fleetId + "}";
	}

	/** The group names that the list's adapter makes of the fleets and devices given. */
	private static List<String> groups(Object adapter, String fleets, String devices) throws Exception {
		// getMethod finds only public methods, so both swap methods must be public on the
		// adapter's class or a supertype; the groups are read only after both swaps.
		Method swapDevices = adapter.getClass().getMethod("swapDeviceData", String.class);
		Method swapFleets = adapter.getClass().getMethod("swapFleetData", String.class);
		swapDevices.setAccessible(true);
		swapFleets.setAccessible(true);
		swapDevices.invoke(adapter, devices);
		swapFleets.invoke(adapter, fleets);
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < ((ExpandableListAdapter) adapter).getGroupCount(); i++) {
			names.add(((MoFleet) ((ExpandableListAdapter) adapter).getGroup(i)).getName());
		}
		return names;
	}

	@Test
	public void allDevicesIsAddedUnlessOneFleetHoldsEveryDevice() throws Exception {
		loggedIn(null, null);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), AcCommon.class)
				.putExtra(AcCommon.nActivityType, AcCommon.ActivityType.DEVICE_LIST);
		final AcCommon list = start(AcCommon.class, intent);
		final ExpandableListView view = (ExpandableListView) list.findViewById(R.id.frdevicelist_list);
		waitUntil(() -> view.getExpandableListAdapter().getGroupCount() == 3);
		// getDeclaredField looks only at FrDeviceList itself, so "adapter" must be declared there,
		// not inherited.
		Field field = FrDeviceList.class.getDeclaredField("adapter");
		field.setAccessible(true);
		Object adapter = field.get(fragment(list, FrDeviceList.tDeviceList));

		String family = "[{\"fleet_id\":2,\"fleet_name\":\"Family\"}]";
		// One fleet holding the only device gives just that fleet. A second device in fleet 0 lies
		// outside it, so "All devices" follows. With no fleets, "All devices" is the only group.
		assertEquals(Arrays.asList("Family"), groups(adapter, family, "[" + device(2) + "]"));
		assertEquals(Arrays.asList("Family", "All devices"), groups(adapter, family, "[" + device(2) + "," + device(0) + "]"));
		assertEquals(Arrays.asList("All devices"), groups(adapter, "[]", "[" + device(2) + "]"));
	}
}
