/*
 * Stand-in for the Nokia UI API's DeviceControl (vibra and backlight are devices):
 * each call prints what the phone would do.
 */
package com.nokia.mid.ui;

public class DeviceControl {
	public static void startVibra(int freq, long duration) {
		System.out.println("DeviceControl: vibra " + freq + "% for " + duration + " ms");
	}

	public static void setLights(int num, int level) {
		System.out.println("DeviceControl: light " + num + " at " + level + "%");
	}
}
