/*
 * Checks model parsing rules with no network. MoException.HttpException reads the server's error
 * JSON and falls back field by field, and MoLocation.newInstance fills different fields for each
 * location type and survives a parcel round trip. MoZone converts its radius and centre text, and
 * MoPreference maps server codes and spinner positions to its enums and refuses bad input.
 */
package com.dradarel.guard2me.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import com.dradarel.guard2me.model.MoPreference.BatteryLevel;
import com.dradarel.guard2me.model.MoPreference.FallSensitivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ModelRulesTest {

	/**
	 * Builds a location JSON with every field the factory reads; only the icon anchor and the icon
	 * url vary between calls.
	 */
	private static JSONObject location(String anchor, String iconUrl) throws Exception {
		return new JSONObject().put("pos_id", 7).put("lat", 47.5).put("lon", 8.5).put("address", "Street 1")
				.put("utc_timestamp_str", "2026-03-01 12:30:00").put("icon_size", "52,40").put("icon_anchor", anchor)
				.put("device_id", "1001").put("device_name", "Anna").put("icon_url", iconUrl)
				.put("loc_accuracy", 25).put("messagedetail", "SOS");
	}

	@Test
	public void httpExceptionReadsTheErrorJsonAndFallsBackPerField() throws Exception {
		MoException.HttpException full = new MoException.HttpException(404,
				"{\"error\":{\"message\":{\"error_code\":12,\"error_text\":\"No such zone\",\"error_msg\":\"Not found\"}}}");
		// error_code, error_text and error_msg supply the api code, the message and the title.
		assertEquals(12, full.getApiCode());
		assertEquals("No such zone", full.getMessage());
		assertEquals("Not found", full.getTitle());

		// With an empty body, the api code falls back to the HTTP status, and both the message and
		// the title fall back to generic texts; the message names the status.
		MoException.HttpException empty = new MoException.HttpException(503, "");
		assertEquals(503, empty.getApiCode());
		assertEquals("Loading failed (HTTP code 503)", empty.getMessage());
		assertEquals("Connection error", empty.getTitle());
	}

	@Test
	public void locationFactoryFillsTheFieldsOfEachType() throws Exception {
		MoLocation left = MoLocation.newInstance(location("7,40", "http://host/icons/pin.png"), MoLocation.LocationType.TRACKING_LIVE);
		// With icon size "52,40", anchor x 7 gives a left-facing icon with u equal to 7/52; below,
		// anchor x 26 gives a right-facing icon with u equal to 45/52.
		assertFalse(left.isIconDirectionRight());
		assertEquals(0.13461539f, left.getAnchorU(), 0);
		assertEquals("Anna", left.getDeviceName());
		assertEquals(25, left.getAccuracy(), 0);
		Parcel parcel = Parcel.obtain();
		left.writeToParcel(parcel, 0);
		// Rewinding to 0 is needed before the parcel can be read back.
		parcel.setDataPosition(0);
		MoLocation copy = MoLocation.CREATOR.createFromParcel(parcel);
		assertEquals("Anna", copy.getDeviceName());
		assertEquals(25, copy.getAccuracy(), 0);
		MoLocation right = MoLocation.newInstance(location("26,40", "http://host/icons/pin.png"), MoLocation.LocationType.TRACKING_LIVE);
		assertTrue(right.isIconDirectionRight());
		assertEquals(0.86538464f, right.getAnchorU(), 0);

		// For past positions, the icon name is the file name without its extension, even when a
		// directory name contains a dot, and no icon url is kept.
		MoLocation past = MoLocation.newInstance(location("7,40", "http://host/a.b/icons/pin.png"), MoLocation.LocationType.TRACKING_PAST);
		assertEquals("pin", past.getIconName());
		assertEquals("1001", past.getDeviceId());
		assertNull(past.getIconUrl());
		MoLocation alert = MoLocation.newInstance(location("7,40", "http://host/sos.png"), MoLocation.LocationType.ALERT);
		assertEquals("sos", alert.getIconName());
		assertEquals("SOS", alert.getAlert());

		// Without device_name, the factory returns null instead of throwing.
		JSONObject incomplete = location("7,40", "http://host/pin.png");
		incomplete.remove("device_name");
		assertNull(MoLocation.newInstance(incomplete, MoLocation.LocationType.TRACKING_LIVE));
	}

	@Test
	public void zoneTakesKilometresAndTheCentreText() throws Exception {
		// A radius of 0.5 is read as kilometres, giving 500 metres; the centre text "10.5,20.25"
		// is split at the comma into latitude and longitude.
		MoZone zone = new MoZone(3, new JSONObject().put("name", "Home").put("radius", 0.5).put("center", "10.5,20.25"));
		assertEquals(500, zone.getRadius(), 0);
		assertEquals(10.5, zone.getCenter().latitude, 0);
		assertEquals(20.25, zone.getCenter().longitude, 0);
	}

	@Test
	public void preferenceCodesAndPositions() throws Exception {
		MoPreference pref = new MoPreference("{\"fall\":1,\"fall_level\":3,\"zone_exit\":0,\"zone_enter\":1,\"sos\":1,"
				+ "\"lowbat\":0,\"emergency_text\":\"Call me\",\"interval_level\":0}", "1001");
		// fall_level 3 maps to HIGH; the JSON built for saving takes its id from the constructor
		// argument "1001".
		assertEquals(FallSensitivity.HIGH, pref.getFallSensitivity());
		assertEquals(BatteryLevel.MIN15, pref.getBatteryLevel());
		JSONObject json = pref.createJsonObject();
		assertEquals("1001", json.getString("id"));
		assertEquals(1, json.getInt("interval_level"));
		assertEquals(3, json.getInt("fall_level"));
		assertEquals(1, json.getInt("zone_enter"));
		assertEquals(0, json.getInt("lowbat"));

		// Positions and codes are separate: position 5 is HOUR8, position 8 is out of range, and 5
		// is no valid code for either enum, so each lookup gives null.
		assertEquals(4, BatteryLevel.HOUR4.getPosition());
		assertEquals(BatteryLevel.HOUR8, BatteryLevel.newInstanceFromPosition(5));
		assertNull(BatteryLevel.newInstanceFromPosition(8));
		assertNull(BatteryLevel.newInstance(5));
		assertNull(FallSensitivity.newInstance(5));
		assertEquals("Medium", FallSensitivity.MED.toString());
		try {
			// A flag other than 0 or 1 throws IllegalArgumentException, while missing keys throw
			// FatalException.
			new MoPreference("{\"fall\":2}", "1001");
			throw new AssertionError("a flag of 2 is refused");
		} catch (IllegalArgumentException expected) {
		}
		try {
			new MoPreference("{\"fall\":1}", "1001");
			throw new AssertionError("incomplete settings are refused");
		} catch (MoException.FatalException expected) {
		}
	}
}
