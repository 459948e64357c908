/*
 * Models a circular zone with a name, a radius in meters, a center and a selection flag,
 * identified by a sequence number. A zone is built from server JSON, from Helper's default values,
 * or from a Parcel. Two zones are equal when their sequence numbers match.
 */
package com.dradarel.guard2me.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;
import com.dradarel.guard2me.core.Helper;

import org.json.JSONException;
import org.json.JSONObject;

public class MoZone implements Parcelable {

	/**
	 * Bounds in meters, the same unit as the radius field.
	 */
	public static final double RADIUS_MAX = 65000;
	public static final double RADIUS_MIN = 200;
	
	private int sequenceNr;
	private String name;
	private double radius; // meters
	private double centerLat;
	private double centerLon;
	private boolean isSelected;

	/**
	 * On JSONException the stack trace is printed and the zone keeps the fields set before the
	 * failure; a missing "center", for example, leaves the center at 0,0. The selection flag
	 * starts false.
	 */
	public MoZone(int sequenceNr, JSONObject jsonZone) {
		this.sequenceNr = sequenceNr;
		try {
			this.name = jsonZone.getString("name");
			// For example, a JSON radius of 0.5 becomes 500 meters.
			this.radius = jsonZone.getDouble("radius") * 1000; // km to meters
			// center is read as "lat,lon", so "46.2,6.1" gives latitude 46.2 and longitude 6.1.
			// Text without a comma throws StringIndexOutOfBoundsException, which is not caught
			// here.
			String strAux = jsonZone.getString("center");
			int sepInd = strAux.indexOf(",");
			this.centerLat = Double.valueOf(strAux.substring(0, sepInd));
			this.centerLon = Double.valueOf(strAux.substring(sepInd + 1));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private MoZone(int sequenceNr, String name, double radius, double lat, double lon) {
		this.sequenceNr = sequenceNr;
		this.name = name;
		this.radius = radius;
		this.centerLat = lat;
		this.centerLon = lon;
		this.isSelected = false;
	}

	/**
	 * The default zone has no name and takes its radius and center from Helper.
	 */
	public static MoZone defaultZone(int sequenceNr) {
		return new MoZone(sequenceNr, null, Helper.getZoneRad(), Helper.getZoneLat(), Helper.getZoneLon());
	}

	// ==========================================
	// ================ GETTERS =================
	// ==========================================

	public int getSequenceNr() {
		return sequenceNr;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public double getRadius() {
		return radius;
	}

	public void setRadius(double radius) {
		this.radius = radius;
	}

	/**
	 * A new LatLng is built from the two stored doubles on each call.
	 */
	public LatLng getCenter() {
		return new LatLng(centerLat, centerLon);
	}

	public void setCenter(LatLng center) {
		this.centerLat = center.latitude;
		this.centerLon = center.longitude;
	}

	public boolean isSelected() {
		return isSelected;
	}

	public void setSelected(boolean isSelected) {
		this.isSelected = isSelected;
	}

	// ==========================================
	// ========== EQUALS IS OVERRIDEN ===========
	// ============ by sequenceNr ===============
	// ==========================================

	@Override
	public boolean equals(Object o) {
		// Only sequenceNr is compared; name, radius and center are ignored.
		return ((MoZone) o).getSequenceNr() == this.sequenceNr;
	}

	// ==========================================
	// ======== PARCEL ABLE IMPLEMENT ===========
	// ==========================================

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeInt(this.sequenceNr);
		out.writeString(this.name);
		out.writeDouble(this.radius);
		out.writeDouble(this.centerLat);
		out.writeDouble(this.centerLon);
		// The flag goes out as a byte, and the Parcel constructor reads any nonzero byte as true.
		out.writeByte((byte) (this.isSelected ? 1 : 0));
	}

	public static final Parcelable.Creator<MoZone> CREATOR = new Parcelable.Creator<MoZone>() {
		@Override
		public MoZone createFromParcel(Parcel in) {
			return new MoZone(in);
		}

		@Override
		public MoZone[] newArray(int size) {
			return new MoZone[size];
		}
	};

	/**
	 * Fields must be read in the same order writeToParcel writes them.
	 */
	private MoZone(Parcel in) {
		this.sequenceNr = in.readInt();
		this.name = in.readString();
		this.radius = in.readDouble();
		this.centerLat = in.readDouble();
		this.centerLon = in.readDouble();
		this.isSelected = in.readByte() != 0;
	}

}
