package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

/**
 * Stand-in for the phone's Nokia UI API (com.nokia.mid.ui), which no registry serves and
 * MicroEmulator lacks: hands out a DirectGraphics that draws through plain MIDP 2.0.
 */
public class DirectUtils {

	public static DirectGraphics getDirectGraphics(Graphics graphics) {
		return new DirectGraphics(graphics);
	}
}
