package de.welribex.base.configuration.menuConfig.jaxb.model;

import javax.xml.bind.annotation.XmlEnum;

/**
 * The kinds of menu entries besides plain menu items, which have no type.
 */
@XmlEnum
public enum EntryType {
	SEPARATOR,
	CHECKBOX,
	WINDOW,
	SUBMENU
}
