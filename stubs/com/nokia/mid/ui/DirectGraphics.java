// Stand-in for the Nokia UI API's DirectGraphics: an ARGB colour sets the Graphics' colour, whose
// MIDP form has no alpha, so translucent fills are drawn opaque.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectGraphics {
	private final Graphics graphics;

	DirectGraphics(Graphics graphics) {
		this.graphics = graphics;
	}

	public void setARGBColor(int argbColor) {
		graphics.setColor(argbColor & 0xFFFFFF);
	}
}
