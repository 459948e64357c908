/*
 * Checks the three ways an alert reaches the user. The alert list tab loads the service's alerts
 * and opens the alert map for a row. A push handled by the manifest receiver posts a notification
 * for each location that opens the alert map, and rejects an unknown message type with a toast.
 * While AcMain is open, a push shows an alert dialog instead of a notification, and its positive
 * button opens the map.
 */
package com.dradarel.guard2me.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dradarel.guard2me.R;
import com.dradarel.guard2me.model.AppTestBase;
import com.dradarel.guard2me.model.MoMessage;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class AlertsTest extends AppTestBase {
	private static final String SEND = "com.google.android.c2dm.permission.SEND";

	private static Intent push(String messageType) {
		// GCM adds the app's package as category; Robolectric registers manifest receivers with
		// their actions alone and without their permission, so the push here has no category and
		// goes to the manifest receiver without the permission.
		Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE")
				.putExtra("device_id", "1001").putExtra("pos_idx", "2").putExtra("message", "SOS button pressed");
		// With no type given, the push carries no message_type extra, which the receiver treats as
		// a normal alert.
		return messageType == null ? push : push.putExtra("message_type", messageType);
	}

	@Test
	public void alertListShowsTheLast30DaysAndOpensTheAlertMap() throws Exception {
		loggedIn("1001", "Anna");
		AcMain main = start(AcMain.class, null);
		FrAlertList alerts = selectTab(main, 2);
		final ListView list = alerts.getListView();
		// The service holds two alerts for device 1001 within the listed period.
		waitUntil(() -> list.getAdapter().getCount() == 2);

		View row = list.getAdapter().getView(0, null, list);
		assertEquals("SOS button pressed", ((TextView) row.findViewById(R.id.lralert_alert)).getText().toString());
		// Clicking a row must start AcCommon as an alert map for that alert.
		list.performItemClick(row, 0, list.getAdapter().getItemId(0));
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(AcCommon.ActivityType.ALERT_MAP, intent.getSerializableExtra(AcCommon.nActivityType));

		AcCommon common = start(AcCommon.class, intent);
		final FrAlertMap map = fragment(common, FrAlertMap.tAlertMap);
		// The map shows one marker, titled with the alert's position index "2".
		waitUntil(() -> map.getMap().getMarkers().size() == 1);
		assertEquals("2", map.getMap().getMarkers().get(0).getTitle());
	}

	@Test
	public void manifestReceiverPostsANotificationThatOpensTheAlertMap() {
		Application app = RuntimeEnvironment.getApplication();
		app.sendOrderedBroadcast(push(null), null);
		shadowOf(Looper.getMainLooper()).idle();

		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The notification id is the pos_idx of the push, so pos_idx "2" is found under id 2.
		Notification notification = shadowOf(manager).getNotification(2);
		assertNotNull(notification);
		Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(AcCommon.ActivityType.ALERT_MAP, intent.getSerializableExtra(AcCommon.nActivityType));
		assertEquals(2, ((MoMessage) intent.getParcelableExtra("nMessage")).getLocationId());

		app.sendOrderedBroadcast(push("deleted_messages"), null);
		shadowOf(Looper.getMainLooper()).idle();
		// An unsupported message type only gives a toast; the notification count stays at one.
		assertEquals("Guard2Me cannot handle the push message of type deleted_messages.", ShadowToast.getTextOfLatestToast());
		assertEquals(1, shadowOf(manager).size());

		// An alert for another location gets its own notification, and the first still opens.
		app.sendOrderedBroadcast(push(null).putExtra("pos_idx", "3"), null);
		shadowOf(Looper.getMainLooper()).idle();
		// The second notification, under id 3, leaves the pending intent of the first one
		// uncancelled.
		assertFalse(shadowOf(notification.contentIntent).isCanceled());
		intent = shadowOf(shadowOf(manager).getNotification(3).contentIntent).getSavedIntent();
		assertEquals(3, ((MoMessage) intent.getParcelableExtra("nMessage")).getLocationId());
	}

	@Test
	public void openActivityShowsThePushAlertWithView() throws Exception {
		loggedIn("1001", "Anna");
		AcMain main = start(AcMain.class, null);
		// Sent with SEND as the receiver permission while AcMain is open; the message must appear
		// as a dialog instead.
		main.sendOrderedBroadcast(push(null), SEND);
		shadowOf(Looper.getMainLooper()).idle();

		AlertDialog dialog = alert(main);
		assertEquals("SOS button pressed", shadowOf(dialog).getMessage().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(2, ((MoMessage) intent.getParcelableExtra("nMessage")).getLocationId());
		NotificationManager manager = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
		// When the activity shows the push itself, no notification is posted.
		assertEquals(0, shadowOf(manager).size());
	}
}
