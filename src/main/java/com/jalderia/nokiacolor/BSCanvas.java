/*
 * Abstract full-screen Nokia canvas that each game extends with start, next-level, save and load
 * logic. It holds sound, vibration, demo and pause flags plus the score. It wraps device sound,
 * vibration and backlight calls so that any failure is ignored, and plays sound or vibrates only
 * while the matching flag is set. A shared time-seeded generator backs the random helper.
 */
package com.jalderia.nokiacolor;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.FullCanvas;

import java.util.Date;
import java.util.Random;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Gauge;

public abstract class BSCanvas extends FullCanvas {
	protected boolean paused;
	/**
	 * All five commands carry empty labels, so they can be told apart only by reference.
	 */
	public static final Command GAME_ENDED = new Command("", Command.SCREEN, 0);
	public static final Command DEMO_ENDED = new Command("", Command.SCREEN, 0);
	public static final Command DISPLAY_CANVAS = new Command("", Command.SCREEN, 0);
	public static final Command DISPLAY_MENU = new Command("", Command.SCREEN, 0);
	public static final Command LEVEL_ENDED = new Command("", Command.SCREEN, 0);
	public final static int BSG_OPTIONS_LAYOUT_LEFT = -6;
	public final static int BSG_OPTIONS_LAYOUT_RIGHT = -7;
	/**
	 * Defaults to the right layout value -7; -6 is the left alternative.
	 */
	public int KEY_OPTIONS = BSG_OPTIONS_LAYOUT_RIGHT;
	public byte[] langA;
	public String[] langT;

	protected CommandListener commandListener;

	private boolean sound;
	private boolean vibrate;
	protected boolean demo;
	protected int score;

	public abstract void startGame(int level, Gauge progress);

	public abstract void nextLevel(Gauge progress);

	public abstract byte[] saveGame(Gauge progress);

	public abstract void loadGame(byte[] data, Gauge progress) throws Exception;

	public void setCommandListener(CommandListener c) {
		this.commandListener = c;
	}

	public void setSound(boolean sound) {
		this.sound = sound;
	}

	public boolean getSound() {
		return this.sound;
	}

	public void setVibrate(boolean vibrate) {
		this.vibrate = vibrate;
	}

	public boolean getVibrate() {
		return this.vibrate;
	}

	public void setDemo(boolean demo) {
		this.demo = demo;
	}

	public void setPaused(boolean paused) {
		this.paused = paused;
	}

	public int getScore() {
		return this.score;
	}

	private static Random random = new Random(new Date().getTime());

	/**
	 * returns a non-negative random number scaled to maximum (normally below
	 * maximum). <br>
	 * maximum must not be 0. <br>
	 */
	public static synchronized int getRandom(int maximum) {
		int rand = random.nextInt();
		if (rand < 0) {
			// Maps negatives into range without overflow: Integer.MIN_VALUE becomes MAX_VALUE,
			// whereas plain negation would leave it negative.
			rand = -(rand + 1);
		}
		// The quotient can reach maximum itself: for maximum 10 the divisor is 214748364, and
		// MAX_VALUE divided by it gives 10.
		return rand / (Integer.MAX_VALUE / maximum);
	}

	public void playSound(Object sound) {
		try {
			// A non-Sound argument fails the cast and is ignored like any other playback error.
			if (this.sound)
				((Sound) sound).play(1);
		} catch (Exception e) {
		}
	}

	public void vibrate(int ms, int turns) {
		try {
			if (vibrate)
				DeviceControl.startVibra(ms, turns);
		} catch (Exception e) {
		}
	}

	public void setLights(boolean state) {
		try {
			if (state) {
				DeviceControl.setLights(0, 100);
			} else {
				DeviceControl.setLights(0, 0);
			}
		} catch (Exception e) {
			// ignore
		}
	}

	public Font getFont(int fontStyle) {
		// Bits 0x60 pick the face, 0x07 the style and 0x18 the size, so 0x41 gives a proportional
		// bold medium font.
		return Font.getFont(fontStyle & 0x60, fontStyle & 0x07,
				fontStyle & 0x18);
	}
}
