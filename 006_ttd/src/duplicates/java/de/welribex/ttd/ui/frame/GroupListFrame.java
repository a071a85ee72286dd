/*
 * A task list window tied to one selected group, whose unique window name joins the runtime
 * class's simple name and that group, e.g. "GroupListFrame.Work" for group "Work".
 */
package de.welribex.ttd.ui.frame;

import de.welribex.base.ui.frame.NamedApplicationWindow;
import de.welribex.ttd.application.TaskTillDawnApplicationContext;

public class GroupListFrame extends TaskListFrame implements NamedApplicationWindow {

	public GroupListFrame(TaskTillDawnApplicationContext context, String selectedGroup) {
		super(context, selectedGroup);
	}

	/**
	 * @see de.welribex.base.ui.frame.NamedApplicationWindow#getUniqueName()
	 */
	@Override
	public String getUniqueName() {
		return getClass().getSimpleName() + "." + getSelectedGroup();
	}

}
