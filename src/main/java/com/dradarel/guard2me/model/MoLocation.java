/*
 * Models one map location point that is read from a server JSON object and passed between Android
 * components as a Parcelable. newInstance first reads the fields every type shares: id,
 * coordinates, address, and a UTC timestamp that Helper turns into local format. It then fills
 * only the extra fields that the given LocationType needs. writeToParcel and the private Parcel
 * constructor move every field, including those a type leaves unset. Two locations are equal when
 * their ids match.
 */
package com.dradarel.guard2me.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.dradarel.guard2me.core.Helper;

import org.json.JSONException;
import org.json.JSONObject;

public class MoLocation implements Parcelable {

	public static final double DEF_LAT = 47.318144;
	public static final double DEF_LON = 8.522614;

	/**
	 * Chooses which optional JSON keys newInstance reads; the fields a type does not read stay
	 * null, zero or false.
	 */
	public enum LocationType {
		TRACKING_LIVE, TRACKING_PAST, ALERT
	};

	private int id;
	private String deviceId;
	private String deviceName;
	private double lat;
	private double lon;
	private float anchorU;
	private float anchorV;
	private String address;
	private String time;
	private String iconUrl;
	private String iconName;
	private boolean iconDirectionRight;
	private double accuracy;
	private String alert;

	/**
	 * Sets only the fields common to all location types; newInstance assigns the rest afterwards,
	 * through the setters.
	 */
	private MoLocation(int id, double lat, double lon, String address,
			String time) {
		this.id = id;
		this.lat = lat;
		this.lon = lon;
		this.address = address;
		this.time = time;
	}

	// ===========================================
	// ========== JSON OBJECT FACTORY ============
	// ===========================================

	public static MoLocation newInstance(JSONObject jsonLoc, LocationType type) {
		// A missing JSON key makes this method return null. A size or anchor without a comma, or
		// with a non-numeric part, throws out of the method instead, because only JSONException is
		// caught.
		try {
			// icon_size is read as "width,height" and only the part before the first comma is
			// used, so "40,48" gives a width of 40.
			String strAux = jsonLoc.getString("icon_size");
			int sepInd = strAux.indexOf(",");
			float iconWidth = Float.valueOf(strAux.substring(0, sepInd));

			// icon_anchor is read the same way, and only its x part is kept.
			strAux = jsonLoc.getString("icon_anchor");
			sepInd = strAux.indexOf(",");
			float anchorX = Float.valueOf(strAux.substring(0, sepInd));

			// The stored time is the local string returned by Helper, not the raw UTC text.
			MoLocation moLoc = new MoLocation(jsonLoc.getInt("pos_id"),
					jsonLoc.getDouble("lat"), jsonLoc.getDouble("lon"),
					jsonLoc.getString("address"), Helper.INSTANCE
							.getLocalFormattedFromUtc(jsonLoc
									.getString("utc_timestamp_str")));

			if (type == LocationType.TRACKING_LIVE) {
				// horizontal anchor depends on which side the icon points to
				float u;
				// For example, with an icon width of 40 and an anchor x of 5, 5 < 20 marks the
				// icon as pointing left and takes the first u value. An anchor x of 30, or exactly
				// 20, takes the right-hand value.
				if (anchorX < iconWidth / 2) {
					moLoc.setIconDirectionRight(false);
					u = 0.13461539f;
				} else {
					moLoc.setIconDirectionRight(true);
					u = 0.86538464f;
				}

				moLoc.setAnchorU(u);
				moLoc.setAnchorV(1.0f);
				moLoc.setDeviceId(jsonLoc.getString("device_id"));
				moLoc.setDeviceName(jsonLoc.getString("device_name"));
				moLoc.setIconUrl(jsonLoc.getString("icon_url"));
				moLoc.setAccuracy(jsonLoc.getDouble("loc_accuracy"));
			} else if (type == LocationType.TRACKING_PAST) {
				// The icon name is the file name between the last slash and the last dot, so
				// ".../icons/car_red.png" gives "car_red".
				strAux = jsonLoc.getString("icon_url");
				sepInd = strAux.lastIndexOf("/") + 1;
				strAux = strAux.substring(sepInd, strAux.lastIndexOf("."));
				moLoc.setDeviceId(jsonLoc.getString("device_id"));
				moLoc.setIconName(strAux);
			} else if (type == LocationType.ALERT) {
				// Alert locations take the icon name the same way but read no device id; they add
				// the message detail and the accuracy.
				strAux = jsonLoc.getString("icon_url");
				sepInd = strAux.lastIndexOf("/") + 1;
				strAux = strAux.substring(sepInd, strAux.lastIndexOf("."));
				moLoc.setIconName(strAux);
				moLoc.setAlert(jsonLoc.getString("messagedetail"));
				moLoc.setAccuracy(jsonLoc.getDouble("loc_accuracy"));
			}
			return moLoc;
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
	}

	// =============================================
	// ============== GETTERS RELATED ==============
	// =============================================

	@Override
	public boolean equals(Object o) {
		// Only the id is compared, so two objects with different coordinates or times but the same
		// id count as equal.
		return ((MoLocation) o).id == this.id;
	}

	public int getId() {
		return id;
	}

	public String getDeviceId() {
		return deviceId;
	}

	public void setDeviceId(String deviceID) {
		this.deviceId = deviceID;
	}

	public double getLat() {
		return lat;
	}

	public double getLon() {
		return lon;
	}

	public float getAnchorU() {
		return anchorU;
	}

	/**
	 * The anchor setters are private, so anchors are set only by newInstance or restored from a
	 * Parcel.
	 */
	private void setAnchorU(float anchorU) {
		this.anchorU = anchorU;
	}

	public float getAnchorV() {
		return anchorV;
	}

	private void setAnchorV(float anchorV) {
		this.anchorV = anchorV;
	}

	public String getAddress() {
		return address;
	}

	public String getTime() {
		return time;
	}

	private void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}

