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
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.dradarel.guard2me.R;
import com.dradarel.guard2me.core.Helper;
import com.dradarel.guard2me.model.AppTestBase;
import com.dradarel.guard2me.model.MoDevice;
import com.dradarel.guard2me.model.MoFleet;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

public class DeviceListTest extends AppTestBase {

	@Test
	public void pickingADeviceStoresItAndReloadsTheOpenTabs() throws Exception {
		loggedIn(null, null);
		final AcMain main = start(AcMain.class, null);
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

		view.performItemClick(anna, view.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, 0)), 0);
		assertTrue(list.isFinishing());
		assertEquals("1001", Helper.getDeviceId());
		assertEquals(2, Helper.getFleetId());
		assertTrue(((MoDevice) view.getExpandableListAdapter().getChild(0, 0)).getId().equals("1001"));

		shadowOf(main).receiveResult(request.intent, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
		final FrTrackingLive live = fragment(main, FrTrackingLive.tTrackingLive);
		waitUntil(() -> live.getMap().getMarkers().size() == 3);
	}
}
