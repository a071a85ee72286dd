package de.welribex.base.configuration.menuConfig.jaxb.model;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The menu bar of a menu configuration file: {@code <menuBar mainClass="…"><menu …/>…</menuBar>}.
 * On platforms other than macOS only windows of the main class get the menu bar.
 */
@XmlRootElement(name = "menuBar")
@XmlAccessorType(XmlAccessType.FIELD)
public class MenuBar {

	@XmlElement(name = "menu")
	protected List<Menu> menu;

	@XmlAttribute(name = "mainClass")
	protected String mainClass;

	public List<Menu> getMenu() {
		if (menu == null) {
			menu = new ArrayList<>();
		}
		return menu;
	}

	public String getMainClass() {
		return mainClass;
	}
}
