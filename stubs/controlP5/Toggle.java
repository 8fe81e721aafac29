/*
 * A small replacement of the ControlP5 GUI library, written for spirogator from the calls the
 * sketch makes; it is not the library itself.
 */
package controlP5;

import processing.core.PApplet;
import processing.core.PConstants;

/** An on/off box that flips when clicked; its value is 1 when on and 0 when off. */
public class Toggle extends Controller<Toggle> {
	static final int SWITCH = 100;

	final CColor color = new CColor(ControlP5.CP5BLUE.foreground, //
			ControlP5.CP5BLUE.background, ControlP5.CP5BLUE.active);
	int mode;

	Toggle(ControlP5 cp5, String name) {
		super(cp5, name);
		captionLabel.align(PConstants.LEFT, ControlP5.BOTTOM_OUTSIDE);
	}

	public Toggle setValue(boolean on) {
		return setValue(on ? 1 : 0);
	}

	public Toggle setMode(int mode) {
		this.mode = mode;
		return this;
	}

	public Toggle setColorBackground(int color) {
		this.color.background = color;
		return this;
	}

	public Toggle setColorActive(int color) {
		this.color.active = color;
		return this;
	}

	public Toggle setColorForeground(int color) {
		this.color.foreground = color;
		return this;
	}

	public CColor getColor() {
		return color;
	}

	void clicked(float mx, float my) {
		setValue(value == 0);
	}

	void draw(PApplet p) {
		p.noStroke();
		if (mode == SWITCH) {
			// the lit half is the left one when on, the right one when off
			p.fill(color.background);
			p.rect(x, y, width, height);
			p.fill(fillFor(color, true));
			p.rect(value != 0 ? x : x + width/2, y, width/2, height);
		}
		else {
			p.fill(fillFor(color, value != 0));
			p.rect(x, y, width, height);
		}
		captionLabel.draw(p, x, y, width, height);
	}
}
