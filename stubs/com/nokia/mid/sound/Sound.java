/*
 * Stand-in for the Nokia UI API's Sound (the speaker is a device):
 * keeps the tone data and prints what the phone would play.
 */
package com.nokia.mid.sound;

public class Sound {
	public static final int FORMAT_TONE = 1;

	private byte[] data;

	public Sound(byte[] data, int type) {
		init(data, type);
	}

	public void init(byte[] data, int type) {
		this.data = data;
	}

	/**
	 * Nokia's Sound plays the tone; this stub only prints, ignoring the format type.
	 */
	public void play(int loop) {
		System.out.println("Sound: play " + (data == null ? 0 : data.length) + " bytes of tone data, " + loop + " time(s)");
	}
}
