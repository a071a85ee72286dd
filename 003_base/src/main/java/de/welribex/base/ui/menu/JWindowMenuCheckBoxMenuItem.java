/*
 * A check-box menu item that holds an AbstractApplicationWindow reference, null until setWindow is
 * called; the item itself never uses the stored window.
 */
package de.welribex.base.ui.menu;

import de.welribex.base.ui.frame.AbstractApplicationWindow;

import javax.swing.JCheckBoxMenuItem;

public class JWindowMenuCheckBoxMenuItem extends JCheckBoxMenuItem
{
	private AbstractApplicationWindow window = null;
	
	public JWindowMenuCheckBoxMenuItem()
	{
		super();
	}

	public JWindowMenuCheckBoxMenuItem(String text)
	{
		super(text);
	}

	public AbstractApplicationWindow getWindow()
	{
		return window;
	}

	public void setWindow(AbstractApplicationWindow window)
	{
		this.window = window;
	}
}
