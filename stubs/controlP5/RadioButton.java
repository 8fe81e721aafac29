/*
 * A small replacement of the ControlP5 GUI library, written for spirogator from the calls the
 * sketch makes; it is not the library itself.
 */
package controlP5;

import java.util.ArrayList;

import processing.core.PApplet;

/**
 * A row of toggles of which at most one is on; its value is the value of the item that is on, or
 * -1 when none is.
 */
public class RadioButton extends Controller<RadioButton> {
	final ArrayList<Toggle> items = new ArrayList<Toggle>();
	final ArrayList<Float> itemValues = new ArrayList<Float>();
	int itemsPerRow = 1;
	int spacingRow = 1;

	RadioButton(ControlP5 cp5, String name) {
		super(cp5, name);
	}

	public RadioButton setItemsPerRow(int itemsPerRow) {
		this.itemsPerRow = itemsPerRow;
		return this;
	}

	public RadioButton setSpacingRow(int spacingRow) {
		this.spacingRow = spacingRow;
		return this;
	}

	public RadioButton addItem(String label, float value) {
		items.add(new Toggle(cp5, label));
		itemValues.add(value);
		return this;
	}

	public RadioButton hideLabels() {
		for (Toggle item : items) {
			item.getCaptionLabel().hide();
		}
		return this;
	}

	public Toggle getItem(int index) {
		return items.get(index);
	}

	public RadioButton activate(int index) {
		select(index);
		return setValue(itemValues.get(index));
	}

	public RadioButton deactivateAll() {
		select(-1);
		return this;
	}

	// turns the item at index on and the others off; the items call nothing back
	void select(int index) {
		for (int i = 0; i < items.size(); i++) {
			items.get(i).setValue(i == index);
		}
	}

	// places the items, of this controller's size, in rows
	void layout() {
		for (int i = 0; i < items.size(); i++) {
			items.get(i).setSize(width, height) //
					.setPosition(x + (i%itemsPerRow)*(width + 1), //
							y + (i/itemsPerRow)*(height + spacingRow));
		}
	}

	Toggle itemAt(float mx, float my) {
		layout();
		for (Toggle item : items) {
			if (item.isInside(mx, my)) {
				return item;
			}
		}
		return null;
	}

	boolean isInside(float mx, float my) {
		return itemAt(mx, my) != null;
	}

	void clicked(float mx, float my) {
		Toggle item = itemAt(mx, my);
		if (item.value != 0) {
			select(-1);
			setValue(-1);
		}
		else {
			activate(items.indexOf(item));
		}
	}

	void draw(PApplet p) {
		layout();
		for (Toggle item : items) {
			item.draw(p);
		}
	}
}
