package com.dradarel.guard2me.model;

/**
 * A tracked device as the device list shows it. The battery level is the server's text, e.g.
 * "85 %", or "-" when it is unknown.
 */
public class MoDevice {

	private String id;
	private String name;
	private String batteryLevel;
	private boolean isSelected;

	public MoDevice(String id, String name, String batteryLevel) {
		this.id = id;
		this.name = name;
		this.batteryLevel = batteryLevel;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getBatteryLevel() {
		return batteryLevel;
	}

	public boolean isSelected() {
		return isSelected;
	}

	public void setSelected(boolean isSelected) {
		this.isSelected = isSelected;
	}
}