	public String getDeviceName() {
		return deviceName;
	}

	public void setIconUrl(String iconUrl) {
		this.iconUrl = iconUrl;
	}

	public String getIconUrl() {
		return iconUrl;
	}

	public void setIconName(String iconName) {
		this.iconName = iconName;
	}

	public String getIconName() {
		return iconName;
	}

	public boolean isIconDirectionRight() {
		return iconDirectionRight;
	}

	public void setIconDirectionRight(boolean direction) {
		this.iconDirectionRight = direction;
	}

	public String getAlert() {
		return alert;
	}

	public void setAlert(String alert) {
		this.alert = alert;
	}

	public double getAccuracy() {
		return accuracy;
	}

	public void setAccuracy(double accuracy) {
		this.accuracy = accuracy;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// The write order must match the Parcel constructor exactly.
		out.writeInt(this.id);
		out.writeString(this.deviceId);
		out.writeString(this.deviceName);
		out.writeDouble(this.lat);
		out.writeDouble(this.lon);
		out.writeFloat(this.anchorU);
		out.writeFloat(this.anchorV);
		out.writeString(this.address);
		out.writeString(this.time);
		out.writeString(this.iconUrl);
		out.writeString(this.iconName);
		// The boolean goes out as a byte, and the Parcel constructor reads any nonzero byte as
		// true.
		out.writeByte((byte) (this.iconDirectionRight ? 1 : 0));
		out.writeString(this.alert);
		out.writeDouble(this.accuracy);
	}

	/**
	 * Android uses this creator to rebuild MoLocation objects and arrays from a Parcel.
	 */
	public static final Parcelable.Creator<MoLocation> CREATOR = new Parcelable.Creator<MoLocation>() {
		@Override
		public MoLocation createFromParcel(Parcel in) {
			return new MoLocation(in);
		}

		@Override
		public MoLocation[] newArray(int size) {
			return new MoLocation[size];
		}
	};

	private MoLocation(Parcel in) {
		this.id = in.readInt();
		this.deviceId = in.readString();
		this.deviceName = in.readString();
		this.lat = in.readDouble();
		this.lon = in.readDouble();
		this.anchorU = in.readFloat();
		this.anchorV = in.readFloat();
		this.address = in.readString();
		this.time = in.readString();
		this.iconUrl = in.readString();
		this.iconName = in.readString();
		this.iconDirectionRight = in.readByte() != 0;
		this.alert = in.readString();
		this.accuracy = in.readDouble();
	}

	// ==========================================
	// ========= INNER CLASS FOR INFO ===========
	// ==========================================

	public static class MoInfo {
		private String name;
		private String value;

		public MoInfo(String name, String value) {
			this.name = name;
			this.value = value;
		}

		public String getName() {
			return name;
		}

		public String getValue() {
			return value;
		}
	}
}
