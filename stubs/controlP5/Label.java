/*
 * A small replacement of the ControlP5 GUI library, written for spirogator from the calls the
 * sketch makes; it is not the library itself.
 */
package controlP5;

import processing.core.PApplet;
import processing.core.PConstants;
import processing.core.PFont;

/** The caption or value text of a controller or tab. */
public class Label {
	final ControlP5 cp5;
	String text;
	PFont font;
	int color = 0xffffffff;
	boolean upperCase = true;
	boolean visible = true;
	int alignX = PConstants.LEFT;
	int alignY = PConstants.CENTER;
	int paddingX;

	Label(ControlP5 cp5, String text) {
		this.cp5 = cp5;
		this.text = text;
	}

	void setText(String text) {
		this.text = text;
	}

	public Label setFont(PFont font) {
		this.font = font;
		return this;
	}

	public Label toUpperCase(boolean upperCase) {
		this.upperCase = upperCase;
		return this;
	}

	// x: LEFT, CENTER or RIGHT_OUTSIDE; y: CENTER, TOP_OUTSIDE or BOTTOM_OUTSIDE
	public Label align(int x, int y) {
		alignX = x;
		alignY = y;
		return this;
	}

	public Label setPaddingX(int paddingX) {
		this.paddingX = paddingX;
		return this;
	}

	public Label setColor(int color) {
		this.color = color;
		return this;
	}

	public Label hide() {
		visible = false;
		return this;
	}

	// draws the text at its place inside or around the box x, y, w, h
	void draw(PApplet p, float x, float y, float w, float h) {
		if (!visible) {
			return;
		}
		PFont f = font != null ? font : cp5.controlFont;
		if (f != null) {
			p.textFont(f);
		}
		p.fill(color);
		p.textAlign(alignX == PConstants.CENTER ? PConstants.CENTER : PConstants.LEFT, //
				alignY == PConstants.CENTER ? PConstants.CENTER
						: alignY == ControlP5.TOP_OUTSIDE ? PConstants.BASELINE : PConstants.TOP);
		float tx = alignX == PConstants.CENTER ? x + w/2
				: alignX == ControlP5.RIGHT_OUTSIDE ? x + w + 4 : x;
		float ty = alignY == PConstants.CENTER ? y + h/2
				: alignY == ControlP5.TOP_OUTSIDE ? y - 4 : y + h + 4;
		p.text(upperCase ? text.toUpperCase() : text, tx + paddingX, ty);
	}
}
