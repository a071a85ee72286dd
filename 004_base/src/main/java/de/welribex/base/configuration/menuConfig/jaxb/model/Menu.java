/*
 * JAXB reads one menu's attributes and its entries straight into the fields, because field access
 * is chosen. The getters return the fields as they are, except getEntry, which creates and keeps
 * an empty list when none was read.
 */
package de.welribex.base.configuration.menuConfig.jaxb.model;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

/**
 * A menu of the menu bar: {@code <menu id="…" label="localization key" type="…"><entry …/>…</menu>}.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class Menu {

	@XmlElement(name = "entry")
	protected List<Entry> entry;

	@XmlAttribute(name = "id")
	protected String id;

	@XmlAttribute(name = "label")
	protected String label;

	@XmlAttribute(name = "type")
	protected MenuType type;

	/**
	 * The live list is returned, so entries added by a caller become part of this menu.
	 */
	public List<Entry> getEntry() {
		if (entry == null) {
			entry = new ArrayList<>();
		}
		return entry;
	}

	public String getId() {
		return id;
	}

	public String getLabel() {
		return label;
	}

	public MenuType getType() {
		return type;
	}
}
