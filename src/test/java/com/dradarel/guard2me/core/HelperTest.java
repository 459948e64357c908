/*
 * Checks Helper's conversion of UTC time text to the local zone under a fixed default zone. It
 * also checks that the map type cycles and that the chosen type carries over to a newly
 * initialised map.
 */
package com.dradarel.guard2me.core;

import static org.junit.Assert.assertEquals;

import com.google.android.gms.maps.GoogleMap;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class HelperTest {
	/**
	 * The default zone is captured before each test and restored after it, because setDefault
	 * changes it for the whole JVM.
	 */
	private final TimeZone zone = TimeZone.getDefault();

	@After
	public void restoreZone() {
		TimeZone.setDefault(zone);
	}

	@Test
	public void utcTimesBecomeLocalTimes() {
		TimeZone.setDefault(TimeZone.getTimeZone("GMT+02:00"));
		// Under GMT+02:00, 12:30 UTC becomes 14:30 in both the plain and the short formatted text.
		assertEquals("2026-03-01 14:30:00", Helper.INSTANCE.getLocalFromUtc("2026-03-01 12:30:00"));
		assertEquals("1 Mar, 14:30", Helper.INSTANCE.getLocalFormattedFromUtc("2026-03-01 12:30:00"));
		// Applying getUtcFromUtc twice gives back the input text unchanged.
		assertEquals("2026-03-01 12:30:00", Helper.INSTANCE.getUtcFromUtc(Helper.INSTANCE.getUtcFromUtc("2026-03-01 12:30:00")));
	}

	@Test
	public void mapTypeCyclesAndIsKeptForTheNextMap() {
		GoogleMap map = new GoogleMap();
		Helper.initMap(map);
		int[] expected = {GoogleMap.MAP_TYPE_HYBRID, GoogleMap.MAP_TYPE_SATELLITE, GoogleMap.MAP_TYPE_TERRAIN, GoogleMap.MAP_TYPE_NORMAL};
		for (int type : expected) {
			Helper.setNextMapType(map);
			assertEquals(type, map.getMapType());
		}
		// A fifth step wraps around to hybrid; initMap then gives that stored type to a new map.
		Helper.setNextMapType(map);
		GoogleMap next = new GoogleMap();
		Helper.initMap(next);
		assertEquals(GoogleMap.MAP_TYPE_HYBRID, next.getMapType());
	}
}
