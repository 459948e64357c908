/*
 * Holds a fleet's id and name and a growing list of its devices, looked up by index in the order
 * they were added.
 */
package com.dradarel.guard2me.model;

import java.util.ArrayList;
import java.util.List;

public class MoFleet {

	public static final int idAllDevices = 1;
	private int id;
	private String name;
	private List<MoDevice> deviceList;
	
	public MoFleet(int id, String name) {
		this.id = id;
		this.name = name;
		this.deviceList = new ArrayList<MoDevice>();
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public void addDevice(MoDevice dev) {
		deviceList.add(dev);
	}
	
	/**
	 * Index must be below devicesCount(), or the list throws.
	 */
	public MoDevice getDevice(int location) {
		return deviceList.get(location);
	}

	public int devicesCount() {
		return deviceList.size();
	}

}
