package de.welribex.base.configuration.menuConfig.jaxb.model;

import javax.xml.bind.annotation.XmlEnum;

/**
 * The menus the UI manager treats specially; a menu without type is a plain menu.
 */
@XmlEnum
public enum MenuType {
	APPLICATION,
	HELP,
	WINDOW
}
