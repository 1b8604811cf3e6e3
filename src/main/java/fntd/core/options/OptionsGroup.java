package fntd.core.options;

import ij.Prefs;
import ij.gui.GenericDialog;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Arrays;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * A group of FNTD options. Its values are its public int, double, boolean and
 * String fields, which are written to and read from XML and ImageJ's
 * preferences under their field names.
 */
public abstract class OptionsGroup implements Serializable {

	/** title of the group's dialog */
	protected final String title;

	protected OptionsGroup(String title) {
		this.title = title;
	}

	/** adds the group's values to a dialog */
	abstract void addToDialog(GenericDialog gd);

	/** reads the group's values back from a dialog, in the order they were added */
	abstract void readFromDialog(GenericDialog gd);

	/**
	 * Lets the user change the group's values in a dialog.
	 * 
	 * @return false if the dialog was cancelled
	 */
	public boolean getValuesViaDialog() {
		GenericDialog gd = new GenericDialog(title);
		addToDialog(gd);
		gd.showDialog();
		if (gd.wasCanceled())
			return false;
		readFromDialog(gd);
		return true;
	}

	/** stores the group's values in ImageJ's preferences */
	public void toPrefs() {
		for (Field f : valueFields())
			Prefs.set(prefsKey(f), String.valueOf(get(f, this)));
	}

	/** takes the values stored in ImageJ's preferences, keeping the present ones where none is stored */
	void fromPrefs() {
		for (Field f : valueFields()) {
			String value = Prefs.get(prefsKey(f), null);
			if (value != null)
				set(f, value);
		}
	}

	/** writes the values as children of the group's element */
	void toXML(Document doc, Element groupElement) {
		for (Field f : valueFields()) {
			Element e = doc.createElement(f.getName());
			e.setTextContent(String.valueOf(get(f, this)));
			groupElement.appendChild(e);
		}
	}

	/** reads the values from the children of the group's element */
	void fromXML(Element groupElement) {
		for (Field f : valueFields()) {
			NodeList nl = groupElement.getElementsByTagName(f.getName());
			if (nl.getLength() > 0)
				set(f, nl.item(0).getTextContent().trim());
		}
	}

	/** copies the values of another group of the same class */
	void copyFrom(OptionsGroup other) {
		for (Field f : valueFields())
			set(f, String.valueOf(get(f, other)));
	}

	private String prefsKey(Field f) {
		return "fntd." + getClass().getSimpleName() + "." + f.getName();
	}

	private Field[] valueFields() {
		return Arrays.stream(getClass().getFields())
				.filter(f -> !Modifier.isStatic(f.getModifiers()) && !f.getType().isArray())
				.toArray(Field[]::new);
	}

	private static Object get(Field f, Object o) {
		try {
			return f.get(o);
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}

	private void set(Field f, String value) {
		try {
			Class<?> type = f.getType();
			if (type == int.class)
				f.setInt(this, (int) Double.parseDouble(value));
			else if (type == double.class)
				f.setDouble(this, Double.parseDouble(value));
			else if (type == boolean.class)
				f.setBoolean(this, Boolean.parseBoolean(value));
			else
				f.set(this, value);
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}
}
