/*
 * A small replacement of the ControlP5 GUI library, written for spirogator from the calls the
 * sketch makes; it is not the library itself.
 */
package controlP5;

import processing.core.PApplet;
import processing.core.PConstants;

/** A labelled box along the top edge; the controllers moved to it show while it is active. */
public class Tab {
	final ControlP5 cp5;
	final String name;
	final Label captionLabel;
	int width = 80;
	int height = 16;
	float x; // left edge, laid out as the tabs are drawn

	Tab(ControlP5 cp5, String name) {
		this.cp5 = cp5;
		this.name = name;
		captionLabel = new Label(cp5, name).align(PConstants.CENTER, PConstants.CENTER);
	}

	public Tab setLabel(String text) {
		captionLabel.setText(text);
		return this;
	}

	public Tab setColorLabel(int color) {
		captionLabel.setColor(color);
		return this;
	}

	// the program listens to no tab events, so neither the event nor its id goes anywhere
	public Tab activateEvent(boolean active) {
		return this;
	}

	/**
	 * The id is dropped, while ControlP5 keeps it for getId().
	 */
	public Tab setId(int id) {
		return this;
	}

	public Tab setHeight(int height) {
		this.height = height;
		return this;
	}

	public Tab setWidth(int width) {
		this.width = width;
		return this;
	}

	public Label getCaptionLabel() {
		return captionLabel;
	}

	// makes this the one active tab
	public Tab bringToFront() {
		cp5.activeTab = this;
		return this;
	}

	public boolean isActive() {
		return cp5.activeTab == this;
	}

	boolean isInside(float mx, float my) {
		return mx >= x && mx < x + width && my >= 0 && my < height;
	}

	void draw(PApplet p, float x) {
		this.x = x;
		p.noStroke();
		p.fill(isActive() ? ControlP5.CP5BLUE.active : ControlP5.CP5BLUE.background);
		p.rect(x, 0, width, height);
		captionLabel.draw(p, x, 0, width, height);
	}
}
