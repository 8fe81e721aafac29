/*
 * A small replacement of the ControlP5 GUI library, written for spirogator from the calls the
 * sketch makes; it is not the library itself.
 */
package controlP5;

import java.lang.reflect.Method;

import processing.core.PApplet;

/**
 * What sliders, buttons, toggles and radio buttons share: place, size, captions, the tab they are
 * on, and the value whose every change calls the sketch's method of the controller's name.
 */
public abstract class Controller<T extends Controller<T>> {
	final ControlP5 cp5;
	final String name;
	float x, y;
	int width = 100, height = 20;
	float value;
	boolean visible = true;
	boolean broadcast = true;
	Tab tab;
	Method callback;
	final Label captionLabel;
	final Label valueLabel;

	Controller(ControlP5 cp5, String name) {
		this.cp5 = cp5;
		this.name = name;
		tab = cp5.getTab("default");
		captionLabel = new Label(cp5, name);
		valueLabel = new Label(cp5, "");
	}

	@SuppressWarnings("unchecked")
	T me() {
		return (T) this;
	}

	public T setPosition(float x, float y) {
		this.x = x;
		this.y = y;
		return me();
	}

	public T setSize(int width, int height) {
		this.width = width;
		this.height = height;
		return me();
	}

	public T setLabel(String text) {
		captionLabel.setText(text);
		return me();
	}

	public T moveTo(String tabName) {
		tab = cp5.getTab(tabName);
		return me();
	}

	public T hide() {
		visible = false;
		return me();
	}

	public T show() {
		visible = true;
		return me();
	}

	public T setBroadcast(boolean broadcast) {
		this.broadcast = broadcast;
		return me();
	}

	public Label getCaptionLabel() {
		return captionLabel;
	}

	public Label getValueLabel() {
		return valueLabel;
	}

	public T setValue(float value) {
		this.value = value;
		if (broadcast && callback != null) {
			Object[] args = {};
			if (callback.getParameterCount() == 1) {
				Class<?> type = callback.getParameterTypes()[0];
				args = new Object[] { type == int.class ? (Object) Math.round(value)
						: type == boolean.class ? (Object) (value != 0) : (Object) value };
			}
			try {
				callback.invoke(cp5.papplet, args);
			}
			catch (ReflectiveOperationException e) {
				// Errors in the sketch's callback are rethrown here; ControlP5 catches them and
				// only prints a message.
				throw new RuntimeException("calling " + name, e);
			}
		}
		return me();
	}

	boolean isShown() {
		return visible && tab.isActive();
	}

	boolean isInside(float mx, float my) {
		return mx >= x && mx < x + width && my >= y && my < y + height;
	}

	boolean isOver() {
		return isInside(cp5.papplet.mouseX, cp5.papplet.mouseY);
	}

	// background when off, foreground under the mouse, active when on
	int fillFor(CColor colors, boolean on) {
		return on ? colors.active : isOver() ? colors.foreground : colors.background;
	}

	abstract void draw(PApplet p);

	void mousePressed(float mx, float my) {
	}

	void mouseDragged(float mx, float my) {
	}

	// a press and a release over the controller
	void clicked(float mx, float my) {
	}
}
