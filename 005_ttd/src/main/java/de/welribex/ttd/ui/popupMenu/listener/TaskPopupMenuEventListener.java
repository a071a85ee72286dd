/*
 * Callback interface for choosing a task by identifier or a group by name.
 */
package de.welribex.ttd.ui.popupMenu.listener;

import java.util.EventListener;

public interface TaskPopupMenuEventListener extends EventListener {

    void taskSelected(String identifier);

    void groupSelected(String groupName);

}
