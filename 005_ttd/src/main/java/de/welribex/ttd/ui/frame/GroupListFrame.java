/*
 * Keeps a task list window tied to one selected group and saves and restores its scroll offsets in
 * the application's Preferences under keys ending in that group, so each group keeps its own
 * position. Offsets are divided by the UI DPI multiplier when saved and multiplied by it when
 * restored.
 */
package de.welribex.ttd.ui.frame;

import de.welribex.base.ui.frame.NamedApplicationWindow;
import de.welribex.ttd.application.TaskTillDawnApplicationContext;

import java.util.prefs.Preferences;

public class GroupListFrame extends TaskListFrame implements NamedApplicationWindow
{
	/* ****************************************************************************************
	 * Constructors
	 **************************************************************************************** */
	
	public GroupListFrame(TaskTillDawnApplicationContext applicationContext, String selectedGroup)
	{
		super(applicationContext, selectedGroup);
	}
	
	/* ****************************************************************************************
	 * Methods overridden from TaskListFrame/NamedApplicationWindow
	 **************************************************************************************** */
	
	public String getUniqueName()
	{
		// Joins the class simple name and the group, e.g. "GroupListFrame.Work", so windows for
		// different groups get distinct names.
		return getClass().getSimpleName() + "." + getSelectedGroup();
	}
	
	/* ****************************************************************************************
	 * Methods overridden from TaskListFrame
	 **************************************************************************************** */
	
	@Override
	protected void restoreScrollPosition()
	{
		Preferences prefs = getApplication().getPreferences();
		// Stored positions are DPI-independent; scale them back to the current DPI
		taskScrollPane.getHorizontalScrollBar().setValue((int) (prefs.getInt("group_scrollPositionHorizontal." + getSelectedGroup(), 0) * getUIManager().getDPIMultiplier()));
		// A missing key gives 0, the start of the bar; with a multiplier of 1.5, a stored 200
		// restores as 300.
		taskScrollPane.getVerticalScrollBar().setValue((int) (prefs.getInt("group_scrollPositionVertical." + getSelectedGroup(), 0) * getUIManager().getDPIMultiplier()));
	}
	
	@Override
	protected void storeScrollPosition()
	{
		Preferences prefs = getApplication().getPreferences();
		// Dividing before the int cast truncates: at a multiplier of 1.5, a scroll value of 301 is
		// saved as 200.
		prefs.putInt("group_scrollPositionHorizontal." + getSelectedGroup(), (int) (taskScrollPane.getHorizontalScrollBar().getValue() / getUIManager().getDPIMultiplier()));
		prefs.putInt("group_scrollPositionVertical." + getSelectedGroup(), (int) (taskScrollPane.getVerticalScrollBar().getValue() / getUIManager().getDPIMultiplier()));
	}
}
