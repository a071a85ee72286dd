/*
 * A JMenu that stores a MenuType category, DEFAULT until setMenuType changes it; the class itself
 * never reads the stored value.
 */
package de.welribex.base.ui.menu;

import javax.swing.JMenu;

public class JExtendedMenu extends JMenu
{
	private MenuType menuType = MenuType.DEFAULT;
	
	public JExtendedMenu()
	{
		super();
	}

	public JExtendedMenu(String text)
	{
		super(text);
	}

	public MenuType getMenuType()
	{
		return menuType;
	}

	public void setMenuType(MenuType menuType)
	{
		this.menuType = menuType;
	}

	public static enum MenuType
	{
		DEFAULT,
		APPLICATION,
		WINDOW,
		HELP,
		SUBMENU
	}
}
