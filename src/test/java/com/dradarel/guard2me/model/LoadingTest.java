/*
 * Runs the app against the tracker service started by AppTestBase and checks how loading behaves.
 * A session the service has dropped still leads to the data with no alert, and failures end in a
 * retry alert with the server's error text or the app's generic text. A marker icon download
 * either sets the bitmap or shows a toast naming the device. HttpWorker reports the status of
 * answers that have no gzip encoding or no body.
 */
package com.dradarel.guard2me.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.ListView;

import com.dradarel.guard2me.R;
import com.dradarel.guard2me.core.App;
import com.dradarel.guard2me.core.HttpWorker;
import com.dradarel.guard2me.ui.AcCommon;
import com.dradarel.guard2me.ui.AcMain;
import com.dradarel.guard2me.ui.FrAlertList;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.net.InetSocketAddress;
import java.net.URI;

import com.sun.net.httpserver.HttpServer;

import trackerservice.TrackerService;

public class LoadingTest extends AppTestBase {

	@Test
	public void a401EndsInASilentReloginAndTheData() throws Exception {
		loggedIn("1001", "Anna");
		// Dropping the service's sessions makes the first request after start answer 401, although
		// the credentials are still stored.
		service.forgetSessions();
		AcMain main = start(AcMain.class, null);
		FrAlertList alerts = selectTab(main, 2);
		// The answer comes before the main thread shows the progress dialog; it still goes away.
		Thread.sleep(500);
		final ListView list = alerts.getListView();
		waitUntil(() -> list.getAdapter().getCount() == 2);
		// Once the list holds its two alerts, no alert dialog is shown and no fragment is left
		// under tag "40".
		assertNull(alert(main));
		assertNull(fragment(main, "40"));
	}

	@Test
	public void failuresGiveARetryAlertWithTheServersOrTheGenericText() throws Exception {
		loggedIn("1001", "Anna");
		// The service knows no position 999, so it answers with an error whose text and title the
		// alert must show.
		Intent info = new Intent(App.context, AcCommon.class)
				.putExtra(AcCommon.nActivityType, AcCommon.ActivityType.LOCATION_INFO)
				.putExtra("nDeviceId", "1001").putExtra("nPositionId", "999");
		final AcCommon common = start(AcCommon.class, info);
		waitUntil(() -> alert(common) != null);
		assertEquals("There is no such entry.", shadowOf(alert(common)).getMessage().toString());
		assertEquals("Not found", shadowOf(alert(common)).getTitle().toString());

		// The port is kept so that the restarted service answers at the same base url.
		int port = URI.create(service.getBaseUrl()).getPort();
		service.stop();
		final AcMain main = start(AcMain.class, null);
		final FrAlertList alerts = selectTab(main, 2);
		waitUntil(() -> alert(main) != null);
		// With the service stopped, the connection fails and the alert shows the app's generic
		// unavailable text.
		assertEquals(main.getString(R.string.errc_unavailable), shadowOf(alert(main)).getMessage().toString());

		// Retry once the service is back: the new service has no session, so a re-login comes first.
		service = new TrackerService(port);
		alert(main).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitUntil(() -> alerts.getListView().getAdapter().getCount() == 2);
	}

	@Test
	public void imageDownloadSetsTheIconOrFallsBackToTheDefault() throws Exception {
		GoogleMap map = new GoogleMap();
		final Marker found = map.addMarker(new MarkerOptions().position(new LatLng(47.3, 8.5)));
		// This icon is served, so the marker ends with a bitmap.
		new ImageDownloadTask(found).execute(service.getBaseUrl() + "icons/unknown.png");
		waitUntil(() -> found.getIcon().getBitmap() != null);

		// The toast names the device taken from Helper, so a name is set first.
		com.dradarel.guard2me.core.Helper.setDeviceName("Anna");
		Marker missing = map.addMarker(new MarkerOptions().position(new LatLng(47.3, 8.5)));
		new ImageDownloadTask(missing).execute(service.getBaseUrl() + "icons/nothing.png");
		waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("The icon of Anna could not be loaded.", ShadowToast.getTextOfLatestToast());
		// A failed download leaves the icon without a bitmap and with resource id 0.
		assertNull(missing.getIcon().getBitmap());
		assertEquals(0, missing.getIcon().getResourceId());

		// A refused connection ends the same way.
		String icon = service.getBaseUrl() + "icons/unknown.png";
		service.stop();
		new ImageDownloadTask(map.addMarker(new MarkerOptions().position(new LatLng(47.3, 8.5)))).execute(icon);
		waitUntil(() -> ShadowToast.shownToastCount() == 2);
	}

	@Test
	public void answersWithoutGzipOrWithoutABodyKeepTheirStatus() throws Exception {
		// A plain HttpServer on a free port (0) sends answers without gzip, unlike the tracker
		// service.
		HttpServer plain = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		plain.createContext("/rest/", exchange -> {
			// The status comes from the path: "/rest/401" minus its six-character prefix "/rest/"
			// gives 401.
			int status = Integer.parseInt(exchange.getRequestURI().getPath().substring(6));
			// A length of -1 means no body; 2 is the length of "{}".
			exchange.sendResponseHeaders(status, status == 200 ? 2 : -1);
			if (status == 200) {
				exchange.getResponseBody().write("{}".getBytes());
			}
			exchange.close();
		});
		plain.start();
		// Points HttpWorker at this server for the rest of the test.
		System.setProperty("guard2me.baseUrl", "http://127.0.0.1:" + plain.getAddress().getPort() + "/rest/");
		try {
			assertEquals("{}", new HttpWorker("200", HttpWorker.HttpMethod.GET).performHttpRequest());
			// Both 401 and 204 must throw an HttpException that carries the status, even though
			// 204 is a success code with no body.
			for (int status : new int[] {401, 204}) {
				try {
					new HttpWorker(String.valueOf(status), HttpWorker.HttpMethod.GET).performHttpRequest();
					fail("status " + status);
				} catch (MoException.HttpException expected) {
					assertEquals(status, expected.getHttpCode());
				}
			}
		} finally {
			// The server is stopped even when an assertion fails.
			plain.stop(0);
		}
	}
}
