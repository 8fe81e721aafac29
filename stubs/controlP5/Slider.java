/*
 * A small replacement of the ControlP5 GUI library, written for spirogator from the calls the
 * sketch makes; it is not the library itself.
 */
package controlP5;

import processing.core.PApplet;
import processing.core.PConstants;

/** A bar filled from its left end to the value; a press or drag on it sets the value. */
public class Slider extends Controller<Slider> {
	public static final int FLEXIBLE = 1;

	float min = 0;
	float max = 100;

	Slider(ControlP5 cp5, String name) {
		super(cp5, name);
		captionLabel.align(ControlP5.RIGHT_OUTSIDE, PConstants.CENTER);
		valueLabel.setPaddingX(4);
	}

	public Slider setRange(float min, float max) {
		this.min = min;
		this.max = max;
		return this;
	}

	public Slider setValue(float value) {
		return super.setValue(PApplet.constrain(value, min, max));
	}

	// the bar is always drawn flexible, filled up to the value
	public Slider setSliderMode(int mode) {
		// The mode is ignored, unlike ControlP5, where FIX draws a handle instead of a filled bar.
		return this;
	}

	void mousePressed(float mx, float my) {
		mouseDragged(mx, my);
	}

	void mouseDragged(float mx, float my) {
		setValue(min + (mx - x)/width*(max - min));
	}

	void draw(PApplet p) {
		p.noStroke();
		p.fill(ControlP5.CP5BLUE.background);
		p.rect(x, y, width, height);
		p.fill(cp5.pressed == this || isOver() ? ControlP5.CP5BLUE.active
				: ControlP5.CP5BLUE.foreground);
		p.rect(x, y, width*(value - min)/(max - min), height);
		captionLabel.draw(p, x, y, width, height);
		valueLabel.setText(PApplet.nf(value, 0, 2));
		valueLabel.draw(p, x, y, width, height);
	}
}
