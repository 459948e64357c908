/*
 * Holds a device's alert and interval settings, parsed from a JSON string and written back as a
 * JSONObject. The constructor turns 0/1 flags into booleans through booleanValue, and numeric
 * codes into the FallSensitivity and BatteryLevel enums through their newInstance methods.
 * createJsonObject reverses this, writing each enum's code, the device id under "id" and a fixed
 * "mode" of 1. Both enums also map between codes, list positions and display text. FallSensitivity
 * text comes from App.context resources, so that context must be set before toString is called.
 */
package com.dradarel.guard2me.model;

import com.dradarel.guard2me.R;
import com.dradarel.guard2me.core.App;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MoPreference {

	/**
	 * Not read from the JSON; it comes from the constructor argument and is written back as "id".
	 */
	private String deviceId;
	private boolean fallAlerts;
	private FallSensitivity fallSensitivity;
	private boolean zoneExit;
	private boolean zoneEnter;
	private boolean sosButton;
	private boolean lowBattery;
	private String emergencyText;
	private BatteryLevel batteryLevel;

	// ===========================================
	// ============= CONSTRUCTOR =================
	// ===========================================

	public MoPreference(String jsonArgs, String deviceId) {
		this.deviceId = deviceId;
		// A missing key, or a level code that newInstance does not list, throws FatalException,
		// so the loader reports the failure. A flag other than 0 or 1 throws
		// IllegalArgumentException, which is not caught here.
		try {
			JSONObject json = new JSONObject(jsonArgs);

			fallAlerts 		= booleanValue(json.getInt("fall"));
			// newInstance returns null for codes it does not list; such a code is refused below.
			fallSensitivity = FallSensitivity.newInstance(json.getInt("fall_level"));
			zoneExit 		= booleanValue(json.getInt("zone_exit"));
			zoneEnter 		= booleanValue(json.getInt("zone_enter"));
			sosButton		= booleanValue(json.getInt("sos"));
			lowBattery		= booleanValue(json.getInt("lowbat"));
			emergencyText	= json.getString("emergency_text");
			batteryLevel	= BatteryLevel.newInstance(json.getInt("interval_level"));
			if (fallSensitivity == null || batteryLevel == null) {
				throw new JSONException("Unknown fall_level or interval_level");
			}
		} catch (JSONException e) {
			throw new MoException.FatalException(e);
		}
	}

	/**
	 * Only 0 and 1 are accepted; a value such as 2 throws IllegalArgumentException.
	 */
	private boolean booleanValue(int intValue){
		if (intValue == 0){
			return false;
		} else if (intValue == 1){
			return true;
		} else {
			throw new IllegalArgumentException("Argument can be only 1 or 0");
		}
	}

	// =============================================
	// ==================== GETtER/SETTER=============
	// =============================================

	public boolean isFallAlerts() {
		return fallAlerts;
	}

	public void setFallAlerts(boolean fallAlerts) {
		this.fallAlerts = fallAlerts;
	}

	public FallSensitivity getFallSensitivity() {
		return fallSensitivity;
	}

	public void setFallSensitivity(FallSensitivity fallSensitivity) {
		this.fallSensitivity = fallSensitivity;
	}

	public boolean isZoneExit() {
		return zoneExit;
	}

	public void setZoneExit(boolean zoneExit) {
		this.zoneExit = zoneExit;
	}

	public boolean isZoneEnter() {
		return zoneEnter;
	}

	public void setZoneEnter(boolean zoneEnter) {
		this.zoneEnter = zoneEnter;
	}

	public boolean isSosButton() {
		return sosButton;
	}

	public void setSosButton(boolean sosButton) {
		this.sosButton = sosButton;
	}

	public boolean isLowBattery() {
		return lowBattery;
	}

	public void setLowBattery(boolean lowBattery) {
		this.lowBattery = lowBattery;
	}

	public String getEmergencyText() {
		return emergencyText;
	}

	public void setEmergencyText(String emergencyText) {
		this.emergencyText = emergencyText;
	}

	public BatteryLevel getBatteryLevel() {
		return batteryLevel;
	}

	public void setBatteryLevel(BatteryLevel batteryLevel) {
		this.batteryLevel = batteryLevel;
	}

	/**
	 * Both enum fields must be non-null here, because their codes are read directly. On
	 * JSONException the method returns null.
	 */
	public JSONObject createJsonObject() {
		JSONObject json;
		try {
			json = new JSONObject();
			json.put("id", deviceId);
			// This method always writes 1 for "mode", whatever the object holds.
			json.put("mode", 1);
			json.put("fall", fallAlerts ? 1 : 0);
			// The fall code is the enum ordinal, so it round-trips through
			// FallSensitivity.newInstance.
			json.put("fall_level", fallSensitivity.code);
			json.put("zone_exit", zoneExit ? 1 : 0);
			json.put("zone_enter", zoneEnter ? 1 : 0);
			json.put("sos", sosButton ? 1 : 0);
			json.put("lowbat", lowBattery ? 1 : 0);
			json.put("emergency_text", emergencyText);
			// For example, HOUR4 writes 6, which BatteryLevel.newInstance(6) maps back to HOUR4.
			json.put("interval_level", batteryLevel.code);
		} catch (JSONException e) {
			e.printStackTrace();
			json = null;
		}
		return json;
	}

	// ===========================================
	// ============ FALL SENSITIVITY =============
	// ===========================================

	public enum FallSensitivity {
		INSENS	(R.string.Insensitive),
		LOW		(R.string.Low),
		MED		(R.string.Medium),
		HIGH	(R.string.High),
		XTREME	(R.string.Extreme);

		private int resId;
		private int code;

		FallSensitivity(int resId) {
			this.code = this.ordinal();
			this.resId = resId;
		}

		public int getPosition() {
			return this.code;
		}

		@Override
		public String toString() {
			// Returns the localized string for resId, so the text follows the device language.
			return App.context.getResources().getString(resId);
		}

		/**
		 * Codes 0 to 4 map to the constants in declaration order; any other code returns null.
		 */
		public static FallSensitivity newInstance(int code) {
			FallSensitivity fallSens = null;
			switch (code) {
			case 0:
				fallSens = INSENS;
				break;
			case 1:
				fallSens = LOW;
				break;
			case 2:
				fallSens = MED;
				break;
			case 3:
				fallSens = HIGH;
				break;
			case 4:
				fallSens = XTREME;
				break;
			}
			return fallSens;
		}

		/**
		 * The list keeps ordinal order, so a constant's index in it equals getPosition.
		 */
		public static List<FallSensitivity> getValuesList() {
			List<FallSensitivity> list = new ArrayList<FallSensitivity>();
			list.add(FallSensitivity.INSENS);
			list.add(FallSensitivity.LOW);
			list.add(FallSensitivity.MED);
			list.add(FallSensitivity.HIGH);
			list.add(FallSensitivity.XTREME);
			return list;
		}

	}

	// ===========================================
	// ============= BATTERY LEVEL ===============
	// ===========================================

	public enum BatteryLevel {
		MIN15 	(1),
		MIN30	(2),
		HOUR1	(3),
		HOUR2	(4),
		HOUR4	(6),
		HOUR8	(10),
		HOUR12	(14),
		OFF		(15);

		private int code;
		private String name;

		BatteryLevel(int code) {
			this.code = code;
			// Every declared code has a case, so each constant gets its display text here.
			switch (code) {
			case 1:
				name = "15 min";
				break;
			case 2:
				name = "30 min";
				break;
			case 3:
				name= "1 h";
				break;
			case 4:
				name = "2 h";
				break;
			case 6:
				name= "4 h";
				break;
			case 10:
				name = "8 h";
				break;
			case 14:
				name = "12 h";
				break;
			case 15:
				name = "OFF";
				break;
			}
		}

		/**
		 * Returns the constant's index in levelList; for example, HOUR8 (code 10) gives 5. The -1
		 * result would need a code that no constant has.
		 */
		public int getPosition() {
			int pos = -1;
			switch (this.code) {
			case 1:
				pos = 0;
				break;
			case 2:
				pos = 1;
				break;
			case 3:
				pos = 2;
				break;
			case 4:
				pos = 3;
				break;
			case 6:
				pos = 4;
				break;
			case 10:
				pos = 5;
				break;
			case 14:
				pos = 6;
				break;
			case 15:
				pos = 7;
				break;
			}
			return pos;
		}

		public static BatteryLevel newInstance(int code) {
			BatteryLevel batLevel = null;
			switch (code) {
			// A stored 0 is read as MIN15, so createJsonObject writes it back as 1.
			case 0:
				batLevel = MIN15;
				break;
			case 1:
				batLevel = MIN15;
				break;
			case 2:
				batLevel = MIN30;
				break;
			case 3:
				batLevel = HOUR1;
				break;
			case 4:
				batLevel = HOUR2;
				break;
			case 6:
				batLevel = HOUR4;
				break;
			case 10:
				batLevel = HOUR8;
				break;
			case 14:
				batLevel = HOUR12;
				break;
			case 15:
				batLevel = OFF;
				break;
			}
			return batLevel;
		}

		/**
		 * Returns levelList[position] for 0 to 7 and null for any other position, including
		 * negative ones.
		 */
		public static BatteryLevel newInstanceFromPosition(int position) {
			BatteryLevel batLevel = null;

			for (int i = 0; i < levelList.length; i++) {
				if (i == position) {
					batLevel = levelList[i];
					break;
				}
			}
			return batLevel;
		}

		public static BatteryLevel[] getValuesArray() {
			return levelList;
		}

		/**
		 * This order must match the indexes in getPosition. Enum constants exist before static
		 * fields are initialized, so this array can refer to them.
		 */
		private static BatteryLevel[] levelList = { MIN15, MIN30, HOUR1, HOUR2,
				HOUR4, HOUR8, HOUR12, OFF };

		@Override
		public String toString() {
			return name;
		}
	}

}
