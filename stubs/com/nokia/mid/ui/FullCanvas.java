/*
 * Stand-in for the Nokia UI API's FullCanvas (no registry serves it):
 * a Canvas that takes the whole screen, so its soft keys reach keyPressed.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Nokia's FullCanvas throws on addCommand; this stub accepts commands.
 */
public abstract class FullCanvas extends Canvas {
	protected FullCanvas() {
		setFullScreenMode(true);
	}
}
