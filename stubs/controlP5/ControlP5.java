/*
 * A small replacement of the ControlP5 GUI library, written for spirogator from the calls the
 * sketch makes; it is not the library itself.
 */
package controlP5;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import processing.core.PApplet;
import processing.core.PFont;
import processing.event.MouseEvent;

public class ControlP5 {

	// caption places outside a controller, beside Processing's LEFT and CENTER
	public static final int TOP_OUTSIDE = 12;
	static final int BOTTOM_OUTSIDE = 13;
	static final int RIGHT_OUTSIDE = 14;

	public static final CColor CP5BLUE = new CColor(0xff1b6c98, 0xff0a3452, 0xff22a4dc);

	final PApplet papplet;
	PFont controlFont;
	final ArrayList<Tab> tabs = new ArrayList<Tab>();
	Tab activeTab;
	final Map<String, Controller<?>> controllers = new LinkedHashMap<String, Controller<?>>();
	Controller<?> pressed; // the controller under the mouse since the last press

	public ControlP5(PApplet papplet) {
		this.papplet = papplet;
		activeTab = addTab("default");
		papplet.registerMethod("draw", this);
		papplet.registerMethod("mouseEvent", this);
	}

	public void setControlFont(PFont font) {
		controlFont = font;
	}

	public Tab addTab(String name) {
		Tab tab = new Tab(this, name);
		tabs.add(tab);
		return tab;
	}

	public Tab getTab(String name) {
		for (Tab tab : tabs) {
			if (tab.name.equals(name)) {
				return tab;
			}
		}
		return null;
	}

	public Slider addSlider(String name) {
		return add(new Slider(this, name));
	}

	public Button addButton(String name) {
		return add(new Button(this, name));
	}

	public Toggle addToggle(String name) {
		return add(new Toggle(this, name));
	}

	public RadioButton addRadioButton(String name) {
		return add(new RadioButton(this, name));
	}

	public Controller<?> getController(String name) {
		return controllers.get(name);
	}

	/**
	 * This gives whatever controller has the name, unlike ControlP5, which looks up a group there.
	 */
	public Controller<?> getGroup(String name) {
		return controllers.get(name);
	}

	// joins the controller to the sketch's public method of its name
	<T extends Controller<T>> T add(T controller) {
		for (Method method : papplet.getClass().getMethods()) {
			if (method.getName().equals(controller.name) && method.getParameterCount() <= 1) {
				controller.callback = method;
			}
		}
		controllers.put(controller.name, controller);
		return controller;
	}

	// called by Processing after the sketch's own draw()
	public void draw() {
		papplet.pushStyle();
		float x = 0;
		for (Tab tab : tabs) {
			tab.draw(papplet, x);
			x += tab.width + 1;
		}
		for (Controller<?> controller : controllers.values()) {
			if (controller.isShown()) {
				controller.draw(papplet);
			}
		}
		papplet.popStyle();
	}

	// called by Processing for every mouse event, before the sketch's own handlers
	public void mouseEvent(MouseEvent event) {
		int mx = event.getX();
		int my = event.getY();
		switch (event.getAction()) {
		case MouseEvent.PRESS:
			for (Tab tab : tabs) {
				if (tab.isInside(mx, my)) {
					tab.bringToFront();
					return;
				}
			}
			for (Controller<?> controller : controllers.values()) {
				if (controller.isShown() && controller.isInside(mx, my)) {
					pressed = controller;
				}
			}
			if (pressed != null) {
				pressed.mousePressed(mx, my);
			}
			break;
		case MouseEvent.DRAG:
			if (pressed != null) {
				pressed.mouseDragged(mx, my);
			}
			break;
		case MouseEvent.RELEASE:
			if (pressed != null && pressed.isInside(mx, my)) {
				pressed.clicked(mx, my);
			}
			pressed = null;
			break;
		}
	}
}
