/*
 * Robolectric tests of the Settings tab and the safe-zone screens it leads to. Settings are
 * changed in their views, saved, checked on the server through plain HttpWorker GET requests, and
 * reloaded. Zones are added, edited and deleted from the zone list's menu. Each edit runs in an
 * AcCommon editor started from AcMain's request, and its result is handed back by hand. The editor
 * tests tie the radius text in kilometres to the seek bar, which holds metres minus 200, and to
 * the map circle, and they check a marker drag and the zone the editor returns.
 */
package com.dradarel.guard2me.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.dradarel.guard2me.R;
import com.dradarel.guard2me.core.HttpWorker;
import com.dradarel.guard2me.model.AppTestBase;
import com.dradarel.guard2me.model.MoZone;
import com.google.android.gms.maps.model.LatLng;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

public class SettingsTest extends AppTestBase {

	private static String stored(String url) throws Exception {
		// Returns the body of a GET on the given path, so a test sees what the app wrote to the
		// server.
		return new HttpWorker(url, HttpWorker.HttpMethod.GET).performHttpRequest();
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	private FrPreferenceList openSettings(AcMain main) throws Exception {
		final FrPreferenceList settings = selectTab(main, 3);
		// Seeing the server's emergency text means the settings have loaded before any view is
		// read or changed.
		waitUntil(() -> text(settings.getView(), R.id.frpreferencelist_emergencytext).equals("Please call Anna's parents"));
		return settings;
	}

	/** Saves the zone in the editor that the intent opens, and hands its result to the list. */
	private static void editZone(AcMain main, ShadowActivity.IntentForResult request, String name) throws Exception {
		final AcCommon editor = start(AcCommon.class, request.intent);
		((EditText) editor.findViewById(R.id.frzoneedit_txtname)).setText(name);
		clickMenu(editor, R.id.menuzoneedit_save);
		waitUntil(() -> editor.isFinishing());
		// RESULT_OK is passed whatever code the editor set, and only its result intent is taken;
		// Robolectric would not deliver it to AcMain by itself.
		shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(editor).getResultIntent());
	}

	@Test
	public void settingsLoadChangeSaveAndReload() throws Exception {
		loggedIn("1001", "Anna");
		final AcMain main = start(AcMain.class, null);
		View view = openSettings(main).getView();
		CheckBox fall = (CheckBox) view.findViewById(R.id.frpreferencelist_fall);
		Spinner interval = (Spinner) view.findViewById(R.id.frpreferencelist_interval);
		final EditText emergency = (EditText) view.findViewById(R.id.frpreferencelist_emergencytext);
		assertTrue(fall.isChecked());
		assertEquals(2, interval.getSelectedItemPosition());
		assertEquals(2, ((Spinner) view.findViewById(R.id.frpreferencelist_fallsensitivity)).getSelectedItemPosition());

		fall.setChecked(false);
		interval.setSelection(4);
		emergency.setText("Call 112");
		clickMenu(main, R.id.menupreferencelist_save);
		// Waiting on the stored text makes sure the save reached the server before its fields are
		// read.
		waitUntil(() -> stored("watchiemanager/mainsettings/1001").contains("Call 112"));
		JSONObject saved = new JSONObject(stored("watchiemanager/mainsettings/1001"));
		assertEquals(0, saved.getInt("fall"));
		// Spinner position 4 is stored as interval_level 6, and the unchecked box as 0.
		assertEquals(6, saved.getInt("interval_level"));

		fall.setChecked(true);
		interval.setSelection(0);
		emergency.setText("");
		clickMenu(main, R.id.menupreferencelist_reload);
		// The views were set to other values, so the reload must bring back the box unchecked and
		// level 6 as position 4.
		waitUntil(() -> emergency.getText().toString().equals("Call 112"));
		assertFalse(fall.isChecked());
		assertEquals(4, interval.getSelectedItemPosition());

		// A level that the app does not know gives the retry alert.
		JSONObject unknown = new JSONObject(stored("watchiemanager/mainsettings/1001")).put("id", "1001").put("fall_level", 9);
		new HttpWorker(HttpWorker.URL_PREFERENCES, unknown.toString(), HttpWorker.HttpMethod.PUT).performHttpRequest();
		clickMenu(main, R.id.menupreferencelist_reload);
		waitUntil(() -> fragment(main, FrDialogAlert.tDialogAlert) != null);
	}

