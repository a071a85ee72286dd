/*
 * JAXB binds each XML attribute and each nested entry element straight to a field, because field
 * access is chosen, and the getters only read those fields. Nested entries form the tree below a
 * submenu. getEntry replaces a missing list with an empty one and keeps it, so callers receive a
 * list they can add to.
 */
package de.welribex.base.configuration.menuConfig.jaxb.model;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

/**
 * An entry of a menu: {@code <entry id="…" type="…" label="localization key" enabled="true"
 * accelerator="…" handlerClass="…" handlerMethod="…" data="…"/>}; a submenu holds further entries.
 * An entry without type is a plain menu item.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class Entry {

	@XmlElement(name = "entry")
	protected List<Entry> entry;

	@XmlAttribute(name = "id")
	protected String id;

	@XmlAttribute(name = "type")
	protected EntryType type;

	@XmlAttribute(name = "label")
	protected String label;

	@XmlAttribute(name = "text")
	protected String text;

	/**
	 * Declared as Boolean rather than boolean, so an entry without the attribute reads as null and
	 * callers must handle that case.
	 */
	@XmlAttribute(name = "enabled")
	protected Boolean enabled;

	@XmlAttribute(name = "accelerator")
	protected String accelerator;

	@XmlAttribute(name = "handlerClass")
	protected String handlerClass;

	@XmlAttribute(name = "handlerMethod")
	protected String handlerMethod;

	@XmlAttribute(name = "data")
	protected String data;

	public List<Entry> getEntry() {
		// Unmarshalling may leave the field null when the element has no child entries, so the
		// list is created here once and then reused.
		if (entry == null) {
			entry = new ArrayList<>();
		}
		return entry;
	}

	public String getId() {
		return id;
	}

	public EntryType getType() {
		return type;
	}

	public String getLabel() {
		return label;
	}

	public String getText() {
		return text;
	}

	public Boolean isEnabled() {
		return enabled;
	}

	public String getAccelerator() {
		return accelerator;
	}

	public String getHandlerClass() {
		return handlerClass;
	}

	public String getHandlerMethod() {
		return handlerMethod;
	}

	public String getData() {
		return data;
	}
}
