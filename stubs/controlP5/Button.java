/*
 * A small replacement of the ControlP5 GUI library, written for spirogator from the calls the
 * sketch makes; it is not the library itself.
 */
package controlP5;

import processing.core.PApplet;
import processing.core.PConstants;
import processing.core.PImage;

/** A box, or an image, that calls back when clicked. */
public class Button extends Controller<Button> {
	PImage[] images; // default, under the mouse, pressed

	Button(ControlP5 cp5, String name) {
		super(cp5, name);
		captionLabel.align(PConstants.CENTER, PConstants.CENTER);
	}

	public Button setImages(PImage defaultImage, PImage overImage, PImage activeImage) {
		images = new PImage[] { defaultImage, overImage, activeImage };
		return this;
	}

	// sizes the button to its image
	public Button updateSize() {
		if (images != null) {
			setSize(images[0].width, images[0].height);
		}
		return this;
	}

	void clicked(float mx, float my) {
		setValue(value);
	}

	void draw(PApplet p) {
		if (images != null) {
			p.image(images[cp5.pressed == this ? 2 : isOver() ? 1 : 0], x, y);
			return;
		}
		p.noStroke();
		p.fill(fillFor(ControlP5.CP5BLUE, cp5.pressed == this));
		p.rect(x, y, width, height);
		captionLabel.draw(p, x, y, width, height);
	}
}