	@Test
	public void safeZonesAddEditDeleteAndBackToTheSettings() throws Exception {
		loggedIn("1001", "Anna");
		final AcMain main = start(AcMain.class, null);
		final FrPreferenceList settings = openSettings(main);
		settings.getView().findViewById(R.id.frpreferencelist_zones).performClick();
		// Idling the main looper runs the pending work that shows the zone list.
		shadowOf(Looper.getMainLooper()).idle();
		final FrZoneList zones = fragment(main, FrZoneList.tZoneList);
		final ListView list = zones.getListView();
		waitUntil(() -> list.getAdapter().getCount() == 2);

		// With no row selected, delete and edit only show prompts.
		clickMenu(main, R.id.menupreferencelist_zone_delete);
		assertEquals(main.getString(R.string.delete_zone_prompt), ShadowToast.getTextOfLatestToast());
		clickMenu(main, R.id.menupreferencelist_zone_edit);
		assertEquals(main.getString(R.string.edit_zone_prompt), ShadowToast.getTextOfLatestToast());

		// The type-2 zone 5 is not listed but still counts for the next sequence number.
		clickMenu(main, R.id.menupreferencelist_zone_add);
		ShadowActivity.IntentForResult add = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(6, ((MoZone) add.intent.getParcelableExtra("nZone")).getSequenceNr());
		editZone(main, add, "Park");
		assertEquals(3, list.getAdapter().getCount());
		// A second add right away takes the next number and keeps the first zone.
		clickMenu(main, R.id.menupreferencelist_zone_add);
		editZone(main, shadowOf(main).getNextStartedActivityForResult(), "Pool");
		assertEquals(4, list.getAdapter().getCount());
		// The list grows from 2 to 3 to 4, and the server keeps the new zones under keys 6 and 7
		// as type 1.
		assertTrue(stored("overview/geofence").contains("\"6\":{\"type\":1,\"name\":\"Park\""));
		assertTrue(stored("overview/geofence").contains("\"7\":{\"type\":1,\"name\":\"Pool\""));

		// Clicking row 0 selects it, so the edit and delete below act on that zone.
		list.performItemClick(null, 0, list.getAdapter().getItemId(0));
		clickMenu(main, R.id.menupreferencelist_zone_edit);
		editZone(main, shadowOf(main).getNextStartedActivityForResult(), "Home 2");
		assertEquals("Home 2", ((MoZone) list.getAdapter().getItem(0)).getName());

		clickMenu(main, R.id.menupreferencelist_zone_delete);
		waitUntil(() -> list.getAdapter().getCount() == 3);
		// The delete drops the list to 3 and removes the zone from the server.
		assertFalse(stored("overview/geofence").contains("Home 2"));

		((EditText) settings.getView().findViewById(R.id.frpreferencelist_emergencytext)).setText("");
		// The field was cleared first, so seeing the server's text again proves the settings
		// reloaded after back. The 300 ms idle lets the main looper run the work posted by the key
		// events.
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		waitUntil(() -> text(settings.getView(), R.id.frpreferencelist_emergencytext).equals("Please call Anna's parents"));
		assertNull(fragment(main, FrZoneList.tZoneList));
		assertTrue(settings.isVisible());
	}

	@Test
	public void addAfterACancelledZoneLoadLoadsTheZonesAgain() throws Exception {
		loggedIn("1001", "Anna");
		AcMain main = start(AcMain.class, null);
		openSettings(main).getView().findViewById(R.id.frpreferencelist_zones).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		FrZoneList zones = fragment(main, FrZoneList.tZoneList);
		final ListView list = zones.getListView();
		waitUntil(() -> list.getAdapter().getCount() == 2);
		Bundle extras = new Bundle();
		extras.putInt("kLoaderId", 60);
		// Cancelling the progress for loader id 60 empties the list. The add that follows must
		// load the zones again, since the list comes back to 2 rows.
		zones.onProgressCancel(extras);
		assertEquals(0, list.getAdapter().getCount());

		clickMenu(main, R.id.menupreferencelist_zone_add);
		waitUntil(() -> list.getAdapter().getCount() == 2);
	}

