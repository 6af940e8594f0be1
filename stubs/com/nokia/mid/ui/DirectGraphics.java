package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Stand-in for the phone's Nokia UI API: only the mirrored image draw, done with MIDP 2.0's
 * Graphics.drawRegion and Sprite.TRANS_MIRROR.
 */
public class DirectGraphics {
	public static final int FLIP_HORIZONTAL = 8192;
	private final Graphics graphics;

	DirectGraphics(Graphics graphics) {
		this.graphics = graphics;
	}

	public void drawImage(Image image, int x, int y, int anchor, int manipulation) {
		// Other manipulations draw unchanged here, unlike Nokia's, which applies them.
		graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), manipulation == FLIP_HORIZONTAL ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE, x, y, anchor);
	}
}
