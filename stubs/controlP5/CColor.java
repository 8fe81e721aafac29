/*
 * A small replacement of the ControlP5 GUI library, written for spirogator from the calls the
 * sketch makes; it is not the library itself.
 */
package controlP5;

/** The colours of a controller: foreground under the mouse, background when off, active when on. */
public class CColor {
	int foreground;
	int background;
	int active;

	CColor(int foreground, int background, int active) {
		this.foreground = foreground;
		this.background = background;
		this.active = active;
	}

	public int getActive() {
		return active;
	}

	public int getBackground() {
		return background;
	}
}