	@Test
	@Config(qualifiers = "de")
	public void zoneEditorReadsTheRadiusItWritesWithADecimalComma() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), AcCommon.class)
				.putExtra(AcCommon.nActivityType, AcCommon.ActivityType.ZONE_EDIT)
				.putExtra("nZone", MoZone.defaultZone(3));
		AcCommon editor = start(AcCommon.class, intent);
		// In the German locale the text shows a decimal comma, while the bar still holds 16300 -
		// 200 = 16100.
		assertEquals("16,3", ((EditText) editor.findViewById(R.id.frzoneedit_txtradius)).getText().toString());
		assertEquals(16100, ((SeekBar) editor.findViewById(R.id.frzoneedit_seekbar)).getProgress());
	}

	@Test
	public void zoneEditorMovesTheCentreKeepsRadiusAndSeekBarInStepAndReturnsTheZone() throws Exception {
		loggedIn("1001", "Anna");
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), AcCommon.class)
				.putExtra(AcCommon.nActivityType, AcCommon.ActivityType.ZONE_EDIT)
				.putExtra("nZone", MoZone.defaultZone(3));
		final AcCommon editor = start(AcCommon.class, intent);
		FrZoneEdit edit = fragment(editor, FrZoneEdit.tZoneEdit);
		EditText radius = (EditText) editor.findViewById(R.id.frzoneedit_txtradius);
		SeekBar bar = (SeekBar) editor.findViewById(R.id.frzoneedit_seekbar);
		assertEquals("16.3", radius.getText().toString());
		assertEquals(16100, bar.getProgress());

		radius.setText("1.5");
		// 1.5 km gives 1500 - 200 = 1300 on the bar and a 1500 m circle.
		assertEquals(1300, bar.getProgress());
		assertEquals(1500, edit.getMap().getCircles().get(0).getRadius(), 0);
		radius.setText("70");
		radius.setText("0.1");
		// Neither 70 nor 0.1 moved the bar off 1300, so radii outside its range leave it
		// unchanged.
		assertEquals(1300, bar.getProgress());
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 64800, true);
		// Bar value 64800 is 65000 m, written back as 65.0 km.
		assertEquals("65.0", radius.getText().toString());
		assertEquals(64800, bar.getProgress());

		// Dragging the marker's row moves the marker north-east, and the circle with it.
		ViewGroup map = (ViewGroup) ((ViewGroup) editor.findViewById(R.id.frzoneedit_root)).getChildAt(0);
		// Idling lays out the rows, and the drag hit test reads each row's top and bottom.
		shadowOf(Looper.getMainLooper()).idle();
		// Child 1 is the first marker row after the header row, and the drag starts only if that
		// marker is draggable.
		View row = map.getChildAt(1);
		LatLng start = edit.getMap().getMarkers().get(0).getPosition();
		float y = (row.getTop() + row.getBottom()) / 2f;
		map.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 20, y, 0));
		// The move is 40 px right and 30 px up. Up on screen is north, so latitude and longitude
		// both grow.
		map.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 60, y - 30, 0));
		map.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 60, y - 30, 0));
		LatLng moved = edit.getMap().getMarkers().get(0).getPosition();
		assertTrue(moved.latitude > start.latitude && moved.longitude > start.longitude);
		assertEquals(moved.toString(), edit.getMap().getCircles().get(0).getCenter().toString());

		clickMenu(editor, R.id.menuzoneedit_save);
		// An empty name only shows a prompt and keeps the editor open.
		assertEquals(editor.getString(R.string.enter_zone), ShadowToast.getTextOfLatestToast());
		assertFalse(editor.isFinishing());
		((EditText) editor.findViewById(R.id.frzoneedit_txtname)).setText("Lake");
		clickMenu(editor, R.id.menuzoneedit_save);
		waitUntil(() -> editor.isFinishing());
		MoZone zone = shadowOf(editor).getResultIntent().getParcelableExtra("nZone");
		assertEquals("Lake", zone.getName());
		// The zone carries 65000 m, the last bar value, and the dragged centre, which the server
		// also stores.
		assertEquals(65000, zone.getRadius(), 0);
		assertEquals(moved.toString(), zone.getCenter().toString());
		assertTrue(stored("overview/geofence").contains("\"center\":\"" + moved + "\""));
	}
}
