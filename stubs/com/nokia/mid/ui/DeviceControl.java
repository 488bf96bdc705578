package com.nokia.mid.ui;

/**
 * Stand-in for the phone's vibration API, which no registry serves: a device, not rebuilt.
 * It reports each request on standard output and does nothing more.
 */
public class DeviceControl {

	public static void startVibra(int level, long duration) {
		System.out.println("startVibra(" + level + ", " + duration + ")");
	}
}
